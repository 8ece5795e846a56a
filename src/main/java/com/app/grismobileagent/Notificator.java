/*
 * Parses a JSON push payload, stores any target data it carries, and for action "TargetInfo" posts
 * a notification that opens TfrmTargetView for that target. Target data goes to the local target
 * store through TargetHelper whatever the action is. The notification id also serves as the
 * PendingIntent request code, so a later payload for the same target replaces the shown
 * notification and the extras of its tap intent.
 */
package com.app.grismobileagent;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.app.grismobileagent.FireBase.NotificationUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notificator {

    private static final String LOG_TAG = "dLogGMA-Notificator";

    /**
     * Result codes of notify; each return in notify gives NOTHING.
     */
    public final static int NOTHING = 0;
    public final static int CLEAR_CACHE = 1;

    /**
     * Malformed JSON returns at once, before anything is stored or shown; missing keys fall back
     * to their opt defaults.
     */
    public static int notify(Context context, String input) {

        JSONObject notificator = null;
        NotificationManager notificationManager = null;

        try {

            notificator = new JSONObject(input);
            Log.d(LOG_TAG, "notificator = " + notificator);

        } catch (JSONException e) {
            e.printStackTrace();
            return NOTHING;
        }

        // optString gives an empty string for a missing key, so a payload without action keeps the
        // id at 0.
        String action = notificator.optString("action");
        Intent intent = null;
        int _notificatorID = 0;

        if (action.equals("TargetInfo")) {

            intent = new Intent(context, TfrmTargetView.class);
            intent.putExtra("target_id", notificator.optLong("targetId", 0));
            // Offsets by 1000000 so target notifications get their own id range; a targetId of 0
            // still gives 1000000, and ids past int range are truncated by the cast.
            _notificatorID = (int) (1000000 + notificator.optLong("targetId", 0));
        }

        // target data sent along with the notification is stored regardless of the action
        try {
            // The target object is wrapped in a one-element array for updateTargets, with user_id
            // defaulting to 0, and history is stored only alongside target_info. Any failure here
            // is logged and swallowed, so the notification step still runs.
            if (notificator.has("target_info")) {
                DBTarget dbTarget = DBTarget.getInstance(context);
                String target_info = notificator.getJSONObject("target_info").toString();
                JSONArray targetsJA = new JSONArray();
                targetsJA.put(new JSONObject(target_info));
                TargetHelper.updateTargets(targetsJA, dbTarget, notificator.optInt("user_id", 0));

                if (notificator.has("target_history")) {
                    String target_history = notificator.getJSONArray("target_history").toString();
                    targetsJA = new JSONArray(target_history);
                    TargetHelper.updateTargetHistories(targetsJA, dbTarget);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any other action, or none, stores its target data and returns here without notifying.
        if (_notificatorID == 0) {
            return NOTHING;
        }


        // The title falls back to the app name and the body to empty text.
        final String title = notificator.optString("title", context.getResources().getString(R.string.app_name));
        final String message = notificator.optString("body", "");

        try {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }


        if (notificationManager == null) {
            return NOTHING;
        }
        // Channels are created before the builder names MAIN_CHANNEL_ID, since Android 8 and later
        // drops a notification posted to a channel that does not exist.
        NotificationUtils.createChannels(notificationManager);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, NotificationUtils.MAIN_CHANNEL_ID)
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(R.mipmap.notificator_white)
                        .setContentTitle(title)
                        .setContentText(message);


        // Each flag missing from the payload counts as false; sound true and lights true with no
        // vibrate give DEFAULT_SOUND | DEFAULT_LIGHTS.
        int defaults = (notificator.optBoolean("sound") ? Notification.DEFAULT_SOUND : 0);
        defaults |= (notificator.optBoolean("vibrate") ? Notification.DEFAULT_VIBRATE : 0);
        defaults |= (notificator.optBoolean("lights") ? Notification.DEFAULT_LIGHTS : 0);


        mBuilder.setDefaults(defaults);

        PendingIntent contentIntent = PendingIntent.getActivity(
                context, _notificatorID, intent, getIntentFlag());
        mBuilder.setContentIntent(contentIntent);


        // decodeResource returns null when the image cannot be decoded, and the notification then
        // goes out without a large icon.
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.notificator_normal);

        if (bm != null) {
            mBuilder.setLargeIcon(bm);
        }


        notificationManager.notify(_notificatorID, mBuilder.build());
        return NOTHING;
    }

    /**
     * FLAG_IMMUTABLE exists from API 23 and is required for PendingIntents on Android 12 and
     * later, so it is added only where the platform has it.
     */
    private static int getIntentFlag() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;//FLAG_IMMUTABLE=67108864
        else return PendingIntent.FLAG_UPDATE_CURRENT;
    }
}
