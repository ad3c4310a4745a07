/*
 * Shows one device on a Google map. Its id arrives as the "deviceId" string extra, and the screen
 * polls the web service for that device and its latest position, then draws a rotated marker, a
 * trail and a status panel. Each poll runs fetchInfo, which loads the device list and keeps only
 * the matching device, then fetchPos for that device's position id, then drawMarker, which updates
 * the map and the views. The three LongSparseArray maps keyed by device id are the state shared
 * between these callbacks and the click listeners. Drawing needs the map from onMapReady, and a
 * timer started in onResume and cancelled in onPause repeats the fetch.
 */
package com.privalio.gpstracking;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.style.ImageSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.LongSparseArray;

import com.privalio.gpstracking.APIService.WebService;
import com.privalio.gpstracking.APIService.WebServiceCallback;
import com.privalio.gpstracking.Dialog.ReportConfigure;
import com.privalio.gpstracking.Dialog.SendDeviceCommand;
import com.privalio.gpstracking.Fragment.MapFragment;
import com.privalio.gpstracking.Model.Device;
import com.privalio.gpstracking.Model.Position;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Registered as the map callback through getMapAsync in onCreate, so map stays null until
 * onMapReady. Every method that touches the map either checks it first or is reached only after
 * such a check.
 */
public class TrackDeviceActivity extends AppCompatActivity implements OnMapReadyCallback {

    private SendDeviceCommand sendDeviceCommand;
    private ReportConfigure reportConfigure;
    /**
     * Holds only the device whose id equals device_id, since fetchInfo stores no other; drawMarker
     * skips any position whose device is not in here.
     */
    private LongSparseArray<Device> devices = new LongSparseArray<>();
    /**
     * Last known position per device id, written by fetchPos and again by drawMarker; the street
     * view button and the status panel read the entry for device_id.
     */
    private LongSparseArray<Position> positions = new LongSparseArray<>();
    /**
     * One marker per device id, created for the first drawn position and moved on later ones; the
     * direction button uses its position as the destination.
     */
    private LongSparseArray<Marker> markers = new LongSparseArray<>();
    private ToggleButton traffic;
    private ToggleButton mapLayer;
    private GoogleMap map;
    private TextView txtBatteryPercent;
    private ImageView imgIgnitionStatus, imgBatteryStatus;
    private ToggleButton reportBtn;
    private ProgressDialog progress;
    /**
     * Age of the latest fix as text, e.g. "5min 3sec ". drawMarker rebuilds it for each position
     * and reads it when it builds the status line.
     */
    private String diff;
    Polyline polyline;
    /**
     * Every polyline added for the trail. Each one is drawn from options, so the newest holds all
     * trail points so far.
     */
    List<Polyline> polylines = new ArrayList<>();
    /**
     * Trail points build up here for the life of the activity: options.add changes and returns
     * this same object, so each addPolyline call draws the whole path from its first point.
     */
    private PolylineOptions options;
    private FragmentTransaction fragmentTransaction;
    /**
     * Tracked device id, parsed in onCreate from the string extra. The click listeners read it at
     * click time, so they see the parsed value; the street view button treats 0 as no device.
     */
    private long device_id;
    /**
     * Repeating poll, created anew in each onResume and cancelled in onPause and onDestroy.
     */
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_device);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ToggleButton deviceInfoButton = findViewById(R.id.device_info);
        ToggleButton street_view = findViewById(R.id.street_view);
        ToggleButton direction = findViewById(R.id.direction);
        imgIgnitionStatus = findViewById(R.id.imgIgnitionStatus);
        imgBatteryStatus = findViewById(R.id.imgBatteryStatus);
        txtBatteryPercent = findViewById(R.id.txtBatteryPercent);
        //Path the device trail on the map
        options = new PolylineOptions().width(10).color(getColor(R.color.colorPrimary)).geodesic(true);

        // Each ImageSpan here only loads a drawable that becomes a button background.
        ImageSpan deviceInfoIcon = new ImageSpan(this, R.drawable.ic_info);
        deviceInfoButton.setBackgroundDrawable(deviceInfoIcon.getDrawable());
        ImageSpan directionIcon = new ImageSpan(this, R.drawable.ic_direction);
        direction.setBackgroundDrawable(directionIcon.getDrawable());
        ImageSpan street_viewIcon = new ImageSpan(this, R.drawable.ic_street);
        street_view.setBackgroundDrawable(street_viewIcon.getDrawable());

        //Street View Button
        street_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog appears only when the extra parsed to 0. Otherwise a stored position
                // is required, and without one the click does nothing.
                if (device_id == 0) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(TrackDeviceActivity.this);
                    dialog.setMessage(R.string.please_select_device).setCancelable(false).setNegativeButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface d, int id) {
                                    d.cancel();
                                }
                            });
                    AlertDialog alert = dialog.create();
                    alert.setTitle(getString(R.string.select_device));
                    alert.show();
                } else if (positions.get(device_id) != null) {
                    // Nothing opens until the first position has arrived.
                    Intent intent = new Intent(getApplicationContext(), StreetViewActivity.class);
                    intent.putExtra("latitude", String.valueOf(positions.get(device_id).getLatitude()));
                    intent.putExtra("longitude", String.valueOf(positions.get(device_id).getLongitude()));
                    startActivity(intent);
                }
            }
        });


        //Device Info Button
        deviceInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bundle bundle = new Bundle();
                // The id goes in as a string under "deviceID", the same key and form the report
                // button uses.
                bundle.putString("deviceID", String.valueOf(device_id));
                fragmentTransaction = getFragmentManager().beginTransaction();
                sendDeviceCommand = new SendDeviceCommand();
                sendDeviceCommand.setArguments(bundle);
                sendDeviceCommand.show(fragmentTransaction, "sendDeviceCommand_tag");
            }
        });
        //Direction button to Google Maps
        direction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a marker yet there is no place to go to.
                if (markers.get(device_id) == null) {
                    return;
                }
                // Builds a maps directions URI from the path segments maps and dir, then an empty
                // segment that leaves a trailing slash before the query, then api=1 and
                // destination as "lat,lng" from the marker, e.g. destination=40.4,-3.7.
                // ACTION_VIEW lets the system pick the app or browser that handles it.
                Uri.Builder directionUri = new Uri.Builder().scheme("https").authority("www.google.com")
                        .appendPath("maps").appendPath("dir").appendPath("").appendQueryParameter("api", "1").appendQueryParameter("destination",
                                markers.get(device_id).getPosition().latitude + "," + markers.get(device_id).getPosition().longitude);
                Intent navigateIntent = new Intent(Intent.ACTION_VIEW, directionUri.build());
                startActivity(navigateIntent);
            }
        });

        //Device name opens the device details
        findViewById(R.id.device_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), DevicesInfoActivity.class);
                intent.putExtra("deviceId", String.valueOf(device_id));
                startActivity(intent);
            }
        });

        // The map is delivered later to onMapReady. If the fragment is absent, map stays null and
        // no marker is ever drawn.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView1);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }

        traffic = findViewById(R.id.layer_traffic);
        mapLayer = findViewById(R.id.map_layer);
        reportBtn = findViewById(R.id.tgl_report);

        // Buttons start with their off icons; updateTraffic and updateMapType swap in the on icons
        // when the toggles are checked.
        ImageSpan traffico = new ImageSpan(this, R.drawable.traffic_lightd);
        traffic.setBackgroundDrawable(traffico.getDrawable());
        ImageSpan layer = new ImageSpan(this, R.drawable.satellite_d);
        mapLayer.setBackgroundDrawable(layer.getDrawable());
        ImageSpan report = new ImageSpan(this, R.drawable.report_clr_icon);
        reportBtn.setBackgroundDrawable(report.getDrawable());

        //Set Map Type Button
        mapLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateMapType();
            }
        });
        //Set Traffic Button
        traffic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateTraffic();
            }
        });
        //Show Report Screen for the current Device
        reportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("deviceID", String.valueOf(device_id));
                fragmentTransaction = getFragmentManager().beginTransaction();
                reportConfigure = new ReportConfigure();
                reportConfigure.setArguments(bundle);
                reportConfigure.show(fragmentTransaction, "Report_Configure");
            }
        });

        // Cancelable spinner shown until the first fetch ends. Both success paths and both failure
        // paths below dismiss it, and later polls dismiss it again, which Dialog.dismiss allows.
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        progress.show();

        // Long.parseLong throws NumberFormatException when the extra is missing or not a number.
        // This first fetch runs before onResume's timer fires its own immediate one.
        device_id = Long.parseLong(getIntent().getStringExtra("deviceId"));
        //Update Device Position
        fetchInfo();
    }

    private void updateMapType() {
        // Checked gives the hybrid type with the enabled satellite icon, and unchecked gives the
        // normal type with the disabled icon. Before the map is ready a click changes only the
        // toggle's checked state.
        if (map == null)
            return;
        if (mapLayer.isChecked()) {
            ImageSpan layer = new ImageSpan(this, R.drawable.satellite_e);
            mapLayer.setBackgroundDrawable(layer.getDrawable());
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            ImageSpan layer = new ImageSpan(this, R.drawable.satellite_d);
            mapLayer.setBackgroundDrawable(layer.getDrawable());
        }
    }
    //Update Traffic On/Off
    private void updateTraffic() {
        // onMapReady also calls this, so a traffic toggle set before the map was ready takes
        // effect then. The toast appears only when traffic is switched on.
        if (map == null)
            return;
        if (traffic.isChecked()) {
            map.setTrafficEnabled(traffic.isChecked());
            Toast.makeText(this, "Mostrando Transito", Toast.LENGTH_SHORT).show();
            ImageSpan traffico = new ImageSpan(this, R.drawable.traffic_light);
            traffic.setBackgroundDrawable(traffico.getDrawable());
        } else {
            map.setTrafficEnabled(false);
            ImageSpan traffico = new ImageSpan(this, R.drawable.traffic_lightd);
            traffic.setBackgroundDrawable(traffico.getDrawable());
        }
    }
    //Update Device Info
    public void fetchInfo() {
        // Gets the service from MainApplication, loads the full device list and keeps only the
        // non-null entry whose id equals device_id. It stores that entry and chains fetchPos with
        // the entry's position id.
        MainApplication app = (MainApplication)this.getApplication();

        app.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService ws) {

                Call<List<Device>> call = ws.getDevices();
                call.enqueue(new WebServiceCallback<List<Device>>(getApplicationContext()) {

                    @Override
                    public void onSuccess(Response<List<Device>> response) {

                        // A null body ends this poll without changing any state.
                        if (response.body() == null)
                            return;

                        for (Device device : response.body()) {
                            if (device != null && device.getId() == device_id) {
                                devices.put(device.getId(), device);
                                fetchPos(device.getPositionId(), device_id);
                                progress.dismiss();
                            }
                        }
                    }
                });
            }

            @Override
            public boolean onFailure() {
                progress.dismiss();
                return false;
            }
        });
    }

    public void fetchPos(long positionId, long deviceId){
        // Requests positions for the given device and position id. Each non-null entry is stored
        // under its own device id, and drawMarker is then called with the whole response list,
        // once for each such entry.
        MainApplication app = (MainApplication)this.getApplication();

        app.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService ws) {

                Call<List<Position>> call = ws.getPositions(deviceId, positionId);
                call.enqueue(new WebServiceCallback<List<Position>>(getApplicationContext()) {

                    @Override
                    public void onSuccess(Response<List<Position>> response) {

                        if (response.body() == null)
                            return;

                        for (Position position : response.body()) {
                            if (position != null) {
                                positions.put(position.getDeviceId(), position);
                                drawMarker(response.body());
                                progress.dismiss();
                            }
                        }
                    }
                });
            }

            @Override
            public boolean onFailure() {
                progress.dismiss();
                return false;
            }
        });
    }
    //Move camera to the current device position
    private void moveCamera(long deviceId) {
        // Recenters on the stored position of deviceId at the current zoom, as an instant move
        // rather than an animation. It is only called from drawMarker after the map check, so map
        // is set here.
        if (!positions.isEmpty()) {
            CameraPosition target = null;
            Position pos = positions.get(deviceId);
            float currentZoom = map.getCameraPosition().zoom;
            if (pos != null) {
                target = new CameraPosition.Builder().
                        target(new LatLng(pos.getLatitude(), pos.getLongitude())).zoom(currentZoom).build();
            }
            map.moveCamera(CameraUpdateFactory.newCameraPosition(target));
            progress.dismiss();
        } else {
            Toast.makeText(this, "Sem Dados", Toast.LENGTH_SHORT).show();
            progress.dismiss();
        }
    }
    //Draw marker on the map
    private void drawMarker(List<Position> list){

        // Until the map is ready the positions are only kept; the next poll draws them.
        if (list != null && map != null) {
            // For each position of a known device, this loop centers the camera, works out the fix
            // age and speed, picks and scales an icon, adds or moves the marker, extends the
            // trail, and fills the panel views.
            for (Position position : list) {
                // A stored latitude of exactly 0 is taken as no fix, and then the camera is not
                // moved.
                if (positions.get(device_id).getLatitude() != 0) moveCamera(device_id);
                long deviceID = position.getDeviceId();
                if (devices.containsKey(deviceID)) {
                    LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
                    Marker marker = markers.get(deviceID);
                    //Select Icon according to the device status and category
                    int res = 0;
                    //Speed converted from knots to km/h
                    double speed = position.getSpeed() * 1.852;
                    Date currentDate = new Date();
                    Date deviceDate = position.getFixTime();
                    // Fix age in ms from the device's fix time to now; getFixTime must not return
                    // null here.
                    long diffInMs = currentDate.getTime() - deviceDate.getTime();
                    // Splits the age into whole days, hours, minutes and seconds. Each int cast
                    // applies to a remainder below one day, which fits an int. Example: 90,061,000
                    // ms gives days 1, hours 1, min 1 and ss 1, so diff is "1dias 1hr 1min 1sec ".
                    int days = (int) (diffInMs / (1000 * 60 * 60 * 24));
                    int hours = (int) (diffInMs - (1000L * 60 * 60 * 24 * days)) / (1000 * 60 * 60);
                    int min = (int) (diffInMs - (1000L * 60 * 60 * 24 * days) - (1000L * 60 * 60 * hours)) / (1000 * 60);
                    int ss = (int) (diffInMs / (1000)) % 60;

                    String dy = Long.toString(days);
                    String hr = Long.toString(hours);
                    String mn = Long.toString(min);
                    String sg = Long.toString(ss);
                    // Units are dropped only from the front: hours appear only when there are no
                    // days and hours are non-zero, or when there are days. Example: 125,000 ms
                    // gives "2min 5sec ".
                    if (days == 0 && hours != 0) {
                        diff = hr + "hr " + mn + "min " + sg + "sec ";
                    } else if (days == 0) {
                        diff = mn + "min " + sg + "sec ";
                    } else {
                        diff = dy + "dias " + hr + "hr " + mn + "min " + sg + "sec ";
                    }



                    // Picks the drawable named "marker_<category>_<static|online|offline>". The
                    // first matching branch wins, so an online device under 3 km/h is always
                    // static, whatever the age of its fix; a faster one is static once its fix is
                    // a minute old or more. getIdentifier returns 0 when no
                    // drawable has that name; then the arrow of the status is used, as on the map.
                    if (Objects.equals(devices.get(deviceID).getStatus(), "online") && speed < 3) {
                        res = getResources().getIdentifier("marker_" + devices.get(deviceID).getCategory() + "_" + "static", "drawable", getPackageName());
                    } else if (Objects.equals(devices.get(deviceID).getStatus(), "online") && (days > 0 || hours > 0 || min >= 1)) {
                        res = getResources().getIdentifier("marker_" + devices.get(deviceID).getCategory() + "_" + "static", "drawable", getPackageName());
                    } else if (Objects.equals(devices.get(deviceID).getStatus(), "online") && min < 1) {
                        res = getResources().getIdentifier("marker_" + devices.get(deviceID).getCategory() + "_" + "online", "drawable", getPackageName());
                    } else if (Objects.equals(devices.get(deviceID).getStatus(), "unknown")) {
                        res = getResources().getIdentifier("marker_" + devices.get(deviceID).getCategory() + "_" + "static", "drawable", getPackageName());
                    } else {
                        res = getResources().getIdentifier("marker_" + devices.get(deviceID).getCategory() + "_" + "offline", "drawable", getPackageName());
                    }
                    if (res == 0) {
                        res = getResources().getIdentifier("marker_arrow_" + devices.get(deviceID).getStatus(), "drawable", getPackageName());
                    }
                    // Marker icons are scaled to 90x90 px without filtering. If there is no drawable
                    // or it is not a bitmap, no bitmap is produced.
                    Drawable drawable = res != 0 ? getDrawable(res) : null;
                    BitmapDrawable bitmapDraw = drawable instanceof BitmapDrawable ? (BitmapDrawable) drawable : null;
                    Bitmap b = null;
                    if(bitmapDraw != null){
                        b = bitmapDraw.getBitmap();
                    }
                    Bitmap smallMarker = null;
                    if(b != null){
                        smallMarker = Bitmap.createScaledBitmap(b, 90, 90, false);
                    }
                    // The course becomes the marker rotation. Flat markers lie on the map and turn
                    // with it, so the bearing stays relative to north.
                    float bearing = (float) position.getCourse();
                    // The first position of a device creates its marker, and later ones move it.
                    // Only later positions of the tracked device extend the trail, so the trail
                    // starts at the second drawn position.
                    if (marker == null) {
                        marker = map.addMarker(new MarkerOptions().position(latLng).flat(true).title(devices.get(deviceID).getName()).icon(BitmapDescriptorFactory.fromBitmap(smallMarker)).rotation(bearing));
                        markers.put(deviceID, marker);
                    } else {
                        //Device trail on the map
                        if (device_id == position.getDeviceId()) {
                            if (polyline != null) {
                                if (!polyline.getPoints().equals(latLng)) {
                                    polyline = map.addPolyline(options.add(latLng));
                                    polylines.add(polyline);
                                }
                            } else {
                                polyline = map.addPolyline(options.add(latLng));
                                polylines.add(polyline);
                            }
                        }
                        //Animate the marker on the map
                        MapFragment.animateMarker(latLng, marker, bearing);
                        // Icon, flat flag and title are set again on each update, since the
                        // status, fix age and name behind them can change between polls.
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(smallMarker));
                        marker.setFlat(true);
                        marker.setTitle(devices.get(deviceID).getName());
                    }
                    marker.setTag(devices.get(deviceID).getId());
                    // Stores the drawn position back, so the views below and the street view
                    // button read this same fix.
                    positions.put(deviceID, position);
                    //Device Status
                    String state;
                    // Keeps the branch order of the icon choice but reads device_id. Both keys are
                    // equal here because devices holds only the tracked device. Only an online
                    // device with a fix under a minute old, moving at 3 km/h or more, shows as
                    // moving.
                    if (Objects.equals(devices.get(device_id).getStatus(), "online") && speed < 3) {
                        state = getString(R.string.static_txt) + " " + diff;
                    } else if (Objects.equals(devices.get(device_id).getStatus(), "online") && (days > 0 || hours > 0 || min >= 1)) {
                        state = getString(R.string.static_txt) + " " + diff;
                    } else if (Objects.equals(devices.get(device_id).getStatus(), "online") && min < 1) {
                        // Example: 10 knots is 18.52 km/h, shown with one decimal as 18.5 km/h.
                        state = getString(R.string.moving) + " " + String.format("%.1f", speed) + " km/h";
                    } else if (Objects.equals(devices.get(device_id).getStatus(), "unknown")) {
                        state = getString(R.string.unknown) + " " + diff;
                    } else {
                        state = getString(R.string.offline) + " " + diff;
                    }

                    TextView txtAddress = findViewById(R.id.address);
                    String address;
                    // When there is no address yet, the address view is hidden, so the loading
                    // text set below stays out of sight.
                    if (positions.get(deviceID).getAddress() == null) {
                        address = getBaseContext().getResources().getString(R.string.app_loading);
                        txtAddress.setVisibility(View.GONE);
                    } else {
                        txtAddress.setVisibility(View.VISIBLE);
                        address = positions.get(deviceID).getAddress();
                    }
                    // hh with a gives a 12-hour clock with an AM/PM marker, in the default locale
                    // and time zone.
                    SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");
                    Map<String, Object> attributes = positions.get(device_id).getAttributes();
                    // Ignition, and charge below, count as on only when the value's string form is
                    // exactly "true"; a missing key shows the off icon or the not-charging icon.
                    if (attributes.containsKey("ignition")) {
                        if(attributes.get("ignition").toString().equals("true")){
                            //Ignition On
                            imgIgnitionStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_ignition_on_24));
                        }
                        else{
                            //Ignition Off
                            imgIgnitionStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_ignition_off_24));
                        }
                    }else{
                        //Ignition Not Available
                        imgIgnitionStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_ignition_off_24));
                    }
                    if (attributes.containsKey("charge")) {
                        if(String.valueOf(attributes.get("charge")).equals("true")) {
                            //Battery Charging
                            imgBatteryStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_charging_full_24));
                        }else{
                            //Battery Not Charging
                            imgBatteryStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_charge));
                        }
                    }else{
                        //Charge Not Available
                        imgBatteryStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_not_charge));
                    }
                    // The level is shown as sent, followed by a percent sign, e.g. 85 gives "85%".
                    // With no level the text falls back to "0%".
                    if (attributes.containsKey("batteryLevel")) {
                        //Battery Level
                        txtBatteryPercent.setText(String.valueOf(attributes.get("batteryLevel")+"%"));
                    }else{
                        txtBatteryPercent.setText("0%");
                    }

                    TextView title = findViewById(R.id.device_name);
                    // requireNonNull throws when the marker has no title.
                    title.setText(Objects.requireNonNull(marker.getTitle()));

                    TextView statusView = findViewById(R.id.status);
                    statusView.setText(state);
                    txtAddress.setText(address);

                    TextView lastUpdate = findViewById(R.id.last_update);
                    lastUpdate.setText(getString(R.string.last_update) + ": " + formatter.format(deviceDate));

                    progress.dismiss();
                }
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stores the map, applies the traffic toggle, caps zoom at level 18, and hides the zoom
        // buttons and the compass.
        map = googleMap;

        updateTraffic();
        map.setMaxZoomPreference(18.0f);
        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setCompassEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Polling runs on the timer's background thread with no initial delay and a 10,000 ms (10
        // s) period, on top of the direct fetchInfo() call in onCreate. fetchInfo() only starts
        // asynchronous requests. onPause cancels the timer, so each resume starts a new one.
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                fetchInfo();
            }
        }, 0, 10000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling again after onPause does no harm, since Timer.cancel may be called more than
        // once.
        timer.cancel();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops further polls while the screen is not in front. Requests already enqueued can
        // still finish and update the views.
        timer.cancel();
    }

}
