/*
 * Shows session types as rows grouped into sections keyed by the upper-cased program name, filling
 * in SectionArrayAdapter's hooks. getItemResource gives the row layout, createItemViewHolder
 * caches the row's views in a holder stored as the view's tag, and bindItemView reads that tag
 * back to fill the name and description for each position. The description line count passed in at
 * construction decides whether descriptions are hidden (zero) or shown at that fixed height.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.SessionType;

import java.util.List;

/**
 * A section array adapter used to display session types.
 */
public class SessionTypesSectionAdapter extends SectionArrayAdapter<SessionType> {
    
    /**
     * Lines given to each description, fixed for the adapter's lifetime; zero hides descriptions.
     */
    private int descriptionLines;
    
    public SessionTypesSectionAdapter(Context context, List<SessionType> serviceArray, int descriptionLines) {
        // Headers use the header row layout with their text in text1; an item whose program name
        // is null lands in a section named by the empty string, and "yoga" becomes "YOGA".
        super(context, R.layout.appointment_header_row, android.R.id.text1, serviceArray, new Sectionizer<SessionType>() {
            @Override
            public String getSection(SessionType item) {
                // Section is the upper-cased name of the program.
                return (item.getProgramName() != null) ? item.getProgramName().toUpperCase() : "";
            }
        });
        
        this.descriptionLines = descriptionLines;
    }

    @Override
    protected int getItemResource(int position) {
        // Every item uses the same row layout, whatever its position.
        return R.layout.appointment_row; 
    }

    @Override
    protected void createItemViewHolder(int position,
            View convertView) {
        ServiceHolder holder = new ServiceHolder();
        holder.row = convertView.findViewById(R.id.row);
        holder.text1 = (TextView) convertView.findViewById(android.R.id.text1);
        holder.description = (TextView) convertView.findViewById(R.id.appointment_description);
        // bindItemView casts this tag back to a ServiceHolder, so it needs this method to have run
        // on the same view first.
        convertView.setTag(holder);
    }

    @Override
    protected void bindItemView(int position, View convertView,
            ViewGroup parent, int viewType) {
        
        SessionType item = getItem(position);
        
        // Fixed 10dp padding on every side of the row
        int padding10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources()
                .getDisplayMetrics());
        
        ServiceHolder holder = (ServiceHolder) convertView.getTag();
        // padding10 is 10dp converted to pixels for the current screen density, so the on-screen
        // spacing is the same on every density.
        holder.row.setPadding(padding10, padding10, padding10, padding10);
        holder.text1.setText(Html.fromHtml(item.getName()));
        holder.description.setText(Html.fromHtml(item.getDescription()));
        // Zero collapses the description; any other value fixes its height to exactly that many
        // lines, so 2 gives a two-line box even for one line of text.
        if (descriptionLines == 0) {
        	holder.description.setVisibility(View.GONE);
        } else {
        	holder.description.setVisibility(View.VISIBLE);
        	holder.description.setLines(descriptionLines);
        }
    }
    
    /**
     * Caches the row's looked-up views so binding does not search the view tree again.
     */
    private class ServiceHolder {
    	View row;
		TextView text1;
        TextView description;
    }

	@Override
	protected CharSequence getEmptySectionText() {
		return null;
	}
}
