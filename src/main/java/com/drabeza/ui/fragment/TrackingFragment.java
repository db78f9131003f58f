/*
 * Shows a fleet of vehicles as clustered, rotated markers on a Google map, with a marker for the
 * user's own location, a search box that filters by vehicle ID, and a detail panel for one
 * selected vehicle. Vehicle lists come in through setData, which keeps the full list and the
 * filtered list and works out each vehicle's heading. It then rebuilds every cluster item on the
 * UI thread once the map exists. The map loads asynchronously: onMapReady sets up the
 * ClusterManager and plots any list that setData stored before the map was ready. A Handler tick
 * re-clusters every second, and selecting, closing or opening a vehicle swaps its cluster item
 * between the normal and selected icons. The host activity must be a MainActivity, and the bitmaps
 * decoded in onCreate must exist before any marker is built.
 */
package com.drabeza.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.drabeza.R;
import com.drabeza.cluster.CarCluster;
import com.drabeza.cluster.CarClusterRenderer;
import com.drabeza.listener.RefreshListener;
import com.drabeza.model.VehicleItemInfo;
import com.drabeza.ui.MainActivity;
import com.drabeza.ui.VehicleDetailActivity;
import com.drabeza.utils.EposiLog;
import com.drabeza.utils.SharePreferenceHelper;
import com.drabeza.utils.Utils;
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
import com.google.gson.Gson;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.Algorithm;
import com.google.maps.android.clustering.algo.GridBasedAlgorithm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fragment handles map readiness, its own button clicks, camera movement, and cluster and item
 * clicks routed through the ClusterManager.
 */
public class TrackingFragment extends Fragment implements OnMapReadyCallback, View.OnClickListener,
        GoogleMap.OnCameraMoveListener, ClusterManager.OnClusterItemClickListener<CarCluster>, ClusterManager.OnClusterClickListener<CarCluster> {

    /**
     * Pixel width that every decoded marker bitmap is scaled to in decodeBitmap, whatever size the
     * drawable has.
     */
    private static final int WIDTH = 150;
    private static final int HEIGHT = 150;
    /**
     * Cached root view; onCreateView returns it as is when it already exists, so the view tree is
     * reused when the fragment's view is recreated.
     */
    private View view;

    private TextView txtToolbar, txtCarId, txtTime, txtAddress;
    private LinearLayout layoutDetail;
    private ImageView btnRefresh, btnClearSearch;
    private EditText edtQuerySearch;

    private Typeface typefaceRegular, typefaceMedium;

    private Activity activity;
    private Context context;

    private GoogleMap googleMap;
    private Marker markerMe;
    private ClusterManager clusterManager;
    private CarClusterRenderer carClusterRenderer;
    private Algorithm<CarCluster> algorithm;

    private Bitmap iconLocationMe;
    /**
     * Last text committed to search; filterListVehicle reads it on every call, including calls
     * from setData.
     */
    private String query;

    private RefreshListener listener;

    /**
     * Filtered list currently plotted; its indexes line up with angles and with
     * previousVehicleItemInfoList when headings are worked out.
     */
    private List<VehicleItemInfo> vehicleItemInfoList = new ArrayList<>();
    /**
     * Full, unfiltered list; setData replaces it only when saveAll is true, so a search refilters
     * the last saved data without replacing it.
     */
    private List<VehicleItemInfo> vehicleItemInfosAll;
    /**
     * Positions from the previous setData call, paired by index with the new list to compute each
     * marker's heading.
     */
    private List<VehicleItemInfo> previousVehicleItemInfoList = new ArrayList<>();
    private Map<Marker, VehicleItemInfo> carMarkerMap = new HashMap<>();

    /**
     * True means the next map-type click switches to satellite; false means it switches back to
     * the normal map.
     */
    private boolean isShowSatellite = true;
    /**
     * Once true, zoomCameraCluster stops fitting the camera to all vehicles, so later data updates
     * keep the user's own view.
     */
    private boolean isCameraChanged;

    /**
     * Icon khi online
     */
    private Bitmap vehicle_running, vehicle_running_selected;
    /**
     * Icon khi dừng
     */
    private Bitmap vehicle_stop, vehicle_stop_selected;
    /**
     * Icon khi tạm dừng
     */
    private Bitmap vehicle_pause, vehicle_pause_selected;
    /**
     * Icon khi offline
     */
    private Bitmap vehicle_missing, vehicle_missing_selected;
    /**
     * Icon khi vượt quá vận tốc cho phép
     */
    private Bitmap vehicle_overspeed, vehicle_overspeed_selected;
    /**
     * Icon với gps tracking hơn 3 giờ
     */
    private Bitmap vehicle_lost_gps, vehicle_lost_gps_selected;

    /**
     * One heading per list index. It starts as a random value between 10 and 350, is replaced by
     * any non-zero computed heading, and is never shrunk.
     */
    private List<Float> angles;
    /**
     * Camera target at the first camera-move event, kept as the baseline that later moves are
     * compared against.
     */
    private LatLng firstLatLng;
    /**
     * Mirrors the items held by clusterManager; every add or remove in this class is applied to
     * both, so zoom and tick code can walk this list.
     */
    private List<CarCluster> carClusterList = new ArrayList<>();

    private Handler handler;

    /**
     * Tick counter passed to new CarCluster items and pushed to existing ones each second; setData
     * resets it to 0.
     */
    private int indexArray = 0;

    /**
     * Item currently drawn with the selected icon and shown in the detail panel; null when no
     * vehicle is selected.
     */
    private CarCluster carClusterSelected;

    public TrackingFragment() {
        // Required empty public constructor
    }

    /**
     * Arguments are an empty Bundle, so the instance keeps no parameters.
     */
    public static TrackingFragment newInstance() {
        TrackingFragment fragment = new TrackingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = getActivity();
        ((MainActivity) activity).setUpData();
        EposiLog.LogD("TrackingFragment", "onAttach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Typefaces are loaded here so they exist before onCreateView and setupDetailView apply
        // them.
        typefaceRegular = Typeface.createFromAsset(getContext().getAssets(), "SF_Pro_Display_Regular.ttf");
        typefaceMedium = Typeface.createFromAsset(getContext().getAssets(), "SF_Pro_Display_Medium.ttf");
        // All marker bitmaps are decoded once here, so getMarkerIcon only picks among bitmaps that
        // already exist.
        iconLocationMe = decodeBitmap(R.drawable.ic_marker_me);
        previousVehicleItemInfoList = new ArrayList<>();
        // A Handler built without a Looper binds to the calling thread; onCreate runs on the main
        // thread, so refreshData runs there too.
        handler = new Handler();
        vehicle_lost_gps = decodeBitmap(R.drawable.ic_car_gps);
        vehicle_missing = decodeBitmap(R.drawable.ic_car_offline);
        vehicle_overspeed = decodeBitmap(R.drawable.ic_car_running_over);
        vehicle_pause = decodeBitmap(R.drawable.ic_car_stop_running);
        vehicle_running = decodeBitmap(R.drawable.ic_car_online);
        vehicle_stop = decodeBitmap(R.drawable.ic_car_stop);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reusing the cached view skips inflation, the map lookup and listener setup on later view
        // creations.
        if (view != null)
            return view;
        view = inflater.inflate(R.layout.fragrment_tracking, container, false);
        // The map is looked up through the activity's framework fragment manager, and getMapAsync
        // calls onMapReady later, so googleMap stays null until then.
        MapFragment mapFragment = (MapFragment) activity.getFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        txtToolbar = view.findViewById(R.id.user_name_toolbar);
        txtToolbar.setTypeface(typefaceMedium);
        ImageView btnReload = view.findViewById(R.id.btn_reload);
        ImageView btnMapType = view.findViewById(R.id.map_type);
        ImageView btnFocusMe = view.findViewById(R.id.focus_me);
        // btnRefresh and btnReload are the same R.id.btn_reload view, and both get this fragment
        // as their click handler.
        btnRefresh = view.findViewById(R.id.btn_reload);
        btnRefresh.setOnClickListener(this);
        btnReload.setOnClickListener(this);
        btnMapType.setOnClickListener(this);
        btnFocusMe.setOnClickListener(this);
        setupDetailView();
        edtQuerySearch = view.findViewById(R.id.edit_query);
        btnClearSearch = view.findViewById(R.id.btn_clear_search);
        // Clearing the text fires afterTextChanged with empty text, which runs handleSearch with
        // an empty query and so restores the full list.
        btnClearSearch.setOnClickListener(view -> edtQuerySearch.setText(""));
        // Only the search action is consumed: it hides the keyboard and searches when there is
        // text. Any other action returns false so default handling continues.
        edtQuerySearch.setOnEditorActionListener((view, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideSoftKeyBoard();
                if (!edtQuerySearch.getText().toString().isEmpty()) {
                    handleSearch();
                }
                return true;
            }
            return false;
        });
        return view;
    }


    @Override
    public void onStart() {
        super.onStart();
        // The watcher is attached only between onStart and onStop, so text changes while the
        // fragment is stopped trigger no refilter.
        edtQuerySearch.addTextChangedListener(textWatcher);
    }

    @Override
    public void onStop() {
        super.onStop();
        edtQuerySearch.removeTextChangedListener(textWatcher);
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Typing only toggles the clear button; filtering happens on the search action, or
            // here when the field becomes empty.
            btnClearSearch.setVisibility(editable.length() == 0 ? View.GONE : View.VISIBLE);
            if (editable.toString().isEmpty()) {
                handleSearch();
            }
        }
    };

    /**
     * Stores the query and then calls setData with saveAll false, which refilters the saved full
     * list and replots it. If the match set is neither empty nor the whole list, it centres on the
     * first match. Example: 20 vehicles with 1 match gives zoom 13; 3 matches give zoom 10; 20
     * matches leave the camera to setData's fit. Exceptions, such as googleMap still being null,
     * are swallowed.
     */
    private void handleSearch() {
        query = edtQuerySearch.getText().toString();
        List<VehicleItemInfo> filterList = filterListVehicle(vehicleItemInfosAll);
        setData(vehicleItemInfosAll, false);
        if (filterList != null) {
            try {
                if (!filterList.isEmpty() && filterList.size() != vehicleItemInfosAll.size()) {
                    VehicleItemInfo vehicleItemInfo = filterList.get(0);
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(new LatLng(vehicleItemInfo.getLatitude(), vehicleItemInfo.getLongitude()));
                    CameraUpdate cameraZoom = CameraUpdateFactory.zoomTo(filterList.size() == 1 ? 13 : 10);
                    googleMap.moveCamera(cameraUpdate);
                    googleMap.animateCamera(cameraZoom);
                }
            } catch (Exception ex) {

            }
        }

    }

    private void hideSoftKeyBoard() {
        try {
            // getCurrentFocus can return null when nothing has focus; the resulting exception is
            // caught and printed.
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getActivity().getSystemService(
                            Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(
                    getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs view to be inflated and the typefaces from onCreate to be loaded; both close and show
     * buttons go to onClick.
     */
    private void setupDetailView() {
        layoutDetail = view.findViewById(R.id.layout_detail);
        txtCarId = view.findViewById(R.id.id_car);
        txtTime = view.findViewById(R.id.time);
        txtAddress = view.findViewById(R.id.address);
        Button btnShow = view.findViewById(R.id.btn_show);
        Button btnClose = view.findViewById(R.id.btn_close);
        txtCarId.setTypeface(typefaceRegular);
        txtTime.setTypeface(typefaceRegular);
        txtAddress.setTypeface(typefaceRegular);
        btnShow.setOnClickListener(this);
        btnClose.setOnClickListener(this);
    }

    @Override
    public void onDestroyView() {
        if (view != null) {
            // Removes every child of the parent container, and super.onDestroyView is called only
            // when a cached view exists.
            ViewGroup parentViewGroup = (ViewGroup) view.getParent();
            if (null != parentViewGroup) {
                parentViewGroup.removeAllViews();
            }
            super.onDestroyView();
        }
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        // Markers are placed first, and then clusterManager takes marker clicks and camera-idle
        // events so that clustering reruns after each pan or zoom.
        addMeMarker();
        setUpCluster();
        this.googleMap.setOnMarkerClickListener(clusterManager);
        this.googleMap.setOnCameraMoveListener(this);
        this.googleMap.setOnCameraIdleListener(clusterManager);
        // Plots a list that setData stored before the map was ready. angles.get(i) stays in range
        // because setData grows angles to the full list size, and the filtered list is never
        // longer than that.
        if (vehicleItemInfoList != null && vehicleItemInfoList.size() > 0) {
            clusterManager.clearItems();
            carClusterList.clear();
            for (int i = 0; i < vehicleItemInfoList.size(); i++) {
                VehicleItemInfo vehicleItemInfo = vehicleItemInfoList.get(i);
                // Vehicles with latitude or longitude at or below zero are left off the map here
                // and in setData.
                if (vehicleItemInfo.getLatitude() > 0 && vehicleItemInfo.getLongitude() > 0) {
                    addClusterItem(vehicleItemInfo, angles.get(i));
                }
            }
            clusterManager.cluster();
            zoomCameraCluster();
        }
    }

    /**
     * Reuses the manager and renderer if they already exist, but builds a new grid-based algorithm
     * on each call.
     */
    private void setUpCluster() {
        if (clusterManager == null) {
            clusterManager = new ClusterManager<>(context, googleMap);
        }
        if (carClusterRenderer == null) {
            carClusterRenderer = new CarClusterRenderer(context, googleMap, clusterManager);
        }
        algorithm = new GridBasedAlgorithm<>();
        clusterManager.setRenderer(carClusterRenderer);
        clusterManager.setOnClusterItemClickListener(this);
        clusterManager.setOnClusterClickListener(this);
        clusterManager.setAlgorithm(algorithm);
    }

    /**
     * Builds an item with the normal icon at the current tick and adds it to both the manager and
     * carClusterList.
     */
    private void updateClusterItem(VehicleItemInfo vehicleItemInfo, float angle) {
        Bitmap icon = getMarkerIcon(vehicleItemInfo);
        CarCluster carCluster = new CarCluster(vehicleItemInfo, icon, angle, indexArray);
        clusterManager.addItem(carCluster);
        carClusterList.add(carCluster);
    }

    /**
     * Every replot rebuilds all items, so a vehicle whose ID matches the selection gets the
     * selected icon and becomes the new carClusterSelected. Its selection therefore survives fresh
     * data.
     */
    private void addClusterItem(VehicleItemInfo vehicleItemInfo, float angle) {
        CarCluster carCluster;
        if (carClusterSelected != null) {
            if (carClusterSelected.getVehicleItemInfo().getId().equals(vehicleItemInfo.getId())) {
                Bitmap icon = getSelectedMarkerIcon(vehicleItemInfo);
                carCluster = new CarCluster(vehicleItemInfo, icon, angle, indexArray);
                carClusterSelected = carCluster;
                clusterManager.addItem(carCluster);
            } else {
                Bitmap icon = getMarkerIcon(vehicleItemInfo);
                carCluster = new CarCluster(vehicleItemInfo, icon, angle, indexArray);
                clusterManager.addItem(carCluster);
            }
        } else {
            Bitmap icon = getMarkerIcon(vehicleItemInfo);
            carCluster = new CarCluster(vehicleItemInfo, icon, angle, indexArray);
            clusterManager.addItem(carCluster);
        }
        carClusterList.add(carCluster);
    }

    /**
     * Replaces the item with a normal-icon copy that keeps the same heading and takes the current
     * tick, then reclusters to redraw it.
     */
    private void resetCluster(CarCluster carCluster) {
        EposiLog.LogI("TrackingFragment", "resetCluster: " + carCluster.getVehicleItemInfo().getId());
        VehicleItemInfo vehicleItemInfo = carCluster.getVehicleItemInfo();
        float angle = carCluster.getAngle();
        clusterManager.removeItem(carCluster);
        carClusterList.remove(carCluster);
        Bitmap icon = getMarkerIcon(vehicleItemInfo);
        CarCluster carClusterTemp = new CarCluster(vehicleItemInfo, icon, angle, indexArray);
        clusterManager.addItem(carClusterTemp);
        carClusterList.add(carClusterTemp);
        clusterManager.cluster();

    }

    private void addMeMarker() {
        // Removing the old marker first stops markers from piling up, since setData calls this on
        // every replot.
        if (markerMe != null) {
            markerMe.remove();
        }
        // Coordinates are stored as strings. The fixed defaults are used unless both are
        // non-empty, and a non-numeric stored value makes parseDouble throw.
        String lat = SharePreferenceHelper.getSharedPreferenceString(context, "PREF_LAT_KEY", "");
        String lng = SharePreferenceHelper.getSharedPreferenceString(context, "PREF_LNG_KEY", "");
        Double latitude = 21.028511;
        Double longitude = 105.804817;
        if (!lat.isEmpty() && !lng.isEmpty()) {
            latitude = Double.parseDouble(lat);
            longitude = Double.parseDouble(lng);
        }
        LatLng pos = new LatLng(latitude, longitude);
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(pos);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconLocationMe));
        markerOptions.anchor(0.5f, 0.5f);
        markerMe = googleMap.addMarker(markerOptions);
    }


    /**
     * Fits all plotted vehicles on screen until the user moves the camera or clicks a cluster.
     * Positions with latitude or longitude at or below 1 are left out of the bounds, and
     * LatLngBounds.Builder.build needs at least one included point.
     */
    private void zoomCameraCluster() {
        //zoom to all marker
        if (carClusterList != null && carClusterList.size() > 0 && !isCameraChanged) {
            EposiLog.LogI("TrackingFragment", "zoomCameraCluster");
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (CarCluster clusterItem : carClusterList) {
                if (clusterItem.getPosition().latitude > 1 && clusterItem.getPosition().longitude > 1) {
                    builder.include(clusterItem.getPosition());
                }
            }
            LatLngBounds bounds = builder.build();
            // Padding is 30% of the smaller screen side; for example, 1080×2340 pixels gives
            // int(1080 × 0.3) = 324.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, getResources().getDisplayMetrics().widthPixels,
                    getResources().getDisplayMetrics().heightPixels, (int) (Math.min
                            (getResources().getDisplayMetrics().widthPixels,
                                    getResources().getDisplayMetrics().heightPixels) * 0.3)
            );
            googleMap.moveCamera(cu);
            googleMap.animateCamera(cu);
        }
    }

    private void zoomCameraToMyLocation() {
        if (markerMe != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(markerMe.getPosition());
            // Centres on the user's marker and then animates to a fixed zoom of 4.8.
            CameraUpdate cameraZoom = CameraUpdateFactory.zoomTo(4.8f);
            googleMap.moveCamera(cameraUpdate);
            googleMap.animateCamera(cameraZoom);
        }
    }

    /**
     * Must be set before the reload button is clicked, because onClick calls listener.onRefresh
     * with no null check.
     */
    public void setCallback(RefreshListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCameraMove() {
        double latitude = googleMap.getCameraPosition().target.latitude;
        double longitude = googleMap.getCameraPosition().target.longitude;
        if (firstLatLng == null) {
            firstLatLng = new LatLng(latitude, longitude);
        } else if (firstLatLng.latitude != latitude && firstLatLng.longitude != longitude) {
            isCameraChanged = true;
        }
    }

    @Override
    public void onPause() {
        // Stops the one-second tick; in this class only setData posts it again.
        handler.removeCallbacks(refreshData);
        super.onPause();
    }

    /**
     * Resets the tick and restarts its chain, saves the previous positions, grows angles, replaces
     * the filtered list, and then replots on the UI thread. removeCallbacks before post keeps a
     * single refreshData chain running.
     */
    public void setData(List<VehicleItemInfo> vehicleItemInfosAll, boolean saveAll) {
        indexArray = 0;
        handler.removeCallbacks(refreshData);
        handler.post(refreshData);
        if (vehicleItemInfosAll != null) {
            // On the first call the previous list is the incoming list itself, so start and end
            // points match. Later calls copy the filtered list that was plotted before this call.
            if (previousVehicleItemInfoList.size() == 0) {
                previousVehicleItemInfoList.addAll(vehicleItemInfosAll);
            } else {
                previousVehicleItemInfoList.clear();
                previousVehicleItemInfoList.addAll(vehicleItemInfoList);
            }
            if (angles == null) {
                angles = new ArrayList<>();
            }
            // Example: angles holds 5 values and 8 vehicles arrive, so random headings are
            // appended at indexes 5, 6 and 7.
            if (angles.size() < vehicleItemInfosAll.size()) {
                for (int i = angles.size(); i < vehicleItemInfosAll.size(); i++) {
                    angles.add(Utils.randFloat(10.0f, 350.0f));
                }
            }
            vehicleItemInfoList.clear();
            if (saveAll) {
                this.vehicleItemInfosAll = vehicleItemInfosAll;
            }
            // vehicleItemInfoList is filled from the incoming list, not from the saved one, so a
            // search call passes vehicleItemInfosAll explicitly.
            vehicleItemInfoList.addAll(filterListVehicle(vehicleItemInfosAll));
            //add marker after search
            if (isAdded())
                activity.runOnUiThread(() -> {
                    if (googleMap != null) {
                        if (vehicleItemInfoList.size() > 0) {
                            addMeMarker();
                            clusterManager.clearItems();
                            carClusterList.clear();
                            int oldListSize = previousVehicleItemInfoList.size();
                            int listSize = vehicleItemInfoList.size();
                            EposiLog.LogI("TrackingFragment", "oldListSize = " + oldListSize + ", listSize = " + listSize);
                            // Current and previous vehicles are paired by list position, not by
                            // ID. When the previous list is shorter, get throws, and the vehicle
                            // serves as its own previous point.
                            for (int i = 0; i < listSize; i++) {
                                VehicleItemInfo vehicleItemInfo = null;
                                try {
                                    vehicleItemInfo = vehicleItemInfoList.get(i);
                                } catch (Exception e) {
                                    EposiLog.LogI("TrackingFragment", "oldListSize = " + oldListSize + ", listSize = " + listSize);
                                }
                                if (vehicleItemInfo != null && vehicleItemInfo.getLatitude() > 0 && vehicleItemInfo.getLongitude() > 0) {
                                    VehicleItemInfo vehicleItemInfoPrev = null;
                                    try {
                                        vehicleItemInfoPrev = previousVehicleItemInfoList.get(i);
                                    } catch (Exception e) {
                                        vehicleItemInfoPrev = vehicleItemInfo;
                                    }
                                    if (vehicleItemInfoPrev != null) {
                                        float angle = (float) Utils.calculateAngle(new LatLng(vehicleItemInfoPrev.getLatitude(), vehicleItemInfoPrev.getLongitude()),
                                                new LatLng(vehicleItemInfo.getLatitude(), vehicleItemInfo.getLongitude()));
                                        // A zero heading falls back to the stored angle for this
                                        // index; a non-zero one is saved so a later zero result
                                        // can reuse it.
                                        if (angle == 0) {
                                            angle = angles.get(i);
                                        } else {
                                            angles.set(i, angle);
                                        }
                                        addClusterItem(vehicleItemInfo, angle);
                                    }
                                }
                            }
                            clusterManager.cluster();
                            zoomCameraCluster();
                        } else {
                            // An empty filtered list clears every vehicle item, and clustering
                            // runs again so the map shows none.
                            clusterManager.clearItems();
                            carClusterList.clear();
                            clusterManager.cluster();
                        }
                    }
                });

        }
    }

    /**
     * Every 1000 ms this bumps indexArray, pushes it to every item and reclusters so the renderer
     * can redraw, then reschedules itself.
     */
    private Runnable refreshData = new Runnable() {
        @Override
        public void run() {
            indexArray++;
            if (carClusterList != null && carClusterList.size() > 0) {
                for (int i = 0; i < carClusterList.size(); i++) {
                    CarCluster carCluster = carClusterList.get(i);
                    carCluster.setIndexLogRecent(indexArray);
                }
                clusterManager.cluster();
            }
            handler.postDelayed(refreshData, 1000);
        }
    };

    /**
     * Returns the input list itself when the query is null or empty or the list is null. Otherwise
     * it matches case-insensitively on ID substrings, trimming the query but not the ID; for
     * example, " AB " matches ID "cab-1".
     */
    private List<VehicleItemInfo> filterListVehicle(List<VehicleItemInfo> vehicleItemInfoList) {
        if (query == null || query.isEmpty() || vehicleItemInfoList == null)
            return vehicleItemInfoList;
        List<VehicleItemInfo> filterList = new ArrayList<>();
        for (VehicleItemInfo info : vehicleItemInfoList) {
            if (info.getId().toLowerCase().contains(query.toLowerCase().trim())) {
                filterList.add(info);
            }
        }
        return filterList;
    }

    /**
     * Later rules override earlier ones. Speed 3 or more gives overspeed above the limit,
     * otherwise running. Below 3, I0 of 1 gives pause, 0 gives stop, and any other value keeps
     * running. Time after timeGPS gives missing. A time (in seconds) older than 10,800,000 ms, or
     * 3 hours, gives lost GPS above all. A null vehicle gives stop.
     */
    private Bitmap getMarkerIcon(VehicleItemInfo vehicleItemInfo) {
        if (vehicleItemInfo == null)
            return vehicle_stop;
        Bitmap resultBmp = vehicle_running;
        if (vehicleItemInfo.getSpeed() >= 3) {
            resultBmp = vehicleItemInfo.getSpeed() > vehicleItemInfo.getSpeedLimit() ?
                    vehicle_overspeed : vehicle_running;
        }
        if (vehicleItemInfo.getSpeed() < 3) {
            if (vehicleItemInfo.getI0() == 1) {
                resultBmp = vehicle_pause;
            }
            if (vehicleItemInfo.getI0() == 0) {
                resultBmp = vehicle_stop;
            }
        }
        if (vehicleItemInfo.getTime() > vehicleItemInfo.getTimeGPS()) {
            resultBmp = vehicle_missing;
        }
        if (System.currentTimeMillis() - vehicleItemInfo.getTime() * 1000 > 3 * 60 * 60 * 1000) { //lost gps 3 hours
            resultBmp = vehicle_lost_gps;
        }
        return resultBmp;
    }

    /**
     * Applies the same rules and thresholds as getMarkerIcon.
     */
    private Bitmap getSelectedMarkerIcon(VehicleItemInfo vehicleItemInfo) {
        if (vehicleItemInfo == null)
            return vehicle_stop;
        Bitmap resultBmp = vehicle_running;
        if (vehicleItemInfo.getSpeed() >= 3) {
            resultBmp = vehicleItemInfo.getSpeed() > vehicleItemInfo.getSpeedLimit() ?
                    vehicle_overspeed : vehicle_running;
        }
        if (vehicleItemInfo.getSpeed() < 3) {
            if (vehicleItemInfo.getI0() == 1) {
                resultBmp = vehicle_pause;
            }
            if (vehicleItemInfo.getI0() == 0) {
                resultBmp = vehicle_stop;
            }
        }
        if (vehicleItemInfo.getTime() > vehicleItemInfo.getTimeGPS()) {
            resultBmp = vehicle_missing;
        }
        if (System.currentTimeMillis() - vehicleItemInfo.getTime() * 1000 > 3 * 60 * 60 * 1000) { //lost gps 3 hours
            resultBmp = vehicle_lost_gps;
        }
        return resultBmp;
    }

    private Bitmap decodeBitmap(int drawableId) {
        // The drawable must be a BitmapDrawable or the cast throws. Scaling uses no filtering, so
        // edges are not smoothed.
        Bitmap imageBitmap = ((BitmapDrawable) getResources().getDrawable(drawableId)).getBitmap();
        return Bitmap.createScaledBitmap(imageBitmap, WIDTH, HEIGHT, false);
    }

    /**
     * Time is in seconds, so it is multiplied by 1000 for the formatter. An apostrophe is inserted
     * after the first five characters, which needs at least five characters of text.
     */
    private void setDetailData(VehicleItemInfo vehicleItemInfo) {
        layoutDetail.setVisibility(View.VISIBLE);
        String id = vehicleItemInfo.getId();
        String address = vehicleItemInfo.getAddress();
        int speed = vehicleItemInfo.getSpeed();
        String convertToHumanTime = Utils.convertToHumanTime(vehicleItemInfo.getTime() * 1000L);
        convertToHumanTime = convertToHumanTime.substring(0, 5) + "'" + convertToHumanTime.substring(5);
        txtCarId.setText(id + " - " + speed + " km/h");
        txtAddress.setText(address);
        txtTime.setText(convertToHumanTime);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_reload:
                // Reload only forwards to the registered listener, which supplies new data through
                // setData.
                listener.onRefresh();
                break;

            case R.id.map_type:
                if (googleMap != null) {
                    if (isShowSatellite) {
                        googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        isShowSatellite = false;

                    } else {
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        isShowSatellite = true;
                    }
                }
                break;
            case R.id.btn_close:
                // Requires a current selection: the detail panel is hidden, the vehicle is redrawn
                // with its normal icon, and the selection is cleared.
                VehicleItemInfo vehicleItemInfo = carClusterSelected.getVehicleItemInfo();
                Marker marker = Utils.getMarkerFromHashMap(carMarkerMap, vehicleItemInfo);
                if (marker != null) {
                    marker.remove();
                }
                txtToolbar.setText(context.getResources().getString(R.string.tracking));
                layoutDetail.setVisibility(View.GONE);
                ((MainActivity) activity).setLayoutBotVisible(true);
                resetCluster(carClusterSelected);
                carClusterSelected = null;
                break;
            case R.id.btn_show:
                txtToolbar.setText(context.getResources().getString(R.string.tracking));
                layoutDetail.setVisibility(View.GONE);
                ((MainActivity) activity).setLayoutBotVisible(true);
                // Values are read from the selection before resetCluster and the null assignment,
                // which replace it. The vehicle goes to the detail screen as an ID, a heading and
                // Gson JSON.
                VehicleItemInfo vehicleItemInfo1 = carClusterSelected.getVehicleItemInfo();
                float angle = carClusterSelected.getAngle();
                Gson gson = new Gson();
                String infoObj = gson.toJson(vehicleItemInfo1);
                Intent intent = new Intent(context, VehicleDetailActivity.class);
                intent.putExtra("VEHICLE_ID", vehicleItemInfo1.getId());
                intent.putExtra("VEHICLE_ICON_ANGLE", angle);
                intent.putExtra("VEHICLE_OBJ", infoObj);
                context.startActivity(intent);
                resetCluster(carClusterSelected);
                carClusterSelected = null;
                break;
            case R.id.focus_me:
                zoomCameraToMyLocation();
                break;
        }

    }

    @Override
    public boolean onClusterItemClick(CarCluster carCluster) {
        ((MainActivity) activity).setLayoutBotVisible(false);
        VehicleItemInfo vehicleItemInfo = carCluster.getVehicleItemInfo();
        float angle = carCluster.getAngle();
        // Only a different previous selection is reset. Clicking the selected vehicle again just
        // replaces it with a new selected-icon copy.
        if (carClusterSelected != null && carClusterSelected != carCluster) {
            resetCluster(carClusterSelected);
        }
        clusterManager.removeItem(carCluster);
        carClusterList.remove(carCluster);
        Bitmap icon = getSelectedMarkerIcon(vehicleItemInfo);
        CarCluster carClusterTemp = new CarCluster(vehicleItemInfo, icon, angle, indexArray);
        clusterManager.addItem(carClusterTemp);
        carClusterList.add(carClusterTemp);
        clusterManager.cluster();
        carClusterSelected = carClusterTemp;
        EposiLog.LogI("TrackingFragment", "Cluster selected: " + carClusterSelected.getVehicleItemInfo().getId());
        setDetailData(vehicleItemInfo);
        // Returning true consumes the click, so the map's default marker-click handling does not
        // run.
        return true;
    }

    @Override
    public boolean onClusterClick(Cluster<CarCluster> cluster) {
        // Setting the flag stops later data updates from re-fitting to all vehicles after the user
        // zooms into a cluster.
        isCameraChanged=true;
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (CarCluster clusterItem : cluster.getItems()) {
            builder.include(clusterItem.getPosition());
        }
        LatLngBounds bounds = builder.build();
        // Padding here is 30% of screen width only; for example, a width of 1080 gives 324 pixels.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels, (int) (getResources().getDisplayMetrics().widthPixels * 0.3));
        googleMap.moveCamera(cu);
        googleMap.animateCamera(cu);
        return true;
    }

}
