package com.valravik.health.at.home;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import com.valravik.manager.PhdManager;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import stub.ProvisioningServer;
import stub.StandInTls;

/**
 * Shared test harness: runs the program from its start as Android would, under Robolectric
 * (use it from a {@code @RunWith(RobolectricTestRunner.class)} test).
 * <pre>
 *   AppHarness h = AppHarness.launch();   // stand-in up, permissions granted, launcher on its login screen
 *   h.provisioning.settings().setProperty("fhir.server", myFhir.url());   // optional, before login
 *   h.tapLogin();                          // Login tapped; null, or the error dialog that came up
 *   h.openHome();                          // follows LoginActivity's HealthAtHome intent
 *   h.pickPatient("Doe Jane");             // search + tap the row: BaseManager started and bound
 *   h.exitHome();                          // back + "Exit": service stopped, result handed to LoginActivity
 *   h.relaunch();                          // the launcher again in this process (statics stay)
 *   ... h.login, h.home, h.service (the real BaseManager), h.serviceController ...
 *   h.close();                             // in @After: stops the stand-in and the service
 * </pre>
 * {@code AppHarness.startApp()} does all four steps with the provisioned current patient
 * ({@code startApp(key, value, ...)} puts settings into the stand-in first); {@link #fromDrawer} opens
 * a screen of the main screen's drawer; {@link #listText} reads the measurement list as shown.
 * The stand-in is stub.ProvisioningServer on free loopback ports with stubs/provisioning.properties;
 * the boot URL setting (preference "exbootUrl") points at it; StandInTls makes the JVM trust the
 * stand-ins; the device has BLE. Waits are bounded ({@link #waitFor}); {@link #idle()} runs the main looper.
 */
public final class AppHarness {

    public static final Duration WAIT = Duration.ofSeconds(15);

    public final Application app = RuntimeEnvironment.getApplication();
    public final ProvisioningServer provisioning;
    public ActivityController<? extends Activity> loginController;
    public LoginActivity login;
    public ActivityController<HealthAtHome> homeController;
    public HealthAtHome home;
    public ServiceController<BaseManager> serviceController;
    private Intent homeIntent;
    public BaseManager service;

    private AppHarness() throws Exception {
        provisioning = new ProvisioningServer(Paths.get(System.getProperty("basedir", "."), "stubs/provisioning.properties")).start(0);
    }

    /** Stand-in, trust, a user's permissions, boot URL; starts the MAIN/LAUNCHER activity up to its login screen. */
    public static AppHarness launch() throws Exception {
        StandInTls.trustStandIns();
        AppHarness h = new AppHarness();
        Application app = h.app;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        HealthAtHome.serviceStarted = false;   // a new process: no service yet (static state outlives tests),
        HealthAtHome.measurements.clear();     // no measurements and no receivers of earlier screens
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // and a new Bluetooth adapter: PhdManager and PhdManager2 keep the first one they saw in statics
        ReflectionHelpers.setStaticField(PhdManager.class, "bluetoothAdapter", BluetoothAdapter.getDefaultAdapter());
        ReflectionHelpers.setStaticField(Class.forName("com.valravik.manager.PhdManager2"), "bluetoothAdapter", BluetoothAdapter.getDefaultAdapter());
        PreferenceStore.writeString(app, "exbootUrl", h.provisioning.bootUrl());
        h.loginController = startLauncher();
        h.login = (LoginActivity) h.loginController.get();
        idle();
        if (h.login.findViewById(R.id.login_button) == null) throw new IllegalStateException("no login screen");
        return h;
    }

    /** launch(), the settings (key, value, ...) put into the stand-in, tapLogin(), openHome(), pickPatient(the current patient). */
    public static AppHarness startApp(String... settings) throws Exception {
        AppHarness h = launch();
        for (int i = 0; i < settings.length; i += 2) h.provisioning.settings().setProperty(settings[i], settings[i + 1]);
        AlertDialog error = h.tapLogin();
        if (error != null) throw new IllegalStateException("login failed: " + text(error));
        h.openHome();
        h.pickPatient(ConfigStore.currentPatient);
        return h;
    }

    /** Resolves the manifest's MAIN/LAUNCHER activity through the PackageManager and starts it. */
    public static ActivityController<? extends Activity> startLauncher() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        main.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, main).setup();
    }

    /** Taps Login and waits until HealthAtHome is started (returns null) or a dialog shows (returns it). */
    public AlertDialog tapLogin() {
        login.findViewById(R.id.login_button).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null || errorDialog() != null);
        return shadowOf(login).peekNextStartedActivityForResult() != null ? null : errorDialog();
    }

    /**
     * The status dialog LoginActivity shows while provisioning waits on it (or its boot-URL dialog),
     * if any; not the device-discovered popup (same layout, with its device image shown).
     */
    public static AlertDialog errorDialog() {
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog d = ShadowDialog.getShownDialogs().get(i);
            if (d instanceof AlertDialog && d.isShowing() && d.findViewById(R.id.login_edit_url) != null
                    && d.findViewById(R.id.info_image).getVisibility() != View.VISIBLE) return (AlertDialog) d;
        }
        return null;
    }

    /** Starts the activity LoginActivity asked for (HealthAtHome) and, if it starts BaseManager, the service. */
    public HealthAtHome openHome() {
        homeIntent = shadowOf(login).getNextStartedActivityForResult().intent;
        homeController = Robolectric.buildActivity(HealthAtHome.class, homeIntent);
        prepareService();
        homeController.setup();
        home = homeController.get();
        idle();
        runStartedService();
        return home;
    }

    /** Picks a patient in the search list as a user would; the first pick starts and binds BaseManager. */
    public BaseManager pickPatient(String displayName) {
        Toolbar bar = home.findViewById(R.id.toolbar_search_id);
        Menu menu = bar.getMenu();
        menu.findItem(R.id.search).expandActionView();
        ((SearchView) menu.findItem(R.id.search).getActionView()).setQuery(displayName, false);
        idle();
        View[] row = new View[1];
        waitFor(() -> (row[0] = row(displayName)) != null);
        row[0].performClick();
        idle();
        runStartedService();
        idle();
        return service;
    }

    private View row(String displayName) {
        RecyclerView list = layOut(home.findViewById(R.id.card_recycler_view));
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tv_family_name);
            if (name != null && displayName.equals(name.getText().toString())) return name;
        }
        return null;
    }

    /** Lays a list out on a 1080x1920 screen, so that its rows exist as views. */
    public static RecyclerView layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The main screen's measurement list as shown: a line per visible text of its rows. */
    public static String listText(HealthAtHome home) {
        RecyclerView list = home.findViewById(R.id.msmt_recycler_view);
        list.getAdapter().notifyDataSetChanged();
        return shownText(layOut(list));
    }

    private static String shownText(View view) {
        if (view instanceof TextView) return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + "\n" : "";
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) text.append(shownText(((ViewGroup) view).getChildAt(i)));
        return text.toString();
    }

    /** The main screen's upload button (the upload item's action view). */
    public View uploadButton() {
        return ((Toolbar) home.findViewById(R.id.toolbar_search_id)).getMenu().findItem(R.id.upload_data).getActionView();
    }

    /** Starts the screen a drawer item of the main screen asks for, up to its binding to BaseManager. */
    public <T extends Activity> ActivityController<T> fromDrawer(int item, Class<T> type) {
        ((NavigationView) home.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        idle();
        return screen;
    }

    /** The BaseManager object exists before the app asks for it so that bindService hands out its binder. */
    private void prepareService() {
        if (serviceController != null) return;
        Intent intent = new Intent(app, BaseManager.class);
        serviceController = Robolectric.buildService(BaseManager.class, intent);
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BaseManager.class),
                service.onBind(intent));
    }

    /** Runs the real BaseManager (onCreate, onStartCommand) for the start request the app made. */
    private void runStartedService() {
        Intent started = shadowOf(app).peekNextStartedService();
        if (started == null || !BaseManager.class.getName().equals(started.getComponent().getClassName())) return;
        shadowOf(app).getNextStartedService();
        serviceController.withIntent(started);
        if (service.getManager() == null) serviceController.create(); // Android creates a started service once
        serviceController.startCommand(0, 1);
        idle();
    }

    /** Back and "Exit" on the main screen; a stopped BaseManager is destroyed; LoginActivity gets the result. */
    public void exitHome() {
        home.onBackPressed();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        if (shadowOf(app).getNextStoppedService() != null && service != null && service.getManager() != null) {
            serviceController.destroy();
        }
        shadowOf(login).receiveResult(homeIntent, shadowOf(home).getResultCode(), shadowOf(home).getResultIntent());
        idle();
    }

    /** Starts the launcher again (same process, same stand-in); then tapLogin() etc. as before. */
    public void relaunch() throws ClassNotFoundException {
        home = null;
        service = null;
        serviceController = null;
        loginController = startLauncher();
        login = (LoginActivity) loginController.get();
        idle();
    }

    /** Stops the stand-in, the service (its PhdManager and APS threads) and the activities. */
    public void close() {
        provisioning.stop();
        Runnable[] steps = {
            () -> { if (service != null && service.getManager() != null) serviceController.destroy(); },
            () -> { if (home != null && !home.isDestroyed()) homeController.pause().stop().destroy(); },
            () -> { if (!login.isDestroyed()) loginController.pause().stop().destroy(); }};
        for (Runnable step : steps) {
            try {
                step.run();
            } catch (RuntimeException ignored) {
                // teardown only
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Polls (idling the main looper) until the condition holds; fails after WAIT. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.nanoTime() + WAIT.toNanos();
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The dialog's title. */
    public static String text(AlertDialog d) {
        TextView t = d.findViewById(androidx.appcompat.R.id.alertTitle);
        return t != null ? t.getText().toString() : String.valueOf(d);
    }
}
