/*
 * Exercises the main map fragment against the test server: openMap grants fine location, signs in,
 * starts MainActivity and waits until the fragment holds three markers, one per device. Helpers
 * read private fields of the fragment and the map by name, call the map's stored click listeners
 * directly, and idle the main looper so posted work and animations finish before asserting.
 * Positions are pushed through the server and followed on the markers; buttons, menu items and
 * dialogs are checked by the Intent a click starts, the latest toast or the latest dialog's
 * message.
 */
package com.privalio.gpstracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.privalio.gpstracking.Dialog.ChangePassword;
import com.privalio.gpstracking.Dialog.ReportConfigure;
import com.privalio.gpstracking.Dialog.SendDeviceCommand;
import com.privalio.gpstracking.Fragment.MapFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

public class MapFragmentTest extends AppTestBase {

    private MainActivity activity;
    private MapFragment fragment;

    private void openMap() {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        signIn();
        activity = start(MainActivity.class, intent(MainActivity.class));
        fragment = (MapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Three markers means the first position of every device has been drawn; later tests look
        // markers up by title.
        await("markers", () -> markers().size() == 3);
    }

    private List<Marker> markers() {
        return field(fragment, "markersList");
    }

    /**
     * Finds a marker by title and fails the test with that title when none matches.
     */
    private Marker marker(String title) {
        for (Marker marker : markers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        throw new AssertionError(title);
    }

    /** Lets the marker animation run, then tells whether the marker got there. */
    private boolean reached(String title, double latitude) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The exact latitude check turns true only once the animation has put the marker on the
        // target, not midway.
        return marker(title).getPosition().latitude == latitude;
    }

    private GoogleMap map() {
        return field(fragment, "map");
    }

    private void tapMarker(String title) {
        // The map keeps the fragment's listener in a private field, so the test calls it directly
        // instead of simulating a touch; the one-second idle lets the bottom sheet settle.
        GoogleMap.OnMarkerClickListener listener = field(map(), "onMarkerClickListener");
        listener.onMarkerClick(marker(title));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void addPosition(long deviceId, double latitude, double speed) {
        // Builds a position as JSON text with a fresh fix time, fixed longitude and course and no
        // attributes; only device, latitude and speed vary.
        server.addPosition("{\"deviceId\":" + deviceId + ",\"fixTime\":\"" + at(Instant.now()) + "\",\"latitude\":"
                + latitude + ",\"longitude\":-46.6,\"speed\":" + speed + ",\"course\":10.0,\"attributes\":{}}");
    }

    private String text(int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    /**
     * Returns the Intent the click started, or null when it started nothing, which is how tests
     * check that a button without a selected device does nothing.
     */
    private Intent click(int id) {
        fragment.getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private Intent menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Returns the latest dialog's message, or null once that dialog is no longer showing.
     */
    private String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    @Test
    public void socketDrawsEachDeviceAndMovesItsMarker() {
        openMap();
        assertEquals(new LatLng(-23.5, -46.6), marker("Carro Azul").getPosition());
        assertEquals(1L, marker("Carro Azul").getTag());
        // Opening the map has stored the hours,motion list under ui_hide in preferences.
        assertEquals("hours,motion", prefs().getString("ui_hide", null));

        // Speed 20 marks the device as moving; the count staying at 3 shows the update moved the
        // existing marker rather than adding one.
        addPosition(1, -23.4, 20);
        await("moved marker", () -> reached("Carro Azul", -23.4));
        assertEquals(3, markers().size());
    }

    @Test
    public void markerIconFollowsCategoryAndStatusWithTheArrowFallback() {
        openMap();
        // Expected icon by index device - 1: device 1 the static car, device 2 the default offline
        // icon, device 3 the unknown-status arrow.
        int[] expected = {R.drawable.marker_car_static, R.drawable.marker_default_offline, R.drawable.marker_arrow_unknown};
        for (int device = 1; device <= 3; device++) {
            addPosition(device, -23.0, 0);
            int icon = expected[device - 1];
            await("icon of device " + device, () -> (int) field(fragment, "customIcon") == icon);
        }
        // Moving device 1 at speed 20 switches its icon from the static car to the online car.
        addPosition(1, -23.1, 20);
        await("moving icon", () -> (int) field(fragment, "customIcon") == R.drawable.marker_car_online);
    }

    @Test
    public void markerTapFillsTheBottomSheetAndAMapTapClosesIt() {
        openMap();
        BottomSheetBehavior<View> behavior = field(fragment, "behavior");
        tapMarker("Carro Azul");
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, behavior.getState());
        assertEquals("Carro Azul", text(R.id.device_name));
        // Device 1 is moving, so the status joins the moving text and its speed, 37.0 km/h.
        assertEquals(activity.getString(R.string.moving) + " 37.0 km/h", text(R.id.status));
        assertEquals("Rua A, 1", text(R.id.address));
        assertEquals("87%", text(R.id.txtBatteryPercent));
        assertTrue(text(R.id.last_update).startsWith(activity.getString(R.string.last_update) + ": "));

        tapMarker("Moto Verde");
        // Device 2 is offline: its status gives the time since its last update, 2hr 0min plus any
        // seconds and a trailing space, and the sheet hides the address and shows 0% battery.
        assertTrue(text(R.id.status), text(R.id.status).matches(activity.getString(R.string.offline) + " 2hr 0min \\d+sec "));
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.address).getVisibility());
        assertEquals("0%", text(R.id.txtBatteryPercent));

        // A tap on empty map hides the sheet again.
        GoogleMap.OnMapClickListener mapClick = field(map(), "onMapClickListener");
        mapClick.onMapClick(new LatLng(0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, behavior.getState());
    }

    @Test
    public void mapButtons() {
        openMap();
        // With no marker selected, street view starts nothing and shows a please-select dialog;
        // directions also start nothing.
        assertNull(click(R.id.street_view));
        assertEquals(activity.getString(R.string.please_select_device), dialogText());
        ShadowDialog.getLatestDialog().dismiss();
        assertNull(click(R.id.direction));

        click(R.id.layer_traffic);
        assertTrue(field(map(), "trafficEnabled"));
        assertEquals("Traffic Enabled", ShadowToast.getTextOfLatestToast());
        click(R.id.map_layer);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, (int) field(map(), "mapType"));
        click(R.id.map_layer);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, (int) field(map(), "mapType"));

        // Resetting frames all devices, and the camera must end centred at latitude -23.6.
        click(R.id.reset_map);
        assertEquals(activity.getString(R.string.showing_all_device), ShadowToast.getTextOfLatestToast());
        assertEquals(-23.6, map().getCameraPosition().target.latitude, 1e-9);

        tapMarker("Carro Azul");
        Intent street = click(R.id.street_view);
        assertEquals(StreetViewActivity.class.getName(), street.getComponent().getClassName());
        assertEquals("-23.5", street.getStringExtra("latitude"));
        assertEquals("-46.6", street.getStringExtra("longitude"));
        // The destination is the selected marker's coordinates with the comma encoded as %2C.
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=-23.5%2C-46.6",
                click(R.id.direction).getDataString());
        assertTrue(click(R.id.support_contact).getDataString().startsWith(
                "https://api.whatsapp.com/send?phone=" + activity.getString(R.string.num_tel_whatsapp)));
        Intent dial = click(R.id.btLigar);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + activity.getString(R.string.num_tel_0800), dial.getDataString());

        click(R.id.device_info);
        // The command dialog is found through the platform fragment manager by its tag and carries
        // the selected device id as a string.
        SendDeviceCommand dialog = (SendDeviceCommand) activity.getFragmentManager().findFragmentByTag("sendDeviceCommand_tag");
        assertEquals("1", dialog.getArguments().getString(SendDeviceCommand.EXTRA_DEVICE_ID));
    }

    @Test
    public void menuOpensEachScreen() {
        openMap();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.change_password).isVisible());
        assertEquals("https://play.google.com/store/apps/details?id=com.privalio.gpspro", menu(R.id.pro_version).getDataString());
        assertTrue(menu(R.id.action_suporte).getDataString().startsWith("https://api.whatsapp.com/send"));
        // screens and items are parallel arrays: the menu item at each index must start the screen
        // at the same index.
        Class<?>[] screens = {ServiceActivity.class, DevicesActivity.class, WebViewActivity.class, AboutActivity.class,
                InvoiceActivity.class, FinancialActivity.class, ContractActivity.class, PrivacyActivity.class};
        int[] items = {R.id.action_service, R.id.action_devices, R.id.web_view, R.id.action_about,
                R.id.action_invoice, R.id.action_financial, R.id.action_contract, R.id.action_privacy};
        for (int i = 0; i < items.length; i++) {
            assertEquals(screens[i].getName(), menu(items[i]).getComponent().getClassName());
        }

        // The report item needs a selected device: without one it shows a dialog, after a marker
        // tap it opens the report dialog for device 1.
        menu(R.id.action_report);
        assertEquals("Please select any Device", dialogText());
        ShadowDialog.getLatestDialog().dismiss();
        tapMarker("Carro Azul");
        menu(R.id.action_report);
        ReportConfigure report = (ReportConfigure) activity.getFragmentManager().findFragmentByTag("Report_Configure");
        assertEquals("1", report.getArguments().getString("deviceID"));

        menu(R.id.change_password);
        assertTrue(activity.getFragmentManager().findFragmentByTag("Change_Password") instanceof ChangePassword);
    }

    @Test
    public void readOnlyUserHasNoPasswordChange() throws Exception {
        // Runs before openMap so the user is already read-only when the menu is built.
        makeUserReadOnly();
        openMap();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.change_password).isVisible());
    }

    @Test
    public void logoutForgetsTheSessionAndOpensTheSignIn() throws Exception {
        openMap();
        // Setting the flag just before logout lets the false read afterwards prove that logout
        // cleared it.
        prefs().edit().putBoolean("authenticated", true).commit();
        Intent login = menu(R.id.action_logout);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertFalse(prefs().getBoolean("authenticated", true));
        assertNull(prefs().getString("password", null));
        assertNull(app.getSignedInUser());
        assertTrue(activity.isFinishing());
        // Waits half a second of real time, then runs posted work, to check that logging out does
        // not end in the retry dialog offered when the socket is lost.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("no retry offered", dialogText());
    }

    @Test
    public void logoutBeforeTheSocketOpens() {
        signIn();
        // Start and logout happen while the test holds the server object's monitor, so any server
        // code synchronizing on it waits; this is how the test logs out before the socket opens.
        synchronized (server) {
            activity = start(MainActivity.class, intent(MainActivity.class));
            assertEquals(LoginActivity.class.getName(), menu(R.id.action_logout).getComponent().getClassName());
        }
    }

    @Test
    public void pushTokenIsAddedToTheUserOnTheServer() {
        openMap();
        // The token arrives as a local broadcast; the server's user must then list it after the
        // existing tokA, and the update must keep the stored password.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent(MapFragment.EVENT_TOKEN).putExtra(MapFragment.KEY_TOKEN, "tokB"));
        await("token on the server", () -> "tokA,tokB".equals(
                server.user(1).path("attributes").path("notificationTokens").asText()));
        assertEquals(PASSWORD, server.user(1).path("password").asText());
    }

    @Test
    public void lostSocketOffersToRetry() {
        openMap();
        // Once the server drops the socket, the lost-connection dialog appears; its positive
        // button reconnects, shown by a new position for device 2 moving its marker.
        server.dropSockets();
        await("retry dialog", () -> activity.getString(R.string.internet_connection_lost).equals(dialogText()));
        Dialog retry = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) retry).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        addPosition(2, -23.2, 0);
        await("reconnected", () -> reached("Moto Verde", -23.2));
    }
}
