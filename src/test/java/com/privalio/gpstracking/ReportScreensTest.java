/*
 * Opens the trip and stop report screens for device 1 over today's range and waits until the list
 * has an adapter before reading rows. Each row is built straight from the adapter and its texts
 * are compared with the formatted times, dates, durations, speeds and addresses. A start value
 * that is not a timestamp must end in an error toast with the loading dialog closed.
 */
package com.privalio.gpstracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class ReportScreensTest extends AppTestBase {

    private ListView list;

    private <T extends AppCompatActivity> void open(Class<T> type) {
        // Extras are given as name and value pairs: the device, then today's midnight and the
        // following midnight as the range.
        T activity = start(type, intent(type, "deviceId", "1", "start", today(0), "end", today(24)));
        list = activity.findViewById(R.id.listView);
        await("rows", () -> list.getAdapter() != null);
    }

    private String text(int row, int id) {
        // Passing null asks the adapter for a new row view rather than reusing one.
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void tripReportShowsTheTripsOfThePeriod() {
        open(ReportActivity.class);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Rua A, 1", text(0, R.id.txtStartAddress));
        assertEquals("Rua B, 2", text(0, R.id.txtEndAddress));
        assertEquals("01:00 AM", text(0, R.id.txtStartTime));
        assertEquals("02:00 AM", text(0, R.id.txtEndtime));
        assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), text(0, R.id.txtStartDate));
        assertEquals(app.getString(R.string.duration) + " : 1hr 30Min - " + app.getString(R.string.avg_speed)
                + " : 9.26 Km/hr - " + app.getString(R.string.max_speed) + " : 18.52 Km/hr - "
                + app.getString(R.string.distance) + " : 12.5 Km", text(0, R.id.txtDistance));
    }

    @Test
    public void stopReportShowsEachStopWithTheAddressFallback() {
        open(StopReport.class);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Posto Central", text(0, R.id.txtAddress));
        assertEquals(app.getString(R.string.duration) + ": 1hr 30Min", text(0, R.id.txtDistance));
        // The second stop has no address, so its row shows the generic address label instead.
        assertEquals(app.getString(R.string.address), text(1, R.id.txtAddress));
        assertEquals(app.getString(R.string.duration) + ": 0hr 10Min", text(1, R.id.txtDistance));
        assertEquals("02:00 AM", text(1, R.id.txtStartTime));
    }

    @Test
    public void aRefusedReportShowsTheErrorAndClosesTheLoadingDialog() {
        // A start that is not a timestamp makes the server answer 400; the screen must show that
        // code and dismiss its progress dialog.
        ReportActivity activity = start(ReportActivity.class, intent(ReportActivity.class, "deviceId", "1", "start", "ontem", "end", today(24)));
        await("error", () -> "Erro do servidor: 400".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(((ProgressDialog) field(activity, "progress")).isShowing());
    }
}
