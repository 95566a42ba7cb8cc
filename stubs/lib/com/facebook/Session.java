// Stand-in for the Facebook Android SDK 3.x class com.facebook.Session (sign-in service not available here).
// A session opens for the user named by the system property "fma.facebook.user" ("id:Name"), set only by
// tests and runs; without it, openForRead reports a closed session.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class Session {
    static final String USER_PROPERTY = "fma.facebook.user";
    private static Session activeSession;
    private SessionState state = SessionState.CREATED;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public Session build() {
            return new Session();
        }
    }

    public static final class OpenRequest {
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest(android.support.v4.app.Fragment fragment) {
        }

        /**
         * The permissions are ignored here, while the SDK keeps them and asks the user for them at
         * login.
         */
        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    /**
     * No login screen and no OPENING step, unlike the SDK: the state goes straight to OPENED or
     * CLOSED_LOGIN_FAILED.
     */
    public void openForRead(final OpenRequest request) {
        state = System.getProperty(USER_PROPERTY) != null ? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED;
        final SessionState reported = state;
        if (request.callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    request.callback.call(Session.this, reported, null);
                }
            });
        }
    }

    public void closeAndClearTokenInformation() {
        state = SessionState.CLOSED;
    }
}
