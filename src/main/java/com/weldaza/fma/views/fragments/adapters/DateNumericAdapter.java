/*
 * Numeric wheel adapter for the range minValue to maxValue that colours one item. As in
 * DateArrayAdapter, the index recorded in getItem is compared in configureTextView.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldaza.fma.R;

import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * A wheel of numbers (years), the item that was current when the wheel was set up shown in the success colour.
 */
public class DateNumericAdapter extends NumericWheelAdapter {

    /**
     * Compared with the wheel index passed to getItem, not with the number the wheel shows.
     */
    private final int currentValue;
    private int currentItem;

    public DateNumericAdapter(Context context, int minValue, int maxValue, int current) {
        super(context, minValue, maxValue);
        this.currentValue = current;
    }

    @Override
    public View getItem(int index, View cachedView, ViewGroup parent) {
        // Recorded first because configureTextView has no index of its own to compare.
        currentItem = index;
        return super.getItem(index, cachedView, parent);
    }

    @Override
    protected void configureTextView(TextView view) {
        super.configureTextView(view);
        // Other rows keep the colour super.configureTextView gave them.
        if (currentItem == currentValue) {
            view.setTextColor(context.getResources().getColor(R.color.successAction));
        }
    }
}
