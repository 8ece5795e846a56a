/*
 * Runs a foreground tracking service. The fused location client delivers fixes to a callback.
 * onNewLocation drops inaccurate fixes and broadcasts the rest locally. onNewLocationListener then
 * thins them by time and distance, writes them to the local SQLite tables and posts them to the
 * server on a new thread. Settings read from gs_const in onCreate supply the version, the tracking
 * hours and the registration state; they feed the posted data and the working-hours check that
 * stops tracking. The minimum interval between saved fixes adapts to the measured speed. A start
 * with the stop-on-success extra stops after the first fix that passes the accuracy check. The
 * notification's cancel action restarts the service with a flag that records a stop entry and
 * removes updates.
 */
package com.app.grismobileagent.gps;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.grismobileagent.DbOpenHelper;
import com.app.grismobileagent.HttpPostRequest;
import com.app.grismobileagent.Main;
import com.app.grismobileagent.R;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Date;

/**
 * Foreground service that tracks the location, stores coordinates in the local database
 * and posts them to the server.
 * <p>
 * While running it shows an ongoing notification with actions to open the application
 * or to stop tracking.
 */

public class LocationUpdatesService extends Service {

    private final static String TAG = LocationUpdatesService.class.getSimpleName();

    /**
     * Shared prefix for the broadcast action and the intent extra keys below.
     */
    private static final String PACKAGE_NAME = "com.app.grismobileagent.gps.locationupdatesforegroundservice";

    /**
     * Action of the local broadcasts that carry each fix passing the accuracy check under
     * EXTRA_LOCATION.
     */
    static final String ACTION_BROADCAST = PACKAGE_NAME + ".broadcast";

    private static final String EXTRA_STARTED_FROM_NOTIFICATION = PACKAGE_NAME + ".started_from_notification";
    /**
     * Public so Utils.startServiceOnce can set it; when true, onStartCommand asks for a single fix
     * instead of continuous tracking.
     */
    public static final String EXTRA_STOP_ON_SUCCESS = PACKAGE_NAME + ".stop_on_success";

    static final String EXTRA_LOCATION = PACKAGE_NAME + ".location";

    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    /**
     * Half the requested interval, 5 000 ms: the fused provider may deliver fixes this often when
     * other clients request them.
     */
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    private static final int NOTIFICATION_ID = 12345678;

    private static final String CHANNEL_ID = "channel_location";
    private static final String CHANNEL_NAME = "Location";

    private final IBinder mBinder = new LocalBinder();

    private NotificationManager mNotificationManager;
    private boolean mChangingConfiguration = false;

    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;
    private Handler mServiceHandler;
    private LocationRequest mLocationRequest;
    /**
     * Most recent fix handed to onNewLocationListener, including one that is later filtered out;
     * its coordinates go into the stop record written from the notification.
     */
    private Location mLocation = null;
    /**
     * Set only when a one-shot start arrives while tracking is not running; onNewLocation then
     * removes updates after the first fix that passes the accuracy check.
     */
    private boolean mStopOnSuccess = false;
    /**
     * True between a successful request for updates and their removal or the service's
     * destruction; decides whether a one-shot start may turn tracking into a single fix.
     */
    private boolean mRunning = false;
    /**
     * Last fix actually stored; the time and distance of new fixes are measured from it, and it is
     * re-broadcast on a one-shot request.
     */
    private Location mLastSaveLocation = null;

    private DbOpenHelper mDbOpenHelper;

    /**
     * Tracking hours, compared with the hour of each saved fix; the defaults are replaced from the
     * gs_const rows GPSFrom and GPSTo when those exist.
     */
    private Integer mHourFrom = 9;
    private Integer mHourTo = 18;
    public String mCode = "";
    public String mImei = "";
    public String mVersion = "";
    private String mType = "0";
    private String mState = "";
    /**
     * Battery percentage as text, updated by batteryLevelReceiver; it stays "?" until the receiver
     * first runs and becomes "-1" if the broadcast lacks a level or scale.
     */
    private String mBatteryLevel = "?";

    /**
     * Filtering thresholds, static and so shared by every instance. Fixes less accurate than
     * mMinAccuracyMeters are dropped. Within five minutes of the last saved fix, a new one is
     * saved only when it is at least mMinTimeMillis later and mMinDistanceMeters away.
     * mMinTimeMillis is rewritten from the speed after each save.
     */
    private static float mMinAccuracyMeters = 150.0f;
    private static long mMinDistanceMeters = 20;
    private static long mMinTimeMillis = 30_000L;

    public static float getMinAccuracyMeters() {
        return LocationUpdatesService.mMinAccuracyMeters;
    }

    public static void setMinAccuracyMeters(float mMinAccuracyMeters) {
        LocationUpdatesService.mMinAccuracyMeters = mMinAccuracyMeters;
    }

    public LocationUpdatesService() {
    }

    @Override
    public void onCreate() {

        // Must come before getLastLocation: its completion listener saves through mDbOpenHelper
        // and posts with mCode and mVersion.
        initDatabaseConst();

        registerBatteryListener();

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                onNewLocation(locationResult.getLastLocation());
            }
        };

        createLocationRequest();
        // The cached fix goes straight to onNewLocationListener, skipping onNewLocation's accuracy
        // drop and local broadcast; an inaccurate cached fix is reported through postGpsOff
        // instead.
        getLastLocation();

        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();

        mServiceHandler = new Handler(handlerThread.getLooper());

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Android O requires a Notification Channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Service started");
        // The notification's cancel action sets the first extra; Utils.startServiceOnce sets the
        // second.
        boolean startedFromNotification = intent.getBooleanExtra(EXTRA_STARTED_FROM_NOTIFICATION, false);
        boolean stopOnSuccess = intent.getBooleanExtra(EXTRA_STOP_ON_SUCCESS, false);

        // We got here because the user decided to remove location updates from the notification.
        if (startedFromNotification) {

            // Uses the latest fix seen, or empty strings when there is none; onNewLocationListener
            // later fills rows with empty lat or lon from the next saved fix.
            String text = "";
            if (null != LocationUpdatesService.this.mLocation)
                text = "'" + LocationUpdatesService.this.mLocation.getLatitude() + "', '" + LocationUpdatesService.this.mLocation.getLongitude() + "'";
            else
                text = "'',''";

            String fixedSql = "INSERT INTO info_table2 (lat,lon,info_date,info_text) VALUES (" + text + ",'" + Main.getDateTimeYMDHIS() + "','stopgps|user')";
            SQLiteDatabase db = mDbOpenHelper.getWritableDatabase();
            db.execSQL(fixedSql);
            db.close();

            removeLocationUpdates();
        }
        else {
            // Reaches startForeground right away, which is needed because Utils.doStart uses
            // startForegroundService on Android O and later.
            startForeground();
            requestLocationUpdates(stopOnSuccess);
        }
        // Tells the system to not try to recreate the service after it has been killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Resets the tracking state, drops pending handler messages and unregisters the battery
        // receiver registered in onCreate.
        mRunning = false;
        mLocation = null;
        mLastSaveLocation = null;
        mServiceHandler.removeCallbacksAndMessages(null);
        unregisterBatteryListener();
    }

    private void startForeground() {
        if (!mChangingConfiguration) {
            Log.i(TAG, "Starting foreground service");
            startForeground(NOTIFICATION_ID, getNotification());
        }
    }

    private void stopForeground() {
        stopForeground(true);
    }

    /**
     * Makes a request for location updates. A {@link SecurityException} is only logged.
     */
    public void requestLocationUpdates() {
        requestLocationUpdates(false);
    }

    public void requestLocationUpdates(boolean pStopOnSuccess) {
        Log.i(TAG, "Requesting location updates");

        // A one-shot start while tracking is already running leaves continuous tracking on; a
        // plain request always clears the one-shot flag.
        if (pStopOnSuccess) {
            if (!mRunning) {
                Log.i(TAG, "service is not running");
                mStopOnSuccess = true;
            }
        }
        else {
            mStopOnSuccess = false;
        }

        try {
            // Callbacks run on the calling thread's looper, which is the main thread when this is
            // called from onStartCommand.
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
            mRunning = true;

            // Once the request succeeds, a one-shot caller gets the last stored fix broadcast at
            // once, if there is one.
            if (pStopOnSuccess) {
                requestLastLocation();
            }
        } catch (SecurityException e) {
            Log.e(TAG, "Lost location permission. Could not request updates. " + e);
        }
    }

    /**
     * Removes location updates and stops the service. A {@link SecurityException} is only logged.
     */
    public void removeLocationUpdates() {
        Log.i(TAG, "Removing location updates");
        // After stopSelf the state is cleared, so a later start has no reference fix and its first
        // usable fix is saved without time or distance filtering.
        try {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            stopForeground();
            stopSelf();
            mRunning = false;
            mLocation = null;
            mLastSaveLocation = null;
        } catch (SecurityException e) {
            Log.e(TAG, "Lost location permission. Could not remove updates. " + e);
        }
    }

    /**
     * Returns the {@link Notification} used as part of the foreground service.
     */
    private Notification getNotification() {
        // Tapping the cancel action delivers this intent to onStartCommand, which takes the stop
        // path because of the extra.
        Intent intent = new Intent(this, LocationUpdatesService.class);

        intent.putExtra(EXTRA_STARTED_FROM_NOTIFICATION, true);

        // The PendingIntent that leads to a call to onStartCommand() in this service.
        PendingIntent servicePendingIntent = PendingIntent.getService(this, 0, intent, getIntentFlag());

        // The PendingIntent to launch activity.
        PendingIntent activityPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, Main.class), getIntentFlag2());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .addAction(R.drawable.ic_btn_grismobileagent, "Открыть приложение", activityPendingIntent)
                .addAction(R.drawable.ic_btn_cancel, "Завершить", servicePendingIntent)
                .setContentText("Сервис будет автоматически запущен при повторном входе в приложение")
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText("Сервис будет автоматически запущен при повторном входе в приложение"))
                .setContentTitle("Трекинг маршрута торгового агента")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setSmallIcon(R.mipmap.notificator_white)
                .setWhen(System.currentTimeMillis());

        // Priority matters on devices before Android O; on O and later the channel importance
        // applies instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        // Registers the channel under the same CHANNEL_ID used in onCreate, this time with
        // CHANNEL_NAME, before the notification is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);

            // Adds the channel to the NotificationManager.
            mNotificationManager.createNotificationChannel(mChannel);
        }

        return builder.build();
    }

    /**
     * FLAG_IMMUTABLE exists from API 23; before that only FLAG_UPDATE_CURRENT is used, which keeps
     * the extra current on the reused service intent.
     */
    private static int getIntentFlag() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            return PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;

        return PendingIntent.FLAG_UPDATE_CURRENT;
    }

    /**
     * Activity intent flags: immutable from API 23, none before.
     */
    private static int getIntentFlag2() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            return PendingIntent.FLAG_IMMUTABLE;

        return 0;
    }

    /**
     * Failures and a missing cached fix are only logged.
     */
    private void getLastLocation() {
        try {
            mFusedLocationClient.getLastLocation()
                    .addOnCompleteListener(new OnCompleteListener<Location>() {
                        @Override
                        public void onComplete(@NonNull Task<Location> task) {
                            if (task.isSuccessful() && task.getResult() != null) {
                                onNewLocationListener(task.getResult());
                            } else {
                                Log.w(TAG, "Failed to get location.");
                            }
                        }
                    });
        } catch (SecurityException pException) {
            Log.e(TAG, "Lost location permission." + pException);
        }
    }

    /**
     * Re-sends only a stored fix, so nothing is sent before the first save.
     */
    private void requestLastLocation() {
        if (null != mLastSaveLocation)
            sendBroadcast(mLastSaveLocation);
    }

    /**
     * Sends a local broadcast containing the given location.
     */
    private void sendBroadcast(Location pLocation) {
        Intent intent = new Intent(LocationUpdatesService.ACTION_BROADCAST);
        intent.putExtra(LocationUpdatesService.EXTRA_LOCATION, pLocation);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Every fix from the callback enters here. A fix without accuracy reports 0 from getAccuracy
     * and passes this check, which leaves onNewLocationListener to reject it.
     */
    private void onNewLocation(Location location) {
        Log.i(TAG, "New location: " + location);

        if (null == location)
            return;

        if (location.getAccuracy() > getMinAccuracyMeters()) {
            Log.i(TAG, "Bad accuracy: " + location.getAccuracy());
            return;
        }

        // The broadcast happens before time and distance filtering, so listeners also see fixes
        // that may not be stored.
        sendBroadcast(location);
        onNewLocationListener(location);

        Log.i(TAG, "mStopOnSuccess: " + mStopOnSuccess);
        // In one-shot mode updates are removed after the first fix that passes the accuracy check,
        // whether or not it was stored.
        if (mStopOnSuccess) {
            removeLocationUpdates();
        }
    }

    /**
     * Sets the location request parameters.
     */
    private void createLocationRequest() {
        // Asks for high-accuracy fixes every 10 s, accepted as often as every 5 s.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Returns true if this is a foreground service.
     *
     * @param context The {@link Context}.
     */
    public boolean serviceIsRunningInForeground(Context context) {
        // Scans the running services for this class and reports true if a matching entry runs in
        // the foreground.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (getClass().getName().equals(service.service.getClassName())) {
                if (service.foreground) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Class used for the client Binder.  Since this service runs in the same process as its
     * clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
        public LocationUpdatesService getService() {
            return LocationUpdatesService.this;
        }
    }

    /**
     * Sets mLocation before any filtering, so even rejected fixes become the current one.
     */
    private void onNewLocationListener(final @NonNull Location fLocation) {
        if (fLocation == null)
            return;

        mLocation = fLocation;

        float lDistanceTo = 0;
        long lTimeTo = -1;
        Date lDate = null;
        SQLiteDatabase db = null;

        try {
            // lTimeTo stays -1 while nothing has been saved, so the first usable fix skips the
            // time and distance filter.
            if (null != mLastSaveLocation) {
                lDistanceTo = mLastSaveLocation.distanceTo(fLocation);
                lTimeTo = fLocation.getTime() - mLastSaveLocation.getTime();
            }

            // A fix with no accuracy, or with accuracy worse than the threshold, is sent to the
            // server through postGpsOff and not stored.
            if (!fLocation.hasAccuracy() || !(fLocation.getAccuracy() <= getMinAccuracyMeters())) {
                new Thread(new Runnable() { //call send data to service
                    public void run() {
                        postGpsOff(fLocation);
                    }
                }).start();

                return;
            }

            // With the 60 s minimum, a fix 45 s after the last save is skipped. One 90 s later but
            // only 15 m away is also skipped, since 15 < 20. After 5 min or more, or with an older
            // timestamp, the fix is saved regardless.
            if ((lTimeTo >= 0) && (lTimeTo < 300_000)) { // if less than 5min
                if (lTimeTo < mMinTimeMillis)
                    return;

                if (lDistanceTo < mMinDistanceMeters)
                    return;
            }

            mLastSaveLocation = fLocation;
            // fixTime moves a timestamp that falls on tomorrow's date back one day; the same date
            // is used for both tables and for the hour check.
            lDate = Utils.fixTime(mLastSaveLocation.getTime());

            db = mDbOpenHelper.getWritableDatabase();
            db.execSQL("INSERT INTO coords (lat,lon,coords_date,speed,isdel) VALUES ('" + mLastSaveLocation.getLatitude() + "','" + mLastSaveLocation.getLongitude()
                    + "','" + Utils.formatDateTime(lDate) + "','" + (mLastSaveLocation.hasSpeed() ? mLastSaveLocation.getSpeed() : "0") + "',0)");
            // Fills coordinates into info records written without them, such as the stop record
            // from onStartCommand.
            db.execSQL("UPDATE info_table2 SET  lat = '" + mLastSaveLocation.getLatitude() + "', lon='" + mLastSaveLocation.getLongitude() + "', info_date = '" + Utils.formatDateTime(lDate) + "'  WHERE lat = '' OR lon = ''");

            double lSpeed = 0;

            if (mLastSaveLocation.hasSpeed())
                lSpeed = mLastSaveLocation.getSpeed();

            // Convert meters per second to kilometers per hour
            lSpeed *= 3.6;

            // Network posting runs on its own thread, after the database writes above, so the
            // stored row does not depend on the post.
            new Thread(new Runnable() { // call send data to service
                public void run() {
                    postData(fLocation);
                }
            })
                    .start();

            // May stop the service when the fix falls outside the tracking hours; by then the fix
            // has already been stored and its post started.
            checkTimeAvailable(lDate);

            // The speed in km/h picks the next minimum interval. Up to 15 km/h gives 60 s, above
            // 60 km/h gives 10 s, and 5 m/s is 18 km/h, which gives 25 s. The != tests only skip
            // rewriting an unchanged value.
            if ((lSpeed >= 0) && (lSpeed <= 15) && (mMinTimeMillis != 60_000L)) {
                mMinTimeMillis = 60_000L;
            }
            else if (((lSpeed > 15) && (lSpeed <= 60)) && (mMinTimeMillis != 25_000L)) {
                mMinTimeMillis = 25_000L;
            }
            else if ((lSpeed > 60) && (mMinTimeMillis != 10_000L)) {
                mMinTimeMillis = 10_000L;
            }

            if (db.isOpen()) db.close();
        } catch (Exception e) {
            // the location is skipped when it cannot be saved
        }
    }

    private void checkTimeAvailable(Date pDate) {
        // Only the hour is compared. With the defaults 9 and 18, 18:45 still tracks because 18 is
        // not above 18, while 19:00 or 8:59 removes updates.
        if ((pDate.getHours() > mHourTo) || (pDate.getHours() < mHourFrom))
            removeLocationUpdates();
    }

    BroadcastReceiver batteryLevelReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            if (context == null) {
                return;
            }

            String action = intent.getAction();

            if (action == null) {
                return;
            }

            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                // Percentage by integer division: level 45 of scale 50 gives 90, and missing
                // values give -1.
                int batteryLevel = (level >= 0 && scale > 0) ? (level * 100) / scale : -1;
                mBatteryLevel = String.valueOf(batteryLevel);
            }
        }
    };

    private void registerBatteryListener() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current level right away.
        registerReceiver(batteryLevelReceiver, intentFilter);
    }

    private void unregisterBatteryListener() {
        unregisterReceiver(batteryLevelReceiver);
    }

    private void initDatabaseConst() {
        mDbOpenHelper = new DbOpenHelper(getBaseContext(), DbOpenHelper.getDefaultDbName());

        SQLiteDatabase db = mDbOpenHelper.getWritableDatabase();

        mCode = getSerialNo();
        mImei = getImei();

        // Expects a Version row; unlike the queries below, it reads the first row without checking
        // the count.
        Cursor cursor = db.rawQuery("select valuechar from gs_const where constname='Version'", null);
        cursor.moveToNext();
        mVersion = cursor.getString(0);

        // GPSFrom and GPSTo replace the default hours only when their rows exist.
        cursor = db.rawQuery("select valuechar from gs_const where constname='GPSFrom'", null);
        if (cursor.getCount() > 0) {
            cursor.moveToNext();
            mHourFrom = cursor.getInt(0);
        }

        cursor = db.rawQuery("select valuechar from gs_const where constname='GPSTo'", null);
        if (cursor.getCount() > 0) {
            cursor.moveToNext();
            mHourTo = cursor.getInt(0);
        }

        cursor = db.rawQuery("select valuechar from gs_const where constname='state'", null);
        // Registration holds when the stored state equals the device ID returned by getSerialNo or
        // getImei; otherwise, or with no row or no ID, mState gets a label.
        if ((cursor.getCount() == 0)||(mImei == null)) {
            mState = "Незарегистрированная версия";
        }
        else {
            cursor.moveToNext();
            if (cursor.getString(0).equals(mCode) || cursor.getString(0).equals(mImei)) {
                mState = "";
            }
            else {
                mState = "Незарегистрированная версия";
            }
        }

        // Only the value "1" switches mType from "0" to "1".
        cursor = db.rawQuery("select valuechar from gs_const where constname='state.ver'", null);
        if (cursor.getCount() != 0) {
            cursor.moveToNext();
            if (cursor.getString(0).equals("1"))
                mType = "1";
        }

        db.close();
    }

    private String getSerialNo() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private String getImei() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Reports a fix rejected for accuracy, with the same fields as postData plus the accuracy in
     * meters under acc.
     */
    private void postGpsOff(Location fLocation) {
        Date lDate = Utils.fixTime(fLocation.getTime());

        String lLatitude = String.valueOf(fLocation.getLatitude());
        String lLongitude = String.valueOf(fLocation.getLongitude());
        String lDateStr = Utils.formatDateTime(lDate);

        double lSpeed = 0;
        if (fLocation.hasSpeed())
            lSpeed = fLocation.getSpeed();
        lSpeed *= 3.6;
        // Two decimals in the default locale: 5 m/s is sent as 18.00 in an English locale.
        String lSpeedStr = String.format("%.2f", lSpeed);

        // Version and battery level, one per line.
        String dop_info = "";
        dop_info += mVersion + "\n";
        dop_info += mBatteryLevel + "\n";

        String lAccuracy = String.valueOf(fLocation.getAccuracy());

        String lProvider = fLocation.getProvider();

        HttpPostRequest.MultipartFormData lPostData = new HttpPostRequest.MultipartFormData();

        lPostData.add("code", mCode)
                .add("lat", lLatitude)
                .add("lon", lLongitude)
                .add("speed", lSpeedStr)
                .add("provider", lProvider)
                .add("acc", lAccuracy)
                .add("date", lDateStr)
                .add("dop_info", dop_info);

        // Runs on the thread that onNewLocationListener starts for it.
        HttpPostRequest.execute(Main.getDefaultResourceUrl() + "/control/set.php", lPostData);
    }

    /**
     * Posts a stored fix to the same endpoint, after the row has been inserted into coords.
     */
    private void postData(Location pLocation) {
        if (pLocation == null) return;

        Date lDate = Utils.fixTime(pLocation.getTime());

        String lLatitude = String.valueOf(pLocation.getLatitude());
        String lLongitude = String.valueOf(pLocation.getLongitude());
        String lDateStr = Utils.formatDateTime(lDate);
        String lProvider = pLocation.getProvider();

        double lSpeed = 0;
        if (pLocation.hasSpeed())
            lSpeed = pLocation.getSpeed();
        lSpeed *= 3.6;
        String lSpeedStr = String.format("%.2f", lSpeed);

        String dop_info = "";
        dop_info += mVersion + "\n";
        dop_info += mBatteryLevel + "\n";

        HttpPostRequest.MultipartFormData lPostData = new HttpPostRequest.MultipartFormData();

        lPostData.add("code", mCode)
                .add("lat", lLatitude)
                .add("lon", lLongitude)
                .add("provider", lProvider)
                .add("speed", lSpeedStr)
                .add("date", lDateStr)
                .add("dop_info", dop_info);

        HttpPostRequest.execute(Main.getDefaultResourceUrl() + "/control/set.php", lPostData);
    }

}
