/*
 * Exercises HealthAtHome's toolbar menu in an app started by AppHarness: the config editors, the
 * whitelist screen, help and about dialogs, and the toggle items. A tap goes through click, which
 * performs the toolbar action and idles; items that start an activity go through open, which
 * checks the intent's target and builds that activity from it. Flags private to library classes
 * are read by reflection through field. Some tests act out a restart by clearing static state and
 * reloading it from ConfigStore's files. After each test the harness is closed and ConfigStore's
 * statics are reset.
 */
package com.valravik.health.at.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.valravik.manager.PhdManager;

import app.agent.image.Nexus;
import app.phd.mapping.FilterStore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** HealthAtHome's menu, from the program's start, reaching the editors and the parts its items set. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /**
     * A fresh harness for each test, built in start.
     */
    private AppHarness h;

    @Before
    public void start() throws Exception {
        h = AppHarness.startApp();
    }

    @After
    public void stop() {
        h.close();
        // ConfigStore's statics live on across tests in the same JVM, so they are put back here.
        ConfigStore.resetAll(h.app);
    }

    /** A tap on an item of HealthAtHome's options menu (its toolbar). */
    static void click(HealthAtHome home, int item) {
        ((Toolbar) home.findViewById(R.id.toolbar_search_id)).getMenu().performIdentifierAction(item, 0);
        // Idling lets the item's handler and anything it posts run before the caller checks the
        // result.
        AppHarness.idle();
    }

    private void click(int item) {
        click(h.home, item);
    }

    /**
     * Taps the item, requires the next started intent to target type by class name, then builds
     * and sets up that activity from the same intent so it gets whatever extras the menu passed.
     */
    private <T extends Activity> ActivityController<T> open(int item, Class<T> type) {
        click(item);
        Intent intent = shadowOf(h.home).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * The cast to TextView also covers EditText fields, as EditText extends it.
     */
    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * Clicks and then idles, so the click's work is done before the next step.
     */
    private static void press(Activity a, int id) {
        a.findViewById(id).performClick();
        AppHarness.idle();
    }

    /**
     * Reads a field declared on type itself (not inherited), null as of for a static; the
     * unchecked cast means a wrong T shows up as a ClassCastException at the call site.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(Class<?> type, String name, Object of) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(of);
    }

    /** Clicks the item: its target must flip; clicks again: it must be back. */
    private void toggle(int item, Callable<Boolean> target) throws Exception {
        boolean before = target.call();
        click(item);
        // The item's resource entry name is the failure message, so a failing toggle names its
        // item; checking both taps makes the test hold whether the item starts on or off.
        assertEquals(h.app.getResources().getResourceEntryName(item), !before, target.call());
        click(item);
        assertEquals(before, target.call());
    }

    /** Adds "config two" and "config one", saves "config one" again with "new", removes "config two", closes the screen. */
    private void addUpdateRemove(int item, Class<? extends Activity> type, int nameId, int valueId) {
        ActivityController<? extends Activity> c = open(item, type);
        Activity a = c.get();
        for (String name : new String[] {"config two", "config one"}) {
            // The first press opens an add and the second saves it, so each pass adds one config
            // with value "old".
            press(a, R.id.btn_add_config);
            type(a, nameId, name);
            type(a, valueId, "old");
            press(a, R.id.btn_add_config);
        }
        // Saving "config one" again through update must replace its value with "new", not add a
        // second entry.
        type(a, nameId, "config one");
        type(a, valueId, "new");
        press(a, R.id.btn_update_config);
        Spinner spinner = a.findViewById(R.id.settings_spinner);
        spinner.setSelection(1);
        // The assertion makes sure index 1 really is "config two" before that entry is removed.
        assertEquals("config two", spinner.getSelectedItem());
        press(a, R.id.btn_remove_config);
        press(a, R.id.btn_add_config);   // an add left open is not saved
        c.pause().stop().destroy();
    }

    private static <T> void assertKept(List<T> configs, Function<T, String> name, Function<T, String> value) {
        // Maps each config's name to its value; a later duplicate name would overwrite an earlier
        // one.
        Map<String, String> byName = new HashMap<>();
        configs.forEach(c -> byName.put(name.apply(c), value.apply(c)));
        assertEquals("new", byName.get("config one"));
        assertFalse(byName.containsKey("config two"));
        // A null or empty name would mean the add left open at the end was saved.
        assertFalse(byName.keySet().stream().anyMatch(n -> n == null || n.isEmpty()));
    }

    @Test
    public void editorsSurviveRestart() {
        addUpdateRemove(R.id.soap_configs, SoapConfigActivity.class, R.id.edit_soapconfig_name, R.id.edit_soapurl);
        addUpdateRemove(R.id.fhir_configs, FhirConfigActivity.class, R.id.edit_fhirconfig_name, R.id.edit_fhirurl);
        addUpdateRemove(R.id.patient_configs, PatientConfigActivity.class, R.id.edit_patientconfig_name, R.id.edit_patient_id);
        ActivityController<ApsConfigActivity> aps = open(R.id.aps_config, ApsConfigActivity.class);
        type(aps.get(), R.id.edit_apsurl, "new");
        press(aps.get(), R.id.btn_update_config);
        aps.pause().stop().destroy();

        // a restart: nothing kept in memory, all read back from ConfigStore's files
        ConfigStore.soapConfigs.clear();
        ConfigStore.fhirConfigs.clear();
        ConfigStore.getPatients().clear();
        ConfigStore.apsConfig = null;
        // With every in-memory list cleared, whatever is asserted below must have come from these
        // two loads.
        ConfigStore.loadSettings(h.app);
        ConfigStore.loadPatients(h.app);

        assertKept(ConfigStore.soapConfigs, ConfigHolder.SoapSettings::getName, ConfigHolder.SoapSettings::getUrl);
        assertKept(ConfigStore.fhirConfigs, ConfigHolder.FhirSettings::getName, ConfigHolder.FhirSettings::getServerUrl);
        // The patient id typed in the editor is read back through getCodeSystem.
        assertKept(ConfigStore.getPatients(), Contact::getDisplayName, Contact::getCodeSystem);
        assertEquals("new", ConfigStore.apsConfig.getUrl());
    }

    @Test
    public void whitelistEditReachesPhdManager() {
        ActivityController<WhitelistActivity> c = open(R.id.white_list, WhitelistActivity.class);
        WhitelistActivity a = c.get();
        // Twelve hex digits typed without separators must be stored as colon-separated pairs in
        // both PhdManager and ConfigStore.
        type(a, R.id.edit_whitelist, "0A1B2C3D4E5F");
        press(a, R.id.whitelist_add_btn);
        assertTrue(PhdManager.getAllowedNames().contains("0A:1B:2C:3D:4E:5F"));
        assertTrue(ConfigStore.getWhitelist().contains("0A:1B:2C:3D:4E:5F"));

        ListView list = a.findViewById(R.id.whitelist);
        // The row index comes from PhdManager's list, which assumes the adapter shows that list in
        // the same order.
        int row = PhdManager.getAllowedNames().indexOf("0A:1B:2C:3D:4E:5F");
        // A row inflated with a null convert view is detached, yet its delete button must still
        // act.
        list.getAdapter().getView(row, null, list).findViewById(R.id.whitelist_delete_btn).performClick();
        assertFalse(PhdManager.getAllowedNames().contains("0A:1B:2C:3D:4E:5F"));

        type(a, R.id.edit_whitelist, "0A1B2C3D4E60");
        press(a, R.id.whitelist_add_btn);
        // A second address is added first so the clear item has something to empty.
        shadowOf(a).clickMenuItem(R.id.clear_whitelist);
        assertTrue(PhdManager.getAllowedNames().isEmpty());
        assertTrue(ConfigStore.getWhitelist().isEmpty());
        c.pause().stop().destroy();
    }

    /**
     * Takes the URL last loaded into the latest dialog's WebView, strips the asset prefix and
     * opens that asset, so an unpackaged page fails with an IOException; the URL is returned for
     * comparison.
     */
    private String assertHelpPageExists() throws Exception {
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.helpView);
        String url = shadowOf(page).getLastLoadedUrl();
        h.app.getAssets().open(url.replace("file:///android_asset/", "")).close();
        return url;
    }

    @Test
    public void helpPagesAndAbout() throws Exception {
        ActivityController<FhirConfigActivity> fhir = open(R.id.fhir_configs, FhirConfigActivity.class);
        press(fhir.get(), R.id.fhir_url_help_button);
        String shown = assertHelpPageExists();
        fhir.recreate(); // a rotation reopens the help that was showing
        assertEquals(shown, assertHelpPageExists());
        fhir.pause().stop().destroy();
        ActivityController<ApsConfigActivity> aps = open(R.id.aps_config, ApsConfigActivity.class);
        press(aps.get(), R.id.aps_url_help_button);
        shown = assertHelpPageExists();
        aps.recreate();
        assertEquals(shown, assertHelpPageExists());
        aps.pause().stop().destroy();

        click(R.id.about);
        WebView about = ShadowDialog.getLatestDialog().findViewById(R.id.info_message);
        // The about page is loaded as data rather than a URL, so its HTML is read from the
        // loadDataWithBaseURL record.
        String text = shadowOf(about).getLastLoadDataWithBaseURL().data;
        assertTrue(text, text.contains("Version name: 1.0"));
        assertTrue(text, text.contains("Bluetooth Address: " + PhdManager.getBluetoothAddress(h.app)));
    }

    @Test
    public void uploadAndApsItemsSetTheirFlags() throws Exception {
        toggle(R.id.upload_automatically, () -> ConfigStore.autoUpload);
        toggle(R.id.enable_pcd01_uploads, () -> ConfigStore.sendPcd01);
        toggle(R.id.enable_fhir_uploads, () -> ConfigStore.sendFhir);
        // The APS item is tapped only once, so the test leaves demoMode flipped.
        boolean aps = ConfigStore.demoMode;
        click(R.id.enable_aps);
        assertEquals(!aps, ConfigStore.demoMode);
    }

    @Test
    public void deviceItemsReachPhdManager() throws Exception {
        // PhdManager2's flags are private statics, read by name through field with null as the
        // object.
        Class<?> state = Class.forName("com.valravik.manager.PhdManager2");
        toggle(R.id.delete_stored_data, () -> field(state, "autoDeleteEnabled", null));
        toggle(R.id.filter_po_continuous, PhdManager::isReady);
        toggle(R.id.filter_po_fast, () -> field(state, "discoveryEnabled", null));
        toggle(R.id.filter_po_slow, PhdManager::isScanning);
        toggle(R.id.filter_btle_duplicates, () -> ConfigStore.filterBeurerPulseOx);
        toggle(R.id.use_adv_filter, () -> field(Class.forName("com.valravik.manager.LeScanThread"), "scanEnabled", null));
    }

    @Test
    public void dumpAndSyncItemsReachTheirParts() throws Exception {
        toggle(R.id.save_pcdo01, () -> ConfigStore.savePcd01Dumps);
        // The APDU item counts as on when Nexus's agent name equals the files directory path.
        toggle(R.id.save_apdus, () -> h.home.getFilesDir().toString().equals(Nexus.getAgentName()));
        toggle(R.id.save_fhir_bundles, () -> ConfigStore.saveFhirDumps);
        toggle(R.id.synchronize_20601, () -> field(Nexus.class, "verbose", null));
    }

    @Test
    public void syncSettingSurvivesARestartIntoNexus() throws Exception {
        click(R.id.enable_pcd01_uploads);   // with PCD-01 on, leaving the main screen resets the settings
        assertFalse(ConfigStore.sendPcd01);
        click(R.id.synchronize_20601);
        h.exitHome();
        // a new process: the settings and Nexus at their start values until the app sets them
        ConfigStore.serializeConfig = true;
        // verbose is forced to true, as a fresh process would have it, so reading false later can
        // only come from the saved setting being applied.
        Field verbose = Nexus.class.getDeclaredField("verbose");
        verbose.setAccessible(true);
        verbose.set(null, true);
        h.relaunch();
        h.tapLogin();
        h.openHome();
        // Picking the current patient takes the app through the same steps as a normal start.
        h.pickPatient(ConfigStore.currentPatient);

        assertFalse(ConfigStore.serializeConfig);
        assertFalse((Boolean) verbose.get(null));
    }

    @Test
    public void clearItemsEmptyTheirTargets() throws Exception {
        // The filter list is private, so a SyncFilter built through its private constructor is
        // added to it directly.
        FilterStore filters = h.service.getDuplicateFilter();
        Constructor<?> filter = Class.forName("app.phd.mapping.SyncFilter").getDeclaredConstructor(String.class, String.class, String.class);
        filter.setAccessible(true);
        MainMenuTest.<List<Object>>field(FilterStore.class, "filters", filters).add(filter.newInstance("p", "d", "s"));
        click(R.id.clear_fhir_dup_filters);
        assertEquals(0, filters.size());

        // pendingDevices is a static list, so it is read with null as the object and filled with
        // one remote device.
        List<BluetoothDevice> pending = field(Class.forName("com.valravik.manager.ContinuaScanCallback"), "pendingDevices", null);
        pending.add(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        click(R.id.clear_blacklisted_phds);
        assertTrue(pending.isEmpty());

        // A sent batch gives the clear-screen item a row to remove.
        MeasurementListTest.batch(h.home, "sent", true);
        click(R.id.clear_screen);
        assertTrue(HealthAtHome.measurements.isEmpty());
    }
}
