/*
 * Shows the signed-in user's account panel and lets the user change the password or log out; both
 * panels live in one inflated layout, and the code swaps their visibility. onAttach stores the
 * context and builds the RequestManager with this fragment as its observer. onCreate loads two
 * fonts from assets, and onCreateView inflates the layout, fills the name fields from shared
 * preferences and wires the clicks. Text watchers copy the three password fields into string
 * fields, and the save handler checks these strings before sending a JSON change request.
 * onSuccess then stores the new password in preferences and returns to the account panel.
 */
package com.drabeza.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.drabeza.R;
import com.drabeza.network.ClientRequest;
import com.drabeza.network.RequestManager;
import com.drabeza.ui.LoginActivity;
import com.drabeza.utils.EposiLog;
import com.drabeza.utils.SharePreferenceHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountFragment extends Fragment implements View.OnClickListener, ClientRequest.IOkHttpObserver {
    private Activity activity;
    private Context context;
    private View view;
    private TextView txtUsername, txtFullname, save;
    /**
     * Text watchers in onTextChangedListener keep these in sync with the three EditTexts, and the
     * save handler reads these strings rather than the widgets; they start empty, so an untouched
     * form fails the first save check.
     */
    private String strOldPassword = "", strNewPassword = "", strAgainPassword = "";
    private EditText oldPassword, newPassword, againPassword;
    private RequestManager requestManager;
    private LinearLayout layoutAccount, layoutChangePassword;
    /**
     * Reveal flags, one per password field; each is false while its field is masked, and a tap on
     * the matching eye icon flips it.
     */
    private boolean isShow1, isShow2, isShow3;
    private ImageView showHidePassword1, showHidePassword2, showHidePassword3;
    private Typeface typefaceRegular, typefaceMedium;
    private ImageView iconBack;
    private TextView txtToolbar;

    public AccountFragment() {
    }


    /**
     * Attaches an empty argument Bundle; nothing in this class reads the arguments.
     */
    public static AccountFragment newInstance() {
        AccountFragment fragment = new AccountFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context is already set here because onAttach runs before onCreate, and the fonts must
        // exist before onCreateView and setupChangePassword apply them.
        typefaceRegular = Typeface.createFromAsset(context.getAssets(), "SF_Pro_Display_Regular.ttf");
        typefaceMedium = Typeface.createFromAsset(context.getAssets(), "SF_Pro_Display_Medium.ttf");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = getActivity();
        // Passing this makes the fragment the observer whose onSuccess and onFailed receive the
        // change-password response.
        requestManager = new RequestManager(context, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the inflated hierarchy again if onCreateView runs a second time before
        // onDestroyView clears view.
        if (view != null) {
            return view;
        }
        view = inflater.inflate(R.layout.fragrment_account, container, false);

        layoutAccount = view.findViewById(R.id.layout_account);
        RelativeLayout changePassword = view.findViewById(R.id.change_password);
        RelativeLayout logout = view.findViewById(R.id.logout);
        txtUsername = view.findViewById(R.id.username);
        txtFullname = view.findViewById(R.id.fullname);
        txtFullname.setTypeface(typefaceRegular);

        // Must come after the findViewById calls above, since setInfo writes into txtUsername and
        // txtFullname.
        setInfo();

        changePassword.setOnClickListener(this);
        logout.setOnClickListener(this);

        // Runs after inflation because it looks up the change-password widgets in the same layout;
        // it also hides that panel at first.
        setupChangePassword(view);

        return view;
    }

    @Override
    public void onDestroyView() {
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                // Removes every child of the parent container, not only this fragment's view.
                parent.removeAllViews();
            }

            // Clearing the cache makes the next onCreateView inflate a fresh layout.
            view = null;
            super.onDestroyView();
        }
    }

    /**
     * Public so the names can be refreshed later; because it posts through runOnUiThread, it can
     * be called from any thread, and an unset preference shows as empty text.
     */
    public void setInfo() {
        activity.runOnUiThread(() -> {
            String username = SharePreferenceHelper.getSharedPreferenceString(activity, "PREF_USER_KEY", "");
            String fullname = SharePreferenceHelper.getSharedPreferenceString(activity, "PREF_FULLNAME_KEY", "");
            txtUsername.setText(username);
            txtFullname.setText(fullname);
        });
    }

    private void setupChangePassword(View view) {

        layoutChangePassword = view.findViewById(R.id.layout_change_password);
        oldPassword = view.findViewById(R.id.old_password);
        newPassword = view.findViewById(R.id.new_password1);
        againPassword = view.findViewById(R.id.new_password2);

        showHidePassword1 = view.findViewById(R.id.image1);
        showHidePassword2 = view.findViewById(R.id.image2);
        showHidePassword3 = view.findViewById(R.id.image3);

        iconBack = view.findViewById(R.id.ic_back);
        save = view.findViewById(R.id.btn_save);
        txtToolbar = view.findViewById(R.id.user_name_toolbar);


        showHidePassword1.setOnClickListener(this);
        showHidePassword2.setOnClickListener(this);
        showHidePassword3.setOnClickListener(this);
        // Each eye icon starts hidden and appears only once its field has text, as the watchers
        // below decide.
        showHidePassword1.setVisibility(View.GONE);
        showHidePassword2.setVisibility(View.GONE);
        showHidePassword3.setVisibility(View.GONE);

        // The form starts hidden; a tap on the change_password row in onClick reveals it.
        layoutChangePassword.setVisibility(View.GONE);

        iconBack.setOnClickListener(this);
        save.setOnClickListener(this);

        txtToolbar.setTypeface(typefaceMedium);
        save.setTypeface(typefaceRegular);
        oldPassword.setTypeface(typefaceRegular);
        newPassword.setTypeface(typefaceRegular);
        againPassword.setTypeface(typefaceRegular);

        onTextChangedListener();
    }

    private void onTextChangedListener() {
        oldPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit so that btn_save sees the latest text; emptying the field
                // hides its eye icon again, but isShow1 keeps its value.
                strOldPassword = oldPassword.getText().toString();
                if (strOldPassword.length() > 0) {
                    showHidePassword1.setVisibility(View.VISIBLE);
                } else {
                    showHidePassword1.setVisibility(View.GONE);
                }
            }
        });

        newPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same mirroring for the new-password field and its icon.
                strNewPassword = newPassword.getText().toString();
                if (strNewPassword.length() > 0) {
                    showHidePassword2.setVisibility(View.VISIBLE);
                } else {
                    showHidePassword2.setVisibility(View.GONE);
                }
            }
        });

        againPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same mirroring for the confirmation field and its icon.
                strAgainPassword = againPassword.getText().toString();
                if (strAgainPassword.length() > 0) {
                    showHidePassword3.setVisibility(View.VISIBLE);
                } else {
                    showHidePassword3.setVisibility(View.GONE);
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        // One handler serves every clickable view and picks the action by view id.
        switch (v.getId()) {
            case R.id.ic_back:
                // Leaving the form does not clear the typed passwords, so reopening it shows the
                // earlier input.
                hideSoftKeyBoard();
                layoutChangePassword.setVisibility(View.GONE);
                layoutAccount.setVisibility(View.VISIBLE);
                break;
            case R.id.logout:
                // clear saved login state
                SharePreferenceHelper.setSharedPreferenceBoolean(context, "PREF_IS_LOGIN_KEY", false);
                boolean isSave = SharePreferenceHelper.getSharedPreferenceBoolean(context, "PREF_CHECKBOX_SAVE_PASS", false);
                // When the save-password checkbox is off, the stored username and password are
                // blanked; otherwise they stay stored.
                if (!isSave) {
                    SharePreferenceHelper.setSharedPreferenceString(context, "PREF_USER_KEY", "");
                    SharePreferenceHelper.setSharedPreferenceString(context, "PREF_PASSWORD_KEY", "");
                }
                // Finishing the host activity after starting LoginActivity means Back cannot
                // return to this screen.
                startActivity(new Intent(context, LoginActivity.class));
                activity.finish();
                break;
            case R.id.image1:
                // isShow1 starts false, so the first tap removes masking and tints the icon blue;
                // the next tap restores PasswordTransformationMethod and tints it gray.
                if (isShow1) {
                    showHidePassword1.getDrawable().setColorFilter(activity.getResources().getColor(R.color.coloGray), PorterDuff.Mode.SRC_ATOP);
                    oldPassword.setTransformationMethod(new PasswordTransformationMethod());
                } else {
                    showHidePassword1.getDrawable().setColorFilter(activity.getResources().getColor(R.color.colorBlue), PorterDuff.Mode.SRC_ATOP);
                    oldPassword.setTransformationMethod(null);
                }
                isShow1 = !isShow1;
                break;

            case R.id.image2:
                // Same toggle as image1, applied to the new-password field.
                if (isShow2) {
                    showHidePassword2.getDrawable().setColorFilter(activity.getResources().getColor(R.color.coloGray), PorterDuff.Mode.SRC_ATOP);
                    newPassword.setTransformationMethod(new PasswordTransformationMethod());
                } else {
                    showHidePassword2.getDrawable().setColorFilter(activity.getResources().getColor(R.color.colorBlue), PorterDuff.Mode.SRC_ATOP);
                    newPassword.setTransformationMethod(null);
                }
                isShow2 = !isShow2;
                break;

            case R.id.image3:
                // Same toggle again, applied to the confirmation field.
                if (isShow3) {
                    showHidePassword3.getDrawable().setColorFilter(activity.getResources().getColor(R.color.coloGray), PorterDuff.Mode.SRC_ATOP);
                    againPassword.setTransformationMethod(new PasswordTransformationMethod());
                } else {
                    showHidePassword3.getDrawable().setColorFilter(activity.getResources().getColor(R.color.colorBlue), PorterDuff.Mode.SRC_ATOP);
                    againPassword.setTransformationMethod(null);
                }
                isShow3 = !isShow3;
                break;

            case R.id.change_password:
                layoutChangePassword.setVisibility(View.VISIBLE);
                layoutAccount.setVisibility(View.GONE);
                break;
            case R.id.btn_save:
                // Checks run in this order and stop at the first failure: empty old password,
                // empty new password, old password not equal to the stored one, and confirmation
                // not equal to the new one. For example, old abc against stored abc, new x1 and
                // confirmation x2 passes the first three checks and shows password_error_2.
                if (strOldPassword.isEmpty()) {
                    Toast.makeText(context, context.getResources().getString(R.string.password_error_1), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (strNewPassword.isEmpty()) {
                    Toast.makeText(context, context.getResources().getString(R.string.password_error_4), Toast.LENGTH_SHORT).show();
                    return;
                }

                // The old password is checked locally against the copy in preferences before any
                // request is sent; an empty stored value can never match, because strOldPassword
                // is non-empty at this point.
                String savedPassword = SharePreferenceHelper.getSharedPreferenceString(context, "PREF_PASSWORD_KEY", "");
                if (!strOldPassword.equals(savedPassword)) {
                    Toast.makeText(context, context.getResources().getString(R.string.password_error_3), Toast.LENGTH_SHORT).show();
                    return;
                }


                // An empty confirmation also ends here, since it cannot equal the non-empty new
                // password.
                if (!strNewPassword.equals(strAgainPassword)) {
                    Toast.makeText(context, context.getResources().getString(R.string.password_error_2), Toast.LENGTH_SHORT).show();
                    return;
                }

                JSONObject jsonObject = new JSONObject();

                try {
                    // The body carries the stored username, the old password and the new one under
                    // the keys username, password and newpassword.
                    jsonObject.put("username", SharePreferenceHelper.getSharedPreferenceString(context, "PREF_USER_KEY", ""));
                    jsonObject.put("password", strOldPassword);
                    jsonObject.put("newpassword", strNewPassword);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The keyboard is hidden before sending; the outcome arrives later through
                // onSuccess or onFailed.
                hideSoftKeyBoard();
                requestManager.changePassword(jsonObject.toString());
                break;
        }
    }


    private void hideSoftKeyBoard() {
        // hide the softkey
        try {
            // If no view has focus, getCurrentFocus returns null, and the exception that follows
            // is caught below, which leaves the keyboard as it is.
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(String result, String type) {
        EposiLog.LogD("AccountFragment", "Change password result = " + result);
        // The response body is only logged; every success callback stores strNewPassword as the
        // saved password, so the next change is checked against it.
        SharePreferenceHelper.setSharedPreferenceString(context, "PREF_PASSWORD_KEY", strNewPassword);
        // The panel switch and the toast are posted to the UI thread, so the callback may arrive
        // on any thread.
        activity.runOnUiThread(() -> {
            layoutChangePassword.setVisibility(View.GONE);
            layoutAccount.setVisibility(View.VISIBLE);
            Toast.makeText(context, context.getResources().getString(R.string.password_success), Toast.LENGTH_SHORT).show();
        });

    }

    @Override
    public void onFailed(String result) {
        // Shows a general failure toast; the form stays open and keeps its input.
        Toast.makeText(context, context.getResources().getString(R.string.password_failed), Toast.LENGTH_SHORT).show();
    }
}
