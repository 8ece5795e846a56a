/*
 * Polls a server for text messages and shows them as one notification. On creation it reads the
 * device ANDROID_ID and the Version constant from the local database. A Timer then queries the
 * server with that id as code, first after 45 s and then every 90 s. In a reply of the form
 * OK^date|text^date|text each pair is stored in the messages table, and all texts are joined into
 * one notification that opens TfrmMessages.
 */
package com.app.grismobileagent;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import com.app.grismobileagent.FireBase.NotificationUtils;

import java.util.Timer;
import java.util.TimerTask;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class NotifityService extends Service {

    /**
     * Reopened by each timer run and closed at its end; the helper is kept in a field so the timer
     * thread can reopen it.
     */
    private SQLiteDatabase db;
    private DbOpenHelper dbOpenHelper;
    /**
     * Holds the device ANDROID_ID, sent as the code query parameter on every poll.
     */
    public String Code = "";
    public int send = 0;
    public String bLevel = "?";
    public String Version = "";
    private final IBinder mBinder = new LocalBinder();
    private Timer timer;

    // инициализация БД и чтение версии
    private void initDatabaseConst() {
        dbOpenHelper = new DbOpenHelper(getBaseContext(), DbOpenHelper.getDefaultDbName());
        db = dbOpenHelper.getWritableDatabase();
        Code = getSerialNo();
        // Takes valuechar from the first matching row of gs_const.
        Cursor dt = db.rawQuery("select valuechar from gs_const where constname='Version'", null);
        dt.moveToNext();
        Version = dt.getString(0);
        db.close();
    }

    // получаем код android- девайса
    private String getSerialNo() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Each call starts another Timer thread; onDestroy cancels the one started last.
     */
    public void callAsynchronousTask() {
        timer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                HttpGetRequest request = HttpGetRequest.execute(Main.getDefaultResourceUrl() + "/android_clients/im.php?code=" + Code);
                if (request.isSuccess()) {
                    String result = request.getResponse().trim();
                    // Example: "OK^d1|Hi^d2|Bye" splits into OK, d1|Hi and d2|Bye; two rows are
                    // inserted and the notification text is Hi and Bye, each followed by a
                    // newline.
                    String[] listmessage = result.split("\\^");
                    String[] logr;
                    String message = "";
                    if (listmessage[0].equals("OK")) {
                        try {
                            db = dbOpenHelper.getWritableDatabase();
                            // Index 0 holds the status token, so message segments start at 1.
                            for (int c = 1; c <= listmessage.length - 1; c++) {
                                logr = listmessage[c].split("\\|");
                                // A segment without '|' throws here; the catch below ends the
                                // loop, rows already inserted stay, and no notification is shown.
                                message = message + logr[1] + "\n";
                                db.execSQL("INSERT INTO messages (date,text) VALUES (?,?)", new Object[]{logr[0], logr[1]});
                            }
                            // Also runs when the reply is only OK, showing empty text.
                            NotificationMessage(message);
                        } catch (Exception e) {
                        } finally {
                            if (db.isOpen()) db.close();
                        }
                    }
                }
            }
        };
        // schedule uses fixed delay, so each run is timed from the actual start of the previous
        // one.
        timer.schedule(doAsynchronousTask, 45 * 1000, 90 * 1000); //execute in every 90 sec
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initDatabaseConst();
        // initDatabaseConst runs first so Code is set before the first request.
        callAsynchronousTask();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) timer.cancel();
    }


    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void NotificationMessage(String message) {
        // Request code 0 and notification id 0 are reused, so each new batch replaces the previous
        // message notification.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, TfrmMessages.class), getIntentFlag());
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Notification notification = new NotificationCompat.Builder(this, NotificationUtils.MAIN_CHANNEL_ID)
                .setContentTitle("Новое сообщение")
                .setContentText(message)
                .setSmallIcon(R.drawable.icon)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setSound(uri).getNotification();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationUtils.createChannels(notificationManager);
        notificationManager.notify(0, notification);
    }

    /**
     * Lets a client in the same process reach this service instance after binding.
     */
    public class LocalBinder extends Binder {
        NotifityService getService() {
            return NotifityService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * FLAG_IMMUTABLE exists from API 23; older versions get no flags.
     */
    private static int getIntentFlag() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return PendingIntent.FLAG_IMMUTABLE;
        else return 0;
    }
}
