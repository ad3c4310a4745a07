/*
 * Tests the report dialog shown over MainActivity for device 1: open signs in and starts the
 * activity once per test, then shows a fresh dialog and returns its view. show clicks button1,
 * checks that the dialog has left, and returns the started Intent, whose deviceId, start and end
 * extras assertRange compares with today(hours). The report type, the preset day or the custom
 * picked dates and times decide the started screen and the range.
 */
package com.privalio.gpstracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import com.privalio.gpstracking.Dialog.ReportConfigure;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.TimeZone;

public class ReportConfigureTest extends AppTestBase {

    /**
     * Captured when the test instance is created, and JUnit makes one instance per test method, so
     * restoreZone undoes any test's change to the default zone.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private MainActivity activity;
    private ReportConfigure dialog;

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private View open() {
        if (activity == null) {
            shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
            signIn();
            activity = start(MainActivity.class, intent(MainActivity.class));
        }
        Bundle bundle = new Bundle();
        bundle.putString("deviceID", "1");
        dialog = new ReportConfigure();
        dialog.setArguments(bundle);
        dialog.show(activity.getFragmentManager().beginTransaction(), "Report_Configure");
        shadowOf(Looper.getMainLooper()).idle();
        return dialog.getView();
    }

    private Intent show(View view) {
        view.findViewById(R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isAdded());
        return shadowOf(activity).getNextStartedActivity();
    }

    private void assertRange(Intent report, int fromHours, int toHours) {
        assertEquals("1", report.getStringExtra("deviceId"));
        assertEquals(today(fromHours), report.getStringExtra("start"));
        assertEquals(today(toHours), report.getStringExtra("end"));
    }

    @Test
    public void reportTypeOpensTripsOrStopsForToday() {
        Intent trips = show(open());
        assertEquals(ReportActivity.class.getName(), trips.getComponent().getClassName());
        assertRange(trips, 0, 24);

        View view = open();
        ((Spinner) view.findViewById(R.id.selectReport)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent stops = show(view);
        assertEquals(StopReport.class.getName(), stops.getComponent().getClassName());
        assertRange(stops, 0, 24);
    }

    @Test
    public void todayAndYesterdayRunFromLocalMidnight() {
        // The zone is set before open so the dialog computes midnight in that zone: yesterday then
        // runs from -24 to 0 hours relative to today's midnight, and today from 0 to 24.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        View view = open();
        view.findViewById(R.id.radioYesterday).performClick();
        assertEquals(View.GONE, view.findViewById(R.id.dateLayout).getVisibility());
        assertRange(show(view), -24, 0);

        view = open();
        view.findViewById(R.id.radioToday).performClick();
        assertRange(show(view), 0, 24);
    }

    /**
     * Clicks a field to open its picker, sets it and confirms with the positive button; for a date
     * picker the first value is the zero-based month, for a time picker the hour.
     */
    private void pick(View view, int button, int first, int second) {
        view.findViewById(button).performClick();
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        if (picker instanceof DatePickerDialog) {
            ((DatePickerDialog) picker).updateDate(LocalDate.now().getYear(), first, second);
        } else {
            ((TimePickerDialog) picker).updateTime(first, second);
        }
        ((AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void customPeriodSendsThePickedTimes() {
        View view = open();
        view.findViewById(R.id.radioCustom).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.dateLayout).getVisibility());
        LocalDate day = LocalDate.now();
        // The month is passed minus one because DatePickerDialog months are zero-based, so March
        // is 2.
        pick(view, R.id.startDate, day.getMonthValue() - 1, day.getDayOfMonth());
        pick(view, R.id.startTime, 12, 30);
        pick(view, R.id.txtEndDate, day.getMonthValue() - 1, day.getDayOfMonth());
        pick(view, R.id.endTimetxt, 14, 0);
        Intent report = show(view);
        // Start must be 12:30 local time on that day, and end today(14), that is today at 14:00.
        assertEquals(at(day.atTime(12, 30).atZone(ZoneId.systemDefault()).toInstant()), report.getStringExtra("start"));
        assertEquals(today(14), report.getStringExtra("end"));

        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        view = open();
        view.findViewById(R.id.radioCustom).performClick();
        day = LocalDate.now();
        pick(view, R.id.startDate, day.getMonthValue() - 1, day.getDayOfMonth());
        pick(view, R.id.txtEndDate, day.getMonthValue() - 1, day.getDayOfMonth());
        // With only dates picked and no times, start and end both come out as today's midnight,
        // today(0).
        assertRange(show(view), 0, 0);
    }
}
