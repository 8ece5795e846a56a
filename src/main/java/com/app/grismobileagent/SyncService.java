/*
 * Runs a timer-driven sync. For each local database listed in dblist, it posts a request
 * describing the device and the wanted sections to a chosen server and replays the reply as SQL.
 * onStart takes an interval in seconds and arms a one-shot Timer whose task calls doSyncNow.
 * doSyncNow passes each base through syncDatabase and then arms the next run. The running flag,
 * the in-progress flag and the timer are shared by the main and timer threads under mSyncr.
 * parseResponse brackets the replayed lines with startSync and completeSync.
 */
package com.app.grismobileagent;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.app.grismobileagent.helpers.Connections;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SyncService extends Service {
    // Debug
    private static final String LOG_TAG = "dLog-SyncService";

    // Public
    public static boolean iAmSyncNow;

    // Private
    private boolean mIsRun = false;
    /**
     * True from the guard in doSyncNow until the next run is armed; restartSendService leaves the
     * timer alone while it is set.
     */
    private boolean mIsSync = false;
    /**
     * Sync period in seconds, taken from the interval extra; 0 means no timer is armed.
     */
    private int mInterval = 0;
    /**
     * Holds the Timer of the latest armed run; each call to continueSchedule creates a new one.
     */
    private Timer mTimer = null;
    private TimerTask mTimerTask;

    /**
     * Host picked by getHost for the base being synced, compared by getRequestUrl to choose the
     * endpoint.
     */
    private String mServerName;

    /**
     * Shared format (day.month.year hours:minutes:seconds) for the next and last sync times kept
     * in Preferences.
     */
    private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    private final IBinder mBinder = new LocalBinder();

    /**
     * Lock for mIsRun, mIsSync and mTimer, which both the main thread and the timer thread touch.
     */
    private Object mSyncr = new Object();


    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Gives a client bound in the same process this service instance through getService.
     */
    public class LocalBinder extends Binder {
        SyncService getService() {
            return SyncService.this;
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(LOG_TAG, "onCreate");
        // Must be true before onStart arms anything, since continueSchedule only schedules while
        // running.
        mIsRun = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared under the lock, so a run in progress sees it before it rearms in
        // continueSchedule; any pending timer is cancelled as well.
        synchronized (mSyncr) {
            mIsRun = false;
            if (mTimer != null) {
                mTimer.cancel();
            }
        }
        Log.d(LOG_TAG, "onDestroy");
    }

    @Override
    public void onStart(final Intent intent, final int startId) {
        super.onStart(intent, startId);
        Log.d(LOG_TAG, "onStart");
        if (intent != null) {
            // A missing extra reads as 0. An unchanged value keeps the current schedule. A change
            // to 0 cancels the timer and arms nothing.
            final int interval = intent.getIntExtra("interval", 0);
            if (interval != mInterval) {
                mInterval = interval;
                restartSendService();
            }
        }
    }


    /**
     * Replaces the pending run with one due a full new interval from now. While a sync is running
     * the timer is left alone; the new mInterval still applies, because doSyncNow rearms with it
     * when it finishes.
     */
    private void restartSendService() {
        synchronized (mSyncr) {
            if (mTimer == null || mIsSync == false) {
                if (mTimer != null) {
                    mTimer.cancel();
                }
                continueSchedule();
            }
        }
    }

    private void continueSchedule() {
        if (mInterval > 0 && mIsRun) {
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    doSyncNow();
                }
            };
            mTimer = new Timer();
            // Seconds to milliseconds; for example, an interval of 300 gives 300000 ms.
            long startAfter = mInterval * 1000;
            Log.d(LOG_TAG, "Next Start After ms = " + startAfter);

            // Calculate time
            Preferences preferences = new Preferences(this);
            // Stores now plus the same delay as the next sync time shown to the user.
            Date date = new Date();
            date.setTime(date.getTime() + startAfter);
            preferences.setNextSync(mSimpleDateFormat.format(date));

            // One-shot schedule; repetition comes from doSyncNow calling continueSchedule after
            // each run.
            mTimer.schedule(mTimerTask, startAfter);
        }
    }


    private void doSyncNow() {
        // The check and the set happen under the lock, so a second fired task, or one after
        // onDestroy, returns without syncing.
        synchronized (mSyncr) {
            if (mIsSync || !mIsRun) {
                return;
            }
            mIsSync = true;
        }

        // Set last sync date
        Preferences preferences = new Preferences(this);
        Date date = new Date();
        preferences.setLastSync(mSimpleDateFormat.format(date));
        // Cleared at the start, so after a run it holds only this run's failure, if any.
        preferences.setLastSyncError("");

        Log.d(LOG_TAG, "TIME = " + System.currentTimeMillis());

        // Any exception stops the remaining bases; its message, or the exception text when the
        // message is null, becomes the last sync error.
        try {
            int dbListArray[] = getDbList();
            for (int id : dbListArray) {
                syncDatabase(id);
            }

        } catch (Exception e) {
            e.printStackTrace();
            preferences.setLastSyncError(e.getMessage() == null ? e.toString() : e.getMessage());
        }

        // Rearming and clearing mIsSync happen together under the lock, so restartSendService
        // cannot slip in between them.
        synchronized (mSyncr) {
            continueSchedule();
            mIsSync = false;
        }
    }


    /**
     * Base 1 opens the database named gris, and any other id is appended, so base 3 opens gris3. A
     * base with no usable host is skipped, and an empty reply, which sendData gives on a non-200
     * status, is not parsed.
     */
    private void syncDatabase(int baseId) {
        String prefix = "";

        if (baseId != 1) {
            prefix = String.valueOf(baseId);
        }

        DbOpenHelper dbHelper = new DbOpenHelper(this, "gris" + prefix);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Main.UpdateBase(db);

        String requestUrl = getRequestUrl(db);
        if (requestUrl.equals("")) {
            return;
        }

        String version = "";

        // Version is the valuechar of the gs_const row named Version, or empty when there is none.
        Cursor cursor = db.rawQuery("select valuechar from gs_const where constname='Version'", null);
        if (cursor.moveToNext()) {
            version = cursor.getString(0);
        }
        cursor.close();

        String agentId = Main.GetConst("AgentId", db);

        String result = sendData(requestUrl, getRequestString(baseId, version, agentId));
        if (!result.isEmpty()) {
            parseResponse(result, db, baseId);
        }
    }

    /**
     * Posts the request text as the form field data in WINDOWS-1251 and returns the body on HTTP
     * 200; any other status gives an empty string.
     */
    private String sendData(String url, String data) {
        HttpPostRequest.MultipartFormData multipartFormData = new HttpPostRequest.MultipartFormData();
        multipartFormData.setCharset("WINDOWS-1251").add("data", data);
        HttpPostRequest result = HttpPostRequest.execute(url, multipartFormData);

        if (result.getResponseCode() != HttpURLConnection.HTTP_OK) {
            return "";
        }

        if (result.getResponse() != null) {
            Log.d(LOG_TAG, result.getResponse());
        }

        return result.getResponse();
    }

    private void parseResponse(String result, SQLiteDatabase db, int baseId) {
        // When either flag is set, the reply is dropped and the database is left untouched.
        if (!Tfrmnewdoc.isCreated && !Tfrmtovar.isCreated) {
            String lastError = "";
            String lastTable = "";
            String lastCommand = "";
            String lastSql = "";

            iAmSyncNow = true;

            try {
                // The whole sync is one transaction, so a failure also brings back what startSync cleared
                db.beginTransaction();
                startSync(db);
                // Nested transaction for the reply lines; the outer one stays open until the final
                // block of this method.
                db.beginTransaction();
            } catch (Exception e) {
                e.printStackTrace();
                // If startSync fails, the outer transaction ends without being marked successful,
                // so its changes roll back and nothing is parsed.
                if (db.inTransaction()) {
                    db.endTransaction();
                }
                iAmSyncNow = false;
                return;
            }

            int itemsCount = 0;

            try {
                // A line of ten asterisks is followed by a line kept as a prefix. Each later
                // non-blank line runs as prefix, space, line until the next separator: separator,
                // P, a, b runs "P a" then "P b". Lines before the first separator get an empty
                // prefix.
                BufferedReader bResponse = new BufferedReader(new StringReader(result));
                String curString;
                while ((curString = bResponse.readLine()) != null) {
                    if (lastCommand.trim().equals("**********")) {
                        lastTable = curString;
                    } else if (curString.trim().equals("") || curString.equals("**********")) {

                    } else {
                        try {
                            db.execSQL(lastTable + " " + curString);
                            Log.d("GMA-sync", lastTable + " " + curString);
                            lastSql = lastTable + " " + curString;
                        } catch (SQLException e) {
                            lastError = "База " + baseId + "\n" + (e.getMessage() == null ? "" : e.getMessage());
                            db.endTransaction();
                            db.beginTransaction();
                        }
                    }

                    lastCommand = curString;

                    // Every 500 lines read, blanks and separators included, the nested transaction
                    // is marked successful and ended, and a new one is opened.
                    if (++itemsCount == 500) {
                        db.setTransactionSuccessful();
                        db.endTransaction();
                        db.beginTransaction();
                        itemsCount = 0;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                lastError = "База " + baseId + "\n" + (e.getMessage() == null ? "" : e.getMessage());
            }

            // Marks successful and ends the nested transaction still open after the loop.
            if (itemsCount < 500) {
                try {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // completeSync runs inside the outer transaction, before that transaction is ended
            // below.
            try {
                completeSync(db, lastError, lastSql);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // A failed line rolls the base back to what it held before the sync
                if (lastError.equals("")) {
                    db.setTransactionSuccessful();
                }
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }

            iAmSyncNow = false;
        }
    }

    /**
     * Flags rows of the synced tables with isdel=1, the marker completeSync uses to choose rows to
     * delete or reset. It empties anketa_params, anketa_values, cenaname, brand_names, sklad and
     * the custom- constants of gs_const outright.
     */
    private void startSync(SQLiteDatabase db) {
        db.execSQL("UPDATE agent SET isdel=1");
        db.execSQL("DELETE FROM anketa_params");
        db.execSQL("DELETE FROM gs_const WHERE constname LIKE 'custom-%'");
        db.execSQL("DELETE FROM anketa_values");
        db.execSQL("DELETE FROM cenaname");
        db.execSQL("UPDATE skidka SET isdel=1");
        db.execSQL("UPDATE klient SET isdel=1");
        db.execSQL("UPDATE spr_dopinfo SET isdel=1");
        db.execSQL("UPDATE dvijenie SET isdel=1");
        db.execSQL("UPDATE klient_plan SET isdel=1");
        db.execSQL("UPDATE spr_klienttovar SET isdel=1");
        db.execSQL("UPDATE `task` SET isdel=1");
        db.execSQL("UPDATE task_param SET isdel=1");
        db.execSQL("UPDATE task_param_value SET isdel=1");
        db.execSQL("UPDATE name SET isdel=1");
        db.execSQL("UPDATE name2 SET isdel=1");
        db.execSQL("UPDATE name2_ost SET isdel=1");
        db.execSQL("UPDATE name2_filter SET isdel=1");
        db.execSQL("DELETE FROM brand_names");
        db.execSQL("DELETE FROM sklad");
    }


    /**
     * With no error, rows still flagged isdel=1 are deleted, tovar_kolnal is zeroed in name2, and
     * single-run tasks that have a task_result row are flagged and deleted too. With an error,
     * rows whose isdel is not 1 are deleted and the survivors reset to 0; such tasks are flagged
     * again, and the emptied tables are not refilled.
     */
    private void completeSync(SQLiteDatabase db, String lastError, String lastSql) {
        if (lastError.equals("")) {
            db.execSQL("DELETE FROM name WHERE isdel=1");
            db.execSQL("DELETE FROM name2 WHERE isdel=1");
            db.execSQL("DELETE FROM name2_ost WHERE isdel=1");
            db.execSQL("DELETE FROM name2_filter WHERE isdel=1");
            db.execSQL("update name2 set tovar_kolnal=0");
            db.execSQL("DELETE FROM dvijenie WHERE isdel=1");
            db.execSQL("DELETE FROM klient_plan WHERE isdel=1");
            db.execSQL("DELETE FROM spr_dopinfo WHERE isdel=1");
            db.execSQL("DELETE FROM klient WHERE isdel=1");
            db.execSQL("DELETE FROM skidka WHERE isdel=1");
            db.execSQL("DELETE FROM spr_klienttovar WHERE isdel=1");

            db.execSQL("UPDATE `task` SET isdel=1 WHERE multiple = 0 AND task_id IN (SELECT task_id FROM task_result)");
            db.execSQL("DELETE FROM `task` WHERE isdel=1");
            db.execSQL("DELETE FROM task_param WHERE isdel=1");
            db.execSQL("DELETE FROM task_param_value WHERE isdel=1");
            db.execSQL("DELETE FROM agent WHERE isdel=1");

            Log.d(LOG_TAG, "Sync Success");
        } else {
            Preferences preferences = new Preferences(this);
            preferences.setLastSyncError(lastError);

            Log.w(LOG_TAG, "Sync Error");
            Log.w(LOG_TAG, "lastSql = " + lastSql);
            Log.w(LOG_TAG, "lastError = " + lastError);

            db.execSQL("DELETE FROM agent WHERE isdel<>1");
            db.execSQL("UPDATE agent SET isdel=0");
            db.execSQL("DELETE FROM skidka WHERE isdel<>1");
            db.execSQL("DELETE FROM klient WHERE isdel<>1");
            db.execSQL("DELETE FROM spr_dopinfo WHERE isdel<>1");
            db.execSQL("DELETE FROM dvijenie WHERE isdel<>1");
            db.execSQL("DELETE FROM klient_plan WHERE isdel<>1");
            db.execSQL("DELETE FROM spr_klienttovar WHERE isdel<>1");
            db.execSQL("DELETE FROM `task` WHERE isdel<>1");
            db.execSQL("DELETE FROM task_param WHERE isdel<>1");
            db.execSQL("DELETE FROM task_param_value WHERE isdel<>1");
            db.execSQL("UPDATE skidka SET isdel=0");
            db.execSQL("UPDATE klient SET isdel=0");
            db.execSQL("UPDATE spr_dopinfo SET isdel=0");
            db.execSQL("UPDATE dvijenie SET isdel=0");
            db.execSQL("UPDATE klient_plan SET isdel=0");
            db.execSQL("UPDATE spr_klienttovar SET isdel=0");
            db.execSQL("UPDATE `task` SET isdel=0");
            db.execSQL("UPDATE task_param SET isdel=0");
            db.execSQL("UPDATE task_param_value SET isdel=0");
            db.execSQL("UPDATE `task` SET isdel=1 WHERE multiple = 0 AND task_id IN (SELECT task_id FROM task_result)");

            db.execSQL("DELETE FROM name WHERE isdel<>1");
            db.execSQL("DELETE FROM name2 WHERE isdel<>1");
            db.execSQL("DELETE FROM name2_ost WHERE isdel<>1");
            db.execSQL("DELETE FROM name2_filter WHERE isdel<>1");
            db.execSQL("UPDATE name SET isdel=0");
            db.execSQL("UPDATE name2 SET isdel=0");
            db.execSQL("UPDATE name2_ost SET isdel=0");
            db.execSQL("UPDATE name2_filter SET isdel=0");
            // Only on the error path, commas in the thirty name2 price columns become dots, so
            // 12,50 becomes 12.50.
            db.execSQL(
                    "UPDATE name2 SET tovar_cena1 = REPLACE(tovar_cena1,',','.') ," +
                            "tovar_cena2=REPLACE(tovar_cena2,',','.') ,tovar_cena3=REPLACE(tovar_cena3,',','.') ,tovar_cena4=REPLACE(tovar_cena4,',','.') ," +
                            "tovar_cena5=REPLACE(tovar_cena5,',','.') ,tovar_cena6=REPLACE(tovar_cena6,',','.') ,tovar_cena7=REPLACE(tovar_cena7,',','.') ," +
                            "tovar_cena8=REPLACE(tovar_cena8,',','.') ,tovar_cena9=REPLACE(tovar_cena9,',','.') ,tovar_cena10=REPLACE(tovar_cena10,',','.') ," +
                            "tovar_cena11=REPLACE(tovar_cena11,',','.') ,tovar_cena12=REPLACE(tovar_cena12,',','.') ,tovar_cena13=REPLACE(tovar_cena13,',','.') ," +
                            "tovar_cena14=REPLACE(tovar_cena14,',','.') ,tovar_cena15=REPLACE(tovar_cena15,',','.') ,tovar_cena16=REPLACE(tovar_cena16,',','.') ," +
                            "tovar_cena17=REPLACE(tovar_cena17,',','.') ,tovar_cena18=REPLACE(tovar_cena18,',','.') ,tovar_cena19=REPLACE(tovar_cena19,',','.') ," +
                            "tovar_cena20=REPLACE(tovar_cena20,',','.') ,tovar_cena21=REPLACE(tovar_cena21,',','.') ,tovar_cena22=REPLACE(tovar_cena22,',','.') ," +
                            "tovar_cena23=REPLACE(tovar_cena23,',','.') ,tovar_cena24=REPLACE(tovar_cena24,',','.') ,tovar_cena25=REPLACE(tovar_cena25,',','.') ," +
                            "tovar_cena26=REPLACE(tovar_cena26,',','.') ,tovar_cena27=REPLACE(tovar_cena27,',','.') ,tovar_cena28=REPLACE(tovar_cena28,',','.') ," +
                            "tovar_cena29=REPLACE(tovar_cena29,',','.') ,tovar_cena30=REPLACE(tovar_cena30,',','.') "
            );
        }

    }


    /**
     * Builds INI-style text: a sys_const section with base id, version, serial code and IMEI, then
     * one section per data kind. Five kinds are requested with IsSync=TRUE and six are not; the
     * klient section carries the agent id as TypeSyncId.
     */
    private String getRequestString(int baseId, String version, String agentId) {
        String request = "";

        String code = Main.getSerialNo(getApplicationContext());

        request += "[sys_const]\n";
        request += "dbid=" + baseId + "\n";
        request += "version=" + version + "\n";
        request += "code=" + code + "\n";
        request += "imei=" + Main.getImei(getApplicationContext()) + "\n";
        request += "[tovar]\n";
        request += "IsSync=TRUE\n";
        request += "[klient]\n";
        request += "IsSync=TRUE\n";
        request += "IsSyncKlientTovar=TRUE\n";
        request += "IsSyncDvijenie=TRUE\n";
        request += "TypeSyncKlient=1\n";
        request += "TypeSyncId=" + agentId + "\n";
        request += "[grouptovar]\n";
        request += "IsSync=TRUE\n";
        request += "[agent]\n";
        request += "IsSync=TRUE\n";
        request += "[groupklient]\n";
        request += "IsSync=TRUE\n";
        request += "[zayavka]\n";
        request += "IsSync=FALSE\n";
        request += "[ostatki]\n";
        request += "IsSync=FALSE\n";
        request += "[anketa]\n";
        request += "IsSync=FALSE\n";
        request += "[vozvrat]\n";
        request += "IsSync=FALSE\n";
        request += "[prihorder]\n";
        request += "IsSync=FALSE\n";
        request += "[task]\n";
        request += "IsSync=FALSE\n";

        return request;
    }


    /**
     * Reads the host text served for this device's serial code, joining lines with no separator
     * and trimming; any failure yields an empty string.
     */
    private String GetIp() {
        String s = "";
        URL url;
        try {
            url = new URL(Main.getDefaultResourceUrl() + "/ex/getip.php?code=" + Main.getSerialNo(this));
            BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
            StringBuilder buf = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                buf.append(line);
            }
            reader.close();
            s = buf.toString().trim();
        } catch (Exception e) {
        }
        return s;
    }

    /**
     * Sends a HEAD request and returns true only for status 200; an exception gives false, and an
     * opened connection is disconnected.
     */
    private static boolean checkInternetConnection(String url) {
        HttpURLConnection con = null;
        Boolean retVal = false;
        try {

            con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("HEAD");
            retVal = (con.getResponseCode() == HttpURLConnection.HTTP_OK);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (con != null) con.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return retVal;
    }

    private String getHost(SQLiteDatabase db) {
        String server1 = Main.GetConstStr("servername", db);
        String server2 = Main.GetConstStr("servername2", db);

        String state = Main.getProgrammState(this);

        // No first server, no program state and our_server not 1 means nothing is configured, so
        // the base is skipped.
        if (server1.equals("") && state.equals("")
                && !Main.GetConst("our_server", db).equals("1"))
            return "";

        // A non-empty program state replaces the first server with a fixed host name.
        if (!state.equals(""))
            server1 = "agent.vendor.example";

        // our_server=1 takes the host from GetIp instead, overriding both earlier choices.
        if (Main.GetConst("our_server", db).equals("1")) {
            server1 = GetIp();
        }

        // Local network addresses skip the internet check
        if ((server1.indexOf("192.168.") != -1)
                || (server1.indexOf("172.") != -1)
                || (server1.indexOf("10.") != -1)) {

        } else {
            // Hosts matching none of the substrings above, tested anywhere in the name rather than
            // as prefixes, need this general check to pass.
            if (!Connections.checkInternetConnection()) {
                return "";
            }
        }

        // If the first host does not answer HEAD with 200, the second is used only when it is set
        // and reachable; otherwise the base is skipped.
        if (!checkInternetConnection("http://" + server1)) {
            if (server2.equals(""))
                return "";

            if (!Connections.isHostReachable("http://" + server2))
                return "";

            server1 = server2;
        }

        return server1;
    }

    /**
     * A non-empty program state always uses request.php under the default resource URL. Otherwise,
     * two fixed host names map to endpoints under that URL, the exchange one carrying the serial
     * code, and any other host gets the cgi-bin path on itself.
     */
    private String getRequestUrl(SQLiteDatabase db) {
        String url_upd = "";

        String code = Main.getSerialNo(getBaseContext());

        mServerName = getHost(db);
        if (mServerName.equals(""))
            return "";

        String state = Main.getProgrammState(this);
        if (!state.equals("")) {
            url_upd = Main.getDefaultResourceUrl() + "/android_clients/request.php";
            return url_upd;
        }

        if (mServerName.equals("agent.vendor.example")) {
            url_upd = Main.getDefaultResourceUrl() + "/android_clients/request.php";
        } else if (mServerName.equals("vendor.example")) {
            url_upd = Main.getDefaultResourceUrl() + "/android_clients/exchange/index.php?a=sync&code=" + code;
        } else {
            url_upd = "http://" + mServerName + "/cgi-bin/Proj_PocketWeb.exe";
        }

        return url_upd;
    }


    /**
     * Reads base ids from dblist in the default database, ordered by countid; the cursor position
     * is the array index, so the array keeps that order, and no rows give an empty array.
     */
    private int[] getDbList() {
        DbOpenHelper dbOpenHelper =
                new DbOpenHelper(this, DbOpenHelper.getDefaultDbName());
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

        Cursor cursor = db.rawQuery("select base_id from dblist order by countid", null);
        if (cursor == null) {
            return new int[0];
        }

        int baseIdArray[] = new int[cursor.getCount()];
        while (cursor.moveToNext()) {
            baseIdArray[cursor.getPosition()] = cursor.getInt(0);
        }

        cursor.close();
        db.close();

        return baseIdArray;
    }

}
