package com.weldaza.fma.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A push message sent to this device, as the notifications list shows it.
 */
public class AndroidMessage implements Serializable {

    private static final long serialVersionUID = -3879518355280760315L;
    private Long id;
    private String title;
    private String message;
    private Date date;
    private Boolean read;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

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

    public Boolean getRead() {
        return read;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    @Override
    public String toString() {
        return "AndroidMessage [id=" + id + ", title=" + title + ", message=" + message + ", date=" + date
                + ", read=" + read + "]";
    }
}
