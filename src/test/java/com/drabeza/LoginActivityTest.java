/*
 * Each test builds a fresh LoginActivity, types into the username and password fields and clicks
 * login. It then checks the progress dialog, toasts, the next started activity and the stored
 * preferences. Logins go over the network, so the tests wait for the outcome before checking it.
 */
package com.drabeza;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;

import com.drabeza.ui.LoginActivity;
import com.drabeza.ui.MainActivity;
import com.drabeza.utils.SharePreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Login through LoginActivity against the server stand-in. */
public class LoginActivityTest extends ServerTestBase {
    private LoginActivity login;

    private EditText field(int id) {
        return login.findViewById(id);
    }

    private void submit(String user, String pass) {
        field(R.id.username).setText(user);
        field(R.id.password).setText(pass);
        login.findViewById(R.id.btn_login).performClick();
    }

    private String pref(String key) {
        return SharePreferenceHelper.getSharedPreferenceString(app, key, "");
    }

    @Test
    public void goodCredentialsOpenMainAndSavedPasswordPrefillsNextLogin() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Clicking the container toggles the save-password checkbox, as the last test shows, so
        // this login is saved.
        login.findViewById(R.id.container_save_pass).performClick();
        submit("demo", "123456");
        // The progress dialog shows at once, while the request is still pending.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitUntil(login::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals("Nguyễn Văn An", pref("PREF_FULLNAME_KEY"));
        assertTrue(pref("PREF_DATA_KEY").contains("29C-123.45"));
        // A second activity over the same preferences reads the saved credentials back into the
        // fields.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("demo", field(R.id.username).getText().toString());
        assertEquals("123456", field(R.id.password).getText().toString());
    }

    @Test
    public void wrongPasswordToastsAndStays() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        submit("demo", "654321");
        Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
        // The failure dismisses the progress dialog that the submit opened.
        assertFalse(progress.isShowing());
        // Queued main-thread work runs first, so that a late start of MainActivity would be seen.
        ShadowLooper.idleMainLooper();
        assertNull(nextStarted(login));
        assertFalse(login.isFinishing());
        // Calling onSuccess directly with a login-type body whose message is OK does not finish
        // the activity.
        login.onSuccess("{\"message\":\"OK\"}", "JSON_TYPE_LOGIN");
        assertFalse(login.isFinishing());
    }

    @Test
    public void emptyFieldSendsNothingAndToggles() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        submit("demo", "");
        submit("", "123456");
        // No dialog at all means that neither submit with an empty field started a request.
        assertNull(ShadowDialog.getLatestDialog());
        login.findViewById(R.id.showPasswordIcon).performClick();
        // The first click shows the password as plain text, and the second restores password
        // masking.
        assertEquals(InputType.TYPE_CLASS_TEXT, field(R.id.password).getInputType());
        login.findViewById(R.id.showPasswordIcon).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, field(R.id.password).getInputType());
        CheckBox save = login.findViewById(R.id.checkbox_save_pass);
        login.findViewById(R.id.container_save_pass).performClick();
        assertTrue(save.isChecked());
        login.findViewById(R.id.container_save_pass).performClick();
        assertFalse(save.isChecked());
    }
}
