/*
 * Tests the tracking map on MainActivity's first tab: a car marker for each vehicle, the device
 * marker, search, cluster taps, the detail panel and the map buttons. Markers are told apart by
 * the description Robolectric records on each icon bitmap. That description names the drawable the
 * icon was made from, so car icons contain ic_car_ and the device marker contains ic_marker_me.
 * Expected positions are read from the list stored in PREF_DATA_KEY. open() waits until all eight
 * cars are drawn before any test acts.
 */
package com.drabeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.drabeza.model.VehicleItemInfo;
import com.drabeza.ui.MainActivity;
import com.drabeza.ui.VehicleDetailActivity;
import com.drabeza.ui.fragment.TrackingFragment;
import com.drabeza.utils.SharePreferenceHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** The tracking map, MainActivity's first tab, against the server stand-in. */
public class TrackingMapTest extends ServerTestBase {
    private MainActivity main;
    private GoogleMap map;

    private void open() {
        saveLogin("demo", "123456");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        map = mapOf(main);
        // Zero-step waits run the queued work until eight car markers exist, one for each vehicle
        // in the server list.
        waitUntil(() -> cars().size() == 8);
    }

    private static String icon(Marker m) {
        // The description lists the source drawable and any scaling and rotation applied to it.
        return shadowOf(m.getIcon().getBitmap()).getDescription();
    }

    private List<Marker> markers(String drawable) {
        // Substring match, so a prefix such as drawable/ic_car_ selects every car status icon.
        return map.getMarkers().stream().filter(m -> icon(m).contains(drawable)).collect(Collectors.toList());
    }

    private List<Marker> cars() {
        return markers("drawable/ic_car_");
    }

    /**
     * Parses the stored reply's data array on each call, so the result follows the latest poll.
     * Returns null for an unknown id.
     */
    private VehicleItemInfo vehicle(String id) {
        String data = SharePreferenceHelper.getSharedPreferenceString(app, "PREF_DATA_KEY", "");
        for (VehicleItemInfo v : new Gson().fromJson(JsonParser.parseString(data).getAsJsonObject().get("data"), VehicleItemInfo[].class)) {
            if (v.getId().equals(id)) {
                return v;
            }
        }
        return null;
    }

    private void search(String query) {
        EditText edit = main.findViewById(R.id.edit_query);
        edit.setText(query);
        // Runs the search the way the keyboard's search key would.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private void click(int id) {
        main.findViewById(id).performClick();
    }

    private void assertCamera(LatLng target, float zoom) {
        assertEquals(target, map.getCameraPosition().target);
        assertEquals(zoom, map.getCameraPosition().zoom, 0.001);
    }

    private void assertAllCarsOnScreen() {
        CameraPosition c = map.getCameraPosition();
        DisplayMetrics d = main.getResources().getDisplayMetrics();
        // World width in pixels at this zoom, with 256-pixel tiles. At zoom 10 it is 262144.
        double scale = 256 * Math.pow(2, c.zoom);
        assertTrue(c.zoom > 9);
        for (Marker m : cars()) {
            // The longitude offset, as a fraction of the world width, times that width in pixels
            // must be under half the screen width. That places the car within the visible width.
            assertTrue(Math.abs(m.getPosition().longitude - c.target.longitude) / 360 * scale < d.widthPixels / 2.0);
            assertTrue(Math.abs(y(m.getPosition().latitude) - y(c.target.latitude)) * scale < d.heightPixels / 2.0);
        }
    }

    /**
     * Web Mercator y as a fraction of the world height, so latitude offsets scale by the same
     * world size as longitude.
     */
    private static double y(double lat) {
        // At latitude 0, tan(π/4) is 1 and the log gives 0.
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) / (2 * Math.PI);
    }

    private LatLng at(String id) {
        VehicleItemInfo v = vehicle(id);
        return new LatLng(v.getLatitude(), v.getLongitude());
    }

    private Marker carAt(LatLng p) {
        // get() throws when no car is exactly at that point, so a bare call also works as an
        // assertion.
        return cars().stream().filter(m -> m.getPosition().equals(p)).findFirst().get();
    }

    @Test
    public void mapShowsMeAndRotatedVehiclesSteppingEachSecond() {
        SharePreferenceHelper.setSharedPreferenceString(app, "PREF_LAT_KEY", "21.1");
        SharePreferenceHelper.setSharedPreferenceString(app, "PREF_LNG_KEY", "105.9");
        open();
        // The device marker takes the location saved in preferences.
        assertEquals(new LatLng(21.1, 105.9), markers("drawable/ic_marker_me").get(0).getPosition());
        // Eight cars plus the device marker.
        assertEquals(9, map.getMarkers().size());
        assertAllCarsOnScreen();
        Set<LatLng> before = cars().stream().map(Marker::getPosition).collect(Collectors.toSet());
        for (Marker m : cars()) {
            // Each car icon is scaled to 150 by 150 and rotated, so the marker shows a heading.
            assertTrue(icon(m).contains("scaled to 150 x 150 transformed by Matrix[pre=[], set={rotate="));
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(8, cars().size());
        // After one second exactly four of the eight cars are at a new point.
        assertEquals(4, cars().stream().filter(m -> !before.contains(m.getPosition())).count());
    }

    @Test
    public void searchFiltersCarsAndMovesCameraAndClearRestores() {
        open();
        // Mixed case still finds the one plate with LD, so the search ignores case.
        search("lD");
        assertEquals(1, cars().size());
        // A single match centres the camera on that car at zoom 13.
        assertCamera(at("29LD-015.67"), 13);
        assertEquals(at("29LD-015.67"), cars().get(0).getPosition());
        // ".2" matches two plates. With two matches the camera goes to 29H-864.20 at zoom 10.
        search(".2");
        assertEquals(2, cars().size());
        assertCamera(at("29H-864.20"), 10);
        // carAt throws unless the second matching car is drawn.
        carAt(at("30F-112.23"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_clear_search).getVisibility());
        click(R.id.btn_clear_search);
        assertEquals(8, cars().size());
        assertEquals(View.GONE, main.findViewById(R.id.btn_clear_search).getVisibility());
    }

    @Test
    public void statusIconPerVehicle() {
        open();
        // Pairs each plate with the drawable its status should select. Searching one plate at a
        // time leaves only that car on the map.
        String[][] icons = {{"29C-123.45", "ic_car_online"}, {"29B-246.80", "ic_car_running_over"},
                {"30E-135.79", "ic_car_stop_running"}, {"29H-864.20", "ic_car_stop"},
                {"30F-112.23", "ic_car_offline"}, {"29LD-015.67", "ic_car_gps"}};
        for (String[] expected : icons) {
            search(expected[0]);
            assertEquals(1, cars().size());
            // The trailing " scaled" stops ic_car_stop from also matching ic_car_stop_running.
            assertTrue(expected[0], icon(cars().get(0)).contains("drawable/" + expected[1] + " scaled"));
        }
    }

    @Test
    public void tapCarShowsPanelCloseAndShowOpenDetail() {
        open();
        View bot = main.findViewById(R.id.layout_bot);
        View panel = main.findViewById(R.id.layout_detail);
        VehicleItemInfo v = vehicle("29H-864.20");
        // clickMarker returns true when the screen's listener handles the tap.
        assertTrue(map.clickMarker(carAt(at(v.getId()))));
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The panel shows the plate and the speed, which is 0 km/h for this vehicle in the server
        // data.
        assertEquals(v.getId() + " - 0 km/h", ((TextView) main.findViewById(R.id.id_car)).getText().toString());
        // The vehicle time is in seconds and is multiplied by 1000 for Date.
        assertEquals(new SimpleDateFormat("HH:mm'' dd/MM/yyyy", Locale.getDefault()).format(new Date(v.getTime() * 1000L)),
                ((TextView) main.findViewById(R.id.time)).getText().toString());
        assertEquals(v.getAddress(), ((TextView) main.findViewById(R.id.address)).getText().toString());
        // The bottom bar does not hide at once, so looper time is moved forward in 100 ms steps
        // until it is gone.
        waitUntil(Duration.ofMillis(100), () -> bot.getVisibility() == View.GONE);
        click(R.id.btn_close);
        assertEquals(View.GONE, panel.getVisibility());
        waitUntil(Duration.ofMillis(100), () -> bot.getVisibility() == View.VISIBLE);

        Marker car = carAt(at(v.getId()));
        // Takes the rotation angle from the icon description, so the detail intent can be compared
        // with what the map drew.
        Matcher rotation = Pattern.compile("rotate=([-0-9.E]+)").matcher(icon(car));
        assertTrue(rotation.find());
        map.clickMarker(car);
        click(R.id.btn_show);
        assertEquals(View.GONE, panel.getVisibility());
        Intent detail = nextStarted(main);
        assertEquals(VehicleDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(v.getId(), detail.getStringExtra("VEHICLE_ID"));
        assertEquals(v.getAddress(), new Gson().fromJson(detail.getStringExtra("VEHICLE_OBJ"), VehicleItemInfo.class).getAddress());
        // The angle passed on must be the one the marker was drawn with. -1 is the default when
        // the extra is missing.
        assertEquals(Float.parseFloat(rotation.group(1)), detail.getFloatExtra("VEHICLE_ICON_ANGLE", -1), 0.001);
    }

    /** A tapped car stays at its step of the log; the tab's view made anew keeps the map working. */
    @Test
    public void tappedCarKeepsItsStepAndNewViewKeepsMap() {
        open();
        Set<LatLng> before = cars().stream().map(Marker::getPosition).collect(Collectors.toSet());
        // Two seconds lets some cars step along their logs.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Picks a car that has moved, so the tap lands on a car that is away from its first point.
        LatLng stepped = cars().stream().map(Marker::getPosition).filter(p -> !before.contains(p)).findFirst().get();
        assertTrue(map.clickMarker(carAt(stepped)));
        // The tapped car must still be at the same point after the tap.
        carAt(stepped);
        Fragment tab = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof TrackingFragment).findFirst().get();
        // Detaching and attaching rebuilds the fragment's view while keeping the fragment itself.
        main.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(tab).commitNow();
        // Search must still filter the map after the view is rebuilt.
        search("lD");
        assertEquals(1, cars().size());
    }

    @Test
    public void clusterTapMapTypeFocusMeAndReload() {
        open();
        // At zoom 5 the cars are drawn as clusters, and no single car marker remains.
        map.dragCamera(CameraUpdateFactory.zoomTo(5));
        assertEquals(0, cars().size());
        List<Marker> clusters = map.getMarkers();
        // Removing the device marker leaves only cluster markers. Exactly one cluster must hold
        // all eight cars.
        clusters.removeAll(markers("drawable/ic_marker_me"));
        assertEquals(1, clusters.size());
        // Tapping the cluster zooms in until every car is a separate marker on screen.
        assertTrue(map.clickMarker(clusters.get(0)));
        waitUntil(() -> cars().size() == 8);
        assertAllCarsOnScreen();

        // The map type button switches between satellite and normal.
        click(R.id.map_type);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        click(R.id.map_type);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        click(R.id.focus_me);
        // With no saved device location, both the camera, at zoom 4.8, and the device marker land
        // on this fixed point.
        assertCamera(new LatLng(21.028511, 105.804817), 4.8f);
        assertEquals(new LatLng(21.028511, 105.804817), markers("drawable/ic_marker_me").get(0).getPosition());

        // Seconds at the moment of the click. The reload must bring a vehicle time at or after it.
        long clicked = System.currentTimeMillis() / 1000;
        click(R.id.btn_reload);
        waitUntil(() -> vehicle("29C-123.45").getTime() >= clicked);
    }
}
