/*
 * Collects a device, a report type and a time range, then opens the matching report screen. The
 * range lives in static fields shared by every instance. `start` and `end` hold local dd-MM-yyyy
 * text, while `startFrom` and `endTo` hold the UTC ISO-8601 bounds that are passed on. A radio
 * choice either fills a preset range (today or yesterday) or clears the bounds and enables the
 * pickers. The pickers then go in order: start date before start time and end date, and end date
 * before end time. The get button dismisses the dialog and passes `deviceId`, `startFrom` and
 * `endTo` to the activity chosen by the spinner text.
 */
package com.privalio.gpstracking.Dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.privalio.gpstracking.R;
import com.privalio.gpstracking.ReportActivity;
import com.privalio.gpstracking.StopReport;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ReportConfigure extends DialogFragment {

    private Button startDate, endDate, startTime, endTime, getButton;
    public Date pickStartDate, pickEndDate;
    private RadioGroup selectPeriod;
    private RadioButton selectedButton;
    /**
     * Static, so these values outlive the dialog and keep the last choice until a later instance
     * or listener overwrites them.
     */
    public static String deviceId = "";
    public static String startFrom = "";
    public static String endTo = "";
    public static String pickStartTime = "";
    public static String pickEndTime = "";
    public static String reportType = "";
    public static String startDisDate = "";
    public static String endDisDate = "";
    public static String startDisTime = "";
    public static String endDisTime = "";
    public static String start = "";
    public static String end = "";
    public TableLayout tableVisible;
    private Dialog dialog;
    private Spinner selectedReport;
    private boolean isPlayBack;
    private String deviceName;
    private boolean activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View v = inflater.inflate(R.layout.report_configure, container, false);

        dialog = getDialog();
        dialog.setTitle(R.string.select_period);

        startDate = v.findViewById(R.id.startDate);
        endDate = v.findViewById(R.id.txtEndDate);

        startTime = v.findViewById(R.id.startTime);
        endTime = v.findViewById(R.id.endTimetxt);

        getButton = v.findViewById(R.id.button1);
        selectPeriod = v.findViewById(R.id.radioGroup1);
        tableVisible = v.findViewById(R.id.dateLayout);
        selectedReport = v.findViewById(R.id.selectReport);

        Bundle bundle = getArguments();

        // getArguments() is used without a null check, so the dialog must be shown with a Bundle
        // of arguments.
        deviceId = bundle.getString("deviceID");
        isPlayBack = bundle.getBoolean("playback");
        deviceName = bundle.getString("deviceName");
        activity = bundle.getBoolean("activity");

        Date now = new Date();

        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        // Digits and colons are not pattern letters, so 12:00:00 is copied as it stands. The
        // result is today's dd-MM-yyyy followed by 12:00:00; start then gets an AM suffix, while
        // end gets none here.
        SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("dd-MM-yyyy 12:00:00", Locale.getDefault());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        simpleDateFormat.setTimeZone(timeZone);
        SimpleDateFormat displayFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        // This pattern has no letters, so it always yields the fixed text 12:00:00, and the
        // suffixes below turn it into 12:00:00AM and 12:00:00PM.
        SimpleDateFormat displayFormat2 = new SimpleDateFormat("12:00:00", Locale.getDefault());
        start = simpleDateFormat1.format(now) + " AM";
        end = simpleDateFormat1.format(now);

        Calendar c = Calendar.getInstance();

        // HOUR_OF_DAY is set last, so the calendar lands on local midnight today whatever the
        // AM/PM field held. Milliseconds are not reset, but the output pattern drops them.
        // Example: in a UTC-3 zone, local midnight formats as T03:00:00Z, and endTo, one day
        // later, is the next day's T03:00:00Z.
        c.set(Calendar.HOUR, c.getActualMinimum(Calendar.HOUR));
        c.set(Calendar.MINUTE, c.getActualMinimum(Calendar.MINUTE));
        c.set(Calendar.SECOND, c.getActualMinimum(Calendar.SECOND));
        c.set(Calendar.HOUR_OF_DAY, c.getActualMinimum(Calendar.HOUR_OF_DAY));
        startFrom = simpleDateFormat.format(c.getTime());
        c.add(Calendar.DAY_OF_MONTH, 1);
        endTo = simpleDateFormat.format(c.getTime());
        startDisDate = displayFormat.format(now);
        startDisTime = displayFormat2.format(now) + "AM";
        endDisDate = displayFormat.format(now);
        endDisTime = displayFormat2.format(now) + "PM";
        startDate.setText(startDisDate);
        startTime.setText(startDisTime);
        endDate.setText(endDisDate);
        endTime.setText(endDisTime);

        TableLayout dateLayout = v.findViewById(R.id.dateLayout);

        // Runs on every radio change and attaches all four picker click listeners again, each time
        // with a fresh myCalendar. Until a radio button is checked, the date and time buttons have
        // no click listeners.
        selectPeriod.setOnCheckedChangeListener((radioGroup, i) -> {
            selectedButton = v.findViewById(selectPeriod.getCheckedRadioButtonId());
            // The branch is chosen by comparing the button label with string resources, so the
            // layout's labels must match these resources.
            if (selectedButton.getText().equals(getString(R.string.today))) {
                dateLayout.setVisibility(View.GONE);
                Calendar c1 = Calendar.getInstance();
                c1.set(Calendar.HOUR, c1.getActualMinimum(Calendar.HOUR));
                c1.set(Calendar.MINUTE, c1.getActualMinimum(Calendar.MINUTE));
                c1.set(Calendar.SECOND, c1.getActualMinimum(Calendar.SECOND));
                c1.set(Calendar.HOUR_OF_DAY, c1.getActualMinimum(Calendar.HOUR_OF_DAY));
                // start and end keep local text for display, while startFrom and endTo carry the
                // UTC bounds: today's local midnight up to tomorrow's.
                start = simpleDateFormat1.format(c1.getTime()) + " AM";
                startFrom = simpleDateFormat.format(c1.getTime());
                end = simpleDateFormat1.format(c1.getTime()) + " PM";
                c1.add(Calendar.DAY_OF_MONTH, 1);
                endTo = simpleDateFormat.format(c1.getTime());
                startDate.setText(startDisDate);
                startTime.setText(startDisTime);
                endDate.setText(endDisDate);
                endTime.setText(endDisTime);
                startDate.setBackgroundColor(Color.parseColor("#7D7D7D"));
                startTime.setBackgroundColor(Color.parseColor("#7D7D7D"));
                endDate.setBackgroundColor(Color.parseColor("#7D7D7D"));
                endTime.setBackgroundColor(Color.parseColor("#7D7D7D"));

            } else if (selectedButton.getText().equals(getString(R.string.yesterday))) {
                dateLayout.setVisibility(View.GONE);
                Calendar c1 = Calendar.getInstance();
                c1.set(Calendar.HOUR, c1.getActualMinimum(Calendar.HOUR));
                c1.set(Calendar.MINUTE, c1.getActualMinimum(Calendar.MINUTE));
                c1.set(Calendar.SECOND, c1.getActualMinimum(Calendar.SECOND));
                c1.set(Calendar.HOUR_OF_DAY, c1.getActualMinimum(Calendar.HOUR_OF_DAY));

                // Stepping back one day from local midnight and then forward again gives
                // yesterday's midnight for startFrom and today's midnight for endTo, so the range
                // covers the previous local day.
                c1.add(Calendar.DAY_OF_MONTH, -1);
                start = simpleDateFormat1.format(c1.getTime()) + " AM";
                startFrom = simpleDateFormat.format(c1.getTime());
                String startDisDate1 = displayFormat.format(c1.getTime());
                c1.add(Calendar.DAY_OF_MONTH, 1);
                endTo = simpleDateFormat.format(c1.getTime());
                end = simpleDateFormat1.format(c1.getTime());

                String startDisTime1 = displayFormat2.format(now) + "AM";
                String endDisDate1 = displayFormat.format(c1.getTime());
                String endDisTime1 = displayFormat2.format(now) + "PM";
                startDate.setText(startDisDate1);
                startTime.setText(startDisTime1);
                endDate.setText(endDisDate1);
                endTime.setText(endDisTime1);

                startDate.setBackgroundColor(Color.parseColor("#7D7D7D"));
                startTime.setBackgroundColor(Color.parseColor("#7D7D7D"));
                endDate.setBackgroundColor(Color.parseColor("#7D7D7D"));
                endTime.setBackgroundColor(Color.parseColor("#7D7D7D"));


            } else {

                dateLayout.setVisibility(View.VISIBLE);
                startDate.setText(R.string.date);
                endDate.setText(R.string.date);
                startTime.setText(R.string.time);
                endTime.setText(R.string.time);
                startDate.setBackgroundColor(Color.parseColor("#007aa5"));
                startTime.setBackgroundColor(Color.parseColor("#007aa5"));
                endDate.setBackgroundColor(Color.parseColor("#007aa5"));
                endTime.setBackgroundColor(Color.parseColor("#007aa5"));
                // Nulling both bounds keeps the end-date button locked until a start date is
                // picked. It also leaves null extras if the form is sent without picking.
                startFrom = null;
                endTo = null;
                startDate.setEnabled(true);
                startTime.setEnabled(true);
                endDate.setEnabled(true);
                endTime.setEnabled(true);
            }
            // Shared by the date pickers and read when one opens, so once a start date is chosen,
            // the end-date picker opens on that same date.
            final Calendar myCalendar = Calendar.getInstance();

            // This lambda is named start and hides the static field, hence the qualified
            // ReportConfigure.start below; the time lambdas hide the button fields the same way.
            DatePickerDialog.OnDateSetListener start = (view, year, monthOfYear, dayOfMonth) -> {

                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                SimpleDateFormat myFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                String mDate = myFormat.format(myCalendar.getTime());
                pickStartDate = myCalendar.getTime();
                // ReportConfigure.start now holds the bare date, which the start-time listener
                // later extends with the picked time.
                ReportConfigure.start = myFormat.format(myCalendar.getTime());
                startDate.setText(R.string.date);
                startDate.setText(mDate);

                SimpleDateFormat inputFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                outputFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                String startTo = null;

                // The start is the picked date's local midnight, in UTC, until a time is picked.
                try {
                    // If parsing fails, startTo stays null, so startFrom becomes null and the end
                    // date stays locked.
                    startTo = outputFormat.format(inputFormat.parse(ReportConfigure.start));
                } catch (ParseException ignored) {
                }

                startFrom = startTo;

            };

            TimePickerDialog.OnTimeSetListener startTime = (view, hourOfDay, minute) -> {
                // Hour and minute are not zero-padded, so 9:05 shows as 9:5, and the HH and mm
                // fields still parse single digits. Example: 14:30 picked in a UTC-3 zone becomes
                // T17:30:00Z in startFrom.
                String mDate = hourOfDay + ":" + minute;
                ReportConfigure.this.startTime.setText(mDate);
                pickStartTime = ReportConfigure.start + " " + hourOfDay + ":" + minute + ":00";
                SimpleDateFormat inputFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
                SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                outputFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                String startTo = null;

                try {
                    startTo = outputFormat.format(inputFormat.parse(pickStartTime));
                } catch (ParseException ignored) {
                }

                startFrom = startTo;
            };

            ReportConfigure.this.startTime.setOnClickListener(view -> {
                // The start time can be picked only once the start-date button shows a date
                // instead of its placeholder. The picker opens at 11:12 in 12-hour mode.
                if (!ReportConfigure.this.startDate.getText().equals(getString(R.string.date))) {
                    new TimePickerDialog(new ContextThemeWrapper(getActivity(),
                            android.R.style.Theme_Holo_Light_Dialog_NoActionBar),
                            startTime, 11, 12, false).show();
                } else {
                    alertDialog(R.string.select_start_date);
                }
            });


            // Sets the end date text and pickEndDate. endTo becomes the picked date's local
            // midnight, in UTC, until an end time is picked.
            DatePickerDialog.OnDateSetListener end = (view, year, monthOfYear, dayOfMonth) -> {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                SimpleDateFormat myFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                ReportConfigure.end = myFormat.format(myCalendar.getTime());
                pickEndDate = myCalendar.getTime();
                endDate.setText(ReportConfigure.end);


                SimpleDateFormat inputFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                outputFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                String endT = null;

                try {
                    endT = outputFormat.format(inputFormat.parse(ReportConfigure.end));
                } catch (ParseException ignored) {
                }
                endTo = endT;
            };

            TimePickerDialog.OnTimeSetListener endTime = (view, hourOfDay, minute) -> {
                String mDate = hourOfDay + ":" + minute;
                ReportConfigure.this.endTime.setText(mDate);
                // Same steps as the start time: the end date text plus the picked time, parsed as
                // local time and written to endTo in UTC.
                pickEndTime = ReportConfigure.end + " " + hourOfDay + ":" + minute + ":00";

                SimpleDateFormat inputFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
                SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                outputFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                String endT = null;

                try {
                    endT = outputFormat.format(inputFormat.parse(pickEndTime));
                } catch (ParseException ignored) {
                }
                endTo = endT;
            };

            ReportConfigure.this.endTime.setOnClickListener(view -> {
                if (!ReportConfigure.this.endDate.getText().equals(ReportConfigure.this.getString(R.string.date))) {
                    new TimePickerDialog(new ContextThemeWrapper(ReportConfigure.this.getActivity(),
                            android.R.style.Theme_Holo_Light_Dialog_NoActionBar), endTime, 11, 12, false).show();
                } else {
                    alertDialog(R.string.select_end_date);
                }
            });

            // The start date has no precondition; its picker opens on myCalendar's current date.
            ReportConfigure.this.startDate.setOnClickListener(view -> new DatePickerDialog(new ContextThemeWrapper(getActivity(),
                    android.R.style.Theme_Holo_Light_Dialog_NoActionBar), start, myCalendar
                    .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                    myCalendar.get(Calendar.DAY_OF_MONTH)).show());

            ReportConfigure.this.endDate.setOnClickListener(view -> {
                // startFrom is non-null after a preset range or a parsed start date. It is null
                // after switching to a custom range until a start date is picked.
                if (startFrom != null) {
                    new DatePickerDialog(new ContextThemeWrapper(ReportConfigure.this.getActivity(),
                            android.R.style.Theme_Holo_Light_Dialog_NoActionBar), end, myCalendar
                            .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                            myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                } else {
                    alertDialog(R.string.select_start_date_and_time);
                }
            });
        });

        selectedReport.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                // The item's display text is stored, and onClick compares it with two literal
                // labels, so the spinner entries must use exactly those words.
                reportType = adapterView.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                /*do nothing*/
            }
        });

        getButton.setOnClickListener(onClickListener);

        return v;
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The dialog is dismissed whatever the type. A reportType that matches neither label,
            // including the initial empty string, opens nothing.
            dialog.dismiss();
            if (reportType.equals("Viagens")) {
                Intent intent = new Intent(getActivity(), ReportActivity.class);
                intent.putExtra("deviceId", deviceId);
                // The bounds go out as UTC ISO-8601 text, or as null when a custom range was left
                // incomplete.
                intent.putExtra("start", startFrom);
                intent.putExtra("end", endTo);
                startActivity(intent);
            } else if (reportType.equals("Paradas")) {
                Intent intent = new Intent(getActivity(), StopReport.class);
                intent.putExtra("deviceId", deviceId);
                intent.putExtra("start", startFrom);
                intent.putExtra("end", endTo);
                startActivity(intent);
            }

        }
    };

    /**
     * Shows a message that can only be closed with its OK button; used when a picker is opened
     * before the value it depends on.
     */
    private void alertDialog(int msg) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String ok_btn = getString(R.string.ok);
        builder.setMessage(msg).setCancelable(false)
                .setPositiveButton(ok_btn, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.setTitle(getString(R.string.try_again));
        alert.show();
    }
}
