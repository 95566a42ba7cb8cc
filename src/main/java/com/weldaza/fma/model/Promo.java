package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * A gym promotion of the "What's hot" list (not a cart promo code, see MBOPromo).
 */
public class Promo implements Serializable {

    private static final long serialVersionUID = 5120948727261542719L;
    private String id;
    private String title;
    private String description;
    private String imageUrl;
    private String url;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return "Promo [id=" + id + ", title=" + title + ", description=" + description + ", imageUrl=" + imageUrl + ", url=" + url + "]";
    }
}
