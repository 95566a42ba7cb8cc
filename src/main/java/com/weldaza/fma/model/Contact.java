/*
 * Holds one studio's contact page data together with the identifiers and source credentials used
 * with its requests. All fields are Strings except the list of extra links. Every accessor stores
 * and returns its value unchanged, so unset fields read as null. The class is Serializable with a
 * fixed serialVersionUID, so changing the UID makes previously serialized contacts unreadable.
 */
package com.weldaza.fma.model;

import java.io.Serializable;
import java.util.List;

/**
 * A studio's contact page. It also serves as the gym credentials: the site and location ids and
 * the source name and password sent with every studio-management request.
 */
public class Contact implements Serializable {

    private static final long serialVersionUID = 675604603032060364L;
    /**
     * The ids are kept as Strings, so they are passed on exactly as received, without numeric
     * conversion.
     */
    private String gymId;
    /**
     * The accessor names follow this lower-case spelling, getSiteid and getLocationid, which
     * callers must match.
     */
    private String siteid;
    private String locationid;
    private String sourceName;
    private String sourcePassword;
    private String title;
    private String address;
    /**
     * Each weekday's text is one unparsed String, one field per day from Monday to Sunday,
     * returned exactly as stored.
     */
    private String monday;
    private String tuesday;
    private String wednesday;
    private String thursday;
    private String friday;
    private String saturday;
    private String sunday;
    private String comments;
    private String phone;
    private String email;
    private String website;
    /**
     * Null until set; the getter returns the stored list itself, so changes to it show up on this
     * contact.
     */
    private List<ExtraLink> extraLinks;

    public String getGymId() {
        return gymId;
    }

    public void setGymId(String gymId) {
        this.gymId = gymId;
    }

    public String getSiteid() {
        return siteid;
    }

    public void setSiteid(String siteid) {
        this.siteid = siteid;
    }

    public String getLocationid() {
        return locationid;
    }

    public void setLocationid(String locationid) {
        this.locationid = locationid;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getSourcePassword() {
        return sourcePassword;
    }

    public void setSourcePassword(String sourcePassword) {
        this.sourcePassword = sourcePassword;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getMonday() {
        return monday;
    }

    public void setMonday(String monday) {
        this.monday = monday;
    }

    public String getTuesday() {
        return tuesday;
    }

    public void setTuesday(String tuesday) {
        this.tuesday = tuesday;
    }

    public String getWednesday() {
        return wednesday;
    }

    public void setWednesday(String wednesday) {
        this.wednesday = wednesday;
    }

    public String getThursday() {
        return thursday;
    }

    public void setThursday(String thursday) {
        this.thursday = thursday;
    }

    public String getFriday() {
        return friday;
    }

    public void setFriday(String friday) {
        this.friday = friday;
    }

    public String getSaturday() {
        return saturday;
    }

    public void setSaturday(String saturday) {
        this.saturday = saturday;
    }

    public String getSunday() {
        return sunday;
    }

    public void setSunday(String sunday) {
        this.sunday = sunday;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public List<ExtraLink> getExtraLinks() {
        return extraLinks;
    }

    public void setExtraLinks(List<ExtraLink> extraLinks) {
        this.extraLinks = extraLinks;
    }

    @Override
    public String toString() {
        // Lists every field in declaration order, nulls included.
        return "Contact [gymId=" + gymId + ", siteid=" + siteid + ", locationid=" + locationid + ", sourceName=" + sourceName
                + ", sourcePassword=" + sourcePassword + ", title=" + title + ", address=" + address + ", monday=" + monday
                + ", tuesday=" + tuesday + ", wednesday=" + wednesday + ", thursday=" + thursday + ", friday=" + friday
                + ", saturday=" + saturday + ", sunday=" + sunday + ", comments=" + comments + ", phone=" + phone
                + ", email=" + email + ", website=" + website + ", extraLinks=" + extraLinks + "]";
    }
}
