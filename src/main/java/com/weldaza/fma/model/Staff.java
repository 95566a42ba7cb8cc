/*
 * Serializable profile of one staff member: a Long id, a display name, an image link and a
 * biography, each stored as set and null until then.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

public class Staff implements Serializable {

    private static final long serialVersionUID = -4112787524786153375L;
    private Long id;
    private String name;
    /**
     * Kept as a string; nothing here loads or checks the image.
     */
    private String imageUrl;
    private String bio;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    @Override
    public String toString() {
        // Includes the whole bio, so log lines can be long.
        return "Staff [id=" + id + ", name=" + name + ", imageUrl=" + imageUrl + ", bio=" + bio + "]";
    }
}
