/*
 * Tests the bearing, distance and time formatting in Utils with the default time zone set to
 * Asia/Ho_Chi_Minh. The zone is restored after each test so later tests keep the JVM's own zone.
 */
package com.drabeza;

import static org.junit.Assert.assertEquals;

import com.drabeza.utils.Utils;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.TimeZone;

/** The geometry and time formats of Utils. */
public class UtilsTest {
    private TimeZone saved;

    @Before
    public void setZone() {
        saved = TimeZone.getDefault();
        // The formats use the default zone, so the expected strings are fixed at UTC+7.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(saved);
    }

    @Test
    public void bearingsAndDistance() {
        LatLng o = new LatLng(0, 0);
        // Bearings are measured clockwise from north: north is 0, east 90, south 180 and west 270.
        assertEquals(0, Utils.calculateAngle(o, new LatLng(1, 0)), 1e-9);
        assertEquals(90, Utils.calculateAngle(o, new LatLng(0, 1)), 1e-9);
        assertEquals(180, Utils.calculateAngle(o, new LatLng(-1, 0)), 1e-9);
        assertEquals(270, Utils.calculateAngle(o, new LatLng(0, -1)), 1e-9);
        // Identical points give a bearing of exactly 0.
        assertEquals(0, Utils.calculateAngle(o, new LatLng(0, 0)), 0);
        // One degree of latitude is about 111195 m on a sphere of radius 6371 km.
        assertEquals(111195, Utils.distanceInMeters(105, 21, 105, 22), 1);
    }

    @Test
    public void timeFormats() {
        // The argument is in milliseconds. 1710510330 s falls at 13:45:30 UTC, shown as 20:45 at
        // UTC+7.
        assertEquals("20:45 15/03/2024", Utils.convertToHumanTime(1710510330_000L));
        // The same instant in seconds, with a two-digit year and the seconds included.
        assertEquals("15/03/24 20:45:30", Utils.convertToDateTime(1710510330L));
        // 3723999 ms is 3723 s, which is 1 h 2 min 3 s. The extra 999 ms are dropped, not rounded
        // up.
        assertEquals("01:02:03", Utils.calculateTime(3723_999));
    }
}
