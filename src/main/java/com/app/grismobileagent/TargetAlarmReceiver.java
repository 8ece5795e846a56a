/*
 * Drives TargetService with an inexact repeating wake-up alarm. scheduleAlarm registers a
 * broadcast to this receiver about every 15 minutes, onReceive hands work to TargetService, and
 * cancelAlarm removes the alarm.
 */
package com.app.grismobileagent;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class TargetAlarmReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.app.grismobileagent.alarm";
    public static final int REQUEST_CODE = 12345;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each alarm enqueues TargetService work with an empty intent.
        TargetService.enqueueWork(context, new Intent());
    }

    public static void scheduleAlarm(Context context) {
        Intent alarmIntent = new Intent(context, TargetAlarmReceiver.class);
        PendingIntent pending = PendingIntent.getBroadcast(context, REQUEST_CODE, alarmIntent, getIntentFlag());

        // The first alarm is due now, then roughly every 900000 ms; RTC_WAKEUP wakes the device
        // for it.
        long firstMillis = System.currentTimeMillis();
        int intervalMillis = 15 * 60 * 1000;

        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstMillis, intervalMillis, pending);
    }

    public static void cancelAlarm(Context context) {
        // Built with the same class and request code as in scheduleAlarm, so the PendingIntent
        // matches and cancel finds the alarm.
        Intent alarmIntent = new Intent(context, TargetAlarmReceiver.class);
        PendingIntent pending = PendingIntent.getBroadcast(context, REQUEST_CODE, alarmIntent, getIntentFlag());

        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pending);
    }

    private static int getIntentFlag() {
        // FLAG_IMMUTABLE exists from API 23 on; FLAG_UPDATE_CURRENT keeps a single PendingIntent
        // for this request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        }

        return PendingIntent.FLAG_UPDATE_CURRENT;
    }
}
