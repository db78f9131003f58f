/*
 * Shows one vehicle's details in a two-page pager driven by three tab buttons: monitor and
 * playback both show page 0 (the tracking fragment), and info shows page 1. onCreate reads the
 * vehicle id, its JSON and an icon angle from the launching intent and exposes them through
 * getters, sets up the pager, and marks the monitor tab as selected. onClick switches pages, tells
 * the tracking fragment to clear or hide its playback state, and restyles the three tabs. Choosing
 * playback opens ChosenTimeDialog with request code 99, and onActivityResult hands the chosen
 * start and end times back to the tracking fragment.
 */
package com.drabeza.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.drabeza.R;
import com.drabeza.ui.fragment.DetailTrackingFragment;
import com.drabeza.ui.fragment.InfomationFragment;
import com.drabeza.utils.EposiLog;
import com.drabeza.view.CustomViewPager;

public class VehicleDetailActivity extends AppCompatActivity implements View.OnClickListener {
    private Handler handler;
    private String vehicleId;
    private String jsonVehicle;
    private LinearLayout tracking, playback, info;
    private TextView txtMonitor, txtPlayback, txtInfo;
    /**
     * Same instance the pager's getItem returns for page 1, so the activity and the pager refer to
     * one fragment.
     */
    private InfomationFragment infomationfragment;
    private CustomViewPager viewPager;
    /**
     * Same instance getItem returns for page 0; every onClick branch calls into it directly, so it
     * must be the fragment the pager actually shows.
     */
    private DetailTrackingFragment detailTrackingFragment;
    /**
     * Defaults to 0 when the intent carries no VEHICLE_ICON_ANGLE; the list adapter's row click
     * sets no such extra, so launches from there get 0.
     */
    private float angle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        handler = new Handler();
        // After a recreation the pager restores its fragments under FragmentPagerAdapter's tags and
        // never asks getItem again, so the fields take those; otherwise they are null here.
        detailTrackingFragment = (DetailTrackingFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
        infomationfragment = (InfomationFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":1");
        // A fresh fragment is created only when none was restored under the pager tag; replacing a
        // restored one would leave the field pointing at a fragment the pager never displays.
        if (detailTrackingFragment == null) {
            detailTrackingFragment = DetailTrackingFragment.newInstance();
        }
        if (infomationfragment == null) {
            infomationfragment = InfomationFragment.newInstance();
        }
        // getStringExtra returns null when the extra is absent, so both getters can hand back
        // null.
        vehicleId = getIntent().getStringExtra("VEHICLE_ID");
        jsonVehicle = getIntent().getStringExtra("VEHICLE_OBJ");
        angle = getIntent().getFloatExtra("VEHICLE_ICON_ANGLE", 0);
        viewPager = findViewById(R.id.viewpager);
        tracking =  findViewById(R.id.tracking);
        playback =  findViewById(R.id.playback);
        info =  findViewById(R.id.info);
        txtMonitor = findViewById(R.id.txt_monitor);
        txtPlayback = findViewById(R.id.txt_playback);
        txtInfo = findViewById(R.id.txt_info);

        tracking.setOnClickListener(this);
        playback.setOnClickListener(this);
        info.setOnClickListener(this);

        // The adapter must exist before any setCurrentItem call in onClick, which is why the pager
        // is set up here in onCreate.
        setupViewPager(viewPager);
        // This starting state matches the tracking branch of onClick; onClick changes only
        // backgrounds and text colors, while setSelected is set just here.
        tracking.setSelected(true);
        info.setSelected(false);
        playback.setSelected(false);
        tracking.setBackground(getResources().getDrawable(R.drawable.button_selected));
        playback.setBackground(getResources().getDrawable(R.drawable.button_unselected));
        info.setBackground(getResources().getDrawable(R.drawable.button_unselected));

        txtMonitor.setTextColor(getResources().getColor(R.color.coloWhite));
        txtPlayback.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        txtInfo.setTextColor(getResources().getColor(R.color.colorPrimaryDark));

    }

    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // With only two pages, a limit of 2 keeps both fragments attached, so the tracking
        // fragment stays alive while the info page is showing.
        viewPager.setOffscreenPageLimit(2);
    }

    // ------------------------------------------------------------------------------------
    /*VIEW PAGER ADAPTER                                                                  */
    // ------------------------------------------------------------------------------------
    class ViewPagerAdapter extends FragmentPagerAdapter {
        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // getCount is 2, so only positions 0 and 1 are requested; the default branch never
            // returns for a valid position.
            switch (position) {
                case 0:
                    return detailTrackingFragment;
                case 1:
                    return infomationfragment;
                default:
                    return detailTrackingFragment;
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

    }

    public String getVehicleId() {
        return vehicleId;
    }

    public String getJsonVehicle() {
        return jsonVehicle;
    }

    public float getAngle() {
        return angle;
    }

    @Override
    public void onClick(View v) {
        // Each branch gives the chosen tab the selected background and white text and gives the
        // other two the unselected background and dark text.
        switch (v.getId()) {
            case R.id.tracking:
                // Playback output is cleared and stopped before the pager returns to page 0, so
                // the live detail view is not shown over a leftover route or stop markers.
                detailTrackingFragment.setLayoutControlMediaVisible(false);
                detailTrackingFragment.clearPolyline();
                detailTrackingFragment.clearStopMarker();
                detailTrackingFragment.stopPlayback();
                viewPager.setCurrentItem(0, false);
                detailTrackingFragment.setDetailViewVisible(true);
                tracking.setBackground(getResources().getDrawable(R.drawable.button_selected));
                playback.setBackground(getResources().getDrawable(R.drawable.button_unselected));
                info.setBackground(getResources().getDrawable(R.drawable.button_unselected));

                txtMonitor.setTextColor(getResources().getColor(R.color.coloWhite));
                txtPlayback.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                txtInfo.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                break;
            // Playback reuses page 0 with the detail view hidden; nothing is drawn yet, because
            // the time range only arrives later through onActivityResult.
            case R.id.playback:
                detailTrackingFragment.hideInfoWindow();
                viewPager.setCurrentItem(0,false);
                detailTrackingFragment.setDetailViewVisible(false);
                tracking.setBackground(getResources().getDrawable(R.drawable.button_unselected));
                playback.setBackground(getResources().getDrawable(R.drawable.button_selected));
                info.setBackground(getResources().getDrawable(R.drawable.button_unselected));

                txtMonitor.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                txtPlayback.setTextColor(getResources().getColor(R.color.coloWhite));
                txtInfo.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                startChosenTimeDialog();
                break;
            case R.id.info:
                detailTrackingFragment.setLayoutControlMediaVisible(false);
                detailTrackingFragment.clearPolyline();
                detailTrackingFragment.clearStopMarker();
                detailTrackingFragment.stopPlayback();
                // Clears the same playback state as the tracking branch, then moves to page 1; the
                // detail view's visibility is left as it was.
                viewPager.setCurrentItem(1, false);
                tracking.setBackground(getResources().getDrawable(R.drawable.button_unselected));
                playback.setBackground(getResources().getDrawable(R.drawable.button_unselected));
                info.setBackground(getResources().getDrawable(R.drawable.button_selected));

                txtMonitor.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                txtPlayback.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                txtInfo.setTextColor(getResources().getColor(R.color.coloWhite));
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 99 matches the request code in startChosenTimeDialog; a cancelled dialog leaves the
        // fragment's time range untouched.
        if (resultCode == RESULT_OK && requestCode == 99) {
            // getLongExtra falls back to 0 when the dialog sets no value, so the fragment may
            // receive 0 for either bound.
            long startTime = data.getLongExtra("RESULT_START_TIME", 0);
            long endTime = data.getLongExtra("RESULT_END_TIME", 0);
            detailTrackingFragment.setStartEndTime(startTime, endTime);
            EposiLog.LogD("DetailActivity","startTime = "+startTime+ ", endTime = "+endTime);
        }
    }

    private void startChosenTimeDialog() {
        Intent intentTime = new Intent(this, ChosenTimeDialog.class);
        startActivityForResult(intentTime, 99);
    }
}
