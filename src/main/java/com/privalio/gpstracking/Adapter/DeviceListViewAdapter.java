/*
 * RecyclerView adapter that shows one row per tracked device. Each row has the name, address, a
 * status line, and ignition and battery icons. The status line combines the online state, the
 * speed converted from knots, and the time elapsed since the device's last fix. The adapter keeps
 * two lists. modelList is what is displayed and is changed in place by filter; myDeviceList is a
 * copy taken at construction, and filter rebuilds the displayed rows from it.
 */
package com.privalio.gpstracking.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.privalio.gpstracking.Model.Device;
import com.privalio.gpstracking.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class DeviceListViewAdapter extends RecyclerView.Adapter<DeviceListViewAdapter.ViewHolder> {
    Context context;
    LayoutInflater inflater;
    /**
     * The caller's list is stored by reference, so filter clears and refills that same list
     * object.
     */
    List<Device> modelList;
    /**
     * Copy of the devices at construction time; filtering only ever draws from this snapshot.
     */
    List<Device> myDeviceList;

    public DeviceListViewAdapter(Context context, List<Device> modelList) {
        this.context = context;
        this.modelList = modelList;
        this.myDeviceList = new ArrayList<>();
        myDeviceList.addAll(modelList);
        inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_item,viewGroup,false);
        return new ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        // The device needs a non-null fix time and attributes map, or binding throws.
        Device model = modelList.get(i);
        // knots to km/h
        double speed = model.getSpeed()*1.852;
        Date dt1 = new Date();
        Date dt2 = model.getFixTime();
        // Elapsed milliseconds are split into days, hours, minutes and seconds by subtracting each
        // whole unit in turn. For example, 90,061,000 ms gives 1 day, leaving 3,661,000 ms, which
        // gives 1 hour, 1 minute and 1 second.
        long different = dt1.getTime() - dt2.getTime();
        long days = (int) (different / (1000 * 60 * 60 * 24));
        different = different - (1000 * 60 * 60 * 24 * days);
        long hours = (int) (different / (1000 * 60 * 60));
        different = different - (1000 * 60 * 60 * hours);
        long mins = (int) (different / (1000 * 60));
        different = different - (1000 * 60 * mins);
        long second = (int) (different / 1000) % 60;

        String daysDiff = Long.toString(days);
        String hoursDiff = Long.toString(hours);
        String minsDiff = Long.toString(mins);
        String secondDiff = Long.toString(second);

        // Zero-valued leading units are dropped: no days shows hours onward, and no days or hours
        // shows only minutes and seconds.
        String time;
        if (days == 0 && hours != 0) {
            time = hoursDiff + "hr " + minsDiff + "min " + secondDiff + "sec ";
        } else if (days == 0 && hours == 0) {
            time = minsDiff + "min " + secondDiff + "sec ";
        } else {
            time = daysDiff + "dias " + hoursDiff + "hr " + minsDiff + "min " + secondDiff + "sec ";
        }

        String StatusText;

        // Branch order matters. Any online device under 3 km/h counts as stationary whatever its
        // age. Faster online devices are stationary once their fix is a minute old or more, and
        // moving before that.
        if (Objects.equals(model.getStatus(), "online") && speed < 3) {
            StatusText = context.getResources().getString(R.string.static_txt) + " " + time;
        } else if (Objects.equals(model.getStatus(), "online") && (days > 0 || hours > 0 || mins >= 1)) {
            StatusText = context.getResources().getString(R.string.static_txt) + " " + time;
        } else if (Objects.equals(model.getStatus(), "online") && mins < 1) {
            StatusText = context.getResources().getString(R.string.moving) + " " + String.format("%.1f", speed) + " KM/H";
        } else if (Objects.equals(model.getStatus(), "unknown")) {
            StatusText = context.getResources().getString(R.string.unknown) + " " + time;
        } else {
            StatusText = context.getResources().getString(R.string.offline) + " " + time;
        }

        Map attribute = model.getAttributes();
        // Ignition counts as on only when the value's string form is exactly "true"; a missing key
        // shows the off icon.
        if (attribute.containsKey("ignition")) {
            if (attribute.get("ignition").toString().equals("true")) {
                viewHolder.ignitionStatus.setImageDrawable(context.getDrawable(R.drawable.ic_ignition_on_24));
            }else {
                viewHolder.ignitionStatus.setImageDrawable(context.getDrawable(R.drawable.ic_ignition_off_24));
            }
        }else{
            viewHolder.ignitionStatus.setImageDrawable(context.getDrawable(R.drawable.ic_ignition_off_24));
        }

        // Three battery states: charging, not charging, and no charge attribute at all.
        if (attribute.containsKey("charge")) {
            if (String.valueOf(attribute.get("charge")).equals("true")) {
                viewHolder.batteryStatus.setImageDrawable(context.getDrawable(R.drawable.ic_battery_charging_full_24));
            }else {
                viewHolder.batteryStatus.setImageDrawable(context.getDrawable(R.drawable.ic_battery_charge));
            }
        }else {
            viewHolder.batteryStatus.setImageDrawable(context.getDrawable(R.drawable.ic_battery_not_charge));
        }

        // The raw batteryLevel value gets a percent sign appended; without the key the row shows
        // "0%".
        if (attribute.containsKey("batteryLevel")) {
            viewHolder.batteryPercent.setText(attribute.get("batteryLevel")+"%");
        }else {
            viewHolder.batteryPercent.setText("0%");
        }

        if (model.getAddress() != null) {
            viewHolder.address.setVisibility(View.VISIBLE);
        } else {
            viewHolder.address.setVisibility(View.GONE);
        }

        viewHolder.name.setText(model.getName());
        viewHolder.address.setText(model.getAddress());
        viewHolder.status.setImageResource(model.getImageId());
        viewHolder.viewStatus.setText(StatusText);
    }

    @Override
    public long getItemId(int i) {
        return modelList.indexOf(i);
    }

    @Override
    public int getItemCount() {
        return modelList.size();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void filter(final String text) {
        String charText = text.toLowerCase(Locale.getDefault());
        modelList.clear();
        if (charText.length() == 0) {
            modelList.addAll(myDeviceList);
        } else {
            for (Device model : myDeviceList) {
                if (model.getName().toLowerCase(Locale.getDefault()).contains(charText)) {
                    modelList.add(model);
                }
            }
        }
        // A full refresh is needed because any number of rows may have appeared or disappeared.
        notifyDataSetChanged();
    }

    /**
     * Looks up the row's views once when it is created, so binding does not repeat findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        ImageView status,batteryStatus,ignitionStatus;
        TextView address,viewStatus,batteryPercent;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.textDeviceName);
            status = itemView.findViewById(R.id.statusImage);
            address = itemView.findViewById(R.id.viewAddress);
            viewStatus = itemView.findViewById(R.id.viewStatus);
            batteryStatus = itemView.findViewById(R.id.imgBatteryStatus);
            ignitionStatus = itemView.findViewById(R.id.imgIgnitionStatus);
            batteryPercent = itemView.findViewById(R.id.txtBatteryPercent);
        }
    }

}
