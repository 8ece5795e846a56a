/*
 * A context wrapper for notification setup: a static helper registers the app's main notification
 * channel, and a lazily cached lookup provides the NotificationManager.
 */
package com.app.grismobileagent.FireBase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;

public class NotificationUtils extends ContextWrapper {

    public static final String MAIN_CHANNEL_ID = "ua.com.faberlic_shoponline.app.CHANEL_MAIN";
    public static final String MAIN_CHANNEL_NAME = "Notifications";

    private NotificationManager mManager;

    public NotificationUtils(Context context) {
        super(context);
    }

    /**
     * Does nothing below Android 8.0, where channels do not exist. On newer versions it builds a
     * default-importance channel with lights, a green light colour, vibration and private
     * lock-screen visibility, and registers it only when manager is non-null.
     */
    public static void createChannels(NotificationManager manager) {
        // create android channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationChannel androidChannel = new NotificationChannel(MAIN_CHANNEL_ID,
                        MAIN_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);

                androidChannel.enableLights(true);
                androidChannel.enableVibration(true);
                androidChannel.setLightColor(Color.GREEN);
                androidChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

                if (manager != null) {
                    manager.createNotificationChannel(androidChannel);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private NotificationManager getManager() {

        // The manager is looked up once and then cached; if the lookup throws, mManager stays
        // null, null is returned, and the next call tries again.
        if (mManager == null) {
            try {
                mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return mManager;
    }
}
