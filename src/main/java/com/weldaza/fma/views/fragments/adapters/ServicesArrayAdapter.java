/*
 * Binds each Service to a service_row view showing its name and formatted price, and paints the
 * background of selected rows. The adapter owns the selection as a set of positions.
 * toggleItemAtPosition and clearSelections change it and redraw, and getView reads it, so callers
 * never touch the row views directly.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.Service;
import com.weldaza.fma.util.CurrencyHelper;

import java.text.NumberFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Services with their online price (the promo price once a promo applies) in the studio's
 * currency. The rows the user picked are highlighted; the adapter keeps that selection itself.
 */
public class ServicesArrayAdapter extends ArrayAdapter<Service> {

    private final NumberFormat formatter;
    /**
     * Holds positions, not services. If the list is reordered or shortened, the marks stay on the
     * same row indexes until cleared.
     */
    private final Set<Integer> selectedPositions = new HashSet<Integer>();

    public ServicesArrayAdapter(Context context, CredentialsManager credentialsManager, List<Service> services) {
        super(context, 0, services);
        formatter = CurrencyHelper.getFormatter(credentialsManager.getMBOSettings());
    }

    public void clearSelections() {
        selectedPositions.clear();
        notifyDataSetChanged();
    }

    public void toggleItemAtPosition(int position) {
        // remove reports whether the position was present, so this one call both unselects and
        // detects. For example, toggling 3 twice selects it and then unselects it.
        if (!selectedPositions.remove(position)) {
            selectedPositions.add(position);
        }
        notifyDataSetChanged();
    }

    private class ServiceHolder {
        TextView name;
        TextView price;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ServiceHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.service_row, parent, false);
            holder = new ServiceHolder();
            holder.name = (TextView) convertView.findViewById(R.id.service_name);
            holder.price = (TextView) convertView.findViewById(R.id.service_price);
            convertView.setTag(holder);
        } else {
            holder = (ServiceHolder) convertView.getTag();
        }
        Service service = getItem(position);
        holder.name.setText(service.getName() != null ? Html.fromHtml(service.getName()) : "");
        // The promo price is used only when a promo is applied. Otherwise the online price is
        // shown, even if a promo price exists.
        double price = service.getAppliedPromo() != null ? service.getPriceWithPromo() : service.getOnlinePrice();
        holder.price.setText(formatter.format(price));
        // The background is set on every bind, including TRANSPARENT, because a recycled view
        // keeps the background of the row it last showed.
        convertView.setBackgroundColor(selectedPositions.contains(position)
                ? getContext().getResources().getColor(R.color.menuPressedBackground) : Color.TRANSPARENT);
        return convertView;
    }
}
