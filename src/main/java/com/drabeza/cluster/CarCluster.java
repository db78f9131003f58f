/*
 * Wraps one vehicle as a map clustering item whose position comes from an entry of its recent log
 * list, chosen by indexLogRecent, with Y as latitude and X as longitude. When that lookup throws,
 * the vehicle's own latitude and longitude are used instead. The icon bitmap and angle are held
 * for the renderer to draw, and the title is the vehicle id.
 */
package com.drabeza.cluster;

import android.graphics.Bitmap;

import com.drabeza.model.VehicleItemInfo;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class CarCluster implements ClusterItem {
    private LatLng mPosition;
    private Bitmap iconBitmap;
    private float angle;
    private VehicleItemInfo vehicleItemInfo;
    /**
     * Picks which recent log entry sets the position; zero is the first entry.
     */
    private int indexLogRecent = 0;

    public CarCluster(VehicleItemInfo vehicleItemInfo, Bitmap iconBitmap, float angle) {
        mPosition = new LatLng(vehicleItemInfo.getLatitude(), vehicleItemInfo.getLongitude());
        this.iconBitmap = iconBitmap;
        this.vehicleItemInfo = vehicleItemInfo;
        this.angle = angle;
    }

    public CarCluster(VehicleItemInfo vehicleItemInfo, Bitmap iconBitmap, float angle, int index) {
        try {
            // Any exception, such as a null list or an index past its end, falls back to the
            // vehicle's current coordinates.
            mPosition = new LatLng(vehicleItemInfo.getLogRecent().get(index).getY(), vehicleItemInfo.getLogRecent().get(index).getX());
        }catch (Exception e) {
            mPosition = new LatLng(vehicleItemInfo.getLatitude(), vehicleItemInfo.getLongitude());
        }
        this.iconBitmap = iconBitmap;
        this.vehicleItemInfo = vehicleItemInfo;
        this.angle = angle;
        this.indexLogRecent = index;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public float getAngle() {
        return angle;
    }

    public Bitmap getIconBitmap() {
        return iconBitmap;
    }

    public void setIconBitmap(Bitmap iconBitmap) {
        this.iconBitmap = iconBitmap;
    }

    public VehicleItemInfo getVehicleItemInfo() {
        return vehicleItemInfo;
    }

    @Override
    public LatLng getPosition() {
        // The position is re-read on every call, so changing indexLogRecent moves the item; if the
        // lookup throws, the last stored position is kept.
        try {
            mPosition = new LatLng(vehicleItemInfo.getLogRecent().get(indexLogRecent).getY(), vehicleItemInfo.getLogRecent().get(indexLogRecent).getX());
        }catch (Exception e) {}

        return mPosition;
    }

    @Override
    public String getTitle() {
        return vehicleItemInfo.getId();
    }

    public int getIndexLogRecent() {
        return indexLogRecent;
    }

    public void setIndexLogRecent(int indexLogRecent) {
        this.indexLogRecent = indexLogRecent;
    }

    @Override
    public String getSnippet() {
        return null;
    }
}
