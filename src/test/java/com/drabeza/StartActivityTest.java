/*
 * Starts StartActivity through the launcher intent and checks where it sends the user. With no
 * saved login it goes to login; with an accepted saved login it goes to the main screen. When the
 * server refuses the login or cannot be reached, an alert appears and login follows. Each test
 * waits, in looper steps, for the activity to finish and then reads the next intent it started.
 */
package com.drabeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.drabeza.ui.LoginActivity;
import com.drabeza.ui.MainActivity;
import com.drabeza.ui.StartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The start: StartActivity as the launcher starts it, against the server stand-in. */
public class StartActivityTest extends ServerTestBase {

    private StartActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the manifest's launcher entry is StartActivity before starting it.
        assertEquals(StartActivity.class.getName(), launcher.getComponent().getClassName());
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class, launcher).setup();
        return controller.get();
    }

    @Test
    public void notLoggedInOpensLoginAfterOneSecond() {
        StartActivity start = launch();
        // Nothing is started right away; the delay runs on the looper clock.
        assertNull(nextStarted(start));
        // The looper moves in one-second steps, so the switch to login happens once the one-second
        // delay has passed.
        waitUntil(Duration.ofSeconds(1), start::isFinishing);
        assertEquals(LoginActivity.class.getName(), nextStarted(start).getComponent().getClassName());
    }

    @Test
    public void savedLoginOpensMain() {
        saveLogin("demo", "123456");
        StartActivity start = launch();
        waitUntil(Duration.ofMillis(200), start::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStarted(start).getComponent().getClassName());
    }

    @Test
    public void refusedLoginShowsServerMessageThenLogin() {
        // The server rejects this password, and its message appears unchanged in the alert.
        saveLogin("demo", "old-password");
        StartActivity start = launch();
        waitUntil(Duration.ofMillis(200), () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("Invalid username or password",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // Only the positive button leads on to login.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(start::isFinishing);
        assertEquals(LoginActivity.class.getName(), nextStarted(start).getComponent().getClassName());
    }

    @Test
    public void unreachableServerOrReplyWithoutStatusShowsAlertThenLogin() {
        saveLogin("demo", "123456");
        // Port 1 on the loopback address refuses the connection, and the alert text includes that
        // address.
        System.setProperty("tracking.server", "http://127.0.0.1:1");
        StartActivity start = launch();
        waitUntil(Duration.ofMillis(200), () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) alert.findViewById(android.R.id.message)).getText().toString().contains("127.0.0.1"));
        // Passes a login reply with no status field directly to the callback. The alert then shows
        // the reply's message.
        start.onSuccess("{\"message\":\"OK\"}", "JSON_TYPE_LOGIN");
        alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("OK", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(start::isFinishing);
        assertEquals(LoginActivity.class.getName(), nextStarted(start).getComponent().getClassName());
    }
}
