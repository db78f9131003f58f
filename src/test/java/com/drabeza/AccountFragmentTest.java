/*
 * These tests drive MainActivity's account tab through its views. Each test stores a login and a
 * profile in preferences, builds the activity and clicks the account tab. It then checks texts,
 * visibility, toasts and stored preferences. Password changes go over the network through
 * ClientRequest, and serverAccepts logs in separately to confirm which password the server takes
 * afterwards.
 */
package com.drabeza;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.drabeza.network.ClientRequest;
import com.drabeza.ui.LoginActivity;
import com.drabeza.ui.MainActivity;
import com.drabeza.utils.SharePreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

/** The account tab of MainActivity against the server stand-in. */
public class AccountFragmentTest extends ServerTestBase {
    private MainActivity main;

    /**
     * The preferences are written before setup, so the activity starts with a stored login, full
     * name and save-password choice.
     */
    private void openAccount(boolean savePass) {
        saveLogin("demo", "123456");
        SharePreferenceHelper.setSharedPreferenceString(app, "PREF_FULLNAME_KEY", "Nguyễn Văn An");
        SharePreferenceHelper.setSharedPreferenceBoolean(app, "PREF_CHECKBOX_SAVE_PASS", savePass);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.account).performClick();
    }

    private void change(String old, String pass, String again) {
        ((EditText) main.findViewById(R.id.old_password)).setText(old);
        ((EditText) main.findViewById(R.id.new_password1)).setText(pass);
        ((EditText) main.findViewById(R.id.new_password2)).setText(again);
        main.findViewById(R.id.btn_save).performClick();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private String pref(String key) {
        return SharePreferenceHelper.getSharedPreferenceString(app, key, "");
    }

    private boolean shown(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * This sends its own login and waits for either callback to fill the reference. The password
     * counts as accepted only if the text that arrives contains "OK" with its quotes.
     */
    private boolean serverAccepts(String password) {
        AtomicReference<String> answer = new AtomicReference<>();
        new ClientRequest(app, new ClientRequest.IOkHttpObserver() {
            public void onSuccess(String response, String type) { answer.set(response); }
            public void onFailed(String message) { answer.set(message); }
        }).login("demo", password, "{\"username\":\"demo\",\"password\":\"" + password + "\"}");
        waitUntil(() -> answer.get() != null);
        return answer.get().contains("\"OK\"");
    }

    /**
     * The toast appears only after the server answers, so the test waits for the newest toast to
     * carry the expected text.
     */
    private void waitToast(int id) {
        waitUntil(() -> main.getString(id).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void showsUserAndChangesPassword() {
        openAccount(false);
        assertEquals("demo", text(R.id.username));
        assertEquals("Nguyễn Văn An", text(R.id.fullname));
        main.findViewById(R.id.change_password).performClick();
        assertTrue(shown(R.id.layout_change_password));
        change("123456", "abc789", "abc789");
        waitToast(R.string.password_success);
        // The new password is stored locally only after the server has accepted the change.
        assertEquals("abc789", pref("PREF_PASSWORD_KEY"));
        assertTrue(shown(R.id.layout_account));
        assertTrue(serverAccepts("abc789"));
        assertFalse(serverAccepts("123456"));
    }

    @Test
    public void checksSendNothingAndRefusalToastsFailed() {
        openAccount(false);
        main.findViewById(R.id.change_password).performClick();
        // Each row of typed pairs with the error at the same index: all fields empty, new password
        // empty, wrong old password, new passwords that differ, and new passwords that differ only
        // in case. All five toast at once with no wait, so no request is sent for them.
        int[] errors = {R.string.password_error_1, R.string.password_error_4, R.string.password_error_3, R.string.password_error_2,
                R.string.password_error_2};
        String[][] typed = {{"", "", ""}, {"123456", "", ""}, {"654321", "x", "x"}, {"123456", "x", "y"}, {"123456", "x", "X"}};
        for (int i = 0; i < 5; i++) {
            change(typed[i][0], typed[i][1], typed[i][2]);
            assertEquals(main.getString(errors[i]), ShadowToast.getTextOfLatestToast());
        }
        // The local password becomes 654321 while the server still holds 123456. The local
        // old-password check passes, the server refuses, and the toast is password_failed.
        SharePreferenceHelper.setSharedPreferenceString(app, "PREF_PASSWORD_KEY", "654321");
        change("654321", "x", "x");
        waitToast(R.string.password_failed);
        // Six toasts: five from the local checks and exactly one from the refusal.
        assertEquals(6, ShadowToast.shownToastCount());
        // After the refusal the stored password is unchanged, and the server still accepts 123456.
        assertEquals("654321", pref("PREF_PASSWORD_KEY"));
        assertTrue(serverAccepts("123456"));
        main.findViewById(R.id.ic_back).performClick();
        assertTrue(shown(R.id.layout_account));
        assertFalse(shown(R.id.layout_change_password));
    }

    @Test
    public void logoutClearsLoginKeepingSavedPassword() {
        // Each round builds a new MainActivity with openAccount, which stores the login afresh, so
        // the second round does not depend on the first round's logout.
        for (boolean savePass : new boolean[]{false, true}) {
            openAccount(savePass);
            main.findViewById(R.id.logout).performClick();
            assertFalse(SharePreferenceHelper.getSharedPreferenceBoolean(app, "PREF_IS_LOGIN_KEY", true));
            // With save-password off, both stored credentials are cleared to empty; with it on,
            // they stay.
            assertEquals(savePass ? "demo" : "", pref("PREF_USER_KEY"));
            assertEquals(savePass ? "123456" : "", pref("PREF_PASSWORD_KEY"));
            assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
            assertTrue(main.isFinishing());
        }
    }
}
