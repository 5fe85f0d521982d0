/*
 * Binds to the BaseManager service, starts a turbo discovery scan once bound, and lists each newly
 * found device in a RecyclerView. PhdManager reports discoveries to discoveryListener, which posts
 * a DeviceAdder onto the main looper so the shared devices list and adapter are updated on the UI
 * thread. Three radio buttons split the scan window between SPP/HDP and BTLE, but only after the
 * service is bound. On destroy the scan window saved in onCreate is written back before the
 * service is unbound.
 */
package com.valravik.health.at.home;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valravik.manager.PhdDiscoveryListener;
import com.valravik.manager.PhdInformation;
import com.valravik.manager.PhdManager;

import java.util.ArrayList;
import java.util.List;

public class FindAndConnectToBtDevices extends AppCompatActivity {
    private final static String TAG = FindAndConnectToBtDevices.class.getName();
    /**
     * Shared list of discovered devices; DeviceAdder appends to it and every adapter built in this
     * class wraps this same list.
     */
    private List<PhdInformation> devices = new ArrayList<>();
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; the click listener
     * ignores taps while it is null.
     */
    private BaseManager manager = null;
    private Context context;
    private DeviceListAdapter adapter;
    private RecyclerView recyclerView;
    private final FindAndConnectToBtDevices activity = this;
    private RadioButton sppHdpButton;
    private RadioButton bothButton;
    private RadioButton btleButton;
    /**
     * Scan values read from PhdManager in onCreate and passed back to setScanWindow by
     * resetScanSettings.
     */
    private int sppHdpTimeout;
    private int btleTimeout;

    ServiceConnection connection = new ServiceConnection()
    {
        // The listener is installed before the scan starts so that results from this scan reach
        // discoveryListener. The recycler view is built here rather than in onCreate because the
        // adapter needs the bound manager.
        public void onServiceConnected(final ComponentName className, final IBinder service)
        {
            BaseManager.LocalBinder binder = (BaseManager.LocalBinder)service;
            manager =  binder.getService();
            PhdManager.setDataHandler(discoveryListener);
            PhdManager.setDataListener(PhdDiscoveryListener.DiscoveryMode.POPUP_DISCOVERY);
            PhdManager.scan(context, 0, PhdManager.ScanMode.TURBO_SCAN);
            setupRecyclerView();
        }

        public void onServiceDisconnected(final ComponentName className)
        {
            manager =  null;
        }
    };

    /**
     * Each button sets a window in milliseconds (SPP/HDP, BTLE) and unchecks the other two by
     * hand. For example, radioBoth gives 5000 ms to SPP/HDP and 10000 ms to BTLE.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (manager != null) {
                if (v.getId() == R.id.radioSppHdp) {
                    AppLog.logMessage(TAG, context, "d", "Setting SPP/HDP to 12 seconds, BTLE to 1 second");
                    PhdManager.setScanWindow(12000, 1000);
                    bothButton.setChecked(false);
                    btleButton.setChecked(false);
                } else if (v.getId() == R.id.radioBoth) {
                    AppLog.logMessage(TAG, context, "d", "Setting SPP/HDP to 5 seconds, BTLE to 10 seconds");
                    PhdManager.setScanWindow(5000, 10000);
                    sppHdpButton.setChecked(false);
                    btleButton.setChecked(false);
                } else if (v.getId() == R.id.radioBtle) {
                    AppLog.logMessage(TAG, context, "d", "Setting SPP/HDP to 1 second, BTLE to 12 seconds");
                    PhdManager.setScanWindow(1000, 12000);
                    sppHdpButton.setChecked(false);
                    bothButton.setChecked(false);
                }
            }
        }
    };

    private void bindToService()
    {
        Intent bindIntent = new Intent(this, BaseManager.class);
        bindService(bindIntent, connection, BIND_AUTO_CREATE);
    }

    private void setupRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.btle_devs_recycler_view);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new DeviceListAdapter(context, activity, devices, manager);
        recyclerView.setAdapter(adapter);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(R.string.search_supported_devices);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * Clearing the data handler stops further DeviceAdder posts to this activity. Scanning is then
     * restarted in medium mode, the cache is cleared, and the window saved in onCreate is
     * restored.
     */
    public void resetScanSettings()
    {
        PhdManager.setDataHandler(null);
        PhdManager.setDataListener(PhdDiscoveryListener.DiscoveryMode.POPUP_DISCOVERY);

        AppLog.logMessage(TAG, context, "d", "Resetting SPP/HDP to "+sppHdpTimeout+"ms and, BTLE to "+btleTimeout+" ms");
        PhdManager.scan(context, 0, PhdManager.ScanMode.MEDIUM_SCAN);
        PhdManager.clearCache();
        PhdManager.setScanWindow(sppHdpTimeout, btleTimeout);
    }

    @Override
    public void onBackPressed()
    {
        AppLog.logMessage(TAG, context, "d", "Android 'onBackPressed called");
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_and_connect_to_btle_devices);
        setupToolbar();
        bindToService();
        // Bind callbacks arrive on the main thread after onCreate returns, so context is already
        // set when onServiceConnected reads it.
        context = getApplicationContext();

        sppHdpButton = (RadioButton) findViewById(R.id.radioSppHdp);
        sppHdpButton.setOnClickListener(clickListener);

        bothButton = (RadioButton) findViewById(R.id.radioBoth);
        bothButton.setOnClickListener(clickListener);

        btleButton = (RadioButton) findViewById(R.id.radioBtle);
        btleButton.setOnClickListener(clickListener);

        // Saved before either platform check below changes the window, so resetScanSettings
        // restores the values that were in effect before this screen opened.
        sppHdpTimeout = PhdManager.getScanInterval();
        btleTimeout = PhdManager.getScanCount();

        // BTLE needs API 18, so only SPP/HDP is offered below it
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            sppHdpButton.setChecked(true);
            sppHdpButton.setEnabled(false);
            bothButton.setChecked(false);
            bothButton.setEnabled(false);
            btleButton.setChecked(false);
            btleButton.setEnabled(false);
            // 12000 ms for SPP/HDP and 0 for BTLE, matching the single button left checked.
            PhdManager.setScanWindow(12000, 0);
        }

        // Chrome OS (ARC) devices scan BTLE only
        PackageManager pm = context.getPackageManager();
        // If both checks match, this block runs last, and its BTLE-only window of 1000/12000 ms
        // replaces the one set above.
        if (pm.hasSystemFeature("org.chromium.arc.device_management"))
        {
            sppHdpButton.setChecked(false);
            sppHdpButton.setEnabled(false);
            bothButton.setChecked(false);
            bothButton.setEnabled(false);
            btleButton.setChecked(true);
            btleButton.setEnabled(false);
            PhdManager.setScanWindow(1000, 12000);
        }
    }

    @Override
    public void onDestroy() {

        // Restores the scan settings and detaches the listener before the connection is released.
        resetScanSettings();
        unbindService(connection);
        super.onDestroy();
    }

    /**
     * Main-looper handler, so DeviceAdder runs on the UI thread whichever thread delivers
     * onDeviceFound.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    private final PhdDiscoveryListener discoveryListener = new PhdDiscoveryListener() {
       @Override
       public void onDeviceFound(BluetoothDevice device, final PhdInformation information)
       {
            AppLog.logMessage(TAG, context, "d", "Device name: "+information.getDisplayName()+"Device address: "+information.getDeviceName());
            handler.post(new DeviceAdder(device, information, context));
        }
    };


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds one discovered device to devices unless an entry with the same getDeviceName is already
     * listed, then rebuilds the adapter.
     */
    class DeviceAdder implements Runnable
    {
        Context context;
        BluetoothDevice device;
        PhdInformation information;

        DeviceAdder(BluetoothDevice dev, PhdInformation info, Context ctx)
        {
            context = ctx;
            device = dev;
            information = info;
        }

        @Override
        public void run() {
            // A device reported again by a later scan pass matches here, and run returns without
            // changing the list.
            for (PhdInformation existing_dev : devices)
            {
                if (existing_dev.getDeviceName().equals(information.getDeviceName()))
                    return;
            }
            devices.add(information);
            // A fresh adapter is built with the current manager and replaces the one from
            // setupRecyclerView. The posted run executes after onServiceConnected has finished, so
            // recyclerView is already set.
            adapter = new DeviceListAdapter(FindAndConnectToBtDevices.this.context, activity, devices, manager);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

}
