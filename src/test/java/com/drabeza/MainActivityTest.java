/*
 * Drives MainActivity after a saved login, against the tracking server that ServerTestBase starts,
 * and checks list polling, tab switching, recreation and location saving. The PREF_DATA_KEY
 * preference shows when a list fetch has finished: the tests clear it and then wait for it to be
 * filled again. Looper time is moved forward by hand through ShadowLooper, so poll intervals are
 * measured on the Robolectric clock and not in wall time.
 */
package com.drabeza;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.drabeza.ui.MainActivity;
import com.drabeza.ui.StartActivity;
import com.drabeza.utils.SharePreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/** The main screen: vehicle list polling, bottom tabs, device location. */
public class MainActivityTest extends ServerTestBase {
    private String pref(String key) {
        // A missing key reads as the empty string, so isEmpty means nothing is stored or the value
        // was cleared.
        return SharePreferenceHelper.getSharedPreferenceString(app, key, "");
    }

    /** List fetched at once and again after 30 s (not before); tabs switch page, colour and size. */
    @Test
    public void pollsListAndSwitchesTabs() {
        saveLogin("demo", "123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first fetch starts during setup. With a zero step, waitUntil only runs queued
        // main-looper work until the reply is stored.
        waitUntil(() -> !pref("PREF_DATA_KEY").isEmpty());
        assertEquals("Tất cả (8)", ((TextView) main.findViewById(R.id.txt_all)).getText().toString());
        // Clearing the stored list lets the test see when the next poll stores a new one.
        SharePreferenceHelper.setSharedPreferenceString(app, "PREF_DATA_KEY", "");
        long t0 = SystemClock.uptimeMillis();
        // Moves the looper forward in one-second steps until 29 s of uptime have passed since the
        // clear, one second short of the 30 s period.
        waitUntil(Duration.ofSeconds(1), () -> SystemClock.uptimeMillis() - t0 >= 29000);
        // At 29 s no poll may have run yet.
        assertEquals("", pref("PREF_DATA_KEY"));
        // This final second crosses the 30 s mark, so the scheduled poll fires.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        waitUntil(() -> !pref("PREF_DATA_KEY").isEmpty());

        int[] tabs = {R.id.tracking, R.id.vehicle, R.id.account};
        int[] texts = {R.id.txt_monitor, R.id.txt_vehicle, R.id.txt_account};
        float density = app.getResources().getDisplayMetrics().scaledDensity;
        // The order 1, 2, 0 visits the vehicle tab, then the account tab, then returns to
        // tracking. Each tab is therefore checked both selected and unselected.
        for (int sel : new int[]{1, 2, 0}) {
            main.findViewById(tabs[sel]).performClick();
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            assertEquals(sel, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
            for (int i = 0; i < 3; i++) {
                TextView t = main.findViewById(texts[i]);
                assertEquals(main.getColor(i == sel ? R.color.colorBlue : R.color.coloGray), t.getCurrentTextColor());
                // getTextSize returns pixels, and dividing by scaledDensity gives sp: 16 for the
                // selected tab and 13 for the others.
                assertEquals(i == sel ? 16f : 13f, t.getTextSize() / density, 0.01);
            }
        }
    }

    /** After a recreation (rotation) the restored tabs get the list and the reload callback. */
    @Test
    public void recreatedScreenKeepsListAndReload() {
        saveLogin("demo", "123456");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // recreate destroys the activity and builds it again, so get() returns the new instance
        // and not the one from setup.
        controller.recreate();
        MainActivity main = controller.get();
        TextView all = main.findViewById(R.id.txt_all);
        waitUntil(Duration.ofSeconds(1), () -> all.getText().toString().equals("Tất cả (8)"));
        SharePreferenceHelper.setSharedPreferenceString(app, "PREF_DATA_KEY", "");
        // The reload button on the restored page must start a fetch, which shows up when the
        // cleared preference is filled again.
        main.findViewById(R.id.btn_reload).performClick();
        waitUntil(() -> !pref("PREF_DATA_KEY").isEmpty());
    }

    /** StartActivity saves the last GPS location; MainActivity saves each GPS update. */
    @Test
    public void savesDeviceLocation() {
        LocationManager lm = app.getSystemService(LocationManager.class);
        // StartActivity reads this last known GPS fix when it starts.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(21.01, 105.8));
        Robolectric.buildActivity(StartActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Latitude and longitude are stored as two separate string preferences.
        assertEquals("21.01 105.8", pref("PREF_LAT_KEY") + " " + pref("PREF_LNG_KEY"));
        Robolectric.buildActivity(MainActivity.class).setup();
        // simulateLocation delivers an update to the listeners that MainActivity registered.
        shadowOf(lm).simulateLocation(fix(21.03, 105.85));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("21.03 105.85", pref("PREF_LAT_KEY") + " " + pref("PREF_LNG_KEY"));
    }

    /**
     * Only the coordinates are set. The provider is GPS, matching the provider used above.
     */
    private static Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }
}
