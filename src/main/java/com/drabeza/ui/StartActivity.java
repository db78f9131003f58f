/*
 * Runs the entry screen that decides where the user goes next. It first checks location
 * permission; when granted, it stores the last known position in preferences. One second later, a
 * saved login flag leads to a fresh login with the stored credentials, and otherwise to
 * LoginActivity. A successful login opens MainActivity. Failures and offline starts show a dialog
 * whose OK button goes to LoginActivity.
 */
package com.drabeza.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.drabeza.R;
import com.drabeza.model.LoginStatus;
import com.drabeza.network.ClientRequest;
import com.drabeza.network.RequestManager;
import com.drabeza.utils.EposiLog;
import com.drabeza.utils.SharePreferenceHelper;
import com.drabeza.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends AppCompatActivity implements ClientRequest.IOkHttpObserver {
    /**
     * Same value as MainActivity's code; each activity handles only its own permission results.
     */
    public static final int REQUEST_ID_ACCESS_COURSE_FINE_LOCATION = 100;
    private FusedLocationProviderClient fusedLocationClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        checkPermission();
    }

    /**
     * After a 1000 ms delay there are three outcomes: logged in and online re-authenticates,
     * logged in and offline shows the fixed alert, and not logged in goes straight to
     * LoginActivity.
     */
    private void checkLogin() {
        new Handler().postDelayed(() -> {
            if (SharePreferenceHelper.getSharedPreferenceBoolean(this, "PREF_IS_LOGIN_KEY", false)) {

                if (Utils.isNetworkConnected(this)) {
                    doLogin();
                } else {
                    showAlertDialog("Không có kết nối internet");
                }

            } else {
                startActivity(new Intent(this, LoginActivity.class));
                finish();
            }
        }, 1000);
    }

    /**
     * Re-sends the saved username and password as a JSON body {"username":…,"password":…}, with
     * this activity passed in to receive the reply. If either value is empty, nothing is sent and
     * the screen stays as it is.
     */
    private void doLogin() {
        String user = SharePreferenceHelper.getSharedPreferenceString(this, "PREF_USER_KEY", "");
        String pass = SharePreferenceHelper.getSharedPreferenceString(this, "PREF_PASSWORD_KEY", "");
        if (!user.isEmpty() && !pass.isEmpty()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("username", user);
                jsonObject.put("password", pass);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            new RequestManager(this, this).login(user, pass, jsonObject.toString());
        }
    }

    /**
     * Requests both location permissions if either is missing. When both are held, or below API
     * 23, it starts the login check and the one-time location read together.
     */
    private void checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCoarseLocation = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
            int permissionFineLocation = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionCoarseLocation != PackageManager.PERMISSION_GRANTED || permissionFineLocation != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_ID_ACCESS_COURSE_FINE_LOCATION);
            } else {
                checkLogin();
                getCurrentLocation();
            }
        } else {
            checkLogin();
            getCurrentLocation();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_ID_ACCESS_COURSE_FINE_LOCATION) {
            // Both results must be granted. After a denial the login check still runs, but no
            // location is read.
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                // All Permissions Granted
                checkLogin();
                getCurrentLocation();
            } else {
                // Permission Denied
                checkLogin();
            }
        }
    }

    /**
     * Reads one cached fix rather than subscribing. It returns early only when fine and coarse are
     * both denied, and stores nothing when the provider has no last location.
     */
    private void getCurrentLocation() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }
        EposiLog.LogD("StartActivity", "get current location");

        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(location -> {
                    if (location != null) {
                        SharePreferenceHelper.setSharedPreferenceString(StartActivity.this, "PREF_LAT_KEY", String.valueOf(location.getLatitude()));
                        SharePreferenceHelper.setSharedPreferenceString(StartActivity.this, "PREF_LNG_KEY", String.valueOf(location.getLongitude()));
                    }
                });
    }

    /**
     * True only for ConnectionResult.SUCCESS; a toast is shown only when the error is one the user
     * can resolve, and the result is false in every other case.
     */
    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        } else if (googleApiAvailability.isUserResolvableError(resultCode)) {
            Toast.makeText(this, "Please Install google play services to use this application", Toast.LENGTH_LONG).show();
        }
        return false;
    }

    /**
     * OK opens LoginActivity and finishes this one. The dialog is not shown while the activity is
     * finishing. Because the dialog is cancelable, dismissing it without OK leaves the user on
     * this screen.
     */
    private void showAlertDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setCancelable(true);
        builder.setPositiveButton("OK", (dialog, which) -> {
            startActivity(new Intent(StartActivity.this, LoginActivity.class));
            dialog.dismiss();
            finish();
        });

        AlertDialog alertDialog = builder.create();
        if (!isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * Adds a missing opening or closing brace before Gson parsing, so
     * "status":"success","message":"OK" becomes a full object. Both fields must match (ignoring
     * case) to open MainActivity. The UI work is posted with runOnUiThread.
     */
    @Override
    public void onSuccess(String data, String type) {

        if (!data.startsWith("{")) {
            data = "{" + data;
        }

        if (!data.endsWith("}")) {
            data += "}";
        }
        LoginStatus loginStatus = new Gson().fromJson(data, LoginStatus.class);
        String status = loginStatus.getStatus();
        String msg = loginStatus.getMessage();

        if ("success".equalsIgnoreCase(status) && "OK".equalsIgnoreCase(msg)) {
            runOnUiThread(() ->  {
                startActivity(new Intent(StartActivity.this, MainActivity.class));
                finish();
            });

        } else {
            runOnUiThread(() ->  {
                showAlertDialog(msg);
            });
        }

    }

    @Override
    public void onFailed(String errorMes) {
        showAlertDialog(errorMes);
    }
}
