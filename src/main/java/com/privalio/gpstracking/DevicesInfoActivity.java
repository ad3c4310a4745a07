/*
 * Shows live details for one tracked device, chosen by the "deviceId" intent extra. onCreate loads
 * today's stop total once, and loads device info right away and then every 5 s. Each info reply
 * for the matching device starts a position request. The position reply fills the attribute table,
 * stop duration, direction, odometer and coordinates. The devices cache and totalStopDuration are
 * shared between the asynchronous callbacks and read by displayPos. Users who are not read-only
 * also see a button that opens a command dialog for the device.
 */
package com.privalio.gpstracking;

import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.LongSparseArray;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.privalio.gpstracking.APIService.WebService;
import com.privalio.gpstracking.APIService.WebServiceCallback;
import com.privalio.gpstracking.Dialog.SendDeviceCommand;
import com.privalio.gpstracking.Model.Device;
import com.privalio.gpstracking.Model.Position;
import com.privalio.gpstracking.Model.Report.Stops;
import com.privalio.gpstracking.Utils.GenericMethod;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;

public class DevicesInfoActivity extends AppCompatActivity {

    private TextView deviceCharge, satStatus, OdoMeter;
    /**
     * cDirection holds the Portuguese compass label that displayPos derives from the position's
     * course.
     */
    private String device_id, cDirection;
    private TableLayout deviceAttrTable;
    private AdView adView;
    SharedPreferences preferences;
    private double course;
    private TableRow satLevel, batteryLvl;
    private ProgressDialog progress;
    /**
     * Holds every non-null device from the latest list reply, keyed by id, including devices other
     * than the one shown; displayPos reads the shown device's status from here.
     */
    private LongSparseArray<Device> devices = new LongSparseArray<>();
    private final Handler handler = new Handler();
    private SendDeviceCommand sendDeviceCommand;
    private FragmentTransaction fragmentTransaction;
    /**
     * Sum of today's stop durations in milliseconds, written only by fetchStops; it stays 0 until
     * that reply arrives, and also if the request fails.
     */
    public long totalStopDuration;
    /**
     * Position id of the shown device from the latest info reply, passed on to fetchPos.
     */
    private long posId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.device_info_content);//content

        deviceAttrTable = findViewById(R.id.deviceAttr);
        preferences = getSharedPreferences("APP_PREF", MODE_PRIVATE);
        OdoMeter = findViewById(R.id.txtOdometer);

        Button snd = findViewById(R.id.send_command);

        Toolbar myToolbar = findViewById(R.id.device_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);//set backbutton
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The id is kept as text: displayInfo compares it with each device id as a string and
        // fetchStops parses it, so a missing or non-numeric extra makes Long.parseLong throw
        // below.
        device_id = getIntent().getStringExtra("deviceId");

        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        // The dialog stays up until a device reply, a position reply or a service failure
        // dismisses it, or until the user cancels it.
        progress.show();

        MainApplication application = (MainApplication) getApplicationContext();

        // The send-command button is made visible only when the signed-in user is not read-only.
        if (!application.getSignedInUser().getReadonly())
            snd.setVisibility(View.VISIBLE);

        //Send Command
        Button command_sender = findViewById(R.id.send_command);
        // Each click builds a fresh dialog whose only argument is the device id.
        command_sender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle data_to_send = new Bundle();
                data_to_send.putString(SendDeviceCommand.EXTRA_DEVICE_ID, String.valueOf(device_id));
                fragmentTransaction = getFragmentManager().beginTransaction();
                sendDeviceCommand = new SendDeviceCommand();
                sendDeviceCommand.setArguments(data_to_send);
                sendDeviceCommand.show(fragmentTransaction, "sendDeviceCommand_tag");
            }
        });

        // Stops are fetched only here, so the stop total reflects the moment the screen opened;
        // device info is fetched now and again by the runnable.
        fetchStops(Long.parseLong(device_id));
        fetchInfo();

        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                // The runnable schedules its next run before fetching, so refreshing continues
                // every 5 s even when a fetch fails, until onDestroy. The first run comes 5 s
                // after onCreate.
                handler.postDelayed(this, 5000); //interval. for 5sec
                fetchInfo();
            }
        };

        //fetch Facebook ads
        AudienceNetworkAds.initialize(this);

        adView = new AdView(this, "YOUR_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        //  Find the Ad Container
        LinearLayout adContainer = findViewById(R.id.banner_container);
        adContainer.addView(adView);
        adView.loadAd();

        //auto refresh
        handler.postDelayed(runnable, 5000);
    }

    /**
     * Requests the whole device list rather than just the shown device; displayInfo filters by id.
     * An empty list leaves the screen unchanged and the dialog showing, and a null body does the
     * same.
     */
    public void fetchInfo() {
        MainApplication application = (MainApplication) getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public boolean onFailure() {
                progress.dismiss();
                return false;
            }

            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                service.getDevices().enqueue(new WebServiceCallback<List<Device>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Device>> response) {
                        if (response.body() == null)
                            return;

                        for (Device device : response.body()) {
                            if (device != null) {
                                displayInfo(device);
                                devices.put(device.getId(), device);
                                progress.dismiss();
                            }
                        }
                    }
                });

            }
        });
    }

    /*--fetch position----*/
    public void fetchPos(long posId, long id) {
        // Asks for positions by device id and position id. Each non-null result goes to
        // displayPos, which clears and redraws the table, so when several arrive the last one
        // stays on screen.
        MainApplication application = (MainApplication) getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public boolean onFailure() {
                progress.dismiss();
                return false;
            }

            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                service.getPositions(id, posId).enqueue(new WebServiceCallback<List<Position>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Position>> response) {
                        if (response.body() == null)
                            return;

                        for (Position position : response.body()) {
                            if (position != null) {
                                displayPos(position);

                                progress.dismiss();
                            }
                        }
                    }
                });

            }
        });
    }


    /**
     * Only the device whose id matches device_id is shown, and each match starts a position fetch,
     * so every 5 s refresh adds one position request. Status colours are green for online, yellow
     * for offline and red for anything else; the status must be non-null for equals.
     */
    public void displayInfo(Device device) {
        long deviceId = device.getId();
        if(device_id.equals(String.valueOf(deviceId))){
            TextView deviceStatus = findViewById(R.id.txtDeviceStatus);

            String deviceModel = device.getModel();
            String deviceCurrentStatus = GenericMethod.capitalize(device.getStatus());
            if (device.getStatus().equals("online"))
                deviceStatus.setTextColor(getResources().getColor(R.color.green));
            else if (device.getStatus().equals("offline"))
                deviceStatus.setTextColor(getResources().getColor(R.color.yellow));
            else
                deviceStatus.setTextColor(getResources().getColor(R.color.red));

            String deviceNumber = device.getPhone();
            Date lastUpdate = device.getLastUpdate();
            posId = device.getPositionId();
            fetchPos(posId, deviceId);
            // The pattern hh with a gives a 12-hour clock, so 14:05:09 shows as 02:05:09 PM; it
            // uses the default locale and time zone.
            SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");

            ((TextView) findViewById(R.id.txtDeviceModel)).setText(deviceModel);
            deviceStatus.setText(deviceCurrentStatus);
            ((TextView) findViewById(R.id.txtSimNumber)).setText(deviceNumber);
            ((TextView) findViewById(R.id.txtLastUpdate)).setText(lastUpdate != null ? df.format(lastUpdate) : "");
            setTitle(device.getName());

        }

    }

    //fetch today's stops
    private void fetchStops(final long deviceId) {
        // Builds today's window as local midnight, to the second, written in UTC, and the same
        // moment one calendar day later. For a phone at UTC-3, the start is written as 03:00:00Z
        // of that day and the end as 03:00:00Z of the next day.
        Calendar calender = Calendar.getInstance();
        TimeZone tz = TimeZone.getTimeZone("UTC");
        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault()); // Quoted "Z" to indicate UTC, no timezone offset
        df.setTimeZone(tz);
        // HOUR_OF_DAY is set last, so the hour ends at 0 whatever HOUR and AM_PM held.
        // Milliseconds are left as they were, but the format drops them.
        calender.set(Calendar.HOUR, 0);
        calender.set(Calendar.MINUTE, 0);
        calender.set(Calendar.SECOND, 0);
        calender.set(Calendar.HOUR_OF_DAY, 0);
        final String start = df.format(calender.getTime());
        calender.add(Calendar.DATE, 1);
        final String end = df.format(calender.getTime());

        MainApplication application = (MainApplication) getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public boolean onFailure() {
                return false;
            }

            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                service.getStops(deviceId, start, end).enqueue(new WebServiceCallback<List<Stops>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Stops>> response) {
                        if (response.body() == null)
                            return;

                        // Null entries are skipped; durations are summed into a local and written
                        // to the field in a single step.
                        long totalStopDur = 0;
                        for (Stops stop : response.body()) {
                            if (stop != null) {
                                totalStopDur += stop.getDuration();
                            }
                        }
                        totalStopDuration = totalStopDur;
                    }
                });

            }
        });
    }

    public void displayPos(Position position) {
        progress.dismiss();

        Map<String, Object> attrData = position.getAttributes();
        deviceAttrTable.removeAllViews();

        // Multiplying by 1.852 converts knots to km/h, so 2 knots gives 3.704 km/h, just above the
        // 3 km/h threshold used below.
        double kmh = position.getSpeed() * 1.852;
        Date date = new Date();
        // A fix time in the future gives a negative diff, so every part comes out zero or negative
        // and an online device that is not slow takes the minutes < 1 branch.
        Date lastDate = position.getFixTime();

        // This is the time since the last fix, in milliseconds, split into days, hours, minutes
        // and seconds. Each step subtracts the whole units it took. minutes is the remainder
        // within the hour, so a fix 2 h 00 min old gives minutes = 0; the checks below also read
        // the days and hours.
        long diff = date.getTime() - lastDate.getTime();

        // 3600 * 1000 * 24 is 86,400,000, which fits in an int before it is widened to long.
        long daysInMilli = 3600 * 1000 * 24;

        long elapsedDays = diff / daysInMilli;
        diff = diff - elapsedDays * daysInMilli;

        long hours = diff / (3600 * 1000);
        diff = diff - hours * 3600 * 1000;

        long minutes = diff / (60 * 1000);
        diff = diff - minutes * 60 * 1000;

        int seconds = (int) (diff / 1000);

        // ui_hide holds attribute keys to hide, separated by commas. Keys must match exactly, so a
        // space after a comma becomes part of the next key.
        String attr_blacklist = preferences.getString("ui_hide", "");
        List<String> blacklist = new ArrayList<>();
        if (!attr_blacklist.isEmpty())
            blacklist = Arrays.asList(attr_blacklist.split(","));

        // The table was emptied above, so each call rebuilds it from this position's attributes
        // alone; a null attribute value makes requireNonNull throw.
        for (String attrKey : attrData.keySet()) {
            TableRow row = new TableRow(this);
            row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

            String attrValue = Objects.requireNonNull(attrData.get(attrKey)).toString();

            // totalDistance and distance are cast to double and shown in km with two decimals, so
            // 12345.6 becomes 12.35 km; the cast needs a Double value. hours is parsed as
            // milliseconds and divided as whole numbers, so 5400000 shows as 1 hr.
            if (attrKey.equals("totalDistance"))
                attrValue = String.format("%.2f", (double) attrData.get("totalDistance") / 1000) + " km"; //since m to km
            else if (attrKey.equals("distance"))
                attrValue = String.format("%.2f", (double) attrData.get("distance") / 1000) + " km"; //since m to km
            else if (attrKey.equals("hours"))
                attrValue = (Long.parseLong(Objects.requireNonNull(attrData.get("hours")).toString()) / 3600000) + " hr"; //since ms to hours

            else if (attrKey.equals("ignition")) {
                // Only a Boolean true shows as on; any other value, including the string "true",
                // shows as off.
                if (attrData.get("ignition").equals(true))
                    attrValue = getString(R.string.on);
                else
                    attrValue = getString(R.string.off);
            }

            // totalStopDuration is in milliseconds, so 5400000 gives 1hr and 30Min.
            String newhours = (totalStopDuration / 3600000) + "hr";
            String newmin = (totalStopDuration % 3600000) / 60000 + "Min";

            // The duration view is set inside the loop, with the same text on each pass and before
            // the blacklist check, so hidden keys do not affect it; when the position has no
            // attributes it is not set.
            TextView txtDuration = findViewById(R.id.stopDuration);

            // Devices reported online go through these checks in order. Below 3 km/h the stop
            // duration is shown. Otherwise, a fix a minute old or more also shows the duration.
            // Less than one minute shows "moving". This lookup relies on the device already being
            // in devices. fetchInfo puts it there right after displayInfo starts the asynchronous
            // position request.
            if (Objects.equals(devices.get(position.getDeviceId()).getStatus(), "online") && kmh < 3) {
                txtDuration.setText(newhours + " " + newmin);
            } else if (Objects.equals(devices.get(position.getDeviceId()).getStatus(), "online") && (elapsedDays > 0 || hours > 0 || minutes >= 1)) {
                txtDuration.setText(newhours + " " + newmin);
            } else if (Objects.equals(devices.get(position.getDeviceId()).getStatus(), "online") && minutes < 1) {
                txtDuration.setText(R.string.moving);
            } else if (Objects.equals(devices.get(position.getDeviceId()).getStatus(), "unknown")) {
                txtDuration.setText(newhours + " " + newmin);
            } else
                txtDuration.setText(newhours + " " + newmin);


            if (blacklist.contains(attrKey))
                continue;

            TextView attr_key = new TextView(this);
            attr_key.setText(GenericMethod.capitalize(attrKey));
            attr_key.setTextSize(16);
            attr_key.setPadding(0, 0, 0, 5);
            row.addView(attr_key);

            TextView separator = new TextView(this);
            separator.setText("  : ");
            separator.setPadding(3, 3, 3, 3);
            row.addView(separator);

            TextView attr_value = new TextView(this);
            attr_value.setText(attrValue);
            attr_value.setTextSize(16);
            attr_value.setPadding(0, 0, 0, 5);
            row.addView(attr_value);

            deviceAttrTable.addView(row);
        }

        //for direction in compass
        course = position.getCourse();
        // Diagonal bands are 60 degrees wide and cardinal bands 30, each centred on its bearing. A
        // course of 100 falls in 75–105 and gives Leste, while 350, 10 and any value outside 0–360
        // fall through to Norte.
        if (course >= 15 && course < 75) {
            cDirection = "Nordeste"; //NE
        } else if (course >= 75 && course < 105) {
            cDirection = "Leste"; //E
        } else if (course >= 105 && course < 165) {
            cDirection = "Sudeste"; //SE
        } else if (course >= 165 && course < 195) {
            cDirection = "Sul"; //S
        } else if (course >= 195 && course < 255) {
            cDirection = "Sudoeste"; //SW
        } else if (course >= 255 && course < 285) {
            cDirection = "Oeste"; //W
        } else if (course >= 285 && course < 345) {
            cDirection = "Noroeste"; //NW
        } else {
            cDirection = "Norte"; //N or default
        }


        // The odometer line is shown only when the position has totalDistance, in the same km form
        // as the table.
        if (attrData.containsKey("totalDistance")) {
            String total = String.format("%.2f", (double) attrData.get("totalDistance") / 1000) + " km";
            //set total distance
            OdoMeter.setText(total);
            OdoMeter.setVisibility(View.VISIBLE);
        } else {
            OdoMeter.setVisibility(View.GONE);
        }

        //position Address
        ((TextView) findViewById(R.id.txtLat)).setText(String.format("%.5f", position.getLatitude()));
        ((TextView) findViewById(R.id.txtLng)).setText(String.format("%.5f", position.getLongitude()));
        ((TextView) findViewById(R.id.txtDirection)).setText(cDirection);
        ((TextView) findViewById(R.id.txtAddress)).setText(position.getAddress());
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending callback on this handler, which stops the 5 s
        // refresh.
        handler.removeCallbacksAndMessages(null);
        adView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow, enabled in onCreate, arrives as android.R.id.home and closes the
        // screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
