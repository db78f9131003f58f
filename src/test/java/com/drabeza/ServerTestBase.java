/*
 * Base for the Robolectric tests. Before each test it starts a TrackingServer, puts its URL in the
 * tracking.server system property and grants location permissions. After each test it clears the
 * property and stops the server. It also has helpers that run the main looper until a condition
 * holds, save a login the way the app stores one, and get the map of a screen's MapFragment.
 */
package com.drabeza;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.drabeza.utils.SharePreferenceHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import trackingserver.TrackingServer;

/**
 * Starts the tracking server stand-in for each test and points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected Application app;
    protected TrackingServer server;

    @Before
    public void startServer() {
        app = RuntimeEnvironment.getApplication();
        server = TrackingServer.start();
        // The app reads the server address from this property, so tests can point it somewhere
        // else.
        System.setProperty("tracking.server", server.url());
        // Granted in advance so location code runs without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void stopServer() {
        // Cleared before stopping so the next test never sees this server's URL.
        System.clearProperty("tracking.server");
        server.stop();
    }

    /** Runs the main looper, in steps of the given clock time, until the condition holds. */
    protected static void waitUntil(Duration step, BooleanSupplier condition) {
        // The 15 s limit is real wall-clock time and does not depend on the looper clock.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // With a zero step, only tasks that are already due run. A larger step also moves the
            // looper clock forward by that amount.
            ShadowLooper.idleMainLooper(step.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                // The sleep gives work on other threads time to post its replies to the main
                // looper before the condition is checked again.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static void waitUntil(BooleanSupplier condition) {
        // With a zero step the looper clock never moves, so only work that is already due or
        // posted meanwhile runs.
        waitUntil(Duration.ZERO, condition);
    }

    /** Saves a login as LoginActivity leaves it. */
    protected void saveLogin(String user, String password) {
        SharePreferenceHelper.setSharedPreferenceBoolean(app, "PREF_IS_LOGIN_KEY", true);
        SharePreferenceHelper.setSharedPreferenceString(app, "PREF_USER_KEY", user);
        SharePreferenceHelper.setSharedPreferenceString(app, "PREF_PASSWORD_KEY", password);
    }

    protected static Intent nextStarted(Activity activity) {
        // Returns null when the activity has started nothing since the last call.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The map of the screen's MapFragment, once it is handed out. */
    protected static GoogleMap mapOf(Activity activity) {
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(map::set);
        // getMapAsync delivers its callback through the main looper, so idling the looper fills
        // the reference before it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return map.get();
    }
}
