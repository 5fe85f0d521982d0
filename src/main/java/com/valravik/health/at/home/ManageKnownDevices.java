/*
 * Lists the devices PhdManager already knows, fetched once in onCreate, and lets the list act on
 * them by position. The list appears only after BaseManager is bound, because the adapter is given
 * the service. removeDevice also needs that binding, while deleteDevice does not. Both removal
 * paths hand the same devices object back to the adapter and redraw; no new list is fetched after
 * a removal.
 */
package com.valravik.health.at.home;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valravik.manager.PhdInformation;
import com.valravik.manager.PhdManager;

import java.util.List;

public class ManageKnownDevices extends AppCompatActivity {

    private final static String TAG = ManageKnownDevices.class.getName();
    /**
     * Filled from PhdManager.getKnownDevices in onCreate and indexed by the position passed to
     * removeDevice and deleteDevice.
     */
    private List<PhdInformation> devices;
    private DeviceListAdapter adapter;
    private Context context;
    private final ManageKnownDevices activity = this;
    private BaseManager manager = null;

    ServiceConnection connection = new ServiceConnection()
    {

        public void onServiceConnected(final ComponentName className, final IBinder service)
        {
            BaseManager.LocalBinder binder = (BaseManager.LocalBinder)service;
            manager =  binder.getService();
            setupRecyclerView();
        }

        public void onServiceDisconnected(final ComponentName className)
        {
            manager =  null;
        }
    };

    private void bindToService()
    {
        Intent bindIntent = new Intent(this, BaseManager.class);
        bindService(bindIntent, connection, BIND_AUTO_CREATE);
    }

    private void setupRecyclerView() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.btle_devs_recycler_view);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new DeviceListAdapter(context, activity, devices, manager);
        recyclerView.setAdapter(adapter);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(R.string.known_bt_devices);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * Does nothing while the service is unbound. An HDP entry is handed to the service's manager
     * to connect and the screen closes; any other transport is removed from PhdManager and the
     * list redrawn.
     */
    public void removeDevice(int id)
    {
        if (manager != null) {
            // HDP devices are connected instead of removed
            if (devices.get(id).getTransportType() == PhdInformation.TransportType.HDP) {
                manager.getManager().connectHdp(devices.get(id));
                finish();
            } else {
                PhdManager.removeDevice(devices.get(id));
                adapter.setDevices(devices);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Unlike removeDevice, this needs no bound service and removes any transport type, HDP
     * included. An id outside the list makes get throw IndexOutOfBoundsException.
     */
    public void deleteDevice(int id)
    {
        PhdManager.removeDevice(devices.get(id));
        adapter.setDevices(devices);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding starts before the layout and list exist; the connection callback runs on the
        // main thread after onCreate returns, so setupRecyclerView finds both.
        bindToService();
        setContentView(R.layout.manage_paired);
        // The activity itself serves as context here, where the search screen uses the application
        // context.
        context = this;
        setupToolbar();
        devices = PhdManager.getKnownDevices();
    }

    @Override
    public void onDestroy() {
        unbindService(connection);
        super.onDestroy();
    }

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
}
