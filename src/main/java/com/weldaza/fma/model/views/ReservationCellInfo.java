/*
 * Plain row holder for a booking detail list: a title, a value text and whether a chevron is
 * shown. showArrow defaults to false.
 */
package com.weldaza.fma.model.views;

/**
 * One title/value row of a booking detail list, with an optional chevron.
 */
public class ReservationCellInfo {

    private String title;
    private String text;
    private boolean showArrow;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Uses the is- prefix, while MenuDrawerItem names its boolean getters after the flag itself.
     */
    public boolean isShowArrow() {
        return showArrow;
    }

    public void setShowArrow(boolean showArrow) {
        this.showArrow = showArrow;
    }

    @Override
    public String toString() {
        // Prints null for any text that was never set.
        return "ReservationCellInfo [title=" + title + ", text=" + text + ", showArrow=" + showArrow + "]";
    }
}
