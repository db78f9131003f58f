// Stand-in for the Google Maps SDK, which needs Google Play services and can't run here.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A polyline on a GoogleMap. Made by GoogleMap.addPolyline. */
public final class Polyline {
    private final List<LatLng> points;
    private final int color;
    private final float width;
    private boolean visible = true;

    /** For GoogleMap.addPolyline; copies the options' points. */
    public Polyline(PolylineOptions options) {
        this.points = new ArrayList<>(options.getPoints());
        this.color = options.getColor();
        this.width = options.getWidth();
    }

    /** Takes the polyline off its map (it leaves GoogleMap.getPolylines()). */
    public void remove() {
        visible = false;
    }

    /** False once the polyline was removed. */
    public boolean isVisible() {
        return visible;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }
}
