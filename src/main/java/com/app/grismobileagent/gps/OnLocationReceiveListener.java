/*
 * Callback contract for code that receives a single location fix.
 */
package com.app.grismobileagent.gps;

import android.location.Location;

public interface OnLocationReceiveListener {
    void onLocationReceive(Location pLocation);
}
