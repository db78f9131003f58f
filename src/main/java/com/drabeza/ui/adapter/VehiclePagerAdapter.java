/*
 * Provides four pages of vehicle lists, built from the lists passed as vehicleItemInfos, listRun,
 * listStop and listOff, in that order. instantiateItem gives each page its own RecyclerView and a
 * VehicleItemAdapter filled with a copy of the matching list. Pages are plain views, so
 * isViewFromObject compares the view with the returned object and destroyItem removes it. The
 * vehicleItemAdapter and swipeRefreshLayout fields are overwritten by each page created, so
 * setRefreshing reaches only the most recently instantiated page.
 */
package com.drabeza.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.drabeza.R;
import com.drabeza.listener.RefreshListener;
import com.drabeza.model.VehicleItemInfo;
import com.drabeza.view.CustomSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class VehiclePagerAdapter extends PagerAdapter {
    private Context context;
    private List<VehicleItemInfo> vehicleItemInfos, listRun, listStop, listOff;
    private VehicleItemAdapter vehicleItemAdapter;
    private CustomSwipeRefreshLayout swipeRefreshLayout;
    private RefreshListener refreshListener;

    public VehiclePagerAdapter(Context context, RefreshListener refreshListener, List<VehicleItemInfo> vehicleItemInfos, List<VehicleItemInfo> listRun, List<VehicleItemInfo> listStop, List<VehicleItemInfo> listOff) {
        this.context = context;
        this.refreshListener = refreshListener;
        this.vehicleItemInfos = vehicleItemInfos;
        this.listRun = listRun;
        this.listStop = listStop;
        this.listOff = listOff;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key object, so equality with the
        // view identifies the page.
        return view.equals(object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_vehicle_layout, container, false);
        RecyclerView vehicleItemListView = view.findViewById(R.id.recycle_view);
        vehicleItemListView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        // Position 3, and any other value, falls to listOff. Each adapter copies its list through
        // updateData, so later changes to the caller's lists reach a page only when it is
        // instantiated again.
        if (position == 0) {
            vehicleItemAdapter = new VehicleItemAdapter(context, new ArrayList<>());
            vehicleItemAdapter.updateData(vehicleItemInfos);
        } else if (position == 1) {
            vehicleItemAdapter = new VehicleItemAdapter(context, new ArrayList<>());
            vehicleItemAdapter.updateData(listRun);
        } else if (position == 2) {
            vehicleItemAdapter = new VehicleItemAdapter(context, new ArrayList<>());
            vehicleItemAdapter.updateData(listStop);
        } else {
            vehicleItemAdapter = new VehicleItemAdapter(context, new ArrayList<>());
            vehicleItemAdapter.updateData(listOff);
        }

        vehicleItemListView.setAdapter(vehicleItemAdapter);
        swipeRefreshLayout = view.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setRefreshing(false);
        // With swiping disabled, the refresh listener below fires only if something enables the
        // layout again; setRefreshing can still show the spinner.
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setOnRefreshListener(() -> refreshListener.onRefresh());

        container.addView(view);
        return view;
    }

    @Override
    public int getCount() {
        return 4;
    }

    public void setRefreshing(boolean refreshing) {
        // The field is null until the pager has created at least one page. Posting defers the
        // change to that view's message queue, so it runs on the UI thread.
        if (swipeRefreshLayout == null) return;
        swipeRefreshLayout.post(() -> swipeRefreshLayout.setRefreshing(refreshing));
    }
}
