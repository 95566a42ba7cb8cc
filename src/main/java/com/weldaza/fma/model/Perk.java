/*
 * Serializable perk with an id, title, point count, type string and active flag.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * A loyalty perk: type EARN gives points, type REDEEM costs points.
 */
public class Perk implements Serializable {

    private static final long serialVersionUID = 3341552963659669198L;
    private Integer id;
    private String title;
    private Integer points;
    /**
     * Kept as a plain string; nothing here checks it against EARN or REDEEM.
     */
    private String type;
    /**
     * Boxed with no default, so getActive may return null, and unboxing that result directly would
     * throw.
     */
    private Boolean active;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPoints(Integer points) {
        this.points = points;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    /**
     * Returns 0 for a missing count. setPoints takes an Integer while this getter returns an int,
     * so a null written in reads back as 0.
     */
    public int getPoints() {
        return points == null ? 0 : points;
    }

    @Override
    public String toString() {
        return "Perk [id=" + id + ", title=" + title + ", points=" + points
                + ", type=" + type + ", active=" + active + "]";
    }
}
