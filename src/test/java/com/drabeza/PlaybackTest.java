/*
 * Tests route playback on VehicleDetailActivity: choosing a time range, drawing the route and stop
 * markers, moving the car along the route, and clearing the replay. The expected route is rebuilt
 * here from the server's track reply with the same distance rule. Expected points, kilometres and
 * angles therefore come from the data and not from fixed values. The Choreographer is paused and
 * the main looper is moved by hand, so a test can stop partway through a segment and inspect the
 * car marker.
 */
package com.drabeza;

import static java.util.concurrent.TimeUnit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.*;
import android.content.*;
import android.view.View;
import android.widget.*;

import com.drabeza.ui.ChosenTimeDialog;
import com.drabeza.ui.VehicleDetailActivity;
import com.drabeza.utils.SharePreferenceHelper;
import com.drabeza.utils.Utils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.*;
import com.google.gson.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;

/** Playback on VehicleDetailActivity. */
public class PlaybackTest extends DetailTestBase {

    /** Tab -> dialog -> route, stops, km, speed, time; speed, play, pause, end. */
    @Test
    public void playbackTab() throws Exception {
        JsonObject v = vehicle(TRUCK);
        VehicleDetailActivity a = open(v, null);
        GoogleMap map = mapOf(a);
        click(a, R.id.playback);
        // The playback tab starts ChosenTimeDialog for a result and does not draw anything yet.
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(99, request.requestCode);
        // The dialog is built from the same intent the activity sent, so it gets the same extras.
        ChosenTimeDialog d = Robolectric.buildActivity(ChosenTimeDialog.class, request.intent).setup().get();
        click(d, R.id.txt_start_date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDatePickerDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -1);
        // Sets the start date to yesterday. The month is passed zero-based, as Calendar returns
        // it.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(d, R.id.btn_ok);
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        Intent range = shadowOf(d).getResultIntent();
        long from = range.getLongExtra("RESULT_START_TIME", 0), to = range.getLongExtra("RESULT_END_TIME", 0);
        // The end time is in seconds and must be within 5 s of now, so the dialog keeps the
        // current time as the end.
        assertEquals(System.currentTimeMillis() / 1000.0, to, 5);
        // Hands the dialog's result back to the activity, as the system would once the dialog
        // finishes.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, range);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The progress dialog must close, and three stop markers must be on the map, before the
        // drawn route is checked.
        waitUntil(() -> !progress.isShowing() && stops(map).size() == 3);
        // Fetches the same range directly from the server to compute the expected route.
        JsonArray track = get("report/" + TRUCK + "/track/range?from=" + from + "&to=" + to).getAsJsonArray();
        JsonObject first = track.get(0).getAsJsonObject();
        List<LatLng> route = new ArrayList<>(List.of(pos(first)));
        double m = 0;
        for (JsonElement e : track) {
            LatLng p = pos(e), q = route.get(route.size() - 1);
            double step = Utils.distanceInMeters(p.longitude, p.latitude, q.longitude, q.latitude);
            // A point joins the route only when it is more than 15 m from the last kept point.
            // Example: points 10 m and then 20 m from the first point keep only the second, which
            // adds 20 m to the total.
            if (step > 15) {
                m += step;
                route.add(p);
            }
        }
        assertEquals(route, map.getPolylines().get(0).getPoints());
        // The total is shown in whole kilometres: 18450 m formats as "18 km".
        assertEquals(String.format("%.0f km", m / 1000), text(a, R.id.total_km));
        assertEquals(first.get("speed").getAsInt() + " km/h", text(a, R.id.text_speed));
        assertEquals(first.get("time").getAsLong() * 1000.0,
                new SimpleDateFormat("dd/MM/yy HH:mm:ss").parse(text(a, R.id.time_date)).getTime(), 3000);
        List<Marker> stops = stops(map);
        // Each stop marker is identified by one pixel of its icon bitmap. The three stop icons
        // have different colours.
        assertEquals(0xff2e7d32, px(stops.get(0)));
        assertEquals(0xff1565c0, px(stops.get(1)));
        assertEquals(0xffc62828, px(stops.get(2)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_control).getVisibility());
        // Each click moves to the next speed level and stores it. Starting from 1, the levels wrap
        // after 5 back to 1.
        for (int level : new int[] {2, 3, 4, 5, 1}) {
            click(a, R.id.layout_speed);
            assertEquals("X" + level, text(a, R.id.txt_speed));
            assertEquals(level, SharePreferenceHelper.getSharedPreferenceInt(app, "PREF_PLAY_SPEED_LEVEL_KEY", 0));
        }
        // With the Choreographer paused, animation frames do not run by themselves, so only looper
        // advances move the car.
        ShadowChoreographer.setPaused(true);
        View play = a.findViewById(R.id.play_button);
        SeekBar bar = a.findViewById(R.id.progress);
        play.performClick();
        Marker car = car(map);
        idleMainLooper(200, MILLISECONDS);
        assertEquals(R.drawable.ic_pause, icon(a));
        // The second click pauses playback. The bar's progress is then the index of the route
        // segment being played.
        play.performClick();
        idleMainLooper(20, MILLISECONDS);
        int segment = bar.getProgress();
        LatLng held = car.getPosition();
        idleMainLooper(1, SECONDS);
        // While paused, another second of looper time leaves the car where it was.
        assertEquals(held, car.getPosition());
        play.performClick();
        idleMainLooper(20, MILLISECONDS);
        // Resuming continues the same segment and does not restart from the first one.
        assertEquals(segment, bar.getProgress());
        // Ten-millisecond steps sample the car along each segment. While the car is visible, its
        // rotation must equal the bearing from route point k to point k+1.
        waitUntil(Duration.ofMillis(10), () -> {
            int k = bar.getProgress();
            if (car.isVisible()) {
                assertEquals(Utils.calculateAngle(route.get(k), route.get(k + 1)), car.getRotation(), 1e-3);
            }
            return !car.isVisible();
        });
        // When playback ends, the replay car hides and a car marker at the vehicle's live position
        // appears again. The icon returns to play and the bar resets to 0.
        assertEquals(pos(v), car(map).getPosition());
        assertEquals(R.drawable.ic_play, icon(a));
        assertEquals(0, bar.getProgress());
    }

    /** A two-point route plays its one segment to the last point, then the live car returns. */
    @Test
    public void replayEndsAtLastPoint() throws Exception {
        JsonObject v = vehicle(TRUCK);
        VehicleDetailActivity a = open(v, null);
        GoogleMap map = mapOf(a);
        long now = System.currentTimeMillis() / 1000;
        // A window from 2230 s to 2150 s before now gives a route of exactly two points with the
        // server data.
        load(a, R.id.playback, now - 2230, now - 2150);
        waitUntil(() -> !map.getPolylines().isEmpty());
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        assertEquals(2, route.size());
        ShadowChoreographer.setPaused(true);
        click(a, R.id.play_button);
        Marker car = car(map);
        waitUntil(Duration.ofMillis(10), () -> !car.isVisible());
        // The replay car stops on the last route point before it hides.
        assertEquals(route.get(1), car.getPosition());
        assertEquals(pos(v), car(map).getPosition());
    }

    /** Settings icon clears the replay before loading (empty range toasts); tracking and info tabs clear it. */
    @Test
    public void settingsAndTabsClearTheReplay() throws Exception {
        VehicleDetailActivity a = open(vehicle(TRUCK), null);
        GoogleMap map = mapOf(a);
        long now = System.currentTimeMillis() / 1000;
        // Each pass loads a replay and then clears it a different way: switching to the tracking
        // tab, switching to the info tab, or loading again through settings.
        for (int tab : new int[] {R.id.tracking, R.id.info, R.id.btn_setting}) {
            load(a, R.id.playback, now - 6000, now);
            waitUntil(() -> stops(map).size() == 2 && !map.getPolylines().isEmpty());
            if (tab == R.id.btn_setting) {
                click(a, R.id.play_button);
                // Settings is clicked while the replay is playing. The range from three days to
                // two days back has no data.
                load(a, tab, now - 3 * 86400, now - 2 * 86400);
                // The play icon comes back at once, before the empty reply arrives.
                assertEquals(R.drawable.ic_play, icon(a));
                // The empty range is reported with a toast.
                waitUntil(() -> "Không có dữ liệu".equals(ShadowToast.getTextOfLatestToast()));
            } else {
                click(a, tab);
                assertEquals(View.GONE, a.findViewById(R.id.layout_control).getVisibility());
            }
            assertTrue(map.getPolylines().isEmpty());
            assertTrue(stops(map).isEmpty());
        }
    }

    /**
     * Returns the resource id that the play button's current drawable was made from, which tells
     * play apart from pause.
     */
    private static int icon(Activity a) {
        return shadowOf(((ImageView) a.findViewById(R.id.play_button)).getDrawable()).getCreatedFromResId();
    }
}
