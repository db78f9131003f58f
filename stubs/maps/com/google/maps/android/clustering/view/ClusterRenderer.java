// Stand-in for the maps clustering library, which builds on the Google Maps SDK that needs
// Google Play services and can't run here.
package com.google.maps.android.clustering.view;

import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Set;

/** Draws clusters on the map; used by ClusterManager. */
public interface ClusterRenderer<T extends ClusterItem> {
    /** Replaces the markers drawn last time with markers for these clusters. */
    void onClustersChanged(Set<? extends Cluster<T>> clusters);

    /** The item a marker drawn by this renderer stands for, or null. */
    T getClusterItem(Marker marker);

    /** The cluster a marker drawn by this renderer stands for, or null. */
    Cluster<T> getCluster(Marker marker);
}
