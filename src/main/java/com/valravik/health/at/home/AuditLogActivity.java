/*
 * Shows an in-memory audit log, newest line first, and colors each line by its text. Lines arrive
 * as local broadcasts whose action and string extra are both named by logAction. The receiver
 * prepends each line to the static entries list under entriesLock and stamps lastUpdateTime.
 * Because the list is static it outlives each activity instance; isVisible is true from onCreate
 * until onDestroy. A menu item clears the list.
 */
package com.valravik.health.at.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

public class AuditLogActivity extends AppCompatActivity {

    private static String logTag = AuditLogActivity.class.getName();
    private Context context;
    /**
     * Shared by every instance; index 0 is the newest line. Each write in this class holds
     * entriesLock.
     */
    public static ArrayList<String> entries = new ArrayList<>();
    public static long lastUpdateTime = 0L;

    static boolean isVisible = false;
    private Toolbar toolbar;
    private LogLineAdapter adapter;
    private ListView listView;

    public static String logAction = "audLog";
    public static final Object entriesLock = new Object();

    private BroadcastReceiver logReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra key is the same string as the action, and a broadcast without it is
            // ignored.
            String logLine = intent.getStringExtra(logAction);
            if (logLine != null) {
                synchronized (entriesLock) {
                    entries.add(0, logLine);
                    lastUpdateTime = System.currentTimeMillis();
                }

                // Binding a new adapter over the same list makes the ListView redraw with the new
                // line at the top.
                adapter = new LogLineAdapter(context, android.R.layout.simple_list_item_1, entries);
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        }
    };

    class LogLineAdapter extends ArrayAdapter<String> {
        LogLineAdapter(Context context, int layoutId, List<String> logLines) {
            super(context, layoutId, logLines);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            TextView view = (TextView) row;
            int color = Color.rgb(50,50, 20);   // default
            String line =  view.getText().toString();
            // The checks run in order and the first match wins. For example, "MSMT x" is orange,
            // "MSMTs accepted" is green because the "accepted" test comes first, and "MSMTs
            // rejected" is red. "MSMTs " never matches the first test because its fifth character
            // is not a space.
            if (line.startsWith("MSMT ")) {
               color = Color.rgb(255,110,0);
            } else if (line.contains("accepted")) {
               color = Color.rgb(0,170, 100);
            } else if(line.startsWith("MSMTs ")) {
               color = Color.rgb(255,0,0);
            }
            view.setTextColor(color);
            return row;
        }
    }

    private void setupToolbar() {
        // Set a Toolbar to replace the ActionBar.
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle("Audit Log");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auditlog);
        context = this;

        // register local broadcast receiver for logging updates
        IntentFilter intFilt = new IntentFilter();
        intFilt.addAction(logAction);
        LocalBroadcastManager.getInstance(this).registerReceiver(logReceiver, intFilt);

        listView = (ListView)findViewById(R.id.auditlog_list);

        // Set before the adapter is bound, and cleared only in onDestroy.
        isVisible = true;
        adapter = new LogLineAdapter(this, android.R.layout.simple_list_item_1, entries);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        setupToolbar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater=getMenuInflater();
        inflater.inflate(R.menu.auditlog_menu,menu);
        // Only the appcompat MenuBuilder can show icons for overflow items; other menu types keep
        // their default look.
        if(menu instanceof MenuBuilder) {
            ((MenuBuilder)menu).setOptionalIconsVisible(true);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        isVisible = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.clear_auditlog) {
            // Clearing takes the same lock as the receiver's writes. The list object itself is
            // kept, so the new adapter still reads from it.
            synchronized (entriesLock) {
                entries.clear();
            }
            adapter = new LogLineAdapter(context, android.R.layout.simple_list_item_1, entries);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
           }
        else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

}
