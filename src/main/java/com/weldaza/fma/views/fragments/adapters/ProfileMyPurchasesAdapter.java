/*
 * Fills one InfoRowHolder row per SaleItem with three texts: the HTML description, the sale date
 * in short style and the amount. The currency formatter is built once, from the settings the
 * CredentialsManager holds when the adapter is made. A change to those settings therefore needs a
 * new adapter.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.SaleItem;
import com.weldaza.fma.util.CurrencyHelper;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.List;

/**
 * The client's purchases: description, sale date and the amount paid in the studio's currency.
 */
public class ProfileMyPurchasesAdapter extends ArrayAdapter<SaleItem> {

    private final DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);
    private final NumberFormat formatter;

    public ProfileMyPurchasesAdapter(Context context, CredentialsManager credentialsManager, List<SaleItem> purchases) {
        super(context, 0, purchases);
        formatter = CurrencyHelper.getFormatter(credentialsManager.getMBOSettings());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = InfoRowHolder.getRow(getContext(), convertView, parent);
        SaleItem item = getItem(position);
        // The amount paid wins, and the list price is only the fallback, so a paid amount of 0.0
        // shows 0.0 rather than the price. When both are null, the third slot is blank.
        Double amount = item.getAmountPaid() != null ? item.getAmountPaid() : item.getPrice();
        ((InfoRowHolder) convertView.getTag()).set(
                item.getDescription() != null ? Html.fromHtml(item.getDescription()) : "",
                item.getSaleDateTime() != null ? dateFormatter.format(item.getSaleDateTime()) : "",
                amount != null ? formatter.format(amount) : "");
        return convertView;
    }

    /**
     * Every row is disabled, so purchase rows give no tap or highlight.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }
}
