/*
 * ListView adapter for trip report rows. Each item is cast to Trip, so the list must hold only
 * Trip objects. getView reuses a recycled row through the holder stored in its tag, then fills in
 * the start and end address, time and date, plus one summary line with duration, average speed,
 * maximum speed and distance.
 */
package com.privalio.gpstracking.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.privalio.gpstracking.Model.Report.Trip;
import com.privalio.gpstracking.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ReportAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Raw list whose elements getView casts to Trip.
     */
    private ArrayList myList;

    public ReportAdapter(Context context, ArrayList myList) {
        this.myList = myList;
        this.context = context;
        inflater = LayoutInflater.from(this.context);

    }

    @Override
    public int getCount() {
        return myList.size();
    }

    @Override
    public Object getItem(int position) {
        return myList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the index of the first element equal to this item, so duplicate entries share an
        // id.
        return myList.indexOf(getItem(position));
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyViewHolder holder = null;
        // Only a fresh row gets inflated and gets a holder attached as its tag; a recycled row
        // gets its holder back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_view, parent, false);
            holder = new MyViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MyViewHolder) convertView.getTag();
        }
        Trip trip = (Trip) this.getItem(position);
        // 12-hour clock with AM/PM in English; the date comes from a separate dd/MM/yyyy format,
        // and both use the default time zone.
        SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        String startTime = simpleTimeFormat.format(trip.getStartTime());
        String endTime = simpleTimeFormat.format(trip.getEndTime());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        String startDate = simpleDateFormat.format(trip.getStartTime());
        String endDate = simpleDateFormat.format(trip.getEndTime());

        String startAddress;
        // A missing address shows the generic address string resource instead.
        if (trip.getStartAddress() == null) {
            startAddress = context.getString(R.string.address);
        } else {
            startAddress = trip.getStartAddress();
        }
        String endAddress;
        if (trip.getEndAddress() == null) {
            endAddress = context.getString(R.string.address);
        } else {
            endAddress = trip.getEndAddress();
        }

        // The distance is divided by 1000 and labelled Km.
        String distance = trip.getDistance() / 1000 + " Km";
        long milliseconds = trip.getDuration();
        // Knots are converted to km/h and rounded to two decimals; for example, 10 knots becomes
        // 18.52, then 1852 after multiplying by 100, then 18.52 again.
        String maxSpeed = Math.round((float) (trip.getMaxSpeed() * 1.852) * 100.0F) / 100.0F + " Km/hr";
        String avgSpeed = Math.round((float) (trip.getAverageSpeed() * 1.852) * 100.0F) / 100.0F + " Km/hr";
        // Whole hours are not wrapped at 24, and the minutes are the remainder; for example,
        // 5,400,000 ms shows as "1hr 30Min".
        long hours = milliseconds / (60 * 60 * 1000);
        String hrs = hours + "hr";
        long min = milliseconds % (60 * 60 * 1000) / (60 * 1000);
        String mins = min + "Min";
        String duration = hrs + " " + mins;


        holder.startAddress.setText(startAddress);
        holder.endAddress.setText(endAddress);
        holder.startTime.setText(startTime);
        holder.endTime.setText(endTime);
        holder.startDate.setText(startDate);
        holder.endDate.setText(endDate);
        // The four summary figures share a single TextView, joined by " - " separators.
        holder.distance.setText(
                context.getString(R.string.duration) + " : " + duration + " - " +
                context.getString(R.string.avg_speed) + " : " + avgSpeed + " - " +
                context.getString(R.string.max_speed) + " : " + maxSpeed + " - " +
                context.getString(R.string.distance) + " : " + distance);

        return convertView;
    }

    /**
     * Holds the row's TextViews so recycled rows skip findViewById.
     */
    private static class MyViewHolder {
        TextView startAddress;
        TextView endAddress;
        TextView startTime;
        TextView endTime;
        TextView distance;
        TextView startDate;
        TextView endDate;

        MyViewHolder(View item) {
            startAddress = item.findViewById(R.id.txtStartAddress);
            endAddress = item.findViewById(R.id.txtEndAddress);
            startTime = item.findViewById(R.id.txtStartTime);
            endTime = item.findViewById(R.id.txtEndtime);
            distance = item.findViewById(R.id.txtDistance);
            startDate = item.findViewById(R.id.txtStartDate);
            endDate = item.findViewById(R.id.txtEndDate);
        }
    }
}
