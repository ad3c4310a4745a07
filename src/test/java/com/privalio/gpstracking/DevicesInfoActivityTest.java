/*
 * Tests the device detail screen for seed devices. open() stores the ui_hide setting, signs in,
 * starts DevicesInfoActivity with a deviceId extra and waits for the latitude text. show() feeds
 * displayPos a Position parsed with Jackson, as a refresh would, so formatting can be checked case
 * by case without the server. The attribute table is read as a sorted set of key=value strings, so
 * row order does not matter. Other tests change the server's data or the user first, to reach the
 * read-only and never-reported cases.
 */
package com.privalio.gpstracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.privalio.gpstracking.Dialog.SendDeviceCommand;
import com.privalio.gpstracking.Model.Position;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.time.Instant;
import java.util.Set;
import java.util.TreeSet;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockWebServer;

public class DevicesInfoActivityTest extends AppTestBase {

    private DevicesInfoActivity activity;

    private void open(String deviceId, String hidden) {
        // Set before the screen opens; it decides which attribute keys are left out, even though
        // the server's own setting lists hours and motion.
        prefs().edit().putString("ui_hide", hidden).commit();
        signIn();
        activity = start(DevicesInfoActivity.class, intent(DevicesInfoActivity.class, "deviceId", deviceId));
        await("position", () -> !text(R.id.txtLat).isEmpty());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The attribute table as "Key=value" lines. */
    private Set<String> attributes() {
        TableLayout table = activity.findViewById(R.id.deviceAttr);
        Set<String> rows = new TreeSet<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            // Columns 0 and 2 hold the key and the value.
            rows.add(((TextView) row.getChildAt(0)).getText() + "=" + ((TextView) row.getChildAt(2)).getText());
        }
        return rows;
    }

    /** Shows a position of the opened device as a refresh would. */
    private void show(String deviceId, String fields) {
        try {
            // fields must be JSON members without a leading comma; latitude 1 and longitude 2 are
            // fixed.
            activity.displayPos(new ObjectMapper().readValue("{\"deviceId\":" + deviceId + ",\"fixTime\":\""
                    + at(Instant.now()) + "\",\"latitude\":1,\"longitude\":2," + fields + "}", Position.class));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void showsTheDeviceItsPositionAndStopTimeAndOpensTheCommandDialog() {
        open("1", "hours,motion");
        assertEquals("Carro Azul", activity.getTitle().toString());
        assertEquals("GT06", text(R.id.txtDeviceModel));
        assertEquals("Online", text(R.id.txtDeviceStatus));
        assertEquals(activity.getColor(R.color.green), ((TextView) activity.findViewById(R.id.txtDeviceStatus)).getCurrentTextColor());
        assertEquals("11999990001", text(R.id.txtSimNumber));
        assertTrue(text(R.id.txtLastUpdate).matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d [AP]M"));
        // hours and motion are hidden here, and 152340.5 m becomes 152.34 km.
        assertEquals(Set.of("Ignition=Ligado", "Charge=true", "BatteryLevel=87", "TotalDistance=152.34 km"), attributes());
        assertEquals("152.34 km", text(R.id.txtOdometer));
        assertEquals("-23.50000", text(R.id.txtLat));
        assertEquals("-46.60000", text(R.id.txtLng));
        // Course 90 falls in the Leste sector, and speed 20 gives Em movimento in place of a stop
        // time.
        assertEquals("Leste", text(R.id.txtDirection));
        assertEquals("Rua A, 1", text(R.id.txtAddress));
        assertEquals("Em movimento", text(R.id.stopDuration));

        // A position with speed 0 makes the screen show today's stopped time: the seed's two
        // stops, 5400000 ms plus 600000 ms, come to 100 minutes, shown as 1hr 40Min.
        server.addPosition("{\"deviceId\":1,\"fixTime\":\"" + at(Instant.now())
                + "\",\"latitude\":-23.5,\"longitude\":-46.6,\"speed\":0.0,\"course\":90.0,\"attributes\":{\"charge\":true}}");
        await("today's stop time", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return text(R.id.stopDuration).equals("1hr 40Min");
        });

        View send = activity.findViewById(R.id.send_command);
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SendDeviceCommand dialog = (SendDeviceCommand) activity.getFragmentManager().findFragmentByTag("sendDeviceCommand_tag");
        Spinner types = field(dialog, "commandsSpinner");
        // Device 1 has three command types in the seed: engineStop, engineResume and custom.
        await("command types", () -> types.getAdapter() != null && types.getAdapter().getCount() == 3);
    }

    @Test
    public void leavingTheScreenStopsItsRefresh() {
        signIn();
        // Driven through its controller, so the test can pause, stop and destroy the screen
        // itself.
        ActivityController<DevicesInfoActivity> screen = Robolectric.buildActivity(DevicesInfoActivity.class,
                intent(DevicesInfoActivity.class, "deviceId", "1")).setup();
        activity = screen.get();
        await("position", () -> !text(R.id.txtLat).isEmpty());
        screen.pause().stop().destroy();
        OkHttpClient client = field(app, "client");
        MockWebServer web = field(server, "server");
        // Calls already sent are drained before counting; after that, ten seconds of looper time
        // must send nothing new to the server.
        await("calls in flight", () -> client.dispatcher().runningCallsCount() == 0);
        int requests = web.getRequestCount();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        await("calls in flight", () -> client.dispatcher().runningCallsCount() == 0);
        assertEquals(requests, web.getRequestCount());
    }

    @Test
    public void aDeviceThatNeverReportedShowsNoLastUpdate() {
        // Edits the server's devices array in place: the third device, Van Cinza, loses lastUpdate
        // and gets positionId 0, so the screen has no position and the title is awaited instead of
        // the latitude.
        ObjectNode van = (ObjectNode) ((ArrayNode) field(server, "devices")).get(2);
        van.remove("lastUpdate");
        van.put("positionId", 0);
        signIn();
        activity = start(DevicesInfoActivity.class, intent(DevicesInfoActivity.class, "deviceId", "3"));
        await("title", () -> activity.getTitle().toString().equals("Van Cinza"));
        assertEquals("", text(R.id.txtLastUpdate));
    }

    @Test
    public void readOnlyUserHasNoSendCommandButton() throws Exception {
        // Done before open(), so the screen reads the read-only user; device 2 is the offline one.
        makeUserReadOnly();
        open("2", "");
        assertEquals("Offline", text(R.id.txtDeviceStatus));
        assertEquals(View.GONE, activity.findViewById(R.id.send_command).getVisibility());
    }

    @Test
    public void directionFollowsTheCourseWithItsBoundaries() {
        open("1", "");
        // Pairs of courses check each side of the boundaries at 15, 75, 105, 165, 195, 255, 285
        // and 345. Norte wraps from 345 through 0 to under 15, so the sectors are not all 45
        // degrees.
        double[] courses = {0, 14.9, 15, 74.9, 75, 104.9, 105, 164.9, 165, 194.9, 195, 254.9, 255, 284.9, 285, 344.9, 345, 359.9};
        String[] expected = {"Norte", "Norte", "Nordeste", "Nordeste", "Leste", "Leste", "Sudeste", "Sudeste", "Sul", "Sul",
                "Sudoeste", "Sudoeste", "Oeste", "Oeste", "Noroeste", "Noroeste", "Norte", "Norte"};
        for (int i = 0; i < courses.length; i++) {
            show("1", "\"course\":" + courses[i] + ",\"attributes\":{}");
            assertEquals("course " + courses[i], expected[i], text(R.id.txtDirection));
        }
    }

    @Test
    public void distancesAndHoursAreFormattedAndOnlyHiddenKeysAreLeftOut() {
        open("1", "");
        // 1500 m shows as 1.50 km, and 9000000 ms, which is 2.5 hours, shows as 2 hr; with ui_hide
        // empty, all four keys appear.
        show("1", "\"attributes\":{\"distance\":1500.0,\"hours\":9000000,\"motion\":false,\"totalDistance\":152340.5}");
        assertEquals(Set.of("Distance=1.50 km", "Hours=2 hr", "Motion=false", "TotalDistance=152.34 km"), attributes());
        // The setting is read again on the next display without reopening the screen; the odometer
        // still comes from totalDistance.
        prefs().edit().putString("ui_hide", "hours,motion").commit();
        show("1", "\"attributes\":{\"distance\":1500.0,\"hours\":9000000,\"motion\":false,\"totalDistance\":152340.5}");
        assertEquals(Set.of("Distance=1.50 km", "TotalDistance=152.34 km"), attributes());
        assertEquals("152.34 km", text(R.id.txtOdometer));
    }
}
