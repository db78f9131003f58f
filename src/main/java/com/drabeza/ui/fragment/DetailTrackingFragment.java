/*
 * Shows one vehicle on a Google map in two modes: live tracking and playback of a chosen time
 * range. In live mode, refreshData polls the vehicle state through RequestManager. onSuccess
 * merges the new recent-log entries, and refreshDataLogRecent then redraws the car marker, heading
 * and detail panel once per second from that log. In playback mode, the settings button opens
 * ChosenTimeDialog, and its result feeds setStartEndTime, which requests trips, tracks and stops.
 * The filtered track becomes a polyline with precomputed headings, the stops get markers, and the
 * play button animates the car segment by segment while the seek bar tracks the segment index.
 * Shared state ties the two modes together: carMarker, lat/lng, angle, isPlay/isPlayback,
 * indexArray, progressIndex and the static Constants.infoWindowMap keyed by marker. onAttach must
 * run before onCreate, and onMapReady before any marker work.
 */
package com.drabeza.ui.fragment;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.drabeza.R;
import com.drabeza.model.InfoWindow;
import com.drabeza.model.LogRecent;
import com.drabeza.model.Stop;
import com.drabeza.model.Track;
import com.drabeza.model.Trip;
import com.drabeza.model.VehicleItemInfo;
import com.drabeza.model.VehicleStateInfo;
import com.drabeza.network.ClientRequest;
import com.drabeza.network.RequestManager;
import com.drabeza.ui.ChosenTimeDialog;
import com.drabeza.ui.VehicleDetailActivity;
import com.drabeza.utils.Constants;
import com.drabeza.utils.EposiLog;
import com.drabeza.utils.SharePreferenceHelper;
import com.drabeza.utils.Utils;
import com.drabeza.view.CustomCarInfoWindow;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailTrackingFragment extends Fragment implements OnMapReadyCallback, View.OnClickListener,GoogleMap.OnMarkerClickListener, ClientRequest.IOkHttpObserver, SeekBar.OnSeekBarChangeListener, GoogleMap.OnCameraMoveListener {
    /**
     * Per-segment playback duration in milliseconds, recomputed as BASE_ANIMATION_DURATION /
     * speedLevel when the speed button is tapped. It is static, so every instance shares it, and
     * it stays at 50 until the first tap, whatever speed level is saved.
     */
    private static long ANIMATION_DURATION = 50;
    /**
     * Base segment duration. Integer division over levels 1 to 5 gives 80, 40, 26, 20 and 16 ms.
     */
    private static final long BASE_ANIMATION_DURATION = 80;
    private View view;
    private Activity activity;
    private Context context;
    private ImageView imgMapType;
    private ImageView btnSetting;
    private ImageView btnRefresh;
    private ImageView imgLocationMe;
    private TextView txtToolbar;
    private GoogleMap googleMap;
    private ImageView btnPlay;
    private SeekBar progress;
    private TextView txtPlaySpeed;
    private VehicleItemInfo vehicleItemInfo;
    private VehicleStateInfo vehicleStateInfo;

    /**
     * True means the next map-type tap switches to satellite; each tap flips it.
     */
    private boolean isShowSatellite = true;
    /**
     * Last live car position already drawn. It is the start point for the next heading calculation
     * and is advanced after each redraw.
     */
    private double lat;
    private double lng;
    // resource image
    private Bitmap vehicle_running;
    private Bitmap vehicle_stop;
    private Bitmap vehicle_overspeed;
    private Bitmap vehicle_pause;
    private Bitmap vehicle_missing;
    private Bitmap vehicle_lost_gps;
    /**
     * The single car marker. Live updates remove it and add a new one, so any infoWindowMap entry
     * must be re-keyed to the new instance.
     */
    private Marker carMarker;
    private Bitmap carBitmapIcon;
    /**
     * Timestamp of the latest vehicle data in seconds; it is multiplied by 1000 wherever it is
     * formatted.
     */
    private Long time;
    private LinearLayout layoutControlMedia;
    private TextView txtSpeed;
    private PolylineOptions polylineOptions;
    private RelativeLayout layoutSpeed;
    private TextView txtTotalKm;
    private Polyline polyline;
    /**
     * Camera target at the first camera move, used by onCameraMove as the baseline for detecting a
     * pan.
     */
    private LatLng firstLatLng;
    private ValueAnimator valueAnimator;
    private float animatedFraction;
    /**
     * Heading last applied to the car marker. A newly computed heading of 0 leaves it unchanged.
     */
    private float angle;
    private float totalKm;
    /**
     * True from a play tap until stopPlayback or the end of the track. While true, both
     * live-redraw paths (refreshDataLogRecent and addCarMarker) skip drawing.
     */
    private boolean isPlayback;
    private boolean isCameraChanged;
    /**
     * angleList[i] is the heading from trackList[i] to trackList[i + 1], so it holds one fewer
     * entry than trackList.
     */
    private List<Float> angleList = new ArrayList<>();
    private List<Trip> tripList = new ArrayList<>();
    /**
     * Track points of the playback range after filterTracks. The animation, the polyline and the
     * distance total all read this list.
     */
    private List<Track> trackList = new ArrayList<>();
    private List<Stop> stopList = new ArrayList<>();

    /**
     * Maps stop markers to their Stop data. It is filled and cleared only by addStopPointMarker.
     */
    private Map<Marker, Stop> markerStopMap = new HashMap<>();

    private TextView txtTimeDate;
    private TextView txtCarId;
    private TextView txtTime;
    private TextView txtAddress;
    private LinearLayout layoutInfo;
    /**
     * Playback speed level, cycling from 1 to 5 and persisted under PREF_PLAY_SPEED_LEVEL_KEY.
     */
    private int speedLevel;
    /**
     * Playback range as returned by ChosenTimeDialog. It is sent to the requests as decimal
     * strings and compared directly with Track.getTime in filterTracks.
     */
    private long startTime;
    private long endTime;
    /**
     * True while playback is running. Setting it false makes the running animator cancel itself on
     * its next update, which pauses the playback.
     */
    private boolean isPlay;
    private RequestManager requestManager;
    private String vehicleId;

    private LinearLayout layoutDetail;
    private Dialog dialog;
    /**
     * Created in onCreate, so it runs both refresh runnables on that thread's looper.
     */
    private Handler handler;
    /**
     * Reason of the last gesture-started camera move. Once set to REASON_GESTURE it is never
     * reset, so every later idle clears isMovingByUser.
     */
    private int idMovingByUser = 0;
    private boolean isMovingByUser = false;
    /**
     * Zoom saved at each camera idle and reused when the camera follows the car, so the user's
     * zoom is kept.
     */
    private float mZoomCurrent = 12.5f;
    private Marker markerMe;
    /**
     * When true, zoomToCarLocation does nothing. A new playback range and a camera pan both set
     * it.
     */
    private boolean isStopCameraZoom;
    /**
     * Position in vehicleStateInfo's recent log. refreshDataLogRecent increments it before
     * reading, so after a reset to 0 the first read uses index 1.
     */
    private int indexArray = 0;
    /**
     * True only between touch start and stop on the seek bar, so only a user drag changes
     * progressIndex and setProgress calls from the animation are ignored.
     */
    private boolean isSeekBarSeeking;
    /**
     * Index in trackList of the start point of the segment being animated.
     */
    private int progressIndex;


    /**
     * Returns a fragment with an empty arguments bundle; the vehicle data comes from the host
     * activity instead.
     */
    public static DetailTrackingFragment newInstance() {
        DetailTrackingFragment fragment = new DetailTrackingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Relies on onAttach having set activity, which the fragment lifecycle guarantees before
     * onCreate. The host must be a VehicleDetailActivity, and its vehicle JSON is parsed with Gson
     * into vehicleItemInfo.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        vehicle_lost_gps = decodeBitmap(R.drawable.ic_car_gps);
        vehicle_missing = decodeBitmap(R.drawable.ic_car_offline);
        vehicle_overspeed = decodeBitmap(R.drawable.ic_car_running_over);
        vehicle_pause = decodeBitmap(R.drawable.ic_car_stop_running);
        vehicle_running = decodeBitmap(R.drawable.ic_car_online);
        vehicle_stop = decodeBitmap(R.drawable.ic_car_stop);

        String vehicle = ((VehicleDetailActivity) activity).getJsonVehicle();
        vehicleItemInfo = new Gson().fromJson(vehicle, VehicleItemInfo.class);
    }

    /**
     * Keeps the context and host activity and creates the RequestManager with this fragment as
     * observer, so every response arrives in onSuccess or onFailed.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = getActivity();
        requestManager = new RequestManager(context, this);
    }

    /**
     * Requests a fresh vehicle state and reposts itself every 30 s. onSuccess may remove that
     * repost and schedule a sooner one based on the log length.
     */
    private Runnable refreshData = new Runnable() {
        @Override
        public void run() {
            Log.d("TAG", "refreshData fragment");
            requestManager.getVehicleStateInfo(vehicleId);
            handler.postDelayed(this, 30000);
        }
    };
    /**
     * Once per second, moves the car marker one step along vehicleStateInfo's recent log while no
     * playback is active. It reposts itself every time, so it keeps running until onPause removes
     * it.
     */
    private Runnable refreshDataLogRecent = new Runnable() {
        @Override
        public void run() {
            // Advances even during playback, so on the next live tick the log is read further
            // along.
            indexArray = indexArray + 1;
            if (!isPlayback && vehicleStateInfo != null) {
                if (carMarker != null) {
                    Constants.infoWindowMap.remove(carMarker);
                    carMarker.remove();
                }
                // When the index has passed the end of the log, the state's own latitude and
                // longitude serve as the target, so the car settles there.
                double lat_temp = vehicleStateInfo.getLogRecent().size() > indexArray ? vehicleStateInfo.getLogRecent().get(indexArray).getY() : vehicleStateInfo.getLatitude();
                double lng_temp = vehicleStateInfo.getLogRecent().size() > indexArray ? vehicleStateInfo.getLogRecent().get(indexArray).getX() : vehicleStateInfo.getLongitude();

                // The marker is placed at the previous point and rotated toward the newly read
                // one. lat/lng then advance, so the drawn car trails the read entry by one tick.
                LatLng latLngCar = new LatLng(lat, lng);
                MarkerOptions options = new MarkerOptions();
                options.position(latLngCar);
                carBitmapIcon = getMarkerIcon(vehicleStateInfo);
                options.icon(BitmapDescriptorFactory.fromBitmap(carBitmapIcon));
                options.anchor(0.5f, 0.5f);
                carMarker = googleMap.addMarker(options);
                carMarker.setFlat(true);
                carMarker.setAnchor(0.5f, 0.5f);
                carMarker.setTag("CAR_MARKER");

                addInfoWindow(vehicleStateInfo);
                setDetailView(vehicleStateInfo);
                // tính góc quay xe
                float temp_angle = (float) Utils.calculateAngle(new LatLng(lat, lng), new LatLng(lat_temp, lng_temp));
                // Two identical points give a heading of 0; keeping the previous angle stops a
                // parked car from snapping to north.
                temp_angle = temp_angle == 0 ? angle : temp_angle;
                angle = temp_angle;
                carMarker.setRotation(temp_angle);
                lat = lat_temp;
                lng = lng_temp;
                // Centers only while isStopCameraZoom is false.
                zoomToCarLocation();
            }
            // refresh log recent 1 second
            handler.postDelayed(this, 1 * 1000);
        }
    };

    /**
     * Returns the cached view when one exists, so the fields and listeners survive view
     * recreation; onDestroyView detaches it for that reason. The map is the activity's framework
     * fragment R.id.map, not a child of this fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view != null) {
            return view;
        }
        view = inflater.inflate(R.layout.fragment_detail_tracking, container, false);
        txtToolbar = view.findViewById(R.id.user_name_toolbar);
        ImageView btnBack = view.findViewById(R.id.ic_back);
        imgMapType = view.findViewById(R.id.map_type);
        imgLocationMe = view.findViewById(R.id.focus_me);
        btnRefresh = view.findViewById(R.id.btn_refresh);
        btnSetting = view.findViewById(R.id.btn_setting);
        imgMapType.setOnClickListener(this);
        imgLocationMe.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnRefresh.setOnClickListener(this);
        btnSetting.setOnClickListener(this);
        MapFragment mapFragment = (MapFragment) activity.getFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        initDetailView();
        initControlView();
        initInfoView();
        // Posted rather than run, so the first request runs after vehicleId is assigned a few
        // lines below.
        handler.post(refreshData);
        if(vehicleItemInfo!=null) {
            setVehicleData(vehicleItemInfo);
        }
        // vehicleId and the initial heading come from the host activity.
        vehicleId = ((VehicleDetailActivity) activity).getVehicleId();
        angle = ((VehicleDetailActivity) activity).getAngle();
        return view;
    }

    /**
     * The playback controls stay hidden until a track loads. The speed label shows the saved level
     * (default 1), but ANIMATION_DURATION is not recomputed from it here.
     */
    private void initControlView() {
        layoutControlMedia = view.findViewById(R.id.layout_control);
        layoutSpeed = view.findViewById(R.id.layout_speed);
        btnPlay = view.findViewById(R.id.play_button);
        progress = view.findViewById(R.id.progress);
        txtPlaySpeed = view.findViewById(R.id.txt_speed);
        btnPlay.setImageDrawable(getResources().getDrawable(R.drawable.ic_play));
        btnPlay.setOnClickListener(this);
        layoutSpeed.setOnClickListener(this);
        progress.setOnSeekBarChangeListener(this);
        layoutControlMedia.setVisibility(View.GONE);
        setTxtSpeedLevel(SharePreferenceHelper.getSharedPreferenceInt(context, "PREF_PLAY_SPEED_LEVEL_KEY", 1));
    }

    private void initInfoView() {
        layoutInfo = view.findViewById(R.id.layout_info);
        txtTotalKm = view.findViewById(R.id.total_km);
        txtSpeed = view.findViewById(R.id.text_speed);
        txtTimeDate = view.findViewById(R.id.time_date);
    }

    /**
     * Shows or hides the playback controls and the info strip together. The null checks allow a
     * call before the views are inflated.
     */
    public void setLayoutControlMediaVisible(boolean isVisible) {
        if (isVisible) {
            if (layoutControlMedia != null) {
                layoutControlMedia.setVisibility(View.VISIBLE);
            }
            if (layoutInfo != null) {
                layoutInfo.setVisibility(View.VISIBLE);
            }

        } else {
            if (layoutControlMedia != null) {
                layoutControlMedia.setVisibility(View.GONE);
            }
            if (layoutInfo != null) {
                layoutInfo.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Removes the drawn route from the map. The polyline field still refers to the removed line
     * afterwards.
     */
    public void clearPolyline() {
        if (polyline != null) {
            polyline.remove();
        }
    }

    /**
     * Detaches the cached view so onCreateView can attach it to a new container. removeAllViews
     * also removes any other children of that parent.
     */
    @Override
    public void onDestroyView() {
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeAllViews();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Wires the map listeners, clears the map, then adds the initial car marker from
     * vehicleItemInfo and the user's own marker. Until this runs, googleMap is null and no marker
     * method can be used.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        this.googleMap = map;
        googleMap.setOnMarkerClickListener(this);
        googleMap.setInfoWindowAdapter(new CustomCarInfoWindow(context));
        googleMap.setOnCameraMoveListener(this);
        googleMap.clear();
        googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                // dragging action
                if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                    idMovingByUser = reason;
                    isMovingByUser = true;
                }
                Log.d("TAG", " === start isMoving: " + isMovingByUser);
            }
        });
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // Clears the user-moving flag when the camera settles and records the zoom that
                // follow moves will keep.
                if (idMovingByUser == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                    isMovingByUser = false;
                }
                Log.d("TAG", "=== isMoving: " + isMovingByUser);
                mZoomCurrent = googleMap.getCameraPosition().zoom;

            }
        });
        addCarMarker(vehicleItemInfo);
        addInfoWindow(vehicleItemInfo);
        addMeMarker();
    }

    /**
     * Starts loading a new playback range. It disables auto-centering, shows the blocking dialog,
     * resets the info texts and fires three independent requests. The track response (via
     * drawPolyline or its empty branch), a JSON error or onFailed closes the dialog.
     */
    public void setStartEndTime(long startTime, long endTime) {
        setStopCameraZoom(true);
        this.startTime = startTime;
        this.endTime = endTime;
        showProgressDialog();
        txtSpeed.setText("--");
        txtTimeDate.setText("--/--/--");
        txtTotalKm.setText("0");
        getTrip();

        getTrack();
        getStop();
    }

    /**
     * The three requests below send vehicleId and the range as decimal strings; their responses
     * are told apart by type in onSuccess.
     */
    private void getTrip() {
        requestManager.getTrip(vehicleId, String.valueOf(startTime), String.valueOf(endTime));
    }

    private void getStop() {
        requestManager.getStop(vehicleId, String.valueOf(startTime), String.valueOf(endTime));
    }

    private void getTrack() {
        requestManager.getTrack(vehicleId, String.valueOf(startTime), String.valueOf(endTime));
    }

    /**
     * Splits the formatted time after its fifth character and inserts an apostrophe there. It then
     * stores the info-window text under the current carMarker, so it must run after carMarker is
     * reassigned. The substring call throws if the formatted text is shorter than five characters.
     */
    private void addInfoWindow(VehicleItemInfo vehicleItemInfo) {
        if (vehicleItemInfo != null) {
            time = vehicleItemInfo.getTime();
            String strTime = Utils.convertToHumanTime(time * 1000L);
            String strHour = strTime.substring(0, 5);
            String strRemain = strTime.substring(5);
            String _timeStr = strHour + "\'" + strRemain;
            Constants.infoWindowMap.put(carMarker, new InfoWindow(vehicleId, _timeStr, "", ""));
        }
    }

    /**
     * Same as the VehicleItemInfo version, using the live state's timestamp.
     */
    private void addInfoWindow(VehicleStateInfo vehicleStateInfo) {
        if (vehicleStateInfo != null) {
            time = vehicleStateInfo.getTime();
            String strTime = Utils.convertToHumanTime(time * 1000L);
            String strHour = strTime.substring(0, 5);
            String strRemain = strTime.substring(5);
            String _timeStr = strHour + "\'" + strRemain;
            Constants.infoWindowMap.put(carMarker, new InfoWindow(vehicleId, _timeStr, "", ""));
        }
    }

    /**
     * Places the first car marker from the list-item data at the stored heading and seeds lat/lng
     * for later heading calculations. It does not remove an existing marker. The icon is taken
     * from the field vehicleItemInfo, which is what every caller here passes.
     */
    private void addCarMarker(VehicleItemInfo vehicleItemInfo) {
        if (!isPlayback && vehicleItemInfo != null) {
            lat = vehicleItemInfo.getLatitude();
            lng = vehicleItemInfo.getLongitude();
            LatLng latLngCar = new LatLng(lat, lng);
            MarkerOptions options = new MarkerOptions();
            options.position(latLngCar);
            carBitmapIcon = getMarkerIcon();
            options.icon(BitmapDescriptorFactory.fromBitmap(carBitmapIcon));
            options.anchor(0.5f, 0.5f);
            carMarker = googleMap.addMarker(options);
            carMarker.setFlat(true);
            carMarker.setAnchor(0.5f, 0.5f);
            carMarker.setRotation(angle);
            carMarker.setTag("CAR_MARKER");
            // khi click vào thì hiện infowindow
            addInfoWindow(vehicleItemInfo);
            zoomToCarLocation();
        }
    }

    /**
     * Replaces the car marker with one at the live state's own position. It drops the old marker's
     * info-window entry, refreshes the detail panel and rotates the car along the move from the
     * previous lat/lng. It is skipped during playback.
     */
    private void addCarMarker(VehicleStateInfo vehicleItemInfo) {
        if (!isPlayback && vehicleItemInfo != null) {
            if (carMarker != null) {
                Constants.infoWindowMap.remove(carMarker);
                carMarker.remove();
            }
            double lat_temp = vehicleItemInfo.getLatitude();
            double lng_temp = vehicleItemInfo.getLongitude();

            LatLng latLngCar = new LatLng(lat_temp, lng_temp);
            MarkerOptions options = new MarkerOptions();
            options.position(latLngCar);
            carBitmapIcon = getMarkerIcon(vehicleItemInfo);
            options.icon(BitmapDescriptorFactory.fromBitmap(carBitmapIcon));
            options.anchor(0.5f, 0.5f);
            carMarker = googleMap.addMarker(options);
            carMarker.setFlat(true);
            carMarker.setAnchor(0.5f, 0.5f);
            carMarker.setTag("CAR_MARKER");
            // khi click vào thì hiện infowindow
            addInfoWindow(vehicleItemInfo);
            setDetailView(vehicleItemInfo);
            // tính góc quay xe
            float temp_angle = (float) Utils.calculateAngle(new LatLng(lat, lng), new LatLng(lat_temp, lng_temp));
            temp_angle = temp_angle == 0 ? angle : temp_angle;
            angle = temp_angle;
            carMarker.setRotation(temp_angle);
            lat = lat_temp;
            lng = lng_temp;
            zoomToCarLocation();
        }
    }

    /**
     * Puts the user's marker at the saved coordinates, or at the built-in default when either
     * saved string is empty. Double.valueOf throws on a non-numeric saved value. The marker has no
     * tag, so onMarkerClick leaves its clicks to the map.
     */
    private void addMeMarker() {
        String lat_str = SharePreferenceHelper.getSharedPreferenceString(context, "PREF_LAT_KEY", "");
        String lng_str = SharePreferenceHelper.getSharedPreferenceString(context, "PREF_LNG_KEY", "");
        Double lat_temp = Double.valueOf(21.028511);
        Double lng_temp = Double.valueOf(105.804817);
        if (!lat_str.isEmpty() && !lng_str.isEmpty()) {
            lat_temp = Double.valueOf(lat_str);
            lng_temp = Double.valueOf(lng_str);
        }
        LatLng latLngCar = new LatLng(lat_temp, lng_temp);
        MarkerOptions options = new MarkerOptions();
        options.position(latLngCar);
        options.icon(BitmapDescriptorFactory.fromBitmap(decodeBitmap(R.drawable.ic_marker_me)));
        options.anchor(0.5f, 0.5f);
        markerMe = googleMap.addMarker(options);
    }

    /**
     * Removes the stop markers from the map but leaves markerStopMap as it is; addStopPointMarker
     * clears the map right after calling this.
     */
    public void clearStopMarker() {
        for (Map.Entry<Marker, Stop> entry : markerStopMap.entrySet()) {
            entry.getKey().remove();
        }
    }

    /**
     * Redraws the stop markers: the first gets the begin icon, the last the flag and any in
     * between the stop icon. For example, three stops give begin, stop, flag. The whole shared
     * infoWindowMap is cleared and only the car entry is put back, so the info-window texts of
     * earlier markers are dropped.
     */
    private void addStopPointMarker() {
        clearStopMarker();
        if (stopList.size() == 0) {
            return;
        }
        layoutInfo.setVisibility(View.VISIBLE);
        EposiLog.LogD("DetailTrackingFragment", "addStopPointMarker");
        markerStopMap.clear();
        Constants.infoWindowMap.clear();
        // Re-adds the car's info window using the last timestamp, formatted without the apostrophe
        // used elsewhere.
        Constants.infoWindowMap.put(carMarker, new InfoWindow(vehicleId, Utils.convertToHumanTime(time * 1000L), "", ""));
        // A single stop is duplicated so both the begin and flag icons are drawn at that point.
        // This adds to stopList itself.
        if (stopList.size() == 1) {
            stopList.add(stopList.get(0));
        }
        for (int i = 0; i < stopList.size(); i++) {
            int resId = R.drawable.ic_stop;
            if (i == 0) {
                resId = R.drawable.begin;
            } else if (i == stopList.size() - 1) {
                resId = R.drawable.flag;
            }
            Stop item = stopList.get(i);
            // Y is read as latitude and X as longitude.
            double lat = item.getY();
            double lng = item.getX();
            LatLng latLng = new LatLng(lat, lng);
            MarkerOptions options = new MarkerOptions();
            options.position(latLng);
            options.icon(BitmapDescriptorFactory.fromBitmap(decodeBitmap(resId)));
            Marker marker = googleMap.addMarker(options);
            marker.setTag("STOP_TAG");
            markerStopMap.put(marker, item);
            long beginTimeStamp = item.getBeginTime();
            // Stop times come in seconds and are turned into milliseconds for formatting.
            String start = Utils.convertToHumanTime(beginTimeStamp * 1000);
            String strHour = start.substring(0, 5);
            String strRemain = start.substring(5);
            String _startTime = strHour + "\'" + strRemain;
            long endTimeStamp = item.getEndTime();
            String end = Utils.convertToHumanTime(endTimeStamp * 1000);
            strHour = end.substring(0, 5);
            strRemain = end.substring(5);
            String _endTime = strHour + "\'" + strRemain;
            // The duration in seconds is turned into milliseconds in long arithmetic.
            String time = Utils.calculateTime((endTimeStamp - beginTimeStamp) * 1000);
            String address = item.getAddress();
            EposiLog.LogD("DetailTrackingFragment", "totalTime = " + time + ", beginTime = " + beginTimeStamp + ", endTime = " + endTimeStamp);
            Constants.infoWindowMap.put(marker, new InfoWindow(time, _startTime, _endTime, address));
        }
    }

    /**
     * Replaces any earlier route with a blue 7 px polyline through every filtered track point and
     * resets progressIndex so playback starts at the first point. It then fits the camera and
     * closes the dialog; an empty list only closes the dialog.
     */
    private void drawPolyline() {
        if (polyline != null) {
            polyline.remove();
        }
        if (trackList.size() < 1) {
            closeProgressDialog();
            return;
        }
        polylineOptions = new PolylineOptions()
                .color(context.getResources().getColor(R.color.colorBlue))
                .width(7);
        for (int i = 0; i < trackList.size(); i++) {
            Track track = trackList.get(i);
            LatLng latLng = new LatLng(track.getLatitude(), track.getLongitude());
            polylineOptions.add(latLng);
        }
        polyline = googleMap.addPolyline(polylineOptions);
        progressIndex = 0;
        zoomToPolyline();
        closeProgressDialog();
    }

    /**
     * Scales to 120x120 without filtering. The cast requires the resource to be a bitmap drawable.
     */
    private Bitmap decodeCarBitmap(int resId) {
        BitmapDrawable bitmapdraw = (BitmapDrawable) getResources().getDrawable(resId);
        Bitmap b = bitmapdraw.getBitmap();
        return Bitmap.createScaledBitmap(b, 120, 120, false);
    }

    /**
     * Scales every marker icon to 80x80 without filtering; a non-bitmap drawable resource fails
     * the cast.
     */
    private Bitmap decodeBitmap(int resId) {
        BitmapDrawable bitmapdraw = (BitmapDrawable) getResources().getDrawable(resId);
        Bitmap b = bitmapdraw.getBitmap();
        return Bitmap.createScaledBitmap(b, 80, 80, false);
    }

    /**
     * Picks the car icon from vehicleItemInfo by precedence; later checks override earlier ones.
     * At 3 km/h or more the icon is overspeed when speed exceeds the limit, otherwise running.
     * Below 3, I0 of 1 gives pause, 0 gives stop and any other value keeps running. Data time
     * later than GPS time gives missing, and data more than 3 h old (10,800,000 ms) gives lost-GPS
     * above all. For example, speed 0, I0 0 and data 4 h old give lost-GPS. Null data gives the
     * stop icon.
     */
    private Bitmap getMarkerIcon() {
        if (vehicleItemInfo != null) {
            Bitmap icon = vehicle_running;
            if (vehicleItemInfo.getSpeed() >= 3) {
                icon = (vehicleItemInfo.getSpeed() > vehicleItemInfo.getSpeedLimit()) ? vehicle_overspeed : vehicle_running;
            }
            if (vehicleItemInfo.getSpeed() < 3) {
                icon = vehicleItemInfo.getI0() == 1 ? vehicle_pause : icon;
                icon = vehicleItemInfo.getI0() == 0 ? vehicle_stop : icon;
            }
            if (vehicleItemInfo.getTime() > vehicleItemInfo.getTimeGPS())
                icon = vehicle_missing;
            // time current - time update > 3h
            long currentTimeStamp = System.currentTimeMillis();
            long deltaTime = currentTimeStamp - vehicleItemInfo.getTime() * 1000;
            long _3h = 3 * 60 * 60 * 1000;
            if (deltaTime > _3h) {
                icon = vehicle_lost_gps;
            }
            return icon;
        }
        return vehicle_stop;
    }

    /**
     * Same icon precedence as the no-argument version, applied to the live state passed in.
     */
    private Bitmap getMarkerIcon(VehicleStateInfo vehicleItemInfo) {
        if (vehicleItemInfo != null) {
            Bitmap icon = vehicle_running;
            if (vehicleItemInfo.getSpeed() >= 3) {
                icon = (vehicleItemInfo.getSpeed() > vehicleItemInfo.getSpeedLimit()) ? vehicle_overspeed : vehicle_running;
            }
            if (vehicleItemInfo.getSpeed() < 3) {
                icon = vehicleItemInfo.getI0() == 1 ? vehicle_pause : icon;
                icon = vehicleItemInfo.getI0() == 0 ? vehicle_stop : icon;
            }
            if (vehicleItemInfo.getTime() > vehicleItemInfo.getTimeGPS())
                icon = vehicle_missing;
            // time current - time update > 3h
            long currentTimeStamp = System.currentTimeMillis();
            long deltaTime = currentTimeStamp - vehicleItemInfo.getTime() * 1000;
            long _3h = 3 * 60 * 60 * 1000;
            if (deltaTime > _3h) {
                icon = vehicle_lost_gps;
            }
            return icon;
        }
        return vehicle_stop;
    }

    /**
     * Ends playback: it stops the animator, resets the play icon and puts the car back at its
     * latest live position, preferring vehicleStateInfo over vehicleItemInfo. Nothing happens
     * before the car marker exists.
     */
    public void stopPlayback() {
        if (carMarker != null) {
            if (isPlayback) {
                isPlayback = false;
                isPlay = false;
                if (valueAnimator.isRunning()) {
                    valueAnimator.cancel();
                }
            }
            btnPlay.setImageDrawable(getResources().getDrawable(R.drawable.ic_play));
            if(vehicleStateInfo!=null) {
                carMarker.setPosition(new LatLng(vehicleStateInfo.getLatitude(), vehicleStateInfo.getLongitude()));
            }
            else {
                carMarker.setPosition(new LatLng(vehicleItemInfo.getLatitude(), vehicleItemInfo.getLongitude()));
            }
            zoomToCarLocation();
        }
    }

    public void setStopCameraZoom(boolean isStopCameraZoom) {
        this.isStopCameraZoom = isStopCameraZoom;
    }

    /**
     * Centers on the car at zoom 15 without animation, unless auto-centering has been turned off.
     */
    private void zoomToCarLocation() {
        if (!isStopCameraZoom) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(carMarker.getPosition().latitude, carMarker.getPosition().longitude), 15f));
        }
    }

    /**
     * Jumps to the user's marker, then animates the zoom out to 4.2.
     */
    private void zoomToMeLocation() {
        CameraUpdate center =
                CameraUpdateFactory.newLatLng(markerMe.getPosition());
        CameraUpdate zoom = CameraUpdateFactory.zoomTo(4.2f);
        googleMap.moveCamera(center);
        googleMap.animateCamera(zoom);
    }

    /**
     * Fits every route point plus the car marker on screen, sizing the bounds by the display
     * rather than the map view. Padding is 20% of the screen width, for example 216 px on a 1080
     * px wide screen.
     */
    private void zoomToPolyline() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        List<LatLng> points = polyline.getPoints();
        for (LatLng point : points) {
            builder.include(point);
        }
        LatLng carLatLng = new LatLng(carMarker.getPosition().latitude, carMarker.getPosition().longitude);
        builder.include(carLatLng);
        LatLngBounds bounds = builder.build();
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        int padding = (int) (width * 0.20);
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
        googleMap.moveCamera(cu);
        googleMap.animateCamera(cu);
    }

    /**
     * Stores the list-item data and fills the detail panel; it is used before any live state has
     * arrived.
     */
    public void setVehicleData(VehicleItemInfo vehicleItemInfo) {
        this.vehicleItemInfo = vehicleItemInfo;
        setDetailView(vehicleItemInfo);
    }

    public void hideInfoWindow() {
        if(carMarker!=null){
            carMarker.hideInfoWindow();
        }
    }

    // ======================== update detail view data =================

    private void initDetailView() {
        layoutDetail = view.findViewById(R.id.layout_detail);
        txtCarId = view.findViewById(R.id.id_car);
        txtTime = view.findViewById(R.id.time);
        txtAddress = view.findViewById(R.id.address);
        Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "SF_Pro_Display_Regular.ttf");
        txtCarId.setTypeface(typeFace);
        txtTime.setTypeface(typeFace);
        txtAddress.setTypeface(typeFace);
    }

    /**
     * Switches the top controls between live mode (detail panel, refresh, map type, focus) and
     * playback mode (settings button only).
     */
    public void setDetailViewVisible(boolean isVisible) {
        if (isVisible) {
            layoutDetail.setVisibility(View.VISIBLE);
            btnRefresh.setVisibility(View.VISIBLE);
            btnSetting.setVisibility(View.GONE);
            imgMapType.setVisibility(View.VISIBLE);
            imgLocationMe.setVisibility(View.VISIBLE);
        } else {
            layoutDetail.setVisibility(View.GONE);
            btnRefresh.setVisibility(View.GONE);
            btnSetting.setVisibility(View.VISIBLE);
            imgMapType.setVisibility(View.GONE);
            imgLocationMe.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the toolbar, the id-and-speed line, the address and the apostrophe-formatted time. It
     * also updates the time field that addStopPointMarker later reuses.
     */
    private void setDetailView(VehicleItemInfo vehicleItemInfo) {
        String currentAddress = vehicleItemInfo.getAddress();
        int speed = vehicleItemInfo.getSpeed();
        String idCar = vehicleItemInfo.getId();
        time = vehicleItemInfo.getTime();
        String strTime = Utils.convertToHumanTime(time * 1000L);
        String strHour = strTime.substring(0, 5);
        String strRemain = strTime.substring(5);
        String _timeStr = strHour + "\'" + strRemain;
        txtToolbar.setText(idCar);
        txtCarId.setText(idCar + " - " + speed + " km/h");
        txtAddress.setText(currentAddress);
        txtTime.setText(_timeStr);
    }

    /**
     * Same panel update from the live state.
     */
    private void setDetailView(VehicleStateInfo vehicleItemInfo) {
        String currentAddress = vehicleItemInfo.getAddress();
        int speed = vehicleItemInfo.getSpeed();
        String idCar = vehicleItemInfo.getId();
        time = vehicleItemInfo.getTime();
        String strTime = Utils.convertToHumanTime(time * 1000L);
        String strHour = strTime.substring(0, 5);
        String strRemain = strTime.substring(5);
        String _timeStr = strHour + "\'" + strRemain;
        txtToolbar.setText(idCar);
        txtCarId.setText(idCar + " - " + speed + " km/h");
        txtAddress.setText(currentAddress);
        txtTime.setText(_timeStr);
    }

    /**
     * Posts to the UI thread and reuses one non-cancelable dialog with a transparent background. A
     * dialog already showing is dismissed and shown again, so repeated calls leave one dialog up
     * until closeProgressDialog.
     */
    private void showProgressDialog() {
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
                if (dialog == null) {
                    dialog = new Dialog(context);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_pregress);
                    dialog.setCancelable(false);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                            android.graphics.Color.TRANSPARENT));
                }
                dialog.show();
            });
        }
    }

    /**
     * Not posted to the UI thread, so callers must already be on it; every caller here is UI code
     * or a runOnUiThread block.
     */
    private void closeProgressDialog() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * Shows the level as a multiplier, for example "X3".
     */
    private void setTxtSpeedLevel(int speed){
        txtPlaySpeed.setText("X"+speed);
    }

    /**
     * Request code 99 is the one onActivityResult accepts.
     */
    private void startChosenTimeDialog(){
        Intent intent = new Intent(context, ChosenTimeDialog.class);
        startActivityForResult(intent, 99);
    }

    /**
     * Precomputes one heading per segment. For example, 5 track points give 4 angles, and
     * angleList[i] rotates the car while segment i is animated. Fewer than two points leave the
     * list empty.
     */
    private void calculateAngle(){
        angleList.clear();
        for(int i=0; i<trackList.size()-1;i++){
            Track item1 = trackList.get(i);
            Track item2 = trackList.get(i+1);
            float anglePoint = (float) Utils.calculateAngle(new LatLng(item1.getLatitude(), item1.getLongitude()), new LatLng(item2.getLatitude(), item2.getLongitude()));
            angleList.add(anglePoint);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.map_type:
                // The flag tracks which type the next tap applies, starting with satellite.
                if (isShowSatellite) {
                    // MAP_TYPE_SATELLITE
                    googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    isShowSatellite = false;
                } else {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    isShowSatellite = true;
                }
                break;
            case R.id.focus_me:
                // Requires the car marker only to hide its info window; the camera then moves to
                // the user's marker.
                if (carMarker!=null){
                    carMarker.hideInfoWindow();
                    zoomToMeLocation();
                }
                break;
            case R.id.ic_back:
                activity.finish();
                break;

            case R.id.btn_refresh:
                // Removing before posting keeps a single polling chain and restarts the 30 s wait.
                handler.removeCallbacks(refreshData);
                handler.post(refreshData);
                break;
            case R.id.btn_setting:
                startChosenTimeDialog();
                break;
            case R.id.layout_speed:
                // Cycles 1→2→…→5→1, saves the level and recomputes the segment duration, for
                // example level 2 gives 40 ms.
                speedLevel = SharePreferenceHelper.getSharedPreferenceInt(context, "PREF_PLAY_SPEED_LEVEL_KEY", 1);
                if (speedLevel == 5) {
                    speedLevel = 1;
                } else {
                    speedLevel = speedLevel + 1;
                }
                SharePreferenceHelper.setSharedPreferenceInt(context, "PREF_PLAY_SPEED_LEVEL_KEY", speedLevel);
                setTxtSpeedLevel(speedLevel);
                ANIMATION_DURATION = BASE_ANIMATION_DURATION / speedLevel;
                break;
            case R.id.play_button:
                // Each tap toggles isPlay and posts animateCarOnMap. On pause, both the running
                // animator and the freshly started one see isPlay false on their next update and
                // cancel themselves, leaving progressIndex where it was. On resume, animation
                // restarts from that segment.
                isPlayback = true;
                if (!isPlay) {
                    isPlay = true;
                    btnPlay.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause));
                } else {
                    isPlay = false;
                    btnPlay.setImageDrawable(getResources().getDrawable(R.drawable.ic_play));
                }
                handler.post(()->{
                    animateCarOnMap();
                });
                break;
        }
    }

    /**
     * Resets playback before a new range loads. It stops the animator after detaching its update
     * listeners so the car is not moved again, removes the stop markers and route, rewinds the
     * index and seek bar, and restores the play icon.
     */
    private void clearPreviousPlayback() {
        if (valueAnimator != null) {
            valueAnimator.removeAllUpdateListeners();
            valueAnimator.cancel(); // Cancel the previous animation
        }
        clearStopMarker();
        clearPolyline();
        progressIndex = 0;
        isPlay = false;
        isPlayback = false;
        btnPlay.setImageDrawable(getResources().getDrawable(R.drawable.ic_play));
        progress.setProgress(0);
    }

    /**
     * Animates one segment from trackList[progressIndex] to the next point, and onAnimationEnd
     * chains the following segment. A single-point track gives size 0 and an empty one gives -1,
     * and either returns without animating. The seek bar range becomes the segment count; for
     * example, 4 points give max 3 and segments 0 to 2.
     */
    private void animateCarOnMap() {
        int size = trackList.size() - 1;
        if (size == 0) {
            return;
        }
        if (progressIndex >= size) {
            return;
        }
        progress.setMax(size);
        progress.setProgress(progressIndex);
        Track start = trackList.get(progressIndex);
        Track end = trackList.get(progressIndex + 1);
        // set thời gian cập nhật từng điểm
        txtTimeDate.setText(Utils.convertToDateTime(start.getTime()));
        txtSpeed.setText(start.getSpeed() + " km/h");
        LatLng startLocation = new LatLng(start.getLatitude(), start.getLongitude());
        LatLng endLocation = new LatLng(end.getLatitude(), end.getLongitude());
        valueAnimator = ValueAnimator.ofFloat(0, 1);
        valueAnimator.setDuration(ANIMATION_DURATION);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (isPlay) {
                    animatedFraction = animation.getAnimatedFraction();
                    // Linear interpolation: at fraction 0.25 between latitudes 10 and 20 the car
                    // sits at 12.5, and the same rule applies to longitude.
                    LatLng newPosition = new LatLng((animatedFraction * endLocation.latitude) + (1 - animatedFraction) * startLocation.latitude
                            , animatedFraction * endLocation.longitude + (1 - animatedFraction) * startLocation.longitude);
                    carMarker.setPosition(newPosition);
                    carMarker.setAnchor(0.5f, 0.5f);
                    carMarker.setRotation(angleList.get(progressIndex));
                    // The camera follows the car at the user's zoom unless a drag is in progress.
                    if (!isMovingByUser) {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(carMarker.getPosition().latitude, carMarker.getPosition().longitude), mZoomCurrent));
                    }
                } else {
                    // A pause cancels the animator from inside its own update, which ends the
                    // segment early.
                    valueAnimator.cancel();
                }
            }
        });

        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // A pause cancels the segment, which ends it too: the index stays for the resume.
                if (!isPlay) {
                    return;
                }
                // The index advances before the end check. With 4 points, finishing segment 2 sets
                // the index to 3, which equals size - 1, so playback ends.
                increaseIndex();
                // End of the animation, switch to the next pair of points
                if (isEndPoint()) {
                    // isPlayback is cleared before addCarMarker runs, so its playback guard lets
                    // the live marker be redrawn.
                    progressIndex = 0;
                    isPlay = false;
                    isPlayback = false;
                    carMarker.remove();
                    if(vehicleStateInfo!=null) {
                        addCarMarker(vehicleStateInfo);
                    }
                    else {
                        addCarMarker(vehicleItemInfo);
                    }
                    valueAnimator.cancel(); // Cancel the previous animation
                    // Reset the button icon
                    try {
                        btnPlay.setImageDrawable(getResources().getDrawable(R.drawable.ic_play));
                        progress.setProgress(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
                if (isPlay) {
                    animateCarOnMap();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        valueAnimator.start(); // Start the animation
    }

    private void increaseIndex() {
        progressIndex = progressIndex + 1;
    }

    // true once the last segment of the track has been played
    private boolean isEndPoint() {
        return progressIndex == (trackList.size() - 1);
    }

    /**
     * Keeps only points inside [startTime, endTime] with longitude above 1. A point is also kept
     * only when it is more than 15 m from the last kept point, so jitter collapses. For example,
     * points 0, 10 and 40 m along a line keep 0 and 40. The scan stops at the first point after
     * endTime, which relies on ascending times. The list is then replaced in place.
     */
    private void filterTracks() {
        List<Track> filterTrackList = new ArrayList<>();
        Track previousTrack = null;
        for (int i = 0; i < trackList.size(); i++) {
            Track currentTrack = trackList.get(i);
            if (currentTrack.getTime() >= startTime && currentTrack.getTime() <= endTime
            && currentTrack.getLongitude()>1) {
                if (previousTrack == null) {
                    filterTrackList.add(currentTrack);
                    previousTrack = currentTrack;
                } else {
                    // distanceInMeters takes longitude before latitude for each point.
                    double dis = Utils.distanceInMeters(currentTrack.getLongitude(), currentTrack.getLatitude(), previousTrack.getLongitude(), previousTrack.getLatitude());
                    if (dis > 15) {
                        previousTrack = currentTrack;
                        filterTrackList.add(currentTrack);
                    }
                }
            }
            if (currentTrack.getTime() > endTime) {
                break;
            }
        }
        trackList.clear();
        trackList.addAll(filterTrackList);
    }

    /**
     * Sums the distances between consecutive filtered points and converts to km, so hops dropped
     * by filterTracks are not counted. For example, 1200 m plus 800 m gives 2.0.
     */
    private double calculateTripInKm() {
        double result = 0;
        for (int i = 0; i < trackList.size() - 1; i++) {
            Track currentTrack = trackList.get(i);
            Track nextTrack = trackList.get(i + 1);
            double tempLat = currentTrack.getLatitude();
            double tempLng = currentTrack.getLongitude();
            double dis = Utils.distanceInMeters(tempLng, tempLat, nextTrack.getLongitude(), nextTrack.getLatitude());
            result = result + dis;
        }
        result = result / 1000;
        return result;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Untagged markers, such as the "me" marker, let the map handle the click. Tagged car and
        // stop markers open their info window and consume it.
        if (marker.getTag() == null) {
            return false;
        }
        marker.showInfoWindow();
        return true;
    }

    /**
     * Accepts only an OK result for request 99; missing extras become 0. The old playback is
     * cleared before the new range is requested.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 99) {
            long startTime = data.getLongExtra("RESULT_START_TIME", 0);
            long endTime = data.getLongExtra("RESULT_END_TIME", 0);
            clearPreviousPlayback();
            setStartEndTime(startTime, endTime);
            EposiLog.LogD("DetailTrackingFragment", "startTime = " + startTime + ", endTime = " + endTime);
        }
    }

    @Override
    public void onSuccess(String jsonData, String type) {
        // A body that does not end with a closing brace gets one appended before parsing.
        if(!jsonData.endsWith("}")) {
            jsonData = jsonData+"}";
        }
        // Parsing and list filling happen on the calling thread, and map and view work is posted
        // through runOnUiThread. A missing status is treated as failure.
        if (type.equals("JSON_TYPE_VEHICLE_STATE")) {
            try {
                JSONObject obj = new JSONObject(jsonData);
                // status/result (success - ok)
                String status = "";
                if (obj.has("status")) {
                    status = obj.getString("status");
                }
                if (status.equals("success")) {
                    if (obj.has("data")) {
                        JSONObject dataObj = obj.getJSONObject("data");
                        VehicleStateInfo data = new Gson().fromJson(dataObj.toString(), VehicleStateInfo.class);
                        activity.runOnUiThread(()->{
                            try {
                                // Merges only log entries newer than the one on screen (or the
                                // last one when the index has run past the end), comparing times
                                // as int values. For example, a shown entry at time 100 and new
                                // times 90, 100, 110 and 120 keep 110 and 120 and restart the
                                // index. When nothing is newer, the old state and index stay.
                                if (data != null && data.getLogRecent() != null && vehicleStateInfo != null
                                        && vehicleStateInfo.getLogRecent() != null && !vehicleStateInfo.getLogRecent().isEmpty()) { // if the new log and a non-empty old log exist
                                    int size = vehicleStateInfo.getLogRecent().size();
                                    LogRecent oldLogRecent = indexArray >= size ? vehicleStateInfo.getLogRecent().get(size-1) : vehicleStateInfo.getLogRecent().get(indexArray);
                                    List<LogRecent> logRecentTemp = new ArrayList<>();
                                    for(LogRecent item: data.getLogRecent()) {
                                        if(item.getTime().intValue()>oldLogRecent.getTime().intValue()){
                                            logRecentTemp.add(item);
                                        }
                                    }
                                    if (!logRecentTemp.isEmpty()) {
                                        data.setLogRecent(logRecentTemp);
                                        indexArray = 0;
                                        vehicleStateInfo = data;
                                    }
                                }
                                else {
                                    // There is no earlier state (or log) to merge with, or the new
                                    // data has no log list, so the response replaces the state
                                    // outright, a missing log as an empty one, and the replay
                                    // restarts at the first entry.
                                    indexArray = 0;
                                    if (data.getLogRecent() == null) {
                                        data.setLogRecent(new ArrayList<>());
                                    }
                                    vehicleStateInfo = data;
                                }

                                // Restarts the one-second stepping at once so it begins with the
                                // merged or replaced log.
                                handler.removeCallbacks(refreshDataLogRecent);
                                handler.post(refreshDataLogRecent);
                                if (!vehicleStateInfo.getLogRecent().isEmpty()) {
                                    handler.removeCallbacks(refreshData);
                                    // The next poll waits one second per log entry, which matches
                                    // the one-second step of refreshDataLogRecent. For example, 12
                                    // entries mean the next poll comes 12000 ms later, about when
                                    // the last entry is drawn. This replaces the 30000 ms repost
                                    // that refreshData schedules on its own; an empty log keeps it.
                                    int timeDelay = vehicleStateInfo.getLogRecent().size() * 1000;
                                    handler.postDelayed(refreshData, timeDelay);
                                }
                                // Unless the user is dragging, the camera jumps to the state's own
                                // position at the saved zoom.
                                if (!isMovingByUser) {
                                    googleMap.moveCamera(
                                            CameraUpdateFactory.newLatLngZoom(new LatLng(vehicleStateInfo.getLatitude(), vehicleStateInfo.getLongitude()), mZoomCurrent));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });

                    }
                } else {
                    EposiLog.LogE("DetailActivity", "get vehicle info failed");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (type.equals("JSON_TYPE_TRIP")) {
            // The trip list is cleared on every trip response.
            tripList.clear();
            try {
                JSONObject obj = new JSONObject(jsonData);
                // status/result (success - ok)
                String status = "";
                if (obj.has("status")) {
                    status = obj.getString("status");
                }
                if (status.equals("success")) {
                    if (obj.has("data")) {
                        JSONArray dataObj = obj.getJSONArray("data");
                    }
                } else {
                    EposiLog.LogE("DetailActivity", "get vehicle info failed");
                }
            } catch (JSONException e) {
                // A parse error closes the dialog and shows a short error toast; the track and
                // stop branches do the same.
                activity.runOnUiThread(() -> {
                    closeProgressDialog();
                    Toast.makeText(context, "Có lỗi xảy ra", Toast.LENGTH_SHORT).show();
                });
                e.printStackTrace();
            }
        } else if (type.equals("JSON_TYPE_TRACK")) {
            // Cleared before parsing, so a failed or non-success response leaves no track. Each
            // array element goes through Gson, then filtering and headings, before the UI is
            // updated.
            trackList.clear();
            try {
                JSONObject obj = new JSONObject(jsonData);
                // status/result (success - ok)
                String status = "";
                if (obj.has("status")) {
                    status = obj.getString("status");
                }
                if (status.equals("success")) {
                    if (obj.has("data")) {
                        JSONArray dataObj = obj.getJSONArray("data");
                        if (dataObj.length() > 0) {
                            for (int i = 0; i < dataObj.length(); i++) {
                                Track temp = new Gson().fromJson(dataObj.get(i).toString(), Track.class);
                                trackList.add(temp);
                            }
                        }
                        // filter track list
                        filterTracks();

                        calculateAngle();
                        // UI

                        activity.runOnUiThread(() -> {
                            // Fewer than two points cannot form a segment, so the route is
                            // removed, a zero distance is shown, a no-data toast appears and the
                            // dialog closes.
                            if (trackList.size()<=1) {
                                if (polyline != null) {
                                    polyline.remove();
                                }
                                txtTotalKm.setText("Lộ trình: 0km");
                                Toast.makeText(context, "Không có dữ liệu", Toast.LENGTH_SHORT).show();
                                closeProgressDialog();
                            } else {
                                // Sets the range to the point count; animateCarOnMap later sets it
                                // to the segment count.
                                progress.setMax(trackList.size());
                                drawPolyline();
                                // tinh quang duong di duoc
                                double totalKm = calculateTripInKm();
                                // Rounded to whole km in the default locale, for example 2.6 gives
                                // "3".
                                String totalKmResult = String.format("%.0f", totalKm);
                                txtTotalKm.setText(totalKmResult + " km");
                                txtSpeed.setText(trackList.get(0).getSpeed() + " km/h");
                                txtTimeDate.setText(Utils.convertToDateTime(trackList.get(0).getTime()));
                                // Controls appear only once a playable track exists.
                                setLayoutControlMediaVisible(true);
                            }
                        });
                    }
                } else {
                    EposiLog.LogE("DetailActivity", "get vehicle info failed");
                }
            } catch (JSONException e) {
                activity.runOnUiThread(() -> {
                    closeProgressDialog();
                    Toast.makeText(context, "Có lỗi xảy ra", Toast.LENGTH_SHORT).show();
                });
                e.printStackTrace();
            }
        } else if (type.equals("JSON_TYPE_STOP")) {
            // Cleared before parsing. An empty array still reaches addStopPointMarker, which then
            // only removes the old stop markers.
            stopList.clear();
            try {
                JSONObject obj = new JSONObject(jsonData);
                // status/result (success - ok)
                String status = "";
                if (obj.has("status")) {
                    status = obj.getString("status");
                }
                if (status.equals("success")) {
                    if (obj.has("data")) {

                        JSONArray dataObj = obj.getJSONArray("data");
                        if (dataObj.length() > 0) {
                            for (int i = 0; i < dataObj.length(); i++) {
                                Stop temp = new Gson().fromJson(dataObj.get(i).toString(), Stop.class);
                                stopList.add(temp);
                            }
                        }
                        activity.runOnUiThread(() -> {
                            addStopPointMarker();
                        });
                    }
                } else {
                    EposiLog.LogE("DetailActivity", "get vehicle info failed");
                }
            } catch (JSONException e) {
                activity.runOnUiThread(() -> {
                    closeProgressDialog();
                    Toast.makeText(context, "Có lỗi xảy ra", Toast.LENGTH_SHORT).show();
                });
                e.printStackTrace();
            }
        }
    }

    /**
     * Only closes the dialog; the lists keep whatever the last response left in them.
     */
    @Override
    public void onFailed(String msg) {
        activity.runOnUiThread(() -> {
            closeProgressDialog();
        });
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        EposiLog.LogI("DetailTracking", "OnSeekBarChanged = " + i);
        if(isSeekBarSeeking){
            if (i >= angleList.size()) {
                i = angleList.size() - 1;
            }
            progressIndex = i;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Marks the drag start so onProgressChanged applies the position.
        isSeekBarSeeking = true;
        EposiLog.LogI("DetailTracking", "onStartTrackingTouch ");
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Ends the drag; later progress changes from the animation no longer move the index.
        isSeekBarSeeking = false;
        EposiLog.LogI("DetailTracking", "onStopTrackingTouch ");
    }

    /**
     * Records the first camera target, then turns auto-centering off for good once a later target
     * differs in both latitude and longitude. Camera moves made by code count as well, and this
     * method only ever sets the flag to true.
     */
    @Override
    public void onCameraMove() {
        double latTarget = googleMap.getCameraPosition().target.latitude;
        double lngTarget = googleMap.getCameraPosition().target.longitude;
        if (firstLatLng == null) {
            firstLatLng = new LatLng(latTarget, lngTarget);
        } else {
            if (firstLatLng.latitude != latTarget
                    && firstLatLng.longitude != lngTarget
            ) {
                isCameraChanged = true;
                setStopCameraZoom(true);
            }
        }
    }

    @Override
    public void onPause() {
        // Stops both loops so nothing polls or redraws while the fragment is paused.
        handler.removeCallbacks(refreshData);
        handler.removeCallbacks(refreshDataLogRecent);
        super.onPause();
    }

    @Override
    public void onResume() {
        // Removing first avoids a second polling chain. The log stepping resumes only after the
        // next state response posts it.
        handler.removeCallbacks(refreshData);
        handler.removeCallbacks(refreshDataLogRecent);
        handler.post(refreshData);
        super.onResume();
    }
}
