// Stand-in for the Facebook Android SDK 3.x class com.facebook.Request (sign-in service not available here).
// The me-request answers with the user named by the system property "fma.facebook.user" ("id:Name").
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {
    private final Session session;
    private final GraphUserCallback callback;

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    /**
     * Returns nothing and makes no network call, unlike the SDK, whose executeBatchAsync returns a
     * RequestAsyncTask and fills the user from the Graph API.
     */
    public static void executeBatchAsync(Request... requests) {
        for (final Request request : requests) {
            final GraphUser user = request.session != null && request.session.isOpened() ? currentUser() : null;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    request.callback.onCompleted(user, new Response());
                }
            });
        }
    }

    private static GraphUser currentUser() {
        String value = System.getProperty(Session.USER_PROPERTY);
        if (value == null) {
            return null;
        }
        int colon = value.indexOf(':');
        final String id = colon < 0 ? value : value.substring(0, colon);
        final String name = colon < 0 ? value : value.substring(colon + 1);
        return new GraphUser() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getName() {
                return name;
            }
        };
    }
}
