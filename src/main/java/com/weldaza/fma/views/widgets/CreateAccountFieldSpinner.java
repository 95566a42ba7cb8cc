/*
 * Wraps a Spinner of FieldSpinnerItems: it shows each item's name and writes its value into the
 * FieldInfo whenever the spinner reports a selection. setItems always replaces the items field and
 * the adapter together, so the position the listener receives indexes the list on screen. Call
 * setItems or setStringItems before setWidgetValue, which only searches the current list.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.domain.view.CreateAccountViewDomain.FieldInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A labelled choice of the create-account form. The value of the chosen item goes into the
 * field's value holder.
 */
public class CreateAccountFieldSpinner extends LinearLayout {

    /**
     * Separates the shown text from the stored value. toString returns the name because
     * ArrayAdapter draws each entry from its toString.
     */
    public static class FieldSpinnerItem {
        private String name;
        private String value;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private final Spinner widget;
    private List<FieldSpinnerItem> items = new ArrayList<FieldSpinnerItem>();

    public CreateAccountFieldSpinner(Context context, int label, final FieldInfo info) {
        super(context);
        setOrientation(VERTICAL);
        inflate(context, R.layout.create_account_field_spinner, this);
        ((TextView) findViewById(R.id.label)).setText(label);
        widget = (Spinner) findViewById(R.id.widget);
        widget.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner also reports its first entry once a new adapter is laid out, so info can
                // take the first item's value without any tap.
                info.setValue(items.get(position).getValue());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Clears the value, as happens when the spinner is left with no entries.
                info.setValue(null);
            }
        });
    }

    /**
     * Each string serves as both name and value, and a null list gives an empty spinner.
     */
    public void setStringItems(List<String> strings) {
        List<FieldSpinnerItem> list = new ArrayList<FieldSpinnerItem>();
        if (strings != null) {
            for (String s : strings) {
                FieldSpinnerItem item = new FieldSpinnerItem();
                item.setName(s);
                item.setValue(s);
                list.add(item);
            }
        }
        setItems(list);
    }

    public void setItems(List<FieldSpinnerItem> items) {
        this.items = items;
        ArrayAdapter<FieldSpinnerItem> adapter = new ArrayAdapter<FieldSpinnerItem>(getContext(), android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        widget.setAdapter(adapter);
    }

    /** Chooses the item with this value; an unknown value leaves the choice as it is. */
    public void setWidgetValue(String value) {
        // The loop has no break, so with duplicate values the last match is chosen. A null value
        // matches nothing, because items with null values are skipped.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getValue() != null && items.get(i).getValue().equals(value)) {
                widget.setSelection(i);
            }
        }
    }
}
