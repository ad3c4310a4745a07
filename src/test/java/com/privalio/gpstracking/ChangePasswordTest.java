/*
 * Tests the ChangePassword dialog shown over MainActivity. open() grants fine location, signs in,
 * starts the activity, shows the dialog through the framework fragment manager and idles the
 * looper so the dialog has a view. The tests type into its two fields and press save, then check
 * the server's user 1, the stored settings and which screen comes next.
 */
package com.privalio.gpstracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.privalio.gpstracking.Dialog.ChangePassword;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ChangePasswordTest extends AppTestBase {

    private MainActivity activity;
    private View view;

    private void open() {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        signIn();
        activity = start(MainActivity.class, intent(MainActivity.class));
        ChangePassword dialog = new ChangePassword();
        dialog.show(activity.getFragmentManager().beginTransaction(), "Change_Password");
        // Idling runs the pending transaction, so the dialog's view exists on the next line.
        shadowOf(Looper.getMainLooper()).idle();
        view = dialog.getView();
    }

    private void type(int id, String text) {
        ((EditText) view.findViewById(id)).setText(text);
    }

    private String problem() {
        return ((TextView) view.findViewById(R.id.TextView_PwdProblem)).getText().toString();
    }

    @Test
    public void newPasswordIsSavedAndSignsOut() {
        open();
        type(R.id.new_password, "nova123");
        type(R.id.retype_password, "nova123");
        view.findViewById(R.id.save_password).performClick();
        // Peeking leaves the started intent in place for the assertion below to take.
        await("login screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("nova123", server.user(1).path("password").asText());
        assertEquals("Ana", server.user(1).path("name").asText());
        // The default is true, so false proves the flag was written and not merely absent.
        assertFalse(prefs().getBoolean("authenticated", true));
        assertNull(prefs().getString("password", null));
        assertNull(app.getSignedInUser());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedUpdateShowsAMessage() {
        open();
        // Changed only after sign-in, so signing in used the right password. The update that
        // follows is expected to be refused and to leave the server's password as it was.
        prefs().edit().putString("password", "errada").commit();
        type(R.id.new_password, "nova123");
        type(R.id.retype_password, "nova123");
        view.findViewById(R.id.save_password).performClick();
        await("message", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Senha nao Atualizada", ShadowToast.getTextOfLatestToast());
        assertEquals(PASSWORD, server.user(1).path("password").asText());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void differentPasswordsAreNotSaved() throws Exception {
        open();
        type(R.id.new_password, "nova123");
        type(R.id.retype_password, "nova124");
        // The problem text follows typing with no save pressed: a mismatch sets it, matching
        // clears it, and changing the first field checks again.
        assertEquals(app.getString(R.string.password_not_same), problem());
        saveIsRefused();
        type(R.id.retype_password, "nova123");
        assertEquals("", problem());
        type(R.id.new_password, "nova125");
        assertEquals(app.getString(R.string.password_not_same), problem());
        saveIsRefused();
    }

    private void saveIsRefused() throws Exception {
        view.findViewById(R.id.save_password).performClick();
        // When no request should go out there is nothing to await, so a fixed 500 ms wait and then
        // idling give any stray update time to reach the server before the checks.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PASSWORD, server.user(1).path("password").asText());
        assertFalse(activity.isFinishing());
    }
}
