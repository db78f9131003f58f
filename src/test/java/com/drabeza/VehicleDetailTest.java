/*
 * Tests VehicleDetailActivity opened the way the vehicle list opens it, with the vehicle's JSON
 * and an optional icon angle in the intent. DetailTestBase reads expected data directly from the
 * tracking server's REST endpoints. reach switches the app between the live server and an
 * unreachable address, and serve restarts the server with edited data. Car and stop markers are
 * found by their tags. The car is checked by its position and by its rotation toward the next
 * point of the state's logRecent, which it steps through each second.
 */
package com.drabeza;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.drabeza.ui.VehicleDetailActivity;
import com.drabeza.ui.fragment.DetailTrackingFragment;
import com.drabeza.ui.fragment.InfomationFragment;
import com.drabeza.utils.Utils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.*;
import com.google.gson.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;
import java.util.stream.Collectors;

import trackingserver.TrackingServer;

/** VehicleDetailActivity opened as the vehicle list opens it. */
public class VehicleDetailTest extends DetailTestBase {

    /** Car marker, detail view, map buttons, polling that steps the car, back. */
    @Test
    public void trackingTab() throws Exception {
        JsonObject v = vehicle(ID);
        JsonArray p = state(ID);
        // The first poll fails, so the car stays as the intent placed it.
        reach(false);
        // An angle of 33 is passed so the marker's starting rotation can be checked.
        VehicleDetailActivity a = open(v, 33f);
        GoogleMap map = mapOf(a);
        Marker car = car(map);
        assertEquals(pos(v), car.getPosition());
        assertEquals(33f, car.getRotation(), 0);
        assertEquals(ID, text(a, R.id.user_name_toolbar));
        assertEquals(ID + " - 40 km/h", text(a, R.id.id_car));
        assertEquals(hhmm(v), text(a, R.id.time));
        assertEquals(v.get("address").getAsString(), text(a, R.id.address));
        click(a, R.id.map_type);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        click(a, R.id.map_type);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        click(a, R.id.focus_me);
        assertEquals(new LatLng(21.028511, 105.804817), map.getCameraPosition().target);
        // Reconnecting lets the next poll, 30 s later, reach the server.
        reach(true);
        idleMainLooper(30, SECONDS);
        // A successful reply replaces the car marker with a new marker object.
        waitUntil(() -> car(map) != car);
        // The car is still at the vehicle's position and now faces log point 1.
        assertCar(map, pos(v), p, 1);
        idleMainLooper(1, SECONDS);
        // One second later it has moved to point 1 and faces point 2.
        assertCar(map, pos(p.get(1)), p, 2);
        click(a, R.id.ic_back);
        assertTrue(a.isFinishing());
    }

    /** Info tab with every detail, polled every 15 s; tab colours; back. */
    @Test
    public void infoTab() throws Exception {
        VehicleDetailActivity a = open(vehicle(ID), null);
        click(a, R.id.info);
        assertEquals(1, ((ViewPager) a.findViewById(R.id.viewpager)).getCurrentItem());
        // The selected tab's label turns white.
        assertEquals(a.getColor(R.color.coloWhite), ((TextView) a.findViewById(R.id.txt_info)).getCurrentTextColor());
        View info = fragment(a, InfomationFragment.class).getView();
        waitUntil(() -> !text(info, R.id.driver).isEmpty());
        int[] ids = {R.id.vehicle_id, R.id.driver, R.id.driverLicense, R.id.phone, R.id.transport_type, R.id.payload,
                R.id.stop_count, R.id.time_count, R.id.daily_driver, R.id.daily_km, R.id.time_continouslly, R.id.time_4h,
                R.id.speed_limit, R.id.over_count, R.id.date_start, R.id.date_end};
        // Expected values in the same order as ids.
        String[] expected = {ID, "Phạm Văn Hùng", "010123004567", "0912345678", "Xe tải", "2500", "3", "02:30:00",
                "00:31:52", "18.15 km", "00:04:39", "0", "60 km/h", "0", "15/03/2024", "15/03/2027"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(expected[i], text(info, ids[i]));
        }
        // Restarts the server with the driver's name replaced, then moves 15 s forward so the next
        // poll runs.
        serve("Phạm Văn Hùng", "Lê Văn Tám");
        idleMainLooper(15, SECONDS);
        waitUntil(() -> text(info, R.id.driver).equals("Lê Văn Tám"));
        // The back icon inside the info page finishes the whole activity.
        info.findViewById(R.id.ic_back).performClick();
        assertTrue(a.isFinishing());
    }

    /** The car marker's info window, and a stop marker's after a playback load. */
    @Test
    public void infoWindows() throws Exception {
        JsonObject v = vehicle(TRUCK);
        VehicleDetailActivity a = open(v, null);
        GoogleMap map = mapOf(a);
        assertTrue(map.clickMarker(car(map)));
        View w = car(map).getInfoWindowView();
        assertEquals(TRUCK, text(w, R.id.id_car));
        assertEquals(hhmm(v), text(w, R.id.time));
        long now = System.currentTimeMillis() / 1000;
        load(a, R.id.playback, now - 6000, now);
        waitUntil(() -> stops(map).size() == 2);
        assertTrue(map.clickMarker(stops(map).get(0)));
        w = stops(map).get(0).getInfoWindowView();
        // The stop lasts 30 minutes, from 5052 s to 3252 s before now.
        assertEquals("00:30:00", text(w, R.id.total_time));
        // The format stops at minutes, so start and end are compared within 62 s.
        assertEquals((now - 5052) * 1000.0, HHMM.parse(text(w, R.id.id_time_start)).getTime(), 62000);
        assertEquals((now - 3252) * 1000.0, HHMM.parse(text(w, R.id.id_time_end)).getTime(), 62000);
        assertEquals("Kho hàng Thanh Xuân, Khuất Duy Tiến, Thanh Xuân, Hà Nội", text(w, R.id.id_address));
    }

    /** The car icon follows the status, from the list's vehicle and from the polled state. */
    @Test
    public void carIconFollowsStatus() throws Exception {
        // Each plate is paired with the icon colour at the same index.
        String[] ids = {ID, "29B-246.80", "30E-135.79", TRUCK, "30F-112.23", "29LD-015.67"};
        int[] colours = {0xff2e9e3e, 0xffd32f2f, 0xfff57c00, 0xff546e7a, 0xff9e9e9e, 0xff7b1fa2};
        for (int i = 0; i < ids.length; i++) {
            reach(false);
            GoogleMap map = mapOf(open(vehicle(ids[i]), null));
            Marker first = car(map);
            // The colour is checked once from the intent's vehicle while the server is
            // unreachable, and again after a poll succeeds.
            assertEquals(ids[i], colours[i], px(first));
            reach(true);
            waitUntil(Duration.ofSeconds(1), () -> car(map) != first);
            assertEquals(ids[i], colours[i], px(car(map)));
        }
    }

    /** A poll with nothing newer than the car's target keeps the log; newer points restart it. */
    @Test
    public void pollMergesOnlyNewerPoints() throws Exception {
        JsonArray p = state(ID);
        reach(false);
        VehicleDetailActivity a = open(vehicle(ID), null);
        GoogleMap map = mapOf(a);
        View refresh = a.findViewById(R.id.btn_refresh);
        reach(true);
        refresh.performClick();
        // After the first refresh the car sits on log point 1.
        waitUntil(Duration.ofSeconds(1), () -> at(map, p, 1));
        // This edit to one log entry brings no point newer than the car's target, so the car
        // continues along the same log.
        serve("[0, 21.039, 105.869", "[60, 21.039, 105.869");
        refresh.performClick();
        waitUntil(() -> at(map, p, 2));
        idleMainLooper(1, SECONDS);
        // One second later the car is on point 3 and faces point 4, still following the first log.
        assertCar(map, pos(p.get(3)), p, 4);
        // This edit brings newer points. q is the log as the server now sends it.
        serve("[0, 21.039, 105.869", "[0, 21.03, 105.869");
        JsonArray q = state(ID);
        Thread.sleep(1000);
        refresh.performClick();
        waitUntil(() -> at(map, p, 4));
        idleMainLooper(1, SECONDS);
        // After the newer points are merged, the car reaches q's point 5 and faces point 6.
        assertCar(map, pos(q.get(5)), q, 6);
    }

    /** A poll over an empty log still updates the car, and a state without a log is shown as one. */
    @Test
    public void stateWithEmptyOrMissingLogStillUpdates() throws Exception {
        String id = "29LD-015.67";
        VehicleDetailActivity a = open(vehicle(id), null);
        GoogleMap map = mapOf(a);
        Marker first = car(map);
        // The first poll replaces the marker even though this vehicle's log is empty.
        waitUntil(Duration.ofSeconds(1), () -> car(map) != first);
        serve("Bãi xe Yên Nghĩa, Hà Đông", "Bãi xe Yên Nghĩa");
        // The displayed address comes from the poll reply.
        waitUntil(Duration.ofSeconds(1), () -> text(a, R.id.address).equals("Bãi xe Yên Nghĩa, Hà Nội"));
        JsonObject s = get("vehicle/" + id + "/state").getAsJsonObject();
        // logRecent is removed and the reply is passed directly to the fragment's callback.
        s.remove("logRecent");
        s.addProperty("address", "Mỹ Đình");
        fragment(a, DetailTrackingFragment.class).onSuccess("{\"status\":\"success\",\"data\":" + s + "}", "JSON_TYPE_VEHICLE_STATE");
        idleMainLooper(1, SECONDS);
        assertEquals("Mỹ Đình", text(a, R.id.address));
    }

    /** The info tab polls again when its view is made anew, and shows a reply without dates. */
    @Test
    public void infoTabAfterNewViewAndWithoutDates() throws Exception {
        VehicleDetailActivity a = open(vehicle(ID), null);
        click(a, R.id.info);
        InfomationFragment f = fragment(a, InfomationFragment.class);
        waitUntil(() -> !text(f.getView(), R.id.driver).isEmpty());
        // Detaching and attaching rebuilds the info view, and polling must start again for the new
        // view.
        a.getSupportFragmentManager().beginTransaction().detach(f).commitNow();
        a.getSupportFragmentManager().beginTransaction().attach(f).commitNow();
        serve("Phạm Văn Hùng", "Lê Văn Tám");
        idleMainLooper(15, SECONDS);
        waitUntil(() -> text(f.getView(), R.id.driver).equals("Lê Văn Tám"));
        JsonObject d = get("vehicle/" + ID + "/info").getAsJsonObject();
        d.remove("dateStart");
        d.remove("dateEnd");
        f.onSuccess("{\"status\":\"success\",\"data\":" + d + "}", "JSON_TYPE_VEHICLE_INFO");
        // Missing dates leave both date fields empty.
        assertEquals("", text(f.getView(), R.id.date_start));
        assertEquals("", text(f.getView(), R.id.date_end));
    }

    /** After a recreation (rotation) the tabs and the playback reach the restored pages. */
    @Test
    public void recreatedScreenKeepsTabsAndPlayback() throws Exception {
        JsonObject v = vehicle(TRUCK);
        // Built by hand without an angle, the way open() does when no angle is given.
        ActivityController<VehicleDetailActivity> c = Robolectric.buildActivity(VehicleDetailActivity.class,
                new Intent(app, VehicleDetailActivity.class).putExtra("VEHICLE_ID", TRUCK).putExtra("VEHICLE_OBJ", v.toString())).setup();
        // After recreate, tab clicks and the playback result must reach the pages the view pager
        // restored.
        c.recreate();
        VehicleDetailActivity a = c.get();
        GoogleMap map = mapOf(a);
        // Zero-step waits do not move the clock, so one-second steps let the poll replace the car
        // marker.
        waitUntil(Duration.ofSeconds(1), () -> map.getMarkers().stream().anyMatch(m -> "CAR_MARKER".equals(m.getTag())));
        click(a, R.id.info);
        click(a, R.id.tracking);
        long now = System.currentTimeMillis() / 1000;
        load(a, R.id.playback, now - 6000, now);
        waitUntil(() -> stops(map).size() == 2 && !map.getPolylines().isEmpty());
    }
}

/** Helpers for the detail screen tests. */
abstract class DetailTestBase extends ServerTestBase {
    /**
     * Plates used across the tests. TRUCK has a track with stops in the server data.
     */
    static final String ID = "29C-123.45", TRUCK = "29H-864.20";
    /**
     * Format of the car's time label: hours and minutes, then the date.
     */
    static final SimpleDateFormat HHMM = new SimpleDateFormat("HH:mm'' dd/MM/yyyy");

    JsonElement get(String path) throws Exception {
        // Reads the body as UTF-8 and returns its data member.
        byte[] body = new URL(server.url() + "/rest/api/v2/" + path).openStream().readAllBytes();
        return JsonParser.parseString(new String(body, "UTF-8")).getAsJsonObject().get("data");
    }

    JsonObject vehicle(String id) throws Exception {
        for (JsonElement e : get("vehicle/logRecent").getAsJsonArray()) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        // Fails the test for an id that is not in the list.
        throw new AssertionError(id);
    }

    JsonArray state(String id) throws Exception {
        return get("vehicle/" + id + "/state").getAsJsonObject().getAsJsonArray("logRecent");
    }

    VehicleDetailActivity open(JsonObject v, Float angle) {
        Intent i = new Intent(app, VehicleDetailActivity.class)
                .putExtra("VEHICLE_ID", v.get("id").getAsString()).putExtra("VEHICLE_OBJ", v.toString());
        if (angle != null) i.putExtra("VEHICLE_ICON_ANGLE", angle);
        return Robolectric.buildActivity(VehicleDetailActivity.class, i).setup().get();
    }

    void serve(String from, String to) throws Exception {
        Path data = Files.createTempFile("tracking", ".json");
        // Reads the data file from the working directory. Every occurrence of from is replaced,
        // not only the first.
        Files.writeString(data, Files.readString(Paths.get("stubs/tracking-server/tracking-data.json")).replace(from, to));
        // The new server reads this property when it starts. It is then cleared so later servers
        // use the default data.
        System.setProperty("tracking.data", data.toString());
        TrackingServer edited = TrackingServer.start();
        System.clearProperty("tracking.data");
        // The old server stops only after the new one is running, and reach points the app at the
        // new URL.
        server.stop();
        server = edited;
        reach(true);
    }

    static void load(Activity a, int view, long from, long to) {
        click(a, view);
        // Skips the dialog by answering the activity's request with the given range, in seconds.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("RESULT_START_TIME", from).putExtra("RESULT_END_TIME", to));
    }

    void reach(boolean up) {
        // Port 1 on loopback refuses connections, so every request fails.
        System.setProperty("tracking.server", up ? server.url() : "http://127.0.0.1:1");
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static LatLng pos(JsonElement e) {
        JsonObject o = e.getAsJsonObject();
        // Entries that have x use y as latitude and x as longitude. Other entries use the latitude
        // and longitude fields.
        return o.has("x") ? new LatLng(o.get("y").getAsDouble(), o.get("x").getAsDouble())
                : new LatLng(o.get("latitude").getAsDouble(), o.get("longitude").getAsDouble());
    }

    static <T> T fragment(VehicleDetailActivity a, Class<T> type) {
        // First attached fragment of that class. Throws if there is none.
        return type.cast(a.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get());
    }

    static Marker car(GoogleMap map) {
        return map.getMarkers().stream().filter(m -> "CAR_MARKER".equals(m.getTag())).findFirst().get();
    }

    static List<Marker> stops(GoogleMap map) {
        return map.getMarkers().stream().filter(m -> "STOP_TAG".equals(m.getTag())).collect(Collectors.toList());
    }

    static boolean at(GoogleMap map, JsonArray log, int i) {
        // Compares exact coordinates, so it is true only once the car sits on point i.
        return pos(log.get(i)).equals(car(map).getPosition());
    }

    static void assertCar(GoogleMap map, LatLng at, JsonArray log, int next) {
        assertEquals(at, car(map).getPosition());
        // The car faces the bearing from its position to the next log point, within 0.001 degrees.
        assertEquals(Utils.calculateAngle(at, pos(log.get(next))), car(map).getRotation(), 1e-3);
    }

    static int px(Marker m) {
        // Colour of one fixed pixel of the icon bitmap, used to tell icons apart.
        return m.getIcon().getBitmap().getPixel(40, 60);
    }

    static String hhmm(JsonObject v) {
        // The vehicle time is in seconds and is multiplied by 1000 for Date.
        return HHMM.format(new Date(v.get("time").getAsLong() * 1000));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
