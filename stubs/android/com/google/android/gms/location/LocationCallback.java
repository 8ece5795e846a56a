// Stand-in for Google Play services' LocationCallback (play-services-location): called by the
// LocationManager-based client with each fix; not the real library.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
