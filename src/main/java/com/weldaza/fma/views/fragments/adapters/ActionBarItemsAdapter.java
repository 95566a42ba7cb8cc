/*
 * Feeds the action bar's navigation spinner. getView builds the collapsed title from the studio
 * and client names, and getDropDownView builds rows from the string resource IDs in items. Each
 * drop-down row gets its own click listener, which performs the parent's item click and then
 * reports the row's resource ID to the listener, if one was set.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.views.fragments.adapters.listeners.OnUserNavigationItemClick;

import java.util.List;

/**
 * The action bar's list navigation. The collapsed view always shows the studio name and, for a
 * logged-in client, the client's name; the drop-down rows are the given string resources. The
 * action bar is given no navigation callback, so a picked row is reported from here.
 */
public class ActionBarItemsAdapter extends BaseAdapter implements SpinnerAdapter {

    private final Context context;
    private final Client client;
    private final String studioName;
    /**
     * String resource IDs. getItem returns the ID itself, while getItemId returns the position.
     */
    private final List<Integer> items;
    /**
     * May stay null, in which case a row click only performs the parent's item click.
     */
    private OnUserNavigationItemClick listener;

    public ActionBarItemsAdapter(Context context, Client client, String studioName, List<Integer> items) {
        this.context = context;
        this.client = client;
        this.studioName = studioName;
        this.items = items;
    }

    public void setOnUserNavigationItemClickListener(OnUserNavigationItemClick listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Integer getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.action_bar_navigation_title, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(studioName);
        TextView clientName = (TextView) convertView.findViewById(android.R.id.text2);
        // The client is fixed for this adapter, so the second line is either always shown or
        // always hidden.
        clientName.setVisibility(client != null ? View.VISIBLE : View.GONE);
        if (client != null) {
            clientName.setText(client.getFirstName() + " " + client.getLastName());
        }
        return convertView;
    }

    @Override
    public View getDropDownView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.action_bar_navigation_item, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(items.get(position));
        // A new listener replaces the old one on every bind, so the captured position always
        // matches the row now shown.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lets the drop-down close itself as for a plain item click, then reports the item.
                if (parent instanceof AdapterView) {
                    ((AdapterView<?>) parent).performItemClick(v, position, position);
                }
                if (listener != null) {
                    listener.itemSelected(items.get(position));
                }
            }
        });
        return convertView;
    }
}
