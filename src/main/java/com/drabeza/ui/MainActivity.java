/*
 * Runs the app's three-tab main screen and keeps its vehicle list current. A self-rescheduling
 * runnable asks ClientRequest for the vehicle list every 30 seconds while the activity is resumed.
 * Each reply comes back through onSuccess, is parsed into the shared vehicleItemInfos list, and is
 * handed to the tracking and vehicle fragments. The raw reply is also cached in shared
 * preferences, so setUpData can show the cached list before the next reply arrives. A fused
 * location callback keeps writing the device's latest latitude and longitude to preferences.
 * Bottom-tab clicks switch pages and restyle the tab icons and labels.
 */
package com.drabeza.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.drabeza.R;
import com.drabeza.listener.RefreshListener;
import com.drabeza.model.VehicleItemInfo;
import com.drabeza.network.ClientRequest;
import com.drabeza.ui.fragment.AccountFragment;
import com.drabeza.ui.fragment.TrackingFragment;
import com.drabeza.ui.fragment.VehicleFragment;
import com.drabeza.utils.EposiLog;
import com.drabeza.utils.SharePreferenceHelper;
import com.drabeza.utils.Utils;
import com.drabeza.view.CustomViewPager;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, RefreshListener, ClientRequest.IOkHttpObserver {
    /**
     * Request code passed to requestPermissions and checked again in onRequestPermissionsResult,
     * so the two must match.
     */
    public static final int REQUEST_ID_ACCESS_COURSE_FINE_LOCATION = 100;
    private LinearLayout tracking, vehicle, account, layoutBot;
    private TrackingFragment trackingFragment;
    private VehicleFragment vehicleFragment;
    private AccountFragment accountFragment;
    private CustomViewPager viewPager;
    private ImageView imgMonitor, imgVehicle, imgAccount;
    private TextView txtMonitor, txtVehicle, txtAccount;
    // Made with the activity: a restored TrackingFragment calls setUpData during super.onCreate.
    private Handler handler = new Handler();
    private Animation slide_down, slide_up;
    /**
     * Assigned in onCreate and read by refreshData; getData only posts the runnable, so it runs
     * after onCreate has set this.
     */
    private ClientRequest.IOkHttpObserver observer;
    /**
     * One list instance, cleared and refilled in place on each update and passed to both
     * fragments.
     */
    private List<VehicleItemInfo> vehicleItemInfos = new ArrayList<>();
    private FusedLocationProviderClient fusedLocationProviderClient;

    /**
     * Each run shows the refresh indicator, sends one request, and schedules itself again 30000 ms
     * later, so one post starts a chain that repeats until removeCallbacks stops it.
     */
    private Runnable refreshData = new Runnable() {
        @Override
        public void run() {
            Log.d("TAG", "refreshData Main");
            vehicleFragment.setRefreshing(true);
            new ClientRequest(MainActivity.this, observer).getAllVehicle("https://tracking-server.example/rest/api/v2/vehicle/logRecent");
            handler.postDelayed(this, 30000L);// reset refresh
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        observer = this;

        Typeface font = Typeface.createFromAsset(getAssets(), "SF_Pro_Display_Light.ttf");

        slide_down = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
        slide_up = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);

        viewPager = findViewById(R.id.viewpager);
        // Pages are changed from the bottom tabs in onClick, with setCurrentItem.
        viewPager.disableScroll(true);
        // The adapter reads the fragment fields only when getItem is called, so they must be set,
        // as below, before the pager first lays out.
        setupViewPager(viewPager);

        layoutBot = findViewById(R.id.layout_bot);
        tracking = findViewById(R.id.tracking);
        vehicle = findViewById(R.id.vehicle);
        account = findViewById(R.id.account);

        imgMonitor = findViewById(R.id.img_monitor);
        imgVehicle = findViewById(R.id.img_vehicle);
        imgAccount = findViewById(R.id.img_account);

        txtMonitor = findViewById(R.id.txt_monitor);
        txtVehicle = findViewById(R.id.txt_vehicle);
        txtAccount = findViewById(R.id.txt_account);

        txtMonitor.setTypeface(font);
        txtVehicle.setTypeface(font);
        txtAccount.setTypeface(font);

        tracking.setOnClickListener(this);
        vehicle.setOnClickListener(this);
        account.setOnClickListener(this);

        // After a recreation the pager restores its fragments under FragmentPagerAdapter's tags and
        // never asks getItem again, so the fields take those.
        trackingFragment = (TrackingFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
        vehicleFragment = (VehicleFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":1");
        accountFragment = (AccountFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":2");
        // No fragment was restored under its tag, so a fresh one is made; the adapter will add it
        // when the pager asks for that page.
        if (trackingFragment == null) {
            trackingFragment = TrackingFragment.newInstance();
        }

        if (vehicleFragment == null) {
            vehicleFragment = VehicleFragment.newInstance();
        }

        if (accountFragment == null) {
            accountFragment = AccountFragment.newInstance();
        }

        // Given to both restored and new fragments, so their refresh requests reach onRefresh,
        // which restarts the polling chain.
        vehicleFragment.setCallback(this);
        trackingFragment.setCallback(this);

        // Initial styling matches page 0, the tracking tab, just as the tracking branch of onClick
        // sets it.
        imgMonitor.getDrawable().setColorFilter(getResources().getColor(R.color.colorBlue), PorterDuff.Mode.SRC_ATOP);
        imgVehicle.getDrawable().setColorFilter(getResources().getColor(R.color.coloGray), PorterDuff.Mode.SRC_ATOP);
        imgAccount.getDrawable().setColorFilter(getResources().getColor(R.color.coloGray), PorterDuff.Mode.SRC_ATOP);

        txtMonitor.setTextColor(getResources().getColor(R.color.colorBlue));
        txtVehicle.setTextColor(getResources().getColor(R.color.coloGray));
        txtAccount.setTextColor(getResources().getColor(R.color.coloGray));

        txtMonitor.setTextSize(16.0F);
        txtVehicle.setTextSize(13.0F);
        txtAccount.setTextSize(13.0F);

        // May only ask for permission and return; updates then start from
        // onRequestPermissionsResult.
        startCurrentLocationUpdates();

    }

    /**
     * Shows cached data first, then fetches fresh data. With no cache it only starts the fetch.
     * Otherwise it parses the cached reply, gives the list to both fragments 1000 ms later, and
     * starts the fetch straight away.
     */
    public void setUpData(){

        String jsonData = SharePreferenceHelper.getSharedPreferenceString(MainActivity.this, "PREF_DATA_KEY", "");
        EposiLog.LogD("MainActivity", jsonData);

        if (jsonData.isEmpty()){
            getData();
        } else {
            vehicleItemInfos.clear();
            vehicleItemInfos.addAll(getVehicleItemInfos(jsonData));
            handler.postDelayed(() -> {
                trackingFragment.setData(vehicleItemInfos, true);
                vehicleFragment.setData(vehicleItemInfos);
            }, 1000);

            getData();
        }
    }

    /**
     * With three pages and an offscreen limit of 3, all three fragments stay created. A margin of
     * 0 matches the tracking tab that is selected at start.
     */
    private void setupViewPager(ViewPager viewPager) {
        viewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager()));
        viewPager.setOffscreenPageLimit(3);
        setLayoutMarginBottom(0);
    }

    /**
     * Plays the slide animation at once and changes visibility 200 ms later. Hiding is skipped
     * when the bar is already GONE, but showing always plays slide_up, even when the bar is
     * already visible.
     */
    public void setLayoutBotVisible(boolean visible) {
        if (visible) {
            layoutBot.startAnimation(slide_up);
            handler.postDelayed(() -> {
                layoutBot.setVisibility(View.VISIBLE);
            }, 200);
        } else if (layoutBot.getVisibility() != View.GONE) {
            layoutBot.startAnimation(slide_down);
            handler.postDelayed(() -> {
                layoutBot.setVisibility(View.GONE);//delay actual hide until after animation, so it's smooth
            }, 200);
        }
    }

    @Override
    protected void onResume() {
        // Restarts the polling chain each time the activity comes to the foreground; onPause
        // removes it, so requests are sent only while the activity is resumed.
        getData();
        super.onResume();
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(refreshData);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removes updates with the same callback instance that was registered. The field is then
        // cleared, so a second pass does nothing.
        if (fusedLocationProviderClient != null){
            fusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
            fusedLocationProviderClient = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Each branch shows its page without animation, colours its own icon and label blue and
        // the others gray, animates its label from 13 to 16, and sets the other labels to 13.
        switch (v.getId()) {
            case R.id.tracking:
                setLayoutMarginBottom(0);
                viewPager.setCurrentItem(0, false);
                imgMonitor.getDrawable().setColorFilter(getResources().getColor(R.color.colorBlue), PorterDuff.Mode.SRC_ATOP);
                imgVehicle.getDrawable().setColorFilter(getResources().getColor(R.color.coloGray), PorterDuff.Mode.SRC_ATOP);
                imgAccount.getDrawable().setColorFilter(getResources().getColor(R.color.coloGray), PorterDuff.Mode.SRC_ATOP);

                txtMonitor.setTextColor(getResources().getColor(R.color.colorBlue));
                txtVehicle.setTextColor(getResources().getColor(R.color.coloGray));
                txtAccount.setTextColor(getResources().getColor(R.color.coloGray));

                Utils.zoomText(txtMonitor, 13.0F, 16.0F);
                txtVehicle.setTextSize(13.0F);
                txtAccount.setTextSize(13.0F);
                break;
            case R.id.vehicle:
                // The vehicle page gets a 150 px bottom margin. The account branch leaves the
                // margin as the previous tab set it.
                setLayoutMarginBottom(150);
                viewPager.setCurrentItem(1, false);
                imgMonitor.getDrawable().setColorFilter(getResources().getColor(R.color.coloGray), PorterDuff.Mode.SRC_ATOP);
                imgVehicle.getDrawable().setColorFilter(getResources().getColor(R.color.colorBlue), PorterDuff.Mode.SRC_ATOP);
                imgAccount.getDrawable().setColorFilter(getResources().getColor(R.color.coloGray), PorterDuff.Mode.SRC_ATOP);

                txtMonitor.setTextColor(getResources().getColor(R.color.coloGray));
                txtVehicle.setTextColor(getResources().getColor(R.color.colorBlue));
                txtAccount.setTextColor(getResources().getColor(R.color.coloGray));

                Utils.zoomText(txtVehicle, 13.0F, 16.0F);
                txtMonitor.setTextSize(13.0F);
                txtAccount.setTextSize(13.0F);
                break;
            case R.id.account:
                viewPager.setCurrentItem(2, false);
                imgMonitor.getDrawable().setColorFilter(getResources().getColor(R.color.coloGray), PorterDuff.Mode.SRC_ATOP);
                imgVehicle.getDrawable().setColorFilter(getResources().getColor(R.color.coloGray), PorterDuff.Mode.SRC_ATOP);
                imgAccount.getDrawable().setColorFilter(getResources().getColor(R.color.colorBlue), PorterDuff.Mode.SRC_ATOP);

                txtMonitor.setTextColor(getResources().getColor(R.color.coloGray));
                txtVehicle.setTextColor(getResources().getColor(R.color.coloGray));
                txtAccount.setTextColor(getResources().getColor(R.color.colorBlue));

                Utils.zoomText(txtAccount, 13.0F, 16.0F);
                txtVehicle.setTextSize(13.0F);
                txtMonitor.setTextSize(13.0F);

                break;
        }

    }

    /**
     * The value is in pixels and applies only when the pager's layout params are
     * MarginLayoutParams; requestLayout makes the changed margin take effect.
     */
    private void setLayoutMarginBottom(int size) {
        if (viewPager != null && viewPager.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) viewPager.getLayoutParams()).setMargins(0, 0, 0, size);
            viewPager.requestLayout();
        }
    }

    /**
     * Removing first keeps at most one refreshData chain pending on this handler; the first
     * request is sent on the next looper pass, not inside this call.
     */
    private void getData() {
        handler.removeCallbacks(refreshData);
        handler.post(refreshData);
    }

    /**
     * Asks for high-accuracy fixes every 3000 ms. It requests permission only when both fine and
     * coarse are denied, and then asks only for fine. Results are delivered on the calling
     * thread's looper, the main one when called from onCreate or onRequestPermissionsResult.
     */
    private void startCurrentLocationUpdates() {
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(3000);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_ID_ACCESS_COURSE_FINE_LOCATION);
            return;
        }

        fusedLocationProviderClient.requestLocationUpdates(locationRequest,
                mLocationCallback, Looper.myLooper());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked; when it is granted, registration is tried again.
        if (requestCode == REQUEST_ID_ACCESS_COURSE_FINE_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCurrentLocationUpdates();
        }
    }

    /**
     * Writes the latest fix as strings under the same latitude and longitude keys that
     * StartActivity fills, so the last known position is kept in preferences.
     */
    private final LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            if (locationResult.getLastLocation() == null) return;

            Location location = locationResult.getLastLocation();
            SharePreferenceHelper.setSharedPreferenceString(MainActivity.this, "PREF_LAT_KEY", String.valueOf(location.getLatitude()));
            SharePreferenceHelper.setSharedPreferenceString(MainActivity.this, "PREF_LNG_KEY", String.valueOf(location.getLongitude()));

        }
    };

    @Override
    public void onRefresh() {
        getData();
    }

    /**
     * Stops the refresh indicator and handles only replies of type JSON_TYPE_LIST. If parsing
     * yields no items, the shared list stays empty, the fragments are not called, and the previous
     * cached reply is kept.
     */
    @Override
    public void onSuccess(String data, String type) {
        vehicleFragment.setRefreshing(false);
        if (type.equalsIgnoreCase("JSON_TYPE_LIST")) {
            try {
                vehicleItemInfos.clear();
                vehicleItemInfos.addAll(getVehicleItemInfos(data));
                if (vehicleItemInfos.size() > 0) {

                    trackingFragment.setData(vehicleItemInfos, true);
                    vehicleFragment.setData(vehicleItemInfos);

                    // Caching the raw reply lets setUpData show this list on a later start before
                    // the network answers.
                    SharePreferenceHelper.setSharedPreferenceString(getApplicationContext(), "PREF_DATA_KEY", data);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns an empty list when the status is not "success" (any case) or the JSON fails to
     * parse. Each element of "data" is turned back into a string and mapped by Gson, so
     * {"status":"success","data":[{…},{…}]} yields two VehicleItemInfo items.
     */
    private List<VehicleItemInfo> getVehicleItemInfos(String data) {
        List<VehicleItemInfo> list = new ArrayList<>();

        try {
            JSONObject rootObject;

            // A reply that ends in "]" without the closing brace gets one appended before parsing.
            if (!data.endsWith("}")){
                data += "}";
            }

            rootObject = new JSONObject(data);
            if (rootObject.has("status") && rootObject.getString("status").equalsIgnoreCase("success")){
                JSONArray jsonArray = rootObject.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    list.add(new Gson().fromJson(jsonArray.get(i).toString(), VehicleItemInfo.class));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }

    @Override
    public void onFailed(String errorMes) {
        // Only clears the indicator; refreshData re-posted itself before the request was sent, so
        // the next attempt still comes 30 s later.
        vehicleFragment.setRefreshing(false);
    }

    /**
     * Returns the activity's existing fragment fields rather than building new ones; position 0,
     * and any position that is not 1 or 2, gives the tracking fragment.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment mFragment = null;
            switch (position) {
                case 1:
                    mFragment = vehicleFragment;
                    break;
                case 2:
                    mFragment = accountFragment;
                    break;
                case 0:

                default:
                    mFragment = trackingFragment;
                    break;
            }
            return mFragment;
        }

        @Override
        public int getCount() {
            // Three pages, matching the tag suffixes 0 to 2 that onCreate looks up.
            return 3;
        }

    }

}
