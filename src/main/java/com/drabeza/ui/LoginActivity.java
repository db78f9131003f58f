/*
 * Runs the sign-in screen. It takes a username and password, checks location permission and
 * connectivity, then starts a chain of three requests through RequestManager. Every reply comes
 * back to onSuccess, told apart by a type string. A successful login stores the credentials and
 * asks for user info; the info reply stores the full name and asks for the vehicle list. The list
 * reply stores the raw data and the save-password choice, then opens MainActivity and closes this
 * screen. The progress dialog shown at the start is closed on failure, on a rejected login or when
 * the activity stops.
 */
package com.drabeza.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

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
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own RequestManager observer, so each response or failure for requests started here
 * arrives in onSuccess or onFailed.
 */
public class LoginActivity extends AppCompatActivity implements ClientRequest.IOkHttpObserver {
    /**
     * Request code sent with the location permission request and matched again in
     * onRequestPermissionsResult.
     */
    public static final int REQUEST_ID_ACCESS_COURSE_FINE_LOCATION = 100;
    private Button btnLogin;
    private EditText username;
    private EditText password;
    private CheckBox checkboxSavePass;
    /**
     * Set from the fields on each click and read again in onSuccess when the login reply arrives,
     * so the stored credentials are the ones that were sent.
     */
    private String strUsername;
    private String strPassword;
    private RequestManager requestManager;
    /**
     * Created in onCreate on the main thread, so posted work runs on the main looper.
     */
    private Handler handler;
    /**
     * Single progress dialog, created on first use and reused across login attempts.
     */
    private Dialog dialog;
    private LinearLayout containerSavePass;
    private ImageView showPasswordIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The medium weight goes on the button and the regular weight on both text fields.
        Typeface font = Typeface.createFromAsset(getAssets(), "SF_Pro_Display_Regular.ttf");
        Typeface fontIcon = Typeface.createFromAsset(getAssets(), "SF_Pro_Display_Medium.ttf");
        btnLogin = findViewById(R.id.btn_login);
        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
        checkboxSavePass = findViewById(R.id.checkbox_save_pass);

        containerSavePass = findViewById(R.id.container_save_pass);
        showPasswordIcon = findViewById(R.id.showPasswordIcon);


        btnLogin.setTypeface(fontIcon);

        username.setTypeface(font);
        password.setTypeface(font);

        // Passing this twice makes the activity both the context and the observer of the manager.
        requestManager = new RequestManager(this, this);
        handler = new Handler();

        btnLogin.setOnClickListener(btnClick);
        // Lets a tap anywhere on the row toggle the checkbox.
        containerSavePass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkboxSavePass.setChecked(!checkboxSavePass.isChecked());
            }
        });

        showPasswordIcon.setOnClickListener(new View.OnClickListener() {
            // Kept inside the listener instance and starts false, so the first tap reveals the
            // password.
            boolean isPasswordVisible = false;

            @Override
            public void onClick(View v) {
                if (isPasswordVisible) {
                    // Ẩn mật khẩu
                    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    showPasswordIcon.setImageResource(R.drawable.ic_eye);
                } else {
                    // Hiện mật khẩu
                    password.setInputType(InputType.TYPE_CLASS_TEXT);
                    showPasswordIcon.setImageResource(R.drawable.ic_eye_open);
                }
                // Đặt lại con trỏ về cuối văn bản
                password.setSelection(password.length());
                isPasswordVisible = !isPasswordVisible;
            }
        });

        // Runs after the views are bound, so the fields exist when they are prefilled.
        initDataSavePass();
    }

    /**
     * Prefills the fields only when the stored save-password flag is true. That flag is written
     * only when the vehicle list arrives, while the credentials are written on every successful
     * login. For example, with the box unchecked the credentials are still stored, but the fields
     * start empty.
     */
    private void initDataSavePass() {
        boolean isSavePass = SharePreferenceHelper.getSharedPreferenceBoolean(LoginActivity.this, "PREF_CHECKBOX_SAVE_PASS", false);
        checkboxSavePass.setChecked(isSavePass);
        if (isSavePass) {
            String strUsername = SharePreferenceHelper.getSharedPreferenceString(LoginActivity.this, "PREF_USER_KEY", "");
            String strPassword = SharePreferenceHelper.getSharedPreferenceString(LoginActivity.this, "PREF_PASSWORD_KEY", "");
            username.setText(strUsername);
            password.setText(strPassword);
        } else {
            username.setText("");
            password.setText("");
        }
    }

    private View.OnClickListener btnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // When permission is missing, the request is started and this click ends; nothing
            // resumes the login after the user answers, so another tap is needed.
            if (checkPermission()) {
                // The username is trimmed, while the password keeps any leading and trailing
                // spaces.
                strUsername = username.getText().toString().trim();
                strPassword = password.getText().toString();
                // If either field is empty the click ends without a dialog or message.
                if ((strUsername != null && strUsername.isEmpty()) || (strPassword != null && strPassword.isEmpty())) {
                    return;
                }

                hideSoftKeyBoard();
                if (Utils.isNetworkConnected(LoginActivity.this)) {
                    showProgressDialog();
                    // The dialog is shown first, then the login runs on a new thread, so the
                    // dialog covers the whole request chain.
                    new Thread(() -> doLogin(strUsername, strPassword)).start();
                } else {
                    Toast.makeText(LoginActivity.this, "Không có kết nối Internet", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Checks only on API 23 and up. Coarse and fine location must both be granted, otherwise one
     * request for both is made and false is returned.
     */
    private boolean checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCoarseLocation = ContextCompat.checkSelfPermission(LoginActivity.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            int permissionFineLocation = ContextCompat.checkSelfPermission(LoginActivity.this,
                    Manifest.permission.ACCESS_FINE_LOCATION);

            if (permissionCoarseLocation != PackageManager.PERMISSION_GRANTED || permissionFineLocation != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
                ActivityCompat.requestPermissions(LoginActivity.this, permissions, REQUEST_ID_ACCESS_COURSE_FINE_LOCATION);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
        // Acts only on this request code with at least two results, one for each requested
        // permission.
        if (requestCode == REQUEST_ID_ACCESS_COURSE_FINE_LOCATION && grantResults.length > 1) {

            // Note: If request is cancelled, the result arrays are empty.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            }
        }
    }

    /**
     * Builds a JSON body with username and password keys and passes it to the manager along with
     * the raw values. A JSONException only prints a trace, and the request is still sent.
     */
    private void doLogin(String username, String password) {
        JSONObject userPass = new JSONObject();
        try {
            userPass.put("username", username);
            userPass.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestManager.login(username, password, userPass.toString());
    }

    private void showProgressDialog() {
        // Wrapped in runOnUiThread, so it can be called from any thread.
        runOnUiThread(() -> {
            // A dialog still showing from an earlier attempt is dismissed before it is shown
            // again.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (dialog == null) {
                dialog = new Dialog(LoginActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_pregress);
                // Cannot be cancelled by the user, so only closeProgressDialog removes it.
                dialog.setCancelable(false);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            dialog.show();
        });
    }

    /**
     * Does not switch threads itself; the callers in onSuccess and onFailed wrap it in
     * runOnUiThread.
     */
    private void closeProgressDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }


    private void getUserInfo() {
        // Reads PREF_USER_KEY, which onSuccess stores just before calling this.
        handler.post(() -> {
            String strUsername = SharePreferenceHelper.getSharedPreferenceString(LoginActivity.this, "PREF_USER_KEY", "");
            // The literal word username in the path is swapped for the stored name; for example,
            // user abc gives .../auth/abc/info.
            String url = "https://tracking.example/rest/api/v2/auth/username/info".replace("username", strUsername);
            requestManager.getUserInfo(url);
        });
    }


    private void getListVehicle() {
        // Its reply arrives as JSON_TYPE_LIST, the last step of the chain.
        handler.post(() -> requestManager.getAllVehicleData());
    }

    /**
     * Stores data.name under PREF_FULLNAME_KEY, or an empty string when name is absent. With no
     * data object nothing is written, and malformed JSON is only printed, so the list request
     * still follows.
     */
    private void setUserInfo(String response) {
        try {
            JSONObject object = new JSONObject(response);
            if (object.has("data")) {
                JSONObject infoObj = object.getJSONObject("data");
                String fullName = infoObj.has("name") ? infoObj.getString("name") : "";

                SharePreferenceHelper.setSharedPreferenceString(LoginActivity.this, "PREF_FULLNAME_KEY", fullName);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(String response, String type) {
        // Types are compared ignoring case; any other type is ignored.
        if (type.equalsIgnoreCase("JSON_TYPE_LOGIN")) {
            // Adds a missing opening or closing brace before parsing; for example,
            // "status":"success","message":"OK" becomes {"status":"success","message":"OK"}.
            if (!response.startsWith("{")) {
                response = "{" + response;
            }
            if (!response.endsWith("}")) {
                response += "}";
            }
            LoginStatus loginStatus = new Gson().fromJson(response, LoginStatus.class);
            String status = loginStatus.getStatus();
            String message = loginStatus.getMessage();

            // Needs both status success and message OK, each ignoring case; any other pair counts
            // as a rejected login.
            if ("success".equalsIgnoreCase(status) && "OK".equalsIgnoreCase(message)) {
                EposiLog.LogD("LoginActivity", "Login successfully");
                SharePreferenceHelper.setSharedPreferenceBoolean(this, "PREF_IS_LOGIN_KEY", true);
                // Written before getUserInfo, which reads the username back from preferences.
                SharePreferenceHelper.setSharedPreferenceString(this, "PREF_USER_KEY", strUsername);
                SharePreferenceHelper.setSharedPreferenceString(this, "PREF_PASSWORD_KEY", strPassword);

                getUserInfo();
            } else {
                // This path shows fixed English text, while onFailed uses string resources.
                Toast.makeText(LoginActivity.this, "Invalid username or password", Toast.LENGTH_SHORT).show();
                EposiLog.LogD("LoginActivity", "Login failed Invalid username or password");
                SharePreferenceHelper.setSharedPreferenceBoolean(this, "PREF_IS_LOGIN_KEY", false);
                runOnUiThread(() -> {
                    closeProgressDialog();
                });
            }

        } else if (type.equalsIgnoreCase("JSON_TYPE_LIST")) {
            // The list response is stored as received, without parsing.
            SharePreferenceHelper.setSharedPreferenceString(getApplicationContext(), "PREF_DATA_KEY", response);
            // The save-password choice is saved only at this last step, so a chain that stops
            // earlier keeps the previous choice.
            SharePreferenceHelper.setSharedPreferenceBoolean(getApplicationContext(), "PREF_CHECKBOX_SAVE_PASS", checkboxSavePass.isChecked());

            runOnUiThread(() -> {
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                startActivity(intent);
                // Finishing removes the login screen, so Back does not return to it.
                finish();
            });
        } else if (type.equalsIgnoreCase("JSON_TYPE_INFO")) {
            // The name is stored before the list request starts, which keeps the three steps in
            // order.
            setUserInfo(response);
            getListVehicle();
        }
    }

    @Override
    protected void onStop() {
        // Dismisses the dialog whenever the screen stops being visible, including after finish.
        closeProgressDialog();
        super.onStop();
    }

    @Override
    public void onFailed(String message) {
        runOnUiThread(() -> {
            closeProgressDialog();
            // The server text is matched ignoring case to pick the invalid-credentials message;
            // any other failure gets the generic login-failed text.
            if (message.equalsIgnoreCase("Invalid username or password")) {
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.invalid_name_or_password), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_failed), Toast.LENGTH_SHORT).show();

            }
        });
    }

    private void hideSoftKeyBoard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            // getCurrentFocus returns null when no view has focus; the resulting exception is
            // caught and only printed, and the keyboard is left as it is.
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
