/*
 * Runs the main screen of a gateway that gathers health-device measurements for one selected
 * patient and uploads them over FHIR and PCD-01. onCreate builds the toolbar, drawer and both
 * lists, then starts and binds the BaseManager service once a patient exists; the bound service
 * supplies the settings, translator, duplicate filter and APS thread that later actions use.
 * Device, scan, upload and APS status arrive as local broadcasts, and one receiver turns them into
 * indicator changes, connection bookkeeping, upload completion and dialogs. Uploads run on worker
 * threads that answer with "pcd01" and "fhir" broadcasts, and the done flags and pending counters
 * decide when upload mode ends.
 */
package com.valravik.health.at.home;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.SearchManager;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.valravik.manager.ConnectionListener;
import com.valravik.manager.PhdDiscoveryListener;
import com.valravik.manager.PhdInformation;
import com.valravik.manager.PhdManager;

import app.agent.image.Nexus;

import java.net.NetworkInterface;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class HealthAtHome extends AppCompatActivity {

    /**
     * Tag given to every AppLog and Log call here; it is the fully qualified class name.
     */
    private static final String logTag = HealthAtHome.class.getName();

    /** Name of the APS command action. */
    public static String apsCommandAction = "APS command";
    /** Name of the APS message action. */
    public static String apsMessageAction = "APS message";
    /** Name of the APS reset action. */
    public static String apsResetAction = "APS reset";
    /*package*/ static final Object dataLock = new Object();
    /**
     * Static, so the list outlives a recreated activity; a result for request 44 refills it from
     * ConfigStore, and the patient adapter filters it while searching.
     */
    public static ArrayList<Contact> patients = new ArrayList<>();
    /**
     * Static list shared with MeasurementAdapter. Code here iterates or removes entries under
     * ConnectionBatch.lock and refreshes the adapter under dataLock; stopServices clears it, so
     * unsent batches are dropped on exit.
     */
    public static ArrayList<ConnectionBatch> measurements = new ArrayList<>();
    /**
     * Static so that a recreated activity does not start the service again; it becomes true only
     * when the start call returns a component name, and stopServices sets it back to false.
     */
    protected static boolean serviceStarted = false;
    /**
     * The dialog most recently built by showDialog; every button handler sets it back to null, and
     * onSaveInstanceState dismisses it while a dialog is pending.
     */
    AlertDialog alertDialog = null;
    /**
     * Set to the activity itself in onCreate before any setup method runs; the APP_RESTART message
     * and other callers rely on it being this activity.
     */
    private Context appContext;
    /**
     * Built by startBluetoothService and reused by bindService and by stopService in stopServices;
     * it stays null until a patient has been chosen.
     */
    private Intent bindIntent = null;

    /**
     * Flipped only by serviceConnection callbacks; most menu and drawer actions refuse to run with
     * a "select a patient" toast while it is false.
     */
    private boolean serviceBound = false;
    /**
     * Obtained from the binder in onServiceConnected and null until the first bind completes;
     * callers check it, or check serviceBound, before use.
     */
    private BaseManager manager = null;
    /**
     * True while the patient search is expanded; saved under "SO" so onPrepareOptionsMenu can
     * expand the search again after recreation.
     */
    private boolean searchOpen = false;
    private Toolbar searchToolbar;
    private DrawerLayout drawerLayout;
    private SearchView searchView;
    private MenuItem uploadMenuItem;
    /**
     * Query restored from the bundle under "ST"; expandSearch submits it again once the search
     * view exists.
     */
    private String searchQuery;
    private MenuItem searchMenuItem;
    private ActionBarDrawerToggle drawerToggle;
    private RecyclerView measurementRecyclerView;
    private MeasurementAdapter measurementAdapter;
    private RecyclerView patientRecyclerView;
    private FamilyListAdapter patientAdapter;
    private TextView titleText = null;
    private TextView connectIndicator = null;
    private TextView discoveryIndicator = null;
    private TextView scanIndicator = null;
    private TextView restIndicator = null;
    private TextView discoveryIndicatorOff = null;
    private TextView scanIndicatorOff = null;
    private TextView restIndicatorOff = null;
    private TextView audioIndicator = null;
    /**
     * Fast blink used on the upload button and on the connect indicator while connected; built in
     * onCreate.
     */
    private AlphaAnimation blinkAnimation;
    /**
     * Slower pulse used on the scan, discovery, rest and audio indicators.
     */
    private AlphaAnimation fadeAnimation;
    /**
     * Null until onCreateOptionsMenu runs; the title click and the APS "changed" messages need it.
     */
    private Menu optionsMenu;
    private Button helpButton = null;
    private HelpDialog helpView = null;
    private boolean helpShown = false;
    /**
     * This flag and the dialog fields after it describe the one dialog that should be on screen,
     * so onSaveInstanceState can store them and onCreate can show the same dialog again.
     */
    private boolean dialogPending = false;
    private String dialogTitle = "";
    private String dialogMessage = "";
    private String dialogPositiveText = "";
    private String dialogNegativeText = "";
    /**
     * Button layout chosen in showDialog: 0 is exit confirmation, 1 is delete confirmation, 2 the
     * about box, 3 a PCD-01 error, 4 a FHIR error and 5 an error sent by broadcast.
     */
    private int dialogType = 0;
    /**
     * Mirrors the last uploadMode applied by updateUploadState; saved under "US" and replayed when
     * the menu is rebuilt.
     */
    private boolean uploadEnabled = false;

    /**
     * Addresses from CONNECTED broadcasts, removed one occurrence per DISCONNECTED; an address
     * added twice needs two disconnects before the list is empty. Patient search and measurement
     * deletion need it empty.
     */
    private ArrayList<String> connectedDevices = new ArrayList<>();

    /**
     * Set by a CONNECTING broadcast; onStart uses it to show the indicator without blinking.
     */
    private boolean connecting = false;
    /**
     * True from the first CONNECTED until the last device disconnects; it gates the filter, dump
     * and auto-delete toggles.
     */
    private boolean connected = false;
    /**
     * True from the start of an upload until both routes report done, or until there is nothing to
     * send; while true the upload-related toggles are refused.
     */
    private boolean uploading = false;
    /**
     * Set when the drawer opens the system Bluetooth settings so that onStart stops the scan on
     * return.
     */
    private boolean resumeAfterSettings = false;

    /**
     * A done flag is true when its route has nothing outstanding; uploadMeasurements sets it from
     * whether that route's list was empty, and the result broadcasts set it when the route's
     * pending count reaches zero.
     */
    private final AtomicBoolean fhirDone = new AtomicBoolean(false);
    private final AtomicBoolean pcdDone = new AtomicBoolean(false);
    /**
     * Count of upload threads started for the route that have not yet answered with success; the
     * completion step resets both counters to zero.
     */
    private final AtomicInteger fhirPending = new AtomicInteger(0);
    private final AtomicInteger pcdPending = new AtomicInteger(0);

    /**
     * Returns the Wi-Fi hardware address for the about box. On API 23 and later it reads the
     * "wlan0" network interface; below that it asks WifiManager and returns "None" when that
     * service is missing.
     */
    public static String getWifiMacAddress(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            try {
                List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface iface : interfaces) {
                    // Only the interface named wlan0 is used; when no interface has that name the
                    // loop ends and the fixed fallback is returned.
                    if (iface.getName().equalsIgnoreCase("wlan0")) {
                        byte[] macBytes = iface.getHardwareAddress();
                        // An interface without a readable hardware address yields an empty string
                        // rather than the fallback.
                        if (macBytes == null) {
                            return "";
                        }
                        StringBuilder result = new StringBuilder();
                        for (byte aB : macBytes) {
                            // Each byte becomes two uppercase hex digits plus a colon, with
                            // negative bytes shown unsigned; the bytes 0x0A and -1 give "0A:FF:"
                            // before the trailing colon is cut.
                            result.append(String.format("%02X:", aB));
                        }
                        // The length check covers an empty address array, for which nothing was
                        // appended and the empty string is returned.
                        if (result.length() > 0) {
                            result.deleteCharAt(result.length() - 1);
                        }
                        return result.toString();
                    }
                }
            } catch (Exception ex) {
                AppLog.logMessage(logTag, context, "e", "HH2: Getting network information threw an exception " + ex.getMessage());
            }
            // Reached when no wlan0 interface exists or the lookup threw.
            return "02:00:00:00:00:00";
        } else {
            WifiManager wifiMan = (WifiManager) context.getApplicationContext().getSystemService(WIFI_SERVICE);
            String macAddress = "None";
            if (wifiMan != null) {
                WifiInfo wifiInf = wifiMan.getConnectionInfo();
                if (wifiInf != null) macAddress = wifiInf.getMacAddress();
            }
            return macAddress;
        }
    }

    /**
     * Deletes every batch whose config equals the given patient. The iterator's remove is used so
     * the list can shrink during the walk without a ConcurrentModificationException, and the lock
     * keeps other users of ConnectionBatch.lock out meanwhile.
     */
    private void removeMeasurementsFor(List<ConnectionBatch> measurementList, Contact currentPatient) {
        synchronized (ConnectionBatch.lock) {
            Iterator<ConnectionBatch> entries = measurementList.iterator();
            while (entries.hasNext()) {
                ConnectionBatch entry = entries.next();
                if (entry.getConfig().equals(currentPatient)) {
                    entries.remove();
                }
            }
        }
    }

    /**
     * Counts batches still to upload; a null patient counts batches for all patients. A batch is
     * skipped as sent only when its count is 2 and its limit is 5, and it is also skipped when it
     * has no groups under the current plottable setting. Example: batches marked (2,5), (0,3) with
     * groups, and (0,3) with no groups give 1.
     */
    private int countUnsentMeasurements(List<ConnectionBatch> measurementList, Contact currentPatient) {
        int count = 0;
        synchronized (ConnectionBatch.lock) {
            for (ConnectionBatch entry : measurementList) {
                // Null matches every entry, which is how the exit paths count unsent data across
                // all patients.
                if (currentPatient == null || entry.getConfig().equals(currentPatient)) {

                    /* Skip entries already marked as sent */
                    if ((entry.getCount() == 2) && (entry.getLimit() == 5)) {
                        continue;
                    }

                    /* Skip if there are no measurements */
                    if (entry.getGroups(ConfigStore.plottable).isEmpty()) {
                        continue;
                    }

                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Returns true when overlays may already be drawn or the device is below API 23. Otherwise it
     * opens the system overlay-permission screen with requestNumber as the request code and
     * returns false, and onActivityResult finishes the change for codes 41 and 45.
     */
    @TargetApi(23)
    private boolean checkOverlayPermission(int requestNumber) {
        AppLog.logMessage(logTag, appContext, "d", "HH2: Checking for permission to allow Alert popups");
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            try {
                startActivityForResult(permissionIntent, requestNumber);
            } catch (ActivityNotFoundException ex) {
                AppLog.logMessage(logTag, appContext, "e", "HH2: " + ex.getMessage());
            }
            return false;
        }
        return true;
    }
    
    /**
     * Builds and shows a non-cancelable dialog whose message is rendered as HTML in a WebView, so
     * "<p>" in messages starts a new paragraph. Buttons depend on what: 0 gives exit and cancel, 1
     * gives delete and close, 2 to 5 give a single dismiss button, and any other value gives no
     * buttons.
     */
    private void showDialog(String title, String message, String positiveButton, String negativeButton, int what) {

        LayoutInflater li = getLayoutInflater();
        View view = li.inflate(R.layout.dialog_handler, null);
        WebView info = view.findViewById(R.id.info_message);
        info.loadDataWithBaseURL(null, message, "text/html", "utf-8", null);
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(appContext);
        mBuilder.setTitle(title);
        mBuilder.setCancelable(false);
        mBuilder.setView(view);

        if (what == 0) {
            mBuilder.setPositiveButton(positiveButton, this::onExitConfirmed);
            mBuilder.setNegativeButton(negativeButton, this::onCancelDialog);
        } else if ((what == 2) || (what == 3) || (what == 5) || (what == 4)) {
            mBuilder.setPositiveButton(positiveButton, this::onDismissDialog);
        } else if (what == 1) {
            mBuilder.setPositiveButton(positiveButton, this::onClearPatientMeasurements);
            mBuilder.setNegativeButton(negativeButton, this::onCloseDialog);
        }

        final AlertDialog createdDialog = mBuilder.create();
        // Kept so onSaveInstanceState can dismiss it before the activity is torn down.
        alertDialog = createdDialog;
        // Button colours are set in the show listener because the dialog's buttons exist only once
        // it has been shown.
        createdDialog.setOnShowListener(dialog -> {
            createdDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
            createdDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
        });

        // If show throws, the dialog is dismissed and forgotten; dialogPending keeps whatever the
        // caller set.
        try {
            createdDialog.show();
        } catch (Exception ex) {
            AppLog.logMessage(logTag, appContext, "i", "HH2: Dialog box dismissed");
            createdDialog.dismiss();
            alertDialog = null;
        }
    }

    private void setupMeasurementList() {
        measurementRecyclerView = findViewById(R.id.msmt_recycler_view);
        measurementRecyclerView.setHasFixedSize(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        measurementRecyclerView.setLayoutManager(layoutManager);
        // The adapter wraps the static measurements list directly, so any change to that list must
        // be followed by notifyDataSetChanged on the adapter.
        measurementAdapter = new MeasurementAdapter(measurements, appContext);
        measurementRecyclerView.setAdapter(measurementAdapter);
    }

    /** Creates no context menu for the navigation view. */
    View.OnCreateContextMenuListener contextMenuListener = (menu, v, menuInfo) -> {};

    /**
     * Called again after every change of discovery mode so the drawer matches it. The "discover
     * supported devices" item is visible only in user find-and-connect mode, meaning no data
     * handler and POPUP_DISCOVERY. searchToolbar must already be set, which is why onCreate runs
     * setupToolbar first.
     */
    private void setupNavigation() {
        drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(navigationListener);
        navigationView.setOnCreateContextMenuListener(contextMenuListener);
        Menu menu = navigationView.getMenu();
        menu.findItem(R.id.nav_discover_supported_devices).setVisible((PhdManager.getDataHandler() == null) &&
                (PhdManager.getDataListener() == PhdDiscoveryListener.DiscoveryMode.POPUP_DISCOVERY));

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, searchToolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        // syncState makes the drawer icon match whether the drawer is open now.
        drawerToggle.syncState();
    }

    /**
     * Starts the manager service unless it is already running.
     */
    private void startBluetoothService() {

        // The intent is rebuilt on every call, even when the service already runs, so a later
        // bindService always has one.
        bindIntent = new Intent(appContext, BaseManager.class);
        if (!serviceStarted) {

            // From API 26 a background start must be a foreground-service start; either call
            // counts as success only when it returns a component name.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                if (startForegroundService(bindIntent) != null) serviceStarted = true;
            } else {
                if (startService(bindIntent) != null) serviceStarted = true;
            }
        }

    }

    /**
     * The list stays hidden until the search action expands; it is rebuilt after the patient
     * editor returns so the adapter sees the reloaded patients.
     */
    private void setupPatientList(){

        patientRecyclerView = findViewById(R.id.card_recycler_view);
        patientRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        patientRecyclerView.setLayoutManager(layoutManager);
        patientAdapter = new FamilyListAdapter(patients, patientSelectListener);
        patientRecyclerView.setVisibility(View.GONE);
        patientRecyclerView.setAdapter(patientAdapter);
    }

    private void setupToolbar() {

        searchToolbar = findViewById(R.id.toolbar_search_id);
        // Shows the current patient's name, or an italic prompt while no patient is chosen.
        String title  = Contact.instance == null ? "Search for Patient->" : Contact.instance.getDisplayName();
        titleText     = findViewById(R.id.toolbar_title);
        titleText.setText(title);
        if (title.contains("Search for")) {
            titleText.setTypeface(null, Typeface.ITALIC);
        }
        // Tapping the title opens the search action through the options menu, so the same
        // connection check applies.
        titleText.setOnClickListener(this::onSearchTitleClick);
        // The toolbar's own title is emptied because the custom title view carries the text.
        searchToolbar.setTitle("");
        setSupportActionBar(searchToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * Negative button of the delete confirmation: clears the pending flag so the dialog is not
     * shown again after recreation.
     */
    private void onCloseDialog(DialogInterface dialog, int whitchButton) {
        dialogPending = false;
        dialog.dismiss();
        alertDialog = null;
    }

    /**
     * Positive button of the exit confirmation: closes the dialog, stops the service and finishes
     * the activity; stopServices also clears every stored measurement.
     */
    private void onExitConfirmed(DialogInterface dialog, int whitchButton) {
        dialogPending = false;
        dialog.dismiss();
        alertDialog = null;
        stopServices();
        finish();
    }

    /**
     * Negative button of the exit confirmation; it leaves the application running.
     */
    private void onCancelDialog(DialogInterface dialog, int whitchButton) {
        dialogPending = false;
        dialog.dismiss();
        alertDialog = null;
    }

    /**
     * Single button of the about, error and upload-problem dialogs.
     */
    private void onDismissDialog(DialogInterface dialog, int whitchButton) {
        dialogPending = false;
        dialog.dismiss();
        alertDialog = null;
    }

    /**
     * Positive button of the delete confirmation: removes the current patient's batches, turns the
     * upload button off and refreshes the list under dataLock.
     */
    private void onClearPatientMeasurements(DialogInterface dialog, int whitchButton) {
        dialogPending = false;
        removeMeasurementsFor(measurements, Contact.instance);
        updateUploadState(false, false);
        synchronized (dataLock) {
            AppLog.logMessage(logTag, appContext, "d", "Clear measurements for patient notify data set changed");
            measurementAdapter.notifyDataSetChanged();
        }
        dialog.dismiss();
        alertDialog = null;
    }

    private void onSearchTitleClick(View view) {
        // Needs optionsMenu, so it works only after onCreateOptionsMenu; the action goes through
        // onOptionsItemSelected, which refuses while a device is connected.
        this.optionsMenu.performIdentifierAction(R.id.search, 0);
    }

    private void onUploadClicked(View view) {
        // The button is shown blinking before the upload starts; if nothing is unsent,
        // updateUploadState turns it off and uploadMeasurements then finds both lists empty.
        updateUploadState(true, true);
        this.uploading = true;
        uploadMeasurements();
    }

    private void restartAps() {
        // Runs on a worker thread started by the APS menu toggle, since establishing the APS is a
        // blocking call on the service's APS thread.
        manager.getApsThread().establishAps();
    }

    /**
     * Posted after onPrepareOptionsMenu while searchOpen is true; it reopens the search and
     * submits the saved query so the filtered list comes back. Both views come from
     * onCreateOptionsMenu.
     */
    private void expandSearch() {
        this.searchMenuItem.expandActionView();
        this.searchView.setQuery(searchQuery, true);
    }

    private void onHelpClicked(View view) {
        AppLog.logMessage(logTag, appContext, "i", "HH2: Help button clicked");
        // The help dialog is kept in helpView so onSaveInstanceState can record whether it is
        // showing and onCreate can recreate it.
        helpView = new HelpDialog(appContext, "file:///android_asset/layout_help.html", R.string.help_title);
    }

    /**
     * This method updates the upload button state (active or not active). When upload button is
     * active it is possible to upload collected measurements according to selected configuration.
     *
     * @param uploadMode sets the state of an upload button
     * @param animateMode sets whether the upload button blinks
     */

    private void updateUploadState(boolean uploadMode, boolean animateMode) {
        /* Reset upload mode when there are no measurements to upload */
        if (uploadMode && (countUnsentMeasurements(measurements, Contact.instance) == 0)) {
            // An upload request with nothing unsent is downgraded to an idle, disabled button.
            // Example: uploadMode true with 0 unsent batches leaves the button disabled, not
            // blinking, and uploading false.
            AppLog.logMessage(logTag, appContext, "i", "HH2: No measurements to send; changing upload state to false");
            this.uploading = false;
            uploadMode = false;
            animateMode = false;
        }
        AppLog.logMessage(logTag, appContext, "i", "HH2: Upload icon status is " + uploadMode + " Animate status is "+ animateMode);
        // Needs uploadMenuItem from onCreateOptionsMenu. The custom action view receives the
        // clicks, so it is enabled or disabled together with the menu item.
        View view = uploadMenuItem.getActionView();
        view.setEnabled(uploadMode);
        uploadMenuItem.setEnabled(uploadMode);
        uploadEnabled = uploadMode;
        ImageView imageView = view.findViewById(R.id.upload_image);
        // The white icon and the visible text label mark an enabled button; disabled shows the
        // black icon with the label hidden.
        imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), uploadMode ? R.drawable.ic_cloud_upload_white_24px: R.drawable.ic_cloud_upload_black_24px, null));
        TextView textView = view.findViewById(R.id.upload_text);
        textView.setVisibility(uploadMode ? View.VISIBLE : View.INVISIBLE);
        // A blinking button marks an upload in progress; any other call clears the animation.
        if (animateMode) {
            view.setAnimation(blinkAnimation);
        }
        if (!animateMode) {
            view.clearAnimation();
        }
    }

    private void setupHelpButton() {
        helpButton = findViewById(R.id.app_help_button);
        helpButton.setOnClickListener(this::onHelpClicked);
    }

    private void setMenuItemChecked(Menu optionsMenu, int id, boolean setState) {
        // Check state is drawn as a checkbox icon rather than through the checkable flag, so each
        // toggle must call invalidateOptionsMenu or this method to refresh it.
        optionsMenu.findItem(id).setIcon(ContextCompat.getDrawable(appContext, setState ? R.drawable.ic_baseline_check_box_24px: R.drawable.ic_baseline_check_box_outline_blank_24px));
    }

    /**
     * This method tries to upload patient measurements to the selected upload places depending on
     * the configuration stored in options. Measurements are uploaded if they were not sent earlier
     * to the selected place.
     */

    private  void uploadMeasurements() {
        // With both routes off the button stays enabled, but uploading is cleared because no
        // thread will report back.
        if (!ConfigStore.sendPcd01 && !ConfigStore.sendFhir) {
            updateUploadState(true, false);
            this.uploading = false;
            Toast.makeText(appContext, "Both FHIR and PCD-01 are off! No place to upload to!", Toast.LENGTH_LONG).show();
        } else if (manager != null) {
            try {
                List<ConnectionBatch> pcd01list = new ArrayList<>();
                List<ConnectionBatch> fhirlist = new ArrayList<>();
                ConnectionBatch data;
                // Walks the list from the end under ConnectionBatch.lock and keeps the current
                // patient's batches that have groups. A batch goes to PCD-01 when its count is 0
                // and to FHIR when its limit is 3. When a route is off, its batches are marked
                // instead (count 2, limit 5), which countUnsentMeasurements reads as sent once
                // both marks are set.
                synchronized (ConnectionBatch.lock) {
                    for (int row = measurements.size() - 1; row >= 0; --row) {
                        data = measurements.get(row);
                        if (data.getConfig().equals(Contact.instance)) {

                            if (!data.getGroups(ConfigStore.plottable).isEmpty()) {
                                if (ConfigStore.sendPcd01) {
                                    if (data.getCount()==0) {
                                        pcd01list.add(data);
                                    }
                                } else {
                                    pcdDone.lazySet(true);
                                    data.setCount(2);
                                }
                                if (ConfigStore.sendFhir) {
                                    if (data.getLimit() == 3) {
                                        fhirlist.add(data);
                                    }
                                } else {
                                    fhirDone.lazySet(true);
                                    data.setLimit(5);
                                }
                            }
                        }
                    }
                    // These overwrite the flags set inside the loop: a route counts as done
                    // exactly when it has nothing to send, and a disabled route always has an
                    // empty list.
                    fhirDone.lazySet(fhirlist.isEmpty());
                    pcdDone.lazySet(pcd01list.isEmpty());
                }
                // Each thread started clears the route's done flag and raises its pending count;
                // the worker's "fhir" or "pcd01" broadcast lowers the count again and ends the
                // upload once both routes are done.
                if (ConfigStore.sendFhir && !fhirlist.isEmpty()) {
                    fhirDone.lazySet(false);
                    fhirPending.getAndIncrement();
                    // FHIR uploads need the bound service's duplicate filter, settings and
                    // translator, so this branch needs manager to be set.
                    new Thread(new FhirUploader(
                            fhirlist, this.manager.getDuplicateFilter(), manager.getSettings(), manager.getTranslator(), appContext)).start();
                }
                if (ConfigStore.sendPcd01 && !pcd01list.isEmpty()) {
                    pcdDone.lazySet(false);
                    pcdPending.getAndIncrement();
                    new Thread(new PcdSendTask(pcd01list, manager.getSettings(), appContext)).start();
                }
                // With neither list to send, no upload thread reports back, so the upload ends here.
                if (pcd01list.isEmpty() && fhirlist.isEmpty()) {
                    // The button stays enabled only if unsent batches remain for the current
                    // patient after marking.
                    updateUploadState(countUnsentMeasurements(measurements, Contact.instance) != 0, false);
                    this.uploading = false;
                }
            } catch (InvalidParameterException ex) {
                // The exception's message goes to the user and the upload button is turned off.
                Toast.makeText(appContext, ex.getMessage(), Toast.LENGTH_LONG).show();
                updateUploadState(false, false);
            }
        } else {
            // Reached when the service has not been bound, so there is no manager to take settings
            // from.
            AppLog.logMessage(logTag, appContext, "e", "H2H: For some reason the PHG service has become unbounded. Permission issue?");
            Toast.makeText(appContext, "For some reason the PHG service has become unbounded. Permission issue?", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles the results of the patient editor (44) and of the overlay-permission screen (41 and
     * 45).
     */
    @TargetApi(23)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 44) {
            AppLog.logMessage(logTag, appContext, "d", "HH2: Update Patients called");
            // The static list is refilled in place and the list view rebuilt, so the patient
            // adapter works on the new contents.
            patients.clear();
            patients.addAll(ConfigStore.getPatients());
            setupPatientList();
        } else if (requestCode == 45 || requestCode == 41) {
            // Without overlay permission the discovery mode is left unchanged and the user is told
            // that connection is automatic.
            if (!Settings.canDrawOverlays(appContext)) {
                AppLog.logMessage(logTag, appContext, "d", "HH2: Permission for confirm connects given not given");
                Toast.makeText(appContext, "Permission not given. Discovered devices cannot be sent to the application. Device connection is set to automatic.", Toast.LENGTH_LONG).show();
            } else {
                AppLog.logMessage(logTag, appContext, "d", "HH2: Permission for confirm connects given.");
                // For 41 this applies confirm mode, with the handler set and POPUP_DISCOVERY. For
                // 45 the handler is cleared again, which leaves a null handler with
                // POPUP_DISCOVERY; onCreateOptionsMenu shows that as user find-and-connect.
                PhdManager.setDataHandler(discoveryListener);
                PhdManager.setDataListener(PhdDiscoveryListener.DiscoveryMode.POPUP_DISCOVERY);
                if (requestCode != 41) {
                    PhdManager.setDataHandler(null);
                }
                // The menu radio icons and the drawer item both depend on the new mode, so both
                // are rebuilt.
                invalidateOptionsMenu();
                setupNavigation();
            }
        }
    }

    /** {@inheritDoc}
     * Notify the user with a dialog if there still are unsent measurements */
    @Override
    public void onBackPressed() {
        // super is not called, so Back never closes the activity directly; it always asks through
        // an exit dialog. Unsent batches are counted across all patients, and the dialog fields
        // are stored so the prompt can be shown again after recreation.
        AppLog.logMessage(logTag, appContext, "d", "HH2: Android 'onBackPressed called");
        int measurementCount = countUnsentMeasurements(measurements, null);
        dialogPending = true;
        if (measurementCount > 0) {
            dialogType = 0;
            dialogTitle = "There are still unsent measurements!";
            dialogMessage = "You are asking to exit the application and there are still unsent measurements. These measurements will be deleted upon exit.";
            dialogPositiveText = "Exit Anyways";
            dialogNegativeText = "Cancel exit";
            showDialog("There are still unsent measurements!", "You are asking to exit the application and there are still unsent measurements. These measurements will be deleted upon exit.", "Exit Anyways", "Cancel exit", 0);
        } else {
            dialogType = 0;
            dialogTitle = "Confirming Application Exit";
            dialogMessage = "Press 'Exit' to confirm exit. Press cancel to continue using the application.";
            dialogPositiveText = "Exit";
            dialogNegativeText = "Cancel exit";
            showDialog("Confirming Application Exit", "Press 'Exit' to confirm exit. Press cancel to continue using the application.", "Exit", "Cancel exit", 0);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The drawer toggle has to learn about configuration changes to keep its icon in step.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * This method loads the main activity and initialise GUI, settings, configuration and starts
     * service for interaction with connecting devices.
     *
     * @param savedInstanceState if set, contains instance that can be used to restore settings
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Vector drawables from resources must be enabled before super.onCreate inflates any view
        // that uses them.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cpa_layout);
        connectIndicator = findViewById(R.id.connect_indicator);
        discoveryIndicator = findViewById(R.id.discovery_indicator);
        scanIndicator = findViewById(R.id.scan_indicator);
        restIndicator = findViewById(R.id.rest_indicator);
        discoveryIndicatorOff = findViewById(R.id.discovery_indicator_off);
        scanIndicatorOff = findViewById(R.id.scan_indicator_off);
        restIndicatorOff = findViewById(R.id.rest_indicator_off);
        audioIndicator = findViewById(R.id.audio_indicator);
        /* Background colours of the 'off' indicators */
        discoveryIndicatorOff.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_med_circle_orange_24px, null));
        scanIndicatorOff.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_med_circle_blue_24px, null));
        restIndicatorOff.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_med_circle_red_24px, null));
        /* Background colours of the active indicators */
        discoveryIndicator.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_small_circle_orange_24px, null));
        scanIndicator.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_small_circle_blue_24px, null));
        restIndicator.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_small_circle_red_24px, null));
        audioIndicator.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_med_circle_red_24px, null));
        connectIndicator.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_circle_pale_green_24px, null));

        // Active indicators stay hidden until scan, audio or connection broadcasts arrive; the
        // connect indicator keeps its layout visibility.
        discoveryIndicator.setVisibility(View.INVISIBLE);
        scanIndicator.setVisibility(View.INVISIBLE);
        restIndicator.setVisibility(View.INVISIBLE);
        audioIndicator.setVisibility(View.INVISIBLE);
        // Assigned before the setup calls below, which log and build adapters with it.
        appContext = this;

        // On a fresh launch the discovery mode defaults to confirm (handler set, POPUP_DISCOVERY).
        // An upload route stays on only if its config exists; for example sendFhir true with no
        // current FHIR config becomes false.
        if (savedInstanceState == null) {
            PhdManager.setDataHandler(discoveryListener);
            PhdManager.setDataListener(PhdDiscoveryListener.DiscoveryMode.POPUP_DISCOVERY);
            ConfigStore.sendPcd01 = ConfigStore.sendPcd01 && (ConfigStore.getCurrentSoapConfig() != null);
            ConfigStore.sendFhir = ConfigStore.sendFhir && (ConfigStore.getCurrentFhirConfig() != null);
        }

        // Order matters: setupNavigation builds the drawer toggle around searchToolbar, which
        // setupToolbar creates.
        setupToolbar();
        setupNavigation();
        setupMeasurementList();
        setupPatientList();

        if (savedInstanceState != null) {

            // The keys match those written in onSaveInstanceState, so the dialog, upload,
            // connection and search state come back as they were.
            dialogPending = savedInstanceState.getBoolean("DD");
            dialogType = savedInstanceState.getInt("DF");
            dialogTitle = savedInstanceState.getString("DT");
            dialogMessage = savedInstanceState.getString("DI");
            dialogPositiveText = savedInstanceState.getString("DK");
            dialogNegativeText = savedInstanceState.getString("DC");
            uploadEnabled = savedInstanceState.getBoolean("US");
            pcdDone.lazySet(savedInstanceState.getBoolean("PD"));
            fhirDone.lazySet(savedInstanceState.getBoolean("FD"));
            connectedDevices = savedInstanceState.getStringArrayList("CON");
            connected = savedInstanceState.getBoolean("CNIC");
            connecting = savedInstanceState.getBoolean("CING");
            uploading = savedInstanceState.getBoolean("UPLOAD");
            // A measurement detail dialog that was open is reopened for the same row and dialog
            // type.
            if (savedInstanceState.getBoolean("MsmtDlg")) {
                measurementAdapter.setSelectedRow(savedInstanceState.getInt("MsmtPos"));
                measurementAdapter.restoreDialog(savedInstanceState.getInt("MsmtPos"), savedInstanceState.getInt("DlgWhat"));
            }
            searchOpen = savedInstanceState.getBoolean("SO");
            searchQuery = savedInstanceState.getString("ST");
            // With a patient already chosen the service is started if needed and bound again.
            // Flags 0 mean the bind does not create the service, so it follows
            // startBluetoothService.
            if (Contact.instance != null) {
                TextView connectText = findViewById(R.id.text_connect_status);
                connectText.setText(R.string.SecondInstruction);
                startBluetoothService();
                if (serviceStarted && !serviceBound) {
                    bindService(bindIntent, this.serviceConnection, 0);
                }
            }
            helpShown = savedInstanceState.getBoolean("HU");
            // Recreates the help dialog because onSaveInstanceState dismissed it.
            if (helpShown) {
                helpView = new HelpDialog(appContext, "file:///android_asset/layout_help.html", R.string.help_title);
            }
            // Shows again the dialog that was pending when the state was saved, using the restored
            // button layout.
            if (dialogPending) {
                showDialog(dialogTitle, dialogMessage, dialogPositiveText, dialogNegativeText, dialogType);
            }
        } else {
            // Scanning starts only on a fresh launch; a recreated activity relies on the scan
            // already running.
            PhdManager.startScanning();
            if (Contact.instance != null) {
                // A patient remembered from an earlier run turns on automatic upload.
                ConfigStore.autoUpload = true;
                TextView connectText = findViewById(R.id.text_connect_status);
                connectText.setText(R.string.SecondInstruction);
                startBluetoothService();
                if (serviceStarted && !serviceBound) {
                    bindService(bindIntent, this.serviceConnection, 0);
                }
            }
        }

        setupHelpButton();

        // Alpha goes 0 to 1 in 50 ms and back without end, so after a 20 ms delay one full blink
        // takes 100 ms.
        blinkAnimation = new AlphaAnimation(0.0f, 1.0f);
        blinkAnimation.setDuration(50);
        blinkAnimation.setStartOffset(20);
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        blinkAnimation.setRepeatCount(Animation.INFINITE);

        // Same pattern over 200 ms each way, giving a 400 ms pulse.
        fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeAnimation.setDuration(200);
        fadeAnimation.setStartOffset(20);
        fadeAnimation.setRepeatMode(Animation.REVERSE);
        fadeAnimation.setRepeatCount(Animation.INFINITE);

        /* Register for the local broadcasts handled by the receiver */
        IntentFilter filter = new IntentFilter();
        // For the toast, dialog, measurement and APS actions the receiver reads an extra whose key
        // equals the action name, not a value tied to the action.
        filter.addAction("EvntAct");
        filter.addAction("StateAct");
        filter.addAction("Scan");
        filter.addAction("Audio");
        filter.addAction("RxMsmt");
        filter.addAction("Show Toast Long");
        filter.addAction("Show Toast Short");
        filter.addAction("Show Dialog");
        filter.addAction("pcd01");
        filter.addAction("fhir");
        filter.addAction(apsCommandAction);
        filter.addAction(apsMessageAction);
        filter.addAction(apsResetAction);

        // Registered with LocalBroadcastManager, so only broadcasts sent inside this process
        // arrive; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
    }


    /**
     * Restricted-API lint is suppressed because MenuBuilder is used to show icons in the overflow
     * menu.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        AppLog.logMessage(logTag, appContext, "i", "HH2: main onCreateOptionsMenu called");
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Kept for the title click and for APS messages that change check icons later.
        optionsMenu = menu;
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        searchMenuItem = menu.findItem(R.id.search);
        searchMenuItem.setOnActionExpandListener(actionExpandListener);
        // The search view is the menu item's action view; its searchable info comes from this
        // activity's component through SearchManager.
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(queryListener);
        searchView.setIconified(true);
        View viewId = searchView.findViewById(R.id.search_src_text);
        viewId.setBackgroundResource(R.drawable.edit_border);
        uploadMenuItem = menu.findItem(R.id.upload_data);
        // Rebuilding the menu replays the upload state, so a recreated or invalidated menu shows
        // the same enabled and blinking state.
        updateUploadState(uploadEnabled, uploading);
        // The custom action view takes the touch, so upload clicks are handled here rather than in
        // onOptionsItemSelected.
        uploadMenuItem.getActionView().setOnClickListener(this::onUploadClicked);
        searchView.setQueryHint("Enter Patient name");

        PackageManager manager = appContext.getPackageManager();
        // On devices that report this system feature, the connection-mode submenu is disabled.
        if (manager.hasSystemFeature("org.chromium.arc.device_management")) {
            menu.findItem(R.id.connect_options).setEnabled(false);
        }
        Drawable checked = ContextCompat.getDrawable(appContext, R.drawable.ic_radio_button_checked_black_24px);
        Drawable unchecked = ContextCompat.getDrawable(appContext, R.drawable.ic_radio_button_unchecked_black_24px);
        // A null data handler marks user find-and-connect whatever the listener mode; with a
        // handler, POPUP_DISCOVERY means confirm mode and any other mode means automatic.
        if (PhdManager.getDataHandler() == null) {
            menu.findItem(R.id.auto_connect).setIcon(unchecked);
            menu.findItem(R.id.confirm_connect).setIcon(unchecked);
            menu.findItem(R.id.user_connect).setIcon(checked);
        } else if (PhdManager.getDataListener() == PhdDiscoveryListener.DiscoveryMode.POPUP_DISCOVERY) {
            menu.findItem(R.id.confirm_connect).setIcon(checked);
            menu.findItem(R.id.auto_connect).setIcon(unchecked);
        } else {
            menu.findItem(R.id.confirm_connect).setIcon(unchecked);
            menu.findItem(R.id.auto_connect).setIcon(checked);
        }

        // Each checkbox icon mirrors one ConfigStore flag; the toggles below flip the flag and
        // then invalidate the menu to redraw it.
        setMenuItemChecked(menu, R.id.upload_automatically, ConfigStore.autoUpload);
        setMenuItemChecked(menu, R.id.enable_pcd01_uploads, ConfigStore.sendPcd01);
        setMenuItemChecked(menu, R.id.enable_fhir_uploads, ConfigStore.sendFhir);
        setMenuItemChecked(menu, R.id.enable_aps, ConfigStore.demoMode);
        setMenuItemChecked(menu, R.id.delete_stored_data, ConfigStore.deleteStoredMeasurements);
        setMenuItemChecked(menu, R.id.filter_po_continuous, ConfigStore.filterContinuous);
        setMenuItemChecked(menu, R.id.filter_po_fast, ConfigStore.filterFast);
        setMenuItemChecked(menu, R.id.filter_po_slow, ConfigStore.filterSlow);
        setMenuItemChecked(menu, R.id.filter_btle_duplicates, ConfigStore.filterBeurerPulseOx);
        setMenuItemChecked(menu, R.id.synchronize_20601, ConfigStore.serializeConfig);
        setMenuItemChecked(menu, R.id.save_pcdo01, ConfigStore.savePcd01Dumps);
        setMenuItemChecked(menu, R.id.save_apdus, ConfigStore.saveApduDumps);
        setMenuItemChecked(menu, R.id.save_fhir_bundles, ConfigStore.saveFhirDumps);
        setMenuItemChecked(menu, R.id.display_all_msmts, ConfigStore.displayAllMeasurements);
        setMenuItemChecked(menu, R.id.use_adv_filter, ConfigStore.filterEnabled);
        setMenuItemChecked(menu, R.id.display_basic, ConfigStore.plottable);

        if (menu instanceof MenuBuilder) {
            ((MenuBuilder)menu).setOptionalIconsVisible(true);
        }
        return true;
    }

    /**
     * Unbinds only while bound; stopServices sets serviceConnection to null, and that skips the
     * unbind here. The receiver is unregistered before the activity is destroyed.
     */
    @Override
    public void onDestroy() {

        if (this.serviceConnection != null && this.serviceBound) {
            unbindService(this.serviceConnection);
            serviceBound = false;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    /**
     * Dispatches options-menu actions. Actions that need the service return early with a toast
     * while it is unbound, and actions that would disturb a live device session are refused while
     * connected. Unknown ids return false.
     */
    @TargetApi(23)
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        AppLog.logMessage(logTag, appContext, "i", "HH2: onOptionsItemSelected called");
        int id = item.getItemId();
        // Search may open only while no device is connected; the expand listener repeats the same
        // check.
        if (R.id.search == id) {
            /* Only allow patient change when no device is connected */
            if (connectedDevices.isEmpty()) {
                searchOpen = true;
            } else {
                Toast.makeText(appContext, "Cannot change patients while connected!", Toast.LENGTH_LONG).show();
                return false;
            }
        } else if (R.id.clear_screen == id) {
            /* Only allow measurement delete when no device is connected */
            if (connectedDevices.isEmpty()) {
                // Unsent batches need the type-1 confirmation dialog; when none are unsent, the
                // current patient's batches are removed at once.
                if (countUnsentMeasurements(measurements, Contact.instance) > 0) {
                    dialogPending = true;
                    dialogType = 1;
                    dialogTitle = "You are asking to delete all Measurements for the current patient!";
                    dialogMessage = "There are some measurements for the current patient that have not yet been uploaded. Once deleted, they cannot be recovered. If you are sure you want to delete these measurements, select 'DELETE ANYWAYS'";
                    dialogPositiveText = "Delete Anyways";
                    dialogNegativeText = "Cancel delete";
                    showDialog(dialogTitle, dialogMessage, dialogPositiveText, dialogNegativeText, 1);
                } else {
                    removeMeasurementsFor(measurements, Contact.instance);
                    updateUploadState(false, false);
                    synchronized (dataLock) {
                        AppLog.logMessage(logTag, appContext, "d", "Clear screen notify data set changed");
                        // An IndexOutOfBoundsException from the refresh is logged rather than
                        // allowed to crash the activity.
                        try {
                            measurementAdapter.notifyDataSetChanged();
                        } catch(IndexOutOfBoundsException ex) {
                            AppLog.logMessage(logTag, appContext, "e", "HH2: Index out of bounds exception at clear all msmts for patient. " + ex.getMessage());
                        }
                    }
                }
            } else {
                Toast.makeText(appContext, "Cannot delete measurements while connected!", Toast.LENGTH_LONG).show();
                return false;
            }
        } else if (R.id.upload_data == id){
            // This path calls uploadMeasurements directly, without first setting uploading or the
            // blinking state as the action-view click does.
            uploadMeasurements();
        } else if (R.id.user_connect == id){
            // Acts only when not already in user mode (null handler with POPUP_DISCOVERY), and
            // only with a bound manager; otherwise it returns true with no change. The discovery
            // cache is cleared as the mode changes.
            if ((PhdManager.getDataHandler() != null) || (PhdManager.getDataListener() != PhdDiscoveryListener.DiscoveryMode.POPUP_DISCOVERY)) {
                if (manager != null) {
                    Log.d(logTag, "User Find and Connect set by user");
                    Toast.makeText(appContext, "User Find and Connect set", Toast.LENGTH_SHORT).show();
                    PhdManager.setDataHandler(null);
                    PhdManager.setDataListener(PhdDiscoveryListener.DiscoveryMode.POPUP_DISCOVERY);
                    PhdManager.clearCache();
                    invalidateOptionsMenu();
                    setupNavigation();
                } else {
                    return true;
                }
            } else {
                Toast.makeText(appContext, "User Find and Connect already set", Toast.LENGTH_SHORT).show();
            }
        } else if (R.id.confirm_connect == id){
            if ((PhdManager.getDataHandler() == null) || (PhdManager.getDataListener() != PhdDiscoveryListener.DiscoveryMode.POPUP_DISCOVERY)) {
                // Below API 23 or with overlay permission already granted, confirm mode is applied
                // here. Otherwise checkOverlayPermission opens the settings screen with code 41
                // and onActivityResult applies the mode.
                if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || Settings.canDrawOverlays(appContext) || checkOverlayPermission(41)) {
                    if (manager != null) {
                        Log.d(logTag, "Confirmed known set by user");
                        Toast.makeText(appContext, "Discovery Notifications set", Toast.LENGTH_SHORT).show();
                        PhdManager.setDataHandler(discoveryListener);
                        PhdManager.setDataListener(PhdDiscoveryListener.DiscoveryMode.POPUP_DISCOVERY);
                        invalidateOptionsMenu();
                        setupNavigation();
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
            } else {
                Toast.makeText(appContext, "Discovery Notifications already set", Toast.LENGTH_SHORT).show();
            }
        } else if (R.id.auto_connect == id){
            // Only the listener mode changes here; the data handler keeps whatever it was.
            if (PhdManager.getDataListener() != PhdDiscoveryListener.DiscoveryMode.AUTO_DISCOVERY) {
                Log.d(logTag, "Autoconnect set by user");
                Toast.makeText(appContext, "Auto known set", Toast.LENGTH_SHORT).show();
                PhdManager.clearCache();
                PhdManager.setDataListener(PhdDiscoveryListener.DiscoveryMode.AUTO_DISCOVERY);
                invalidateOptionsMenu();
                setupNavigation();
            } else {
                Toast.makeText(appContext, "Auto known is already set", Toast.LENGTH_SHORT).show();
            }
        } else if (R.id.upload_automatically == id){
            if (!serviceBound) {
                Toast.makeText(appContext, "Current Patient is not selected. Please select a patient", Toast.LENGTH_LONG).show();
                return true;
            } else {
                // Switching between automatic and manual upload is refused while an upload is
                // running.
                if (uploading) {
                    Toast.makeText(appContext, "Cannot change upload options while uploading", Toast.LENGTH_LONG).show();
                    return true;
                }
                ConfigStore.autoUpload = !ConfigStore.autoUpload;
                Toast.makeText(appContext, "Uploads are now " + (ConfigStore.autoUpload ? "automatic!" : "manual!"), Toast.LENGTH_SHORT).show();
                invalidateOptionsMenu();
            }
        } else if (R.id.enable_pcd01_uploads == id){
            if (!serviceBound){
                Toast.makeText(appContext, "Current Patient is not selected. Please select a patient", Toast.LENGTH_LONG).show();
                return true;
            } else {
                ConfigStore.sendPcd01 = !ConfigStore.sendPcd01;
                Toast.makeText(appContext, "PCD01 uploads have been " + ( ConfigStore.sendPcd01 ? "enabled!" : "disabled!"), Toast.LENGTH_SHORT).show();
                invalidateOptionsMenu();
            }
        } else if (R.id.soap_configs == id){
            if (!serviceBound) {
                Toast.makeText(appContext, "Current Patient is not selected. Please select a patient", Toast.LENGTH_LONG).show();
                return true;
            } else {
                Intent intent = new Intent(appContext, SoapConfigActivity.class);
                startActivity(intent);
            }
        } else if (R.id.enable_fhir_uploads == id){
            if (!serviceBound) {
                Toast.makeText(appContext, "Current Patient is not selected. Please select a patient", Toast.LENGTH_LONG).show();
                return true;
            } else {
                ConfigStore.sendFhir = !ConfigStore.sendFhir;
                Toast.makeText(appContext, "FHIR uploads have been " + (ConfigStore.sendFhir ? "enabled!" : "disabled!"), Toast.LENGTH_SHORT).show();
                invalidateOptionsMenu();
            }
        } else if (R.id.fhir_configs == id){
            if (!serviceBound) {
                Toast.makeText(appContext, "Current Patient is not selected. Please select a patient", Toast.LENGTH_LONG).show();
                return true;
            } else {
                Intent intent = new Intent(appContext, FhirConfigActivity.class);
                startActivity(intent);
            }
        } else if (R.id.patient_configs == id){
            if (!searchOpen) {
                // Result code 44 makes onActivityResult reload the patients; while the search is
                // open the editor is refused.
                startActivityForResult(new Intent(appContext, PatientConfigActivity.class), 44);
            } else {
                Toast.makeText(appContext, "Cannot update patients while searching", Toast.LENGTH_LONG).show();
                return true;
            }
        } else if (R.id.enable_aps == id){
            ConfigStore.demoMode = !ConfigStore.demoMode;
            Toast.makeText(appContext, "APS has been " + (ConfigStore.demoMode ? "enabled!" : "disabled!"), Toast.LENGTH_SHORT).show();
            // Starting the APS runs on a new thread because restartAps blocks; stopping it calls
            // shutDownAps on this thread. Without a bound service only the flag and the icon
            // change.
            if (serviceBound) {
                if (ConfigStore.demoMode) {
                    new Thread(this::restartAps).start();
                } else {
                    manager.getApsThread().shutDownAps();
                }
            }
            invalidateOptionsMenu();
        } else if (R.id.aps_config == id){
            if (!serviceBound) {
                Toast.makeText(appContext, "Current Patient is not selected. Please select a patient", Toast.LENGTH_LONG).show();
                return true;
            } else {
                Intent intent = new Intent(appContext, ApsConfigActivity.class);
                startActivity(intent);
            }
        } else if (R.id.white_list == id){
            if (!serviceBound) {
                Toast.makeText(appContext, "Current Patient is not selected. Please select a patient", Toast.LENGTH_LONG).show();
                return true;
            } else {
                Intent intent = new Intent(appContext, WhitelistActivity.class);
                startActivity(intent);
            }
        } else if (R.id.delete_stored_data == id){
            // The filter and dump toggles from here on are refused while connected, and each
            // pushes its new flag into the PhdManager setter named in its branch.
            if (!connected) {
                ConfigStore.deleteStoredMeasurements = !ConfigStore.deleteStoredMeasurements;
                Toast.makeText(appContext, "Auto delete of stored mesurements after upload has been " + (ConfigStore.deleteStoredMeasurements ? "enabled!" : "disabled!"), Toast.LENGTH_SHORT).show();
                PhdManager.setLoggingEnabled(ConfigStore.deleteStoredMeasurements);
                invalidateOptionsMenu();
            } else {
                Toast.makeText(appContext, "Cannot change auto delete status while connected", Toast.LENGTH_LONG).show();
                return true;
            }
        } else if (R.id.filter_po_continuous == id){
            if (!connected) {
                ConfigStore.filterContinuous = !ConfigStore.filterContinuous;
                Toast.makeText(appContext, "Filtering continous pulse ox measurements has been set to " + (ConfigStore.filterContinuous ? "enabled!" : "disabled!"), Toast.LENGTH_SHORT).show();
                PhdManager.setAutoSave(ConfigStore.filterContinuous);
                invalidateOptionsMenu();
            } else {
                Toast.makeText(appContext, "Cannot change filtering status while connected", Toast.LENGTH_LONG).show();
                return true;
            }
        } else if (R.id.filter_po_fast == id){
            if (!connected) {
                ConfigStore.filterFast = !ConfigStore.filterFast;
                Toast.makeText(appContext, "Filtering fast modality pulse ox measurements has been set to " + (ConfigStore.filterFast ? "enabled!" : "disabled!"), Toast.LENGTH_SHORT).show();
                PhdManager.setRetryEnabled(ConfigStore.filterFast);
                invalidateOptionsMenu();
            } else {
                Toast.makeText(appContext, "Cannot change filtering status while connected", Toast.LENGTH_LONG).show();
                return true;
            }
        } else if (R.id.filter_po_slow == id){
            if (!connected) {
                ConfigStore.filterSlow = !ConfigStore.filterSlow;
                Toast.makeText(appContext, "Filtering fast modality pulse ox measurements has been set to " + (ConfigStore.filterSlow ? "enabled!" : "disabled!"), Toast.LENGTH_SHORT).show();
                PhdManager.setSaveEnabled(ConfigStore.filterSlow);
                invalidateOptionsMenu();
            } else {
                Toast.makeText(appContext, "Cannot change filtering status while connected", Toast.LENGTH_LONG).show();
                return true;
            }
        } else if (R.id.filter_btle_duplicates == id){
            // The check is drawn from filterBeurerPulseOx and saved with the globals.
            ConfigStore.filterBeurerPulseOx = !ConfigStore.filterBeurerPulseOx;
            invalidateOptionsMenu();
        } else if (R.id.synchronize_20601 == id){
            if (!connected) {
                ConfigStore.serializeConfig = !ConfigStore.serializeConfig;
                Toast.makeText(appContext, "Seralization of 20601 configuration has been " + (ConfigStore.serializeConfig ? "enabled!" : "disabled!"), Toast.LENGTH_SHORT).show();
                // The 20601 option is passed on to Nexus through setVerbose.
                Nexus.setVerbose(ConfigStore.serializeConfig);
                invalidateOptionsMenu();
            } else {
                Toast.makeText(appContext, "Cannot change 20601 synchronization status while connected", Toast.LENGTH_LONG).show();
                return true;
            }
        } else if (R.id.save_pcdo01 == id){
            // Saving PCD-01 dumps may change unless a PCD-01 upload could be running.
            if (uploading && ConfigStore.sendPcd01) {
                Toast.makeText(appContext, "Cannot change save PCD-01 state while uploading PCD-01", Toast.LENGTH_LONG).show();
                return true;
            } else {
                ConfigStore.savePcd01Dumps = !ConfigStore.savePcd01Dumps;
                Toast.makeText(appContext, "Saving PCD-01 to file has been " + (ConfigStore.savePcd01Dumps ? "enabled!" : "disabled!"), Toast.LENGTH_SHORT).show();
                invalidateOptionsMenu();
            }
        } else if (R.id.save_apdus == id){
            if (!connected) {
                ConfigStore.saveApduDumps = !ConfigStore.saveApduDumps;
                Toast.makeText(appContext, "Saving APDUs to file has been " + (ConfigStore.saveApduDumps ? "enabled!" : "disabled!"), Toast.LENGTH_SHORT).show();
                // Enabling sets the agent name to the app's files directory path; disabling sets
                // it to null.
                Nexus.setAgentName(ConfigStore.saveApduDumps ? this.getFilesDir().toString() : null);
                invalidateOptionsMenu();
            } else {
                Toast.makeText(appContext, "Cannot change save APDUs state while connected", Toast.LENGTH_LONG).show();
                return true;
            }
        } else if (R.id.save_fhir_bundles == id){
            if (uploading && ConfigStore.sendFhir) {
                Toast.makeText(appContext, "Cannot change save FHIR state while uploading FHIR", Toast.LENGTH_LONG).show();
                return true;
            } else {
                ConfigStore.saveFhirDumps = !ConfigStore.saveFhirDumps;
                Toast.makeText(appContext, "Saving FHIR to file has been " + (ConfigStore.saveFhirDumps ? "enabled!" : "disabled!"), Toast.LENGTH_SHORT).show();
                invalidateOptionsMenu();
            }
        } else if (R.id.display_all_msmts == id) {
            ConfigStore.displayAllMeasurements = !ConfigStore.displayAllMeasurements;
            Toast.makeText(appContext, "Displaying sent measurements as well has been " + (ConfigStore.displayAllMeasurements ? "enabled!" : "disabled!"), Toast.LENGTH_SHORT).show();
            invalidateOptionsMenu();
            // The list is refreshed because this flag changes which batches the adapter shows.
            synchronized (dataLock) {
                AppLog.logMessage(logTag, appContext, "d", "Display sent/unsent msmts change notify data set changed");
                measurementAdapter.notifyDataSetChanged();
            }
        } else if (R.id.use_adv_filter == id) {
            ConfigStore.filterEnabled = !ConfigStore.filterEnabled;
            Toast.makeText(appContext, "Use advertisement filter has been " + (ConfigStore.filterEnabled ? "enabled!" : "disabled!"), Toast.LENGTH_SHORT).show();
            // The new filter flag takes effect through a fresh MEDIUM_SCAN started at once.
            PhdManager.setScanEnabled(ConfigStore.filterEnabled);
            PhdManager.scan(appContext, 0, PhdManager.ScanMode.MEDIUM_SCAN);
            invalidateOptionsMenu();
        } else if (R.id.display_basic == id) {
            // Besides the display, this flag changes what counts as unsent, since
            // countUnsentMeasurements and uploadMeasurements test getGroups(plottable).
            ConfigStore.plottable = !ConfigStore.plottable;
            Toast.makeText(appContext, "Display only basic measurements " + (ConfigStore.plottable ? "enabled!" : "disabled!"), Toast.LENGTH_SHORT).show();
            invalidateOptionsMenu();
            synchronized (dataLock) {
                AppLog.logMessage(logTag, appContext, "d", "Basic measurements only change notify data set changed");
                measurementAdapter.notifyDataSetChanged();
            }
        } else if (R.id.clear_fhir_dup_filters == id) {
            if (!serviceBound){
                Toast.makeText(appContext, "Current Patient is not selected. Please select a patient", Toast.LENGTH_LONG).show();
                return true;
            } else if (uploading && ConfigStore.sendFhir){
                Toast.makeText(appContext, "Cannot clear FHIR duplicate filters while uploading FHIR", Toast.LENGTH_LONG).show();
                return true;
            } else {
                String message;
                // The size is read before clearing so the toast reports how many filters were
                // removed.
                if (manager.getDuplicateFilter().size() == 0) {
                    message = "There are no filters to clear";
                } else {
                    message = manager.getDuplicateFilter().size() + " duplicate filters have been cleared";
                }
                Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
                manager.getDuplicateFilter().clear();
            }
        } else if (R.id.clear_blacklisted_phds == id) {
            if (connected) {
                Toast.makeText(appContext, "Current Patient is not selected. Please select a patient", Toast.LENGTH_LONG).show();
                return true;
            } else {
                // Clearing the cache lets devices that were skipped before be discovered again; it
                // is refused while connected.
                PhdManager.clearCache();
                Toast.makeText(appContext, "Blacklisted devices will now be discovered", Toast.LENGTH_SHORT).show();
            }
        } else if (R.id.clear_stored_configs == id) {
            if (connected) {
                Toast.makeText(appContext, "Cannot clear store configs while connected", Toast.LENGTH_LONG).show();
                return true;
            }
            Toast.makeText(appContext, "Saved configurations are not yet implemented", Toast.LENGTH_SHORT).show();
        } else if (R.id.restart_aps == id){
            if (!serviceBound){
                Toast.makeText(appContext, "Current Patient is not selected. Please select a patient", Toast.LENGTH_LONG).show();
                return true;
            } else {
                // With the APS down, a local broadcast carrying the reset extra is sent; this
                // activity's receiver is registered for that action and runs the retry loop.
                if (!manager.getApsThread().isConnected()) {
                    Intent apsIntent = new Intent(apsCommandAction);
                    apsIntent.putExtra(apsResetAction, true);
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(apsIntent);
                } else {
                    Toast.makeText(appContext, "APS is already connected", Toast.LENGTH_LONG).show();
                    return true;
                }
            }
        } else if (R.id.about == id) {
            // Builds the about box as an HTML message; if package info cannot be read, the version
            // shows as an empty name and code -1.
            dialogPending = true;
            dialogType = 2;
            dialogTitle = "About Health@Home Android Gateway";
            PackageInfo pInfo = null;
            try {
                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException ex) {
                ex.printStackTrace();
            }
            String versionName = "";
            int versionCode = -1;
            if (pInfo != null) {
                versionName = pInfo.versionName;
                versionCode = pInfo.versionCode;
            }
            dialogMessage = "Version name: " + versionName + "<p>Version code: " + versionCode + "<p>Bluetooth Address: " + PhdManager.getBluetoothAddress(appContext) + "<p>MAC Address: " + getWifiMacAddress(this.getApplicationContext()) + "<p><p>This version uses application-controlled scanning to reconnect to supported SSP and BTLE devices";
            dialogPositiveText = "CLOSE";
            dialogNegativeText = "";
            showDialog(dialogTitle, dialogMessage, dialogPositiveText, dialogNegativeText, dialogType);
        } else {
            // Returning false lets other handlers process items this method does not know.
            return false;
        }
        return true;
    }

    /**
     * Runs on every menu preparation; while searchOpen is true the search is expanded again 200 ms
     * later, after the menu views exist.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        AppLog.logMessage(logTag, appContext, "i", "HH2: onPrepareOptionsMenu called");
        if (searchOpen) {
            new Handler().postDelayed(this::expandSearch, 200);
        }
        return true;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /** Saves the activity state to the bundle. */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Needs searchView from onCreateOptionsMenu; the current query is saved so expandSearch
        // can restore it.
        outState.putString("ST", searchView.getQuery().toString());
        outState.putBoolean("SO", searchOpen);
        outState.putBoolean("DD", dialogPending);
        outState.putInt("DF", dialogType);
        outState.putString("DT", dialogTitle);
        outState.putString("DI", dialogMessage);
        outState.putString("DK", dialogPositiveText);
        outState.putString("DC", dialogNegativeText);
        outState.putBoolean("US", uploadEnabled);
        outState.putBoolean("PD", pcdDone.get());
        outState.putBoolean("FD", fhirDone.get());
        outState.putStringArrayList("CON", connectedDevices);
        outState.putBoolean("CNIC", connected);
        outState.putBoolean("CING", connecting);
        outState.putBoolean("UPLOAD", uploading);
        // The measurement dialog's open flag, row and type are saved, and the dialog itself is
        // dismissed because onCreate reopens it from them.
        outState.putBoolean("MsmtDlg", measurementAdapter.isDialogOpen());
        if (measurementAdapter.isDialogOpen()) {
            measurementAdapter.dismissDialog();
        }
        // The dialog is dismissed but dialogPending stays true, so onCreate shows it again from
        // the saved fields.
        if (dialogPending && (alertDialog != null)) {
            alertDialog.dismiss();
        }
        outState.putInt("MsmtPos", measurementAdapter.getSelectedRow());
        outState.putInt("DlgWhat", measurementAdapter.getDialogType());
        // Whether help is showing is taken just before help is dismissed, so onCreate recreates it
        // only if it was visible.
        helpShown = helpView != null && helpView.isShowing();
        if (helpView != null) {
            helpView.dismiss();
        }
        outState.putBoolean("HU", helpShown);
        super.onSaveInstanceState(outState);
    }

    /**
     * On return from the Bluetooth settings the scan is stopped, then the connect indicator is
     * restored: blinking when connected, shown still while only connecting.
     */
    @Override
    public void onStart() {

        super.onStart();
        AppLog.logMessage(logTag, appContext, "i", "HH2: onStart called");
        if (resumeAfterSettings && (manager != null)) {
            manager.getManager().stopScan();
            resumeAfterSettings = false;
        }
        /* Restore current status of connection */
        if (connected) {
            connectIndicator.setVisibility(View.VISIBLE);
            connectIndicator.startAnimation(blinkAnimation);
        } else if (connecting) {
            connectIndicator.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        AppLog.logMessage(logTag, appContext, "i", "HH2: main onStop called");
        super.onStop();
    }

    // ======================== Binding the service internal classes ================================

    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Called once the bind completes; the binder is cast to BaseManager.LocalBinder, so this
        // works only for the service's in-process binder.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            serviceBound = true;
            AppLog.logMessage(logTag, appContext, "i", "HH2: Service is bounded");
            BaseManager.LocalBinder localBinder = (BaseManager.LocalBinder) service;
            manager = localBinder.getService();
        }

        // Only serviceBound is cleared; manager keeps its last value.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
            AppLog.logMessage(logTag, appContext, "i", "HH2: Service is unbounded");
        }
    };

    NavigationView.OnNavigationItemSelectedListener navigationListener = new NavigationView.OnNavigationItemSelectedListener() {

        // Opens the drawer's screens. Settings, known devices, discovery and manual entry need the
        // bound service; dump and log viewers do not. Branches that set intent fall through to one
        // startActivity, while others return early.
        @Override
        public boolean onNavigationItemSelected(MenuItem menuItem) {

            AppLog.logMessage(logTag, appContext, "d", "HH2: Navigation drawer item selected");
            Intent intent;
            int id = menuItem.getItemId();
            if (R.id.nav_android_settings == id) {
                if (serviceBound) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                    if (manager != null) {
                        // Scanning is limited to 0 before the system Bluetooth settings open, and
                        // resumeAfterSettings makes onStart stop the scan on return.
                        manager.getManager().setScanLimit(0);
                        resumeAfterSettings = true;
                    }
                    intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                } else {
                    Toast.makeText(appContext, "Current Patient is not selected. Please select a patient", Toast.LENGTH_LONG).show();
                    return true;
                }
            } else if (R.id.nav_known_devices == id) {
                if (serviceBound) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                    intent = new Intent(appContext, ManageKnownDevices.class);
                } else {
                    Toast.makeText(appContext, "Current Patient is not selected. Please select a patient", Toast.LENGTH_LONG).show();
                    return true;
                }
            } else if (R.id.nav_discover_supported_devices == id) {
                if (serviceBound) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                    intent = new Intent(appContext, FindAndConnectToBtDevices.class);
                } else {
                    Toast.makeText(appContext, "Current Patient is not selected. Please select a patient", Toast.LENGTH_LONG).show();
                    return true;
                }
            } else if (R.id.nav_send_manual == id) {
                if (serviceBound) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                    startActivity(new Intent(appContext, EnterManualDataActivity.class));
                    return true;
                } else {
                    Toast.makeText(appContext, "Current Patient is not selected. Please select a patient", Toast.LENGTH_LONG).show();
                    return true;
                }

            } else if (R.id.nav_dumps == id) {
                drawerLayout.closeDrawer(GravityCompat.START);
                intent = new Intent(appContext, APDUDump.class);
            } else if (R.id.nav_logcat == id) {
                drawerLayout.closeDrawer(GravityCompat.START);
                intent = new Intent(appContext, ReadLogcatActivity.class);
            } else if (R.id.nav_auditlog == id) {
                drawerLayout.closeDrawer(GravityCompat.START);
                intent = new Intent(appContext, AuditLogActivity.class);
            } else if (R.id.nav_debuglog == id) {
                drawerLayout.closeDrawer(GravityCompat.START);
                intent = new Intent(appContext, DebugLogActivity.class);
            } else if (R.id.nav_logout == id) {
                drawerLayout.closeDrawer(GravityCompat.START);
                // Logout behaves like Back, except that with nothing unsent it exits at once
                // without a dialog.
                int measurementCount = countUnsentMeasurements(measurements, null);
                if (measurementCount > 0) {
                    dialogPending = true;
                    dialogType = 0;
                    dialogTitle = "There are still unsent measurements!";
                    dialogMessage = "You are asking to exit the application and there are still unsent measurements. These measurements will be deleted upon exit.";
                    dialogPositiveText = "Exit Anyways";
                    dialogNegativeText = "Cancel exit";
                    showDialog(dialogTitle, dialogMessage, dialogPositiveText, dialogNegativeText, dialogType);
                } else {
                    stopServices();
                    finish();
                }
                return true;
            } else {
                return false;
            }

            startActivity(intent);
            return true;
        }
    };

    MenuItem.OnActionExpandListener actionExpandListener = new MenuItem.OnActionExpandListener() {

        // Ending the search hides the patient list and brings the drawer layout back.
        @Override
        public boolean onMenuItemActionCollapse(MenuItem menuItem) {
            AppLog.logMessage(logTag, appContext, "i", "HH2: onMenuItemActionCollapse (Patient search ended) called");
            patientRecyclerView.setVisibility(View.GONE);
            findViewById(R.id.drawer_layout).setVisibility(View.VISIBLE);
            searchOpen = false;
            return true;
        }

        // The search expands only while no device is connected; the whole drawer layout is hidden
        // so the patient list fills the screen. Otherwise it collapses and refuses the expansion.
        @Override
        public boolean onMenuItemActionExpand(MenuItem menuItem) {
            AppLog.logMessage(logTag, appContext, "i", "HH2: onMenuItemActionExpand (patient search started) called");
            if (connectedDevices.isEmpty()) {
                patientRecyclerView.setVisibility(View.VISIBLE);
                findViewById(R.id.drawer_layout).setVisibility(View.GONE);
                return true;
            } else {
                searchToolbar.collapseActionView();
                return false;
            }
        }
    };

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextChange(String newText) {
            AppLog.logMessage(logTag, appContext, "i", "HH2: Filter for search being called");
            // Every keystroke filters the patient adapter; the list updates as the user types.
            patientAdapter.getFilter().filter(newText);
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            AppLog.logMessage(logTag, appContext, "i", "HH2: onQueryTextSubmit called");
            // Returning false leaves submission to the SearchView's default handling.
            return false;
        }
    };

    /** Defines callbacks for patient selection. */
    private final PcdResultListener patientSelectListener = new PcdResultListener() {

        /** {@inheritDoc}*/
        @Override
        public void onResult(Contact patient) {

            // A null patient is only logged; the current selection and the service stay as they
            // were.
            if (patient == null) {
                AppLog.logMessage(logTag, appContext, "i", "HH2: No Patient is selected.");
                return;
            } else {
                AppLog.logMessage(logTag, appContext, "i", "HH2: Patient" + patient + " has been selected");
                // The first selection starts the service and binds to it; later selections reuse
                // it.
                if (!serviceStarted) {
                    /*
                     * Change user prompt text when first patient selected
                     */
                    ((TextView) findViewById(R.id.text_connect_status)).setText(R.string.SecondInstruction);
                    AppLog.logMessage(logTag, appContext, "i", "HH2: Starting Bluetooth and USB services");
                    startBluetoothService();
                    if (serviceStarted && !serviceBound) {
                        appContext.bindService(bindIntent, serviceConnection, 0);
                    }
                }

                // The selection is stored both as the shared Contact instance and by display name
                // in ConfigStore.
                Contact.instance = patient;
                ConfigStore.currentPatient = patient.getDisplayName();
                // The upload button is enabled only when this patient has unsent batches and no
                // device is connected.
                if (countUnsentMeasurements(measurements, patient) > 0) {
                    updateUploadState(connectedDevices.isEmpty(), false);
                } else {
                    updateUploadState(false, false);
                }
                String title = Contact.instance.getDisplayName();
                titleText.setText(title);
                titleText.setTypeface(null, Typeface.NORMAL);
                searchToolbar.setTitle("");
                searchToolbar.collapseActionView();
                synchronized (dataLock) {
                    AppLog.logMessage(logTag, appContext, "d", "HH2: Select patient Notify data set changed");
                    // A new adapter over the same list replaces the old one, so the list is
                    // rebuilt for the newly selected patient.
                    measurementAdapter = new MeasurementAdapter(measurements, appContext);
                    measurementRecyclerView.setAdapter(measurementAdapter);
                    measurementAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /** Defines callbacks for devices discovered. */
    private final PhdDiscoveryListener discoveryListener  = new PhdDiscoveryListener() {

        /** {@inheritDoc}
         * Hands the discovered device information to the application log handler.
         */
        @Override
        public void onDeviceFound(BluetoothDevice device, PhdInformation information) {
            // Each discovery is handed on with the current manager, which is null until the
            // service binds.
            AppLog.showDeviceDiscovered(appContext, information, manager);
        }
    };

    /**
     * This broadcast receiver receives the commands that modify the user interface.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        /** {@inheritDoc} */
        @Override
        public void onReceive(Context context, Intent intent) {

            // Scan and Audio broadcasts only change indicators and return early; all other actions
            // are logged and checked one after another, so a single intent can carry several of
            // the extras handled below.
            String broadcastAction = intent.getAction();

            if ("Scan".equals(broadcastAction)) {
                // ScanState is the ordinal of a ConnectionListener.ConnectionState; a missing
                // extra gives -1, and such an intent falls through to the checks below, where none
                // match.
                int mode = intent.getIntExtra("ScanState", -1);
                if (mode != -1) {
                    // Classic scan pulses the discovery indicator, and BTLE scan pulses the scan
                    // indicator. Paused shows only the rest indicator and returns. Any other state
                    // except stopped returns unchanged, and stopped hides both scan indicators.
                    // Classic, BTLE and stopped then hide the rest indicator below.
                    if (ConnectionListener.ConnectionState.CLASSIC_SCAN_STARTED.ordinal() == mode) {
                        discoveryIndicator.setVisibility(View.VISIBLE);
                        discoveryIndicator.startAnimation(fadeAnimation);
                        scanIndicator.clearAnimation();
                        restIndicator.clearAnimation();
                        scanIndicator.setVisibility(View.INVISIBLE);
                    } else if (ConnectionListener.ConnectionState.BTLE_SCAN_STARTED.ordinal() == mode) {
                        discoveryIndicator.setVisibility(View.INVISIBLE);
                        scanIndicator.setVisibility(View.VISIBLE);
                        discoveryIndicator.clearAnimation();
                        scanIndicator.startAnimation(fadeAnimation);
                    } else if (ConnectionListener.ConnectionState.SCANNING_PAUSED.ordinal() == mode) {
                        discoveryIndicator.setVisibility(View.INVISIBLE);
                        scanIndicator.setVisibility(View.INVISIBLE);
                        restIndicator.setVisibility(View.VISIBLE);
                        discoveryIndicator.clearAnimation();
                        scanIndicator.clearAnimation();
                        restIndicator.startAnimation(fadeAnimation);
                        return;
                    } else if (ConnectionListener.ConnectionState.SCANNING_STOPPED.ordinal() != mode) {
                        return;
                    } else {
                        discoveryIndicator.clearAnimation();
                        discoveryIndicator.setVisibility(View.INVISIBLE);
                        scanIndicator.clearAnimation();
                        scanIndicator.setVisibility(View.INVISIBLE);
                    }
                    restIndicator.clearAnimation();
                    restIndicator.setVisibility(View.INVISIBLE);
                    return;
                }
            } else if ("Audio".equals(broadcastAction)) {
                 // The audio indicator pulses while the alert extra is true and is hidden
                 // otherwise.
                 boolean alertOn = intent.getBooleanExtra("AudioState", false);
                 audioIndicator.setVisibility(alertOn ? View.VISIBLE : View.INVISIBLE);
                 if (alertOn) {
                     audioIndicator.startAnimation(fadeAnimation);
                 } else {
                     audioIndicator.clearAnimation();
                 }
                return;
            }

            AppLog.logMessage(logTag, appContext, "d", "HH2: HealthAtHome broadcast receiver signaled with action " + broadcastAction);
            if ("EvntAct".equals(broadcastAction)) {
                String operation = intent.getStringExtra("SgEvnt");

                /* Check if there are saved measurements to send */
                if ("MSMTEV".equals(operation)) {
                    AppLog.logMessage(logTag, appContext, "i", "HH2: Measurement signaled");
                    if (uploadEnabled && !uploading) {
                        updateUploadState(true, false);
                    }
                } else if ("PCDEV".equals(operation) || "FHIREV".equals(operation)) {
                    // Both routes done means the upload finished: the button follows the unsent
                    // count, and the flags and counters go back to idle.
                    if (pcdDone.get() && fhirDone.get()) {
                            AppLog.logMessage(logTag, appContext, "i", "HH2: PCD and FHIR uploads complete");
                            updateUploadState(countUnsentMeasurements(measurements, Contact.instance) != 0, false);
                            pcdDone.lazySet(false);
                            fhirDone.lazySet(false);
                            pcdPending.lazySet(0);
                            fhirPending.lazySet(0);
                            uploading = false;
                    }
                }
                // Every EvntAct broadcast refreshes the list, since measurement or upload status
                // may have changed.
                synchronized (dataLock) {
                    try {
                        measurementAdapter.notifyDataSetChanged();
                    } catch(IndexOutOfBoundsException ex) {
                        AppLog.logMessage(logTag, appContext, "e", "HH2: Index out of bounds exception at Msmt & PCD/FHIR Notify data set changed. " + ex.getMessage());
                    }
                }
            }

            if ("StateAct".equals(broadcastAction)) {
                String action = intent.getStringExtra("SgState");
                String deviceName = intent.getStringExtra("devAddr");
                AppLog.logMessage(logTag, appContext, "i", "HH2: New connection state: " + action + " from device " + deviceName);
                // A CONNECTING state is ignored once a device is connected, and a state without a
                // device address is ignored.
                if ("CONNECTING".equals(action) && !connected) {
                    if (deviceName != null) {
                        connecting = true;
                        connectIndicator.setVisibility(View.VISIBLE);
                        AppLog.logMessage(logTag, appContext, "i", "HH2: Attempting to connect");
                    }
                } else if ("CONNECTED".equals(action)) {
                    if (deviceName != null) {
                        connected = true;
                        // setBackground exists from API 16; older devices use the deprecated
                        // setBackgroundDrawable.
                        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            connectIndicator.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_circle_green_24px, null));
                        } else {
                            connectIndicator.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_circle_green_24px, null));
                        }
                        connectIndicator.startAnimation(blinkAnimation);
                        connectedDevices.add(deviceName);
                        AppLog.logMessage(logTag, appContext, "i", "HH2: Number of connections: " + connectedDevices.size());
                        // An enabled, idle upload button is turned off while a device is
                        // connected.
                        if (uploadEnabled && !uploading) {
                            updateUploadState(false, false);
                        }
                    }
                } else if ("DISCONNECTED".equals(action)) {
                    if (deviceName != null) {
                        connectedDevices.remove(deviceName);
                        AppLog.logMessage(logTag, appContext, "i", "HH2: Number of connections: " + connectedDevices.size());
                        // Only when the last device is gone does the indicator go back to pale
                        // green. Auto upload then starts an upload with the blinking button;
                        // otherwise the button is offered, still subject to the unsent count.
                        if (connectedDevices.isEmpty()) {
                            connecting = false;
                            connected  = false;

                            connectIndicator.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_circle_pale_green_24px, null));
                            connectIndicator.clearAnimation();

                            if (ConfigStore.autoUpload) {
                                updateUploadState(true, true);
                                uploading = true;
                                uploadMeasurements();
                            } else {
                                updateUploadState(true, false);
                            }
                        }
                    }
                }
            }

            if ("pcd01".equals(broadcastAction)) {
                AppLog.logMessage(logTag, appContext, "i", "HH2: PCD-01 done");
                String pcd01Rsp = intent.getStringExtra("pcd01Rsp");
                if (pcd01Rsp != null) {
                    // Only a successful response lowers the pending count, and never below zero.
                    // Example: one PCD-01 thread gives a count of 1; OK_PCD brings it to 0, sets
                    // pcdDone, and if fhirDone is already true upload mode ends.
                    if ((pcdPending.get() > 0) && "OK_PCD".equals(pcd01Rsp)) {
                        pcdPending.getAndDecrement();
                    }
                    AppLog.logMessage(logTag, appContext, "d", "HH2: Pcd attempt done; Pcd-01 msgs remaining: " + pcdPending + " Fhir attempt done status " + fhirDone);
                    if (pcdPending.get() == 0) {
                        pcdDone.lazySet(true);
                    }
                    String pcd01rspMsg = intent.getStringExtra("pcd01RspMsg");
                    // An error response shows a type-3 dialog whose message joins a string
                    // resource with the server's message for the given error code.
                    if (!"OK_PCD".equals(pcd01Rsp)) {
                        dialogPending = true;
                        dialogType = 3;
                        dialogTitle = "Problem Uploading Measurements!";
                        switch (pcd01Rsp) {
                            case "ERR_SAML":
                                dialogMessage = getString(R.string.saml_unknown_error) + pcd01rspMsg;
                                AppLog.logMessage(logTag, appContext, "e", dialogMessage);
                                break;
                            case "ERR_PCD":
                                dialogMessage = getString(R.string.pcd_upload_error) + pcd01rspMsg;
                                AppLog.logMessage(logTag, appContext, "e", dialogMessage);
                                break;
                            case "ERR_SAML_AUTH":
                                dialogMessage = getString(R.string.saml_account_error);
                                AppLog.logMessage(logTag, appContext, "e", dialogMessage);
                                break;
                            case "ERR_SAML_TIME":
                                dialogMessage = getString(R.string.saml_time_error);
                                AppLog.logMessage(logTag, appContext, "e", dialogMessage);
                                break;
                            case "ERR_EXCPT_PCD":
                                dialogMessage = "A communication exception was thrown while trying to upload the measurements.\nThe response error message is as follows:<p>" + pcd01rspMsg;
                                AppLog.logMessage(logTag, appContext, "e", dialogMessage);
                        }
                        dialogPositiveText = "CLOSE";
                        dialogNegativeText = "";
                        showDialog(dialogTitle, dialogMessage, dialogPositiveText, dialogNegativeText, dialogType);
                    }
                    // Same completion check as for EvntAct; whichever route answers last resets
                    // both flags and counters.
                    if (pcdDone.get() && fhirDone.get()) {
                        AppLog.logMessage(logTag, appContext, "i", "HH2: PCD and FHIR uploads complete");
                        updateUploadState(countUnsentMeasurements(measurements, Contact.instance) != 0, false);
                        pcdDone.lazySet(false);
                        fhirDone.lazySet(false);
                        pcdPending.lazySet(0);
                        fhirPending.lazySet(0);
                        uploading = false;
                    }

                    // The refresh runs under dataLock, like every other adapter refresh in this
                    // class.
                    synchronized (dataLock) {
                        try {
                            measurementAdapter.notifyDataSetChanged();
                        } catch(IndexOutOfBoundsException ex) {
                            AppLog.logMessage(logTag, appContext, "e", "HH2: Index out of bounds exception at PCD01 Notify data set changed. " + ex.getMessage());
                        }
                    }
                }
                return;
            }

            if ("fhir".equals(broadcastAction)) {
                AppLog.logMessage(logTag, appContext, "i", "HH2: FHIR done");
                String fhirRsp = intent.getStringExtra("fhirRsp");
                if (fhirRsp != null) {
                    // Mirrors the PCD-01 handling: DONE_FHIR lowers the pending count, zero sets
                    // fhirDone, and other responses show a type-4 dialog.
                    if ((fhirPending.get() > 0) && "DONE_FHIR".equals(fhirRsp)) {
                        fhirPending.getAndDecrement();
                    }
                    AppLog.logMessage(logTag, appContext, "d", "HH2: Fhir attempt done: Fhir docs remaining: " + fhirPending.get() + " Pcd attempt done status " + pcdDone.get());
                    if (fhirPending.get() == 0) {
                        fhirDone.lazySet(true);
                    }
                    String fhirRspMsg = intent.getStringExtra("fhirRspMsg");
                    if (!"DONE_FHIR".equals(fhirRsp)) {
                        dialogPending = true;
                        dialogType = 4;
                        dialogTitle = "Problem Uploading Measurements as FHIR!";
                        switch (fhirRsp) {
                            case "ERR_FHIR":
                                dialogMessage = getString(R.string.fhir_upload_error) + fhirRspMsg;
                                AppLog.logMessage(logTag, appContext, "e", dialogMessage);
                                break;
                            case "ERR_OAUTH":
                                dialogMessage = getString(R.string.oauth_error) + fhirRspMsg;
                                AppLog.logMessage(logTag, appContext, "e", dialogMessage);
                                break;
                            case "ERR_EXCPT_FHIR":
                                dialogMessage = "A communication exception was thrown while trying to upload the measurements.\nThe response error message is as follows:<p>" + fhirRspMsg;
                                AppLog.logMessage(logTag, appContext, "e", dialogMessage);
                        }
                        dialogPositiveText = "CLOSE";
                        dialogNegativeText = "";
                        showDialog(dialogTitle, dialogMessage, dialogPositiveText, dialogNegativeText, dialogType);
                    }
                    // Ends upload mode once PCD-01 is also done.
                    if (pcdDone.get() && fhirDone.get()) {
                        AppLog.logMessage(logTag, appContext, "i", "HH2: PCD and FHIR uploads complete");
                        updateUploadState(countUnsentMeasurements(measurements, Contact.instance) != 0, false);
                        pcdDone.lazySet(false);
                        fhirDone.lazySet(false);
                        pcdPending.lazySet(0);
                        fhirPending.lazySet(0);
                        uploading = false;
                    }

                    synchronized (dataLock) {
                        AppLog.logMessage(logTag, appContext, "d", "HH2: FHIR Notify data set changed");
                        try {
                            measurementAdapter.notifyDataSetChanged();
                        } catch(IndexOutOfBoundsException ex) {
                            AppLog.logMessage(logTag, appContext, "e", "HH2: Index out of bounds exception at FHIR Notify data set changed. " + ex.getMessage());
                        }
                    }
                }
                return;
            }

            /* Log received measurement text and show requested toasts and dialogs */
            String mssg = intent.getStringExtra("RxMsmt");
            // Received measurement text is only written to the log.
            if (mssg != null) {
                AppLog.logMessage(logTag, appContext, "i", mssg);
            }
            Toast toast;
            // A short toast takes precedence; the long-toast extra is read only when no short one
            // is present.
            mssg = intent.getStringExtra("Show Toast Short");
            if (mssg != null) {
                AppLog.logMessage(logTag, appContext, "i", mssg);
                toast = Toast.makeText(appContext, mssg, Toast.LENGTH_SHORT);
                toast.show();
            } else {
                mssg = intent.getStringExtra("Show Toast Long");
                if (mssg != null) {
                    AppLog.logMessage(logTag, appContext, "i", mssg);
                    toast = Toast.makeText(appContext, mssg, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            mssg = intent.getStringExtra("Show Dialog");
            if (mssg != null) {
                // An error text sent by broadcast becomes a type-5 dialog with one close button.
                dialogPending = true;
                dialogType = 5;
                dialogTitle = "ERROR needs Attention!";
                dialogMessage = mssg;
                dialogPositiveText = "CLOSE";
                dialogNegativeText = "";
                AppLog.logMessage(logTag, appContext, "e", dialogMessage);
                showDialog(dialogTitle, dialogMessage, dialogPositiveText, dialogNegativeText, dialogType);
            }

            /* Handle APS messages */
            mssg = intent.getStringExtra(apsMessageAction);
            if (mssg != null) {
                switch (mssg) {
                    case "FHIR_CHANGED":
                        // These messages redraw one check icon from the current ConfigStore flag;
                        // they need optionsMenu to exist.
                        setMenuItemChecked(optionsMenu, R.id.enable_fhir_uploads, ConfigStore.sendFhir);
                        break;
                    case "CURRENT_PATIENT":
                        // CURRENT_PATIENT expects a selected patient in Contact.instance.
                        titleText.setText(Contact.instance.getDisplayName());
                        break;
                    case "APP_RESTART":
                        ((HealthAtHome)appContext).stopServices();
                        ((HealthAtHome)appContext).finish();
                        break;
                    case "PCD01_CHANGED":
                        setMenuItemChecked(optionsMenu, R.id.enable_pcd01_uploads, ConfigStore.sendPcd01);
                        break;
                    // Any other APS message text is shown to the user as a short toast.
                    default:
                        Toast.makeText(getApplicationContext(), mssg, Toast.LENGTH_SHORT).show();
                }
            }

            /* Restart the APS on a reset request, doubling the wait after each failed attempt */
            if (intent.getBooleanExtra(apsResetAction, false)) {
                // The wait starts at 1000 ms and doubles after each failed attempt: 1000, 2000,
                // 4000 ms and so on. Success on the third attempt costs 7000 ms of waiting.
                // Turning demo mode off ends the loop after the current wait. Nothing here resets
                // the shared timestamp after success.
                if (manager != null) {
                    AppLog.logMessage(logTag, appContext, "i", "Resetting and restarting the APS on a connection LOST");
                    ConfigStore.storedTimestamp = 1000;
                    new Thread(() -> {
                        int retryCount = 1;
                        while (true) {
                            manager.getApsThread().shutDownAps();
                            try {
                                // The latch is never counted down, so the await is a timed sleep;
                                // an interrupt only logs and moves on to the next attempt.
                                new CountDownLatch(1).await(ConfigStore.storedTimestamp, TimeUnit.MILLISECONDS);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                            if (!ConfigStore.demoMode) {
                                AppLog.logMessage(logTag, appContext, "v", "APS support is off");
                                return;
                            }
                            AppLog.logMessage(logTag, appContext, "v", "APS restart attemp "  + retryCount++);
                            if (manager.getApsThread().establishAps()) {
                                break;
                            }
                            ConfigStore.storedTimestamp = ConfigStore.storedTimestamp << 1;
                        }
                        AppLog.logMessage(logTag, appContext, "v", "APS restart attemp succeeded");
                    }).start();
                }
            }
        }
    };

    /**
     * This method stops running service and cleans resources.
     */

    public void stopServices() {

        // Only a started service is unbound and stopped; the result, the current patient and all
        // measurements are cleared either way.
        if (serviceStarted) {

            final CountDownLatch countDownLatch = new CountDownLatch(1);
            new Thread() {

                @Override
                public void run() {

                    // Looper.prepare gives this worker thread a message queue so the Toast can be
                    // created and shown off the main thread.
                    Looper.prepare();
                    Toast.makeText(appContext, "Shutting down. Be patient; transports need to be cleared!", Toast.LENGTH_LONG).show();
                    Looper.loop();
                    countDownLatch.countDown();
                }

            }.start();

            // serviceConnection is set to null after unbinding, so onDestroy does not unbind
            // again.
            if (serviceConnection != null) {

                if (serviceBound) appContext.unbindService(serviceConnection);
                serviceConnection = null;
            }
            appContext.stopService(bindIntent);
            serviceStarted =false;
            try {
                // The main thread waits at most 2 seconds for the toast thread before going on.
                countDownLatch.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                AppLog.logMessage(logTag, appContext, "e", "HH2: Should not happen but did; reason: " + ex.getMessage());
            }
        }
        setResult(RESULT_OK, null);
        // Clearing the shared patient and the static measurement list means the next launch starts
        // with no selection and no stored batches.
        Contact.instance = null;
        measurements.clear();
    }
}
