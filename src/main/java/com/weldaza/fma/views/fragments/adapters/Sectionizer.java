/*
 * Returned names are matched ignoring case; null joins the unnamed section.
 */
package com.weldaza.fma.views.fragments.adapters;

/**
 * Gives the name of the section an item of a SectionArrayAdapter belongs to.
 */
public interface Sectionizer<T> {

    public String getSection(T item);
}
