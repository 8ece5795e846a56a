/*
 * Starts and stops LocationUpdatesService for callers and formats fix timestamps for it.
 * startServiceOnce adds the stop-on-success extra, and both start methods go through doStart.
 * fixTime and formatDateTime turn fix times into the text that the service stores and posts.
 */
package com.app.grismobileagent.gps;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Utilities for requesting location updates.
 */
public class Utils {
    /**
     * SimpleDateFormat is not thread-safe: formatDateTime is synchronized, since this shared
     * instance is used from the service and from its posting threads.
     */
    private final static DateFormat mTimestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Starts {@link LocationUpdatesService} so that it stops after the first saved location.
     */
    public static void startServiceOnce(Context context) {
        Intent intent = new Intent(context, LocationUpdatesService.class);
        intent.putExtra(LocationUpdatesService.EXTRA_STOP_ON_SUCCESS, true);
        Utils.doStart(context, intent);
    }

    public static void startService(Context context) {
        Intent intent = new Intent(context, LocationUpdatesService.class);
        Utils.doStart(context, intent);
    }

    /**
     * On Android O and later the service has to be started as a foreground service;
     * LocationUpdatesService calls startForeground in onStartCommand.
     */
    private static void doStart(Context context, Intent intent) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        }
        else {
            context.startService(intent);
        }
    }

    public static void stopService(Context context) {
        context.stopService(new Intent(context, LocationUpdatesService.class));
    }

    /**
     * Compares calendar dates in the default time zone. A time on tomorrow's date is moved back
     * exactly one day, keeping its clock time, while any other time is returned unchanged.
     */
    public static Date fixTime(Long time) {
        Calendar gmtCal = Calendar.getInstance();
        gmtCal.setTimeInMillis(time);

        Calendar nextTomorrow = Calendar.getInstance();
        nextTomorrow.add(Calendar.DATE, 1);

        if ((nextTomorrow.get(Calendar.MONTH) == gmtCal.get(Calendar.MONTH))
                && (nextTomorrow.get(Calendar.YEAR) == gmtCal.get(Calendar.YEAR))
                && (nextTomorrow.get(Calendar.DATE) == gmtCal.get(Calendar.DATE))) {
            gmtCal.add(Calendar.DATE, -1);
            time = gmtCal.getTimeInMillis();
        }

        return new Date(time);
    }

    /**
     * Output is local time in year-month-day hour:minute:second order with a 24-hour clock.
     */
    public  static synchronized String formatDateTime(Date pDate) {
        return mTimestampFormat.format(pDate);
    }
}
