// Stand-in for the Google Maps SDK, which needs Google Play services and can't run here.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
