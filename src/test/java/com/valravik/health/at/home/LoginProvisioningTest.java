/*
 * Starts the app from its launcher against the provisioning server held by AppHarness and checks
 * what a login leaves in ConfigStore's statics and on the main screen. A test may change the
 * server's settings Properties before tapping login to steer the outcome. Two tests act out a new
 * process by resetting statics and calling relaunch, so only what the app saved to storage can
 * make them pass. tearDown closes the harness only when the test got as far as creating it.
 */
package com.valravik.health.at.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Arrays;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** From the launcher: login with provisioning against stub.ProvisioningServer, main screen, BaseManager. */
@RunWith(RobolectricTestRunner.class)
public class LoginProvisioningTest {

    /**
     * Stays null until a test calls launch or startApp.
     */
    private AppHarness h;

    @After
    public void tearDown() {
        if (h != null) h.close();
    }

    /**
     * Linear search of ConfigStore's patients by exact display name; returns the first match, or
     * null, which surfaces as a NullPointerException at the caller.
     */
    private static Contact patient(String displayName) {
        for (Contact c : ConfigStore.getPatients()) {
            if (c.getDisplayName().equals(displayName)) return c;
        }
        return null;
    }

    @Test
    public void loginFillsConfigStoreAndOpensMainScreen() throws Exception {
        h = AppHarness.launch();
        // A positive height means the field was laid out on the login screen, not hidden.
        assertTrue(h.login.findViewById(R.id.edit_carespan_url).getHeight() > 0);   // Program shows above the user name
        // Read before logging in, so the expected URLs are the ones the server hands out.
        Properties s = h.provisioning.settings();
        // tapLogin returns the error dialog it saw, or null when the login went through.
        assertNull(h.tapLogin());
        h.openHome();

        Contact jane = patient("Doe Jane");
        assertEquals("Jane", jane.getGivenName());
        assertEquals("Doe Jane", ConfigStore.currentPatient);
        assertEquals(s.getProperty("soap.url"), ConfigStore.getCurrentSoapConfig().getUrl());
        assertEquals(s.getProperty("fhir.server"), ConfigStore.getCurrentFhirConfig().getServerUrl());
        assertEquals(s.getProperty("aps.url"), ConfigStore.apsConfig.getUrl());
        assertTrue(ConfigStore.getWhitelist().containsAll(Arrays.asList("BP Monitor", "Glucose Meter", "Thermometer")));
        assertEquals("Doe Jane", ((TextView) h.home.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void refusedPasswordShowsErrorDialog() throws Exception {
        h = AppHarness.launch();
        // Changing the password the server expects makes the one the login screen sends be
        // refused.
        h.provisioning.settings().setProperty("exchange.password", "not-the-one-handed-out");
        AlertDialog error = h.tapLogin();
        assertNotNull(error);
        assertEquals("Incorrect Credentials", AppHarness.text(error));
    }

    /** Fault 1: the URL set in the 7-tap dialog is kept for the next start. */
    @Test
    public void bootUrlFromConfigureDialogIsKept() throws Exception {
        h = AppHarness.launch();
        EditText url = openBootUrlDialog();
        assertEquals(h.provisioning.bootUrl(), url.getText().toString());
        url.setText("https://127.0.0.1:9");
        AppHarness.errorDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the relaunch the dialog can only show the new URL if it was stored.
        h.relaunch();
        assertEquals("https://127.0.0.1:9", openBootUrlDialog().getText().toString());
    }

    private EditText openBootUrlDialog() {
        // Seven taps on the configure button open the boot URL dialog, then fetched through
        // AppHarness.errorDialog.
        for (int i = 0; i < 7; i++) h.login.findViewById(R.id.login_configure_button).performClick();
        // Lets the dialog show before its field is looked up.
        AppHarness.idle();
        return AppHarness.errorDialog().findViewById(R.id.login_edit_url);
    }

    /** Picking a patient starts and binds BaseManager; its log broadcasts reach the main screen (fault 2). */
    @Test
    public void pickingPatientStartsBaseManager() throws Exception {
        h = AppHarness.launch();
        // With no patient marked current, login does not pick one, so nothing is started until
        // pickPatient.
        h.provisioning.settings().setProperty("patient.1.current", "false");
        assertNull(h.tapLogin());
        h.openHome();
        // No service may be started before a patient is chosen.
        assertNull(shadowOf(h.app).peekNextStartedService());

        BaseManager service = h.pickPatient("Roe Richard");
        assertNotNull(service.getManager());
        assertNotNull(service.getTranslator());
        // Exactly one bound connection: the main screen binds BaseManager once.
        assertEquals(1, shadowOf(h.app).getBoundServiceConnections().size());
        assertEquals("Roe Richard", Contact.instance.getDisplayName());

        service.broadcastLog("systolic 120 mmHg");
        AppHarness.idle();
        // The main screen logging the broadcast message shows the broadcast reached it.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("systolic 120 mmHg")));
    }

    /** Settings saved at exit are read back at the next start (fault 3: SEND_FHIR, patient names). */
    @Test
    public void settingsSurviveRestart() throws Exception {
        h = AppHarness.startApp();
        shadowOf(h.home).clickMenuItem(R.id.enable_fhir_uploads);
        shadowOf(h.home).clickMenuItem(R.id.enable_pcd01_uploads);
        // The FHIR item must leave sendFhir false, the value that has to be saved and restored.
        assertFalse(ConfigStore.sendFhir);
        h.exitHome();

        // a new process starts with the defaults in memory
        ConfigStore.sendFhir = true;
        // Patients are cleared too, so their names can only come back from saved settings.
        ConfigStore.getPatients().clear();
        h.relaunch();
        AlertDialog error = h.tapLogin();
        // The dialog's text is the failure message, so a refused login shows why.
        assertNull(error == null ? "" : AppHarness.text(error), error);
        h.openHome();
        assertFalse(ConfigStore.sendFhir);
        assertEquals("Doe", patient("Doe Jane").getFamilyName());
        assertEquals("Jane", patient("Doe Jane").getGivenName());
    }
}
