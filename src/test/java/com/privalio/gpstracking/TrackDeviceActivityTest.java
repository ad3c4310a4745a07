/*
 * Tests the single-device tracking screen for devices 1 and 3 against the test server. track signs
 * in, builds the activity through an ActivityController so tests can drive its lifecycle, and
 * waits until the activity's private marker array holds one marker. polledTo pushes a new position
 * and idles the main looper in 200 ms steps until the marker reaches the new latitude or time runs
 * out. Other tests check the info panel, the marker icon and the Intents or dialogs each button
 * starts.
 */
package com.privalio.gpstracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.LongSparseArray;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.privalio.gpstracking.Dialog.ReportConfigure;
import com.privalio.gpstracking.Dialog.SendDeviceCommand;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.Instant;

public class TrackDeviceActivityTest extends AppTestBase {

    private ActivityController<TrackDeviceActivity> controller;
    private TrackDeviceActivity activity;

    private void track(String deviceId) {
        signIn();
        controller = Robolectric.buildActivity(TrackDeviceActivity.class,
                intent(TrackDeviceActivity.class, "deviceId", deviceId)).setup();
        activity = controller.get();
        await("marker", () -> marker() != null);
    }

    private Marker marker() {
        LongSparseArray<Marker> markers = field(activity, "markers");
        // Returns the sole marker, or null while the array holds none or more than one.
        return markers.size() == 1 ? markers.valueAt(0) : null;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Intent click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Moves device 1 on the server and waits, longer than one 10 s poll, for the marker to follow. */
    private boolean polledTo(double latitude, double speed, long fixAgeSeconds) {
        // fixAgeSeconds back-dates the fix time, so the status can be checked for a fix of known
        // age.
        server.addPosition("{\"deviceId\":1,\"fixTime\":\"" + at(Instant.now().minusSeconds(fixAgeSeconds))
                + "\",\"latitude\":" + latitude + ",\"longitude\":-46.6,\"speed\":" + speed
                + ",\"course\":10.0,\"attributes\":{}}");
        // The deadline is 13 s of real time, and each 200 ms idle advances the looper's clock so
        // posted polls can run; the loop returns true as soon as the exact latitude appears.
        long end = System.currentTimeMillis() + 13000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            if (marker().getPosition().latitude == latitude) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void showsTheDeviceAndPollsEvery10Seconds() {
        track("1");
        assertEquals("Carro Azul", marker().getTitle());
        assertEquals(1L, marker().getTag());
        assertEquals("Carro Azul", text(R.id.device_name));
        assertEquals("Em movimento 37.0 km/h", text(R.id.status));
        assertEquals("Rua A, 1", text(R.id.address));
        assertEquals("87%", text(R.id.txtBatteryPercent));
        assertEquals(R.drawable.ic_ignition_on_24, shadowOf(((ImageView) activity.findViewById(R.id.imgIgnitionStatus))
                .getDrawable()).getCreatedFromResId());
        // The time of the last update must be two digits, two digits and a four-digit year, then a
        // 12-hour time with AM or PM.
        assertTrue(text(R.id.last_update).matches(activity.getString(R.string.last_update)
                + ": \\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d [AP]M"));

        // A fresh position at speed 0 turns the status to the stopped text.
        assertTrue("marker follows the polled position", polledTo(-23.4, 0, 0));
        assertTrue(text(R.id.status).startsWith("Parado "));
        // A fix 90 s old at speed 20 still shows as stopped, with its age in whole minutes: 90 s
        // gives 1min.
        assertTrue(polledTo(-23.3, 20, 90));
        assertTrue(text(R.id.status), text(R.id.status).startsWith("Parado 1min "));
    }

    @Test
    public void aCategoryWithoutIconsShowsTheArrowOfItsStatus() {
        track("3");
        assertEquals("Van Cinza", text(R.id.device_name));
        Bitmap arrow = ((BitmapDrawable) activity.getDrawable(R.drawable.marker_arrow_unknown)).getBitmap();
        // Reads the bitmap out of the marker's icon through private fields and compares it pixel
        // for pixel with the arrow scaled to 90 by 90 without filtering.
        Bitmap icon = field(field(marker(), "icon"), "bitmap");
        assertTrue(icon.sameAs(Bitmap.createScaledBitmap(arrow, 90, 90, false)));
    }

    @Test
    public void buttonsActOnTheTrackedDevice() {
        track("1");
        GoogleMap map = field(activity, "map");
        Intent street = click(R.id.street_view);
        assertEquals(StreetViewActivity.class.getName(), street.getComponent().getClassName());
        assertEquals("-23.5", street.getStringExtra("latitude"));
        assertEquals("-46.6", street.getStringExtra("longitude"));
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=-23.5%2C-46.6",
                click(R.id.direction).getDataString());
        click(R.id.layer_traffic);
        assertTrue(field(map, "trafficEnabled"));
        assertEquals("Mostrando Transito", ShadowToast.getTextOfLatestToast());
        click(R.id.map_layer);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, (int) field(map, "mapType"));
        click(R.id.map_layer);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, (int) field(map, "mapType"));

        click(R.id.device_info);
        SendDeviceCommand command = (SendDeviceCommand) activity.getFragmentManager().findFragmentByTag("sendDeviceCommand_tag");
        assertEquals("1", command.getArguments().getString(SendDeviceCommand.EXTRA_DEVICE_ID));
        // Waits until the command dialog has loaded its types before dismissing it.
        await("command types", () -> ((android.widget.Spinner) field(command, "commandsSpinner")).getAdapter() != null);
        command.dismiss();
        click(R.id.tgl_report);
        ReportConfigure report = (ReportConfigure) activity.getFragmentManager().findFragmentByTag("Report_Configure");
        assertEquals("1", report.getArguments().getString("deviceID"));
        report.dismiss();

        // Tapping the device name opens the details screen for the tracked device.
        Intent details = click(R.id.device_name);
        assertEquals(DevicesInfoActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("1", details.getStringExtra("deviceId"));
    }

    @Test
    public void pollingGoesOnAfterReturningToTheScreen() {
        track("1");
        // Runs the activity through pause, stop, restart, start and resume, then checks that a new
        // position still reaches the marker.
        controller.pause().stop().restart().start().resume();
        assertTrue("marker follows the polled position", polledTo(-23.4, 0, 0));
    }

    @Test
    public void streetViewAndDirectionsWaitForTheFirstPosition() {
        signIn();
        // The screen is set up and both buttons are clicked while the test holds the server
        // object's monitor, so any server code synchronizing on it waits; without a first position
        // neither button starts anything.
        synchronized (server) {
            activity = Robolectric.buildActivity(TrackDeviceActivity.class,
                    intent(TrackDeviceActivity.class, "deviceId", "1")).setup().get();
            assertNull(click(R.id.street_view));
            assertNull(click(R.id.direction));
        }
        await("marker", () -> marker() != null);
    }
}
