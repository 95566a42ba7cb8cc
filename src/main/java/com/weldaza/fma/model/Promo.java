/*
 * Serializable value object for one promotion entry: a title, a description and a link, all plain
 * strings that start null and are stored exactly as given.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * A gym promotion of the "What's hot" list (not a cart promo code, see MBOPromo).
 */
public class Promo implements Serializable {

    private static final long serialVersionUID = 5120948727261542719L;
    private String title;
    private String description;
    /**
     * Kept as a raw string; nothing here checks that it is a well-formed link.
     */
    private String url;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Prints null for fields that were never set instead of failing.
     */
    @Override
    public String toString() {
        return "Promo [title=" + title + ", description=" + description + ", url=" + url + "]";
    }
}
