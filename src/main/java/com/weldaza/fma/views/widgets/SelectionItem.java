/*
 * A tree node whose children list starts empty and is handed out live by getChildren, so builders
 * add to it directly.
 */
package com.weldaza.fma.views.widgets;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of a SmartSpinner: its name, the items the next spinner offers once it is chosen, and
 * an optional tag (a Gym on the studio level; null on the hint entry).
 */
public class SelectionItem {

    private String name;
    private Object tag;
    private List<SelectionItem> children = new ArrayList<SelectionItem>();

    public SelectionItem(String name, Object tag) {
        this.name = name;
        this.tag = tag;
    }

    public String getName() {
        return name;
    }

    public Object getTag() {
        return tag;
    }

    public List<SelectionItem> getChildren() {
        return children;
    }

    @Override
    public String toString() {
        // ArrayAdapter draws each entry through toString, so this is the text the spinner shows.
        return name;
    }
}
