/*
 * Shows a trip report for one device and period, given as the string extras deviceId, start and
 * end. onCreate shows a loading dialog and asks MainApplication for a session; load then fetches
 * the rows, and ReportCallback closes the dialog before WebServiceCallback routes the answer.
 * Subclasses change the title through reportTitle and the request and adapter through load,
 * reusing show, rows and ReportCallback.
 */
package com.privalio.gpstracking;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.privalio.gpstracking.APIService.WebService;
import com.privalio.gpstracking.APIService.WebServiceCallback;
import com.privalio.gpstracking.Adapter.ReportAdapter;
import com.privalio.gpstracking.Model.Report.Trip;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ReportActivity extends AppCompatActivity {

    private ListView listView;
    private ProgressDialog progress;

    protected int reportTitle() {
        return R.string.title_trip_report;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle(reportTitle());

        listView = findViewById(R.id.listView);

        // All three extras are strings; deviceId is parsed with Long.parseLong once the service is
        // ready, so a missing or non-numeric value throws NumberFormatException there, while start
        // and end go to the server unchanged.
        final String deviceId = getIntent().getStringExtra("deviceId");
        final String start = getIntent().getStringExtra("start");
        final String end = getIntent().getStringExtra("end");

        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.app_loading));
        // Cancelable, so Back closes the dialog; the request keeps running and its answer still
        // fills the list.
        progress.setCancelable(true);
        progress.show();

        MainApplication application = (MainApplication) getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                load(service, Long.parseLong(deviceId), start, end);
            }

            @Override
            public boolean onFailure() {
                // On sign-in failure only the dialog closes, and the list stays empty without the
                // empty text because show never runs.
                progress.dismiss();
                return false;
            }
        });
    }

    /**
     * Asks the server for the trips in the period and shows them. StopReport asks for stops.
     */
    protected void load(WebService service, long deviceId, String start, String end) {
        service.getTrip(deviceId, start, end).enqueue(new ReportCallback<Trip>() {
            @Override
            public void onSuccess(Response<List<Trip>> response) {
                show(new ReportAdapter(ReportActivity.this, rows(response)));
            }
        });
    }

    void show(BaseAdapter adapter) {
        // Set here so the empty text is not shown while loading.
        listView.setEmptyView(findViewById(R.id.empty));
        listView.setAdapter(adapter);
    }

    /**
     * Copies the body into a new list so the adapter always gets a non-null list; a null body
     * gives an empty list, which shows the empty view.
     */
    static <T> ArrayList<T> rows(Response<List<T>> response) {
        ArrayList<T> list = new ArrayList<>();
        if (response.body() != null) {
            list.addAll(response.body());
        }
        return list;
    }

    /**
     * Closes the loading dialog on any answer or when the request fails, then goes on as usual.
     */
    abstract class ReportCallback<T> extends WebServiceCallback<List<T>> {

        /**
         * Inner class: it passes the enclosing activity as the toast context and reaches its
         * progress dialog.
         */
        ReportCallback() {
            super(ReportActivity.this);
        }

        @Override
        public void onResponse(Call<List<T>> call, Response<List<T>> response) {
            // Dismissed first for every response, successful or not, so the dialog closes before
            // onSuccess or the toast.
            progress.dismiss();
            super.onResponse(call, response);
        }

        @Override
        public void onFailure(Call<List<T>> call, Throwable t) {
            progress.dismiss();
            super.onFailure(call, t);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
