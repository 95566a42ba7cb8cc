/*
 * View holder for info_row rows. getRow inflates a row and tags it with a holder only when there
 * is no view to reuse, and set fills the three text views. Callers read the holder back from the
 * returned view's tag, so every reused view passed in must have come from getRow.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldaza.fma.R;

/**
 * The views of an info_row (title, detail line and a value on the right), shared by the plain
 * list adapters of the My Info and notification screens.
 */
class InfoRowHolder {
    TextView title;
    TextView detail;
    TextView value;

    /** Returns the row to bind, inflated with its holder when there is none to reuse. */
    static View getRow(Context context, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.info_row, parent, false);
            InfoRowHolder holder = new InfoRowHolder();
            holder.title = (TextView) convertView.findViewById(R.id.row_title);
            holder.detail = (TextView) convertView.findViewById(R.id.row_detail);
            holder.value = (TextView) convertView.findViewById(R.id.row_value);
            convertView.setTag(holder);
        }
        // A reused view is returned untouched; it already carries the holder it got when it was
        // first inflated.
        return convertView;
    }

    void set(CharSequence title, CharSequence detail, CharSequence value) {
        this.title.setText(title);
        this.detail.setText(detail);
        // The detail line is hidden when it is null or empty, so a title-only row leaves no blank
        // gap.
        this.detail.setVisibility(detail != null && detail.length() > 0 ? View.VISIBLE : View.GONE);
        this.value.setText(value);
    }
}
