/*
 * Pairs a link's URL string with its label as a serializable bean whose two accessors store and
 * return the strings unchanged; neither string is checked or parsed.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

public class ExtraLink implements Serializable {

    private static final long serialVersionUID = 2983315808745123046L;
    private String url;
    private String label;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return "ExtraLink [url=" + url + ", label=" + label + "]";
    }
}
