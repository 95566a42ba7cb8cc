/*
 * Chains spinners together. Each setSelectionItems call rebuilds the entries, then pushes the
 * first entry's children into the next spinner, which does the same, so one call resets the whole
 * chain below it. User picks arrive through the internal listener set in the constructor. That
 * listener feeds the next spinner before passing the event on to any listener set from outside.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * A spinner of SelectionItems that feeds the children of the chosen item to the next spinner of
 * its chain. Its first entry is the hint (tag null). When told to show only with several items, a
 * single item hides the spinner and is chosen at once.
 */
public class SmartSpinner extends Spinner {

    private SmartSpinner nextSmartSpinner;
    private boolean visibleOnlyWithMultipleItems;
    private int hint;
    private OnItemSelectedListener externalListener;

    public SmartSpinner(Context context) {
        this(context, null);
    }

    public SmartSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        // super is called because this class's own setOnItemSelectedListener only stores an
        // outside listener; without this, no pick would reach the chain.
        super.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectItem((SelectionItem) getItemAtPosition(position));
                if (externalListener != null) {
                    externalListener.onItemSelected(parent, view, position, id);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectItem(null);
                if (externalListener != null) {
                    externalListener.onNothingSelected(parent);
                }
            }
        });
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        // Stored rather than installed, so the internal chaining listener stays in place and calls
        // this one after it.
        externalListener = listener;
    }

    public void setNextSmartSpinner(SmartSpinner nextSmartSpinner) {
        this.nextSmartSpinner = nextSmartSpinner;
    }

    public void setVisibleOnlyWithMultipleItems(boolean visibleOnlyWithMultipleItems) {
        this.visibleOnlyWithMultipleItems = visibleOnlyWithMultipleItems;
    }

    public void setHint(int hint) {
        this.hint = hint;
    }

    public void setSelectionItems(List<SelectionItem> items) {
        List<SelectionItem> entries = new ArrayList<SelectionItem>();
        // Example with the flag set: one studio gives entries [studio], a hidden spinner, and that
        // studio's children sent on. Three studios give [hint, a, b, c], a shown spinner, and an
        // empty list sent on until the user picks.
        boolean single = visibleOnlyWithMultipleItems && items.size() == 1;
        if (!single) {
            // A hint of 0 means no string resource, so the hint entry reads as empty text.
            entries.add(new SelectionItem(hint != 0 ? getContext().getString(hint) : "", null));
        }
        entries.addAll(items);
        ArrayAdapter<SelectionItem> adapter = new ArrayAdapter<SelectionItem>(getContext(), android.R.layout.simple_spinner_item, entries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(adapter);
        setVisibility(single ? View.GONE : View.VISIBLE);
        // An empty list leaves only the hint entry, so the spinner is shown but disabled.
        setEnabled(!items.isEmpty());
        // A hidden spinner is never laid out and so never reports its selection: the chain is
        // fed here.
        selectItem(entries.get(0));
    }

    private void selectItem(SelectionItem item) {
        if (nextSmartSpinner != null) {
            // A null item, from onNothingSelected, clears the next spinner, and the hint's empty
            // children do the same.
            nextSmartSpinner.setSelectionItems(item != null ? item.getChildren() : new ArrayList<SelectionItem>());
        }
    }
}
