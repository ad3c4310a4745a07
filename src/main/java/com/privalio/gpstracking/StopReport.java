/*
 * Overrides reportTitle with the stops title and load to request getStops, showing rows in a
 * StopReportAdapter; the dialog, extras and empty view come from ReportActivity.
 */
package com.privalio.gpstracking;

import com.privalio.gpstracking.APIService.WebService;
import com.privalio.gpstracking.Adapter.StopReportAdapter;
import com.privalio.gpstracking.Model.Report.Stops;

import java.util.List;

import retrofit2.Response;

/**
 * The stop report: the trip report's screen, listing the stops of the period.
 */
public class StopReport extends ReportActivity {

    @Override
    protected int reportTitle() {
        return R.string.title_stop_report;
    }

    @Override
    protected void load(WebService service, long deviceId, String start, String end) {
        // ReportCallback closes the loading dialog, and rows turns a null body into an empty list.
        service.getStops(deviceId, start, end).enqueue(new ReportCallback<Stops>() {
            @Override
            public void onSuccess(Response<List<Stops>> response) {
                show(new StopReportAdapter(StopReport.this, rows(response)));
            }
        });
    }
}
