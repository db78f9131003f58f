// Stand-in for the maps clustering library, which builds on the Google Maps SDK that needs
// Google Play services and can't run here.
package com.google.maps.android.clustering.algo;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Puts items in the same 100 px grid cell (Web Mercator world of 256 * 2^zoom px) into one
 * cluster, placed at the average position of its items. Positions are read at getClusters time.
 */
public class GridBasedAlgorithm<T extends ClusterItem> implements Algorithm<T> {
    private static final double GRID_SIZE = 100;

    private final Set<T> items = new LinkedHashSet<>();

    @Override
    public void addItem(T item) {
        items.add(item);
    }

    @Override
    public void removeItem(T item) {
        items.remove(item);
    }

    @Override
    public void clearItems() {
        items.clear();
    }

    @Override
    public Collection<T> getItems() {
        return new ArrayList<>(items);
    }

    @Override
    public Set<? extends Cluster<T>> getClusters(float zoom) {
        double worldSize = 256 * Math.pow(2, zoom);
        Map<List<Long>, List<T>> cells = new LinkedHashMap<>();
        for (T item : items) {
            LatLng position = item.getPosition();
            long cellX = (long) Math.floor(mercatorX(position.longitude) * worldSize / GRID_SIZE);
            long cellY = (long) Math.floor(mercatorY(position.latitude) * worldSize / GRID_SIZE);
            cells.computeIfAbsent(List.of(cellX, cellY), key -> new ArrayList<>()).add(item);
        }
        Set<StaticCluster<T>> clusters = new LinkedHashSet<>();
        for (List<T> cellItems : cells.values()) {
            double latitude = 0;
            double longitude = 0;
            for (T item : cellItems) {
                LatLng position = item.getPosition();
                latitude += position.latitude;
                longitude += position.longitude;
            }
            StaticCluster<T> cluster = new StaticCluster<>(
                    new LatLng(latitude / cellItems.size(), longitude / cellItems.size()));
            for (T item : cellItems) {
                cluster.add(item);
            }
            clusters.add(cluster);
        }
        return clusters;
    }

    private static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
