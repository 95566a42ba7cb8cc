/*
 * ArrayAdapter over AndroidMessage items that draws each one through InfoRowHolder's info_row. The
 * title and message are rendered from HTML, and the date in short format fills the value slot.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.weldaza.fma.model.AndroidMessage;

import java.text.DateFormat;
import java.util.List;

/**
 * The studio's push messages: title, text and date. Later pages are appended with addAll.
 */
public class NotificationMessageArrayAdapter extends ArrayAdapter<AndroidMessage> {

    private final DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);

    public NotificationMessageArrayAdapter(Context context, List<AndroidMessage> messages) {
        // Resource 0 is never inflated, because getView builds rows through InfoRowHolder instead
        // of ArrayAdapter's default view.
        super(context, 0, messages);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // getRow guarantees the InfoRowHolder tag that the set call below reads.
        convertView = InfoRowHolder.getRow(getContext(), convertView, parent);
        // Missing fields become empty text, and set then hides the empty message line.
        AndroidMessage message = getItem(position);
        ((InfoRowHolder) convertView.getTag()).set(
                message.getTitle() != null ? Html.fromHtml(message.getTitle()) : "",
                message.getMessage() != null ? Html.fromHtml(message.getMessage()) : "",
                message.getDate() != null ? dateFormatter.format(message.getDate()) : "");
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row is disabled, so taps do nothing and no row highlights.
        return false;
    }
}
