/*
 * Shows one vehicle's detail record in a fixed set of text views and keeps it current by polling
 * repeatedly. The vehicle id comes from the hosting VehicleDetailActivity. refreshData sends the
 * request and schedules itself again on a Handler. onSuccess parses the JSON reply into a
 * VehicleDetailInfo, and setDetailInfo shows it on the UI thread. onCreateView starts the polling
 * through getVehicleDetailInfo, and onDestroyView stops it, so the loop runs only while the view
 * exists.
 */
package com.drabeza.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.drabeza.R;
import com.drabeza.model.VehicleDetailInfo;
import com.drabeza.network.ClientRequest;
import com.drabeza.network.RequestManager;
import com.drabeza.ui.VehicleDetailActivity;
import com.drabeza.utils.EposiLog;
import com.drabeza.utils.Utils;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class InfomationFragment extends Fragment implements ClientRequest.IOkHttpObserver {

    private Context context;
    private Activity activity;
    private View view;
    private TextView id, driver, phone, transport_type, payload, stop_count, stop_time,
            day_driver, km, continue_drive_time, continue_drive_count, speed_limit, over_count,
            start_date, end_date, driverLicense;

    private RequestManager requestManager;
    /**
     * Set in onCreateView from the host activity; refreshData sends it with every request.
     */
    private String vehicleId;
    /**
     * Latest record from the server; setView reads only this field.
     */
    private VehicleDetailInfo detailInfo;
    private Handler handler;
    // polls vehicle info every 15 seconds
    private Runnable refreshData = new Runnable() {
        @Override
        public void run() {
            requestManager.getVehicleInfo(vehicleId);
            // Because each run schedules the next one at its end, the loop keeps going until
            // removeCallbacks stops it.
            handler.postDelayed(refreshData, 15000L);
        }
    };

    public InfomationFragment() {
    }

    public static InfomationFragment newInstance() {
        InfomationFragment fragment = new InfomationFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built with the no-argument constructor on the thread that runs onCreate, so refreshData
        // runs on that thread's looper.
        handler = new Handler();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = getActivity();
        requestManager = new RequestManager(context, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view != null) {
            // onDestroyView stopped the polling; the cached view starts it again
            getVehicleDetailInfo();
            return view;
        }
        view = inflater.inflate(R.layout.fragment_info, container, false);
        ImageView iconBack = view.findViewById(R.id.ic_back);
        iconBack.setOnClickListener(v -> {
            // Back closes the whole host activity, not only this fragment.
            activity.finish();
        });
        initView();

        // The host must be a VehicleDetailActivity, or this cast throws ClassCastException.
        vehicleId = ((VehicleDetailActivity) activity).getVehicleId();

        getVehicleDetailInfo();
        return view;
    }

    private void initView() {
        id  = view.findViewById(R.id.vehicle_id);
        driver  = view.findViewById(R.id.driver);
        phone  = view.findViewById(R.id.phone);
        transport_type  = view.findViewById(R.id.transport_type);
        payload  = view.findViewById(R.id.payload);
        stop_count  = view.findViewById(R.id.stop_count);
        stop_time  = view.findViewById(R.id.time_count);
        day_driver  = view.findViewById(R.id.daily_driver);
        km  = view.findViewById(R.id.daily_km);
        continue_drive_time  = view.findViewById(R.id.time_continouslly);
        continue_drive_count  = view.findViewById(R.id.time_4h);
        speed_limit  = view.findViewById(R.id.speed_limit);
        over_count  = view.findViewById(R.id.over_count);
        start_date  = view.findViewById(R.id.date_start);
        end_date  = view.findViewById(R.id.date_end);
        driverLicense = view.findViewById(R.id.driverLicense);
    }

    private void setView() {
        id.setText(detailInfo.getId());
        driver.setText(detailInfo.getDriverName());
        driverLicense.setText(detailInfo.getLicenseKey());
        phone.setText(detailInfo.getDriverPhone());

        transport_type.setText(detailInfo.getTransportType());
        // Adding an empty string first turns each number into a String before setText receives it.
        payload.setText("" + detailInfo.getSeatsOrWeight());
        stop_count.setText("" + detailInfo.getStopCount());
        // intValue drops any fraction, and the result is multiplied by 1000, so a value of 90
        // reaches Utils.calculateTime as 90000.
        String timeStopDuration = Utils.calculateTime(detailInfo.getTotalStopDuration().intValue() * 1000);
        stop_time.setText(timeStopDuration);

        String timeWork = Utils.calculateTime(detailInfo.getTotalTimeToday().intValue() * 1000);
        day_driver.setText(timeWork);

        // Exactly zero shows as 0 km; any other value is formatted with two decimals in the
        // default locale, so 3.5 becomes 3.50 km.
        String distance = detailInfo.getTotalkmToday().floatValue() == 0.0F ? "0 km" :
            String.format("%.2f", detailInfo.getTotalkmToday()) + " km";
        km.setText(distance);
        String tripDuration = Utils.calculateTime(detailInfo.getTripDuration().intValue() * 1000);
        continue_drive_time.setText(tripDuration);
        continue_drive_count.setText("" + detailInfo.getOvertime4hCount());

        // The limit is appended as it is, so a value of 60 shows as 60 km/h.
        speed_limit.setText(detailInfo.getSpeedLimit()+" km/h");
        over_count.setText("" + detailInfo.getOverSpeedCount());

        // Dates are read as epoch milliseconds and formatted as day/month/year in the default time
        // zone; a missing date leaves the field blank.
        String dateStart = detailInfo.getDateStart() == null ? "" : new SimpleDateFormat("dd/MM/yyyy").format(new Date(detailInfo.getDateStart()));
        String dateEnd = detailInfo.getDateEnd() == null ? "" : new SimpleDateFormat("dd/MM/yyyy").format(new Date(detailInfo.getDateEnd()));
        start_date.setText(dateStart);
        end_date.setText(dateEnd);
    }


    @Override
    public void onDestroyView() {
        // Stops the polling loop before the view goes away, so no further requests are scheduled.
        handler.removeCallbacks(refreshData);
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                // Removes every child of the parent container; view stays cached, so the next
                // onCreateView reuses it.
                parent.removeAllViews();
            }
        }
        super.onDestroyView();
    }


    private void getVehicleDetailInfo() {
        // Removing first keeps a single loop; calling this twice would otherwise leave two chains,
        // each scheduling itself again.
        handler.removeCallbacks(refreshData);
        // post runs the first request at once rather than after a delay.
        handler.post(refreshData);

    }

    public void setDetailInfo(VehicleDetailInfo detailInfo) {
        this.detailInfo = detailInfo;
        // Drawing is posted to the UI thread, so callers on any thread can use this method.
        this.activity.runOnUiThread(() -> {
            setView();
        });

    }

    @Override
    public void onSuccess(String result, String type) {
        // Only vehicle-info responses are handled; any other type is ignored.
        if (type.equals("JSON_TYPE_VEHICLE_INFO")) {
            try {
                String healString = result;
                // the response may arrive without its closing brace
                if (!healString.endsWith("}")) healString += "}";
                JSONObject jObject = new JSONObject(healString);
                // A missing status counts as failure, and a success reply without data changes
                // nothing.
                String status = jObject.has("status") ? jObject.getString("status") : "";
                if (status.equals("success")) {
                    if (jObject.has("data")) {
                        // Gson maps the data object onto VehicleDetailInfo, and the result
                        // replaces the previous record.
                        setDetailInfo(new Gson().fromJson(jObject.getJSONObject("data").toString(), VehicleDetailInfo.class));
                    }
                } else {
                    EposiLog.LogE("DetailActivity", "get vehicle info failed");
                }

            } catch (JSONException e) {
                // A reply that cannot be parsed is printed and skipped, and the next poll tries
                // again.
                e.printStackTrace();
            }
        }
    }

    /**
     * Failures are ignored; polling goes on because refreshData schedules itself again whatever
     * the response.
     */
    @Override
    public void onFailed(String result) {

    }
}
