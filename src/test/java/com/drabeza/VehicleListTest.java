/*
 * Robolectric tests for the vehicle list. The first starts MainActivity and waits until a payload
 * is stored in shared preferences under PREF_DATA_KEY. It decodes the payload's first eight
 * entries with Gson and checks each of the four tab pages, row by row, against them, then checks
 * the intent a row tap starts. The second binds VehicleItemAdapter rows built from hand-written
 * JSON to see which status text and icon each mix of speed, limit, i0 and timestamps picks. It
 * then passes the same list to VehicleFragment.setData and checks the per-tab counts.
 */
package com.drabeza;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.drabeza.model.VehicleItemInfo;
import com.drabeza.ui.MainActivity;
import com.drabeza.ui.VehicleDetailActivity;
import com.drabeza.ui.adapter.VehicleItemAdapter;
import com.drabeza.ui.fragment.VehicleFragment;
import com.drabeza.utils.SharePreferenceHelper;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The vehicle list: its four pages, the rows, the status rules. */
@Config(qualifiers = "h4000dp")
public class VehicleListTest extends ServerTestBase {
    private static final Gson GSON = new Gson();
    private static final int RUN = R.string.vehicle_running, ONLINE = R.drawable.ic_car_online;

    /**
     * Assumes the id names a TextView inside row; an id that is not found gives a
     * NullPointerException.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void assertStatus(View row, int status, int icon) {
        assertEquals(row.getContext().getString(status), text(row, R.id.txtVehicleStatus));
        // The icon is checked by the resource id Robolectric's shadow records for the drawable,
        // not by its pixels.
        assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.imageVehicleStatus)).getDrawable()).getCreatedFromResId());
    }

    /** Vehicle tab: pages hold the right vehicles, rows show their fields, a tap opens the detail. */
    @Test
    public void pagesRowsAndTap() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The empty default means nothing has been stored yet, so the wait ends once the activity
        // has saved its fetched payload.
        waitUntil(() -> !SharePreferenceHelper.getSharedPreferenceString(app, "PREF_DATA_KEY", "").isEmpty());
        JSONArray data = new JSONObject(SharePreferenceHelper.getSharedPreferenceString(app, "PREF_DATA_KEY", "")).getJSONArray("data");
        // Only the first eight entries are read, so the payload must hold at least eight.
        VehicleItemInfo[] saved = new VehicleItemInfo[8];
        for (int k = 0; k < 8; k++) {
            saved[k] = GSON.fromJson(data.get(k).toString(), VehicleItemInfo.class);
        }
        main.findViewById(R.id.vehicle).performClick();
        // These three arrays are indexed by entry position k: the expected id, status text and
        // icon of saved[k].
        String[] ids = {"29C-123.45", "30A-567.89", "29B-246.80", "30E-135.79", "29H-864.20", "30F-112.23", "29LD-015.67", "30G-789.01"};
        int[] status = {RUN, RUN, R.string.vehicle_overspeed, R.string.vehicle_pause, R.string.vehicle_stop,
                R.string.vehicle_lost_gps, R.string.vehicle_missing, RUN};
        int[] icons = {ONLINE, ONLINE, R.drawable.ic_car_running_over, R.drawable.ic_car_stop_running,
                R.drawable.ic_car_stop, R.drawable.ic_car_gps, R.drawable.ic_car_offline, ONLINE};
        // Each string lists, as digits and in row order, the entries expected on that page; for
        // example "345" puts entries 3, 4 and 5 on the stop page. One digit per entry limits this
        // to ten entries.
        String[] pages = {"01234567", "0127", "345", "6"};
        String[] names = {"Tất cả", "Đang chạy", "Dừng", "Mất tín hiệu"};
        int[] tabs = {R.id.tab_all, R.id.tab_run, R.id.tab_stop, R.id.tab_off};
        int[] counts = {R.id.txt_all, R.id.txt_run, R.id.txt_stop, R.id.txt_off};
        ViewPager pager = main.findViewById(R.id.viewpager_vehicle);
        // Pages are walked from last to first, so the row tap made on page 0 comes after every
        // page has been checked.
        for (int p = 3; p >= 0; p--) {
            main.findViewById(tabs[p]).performClick();
            // Runs the main-looper tasks due within 500 ms of simulated time before the page is
            // read.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            // The tab label is name plus count, such as "Dừng (3)" for the three entries of "345".
            assertEquals(names[p] + " (" + pages[p].length() + ")", text(pager.getRootView(), counts[p]));
            ViewGroup list = null;
            for (int i = 0; i < pager.getChildCount(); i++) {
                // Page p sits at left offset p times the pager width, so the visible page is found
                // by its position rather than by child order. If no child matches, list stays null
                // and the next assert throws.
                if (pager.getChildAt(i).getLeft() == p * pager.getWidth()) {
                    list = pager.getChildAt(i).findViewById(R.id.recycle_view);
                }
            }
            assertEquals(pages[p].length(), list.getChildCount());
            for (int r = 0; r < list.getChildCount(); r++) {
                // Turns the digit into an index; for example '3' - '0' is 3.
                int k = pages[p].charAt(r) - '0';
                VehicleItemInfo v = saved[k];
                View row = list.getChildAt(r);
                assertEquals(ids[k] + " - " + v.getSpeed() + " km/h", text(row, R.id.txtVehicleId));
                assertStatus(row, status[k], icons[k]);
                assertEquals(String.format(main.getString(R.string.km_in_day), v.getTotalKmToday()), text(row, R.id.txtVehicleType));
                assertEquals(main.getString(R.string.f1_fm1, v.getF1(), v.getFm1()), text(row, R.id.txtGas));
                assertEquals(v.getActivity(), text(row, R.id.txtTimeStop));
                // time is in seconds, hence the times 1000. The format uses the default time zone,
                // as the row should.
                assertEquals(new SimpleDateFormat("HH:mm dd/MM/yyyy").format(new Date(v.getTime() * 1000)), text(row, R.id.txtVehicleTime));
                assertEquals(v.getAddress(), text(row, R.id.txtVehicleAddress));
            }
            if (p == 0) {
                // The third row of the all page is entry 2, "29B-246.80", which the intent checks
                // below expect.
                list.getChildAt(2).findViewById(R.id.item).performClick();
            }
        }
        Intent next = nextStarted(main);
        assertEquals(VehicleDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ids[2], next.getStringExtra("VEHICLE_ID"));
        // The extra must equal Gson's own serialisation of the saved entry, field for field.
        assertEquals(GSON.toJson(saved[2]), next.getStringExtra("VEHICLE_OBJ"));
    }

    /** Row status priority and edge cases, and the split of VehicleFragment.setData. */
    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void statusRulesAndSplit() {
        // All times are in seconds. old is four hours back and late is 2 h 59 min back, just
        // inside three hours.
        long now = System.currentTimeMillis() / 1000, old = now - 4 * 3600, late = now - 3 * 3600 + 60;
        // Columns are speed, speedLimit, i0, time and timeGPS. For example, 70 over a limit of 60
        // expects overspeed, i0 of 0 expects stop, timeGPS lagging time by 60 s expects lost GPS,
        // and old expects missing.
        long[][] cases = {{3, 60, 1, now, now}, {70, 60, 1, now, now}, {2, 0, 1, now, now}, {2, 60, 0, now, now},
                {2, 0, 5, now, now}, {40, 60, 1, now, now - 60}, {40, 60, 1, old, old - 60}, {40, 60, 1, late, late}};
        int[] status = {RUN, R.string.vehicle_overspeed, R.string.vehicle_pause, R.string.vehicle_stop, RUN,
                R.string.vehicle_lost_gps, R.string.vehicle_missing, RUN};
        int[] icons = {ONLINE, R.drawable.ic_car_running_over, R.drawable.ic_car_stop_running, R.drawable.ic_car_stop,
                ONLINE, R.drawable.ic_car_gps, R.drawable.ic_car_offline, ONLINE};
        List<VehicleItemInfo> list = new ArrayList<>();
        for (long[] c : cases) {
            // Unquoted keys and single quotes work because Gson's fromJson(String) reads
            // leniently.
            list.add(GSON.fromJson(String.format("{id:'X',speed:%d,speedLimit:%d,i0:%d,time:%d,timeGPS:%d}",
                    c[0], c[1], c[2], c[3], c[4]), VehicleItemInfo.class));
        }
        RecyclerView.Adapter adapter = new VehicleItemAdapter(app, list);
        for (int i = 0; i < cases.length; i++) {
            // Each case binds a fresh holder under a bare FrameLayout parent with view type 0.
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(app), 0);
            adapter.onBindViewHolder(holder, i);
            assertStatus(holder.itemView, status[i], icons[i]);
        }
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        VehicleFragment fragment = VehicleFragment.newInstance();
        // commitNow makes the fragment's view exist before setData needs it.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.setData(list);
        View v = fragment.getView();
        // Running counts cases 0, 1, 4 and 7, so overspeed counts as running. Stop counts 2, 3 and
        // 5, so pause and lost GPS count as stopped. Off counts only the missing case 6, matching
        // the pages "0127", "345" and "6" in the first test.
        assertEquals("Đang chạy (4) Dừng (3) Mất tín hiệu (1)",
                text(v, R.id.txt_run) + " " + text(v, R.id.txt_stop) + " " + text(v, R.id.txt_off));
    }
}
