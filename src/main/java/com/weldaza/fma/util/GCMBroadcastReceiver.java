/*
 * Turns each incoming push broadcast that carries a non-empty message into a system notification.
 * Tapping the notification starts the splash screen in a fresh task, with the text under
 * EXTRA_MESSAGE. On API 26 and above, a notification channel is created first because
 * notifications there need one. All notifications share one id, so a newer push replaces the one
 * already shown.
 */
package com.weldaza.fma.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.weldaza.fma.R;
import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.views.SplashActivity;

/**
 * Receives push messages (action com.google.android.c2dm.intent.RECEIVE, text in the "message"
 * extra) and shows a notification that opens the splash screen with the message.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = GCMBroadcastReceiver.class.getSimpleName();
    /**
     * Key under which the push text is handed to SplashActivity.
     */
    public static final String EXTRA_MESSAGE = "com.weldaza.fma.GCM.EXTRA_MESSAGE";
    private static final String MESSAGE_EXTRA = "message";
    private static final String CHANNEL_ID = "com.weldaza.fma.GCM";
    /**
     * Fixed id, so each notify call replaces the earlier notification rather than adding one.
     */
    private static final int NOTIFICATION_ID = 1;

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra(MESSAGE_EXTRA);
        if (LogConstants.DEBUG) Log.d(TAG, "Push message=" + message);
        // A missing or empty message posts nothing.
        if (message == null || message.length() == 0) {
            return;
        }
        Intent open = new Intent(context, SplashActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra(EXTRA_MESSAGE, message);
        // With request code 0 and the same target, one PendingIntent is reused, and
        // FLAG_UPDATE_CURRENT replaces its extras with the newest message; FLAG_IMMUTABLE only
        // exists from API 23.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, open, flags);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel whose id already exists does not create a duplicate, so repeating
            // this for every message is harmless.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.push_notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
