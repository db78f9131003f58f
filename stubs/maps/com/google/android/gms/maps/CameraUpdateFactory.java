// Stand-in for the Google Maps SDK, which needs Google Play services and can't run here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate(target, Float.NaN);
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(target, zoom);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(null, zoom);
    }

    /**
     * Centres on the bounds (Web Mercator centre) at the largest zoom where the bounds fit in
     * (width - 2*padding) x (height - 2*padding) px, with a 256 px world at zoom 0; clamped to
     * 2..21, and 21 for a single point.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        double x1 = mercatorX(bounds.southwest.longitude);
        double x2 = mercatorX(bounds.northeast.longitude);
        double y1 = mercatorY(bounds.southwest.latitude);
        double y2 = mercatorY(bounds.northeast.latitude);
        double availableWidth = Math.max(1, width - 2 * padding);
        double availableHeight = Math.max(1, height - 2 * padding);
        double zoom = MAX_ZOOM;
        double dx = Math.abs(x2 - x1);
        double dy = Math.abs(y1 - y2);
        if (dx > 0) {
            zoom = Math.min(zoom, log2(availableWidth / (256 * dx)));
        }
        if (dy > 0) {
            zoom = Math.min(zoom, log2(availableHeight / (256 * dy)));
        }
        zoom = Math.max(MIN_ZOOM, zoom);
        double cx = (x1 + x2) / 2;
        double cy = (y1 + y2) / 2;
        double lng = cx * 360 - 180;
        double lat = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - cy) * 2 * Math.PI)) - Math.PI / 2);
        return new CameraUpdate(new LatLng(lat, lng), (float) zoom);
    }

    /** Web Mercator x in 0..1. */
    private static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Web Mercator y in 0..1 (0 at the top). */
    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
