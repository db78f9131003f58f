// Stand-in for the maps clustering library, which builds on the Google Maps SDK that needs
// Google Play services and can't run here.
package com.google.maps.android.clustering.algo;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Collection;
import java.util.Set;

/** Groups items into clusters for a zoom level. */
public interface Algorithm<T extends ClusterItem> {
    void addItem(T item);

    void removeItem(T item);

    void clearItems();

    /** The items now held, in the order added. */
    Collection<T> getItems();

    Set<? extends Cluster<T>> getClusters(float zoom);
}
