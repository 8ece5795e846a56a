// Stand-in for Google Play services' fused location client (play-services-location): hands out the
// LocationManager-based client below; not the real library.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
