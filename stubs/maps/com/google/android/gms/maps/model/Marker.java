// Stand-in for the Google Maps SDK, which needs Google Play services and can't run here.
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

import java.util.function.Supplier;

/**
 * A marker on a GoogleMap. Made by GoogleMap.addMarker. Uses identity equality.
 */
public final class Marker {
    private final Supplier<GoogleMap.InfoWindowAdapter> adapterSource;
    private LatLng position;
    private final BitmapDescriptor icon;
    private float anchorU;
    private float anchorV;
    private float rotation;
    private boolean flat;
    private Object tag;
    private boolean visible = true;
    private boolean infoWindowShown;
    private View infoWindowView;

    /** For GoogleMap.addMarker; adapterSource gives the map's current InfoWindowAdapter. */
    public Marker(MarkerOptions options, Supplier<GoogleMap.InfoWindowAdapter> adapterSource) {
        this.adapterSource = adapterSource;
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.anchorU = options.getAnchorU();
        this.anchorV = options.getAnchorV();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public boolean isFlat() {
        return flat;
    }

    public void setFlat(boolean flat) {
        this.flat = flat;
    }

    public void setAnchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    /** Takes the marker off its map (it leaves GoogleMap.getMarkers()) and hides its info window. */
    public void remove() {
        visible = false;
        hideInfoWindow();
    }

    /** False once the marker was removed. */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Asks the map's InfoWindowAdapter for getInfoWindow(this), then getInfoContents(this) if that
     * was null, and keeps the view (getInfoWindowView). Without an adapter the view is null.
     */
    public void showInfoWindow() {
        GoogleMap.InfoWindowAdapter adapter = adapterSource.get();
        View view = null;
        if (adapter != null) {
            view = adapter.getInfoWindow(this);
            if (view == null) {
                view = adapter.getInfoContents(this);
            }
        }
        infoWindowView = view;
        infoWindowShown = true;
    }

    /** Hides the info window and drops its view. */
    public void hideInfoWindow() {
        infoWindowShown = false;
        infoWindowView = null;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    /** Test hook: the view the adapter returned for the info window now shown, or null. */
    public View getInfoWindowView() {
        return infoWindowView;
    }
}
