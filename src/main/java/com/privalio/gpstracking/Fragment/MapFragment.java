/*
 * Shows the signed-in user's tracked devices on a Google map and keeps their markers current from
 * a live WebSocket feed. onCreateView builds the controls and a progress dialog and asks for the
 * map, and onMapReady configures the map and then calls createWebSocket, which loads the device
 * list over REST before opening the socket. Each socket message is handed to the main thread and
 * parsed by handleMessage, which updates the shared devices and positions arrays, the markers, the
 * trail of the selected device and the bottom sheet. device_id and track hold the current
 * selection: marker clicks, FocusDevice and onActivityResult set them, and map clicks and resetMap
 * clear them. A lost or closed socket leads to retryDialog, and a receiver that is live between
 * onStart and onStop adds push tokens to the user record on the server.
 */
package com.privalio.gpstracking.Fragment;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.privalio.gpstracking.APIService.WebService;
import com.privalio.gpstracking.APIService.WebServiceCallback;
import com.privalio.gpstracking.AboutActivity;
import com.privalio.gpstracking.ContractActivity;
import com.privalio.gpstracking.DevicesActivity;
import com.privalio.gpstracking.Dialog.ChangePassword;
import com.privalio.gpstracking.Dialog.ReportConfigure;
import com.privalio.gpstracking.Dialog.SendDeviceCommand;
import com.privalio.gpstracking.FinancialActivity;
import com.privalio.gpstracking.InvoiceActivity;
import com.privalio.gpstracking.LoginActivity;
import com.privalio.gpstracking.MainApplication;
import com.privalio.gpstracking.Model.Device;
import com.privalio.gpstracking.Model.Position;
import com.privalio.gpstracking.Model.Server;
import com.privalio.gpstracking.Model.Update;
import com.privalio.gpstracking.Model.User;
import com.privalio.gpstracking.PrivacyActivity;
import com.privalio.gpstracking.R;
import com.privalio.gpstracking.ServiceActivity;
import com.privalio.gpstracking.StreetViewActivity;
import com.privalio.gpstracking.Utils.GerarIcone;
import com.privalio.gpstracking.Utils.PermissionUtils;
import com.privalio.gpstracking.WebViewActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;

/**
 * The fragment passes itself to getMapAsync in onCreateView, so onMapReady is the point from which
 * the map field can be used.
 */
public class MapFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Sent in onStart. The receiver registered there then listens for EVENT_TOKEN broadcasts and
     * reads the token from the KEY_TOKEN extra.
     */
    public static final String EVENT_LOGIN = "eventLogin";
    public static final String EVENT_TOKEN = "eventToken";
    public static final String KEY_TOKEN = "keyToken";
    /**
     * onActivityResult acts only when both the request code and the result code equal these
     * constants, which are both 1.
     */
    public static final int REQUEST_DEVICE = 1;
    public static final int RESULT_SUCCESS = 1;
    /**
     * Passed to PermissionUtils when onMapReady finds that fine location has not been granted.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;

    private ImageView statusImage;
    private BottomSheetBehavior behavior;
    private ObjectMapper objectMapper = new ObjectMapper();
    private GerarIcone gerarIcone;
    private GoogleMap map;

    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the latest stored Position for each device id. handleMessage writes it only after that
     * device's marker has been drawn, and the bottom sheet, the camera moves and the street view
     * button read from it.
     */
    private LongSparseArray<Position> positions = new LongSparseArray<>();
    /**
     * Filled from the REST device list and from socket updates. Entries are replaced but never
     * removed, and a position is drawn only when its device id is a key here.
     */
    private LongSparseArray<Device> devices = new LongSparseArray<>();
    /**
     * Maps each device id to its map marker. markersList holds the same markers in the order they
     * were created, and resetMap and handleMessage use it to fit the camera around all of them.
     */
    private LongSparseArray<Marker> markers = new LongSparseArray<>();
    private FragmentTransaction fragmentTransaction;
    private View bottomSheet;
    /**
     * True while a device is selected. When it is true, handleMessage recenters the camera on that
     * device each time a position arrives.
     */
    private Boolean track = false;
    private WebSocket webSocket;
    private ToggleButton traffic, mapLayer;
    /**
     * Id of the selected device. The value 0 means that no device is selected;
     * updateBottomSheetContent does nothing in that case and the street view and report actions
     * ask the user to pick a device.
     */
    private long device_id;
    private ProgressDialog progress;
    private ChangePassword changePassword;
    private SendDeviceCommand sendDeviceCommand;
    private ReportConfigure reportConfigure;
    private FusedLocationProviderClient fusedLocationClient;
    Location current = new Location("");
    private LongSparseArray<Marker> markersTitle = new LongSparseArray<>();
    private List<Marker> markersList = new ArrayList<>();
    /**
     * Collects the trail points of the selected device. It is replaced by a new, empty set of
     * options on every marker click, map click and reset, so each selection starts a fresh trail.
     */
    private PolylineOptions options;
    /**
     * The most recently drawn trail segment. A non-null value means at least one segment has been
     * drawn since the fragment was created.
     */
    Polyline polyline;
    /**
     * Drawable resource id for the marker icon, where 0 means no such resource exists. Because it
     * is a field, handleMessage reuses the previous value when the fragment is not added.
     */
    private int customIcon;
    private TextView txtBatteryPercent;
    private ImageView imgIgnitionStatus;
    private ImageView imgBatteryStatus;
    private ImageView ivAddressView;
    /**
     * Every Polyline drawn for the current trail, kept so that a map click or a reset can remove
     * all of them together.
     */
    List<Polyline> polylines = new ArrayList<>();
    private View dialogView;
    /**
     * Bound to the looper of the thread that creates the fragment. createWebSocket uses it to move
     * socket messages off OkHttp's thread before they touch the map or the views.
     */
    private Handler handler = new Handler();
    /**
     * Created in onCreateView and reused by retryDialog for every connection-lost dialog. alert
     * keeps the last dialog built from it, so the next failure can dismiss that dialog first.
     */
    private AlertDialog.Builder builder;
    private AlertDialog alert;

    private AdView adView;
    private InterstitialAd interstitialAd;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());

        gerarIcone = new GerarIcone();
        // The ad SDK is initialized before any AdView or InterstitialAd object is created below.
        AudienceNetworkAds.initialize(getActivity());
        adView = new AdView(getActivity(), "YOUR_BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        adView.loadAd();

        // Fetches server attributes in the background and stores one of them in preferences (see
        // AsyncTaskServer).
        new AsyncTaskServer().execute();
        loadInterstitialAd();
    }

    /**
     * Creates the interstitial and starts loading it. The result comes back only through the
     * listener below.
     */
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(getActivity(), "YOUR_INTERSTITIAL_PLACEMENT_ID");

        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial ad displayed callback
                Log.e("Ad", "Interstitial ad displayed.");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
                Log.e("Ad", "Interstitial ad dismissed.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
                Log.e("Ad", "Interstitial ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
                Log.d("Ad", "Interstitial ad is loaded and ready to be displayed!");
                // The interstitial is shown the moment it finishes loading, whatever screen the
                // user is on at that time.
                interstitialAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
                Log.d("Ad", "Interstitial ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
                Log.d("Ad", "Interstitial ad impression logged!");
            }
        };

        // The listener is attached through the load config, so every callback above refers to this
        // load request.
        interstitialAd.loadAd(
                interstitialAd.buildLoadAdConfig()
                        .withAdListener(interstitialAdListener)
                        .build());
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        User user = ((MainApplication) getActivity().getApplication()).getSignedInUser();
        MenuItem item = menu.findItem(R.id.change_password);
        if (user.getReadonly()) {
            item.setVisible(false);
        } else {
            item.setVisible(true);
        }


    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);
        traffic = view.findViewById(R.id.layer_traffic);
        mapLayer = view.findViewById(R.id.map_layer);
        ToggleButton refresh = view.findViewById(R.id.reset_map);
        statusImage = view.findViewById(R.id.status_image);
        ToggleButton deviceInfoButton = view.findViewById(R.id.device_info);
        ToggleButton streetView = view.findViewById(R.id.street_view);
        ToggleButton direction = view.findViewById(R.id.direction);
        imgIgnitionStatus = view.findViewById(R.id.imgIgnitionStatus);
        imgBatteryStatus = view.findViewById(R.id.imgBatteryStatus);
        txtBatteryPercent = view.findViewById(R.id.txtBatteryPercent);
        ivAddressView = view.findViewById(R.id.ivAddress);
        ToggleButton suporteButton = view.findViewById(R.id.support_contact);
        ToggleButton ligarButton = view.findViewById(R.id.btLigar);

        // The map is a child fragment declared in the layout. Until getMapAsync reports back, map
        // stays null, and checkReady and updateMapType guard against that.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);


        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }

        dialogView = inflater.inflate(R.layout.view_settings, null);

        // ImageSpan is used here only to load each drawable. The traffic and layer buttons start
        // with the same drawables that updateTraffic and updateMapType use for the unchecked
        // state.
        ImageSpan imageColor = new ImageSpan(Objects.requireNonNull(getContext()), R.drawable.traffic_lightd);
        traffic.setBackgroundDrawable(imageColor.getDrawable());

        imageColor = new ImageSpan(getContext(), R.drawable.satellite_d);
        mapLayer.setBackgroundDrawable(imageColor.getDrawable());

        imageColor = new ImageSpan(getContext(), R.drawable.refresh);
        refresh.setBackgroundDrawable(imageColor.getDrawable());

        imageColor = new ImageSpan(getContext(), R.drawable.whatsapp);
        suporteButton.setBackgroundDrawable(imageColor.getDrawable());

        imageColor = new ImageSpan(getContext(), R.drawable.ic_info);
        deviceInfoButton.setBackgroundDrawable(imageColor.getDrawable());

        imageColor = new ImageSpan(getContext(), R.drawable.ic_direction);
        direction.setBackgroundDrawable(imageColor.getDrawable());

        imageColor = new ImageSpan(getContext(), R.drawable.ic_street);
        streetView.setBackgroundDrawable(imageColor.getDrawable());

        imageColor = new ImageSpan(getContext(), R.drawable.operator);
        ligarButton.setBackgroundDrawable(imageColor.getDrawable());

        streetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no device selected, the user is told to pick one instead of opening street
                // view.
                if (device_id == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.please_select_device).setCancelable(false).setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.setTitle(getString(R.string.select_device));
                    alert.show();
                } else {
                    Intent intent = new Intent(getActivity(), StreetViewActivity.class);
                    // Selection paths set device_id only for devices that already have a marker or
                    // a stored position, so this lookup is expected to find an entry.
                    intent.putExtra("latitude", String.valueOf(positions.get(device_id).getLatitude()));
                    intent.putExtra("longitude", String.valueOf(positions.get(device_id).getLongitude()));

                    startActivity(intent);
                }
            }
        });

        suporteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a WhatsApp send link from the support number in resources plus a fixed
                // message, and opens it with ACTION_VIEW.
                String s = "https://api.whatsapp.com/send?phone=" + getString(R.string.num_tel_whatsapp) + "&text=Ola%20estou%20Precisando%20de%20Atendimento";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(s));
                startActivity(i);

            }
        });

        ligarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only opens the dialer with the number filled in. No call is placed,
                // so the CALL_PHONE permission is not needed.
                Uri number = Uri.parse("tel:" + getString(R.string.num_tel_0800));
                Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
                startActivity(callIntent);
            }
        });

        deviceInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The device id is passed as a string, including "0" when nothing is selected.
                Bundle bundle = new Bundle();
                bundle.putString("deviceID", String.valueOf(device_id));
                // SendDeviceCommand is shown through the platform FragmentManager, to match the
                // android.app FragmentTransaction type.
                fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                sendDeviceCommand = new SendDeviceCommand();
                sendDeviceCommand.setArguments(bundle);
                sendDeviceCommand.show(fragmentTransaction, "sendDeviceCommand_tag");

            }
        });

        direction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a selected device there is no marker to go to.
                if (markers.get(device_id) == null) {
                    return;
                }
                Uri.Builder builder = new Uri.Builder()
                        .scheme("https")
                        .authority("www.google.com")
                        .appendPath("maps")
                        .appendPath("dir")
                        .appendPath("")
                        .appendQueryParameter("api", "1")
                        .appendQueryParameter("destination", markers.get(device_id).getPosition().latitude + "," + markers.get(device_id).getPosition().longitude);

                Intent mapIntent = new Intent(Intent.ACTION_VIEW, builder.build());
                startActivity(mapIntent);
            }
        });

        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetMap();
            }
        });

        mapLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateMapType();
            }
        });

        // The loading dialog stays up until handleMessage draws a position, or until a socket or
        // service failure dismisses it. Because it is cancelable, the user can also close it.
        progress = new ProgressDialog(getContext());
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        builder = new AlertDialog.Builder(getContext());
        progress.show();

        bottomSheet = view.findViewById(R.id.bottom_sheet);

        // The sheet starts hidden and opens only when a device is selected. setHideable(true) is
        // needed before STATE_HIDDEN can be set, and the peek height is given in pixels.
        behavior = BottomSheetBehavior.from(bottomSheet);

        behavior.setPeekHeight(200);

        behavior.setHideable(true);

        behavior.setState(BottomSheetBehavior.STATE_HIDDEN);


        // Attaches the banner AdView that onCreate created and started loading.
        LinearLayout adContainer = view.findViewById(R.id.banner_container);
        // Add the ad view to the layout
        adContainer.addView(adView);

        traffic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                updateTraffic();
            }
        });

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.change_password:
                Bundle bundle = new Bundle();
                fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                changePassword = new ChangePassword();
                changePassword.setArguments(bundle);
                changePassword.show(fragmentTransaction, "Change_Password");
                return true;

            case R.id.pro_version:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.privalio.gpspro"));
                startActivity(intent);
                return true;

            case R.id.action_suporte:
                String s = "https://api.whatsapp.com/send?phone=" + getString(R.string.num_tel_whatsapp) + "&text=Ola%20estou%20Precisando%20de%20Atendimento";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(s));
                startActivity(i);
                return true;


            case R.id.action_service:
                startActivity(new Intent(getActivity(), ServiceActivity.class));
                return true;

            case R.id.action_report:
                // Reports need a selected device, so with device_id 0 a dialog is shown and
                // ReportConfigure is not opened.
                if (device_id == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage("Please select any Device").setCancelable(false).setNegativeButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.setTitle("Select Device");
                    alert.show();
                } else {
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("deviceID", String.valueOf(device_id));
                    fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                    reportConfigure = new ReportConfigure();
                    reportConfigure.setArguments(bundle1);
                    reportConfigure.show(fragmentTransaction, "Report_Configure");
                }
                return true;

            case R.id.action_devices:
                startActivity(new Intent(getContext(), DevicesActivity.class));
                return true;

            case R.id.web_view:
                startActivity(new Intent(getContext(), WebViewActivity.class));
                return true;

            case R.id.action_about:
                startActivity(new Intent(getContext(), AboutActivity.class));
                return true;

            case R.id.action_invoice:
                startActivity(new Intent(getActivity(), InvoiceActivity.class));
                return true;

            case R.id.action_financial:
                startActivity(new Intent(getActivity(), FinancialActivity.class));
                return true;

            case R.id.action_contract:
                startActivity(new Intent(getActivity(), ContractActivity.class));
                return true;

            case R.id.action_privacy:
                startActivity(new Intent(getActivity(), PrivacyActivity.class));
                return true;

            case R.id.action_logout: {
                // Logout clears the authenticated flag and the stored password. Cancelling the
                // socket makes OkHttp report onFailure, but retryDialog runs only after this
                // method returns, when finish() has already been called, so its finishing check
                // shows no dialog.
                getActivity().getSharedPreferences("APP_PREF", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("authenticated", false)
                        .putString("password", null)
                        .apply();
                if (webSocket != null) {
                    webSocket.cancel();
                }
                ((MainApplication) Objects.requireNonNull(getActivity()).getApplication()).removeService();
                getActivity().finish();
                Intent intentLogout = new Intent(getContext(), LoginActivity.class);
                startActivity(intentLogout);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Applies the traffic toggle to the map and swaps the button drawable. onMapReady also calls
     * it so the current toggle state takes effect once the map exists.
     */
    private void updateTraffic() {
        if (!checkReady()) {
            return;
        }
        if (traffic.isChecked()) {
            // This branch runs only when the toggle is checked, so the argument here is always
            // true.
            map.setTrafficEnabled(traffic.isChecked());
            Toast.makeText(getContext(), "Traffic Enabled", Toast.LENGTH_SHORT).show();

            ImageSpan imageColor = new ImageSpan(Objects.requireNonNull(getContext()), R.drawable.traffic_light);
            traffic.setBackgroundDrawable(imageColor.getDrawable());
        } else {
            map.setTrafficEnabled(false);

            ImageSpan imageColor = new ImageSpan(Objects.requireNonNull(getContext()), R.drawable.traffic_lightd);
            traffic.setBackgroundDrawable(imageColor.getDrawable());
        }
    }

    /**
     * Returns false and shows a "map not ready" toast while map is null, which is the case until
     * onMapReady runs.
     */
    private boolean checkReady() {
        if (map == null) {
            Toast.makeText(getContext(), R.string.map_not_ready, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Unlike updateTraffic, this returns silently when the map is not ready. When checked it
     * switches to the hybrid map type, otherwise to the normal type, and swaps the button drawable
     * to match.
     */
    private void updateMapType() {
        if (map == null) {
            return;
        }
        if (mapLayer.isChecked()) {
            ImageSpan imageColor = new ImageSpan(Objects.requireNonNull(getContext()), R.drawable.satellite_e);
            mapLayer.setBackgroundDrawable(imageColor.getDrawable());
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            ImageSpan imageColor = new ImageSpan(Objects.requireNonNull(getContext()), R.drawable.satellite_d);
            mapLayer.setBackgroundDrawable(imageColor.getDrawable());

        }
    }

    /**
     * Recenters on the given device's stored position and keeps the current zoom, then dismisses
     * the loading dialog. handleMessage calls it while a device is being tracked.
     */
    private void moveCamera(long device_id) {
        if (!positions.isEmpty()) {
            Position position = positions.get(device_id);
            CameraPosition cameraPosition = null;
            float zoomLevel = map.getCameraPosition().zoom;
            if (position != null) {
                cameraPosition = new CameraPosition.Builder().target(new LatLng(position.getLatitude(), position.getLongitude())).zoom(zoomLevel).build();
            }
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            progress.dismiss();
        } else {
            Toast.makeText(getContext(), "Sem Dados", Toast.LENGTH_SHORT).show();
            progress.dismiss();
        }
    }

    /**
     * Selects a device from outside the fragment and zooms to 18, the maximum that onMapReady
     * allows. It does nothing when the device has no stored position yet.
     */
    public void FocusDevice(long device_id) {
        Position position = positions.get(device_id);
        Log.e("Position", String.valueOf(positions.size()));
        if (position != null) {
            this.device_id = device_id;
            track = true;
            updateBottomSheetContent();
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            CameraPosition cameraPosition = null;
            float zoomLevel = 18;
            cameraPosition = new CameraPosition.Builder().target(new LatLng(position.getLatitude(), position.getLongitude())).zoom(zoomLevel).build();
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_DEVICE && resultCode == RESULT_SUCCESS) {
            long deviceId = data.getLongExtra("deviceId", 0);
            Position position = positions.get(deviceId);
            if (position != null) {
                this.device_id = deviceId;
                track = true;
                updateBottomSheetContent();
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(position.getLatitude(), position.getLongitude())).zoom(18).build();
                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {

        map = googleMap;

        updateTraffic();

        // Caps the zoom at 18, so the zoom 18 used in FocusDevice and onActivityResult is the
        // closest view allowed.
        map.setMaxZoomPreference(18);

        UiSettings mapSettings = map.getUiSettings();
        mapSettings.setZoomControlsEnabled(false);
        mapSettings.setCompassEnabled(false);
            // The my-location layer and its button are enabled only when fine location is already
            // granted. Otherwise the permission is requested through PermissionUtils.
            if (ContextCompat.checkSelfPermission(Objects.requireNonNull(getContext()), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                this.map.setMyLocationEnabled(true);
                mapSettings.setMyLocationButtonEnabled(true);
            } else {
                PermissionUtils.requestPermission( getActivity(), LOCATION_PERMISSION_REQUEST_CODE,
                        Manifest.permission.ACCESS_FINE_LOCATION, false);
            }


        // Selects the clicked device. Returning true consumes the click, so the map's default
        // centering and info window do not run; that is why showInfoWindow and the camera move are
        // called here directly. Creating new PolylineOptions starts the trail for the new device
        // from nothing.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                                         @Override
                                         public boolean onMarkerClick(Marker marker) {
                                            options = new PolylineOptions().width(10).color(ContextCompat.getColor(getContext(), R.color.colorPrimary)).geodesic(true);

                                             // handleMessage sets each marker's tag to its device
                                             // id, so the tag tells which device was clicked.
                                             device_id = (long) marker.getTag();
                                             track = true;
                                             marker.showInfoWindow();

                                             updateBottomSheetContent();

                                             CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude)).zoom(16).build();
                                             map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                                             behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

                                             return true;
                                         }
                                     }

        );
        // Clicking empty map clears the selection, removes every trail segment and hides the
        // bottom sheet.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener()

        {
            @Override
            public void onMapClick(final LatLng latLng) {
                device_id = 0;
                track = false;
                options = new PolylineOptions().width(10).color(ContextCompat.getColor(getContext(), R.color.colorPrimary)).geodesic(true);
                if (polyline != null) {
                    for (Polyline polyline : polylines) {
                        polyline.remove();
                    }
                    polylines.clear();
                }

                if (polyline != null) {
                    polyline.remove();
                }

                behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        }

        );

        // The socket is opened only after map has been set, which handleMessage relies on because
        // it uses map without a null check.
        createWebSocket();
    }

    // Map reset button
    private void resetMap() {

        if (!markersList.isEmpty()) {
            device_id = 0;
            track = false;
            options = new PolylineOptions().width(10).color(ContextCompat.getColor(getContext(), R.color.colorPrimary)).geodesic(true);
            behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            if (polyline != null) {
                for (Polyline polyline : polylines) {
                    polyline.remove();
                }
                polylines.clear();
            }

            if (polyline != null) {
                polyline.remove();
            }
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            for (Marker marker : markersList) {
                builder.include(marker.getPosition());
            }

            // Bounds covering all markers, with padding
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 200);
            // The camera animation runs from the map-loaded callback. Setting it replaces any
            // callback registered earlier, including the one handleMessage sets when it adds a
            // marker.
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    // Animate the camera to the bounding box
                    map.animateCamera(cu);
                }
            });


            Toast.makeText(getContext(), R.string.showing_all_device, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), R.string.device_not_attached, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fills the bottom sheet for device_id from its stored position and device record, and does
     * nothing when device_id is 0.
     */
    private void updateBottomSheetContent() {
        String status;
        String address;
        String tempo_update;
        if (device_id != 0) {
            final SimpleDateFormat lastUpdateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");

            double velocidade;
            // The stored speed is multiplied by 1.852, the number of kilometres in a nautical
            // mile, so a speed of 10 is shown as 18.52 km/h.
            velocidade = positions.get(device_id).getSpeed() * 1.852;

            final Date Datanow = new Date();
            Date FixTime = positions.get(device_id).getFixTime();
            // Time since the position's fix is split into days, hours, minutes and seconds. For
            // example, 93,784,000 ms gives 1 day, 2 hours, 3 minutes and 4 seconds, since
            // 86,400,000 + 7,200,000 + 180,000 + 4,000 = 93,784,000.
            long tempo = Datanow.getTime() - FixTime.getTime();

            int dias = (int) (tempo / (1000 * 60 * 60 * 24));
            tempo -= dias * (1000L * 60 * 60 * 24);

            int horas = (int) (tempo / (1000 * 60 * 60));
            tempo -= horas * (1000L * 60 * 60);

            int minutos = (int) (tempo / (1000 * 60));
            tempo -= minutos * (1000 * 60);

            int segundos = (int) (tempo / 1000) % 60;


            String _dias = Long.toString(dias);
            String _horas = Long.toString(horas);
            String _minutos = Long.toString(minutos);
            String _segundos = Long.toString(segundos);


            // With no days and some hours, hours, minutes and seconds are shown. With neither,
            // only minutes and seconds are shown, for example "3min 4sec ". Any day count shows
            // all four parts.
            if (dias == 0 && horas != 0) {
                tempo_update = _horas + "hr " + _minutos + "min " + _segundos + "sec ";

            } else if (dias == 0) {
                tempo_update = _minutos + "min " + _segundos + "sec ";

            } else {
                tempo_update = _dias + " dias " + _horas + "hr " + _minutos + "min " + _segundos + "sec ";
            }

            // Branches are tried in order. An online device under 3 km/h counts as static; an
            // online device whose fix is a minute or more old also counts as static. An online
            // device with a fresher fix is shown as moving, with its speed to one decimal place.
            // "unknown" has its own label, and any other status is shown as offline. For example,
            // online at 40 km/h with a fix 30 s old gives moving 40.0 km/h, and with a fix 2 min
            // old gives static.
            if (Objects.equals(devices.get(device_id).getStatus(), "online") && velocidade < 3) {
                status = getString(R.string.static_txt) + " " + tempo_update;
                statusImage.setImageResource(R.drawable.ic_static);

            } else if (Objects.equals(devices.get(device_id).getStatus(), "online") && (dias > 0 || horas > 0 || minutos >= 1)) {
                status = getString(R.string.static_txt) + " " + tempo_update;
                statusImage.setImageResource(R.drawable.ic_static);
            } else if (Objects.equals(devices.get(device_id).getStatus(), "online") && minutos < 1) {
                // String.format uses the default locale here, so the decimal separator can be a
                // comma.
                status = getString(R.string.moving) + " " + String.format("%.1f", velocidade) + " km/h";
                statusImage.setImageResource(R.drawable.online);
            } else if (Objects.equals(devices.get(device_id).getStatus(), "unknown")) {
                status = getString(R.string.unknown) + " " + tempo_update;
                statusImage.setImageResource(R.drawable.ic_static);
            } else {
                status = getString(R.string.offline) + " " + tempo_update;
                statusImage.setImageResource(R.drawable.offline);
            }

            TextView addressView = bottomSheet.findViewById(R.id.address);
            Position position = positions.get(device_id);
            // With no address, both the address text and its icon are hidden. The text is still
            // set to the "address not found" string below.
            if (position.getAddress() == null) {
                addressView.setVisibility(View.GONE);
                address = getString(R.string.address_not_found);
                ivAddressView.setVisibility(View.GONE);
            } else {
                ivAddressView.setVisibility(View.VISIBLE);
                addressView.setVisibility(View.VISIBLE);
                address = positions.get(device_id).getAddress();
            }

            Map<String, Object> a = positions.get(device_id).getAttributes();
            // Ignition is shown as on only when the attribute's text is "true". A missing
            // attribute shows the off icon, the same as false.
            if (a.containsKey("ignition")) {
                if (a.get("ignition").toString().equals("true")) {
                    imgIgnitionStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_ignition_on_24));
                } else {
                    imgIgnitionStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_ignition_off_24));
                }
            } else {
                imgIgnitionStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_ignition_off_24));
            }

            // Charge has three states: charging when the value is "true", another battery icon for
            // any other value, and a not-charging icon when the attribute is missing.
            if (a.containsKey("charge")) {
                if (String.valueOf(a.get("charge")).equals("true")) {
                    imgBatteryStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_charging_full_24));
                } else {
                    imgBatteryStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_charge));
                }
            } else {
                imgBatteryStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_not_charge));
            }

            // The battery level is shown as it is stored, with "%" added. A missing value is shown
            // as "0%".
            if (a.containsKey("batteryLevel")) {
                String batteryLevelVal = a.get("batteryLevel") + "%";
                txtBatteryPercent.setText(batteryLevelVal);
            } else {
                txtBatteryPercent.setText("0%");
            }

            TextView nameView = bottomSheet.findViewById(R.id.device_name);
            nameView.setText(devices.get(device_id).getName());

            TextView statusView = bottomSheet.findViewById(R.id.status);
            statusView.setText(status);

            addressView.setText(address);

            final TextView updateHourView = bottomSheet.findViewById(R.id.last_update);
            updateHourView.setText(getString(R.string.last_update) + ": " + lastUpdateFormat.format(FixTime));
        }
    }

    /**
     * Parses one socket message into an Update. Devices are stored first, so that positions in the
     * same message can find their device. Each position is then drawn as a new or moved marker,
     * added to the selected device's trail and stored.
     */
    private void handleMessage(final String data) throws IOException {
        Update update = objectMapper.readValue(data, Update.class);
        if (update != null && update.devices != null) {
            for (Device device : update.devices) {
                devices.put(device.getId(), device);
            }
        }
        if (update != null && update.positions != null) {

            for (Position position : update.positions) {

                // Runs before this position is stored, so the camera follows the selected device's
                // previously stored position. The new one takes effect on the next message.
                if(track == true && positions.get(device_id).getLatitude() != 0) {
                    moveCamera(device_id);
                }

                long deviceId = position.getDeviceId();
                if (devices.containsKey(deviceId)) {

                    // Refreshes the sheet for the selected device, which may not be the device of
                    // this position. That refresh also comes before this position is stored.
                    updateBottomSheetContent();

                    LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
                    Marker marker = markers.get(deviceId);
                    Marker markerTitle = markersTitle.get(deviceId);
                    double velocidade;
                    final Date Datanow = new Date();
                    // Uses the same speed conversion and time split as updateBottomSheetContent,
                    // so the marker icon and the sheet status agree.
                    velocidade = position.getSpeed() * 1.852;

                    Date FixTime = position.getFixTime();
                    long tempo = Datanow.getTime() - FixTime.getTime();

                    int dias = (int) (tempo / (1000 * 60 * 60 * 24));
                    tempo -= dias * (1000L * 60 * 60 * 24);

                    int horas = (int) (tempo / (1000 * 60 * 60));
                    tempo -= horas * (1000L * 60 * 60);

                    int minutos = (int) (tempo / (1000 * 60));
                    tempo -= minutos * (1000 * 60);

                    int segundos = (int) (tempo / 1000) % 60;

                    // getResources and getContext need the fragment to be attached. When it is
                    // not, the previous customIcon value is used for this marker.
                    if (isAdded() == true) {
                        // The icon name is "marker_", then the category, then "_static", "_online"
                        // or "_offline", chosen in the same order as the sheet status. For
                        // example, category car, online and moving gives marker_car_online. When
                        // no such drawable exists, "marker_arrow_" plus the status is tried
                        // instead.
                        if (Objects.equals(devices.get(deviceId).getStatus(), "online") && velocidade < 3) {
                            customIcon = getResources().getIdentifier("marker_" + devices.get(deviceId).getCategory() + "_static", "drawable", getContext().getPackageName());
                        } else if (Objects.equals(devices.get(deviceId).getStatus(), "online") && (dias > 0 || horas > 0 || minutos >= 1)) {
                            customIcon = getResources().getIdentifier("marker_" + devices.get(deviceId).getCategory() + "_static", "drawable", getContext().getPackageName());
                        } else if (Objects.equals(devices.get(deviceId).getStatus(), "online") && minutos < 1) {
                            customIcon = getResources().getIdentifier("marker_" + devices.get(deviceId).getCategory() + "_online", "drawable", getContext().getPackageName());
                        } else if (Objects.equals(devices.get(deviceId).getStatus(), "unknown")) {
                            customIcon = getResources().getIdentifier("marker_" + devices.get(deviceId).getCategory() + "_static", "drawable", getContext().getPackageName());
                        } else {
                            customIcon = getResources().getIdentifier("marker_" + devices.get(deviceId).getCategory() + "_offline", "drawable", getContext().getPackageName());
                        }

                        if (customIcon == 0) {
                            customIcon = getResources().getIdentifier("marker_arrow_" + devices.get(deviceId).getStatus(), "drawable", getContext().getPackageName());
                        }
                    }

                    // Only a BitmapDrawable icon yields a bitmap, which is scaled to 90 by 90
                    // pixels. Other drawable types and a missing resource leave bitmap null.
                    Drawable drawable = customIcon != 0 ? getContext().getDrawable(customIcon) : null;
                    BitmapDrawable mDrawable = drawable instanceof BitmapDrawable ? (BitmapDrawable) drawable : null;
                    Bitmap mutableBitmap = mDrawable != null ? mDrawable.getBitmap() : null;
                    Bitmap bitmap = null;

                    if (mutableBitmap != null) {
                        bitmap = Bitmap.createScaledBitmap(mutableBitmap, 90, 90, false);
                    }

                    float rotation = (float) (position.getCourse());

                    // First position for this device. The marker is flat so it rotates with the
                    // map, and its rotation is the course. It goes into both markers and
                    // markersList, and the camera is re-fitted around all markers once the map has
                    // loaded.
                    if (marker == null) {
                        marker = map.addMarker(new MarkerOptions()
                                .position(latLng)
                                .flat(true)
                                .title(devices.get(deviceId).getName())
                                .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                                .rotation(rotation));
                        markers.put(deviceId, marker);
                        markersList.add(marker);
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        for (Marker listedMarker : markersList) {
                            builder.include(listedMarker.getPosition());
                        }

                        //Coloquando camera em todos os moveis

                        final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 200);
                        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                            @Override
                            public void onMapLoaded() {
                                // Animate the camera to the bounding box
                                map.animateCamera(cu);
                            }
                        });

                    } else {
                        // Only the selected device leaves a trail. Each point is added to the
                        // shared options, and a new Polyline with every point so far is drawn and
                        // kept in polylines. After three updates there are three polylines, with
                        // 1, 2 and 3 points.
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

                        // A marker that already exists glides to the new point over one second
                        // while turning toward the course, and its icon and title are refreshed.
                        animateMarker(latLng, marker, rotation);
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                        marker.setTitle(devices.get(deviceId).getName());
                        marker.setFlat(true);
                    }

                    // The tag holds the device id that the marker click listener reads back.
                    marker.setTag(devices.get(deviceId).getId());

                    // The position is stored only after drawing. The loading dialog is dismissed
                    // once the first position of a known device has been drawn.
                    positions.put(deviceId, position);
                    progress.dismiss();
                }
            }
        }
    }

    /**
     * Interpolates between two coordinates. Latitude changes linearly, and longitude takes the
     * shorter way across the ±180 line. For example, going from 179 to -179 gives a difference of
     * -358, which becomes +2, so the halfway point is 180.
     */
    private interface LatLngInterpolator {
        LatLng interpolate(float fraction, LatLng a, LatLng b);

        class LinearFixed implements LatLngInterpolator {
            @Override
            public LatLng interpolate(float fraction, LatLng a, LatLng b) {
                double lat = (b.latitude - a.latitude) * fraction + a.latitude;
                double deltaLng = b.longitude - a.longitude;
                if (Math.abs(deltaLng) > 180) {
                    deltaLng -= Math.signum(deltaLng) * 360;
                }
                double lng = deltaLng * fraction + a.longitude;
                return new LatLng(lat, lng);
            }
        }
    }

    /**
     * Moves the marker from where it is now to finalPosition with a linear animation from 0 to 1
     * over 1000 ms, setting both position and rotation on each frame. Start values are read when
     * the call is made, and any exception during a frame is ignored.
     */
    public static void animateMarker(final LatLng finalPosition, final Marker marker, final float course) {
        if (marker != null) {
            final LatLng startPosition = marker.getPosition();
            final LatLng endPosition = new LatLng(finalPosition.latitude, finalPosition.longitude);

            final float startRotation = marker.getRotation();
            final LatLngInterpolator latLngInterpolator = new LatLngInterpolator.LinearFixed();

            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
            valueAnimator.setDuration(1000);
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    try {
                        float v = animation.getAnimatedFraction();
                        LatLng newPosition = latLngInterpolator.interpolate(v, startPosition, endPosition);
                        marker.setPosition(newPosition);
                        marker.setRotation(computeRotation(v, startRotation, course));
                    } catch (Exception ex) {
                        // Errors while animating are ignored
                    }
                }
            });
            valueAnimator.start();
        }

        new GoogleMap.CancelableCallback() {

            @Override
            public void onCancel() {
            }

            @Override
            public void onFinish() {

            }
        };
    }

    /**
     * Interpolates a marker rotation, turning the shorter way round.
     */
    private static float computeRotation(float fraction, float start, float end) {
        float normalizeEnd = end - start; // rotate start to 0
        // Java's % keeps the sign of the left operand, so adding 360 first keeps the result
        // non-negative as long as end - start is above -360, which holds when both are in [0,
        // 360).
        float normalizedEndAbs = (normalizeEnd + 360) % 360;

        float direction = (normalizedEndAbs > 180) ? -1 : 1; // -1 = anticlockwise, 1 = clockwise
        float rotation;
        if (direction > 0) {
            rotation = normalizedEndAbs;
        } else {
            rotation = normalizedEndAbs - 360;
        }

        float result = fraction * rotation + start;
        // Wraps the result back into [0, 360). For example, start 5, end 350 and fraction 1 give
        // -10, which becomes 350.
        return (result + 360) % 360;
    }

    /**
     * Waits for the application's service, centers the map on the user's saved position and zoom,
     * and loads the device list. Only after that list arrives is the socket opened, so the device
     * lookups in handleMessage start with every listed device already known.
     */
    private void createWebSocket() {
        final MainApplication application = (MainApplication) Objects.requireNonNull(getActivity()).getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(final OkHttpClient client, final Retrofit retrofit, final WebService service) {
                User user = application.getSignedInUser();
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(user.getLatitude(), user.getLongitude()), user.getZoom()));
                service.getDevices().enqueue(new WebServiceCallback<List<Device>>(getContext()) {
                    @Override
                    public void onSuccess(final retrofit2.Response<List<Device>> response) {
                        // Non-null devices from the list are added or replaced by id. Devices
                        // already stored are never removed.
                        if (response.body() != null) {
                            for (Device device : response.body()) {
                                if (device != null) {
                                    devices.put(device.getId(), device);
                                }
                            }

                        }

                        // The socket address is the Retrofit base URL plus "api/socket". Retrofit
                        // requires its base URL to end with a slash, so no separator is added.
                        Request request = new Request.Builder()
                                .url(retrofit.baseUrl().url().toString() + "api/socket")
                                .build();

                        webSocket = client.newWebSocket(request, new WebSocketListener() {

                            // OkHttp calls these listener methods on its own threads. retryDialog
                            // moves the dialog work to the main looper.
                            @Override
                            public void onFailure(final WebSocket webSocket, final Throwable t, final okhttp3.Response response) {
                                super.onFailure(webSocket, t, response);
                                if (progress.isShowing()) {
                                    progress.dismiss();
                                }
                                retryDialog();
                            }

                            @Override
                            public void onOpen(WebSocket webSocket, Response response) {
                            }

                            @Override
                            public void onMessage(final WebSocket webSocket, final String data) {
                                super.onMessage(webSocket, data);
                                if (progress.isShowing()) {
                                    progress.dismiss();

                                }

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            handleMessage(data);
                                        } catch (IOException e) {
                                            Log.e("error", String.valueOf(e));
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onClosed(final WebSocket webSocket, final int code, final String reason) {
                                super.onClosed(webSocket, code, reason);
                                if (progress.isShowing()) {
                                    progress.dismiss();
                                }
                                retryDialog();
                            }

                        });
                    }
                });
            }

            @Override
            public boolean onFailure() {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                retryDialog();
                return false;
            }
        });
    }

    /**
     * Rebuilds the connection on the handler's thread and shows the loading dialog again. The new
     * socket replaces the webSocket reference.
     */
    private void reconnectWebSocket() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                createWebSocket();
                progress.show();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(EVENT_TOKEN);
        broadcastManager.sendBroadcast(new Intent(EVENT_LOGIN));
        broadcastManager.registerReceiver(broadcastReceiver, filter);
    }


    /**
     * Adds a received push token to the user's comma-separated "notificationTokens" attribute. It
     * then sends the whole user, with those attributes, back to the server as a JSON PUT, using
     * basic credentials from preferences.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String token = intent.getStringExtra(KEY_TOKEN);
            final User user = ((MainApplication) getActivity().getApplication()).getSignedInUser();

            if (user != null && user.getAttributes() != null) {
                Map<String, Object> attributes = user.getAttributes();
                // A missing attribute becomes the text "null". The split removes spaces around
                // commas, so "a, b" becomes [a, b], and a new token c is appended to give "a,
                // b,c".
                String storedTokens = String.valueOf(attributes.get("notificationTokens"));
                List<String> items = Arrays.asList(storedTokens.split("\\s*,\\s*"));
                if (!items.contains(token)) {
                    if (attributes.containsKey("notificationTokens")) {
                        if (!attributes.get("notificationTokens").equals(token)) {
                            attributes.put("notificationTokens", attributes.get("notificationTokens") + "," + token);
                        }
                    } else {
                        attributes.put("notificationTokens", token);
                    }
                }

                // Copies the attributes into JSON through JSONObject.wrap. A null key stops the
                // copy with an exception.
                JSONObject jsonattributes = new JSONObject();

                for (Map.Entry<String, Object> entry : attributes.entrySet()) {
                    String key = Objects.requireNonNull(entry.getKey(), "key == null");
                    try {
                        jsonattributes.put(key, JSONObject.wrap(entry.getValue()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("id", user.getId());
                    jsonObject.put("name", user.getName());
                    jsonObject.put("email", user.getEmail());
                    jsonObject.put("attributes", jsonattributes);
                    jsonObject.put("login", user.getLogin());
                    jsonObject.put("phone", user.getPhone());
                    jsonObject.put("telegram", user.getTelegram());
                    jsonObject.put("whatsapp", user.getWhatsapp());
                    jsonObject.put("photo", user.getPhoto());
                    jsonObject.put("readonly", user.getReadonly());
                    jsonObject.put("administrator", user.getAdministrator());
                    // org.json removes a key when it is put with a null value, so the request body
                    // contains no "map" field.
                    jsonObject.put("map", null);
                    jsonObject.put("latitude", user.getLatitude());
                    jsonObject.put("longitude", user.getLongitude());
                    jsonObject.put("zoom", user.getZoom());
                    jsonObject.put("twelveHourFormat", user.getTwelveHourFormat());
                    jsonObject.put("coordinateFormat", user.getCoordinateFormat());
                    jsonObject.put("disabled", user.isDisabled());
                    jsonObject.put("expirationTime", user.getExpirationTime());
                    jsonObject.put("deviceLimit", user.getDeviceLimit());
                    jsonObject.put("userLimit", user.getUserLimit());
                    jsonObject.put("deviceReadonly", user.isDeviceReadonly());
                    jsonObject.put("token", user.getToken());
                    jsonObject.put("limitCommands", user.isLimitCommands());
                    jsonObject.put("poiLayer", user.getPoiLayer());
                    jsonObject.put("password", user.getPassword());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                final SharedPreferences sharedPreferences = getActivity().getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
                // The URL is built from the server address stored under "url" plus the user's id.
                String url = sharedPreferences.getString("url", null) + "/api/users/" + user.getId();


                OkHttpClient client = new OkHttpClient();
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                RequestBody body = RequestBody.create(jsonObject.toString(), JSON);
                String basicCredentials = Credentials.basic(
                        sharedPreferences.getString("email", null),
                        sharedPreferences.getString("password", null));

                Request request = new Request.Builder()
                        .url(url)
                        .put(body)
                        .header("Authorization", basicCredentials)
                        .build();

                // The response body is read and then not used. Calling string() consumes and
                // closes it, and only IO failures are printed.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, final okhttp3.Response response) {
                        try {
                            String mMessage = response.body().string();
                        } catch (IOException e) {
                            System.out.println("Exception caught" + e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        System.out.println("Failed" + e.getMessage());
                    }
                });
            }

        }
    };

    @Override
    public void onStop() {
        super.onStop();
        broadcastManager.unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webSocket != null) {
            webSocket.cancel();
        }
        adView.destroy();
        interstitialAd.destroy();
    }

    /**
     * Can be called from OkHttp threads because all its work is posted to the main looper. The
     * previous dialog is dismissed first, so repeated failures leave at most one dialog. The
     * shared builder's message and buttons are set again on each call.
     */
    private void retryDialog() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A socket cancelled by a logout or by the fragment's end offers no retry.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                if (alert != null) {
                    alert.dismiss();
                }
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                // "Fechar" only closes the dialog. "Repetir" dismisses it and reconnects.
                builder.setMessage(R.string.internet_connection_lost).setCancelable(false).setNegativeButton("Fechar", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                }).setPositiveButton("Repetir", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        alert.dismiss();
                        reconnectWebSocket();
                        progress.show();
                    }
                });
                alert = builder.create();
                alert.setTitle(R.string.connection_lost);

                if (alert != null) {
                    alert.show();
                }
            }
        });
    }

    /**
     * doInBackground only registers an asynchronous request and returns at once, so the value it
     * returns, which onPostExecute receives, is whatever server was already stored, normally null.
     * The real result is handled in the callback.
     */
    private class AsyncTaskServer extends AsyncTask<String, String, Server> {
        Server server = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Server doInBackground(String... strings) {
            // getActivity is called on the background thread, which needs the fragment to still be
            // attached.
            final MainApplication application = (MainApplication) getActivity().getApplication();
            application.getServiceAsync(new MainApplication.GetServiceCallback() {
                @Override
                public void onServiceReady(final OkHttpClient client, final Retrofit retrofit, final WebService service) {
                    service.getServer().enqueue(new WebServiceCallback<Server>(getActivity().getApplicationContext()) {
                        @Override
                        public void onSuccess(final retrofit2.Response<Server> response) {
                            if (response.body() != null) {
                                server = response.body();
                                Map<String, Object> server_attr = server.getAttributes();
                                // When the server defines "ui.hidePositionAttributes", its text is
                                // saved under "ui_hide" in the APP_PREF preferences.
                                if (server_attr.containsKey("ui.hidePositionAttributes")) {

                                    getActivity().getSharedPreferences("APP_PREF", Context.MODE_PRIVATE)
                                            .edit()
                                            .putString("ui_hide", server_attr.get("ui.hidePositionAttributes").toString())
                                            .apply();
                                }
                            }

                        }

                    });

                }

                @Override
                public boolean onFailure() {
                    // A service failure dismisses the loading dialog, which is created in
                    // onCreateView.
                    progress.dismiss();
                    return false;
                }
            });

            return server;
        }

        @Override
        protected void onPostExecute(Server server) {
            super.onPostExecute(server);
        }
    }
}
