/*
 * Lists perks through SectionArrayAdapter with null passed in place of a Sectionizer. Each
 * perk_row binds its title from HTML and its points through the pkv_perks_pts string.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.Perk;

import java.util.List;

/**
 * Perkville perks with their points, with no section headers, so every row is a Perk. A row shows
 * the list's checked state through its activated background.
 */
public class PerksArrayAdapter extends SectionArrayAdapter<Perk> {

    public PerksArrayAdapter(Context context, List<Perk> perks) {
        super(context, R.layout.appointment_header_row, android.R.id.text1, perks, null);
    }

    private class PerkHolder {
        TextView title;
        TextView points;
    }

    @Override
    protected int getItemResource(int position) {
        return R.layout.perk_row;
    }

    @Override
    protected void createItemViewHolder(int position, View convertView) {
        PerkHolder holder = new PerkHolder();
        holder.title = (TextView) convertView.findViewById(R.id.perk_title);
        holder.points = (TextView) convertView.findViewById(R.id.perk_points);
        // Tagged once when the row is inflated; bindItemView reads it back on every bind.
        convertView.setTag(holder);
    }

    @Override
    protected void bindItemView(int position, View convertView, ViewGroup parent, int viewType) {
        Perk perk = getItem(position);
        PerkHolder holder = (PerkHolder) convertView.getTag();
        // A perk with no title shows an empty line rather than rendering null.
        holder.title.setText(perk.getTitle() != null ? Html.fromHtml(perk.getTitle()) : "");
        // Points go in as text, so a perk worth 50 formats pkv_perks_pts with the argument "50".
        holder.points.setText(getContext().getString(R.string.pkv_perks_pts, String.valueOf(perk.getPoints())));
    }

    @Override
    protected CharSequence getEmptySectionText() {
        // Null, since this list has no sections and so no empty section to label.
        return null;
    }
}
