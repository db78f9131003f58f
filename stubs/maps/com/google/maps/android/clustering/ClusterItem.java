// Stand-in for the maps clustering library, which builds on the Google Maps SDK that needs
// Google Play services and can't run here.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
