/*
 * Pairs one page of push messages with the overall count; it does not extend the shared response,
 * so it carries no status or message.
 */
package com.weldaza.fma.model;

import java.util.List;

/**
 * One page of the push messages of this device. Total counts every message, not just the page.
 */
public class GetAndroidMessagesResponse {
    private Integer total;
    private List<AndroidMessage> messages;

    /**
     * Unboxes the total, giving 0 when none was set; a stored 42 comes back as 42.
     */
    public int getTotal() {
        return total == null ? 0 : total;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    /**
     * Null until set, independent of the total.
     */
    public List<AndroidMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<AndroidMessage> messages) {
        this.messages = messages;
    }

    @Override
    public String toString() {
        return "GetAndroidMessagesResponse [total=" + total + ", messages=" + messages + "]";
    }
}
