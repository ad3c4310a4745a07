/*
 * ListView adapter for stop report rows. It shows each stop's address, its start and end times and
 * dates, and its duration. Items are cast to Stops. Rows are reused through a holder kept in the
 * view's tag, following the same pattern as the trip report adapter.
 */
package com.privalio.gpstracking.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.privalio.gpstracking.Model.Report.Stops;
import com.privalio.gpstracking.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class StopReportAdapter extends BaseAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Raw list whose elements getView casts to Stops.
     */
    private final ArrayList myList;

    public StopReportAdapter(Context context, ArrayList myList) {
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
        // Returns the first index of an equal element, so duplicate stops share an id.
        return myList.indexOf(getItem(position));
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyViewHolder holder;
        // A null convertView means a new row: it is inflated and its holder is stored as the tag,
        // and a recycled row reuses that holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.stop_report_list, parent, false);
            holder = new MyViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MyViewHolder) convertView.getTag();
        }
        Stops stop = (Stops) this.getItem(position);
        // A null entry leaves the row's texts unchanged, so a recycled row keeps whatever it
        // showed before.
        if (stop != null) {
            // Times use a 12-hour clock with AM/PM in English, and dates use dd/MM/yyyy, both in
            // the default time zone.
            SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
            String startTime = simpleTimeFormat.format(stop.getStartTime());
            String endTime = simpleTimeFormat.format(stop.getEndTime());
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
            String startDate = simpleDateFormat.format(stop.getStartTime());
            String endDate = simpleDateFormat.format(stop.getEndTime());

            String address;
            // A missing address falls back to the generic address string resource.
            if (stop.getAddress() == null) {
                address = context.getString(R.string.address);
            } else {
                address = stop.getAddress();
            }
            long distance = stop.getDistance() / 1000;
            long milliseconds = stop.getDuration();
            long maxSpeed = Math.round((float) (stop.getMaxSpeed() * 1.852) * 100.0F);
            long avgSpeed = Math.round((float) (stop.getAverageSpeed() * 1.852) * 100.0F);
            // Hours are not capped at 24 and minutes are the remainder; for example, 2,700,000 ms
            // shows as "0hr 45Min".
            long hours = milliseconds / (60 * 60 * 1000);
            String hrs = hours + "hr";
            long min = milliseconds % (60 * 60 * 1000) / (60 * 1000);
            String mins = min + "Min";
            String duration = hrs + " " + mins;
            
            holder.address.setText(address);
            holder.startTime.setText(startTime);
            holder.endTime.setText(endTime);
            holder.startDate.setText(startDate);
            holder.endDate.setText(endDate);
            // The TextView called distance holds the duration text here.
            holder.distance.setText(context.getString(R.string.duration) + ": " + duration);

        }
        return convertView;
    }

    /**
     * Caches the row's TextViews so recycled rows skip findViewById.
     */
    private static class MyViewHolder {
        TextView address;
        TextView startTime;
        TextView endTime;
        TextView distance;
        TextView startDate;
        TextView endDate;

        MyViewHolder(View item) {
            address = item.findViewById(R.id.txtAddress);
            startTime = item.findViewById(R.id.txtStartTime);
            endTime = item.findViewById(R.id.txtEndtime);
            distance = item.findViewById(R.id.txtDistance);
            startDate = item.findViewById(R.id.txtStartDate);
            endDate = item.findViewById(R.id.txtEndDate);
        }
    }
}
