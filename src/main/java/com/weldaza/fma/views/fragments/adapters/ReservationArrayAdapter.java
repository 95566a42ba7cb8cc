/*
 * Binds each ReservationCellInfo to an inflated reservation_row view. Its three child views are
 * cached in a holder kept in the view's tag, so recycled rows skip the findViewById lookups. Only
 * one row layout is used, so any convertView handed back already carries a ReservationHolder.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.views.ReservationCellInfo;

import java.util.List;

/**
 * Title and value rows of the booking forms, with a chevron on the rows that open a picker.
 */
public class ReservationArrayAdapter extends ArrayAdapter<ReservationCellInfo> {

    public ReservationArrayAdapter(Context context, List<ReservationCellInfo> cells) {
        super(context, 0, cells);
    }

    /**
     * Filled once when a row is inflated, then reused for every item later bound to that row.
     */
    private class ReservationHolder {
        TextView title;
        TextView text;
        View arrow;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ReservationHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.reservation_row, parent, false);
            holder = new ReservationHolder();
            holder.title = (TextView) convertView.findViewById(R.id.reservation_title);
            holder.text = (TextView) convertView.findViewById(R.id.reservation_text);
            holder.arrow = convertView.findViewById(R.id.reservation_arrow);
            convertView.setTag(holder);
        } else {
            holder = (ReservationHolder) convertView.getTag();
        }
        ReservationCellInfo info = getItem(position);
        holder.title.setText(info.getTitle());
        holder.text.setText(info.getText());
        // INVISIBLE keeps the space the chevron takes in the layout, so the row's other views do
        // not move between rows with and without it.
        holder.arrow.setVisibility(info.isShowArrow() ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }
}
