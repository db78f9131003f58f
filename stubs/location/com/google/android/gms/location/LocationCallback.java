// Stand-in for Google Play services' fused location API (a device service that can't run here).
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult locationResult) {
    }
}
