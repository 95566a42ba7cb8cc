// Stand-in for the Facebook Android SDK 3.x class com.facebook.SessionState (sign-in service not available here).
package com.facebook;

/**
 * Lacks OPENING and OPENED_TOKEN_UPDATED, which the SDK enum has.
 */
public enum SessionState {
    CREATED(false, false), CREATED_TOKEN_LOADED(false, false), OPENED(true, false),
    CLOSED_LOGIN_FAILED(false, true), CLOSED(false, true);

    private final boolean opened;
    private final boolean closed;

    SessionState(boolean opened, boolean closed) {
        this.opened = opened;
        this.closed = closed;
    }

    public boolean isOpened() {
        return opened;
    }

    public boolean isClosed() {
        return closed;
    }
}
