/*
 * Typed getters and setters over the private "appPref" SharedPreferences file for the sync
 * interval, the last and next sync times and the last sync error. Both constructors open the same
 * file, so an activity and a service see the same values. Each setter commits synchronously, so
 * the value is on disk when it returns.
 */
package com.app.grismobileagent;

import android.app.Activity;
import android.app.Service;
import android.content.SharedPreferences;

public class Preferences {

    private static String SYNC_INTERVAL = "SYNC_INTERVAL";
    private static String SYNC_LAST = "SYNC_LAST";
    private static String SYNC_NEXT = "SYNC_NEXT";
    private static String SYNC_LAST_ERROR = "SYNC_LAST_ERROR";

    private SharedPreferences mPref;

    /**
     * Service.MODE_PRIVATE is the same Context constant whichever component opens the file.
     */
    public Preferences(Activity activity){
        mPref = activity.getSharedPreferences("appPref", Service.MODE_PRIVATE);
    }

    public Preferences(Service service){
        mPref = service.getSharedPreferences("appPref", Service.MODE_PRIVATE);
    }

    public int getSyncInterval() {
        // Gives 0 when no interval was ever set; the string getters give an empty string instead.
        return mPref.getInt(SYNC_INTERVAL, 0);
    }

    public void setSyncInterval(int interval){
        SharedPreferences.Editor ed = mPref.edit();
        ed.putInt(SYNC_INTERVAL, interval);
        ed.commit();
    }

    public String getNextSync() {
        return mPref.getString(SYNC_NEXT, "");
    }

    public void setNextSync(String next){
        SharedPreferences.Editor ed = mPref.edit();
        ed.putString(SYNC_NEXT, next);
        ed.commit();
    }

    public String getLastSync() {
        return mPref.getString(SYNC_LAST, "");
    }

    public void setLastSync(String last){
        SharedPreferences.Editor ed = mPref.edit();
        ed.putString(SYNC_LAST, last);
        ed.commit();
    }

    public String getLastSyncError() {
        return mPref.getString(SYNC_LAST_ERROR, "");
    }

    public void setLastSyncError(String last_er){
        SharedPreferences.Editor ed = mPref.edit();
        ed.putString(SYNC_LAST_ERROR, last_er);
        ed.commit();
    }
}
