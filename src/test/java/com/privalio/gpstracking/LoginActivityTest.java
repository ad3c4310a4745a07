/*
 * Drives the sign-in screen against the test server: fill resets stored preferences, starts the
 * screen, types the server address, the EMAIL constant and a password, then clicks the button.
 * Each test waits for the outcome, then checks what reached shared preferences, the application's
 * signed-in user and the started or finishing activity. A stored authenticated flag alone is
 * enough for the screen to pass straight to MainActivity without showing the form.
 */
package com.privalio.gpstracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestBase {

    private LoginActivity fill(String password) {
        // Clearing first matters because a leftover authenticated flag would make the screen skip
        // the form, as storedSignInGoesOnWithoutTheForm shows.
        prefs().edit().clear().commit();
        LoginActivity activity = start(LoginActivity.class, intent(LoginActivity.class));
        ((EditText) activity.findViewById(R.id.login_url)).setText(server.url() + "/");
        ((EditText) activity.findViewById(R.id.login_email)).setText(EMAIL);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
        return activity;
    }

    @Test
    public void signInStoresTheSessionAndOpensTheMap() {
        LoginActivity activity = fill(PASSWORD);
        // Waits for either a started activity or the screen finishing, so the assertions below run
        // only once the sign-in has finished.
        await("map screen", () -> shadowOf(activity).getNextStartedActivity() != null
                || activity.isFinishing());
        assertTrue(activity.isFinishing());
        // The address was typed with a trailing slash, so equality with server.url() shows the
        // stored address has it removed.
        assertEquals(server.url(), prefs().getString("url", null));
        assertEquals(PASSWORD, prefs().getString("password", null));
        assertTrue(prefs().getBoolean("authenticated", false));
        assertEquals("Ana", app.getSignedInUser().getName());
    }

    @Test
    public void refusedPasswordShowsAMessageAndStays() {
        LoginActivity activity = fill("errada");
        await("message", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A refused password must leave the application with no signed-in user.
        assertNull(app.getSignedInUser());
    }

    @Test
    public void storedSignInGoesOnWithoutTheForm() {
        prefs().edit().putBoolean("authenticated", true).commit();
        LoginActivity activity = start(LoginActivity.class, intent(LoginActivity.class));
        await("map screen", activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
