/*
 * Binds a list of PhdInformation devices to RecyclerView rows, each with an icon, name, address, a
 * transport and specialization label, and connect and unpair buttons. Which constructor was used
 * decides which of the two screen fields is set, and both the row labels and the click actions
 * branch on that. With the find-devices screen, connect asks the BaseManager's manager to connect
 * and then finishes that activity. With the manage-known-devices screen, the same button calls
 * removeDevice, and a visible unpair button calls deleteDevice. setDevices only swaps the list
 * reference.
 */
package com.valravik.health.at.home;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.valravik.intermediary.MetricFormatter;
import com.valravik.intermediary.SpecializationStruct;
import com.valravik.manager.HexUtils;
import com.valravik.manager.PhdInformation;

import java.util.List;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> {

    private final static String TAG = "com.valravik.health.at.home.i1";
    /**
     * Used only for connecting from the find-devices screen.
     */
    private final BaseManager manager;
    private final Context context;
    /**
     * Only the field matching the chosen constructor is set; the other stays null.
     */
    private FindAndConnectToBtDevices findDevicesScreen = null;
    private ManageKnownDevices manageDevicesScreen = null;
    private List<PhdInformation> devices;

    public DeviceListAdapter(final Context ctx, final FindAndConnectToBtDevices activity, final List<PhdInformation> devices, final BaseManager manager) {
        super();
        this.manager = manager;
        this.context = ctx;
        this.devices = devices;
        this.findDevicesScreen = activity;
    }

    public DeviceListAdapter(final Context ctx, final ManageKnownDevices screen, final List<PhdInformation> devices, final BaseManager manager) {
        super();
        this.manager = manager;
        this.context = ctx;
        this.devices = devices;
        this.manageDevicesScreen = screen;
    }

    public static class DeviceViewHolder extends RecyclerView.ViewHolder {

        private final ImageView icon;
        private final TextView nameLabel;
        private final TextView servicesLabel;
        private final TextView addressLabel;
        private final Button connectButton;
        private final Button unpairButton;
        /**
         * Captured when the holder is created, so a recycled row that was turned orange for an SPP
         * device can be given back its original colors.
         */
        private final ColorStateList defaultServicesColors;

        public DeviceViewHolder(final View v) {
            super(v);
            icon = (ImageView) v.findViewById(R.id.device_icon);
            nameLabel = (TextView) v.findViewById(R.id.device_name);
            servicesLabel = (TextView) v.findViewById(R.id.services);
            addressLabel = (TextView) v.findViewById(R.id.device_address);
            connectButton = (Button) v.findViewById(R.id.connect_btn);
            unpairButton = (Button) v.findViewById(R.id.unpair_btn);
            defaultServicesColors = servicesLabel.getTextColors();
        }

    }

    /**
     * Connect to the selected device, or hand the click to the known devices screen
     */
    private void connectDevice(final int pos) {
        // The find-devices branch is checked first; with the manage screen, the button calls
        // removeDevice whatever its label says.
        if (findDevicesScreen != null) {
            AppLog.logMessage(TAG, context, "i", "HH2: User connecting to device " + devices.get(pos).getDisplayName());
            manager.getManager().connect(devices.get(pos).getDevice(), devices.get(pos));
            findDevicesScreen.finish();
        } else if (manageDevicesScreen != null) {
            manageDevicesScreen.removeDevice(pos);
        }
    }

    private void unpairDevice(final int pos) {
        // Logs before checking the screen. The unpair button is only made visible on the manage
        // screen, and only for HDP rows.
        AppLog.logMessage(TAG, context, "i", "HH2: User unpairing HDP device " + devices.get(pos).getDisplayName());
        if (manageDevicesScreen != null) {
            manageDevicesScreen.deleteDevice(pos);
        }
    }

    private void onConnectClicked(final int pos, final View v) {
        // The clicked view is not used; only the position captured at bind time matters.
        connectDevice(pos);
    }

    private void onUnpairClicked(final int pos, final View v) {
        unpairDevice(pos);
    }

    @Override
    public void onBindViewHolder(final DeviceViewHolder holder, final int position) {
        // Clears the recycled holder and returns without binding this row.
        if (devices.isEmpty() || devices.get(position).getDisplayName() == null) {
            holder.nameLabel.setText(null);
            holder.servicesLabel.setText(null);
            holder.addressLabel.setText(null);
            holder.icon.setImageDrawable(null);
            holder.connectButton.setOnClickListener(null);
            holder.unpairButton.setOnClickListener(null);
            return;
        }

        // The icon falls back to the unknown drawable when there is no specialization or CODE_MAP
        // has no entry for the key. The key is the low 16 bits of the first specialization's
        // value: 0x12345 & 0xFFFF gives 0x2345.
        Integer resource = R.drawable.unknown;
        Integer val = R.drawable.unknown;
        if (!devices.get(position).getSpecializations().isEmpty()) {
            val = HexUtils.CODE_MAP.get((int) (devices.get(position).getSpecializations().get(0).getSeconds() & 0xFFFF));
        }
        if (val != null) {
            resource = val;
        }
        holder.icon.setImageDrawable(ContextCompat.getDrawable(context, resource));
        // Unlike the icon key, the label uses the full unmasked value, and 0 when there is no
        // specialization.
        final long specializationCode;
        if (devices.get(position).getSpecializations().isEmpty()) {
            specializationCode = 0;
        } else {
            specializationCode = devices.get(position).getSpecializations().get(0).getSeconds();
        }

        // Holders are recycled, so visibility and color are reset first. Only HDP rows on the
        // manage screen show unpair, and only SPP rows turn orange.
        holder.unpairButton.setVisibility(View.GONE);
        holder.servicesLabel.setTextColor(holder.defaultServicesColors);
        // The button text depends on the screen: CONNECT or PAIR on the find screen, and FORGET,
        // or CONNECT for HDP, on the manage screen.
        if (devices.get(position).getTransportType() == PhdInformation.TransportType.BTLE) {
            holder.icon.setImageDrawable(ContextCompat.getDrawable(context, resource));
            holder.servicesLabel.setVisibility(View.VISIBLE);
            holder.servicesLabel.setText("BTLE device: " + MetricFormatter.format(specializationCode));
            holder.connectButton.setText(manageDevicesScreen == null ? "CONNECT" : "FORGET");
        } else if (devices.get(position).getTransportType() == PhdInformation.TransportType.HDP) {
            holder.servicesLabel.setText("HDP device: " + MetricFormatter.format(specializationCode));
            if (manageDevicesScreen != null) {
                holder.unpairButton.setVisibility(View.VISIBLE);
            }
            holder.connectButton.setText(manageDevicesScreen == null ? "PAIR" : "CONNECT");
        } else {
            holder.servicesLabel.setText("SPP device: " + MetricFormatter.format(specializationCode));
            holder.servicesLabel.setTextColor(context.getResources().getColor(R.color.orange));
            holder.connectButton.setText(manageDevicesScreen == null ? "CONNECT" : "FORGET");
        }
        holder.nameLabel.setText(devices.get(position).getDisplayName());
        holder.addressLabel.setText(devices.get(position).getDeviceName());

        // Both lambdas capture the position as it was at bind time; that index goes to
        // connectDevice or unpairDevice.
        holder.connectButton.setOnClickListener((View v) -> onConnectClicked(position, v));

        holder.unpairButton.setOnClickListener((View v) -> onUnpairClicked(position, v));
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.btle_devices_row, parent, false);
        return new DeviceViewHolder(v);
    }

    public void setDevices(List<PhdInformation> devices) {
        // No change notification is sent here.
        this.devices = devices;
    }

    @Override
    public int getItemCount() {
        // Entries without a display name are still counted and bind as blank rows.
        return devices.size();
    }
}
