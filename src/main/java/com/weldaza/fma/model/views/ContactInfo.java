/*
 * Plain holder for one contact page row: a layout type plus a title and an info string. Unlike the
 * model classes, it is not Serializable.
 */
package com.weldaza.fma.model.views;

/**
 * One row of the contact page. The type picks the row layout.
 */
public class ContactInfo {

    /**
     * Each value names a row layout; the constant is spelled ContactBussinessName and must be
     * referenced with exactly that spelling.
     */
    public enum ContactInfoType {
        ContactLogo,
        ContactBussinessName,
        ContactNormal,
        ContactMap,
        ContactPhone,
        ContactEmail,
        ContactButton
    }

    private ContactInfoType type;
    private String title;
    /**
     * Stored as given; this class attaches no format to it.
     */
    private String info;

    public ContactInfoType getType() {
        return type;
    }

    public void setType(ContactInfoType type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    @Override
    public String toString() {
        return "ContactInfo [type=" + type + ", title=" + title + ", info=" + info + "]";
    }
}
