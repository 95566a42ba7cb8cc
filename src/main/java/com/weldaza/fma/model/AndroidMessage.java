/*
 * Holds one push message (title, body text, date) as a plain serializable bean; each field is set
 * on its own and read back unchanged, and toString prints all three, with "null" for unset ones.
 */
package com.weldaza.fma.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A push message sent to this device, as the notifications list shows it.
 */
public class AndroidMessage implements Serializable {

    /**
     * Fixes the serialization stream version; changing it makes instances serialized before the
     * change fail to deserialize.
     */
    private static final long serialVersionUID = -3879518355280760315L;
    private String title;
    private String message;
    private Date date;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public String toString() {
        return "AndroidMessage [title=" + title + ", message=" + message + ", date=" + date + "]";
    }
}
