/*
 * Tests the device command dialog over MainActivity against the test server's command list. open
 * signs in and starts the activity once, then shows a fresh dialog for the given device, keeps its
 * view for the other helpers, and waits until the spinner has an adapter. Device 1 offers three
 * command types, device 2 one and device 3 none; sent commands are read back from the server as
 * JSON in arrival order.
 */
package com.privalio.gpstracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.fasterxml.jackson.databind.JsonNode;
import com.privalio.gpstracking.Dialog.SendDeviceCommand;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import okhttp3.OkHttpClient;

public class SendDeviceCommandTest extends AppTestBase {

    private MainActivity activity;
    private View view;

    private SendDeviceCommand open(String deviceId) {
        if (activity == null) {
            shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
            signIn();
            activity = start(MainActivity.class, intent(MainActivity.class));
        }
        Bundle bundle = new Bundle();
        bundle.putString(SendDeviceCommand.EXTRA_DEVICE_ID, deviceId);
        SendDeviceCommand dialog = new SendDeviceCommand();
        dialog.setArguments(bundle);
        dialog.show(activity.getFragmentManager().beginTransaction(), "sendDeviceCommand_tag");
        shadowOf(Looper.getMainLooper()).idle();
        view = dialog.getView();
        await("command types", () -> spinner().getAdapter() != null);
        return dialog;
    }

    private Spinner spinner() {
        return view.findViewById(R.id.commands);
    }

    /**
     * Waits until the server holds exactly count commands and returns the last; the count adds up
     * over the test, so callers pass 1, 2 and so on.
     */
    private JsonNode lastCommand(int count) {
        await("command " + count, () -> server.commands().size() == count);
        return server.commands().get(count - 1);
    }

    @Test
    public void customCommandIsSentWithItsText() {
        SendDeviceCommand dialog = open("1");
        assertEquals(3, spinner().getCount());
        assertEquals(app.getString(R.string.command_engine_stop), spinner().getItemAtPosition(0).toString());
        assertEquals(app.getString(R.string.custom), spinner().getItemAtPosition(2).toString());
        EditText text = view.findViewById(R.id.custom_command);
        assertEquals(View.GONE, text.getVisibility());
        // Index 2 is the custom type; choosing it shows the text field, which stays hidden
        // otherwise.
        spinner().setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, text.getVisibility());
        text.setText("where#");
        view.findViewById(R.id.button_send).performClick();
        JsonNode command = lastCommand(1);
        assertEquals("custom", command.path("type").asText());
        assertEquals(1, command.path("deviceId").asLong());
        assertEquals("where#", command.path("attributes").path("data").asText());
        await("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.command_sent), ShadowToast.getTextOfLatestToast());
        // After a custom send the text is cleared and the dialog stays open for another command.
        assertEquals("", text.getText().toString());
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void quickButtonsStopAndResumeTheEngineAndClose() {
        int[] buttons = {R.id.imageButtonStop, R.id.imageButtonResume};
        String[] types = {"engineStop", "engineResume"};
        // Each round opens a new dialog; the server's list keeps earlier commands, so round i
        // reads command i + 1.
        for (int i = 0; i < 2; i++) {
            SendDeviceCommand dialog = open("1");
            view.findViewById(buttons[i]).performClick();
            JsonNode command = lastCommand(i + 1);
            assertEquals(types[i], command.path("type").asText());
            assertEquals(1, command.path("deviceId").asLong());
            await("closed", () -> !dialog.isAdded());
        }
    }

    @Test
    public void quickButtonsHideWithFewerThanTwoCommandTypes() {
        open("1");
        assertEquals(View.VISIBLE, view.findViewById(R.id.imageButtonStop).getVisibility());
        open("2");
        assertEquals(1, spinner().getCount());
        // With one command type both quick buttons become INVISIBLE, which keeps their space,
        // rather than GONE.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.imageButtonStop).getVisibility());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.imageButtonResume).getVisibility());
        open("3");
        assertEquals(0, spinner().getCount());
        // With no command types, the send button posts nothing to the server.
        view.findViewById(R.id.button_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, server.commands().size());
    }

    @Test
    public void aCommandAnsweredAfterTheDialogClosedIsStillSent() {
        SendDeviceCommand dialog = open("1");
        // The test clicks stop and dismisses the dialog while holding the server object's monitor,
        // so any server code synchronizing on it waits until the dialog is gone.
        synchronized (server) {
            view.findViewById(R.id.imageButtonStop).performClick();
            dialog.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("engineStop", lastCommand(1).path("type").asText());
        OkHttpClient client = field(app, "client");
        // Waits until the HTTP client has no running call to a path ending in /send, then idles so
        // work posted by the answer runs with the dialog already closed.
        await("answer", () -> client.dispatcher().runningCalls().stream()
                .noneMatch(call -> call.request().url().encodedPath().endsWith("/send")));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
