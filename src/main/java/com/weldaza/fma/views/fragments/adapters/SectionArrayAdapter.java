/*
 * Flattens an ordered map of named sections into two parallel lists, rows and rowTypes, which
 * every adapter call indexes by position. Each change (clear, addSections, addAllItems) edits the
 * section map and then calls rebuild. rebuild recreates both lists from scratch and notifies the
 * list view. The subclass inflates and binds item rows through getItemResource,
 * createItemViewHolder and bindItemView; header and empty rows share the header layout and are
 * drawn here.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A list of items grouped under section headers. Sections are kept in the order they are first
 * declared (addSections) or met (addAllItems); names match without regard to case. A declared
 * section with no items shows the subclass's empty-section text, when it gives one. Without a
 * sectionizer the items are listed with no headers. Header and empty rows are not enabled and
 * their getItem is null.
 */
public abstract class SectionArrayAdapter<T> extends BaseAdapter {

    /**
     * The types double as indexes of the view recycling pools. getViewTypeCount returns
     * VIEW_TYPE_EMPTY + 1, so every type from 0 to 8 is in range.
     */
    protected static final int VIEW_TYPE_ITEM = 0;
    // Kept above the item types subclasses may use (ClassArrayAdapter uses 0..6).
    protected static final int VIEW_TYPE_HEADER = 7;
    protected static final int VIEW_TYPE_EMPTY = 8;

    private final Context context;
    private final LayoutInflater inflater;
    private final int headerLayoutRes;
    private final int headerTextViewId;
    private final Sectionizer<T> sectionizer;

    /**
     * Keyed by the upper-cased name so lookups ignore case. The LinkedHashMap keeps the first-seen
     * order that rebuild walks.
     */
    private final Map<String, Section> sections = new LinkedHashMap<String, Section>();
    // One entry per row: a Section for a header or an empty-section row, or an item.
    private final List<Object> rows = new ArrayList<Object>();
    /**
     * Always the same length as rows; the entry at a position says how to read the object stored
     * in rows there.
     */
    private final List<Integer> rowTypes = new ArrayList<Integer>();

    /**
     * The title keeps the spelling of the name that first created the section, so a later "YOGA"
     * lands under "Yoga".
     */
    private class Section {
        String title;
        List<T> items = new ArrayList<T>();
    }

    public SectionArrayAdapter(Context context, int headerLayoutRes, int headerTextViewId, List<T> items, Sectionizer<T> sectionizer) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.headerLayoutRes = headerLayoutRes;
        this.headerTextViewId = headerTextViewId;
        this.sectionizer = sectionizer;
        // A null list builds no rows. Because this runs inside the constructor, rebuild calls the
        // subclass's getEmptySectionText before the subclass constructor body has run.
        if (items != null) {
            addAllItems(items);
        }
    }

    protected abstract int getItemResource(int position);

    protected abstract void createItemViewHolder(int position, View convertView);

    protected abstract void bindItemView(int position, View convertView, ViewGroup parent, int viewType);

    protected abstract CharSequence getEmptySectionText();

    public Context getContext() {
        return context;
    }

    /**
     * Drops declared sections as well, so empty headers come back only after another addSections.
     */
    public void clear() {
        sections.clear();
        rebuild();
    }

    public void addSections(String[] names) {
        // getSection only creates missing sections; a name already present keeps its place and its
        // items.
        for (String name : names) {
            getSection(name);
        }
        rebuild();
    }

    public void addAllItems(List<T> items) {
        for (T item : items) {
            // With no sectionizer, every item goes into one section under the empty name, which
            // rebuild lists without a header.
            getSection(sectionizer != null ? sectionizer.getSection(item) : "").items.add(item);
        }
        rebuild();
    }

    private Section getSection(String name) {
        // A null name maps to the same key as the empty name, but a section created from null
        // keeps null as its title.
        String key = name == null ? "" : name.toUpperCase(Locale.getDefault());
        Section section = sections.get(key);
        if (section == null) {
            section = new Section();
            section.title = name;
            sections.put(key, section);
        }
        return section;
    }

    private void rebuild() {
        rows.clear();
        rowTypes.clear();
        boolean hasEmptyText = getEmptySectionText() != null;
        // Example: section Mon with two items, and Tue declared but empty, with a non-null empty
        // text. This gives rows [Mon, item, item, Tue, Tue] and types [7, 0, 0, 7, 8]. If
        // getEmptySectionText returns null, the last row is left out and Tue shows as a bare
        // header.
        for (Section section : sections.values()) {
            if (sectionizer != null) {
                rows.add(section);
                rowTypes.add(VIEW_TYPE_HEADER);
                if (section.items.isEmpty() && hasEmptyText) {
                    rows.add(section);
                    rowTypes.add(VIEW_TYPE_EMPTY);
                }
            }
            for (T item : section.items) {
                rows.add(item);
                rowTypes.add(VIEW_TYPE_ITEM);
            }
        }
        // Called only after both lists are complete, so the list view never reads them
        // half-filled.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @SuppressWarnings("unchecked")
    @Override
    public T getItem(int position) {
        // Header and empty rows hold a Section, so they return null instead of failing the cast.
        return rowTypes.get(position) == VIEW_TYPE_ITEM ? (T) rows.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift whenever rebuild moves rows.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return rowTypes.get(position);
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_EMPTY + 1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list view ask isEnabled per row, which is how headers and
        // empty rows are kept from being tapped.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return rowTypes.get(position) == VIEW_TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int rowType = rowTypes.get(position);
        if (rowType == VIEW_TYPE_ITEM) {
            if (convertView == null) {
                // A recycled item view only comes from a row of the same view type.
                // createItemViewHolder therefore runs once per inflated view, while bindItemView
                // runs on every call.
                convertView = inflater.inflate(getItemResource(position), parent, false);
                createItemViewHolder(position, convertView);
            }
            // getItemViewType is passed instead of VIEW_TYPE_ITEM, so a subclass that overrides it
            // receives its own type.
            bindItemView(position, convertView, parent, getItemViewType(position));
            return convertView;
        }
        if (convertView == null) {
            convertView = inflater.inflate(headerLayoutRes, parent, false);
        }
        TextView text = (TextView) convertView.findViewById(headerTextViewId);
        // Header and empty rows both use headerTextViewId; the row type picks either the section
        // title or the empty-section text.
        text.setText(rowType == VIEW_TYPE_HEADER ? ((Section) rows.get(position)).title : getEmptySectionText());
        return convertView;
    }
}
