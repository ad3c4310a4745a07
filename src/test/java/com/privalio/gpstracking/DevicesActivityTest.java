/*
 * Tests the device list screen against the seed's three devices, and its row adapter on its own.
 * The screen tests open DevicesActivity, wait for three laid-out rows, find rows by name, and read
 * texts and drawable resource ids from them; search goes through the toolbar's SearchView and taps
 * are raw touch events. The adapter tests build Device objects directly, bind or filter them, and
 * match status texts against patterns that allow for seconds passing during the test.
 */
package com.privalio.gpstracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privalio.gpstracking.Adapter.DeviceListViewAdapter;
import com.privalio.gpstracking.Model.Device;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class DevicesActivityTest extends AppTestBase {

    private DevicesActivity activity;
    private RecyclerView list;

    private void openList() {
        activity = start(DevicesActivity.class, intent(DevicesActivity.class));
        list = activity.findViewById(R.id.listView);
        // Three children means all seed devices are bound and laid out, not just that the adapter
        // is set.
        await("rows", () -> list.getAdapter() != null && list.getChildCount() == 3);
    }

    private View row(String name) {
        // Only laid-out rows are searched; a missing name fails with that name as the message.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(text(row, R.id.textDeviceName))) {
                return row;
            }
        }
        throw new AssertionError(name);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row, int id) {
        // The resource id the drawable was inflated from shows which icon was chosen.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void search(String query) {
        // The first toolbar menu item holds the SearchView; submit false only changes the query
        // text.
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().getItem(0).getActionView()).setQuery(query, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves device 2 on the server, then lets the 5 s refreshes run until its row shows it. */
    private void moveMotoAndRefresh() {
        server.addPosition("{\"deviceId\":2,\"fixTime\":\"" + at(Instant.now())
                + "\",\"latitude\":-23.6,\"longitude\":-46.7,\"speed\":0.0,\"address\":\"Rua Nova, 9\",\"attributes\":{}}");
        await("refreshed row", () -> {
            // Each poll moves the looper clock one second, so the 5 s refresh fires about every
            // fifth poll, while the real sleeps in await let the server answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            for (int i = 0; i < list.getChildCount(); i++) {
                if ("Rua Nova, 9".equals(text(list.getChildAt(i), R.id.viewAddress))) {
                    return true;
                }
            }
            return false;
        });
    }

    private void tap(View row) {
        // The row's centre in the list's coordinates; a down and an up there, 50 ms apart, make a
        // tap.
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rowsJoinDevicesWithPositionsAndATapOpensTracking() {
        openList();
        View car = row("Carro Azul");
        // Speed 20 knots times 1.852 is 37.04 km/h, shown with one decimal as 37.0.
        assertEquals("Em movimento 37.0 KM/H", text(car, R.id.viewStatus));
        assertEquals("Rua A, 1", text(car, R.id.viewAddress));
        assertEquals("87%", text(car, R.id.txtBatteryPercent));
        assertEquals(R.drawable.marker_car_online, icon(car, R.id.statusImage));
        assertEquals(R.drawable.ic_ignition_on_24, icon(car, R.id.imgIgnitionStatus));
        assertEquals(R.drawable.ic_battery_charging_full_24, icon(car, R.id.imgBatteryStatus));
        View moto = row("Moto Verde");
        // The position is two hours old, so the hours and minutes are fixed, but the seconds
        // depend on how long the test has run.
        assertTrue(text(moto, R.id.viewStatus).matches("Offline 2hr 0min \\d+sec "));
        // Device 2's position has no address, so the address view is hidden; with empty attributes
        // the battery reads 0%.
        assertEquals(View.GONE, moto.findViewById(R.id.viewAddress).getVisibility());
        assertEquals("0%", text(moto, R.id.txtBatteryPercent));
        assertEquals(R.drawable.marker_default_offline, icon(moto, R.id.statusImage));
        assertEquals(R.drawable.ic_battery_not_charge, icon(moto, R.id.imgBatteryStatus));
        // The three battery icons come from charge true, no charge key, and charge false in the
        // seed positions.
        assertEquals(R.drawable.ic_battery_charge, icon(row("Van Cinza"), R.id.imgBatteryStatus));

        tap(moto);
        Intent track = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrackDeviceActivity.class.getName(), track.getComponent().getClassName());
        // The device id travels as a String extra.
        assertEquals("2", track.getStringExtra("deviceId"));
    }

    @Test
    public void searchFiltersRowsAndRefreshShowsNewPositions() {
        openList();
        // Upper-case VERDE still matches Moto Verde, and the empty query below brings all three
        // rows back.
        search("VERDE");
        assertEquals(1, list.getChildCount());
        row("Moto Verde");
        search("");
        assertEquals(3, list.getChildCount());

        moveMotoAndRefresh();
        assertEquals("Rua Nova, 9", text(row("Moto Verde"), R.id.viewAddress));
    }

    @Test
    public void aSearchBeforeTheFirstAnswerAndARebuiltViewKeepTheRows() {
        // The activity starts and the search is typed while this thread holds the server object's
        // monitor. Afterwards all three rows must still appear, and again once the fragment's view
        // is rebuilt.
        synchronized (server) {
            activity = start(DevicesActivity.class, intent(DevicesActivity.class));
            search("Verde");
        }
        list = activity.findViewById(R.id.listView);
        await("rows", () -> list.getAdapter() != null && list.getChildCount() == 3);
        FragmentManager fragments = activity.getSupportFragmentManager();
        Fragment fragment = fragments.findFragmentById(R.id.container);
        // Detaching and then attaching destroys and recreates the fragment's view. commitNow runs
        // each step at once, and the list is looked up again because the old view is gone.
        fragments.beginTransaction().detach(fragment).commitNow();
        fragments.beginTransaction().attach(fragment).commitNow();
        list = activity.findViewById(R.id.listView);
        await("rows of the new view", () -> list.getAdapter() != null && list.getChildCount() == 3);
    }

    private static Device device(String name, String status, double knots, long ageMillis) {
        Device device = new Device();
        device.setName(name);
        device.setStatus(status);
        device.setSpeed(knots);
        device.setFixTime(new Date(System.currentTimeMillis() - ageMillis));
        device.setAttributes(new HashMap<>());
        return device;
    }

    /** Binds each device to a row as the list would and gives back the rows' status texts. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<String> statuses(Device... devices) {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // The adapter gets its own list built from the array. createViewHolder with view type 0
        // and bindViewHolder do what RecyclerView would do for each position.
        RecyclerView.Adapter adapter = new DeviceListViewAdapter(parent.getContext(), new ArrayList<>(List.of(devices)));
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < devices.length; i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(parent, 0);
            adapter.bindViewHolder(holder, i);
            texts.add(text(holder.itemView, R.id.viewStatus));
        }
        return texts;
    }

    /**
     * Millisecond units for device ages.
     */
    private static final long SEC = 1000, MIN = 60 * SEC, HOUR = 60 * MIN;

    @Test
    public void statusFollowsStatusSpeedAndFixAge() {
        // Worked cases: b, at 10 knots and age 0, is moving at 18.52 km/h, shown as 18.5. c, f and
        // g also go 10 knots, but their positions are 3 min, 90 s and 2 h old, so they read
        // Parado. a is 90 s old, so its seconds are 30 to 39. In these cases the text starts at
        // minutes below an hour and at hours below a day, while d's 25 h 1 min 1 s starts with
        // days.
        List<String> texts = statuses(device("a", "online", 1, 90 * SEC), device("b", "online", 10, 0),
                device("c", "online", 10, 3 * MIN), device("d", "unknown", 10, 25 * HOUR + MIN + SEC),
                device("e", "offline", 0, 2 * HOUR), device("f", "online", 10, 90 * SEC),
                device("g", "online", 10, 2 * HOUR));
        String[] expected = {"Parado 1min 3\\dsec ", "Em movimento 18.5 KM/H", "Parado 3min \\dsec ",
                "Desconhecido 1dias 1hr 1min \\dsec ", "Offline 2hr 0min \\dsec ", "Parado 1min 3\\dsec ",
                "Parado 2hr 0min \\dsec "};
        for (int i = 0; i < expected.length; i++) {
            assertTrue(texts.get(i), texts.get(i).matches(expected[i]));
        }
    }

    @Test
    public void filterMatchesAnyPartOfTheNameInAnyCaseAndEmptyRestoresAll() {
        List<Device> shown = new ArrayList<>(List.of(device("Carro Azul", "online", 0, 0),
                device("Moto Verde", "online", 0, 0), device("Van Cinza", "online", 0, 0)));
        DeviceListViewAdapter adapter = new DeviceListViewAdapter(RuntimeEnvironment.getApplication(), shown);
        // RO A matches the middle of Carro Azul regardless of case. Filtering rewrites the list
        // the adapter was given, which is why names(shown) sees the result.
        adapter.filter("RO A");
        assertEquals(List.of("Carro Azul"), names(shown));
        adapter.filter("xyz");
        assertEquals(0, adapter.getItemCount());
        // The empty query restores all three in their original order.
        adapter.filter("");
        assertEquals(List.of("Carro Azul", "Moto Verde", "Van Cinza"), names(shown));
    }

    private static List<String> names(List<Device> devices) {
        List<String> names = new ArrayList<>();
        devices.forEach(d -> names.add(d.getName()));
        return names;
    }
}
