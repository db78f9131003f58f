/*
 * Four lists hold the vehicles: all of them, and the three groups that setData sorts them into.
 * showData rebuilds the pager adapter from the lists, rewrites the four tab counts and keeps the
 * page that was showing. selectPage moves the pager and colours the tabs. The inflated view is
 * kept for the life of the fragment and returned again by onCreateView. The callback reaches the
 * pager only through an adapter built after setCallback, so it should be set before the view is
 * created or before data arrives.
 */
package com.drabeza.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.drabeza.R;
import com.drabeza.listener.RefreshListener;
import com.drabeza.model.VehicleItemInfo;
import com.drabeza.ui.adapter.VehiclePagerAdapter;
import com.drabeza.view.CustomViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * The vehicle list tab: four pages (all, running, stopped, off) behind a row of tabs with counts.
 */
public class VehicleFragment extends Fragment implements View.OnClickListener {
    /**
     * The context is set in onAttach and used when showData builds the adapter.
     */
    private Context context;
    private View view;
    private CustomViewPager viewPager;
    private TextView txtAll, txtRun, txtStop, txtOff;
    private VehiclePagerAdapter vehiclePagerAdapter;
    private RefreshListener callback;

    /**
     * The lists start out empty, so a view created before any setData shows four empty pages with
     * counts of 0.
     */
    private List<VehicleItemInfo> listAll = new ArrayList<>();
    private List<VehicleItemInfo> listRun = new ArrayList<>();
    private List<VehicleItemInfo> listStop = new ArrayList<>();
    private List<VehicleItemInfo> listOff = new ArrayList<>();

    public VehicleFragment() {
    }

    public static VehicleFragment newInstance() {
        VehicleFragment fragment = new VehicleFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the view built the first time keeps the pager and counts when the fragment's
        // view is destroyed and recreated.
        if (view != null) {
            return view;
        }
        view = inflater.inflate(R.layout.fragment_vehicle, container, false);
        viewPager = view.findViewById(R.id.viewpager_vehicle);
        txtAll = view.findViewById(R.id.txt_all);
        txtRun = view.findViewById(R.id.txt_run);
        txtStop = view.findViewById(R.id.txt_stop);
        txtOff = view.findViewById(R.id.txt_off);
        LinearLayout tabAll = view.findViewById(R.id.tab_all);
        LinearLayout tabRun = view.findViewById(R.id.tab_run);
        LinearLayout tabStop = view.findViewById(R.id.tab_stop);
        LinearLayout tabOff = view.findViewById(R.id.tab_off);
        tabAll.setOnClickListener(this);
        tabRun.setOnClickListener(this);
        tabStop.setOnClickListener(this);
        tabOff.setOnClickListener(this);
        showData();
        return view;
    }

    @Override
    public void onDestroyView() {
        if (view != null) {
            // A view that still has a parent cannot be added to another container. Clearing the
            // parent lets the kept view be returned again from onCreateView.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeAllViews();
            }
        }
        super.onDestroyView();
    }

    /**
     * The callback is read only when showData builds a new adapter; an adapter that already exists
     * keeps the earlier value.
     */
    public void setCallback(RefreshListener callback) {
        this.callback = callback;
    }

    /**
     * Splits the list as the rows show it: off when the newest report is over 3 h old, else
     * running at 3 km/h or more, else stopped.
     */
    public void setData(List<VehicleItemInfo> vehicleItemInfos) {
        // listAll is a copy, and the other three lists are rebuilt from scratch, so later changes
        // to the caller's list do not show here.
        listAll = new ArrayList<>(vehicleItemInfos);
        listRun = new ArrayList<>();
        listStop = new ArrayList<>();
        listOff = new ArrayList<>();
        for (VehicleItemInfo vehicleItemInfo : vehicleItemInfos) {
            // time is in seconds, so it is scaled to milliseconds first. A report 3 h 1 min old is
            // off even at 60 km/h. A report 2 h old is running at 3 km/h and stopped at 2 km/h.
            if ((System.currentTimeMillis() - vehicleItemInfo.getTime() * 1000L) > 10800000L) {
                listOff.add(vehicleItemInfo);
            } else if (vehicleItemInfo.getSpeed() >= 3) {
                listRun.add(vehicleItemInfo);
            } else {
                listStop.add(vehicleItemInfo);
            }
        }
        // Before the view exists the lists are only stored; the showData call in onCreateView
        // shows them later.
        if (view != null) {
            showData();
        }
    }

    public void setRefreshing(boolean refreshing) {
        // The adapter is null until the first showData, and until then a refreshing state is
        // dropped.
        if (vehiclePagerAdapter != null) {
            vehiclePagerAdapter.setRefreshing(refreshing);
        }
    }

    private void showData() {
        // The current page is read before the adapter is swapped, and selectPage restores it
        // afterwards, so the user stays on the same tab after new data.
        int page = viewPager.getCurrentItem();
        vehiclePagerAdapter = new VehiclePagerAdapter(context, callback, listAll, listRun, listStop, listOff);
        viewPager.setAdapter(vehiclePagerAdapter);
        // With twelve vehicles the first tab reads the tab_all string followed by " (12)".
        txtAll.setText(getString(R.string.tab_all) + " (" + listAll.size() + ")");
        txtRun.setText(getString(R.string.tab_run) + " (" + listRun.size() + ")");
        txtStop.setText(getString(R.string.tab_stop) + " (" + listStop.size() + ")");
        txtOff.setText(getString(R.string.tab_off) + " (" + listOff.size() + ")");
        selectPage(page);
    }

    private void selectPage(int page) {
        viewPager.setCurrentItem(page);
        // The array order is the page index from 0 to 3 that onClick uses.
        TextView[] tabs = {txtAll, txtRun, txtStop, txtOff};
        for (int i = 0; i < tabs.length; i++) {
            // Only the tab at the page index turns blue; the other three are gray.
            tabs[i].setTextColor(getResources().getColor(i == page ? R.color.colorBlue : R.color.coloGray));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_all:
                selectPage(0);
                break;
            case R.id.tab_run:
                selectPage(1);
                break;
            case R.id.tab_stop:
                selectPage(2);
                break;
            case R.id.tab_off:
                selectPage(3);
                break;
        }
    }
}
