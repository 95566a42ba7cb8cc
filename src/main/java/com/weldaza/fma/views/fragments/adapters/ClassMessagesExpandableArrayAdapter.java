/*
 * Backs an expandable list where each group is a ClassData and its children are the strings from
 * that class's getMergedMessages, both looked up by position. Group rows use the platform two-line
 * layout: the HTML-rendered class name on top, coloured by hasFailedAction, and the start as a
 * medium date plus time below. Children are one-line HTML-rendered rows that cannot be selected.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.util.DateFormatHelper;

import java.text.DateFormat;
import java.util.ArrayList;

/**
 * The result of a recurring booking: one group per class (date, time and name, in the success
 * colour or, when the booking failed, the cancel colour), its children the class's messages.
 */
public class ClassMessagesExpandableArrayAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private final ArrayList<ClassData> classes;
    private final DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.MEDIUM);
    private final DateFormat timeFormatter = DateFormatHelper.getSupportedTimeFormatter();

    public ClassMessagesExpandableArrayAdapter(Context context, ArrayList<ClassData> classes) {
        this.context = context;
        // A null list becomes an empty one, so the group count reads zero instead of throwing.
        this.classes = classes != null ? classes : new ArrayList<ClassData>();
    }

    @Override
    public int getGroupCount() {
        return classes.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every count and child lookup calls getMergedMessages again rather than caching its list.
        return classes.get(groupPosition).getMergedMessages().size();
    }

    @Override
    public ClassData getGroup(int groupPosition) {
        return classes.get(groupPosition);
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        return classes.get(groupPosition).getMergedMessages().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // IDs are plain positions, which is why hasStableIds reports false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_expandable_list_item_2, parent, false);
        }
        ClassData classData = getGroup(groupPosition);
        TextView name = (TextView) convertView.findViewById(android.R.id.text1);
        TextView date = (TextView) convertView.findViewById(android.R.id.text2);
        // A class without a description gets an empty name line.
        name.setText(classData.getClassDescription() != null ? Html.fromHtml(classData.getClassDescription().getName()) : "");
        // The colour is set on every bind, since a reused row may still carry the other colour.
        name.setTextColor(context.getResources().getColor(classData.hasFailedAction() ? R.color.cancelAction : R.color.successAction));
        // Date and time come from the same start, joined by one space; with no start the line is
        // blank.
        date.setText(classData.getStartDateTime() != null
                ? dateFormatter.format(classData.getStartDateTime()) + " " + timeFormatter.format(classData.getStartDateTime()) : "");
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(Html.fromHtml(getChild(groupPosition, childPosition)));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Message rows are for reading only and take no selection.
        return false;
    }
}
