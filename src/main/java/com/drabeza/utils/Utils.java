package com.drabeza.utils;

import android.animation.ValueAnimator;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.drabeza.model.VehicleItemInfo;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class Utils {
    private static final double EARTH_RADIUS_METERS = 6371000;
    /**
     * One shared Random serves all randFloat calls.
     */
    private static final Random random = new Random();

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when offline, and a missing service also counts as not
        // connected.
        NetworkInfo networkInfo = cm == null ? null : cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Animates the text size of the view from one size (sp) to the other.
     */
    public static void zoomText(TextView textView, float from, float to) {
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(200);
        // setTextSize(float) takes sp, so from and to are sp; the change runs over 200 ms.
        animator.addUpdateListener(animation -> textView.setTextSize((float) animation.getAnimatedValue()));
        animator.start();
    }

    /**
     * The bearing from one point to the other in degrees clockwise from north (0..360), 0 for the
     * same point.
     */
    public static double calculateAngle(LatLng from, LatLng to) {
        // Only exact equality is checked here; for the same point atan2(0, 0) would also give 0.
        if (from.latitude == to.latitude && from.longitude == to.longitude) {
            return 0;
        }
        double lat1 = Math.toRadians(from.latitude);
        double lat2 = Math.toRadians(to.latitude);
        double dLng = Math.toRadians(to.longitude - from.longitude);
        double y = Math.sin(dLng) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
        // atan2 gives -180..180 degrees. Adding 360 and taking the remainder maps it to 0..360,
        // e.g. -90 becomes 270.
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /**
     * The great-circle distance in meters; each point is given longitude first.
     */
    public static double distanceInMeters(double lng1, double lat1, double lng2, double lat2) {
        // This is the haversine formula. One degree of latitude comes to about 111195 m with this
        // radius.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_METERS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Formats Unix milliseconds as "HH:mm dd/MM/yyyy".
     */
    public static String convertToHumanTime(long millis) {
        return new SimpleDateFormat("HH:mm dd/MM/yyyy", Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Formats Unix seconds as "dd/MM/yy HH:mm:ss".
     */
    public static String convertToDateTime(long seconds) {
        // Multiplying by 1000L keeps the product in long, so second counts past the int range do
        // not overflow.
        return new SimpleDateFormat("dd/MM/yy HH:mm:ss", Locale.getDefault()).format(new Date(seconds * 1000L));
    }

    /**
     * Formats a duration in milliseconds as "HH:mm:ss".
     */
    public static String calculateTime(long millis) {
        // Hours do not wrap at 24: 90061000 ms gives 25:01:01.
        long seconds = millis / 1000;
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }

    /**
     * The marker whose vehicle has the same id as the given one, or null.
     */
    public static Marker getMarkerFromHashMap(Map<Marker, VehicleItemInfo> map, VehicleItemInfo vehicleItemInfo) {
        // A linear scan by id; if ids repeat, the first match in map order wins.
        for (Map.Entry<Marker, VehicleItemInfo> entry : map.entrySet()) {
            if (entry.getValue().getId().equals(vehicleItemInfo.getId())) {
                return entry.getKey();
            }
        }
        return null;
    }

    public static float randFloat(float min, float max) {
        // nextFloat lies in [0, 1), so the result lies in [min, max).
        return min + random.nextFloat() * (max - min);
    }
}
