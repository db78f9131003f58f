package com.drabeza.utils;

import com.drabeza.model.InfoWindow;
import com.google.android.gms.maps.model.Marker;

import java.util.HashMap;
import java.util.Map;

/**
 * Static and shared: entries live until removed, across every screen that uses them.
 */
public class Constants {
    /**
     * The texts of each marker's info window, filled by DetailTrackingFragment and read by
     * CustomCarInfoWindow.
     */
    public static Map<Marker, InfoWindow> infoWindowMap = new HashMap<>();
}
