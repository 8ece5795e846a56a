// Stand-in for Google Play services' LocationRequest (play-services-location): only the interval is
// used, as the minimum time between LocationManager GPS updates; not the real library.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long mInterval = 3600000;

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    // LocationManager has no fastest interval; the stand-in always uses the GPS provider.
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public long getInterval() {
        return mInterval;
    }
}
