/*
 * A fragment that shows the user's devices with their latest positions in a RecyclerView and
 * reloads them every five seconds. GetDevices stores device records by id in devices and then
 * chains GetPositions. GetPositions builds one display Device per position by merging position
 * fields with the matching record, picks a marker icon, keys the result by device id in
 * entriesById and then refills deviceList. The adapter wraps deviceList itself, so refilling that
 * list in place is what changes the rows. A search menu item filters the adapter, and tapping a
 * row opens TrackDeviceActivity for that device.
 */
package com.privalio.gpstracking.Fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privalio.gpstracking.APIService.WebService;
import com.privalio.gpstracking.APIService.WebServiceCallback;
import com.privalio.gpstracking.Adapter.DeviceListViewAdapter;
import com.privalio.gpstracking.Listener.RecyclerTouchListener;
import com.privalio.gpstracking.Listener.RecyclerViewClickListener;
import com.privalio.gpstracking.MainApplication;
import com.privalio.gpstracking.Model.Device;
import com.privalio.gpstracking.Model.Position;
import com.privalio.gpstracking.R;
import com.privalio.gpstracking.TrackDeviceActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;

public class DevicesFragment extends Fragment {

    /**
     * Null until the first positions response, or until a new view is made with data already
     * loaded.
     */
    DeviceListViewAdapter adapter;
    /**
     * One display entry per device id. Entries are overwritten but never removed, so a device
     * missing from later responses keeps its last entry.
     */
    Map<Long, Device> entriesById = new HashMap<>();
    /**
     * Raw device records by id. Like entriesById, they are only added or overwritten.
     */
    private Map<Long, Device> devices = new HashMap<>();
    /**
     * The list the adapter holds. It is cleared and refilled but never replaced, so the adapter
     * keeps seeing the same list object.
     */
    List<Device> deviceList = new ArrayList<>();
    /**
     * Same value as the extra key used when a row is tapped.
     */
    public static final String EXTRA_DEVICE_ID = "deviceId";
    public AlertDialog.Builder builder;
    RecyclerView listView;
    private ProgressDialog progress;


    /**
     * Created in onCreate, so it posts to that thread's looper, which is the main thread.
     */
    final Handler handler = new Handler();
    Runnable refreshRunnable;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        progress = new ProgressDialog(getContext());
        progress.setMessage(getString(R.string.app_loading));
        // Cancelable, so the user can close the loading dialog before the first response arrives.
        progress.setCancelable(true);
        builder = new AlertDialog.Builder(getContext());
        progress.show();

        GetDevices();

        // Reload devices and positions every 5 seconds
        refreshRunnable = new Runnable() {
            public void run() {
                // The runnable reposts itself before fetching, so the loop keeps going every five
                // seconds, even when a request fails, until onDestroy removes it.
                handler.postDelayed(this, 5 * 1000);
                GetDevices();

                // GetPositions never notifies the adapter itself, so rows change only here. Data
                // from this tick's requests shows on the next tick.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                });

            }
        };
        // The first reload comes five seconds after the initial GetDevices.
        handler.postDelayed(refreshRunnable, 5 * 1000);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem item = menu.add("Search");


        item.setIcon(R.drawable.ic_action_search);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        SearchView sv = new SearchView(getActivity());

        // These ids are the internal views of the appcompat SearchView. They are tinted white with
        // its text.
        ImageView searchCloseIcon = sv.findViewById(R.id.search_close_btn);
        ImageView searchIcon = sv.findViewById(R.id.search_button);

        searchCloseIcon.setColorFilter(getResources().getColor(R.color.white));
        searchIcon.setColorFilter(getResources().getColor(R.color.white));


        EditText searchEditText = sv.findViewById(R.id.search_src_text);
        searchEditText.setTextColor(getResources().getColor(R.color.white));
        searchEditText.setHintTextColor(getResources().getColor(R.color.white));

        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // A submitted query of three characters or fewer is consumed with a toast. A
                // longer one returns false, which leaves handling to the SearchView default.
                if (s.length() < 4) {
                    Toast.makeText(getActivity(), "Sua consulta de pesquisa não deve ter menos de 3 caracteres", Toast.LENGTH_LONG).show();
                    return true;
                }
                return false;
            }



            @Override
            public boolean onQueryTextChange(String s) {
                // Filtering runs on every keystroke, once the first positions response has made the
                // adapter. An empty or null query is passed as "".
                if (adapter == null) {
                    return true;
                } else if (TextUtils.isEmpty(s)) {
                    adapter.filter("");

                } else {
                    adapter.filter(s);
                }
                return true;
            }
        });
        item.setActionView(sv);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_devices, container, false);
        listView = view.findViewById(R.id.listView);
        listView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        listView.setLayoutManager(llm);
        listView.setFocusable(false);
        // A view made again, e.g. on return from the back stack, shows the list already loaded.
        if (adapter != null) {
            setDataToRecyclerView();
        }

        return view;
    }


    /**
     * Positions are requested only after a non-null device list, so the device records are stored
     * before GetPositions looks them up.
     */
    public void GetDevices() {
        MainApplication app = (MainApplication) getActivity().getApplication();
        app.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService webService) {
                webService.getDevices().enqueue(new WebServiceCallback<List<Device>>(getActivity()) {
                    @Override
                    public void onSuccess(final Response<List<Device>> response) {
                        if(response.body() != null) {
                            for (Device device : response.body()) {
                                if(device != null) {
                                    devices.put(device.getId(), device);
                                }

                            }
                            GetPositions();
                        }else{
                            // On a null body no positions are requested this round. The next timer
                            // tick tries again.
                            Toast.makeText(getActivity(), getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        }

                    }
                });
            }

            @Override
            public boolean onFailure() {
                return false;

            }
        });
    }

    /**
     * Turns the latest positions into display entries, merging each one with the device record
     * stored under the same id.
     */
    public void GetPositions() {
        MainApplication app = (MainApplication) getActivity().getApplication();
        app.getServiceAsync(new MainApplication.GetServiceCallback() {

            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService webService) {
                webService.getLastPositions().enqueue(new WebServiceCallback<List<Position>>(getActivity()) {

                    public void onSuccess(Response<List<Position>> response) {
                        if(response.body() != null) {

                            for (Position position : response.body()) {
                                long deviceID = position.getDeviceId();

                                Device entry = new Device();
                                // Knots to km/h, used only for the icon choice. Example: 2 knots
                                // is 3.704 km/h, which is not below 3, so the first branch is
                                // skipped. The raw knots are stored in the entry.
                                double speed = position.getSpeed() * 1.852;
                                Date currentTime = new Date();
                                Date fixTime = position.getFixTime();
                                // Splits the age of the fix into dias, horas and minutos. Example:
                                // 7,530,000 ms is 0 dias, 2 horas, 5 minutos. minutos counts only
                                // minutes within the current hour, so the icon test below also
                                // reads dias and horas.
                                long diff = currentTime.getTime() - fixTime.getTime();
                                int dias = (int) (diff / (1000 * 60 * 60 * 24));
                                long segundos = diff - (dias*24L*60*60*1000);
                                int horas = (int) (segundos / (1000 * 60 * 60));
                                segundos = segundos - (horas*60*60*1000L);
                                int minutos = (int) (segundos / (1000 * 60));


                                // The icon is set only while the fragment is attached. A detached
                                // update leaves the entry without one.
                                if (isAdded()) {
                                    Resources resources = getResources();

                                    // Order decides the icon. Online and below 3 km/h gives
                                    // _static. Online with a fix a minute old or more also gives
                                    // _static, and online with a newer fix gives _online.
                                    // "unknown" gives _static. Anything else gives _offline.
                                    // requireNonNull throws if the position's device id is not in
                                    // devices.
                                    if (Objects.equals(Objects.requireNonNull(devices.get(deviceID)).getStatus(), "online") && speed < 3) {
                                        // The drawable name is built from the category, e.g. "car"
                                        // gives marker_car_static. getIdentifier returns 0 when no
                                        // such drawable exists.
                                        entry.setImageId(resources.getIdentifier("marker_" + Objects.requireNonNull(devices.get(deviceID)).getCategory() + "_static", "drawable", getContext().getPackageName()));
                                    } else if (Objects.equals(Objects.requireNonNull(devices.get(deviceID)).getStatus(), "online") && (dias > 0 || horas > 0 || minutos >= 1)) {
                                            entry.setImageId(resources.getIdentifier("marker_" + Objects.requireNonNull(devices.get(deviceID)).getCategory() + "_static", "drawable", getContext().getPackageName()));
                                    } else if(Objects.equals(Objects.requireNonNull(devices.get(deviceID)).getStatus(), "online") && minutos < 1) {
                                        entry.setImageId(resources.getIdentifier("marker_" + Objects.requireNonNull(devices.get(deviceID)).getCategory() + "_online", "drawable", getContext().getPackageName()));

                                    } else if (Objects.equals(Objects.requireNonNull(devices.get(deviceID)).getStatus(), "unknown")) {
                                        entry.setImageId(resources.getIdentifier("marker_" + Objects.requireNonNull(devices.get(deviceID)).getCategory() + "_static", "drawable", getContext().getPackageName()));
                                    } else {
                                        entry.setImageId(resources.getIdentifier("marker_" + Objects.requireNonNull(devices.get(deviceID)).getCategory() + "_offline", "drawable", getContext().getPackageName()));

                                    }
                                }

                                // The entry takes address, speed, fix time and attributes from the
                                // position, and name, id, status, positionId and last update from
                                // the device record.
                                entry.setAddress(position.getAddress());
                                entry.setName(Objects.requireNonNull(devices.get(deviceID)).getName());
                                entry.setId(Objects.requireNonNull(devices.get(deviceID)).getId());
                                entry.setStatus(Objects.requireNonNull(devices.get(deviceID)).getStatus());
                                entry.setPositionId(Objects.requireNonNull(devices.get(deviceID)).getPositionId());
                                entry.setSpeed(position.getSpeed());
                                entry.setFixTime(position.getFixTime());
                                entry.setLastUpdate(Objects.requireNonNull(devices.get(deviceID)).getLastUpdate());
                                entry.setAttributes(position.getAttributes());


                                // Keyed by device id, so a later position for the same device in
                                // one response replaces the earlier one.
                                entriesById.put(position.getDeviceId(), entry);
                            }
                        } deviceList.clear();
                        deviceList.addAll(entriesById.values());
                        // The adapter and touch listener are created on the first positions
                        // response, and again for each new view. Later responses only refill
                        // deviceList.
                        if (adapter == null) {
                            setDataToRecyclerView();
                        }
                        // Dismissed after every positions response. The first one closes the
                        // loading dialog.
                        progress.dismiss();
                    }

                });
            }

            @Override
            public boolean onFailure() {
                return false;

            }
        });
    }

    /**
     * Builds the adapter over the shared deviceList and attaches a row touch listener to the
     * current listView.
     */
    private void setDataToRecyclerView() {


        adapter = new DeviceListViewAdapter(getContext(), deviceList);
        listView.setAdapter(adapter);


        listView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), listView, new RecyclerViewClickListener() {
            @Override
            public void onClick(View view, final int position) {
                if (getActivity() != null) {

                    // The tapped position is used as an index into deviceList.
                    Device dinf = deviceList.get(position);
                    Intent intent = new Intent(getContext(), TrackDeviceActivity.class);
                    // The id is passed as a String under "deviceId", the value of EXTRA_DEVICE_ID.
                    intent.putExtra("deviceId", String.valueOf(dinf.getId()));

                    startActivity(intent);
                }
            }

        }));

    }

    @Override
    public void onDestroy() {
        // Drops the pending tick so the reload loop stops. Requests already enqueued still run
        // their callbacks.
        handler.removeCallbacks(refreshRunnable);
        handler.removeCallbacksAndMessages(refreshRunnable);
        super.onDestroy();
    }
}
