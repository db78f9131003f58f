/*
 * Binds a list of VehicleItemInfo into RecyclerView rows showing id and speed, today's distance,
 * two fuel values, activity, last update time and address, plus a status label and icon derived
 * from speed, the I0 flag and timestamps. The adapter keeps its own list object: updateData
 * replaces its contents in place and redraws every row. Tapping a row serializes that item with
 * Gson and opens VehicleDetailActivity with its id and JSON.
 */
package com.drabeza.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drabeza.R;
import com.drabeza.model.VehicleItemInfo;
import com.drabeza.ui.VehicleDetailActivity;
import com.drabeza.utils.Utils;
import com.google.gson.Gson;

import java.util.List;

public class VehicleItemAdapter extends RecyclerView.Adapter<VehicleItemAdapter.ViewHolder> {
    private Context context;
    private List<VehicleItemInfo> vehicleItemInfos;
    private Typeface typefaceRegular, typefaceMedium;

    public VehicleItemAdapter(Context context, List<VehicleItemInfo> vehicleItemInfos) {
        this.context = context;
        this.vehicleItemInfos = vehicleItemInfos;
        // Fonts are loaded from assets once per adapter rather than once per bound row.
        typefaceRegular = Typeface.createFromAsset(context.getAssets(), "SF_Pro_Display_Regular.ttf");
        typefaceMedium = Typeface.createFromAsset(context.getAssets(), "SF_Pro_Display_Medium.ttf");
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtVehicleId, txtVehicleStatus, txtVehicleType, txtVehicleTime, txtVehicleAddress, txtGas, txtTimeStop;
        ImageView imageVehicleStatus;
        RelativeLayout item;

        public ViewHolder(View view) {
            super(view);
            item = view.findViewById(R.id.item);
            txtVehicleId = view.findViewById(R.id.txtVehicleId);
            txtVehicleStatus = view.findViewById(R.id.txtVehicleStatus);
            txtVehicleType = view.findViewById(R.id.txtVehicleType);
            txtVehicleTime = view.findViewById(R.id.txtVehicleTime);
            txtVehicleAddress = view.findViewById(R.id.txtVehicleAddress);
            txtGas = view.findViewById(R.id.txtGas);
            txtTimeStop = view.findViewById(R.id.txtTimeStop);
            imageVehicleStatus = view.findViewById(R.id.imageVehicleStatus);
        }
    }

    /**
     * newList must be a different object from the held list, because clearing first would empty
     * both before addAll copies anything.
     */
    public void updateData(List<VehicleItemInfo> newList) {
        vehicleItemInfos.clear();
        vehicleItemInfos.addAll(newList);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.vehicle_item_view, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Guards against a bind position past the current list size, where get would throw.
        if (position >= vehicleItemInfos.size()) return;
        final VehicleItemInfo vehicleItemInfo = vehicleItemInfos.get(position);
        String id = vehicleItemInfo.getId();
        int speed = vehicleItemInfo.getSpeed();
        // Rows with an empty id are hidden, so a recycled holder shows no earlier vehicle.
        if (id.isEmpty()) {
            holder.item.setVisibility(View.GONE);
            return;
        }
        holder.item.setVisibility(View.VISIBLE);

        holder.txtVehicleId.setTypeface(typefaceMedium);
        holder.txtVehicleId.setText(String.format("%s - %d km/h", id, speed));
        holder.txtVehicleType.setText(String.format(context.getResources().getString(R.string.km_in_day), vehicleItemInfo.getTotalKmToday()));
        holder.txtGas.setText(String.format(
                context.getResources().getString(R.string.f1_fm1),
                vehicleItemInfo.getF1(),
                vehicleItemInfo.getFm1()));
        holder.txtTimeStop.setText(vehicleItemInfo.getActivity());
        // The time is in seconds; multiplying by 1000L keeps the millisecond product in long
        // arithmetic.
        String lastUpdated = Utils.convertToHumanTime(vehicleItemInfo.getTime() * 1000L);
        holder.txtVehicleTime.setText(lastUpdated);
        holder.txtVehicleAddress.setText(vehicleItemInfo.getAddress());

        // Later checks override earlier ones. Running is the default. Overspeed applies when speed
        // is at least 3 and above the limit. Below 3, I0 of 1 gives pause and 0 gives stop, and
        // any other I0 keeps running. Lost GPS overrides those when time is newer than timeGPS,
        // and missing overrides everything.
        int vehicle_status = R.string.vehicle_running;
        int image_vehicle_status = R.drawable.ic_car_online;

        if (vehicleItemInfo.getSpeed() >= 3 && vehicleItemInfo.getSpeed() > vehicleItemInfo.getSpeedLimit()) {
            vehicle_status = R.string.vehicle_overspeed;
            image_vehicle_status = R.drawable.ic_car_running_over;
        }
        // Example: speed 2, I0 1, time equal to timeGPS and updated ten minutes ago gives pause;
        // the same row last updated four hours ago ends as missing.
        if (vehicleItemInfo.getSpeed() < 3) {
            if (vehicleItemInfo.getI0() == 1) {
                vehicle_status = R.string.vehicle_pause;
                image_vehicle_status = R.drawable.ic_car_stop_running;
            }
            if (vehicleItemInfo.getI0() == 0) {
                vehicle_status = R.string.vehicle_stop;
                image_vehicle_status = R.drawable.ic_car_stop;
            }
        }
        if (vehicleItemInfo.getTime() > vehicleItemInfo.getTimeGPS()) {
            vehicle_status = R.string.vehicle_lost_gps;
            image_vehicle_status = R.drawable.ic_car_gps;
        }
        // No update for more than 3 hours
        if ((System.currentTimeMillis() - vehicleItemInfo.getTime() * 1000L) > 10800000L) {
            vehicle_status = R.string.vehicle_missing;
            image_vehicle_status = R.drawable.ic_car_offline;
        }

        holder.txtVehicleStatus.setText(vehicle_status);
        holder.imageVehicleStatus.setImageResource(image_vehicle_status);

        // The listener is replaced on every bind, so a recycled holder always opens the vehicle it
        // currently shows.
        holder.item.setOnClickListener(view -> {
            String vehicleJsonObj = new Gson().toJson(vehicleItemInfo);
            Intent intent = new Intent(context, VehicleDetailActivity.class);
            intent.putExtra("VEHICLE_ID", vehicleItemInfo.getId());
            intent.putExtra("VEHICLE_OBJ", vehicleJsonObj);
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return vehicleItemInfos.size();
    }
}
