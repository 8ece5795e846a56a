/*
 * Listens on the app's local broadcast channel for location updates and hands each received
 * Location to a single listener. Instances come from the static registerReceiver factory, which
 * sets the listener and registers in one step. The caller keeps the returned receiver so that it
 * can unregister it later.
 */
package com.app.grismobileagent.gps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class LocationReceiver extends BroadcastReceiver {

    private OnLocationReceiveListener mOnLocationReceiveListener = null;

    /**
     * Private, so receivers are created through the factory, which attaches the listener before
     * registering.
     */
    private LocationReceiver() {

    }

    public static LocationReceiver registerReceiver(@NonNull Context context, @NonNull OnLocationReceiveListener locationReceiveListener) {

        LocationReceiver locationReceiver = new LocationReceiver();
        locationReceiver.setLocationReceiveListener(locationReceiveListener);

        locationReceiver.registerReceiver(context);

        return locationReceiver;
    }
    public void registerReceiver(@NonNull Context context) {

        LocalBroadcastManager.getInstance(context).registerReceiver(this,
                new IntentFilter("com.app.grismobileagent.gps.locationupdatesforegroundservice.broadcast"));

    }

    public void unregisterReceiver(@NonNull Context context) {
        // Removes this instance from every filter it was registered with in the app-local
        // broadcast manager.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    public void setLocationReceiveListener(OnLocationReceiveListener locationReceiveListener) {
        mOnLocationReceiveListener = locationReceiveListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // If the broadcast carries no location extra, this is null, and the null is still passed
        // on to the listener.
        Location location = intent.getParcelableExtra("com.app.grismobileagent.gps.locationupdatesforegroundservice.location");

        if (mOnLocationReceiveListener != null) {

            mOnLocationReceiveListener.onLocationReceive(location);
        }
    }


}
