/*
 * Shows each Promo as a title and description, both parsed as HTML, in the shared InfoRowHolder
 * layout. Whether a row responds to taps is decided per row in isEnabled.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.weldaza.fma.model.Promo;

import java.util.List;

/**
 * The studio's promotions: title and text. Only a promotion with a link can be tapped.
 */
public class PromosArrayAdapter extends ArrayAdapter<Promo> {

    public PromosArrayAdapter(Context context, List<Promo> promos) {
        super(context, 0, promos);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = InfoRowHolder.getRow(getContext(), convertView, parent);
        Promo promo = getItem(position);
        ((InfoRowHolder) convertView.getTag()).set(
                promo.getTitle() != null ? Html.fromHtml(promo.getTitle()) : "",
                promo.getDescription() != null ? Html.fromHtml(promo.getDescription()) : "", null);
        return convertView;
    }

    /**
     * Only a null URL disables the row; any non-null URL enables it.
     */
    @Override
    public boolean isEnabled(int position) {
        return getItem(position).getUrl() != null;
    }
}
