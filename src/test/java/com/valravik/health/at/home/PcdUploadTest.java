/*
 * Drives PCD-01 uploads end to end against stub.PcdReceiver. Each test starts the app through
 * AppHarness and gets one ConnectionBatch, either from a simulated BLE scale or by calling
 * PhdManager2's static reporting methods directly. It then checks what the receiver got, how many
 * SAML tokens it issued, the audit log, the batch's count and any result dialog. The receiver, the
 * static SAML token and AuditLogActivity.isVisible are reset before each test. tearDown stops the
 * main screen before closing the harness and the receiver. The tests wait for a batch count of 2
 * after a sent upload and expect 0 after a refused or failed one.
 */
package com.valravik.health.at.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.http.SamlTokenStore;

import com.eclipsesource.json.JsonObject;
import com.valravik.intermediary.MderFloat;
import com.valravik.intermediary.MdsIntermediary;
import com.valravik.intermediary.MetricFormatter;
import com.valravik.intermediary.MetricIntermediary;
import com.valravik.intermediary.NumericEntry;
import com.valravik.intermediary.SpecializationStruct;
import com.valravik.intermediary.TimeStruct;
import com.valravik.manager.PhdManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stub.BleDevice;
import stub.FhirServer;
import stub.PcdReceiver;

/** PCD-01 upload from the main screen, plain and with a SAML token, against stub.PcdReceiver. */
@RunWith(RobolectricTestRunner.class)
public class PcdUploadTest {

    private PcdReceiver receiver;
    /**
     * Null until a test starts the app, which is why tearDown checks it before use.
     */
    private AppHarness h;

    @Before
    public void setUp() throws Exception {
        // The second argument is the STS password the tests treat as right; "not-the-password"
        // draws the SAML account error instead.
        receiver = new PcdReceiver("gateway", "sts-secret");
        // A fresh process: no SAML token and no audit log screen of earlier tests.
        AuditLogActivity.isVisible = false;
        // getDeclaredField with setAccessible reaches the private field. set with a null target
        // works only because samlToken is static, so without this reset a token fetched in one
        // test would stay in the class for the next test in the same JVM.
        Field token = SamlTokenStore.class.getDeclaredField("samlToken");
        token.setAccessible(true);
        token.set(null, "");
    }

    @After
    public void tearDown() {
        // The main screen is paused, stopped and destroyed before the harness closes; both steps
        // are skipped when a test failed before the harness was made.
        if (h != null && h.homeController != null) h.homeController.pause().stop().destroy();
        if (h != null) h.close();
        // The receiver is made in setUp, so unlike h it is never null here.
        receiver.close();
    }

    /** Logs in with the SOAP settings pointing at the stand-in, picks the patient; PCD-01 uploads only. */
    private void start(String soapUrl, String stsPassword) throws Exception {
        // startApp takes alternating setting keys and values: the PCD-01 URL, this receiver's STS
        // URL and the STS password. Callers choose plain or secured upload through soapUrl, and a
        // right or wrong password through stsPassword.
        h = AppHarness.startApp("soap.url", soapUrl, "soap.stsUrl", receiver.stsUrl(), "soap.pass", stsPassword);
        ConfigStore.sendFhir = false;
    }

    /** A scale's session as the device managers report it: connect, batch, 72.5 kg, disconnect. */
    private ConnectionBatch deviceSession() throws Exception {
        TimeStruct now = TimeStruct.now();
        MdsIntermediary mds = new MdsIntermediary(now, BaseManager.createConfig());
        mds.addSpecialization(new SpecializationStruct(MetricFormatter.compose(8, 0x100F)));
        mds.setSystemId("0011223344556677");
        mds.setModelName("HW-2");   // the hardware revision
        MetricIntermediary weight = MetricIntermediary.createWithCode(MetricFormatter.compose(2, 0xE140), now);
        // compose packs partition × 65536 + term, so this metric is 2 × 65536 + 57664 = 188736,
        // the code the HL7 check expects for body mass. The second argument is 4 × 65536 + 1731 =
        // 263875, the number the same check expects before MDC_DIM_KILO_G.
        weight.setNumericEntry(new NumericEntry(new MderFloat(-1, 725, MderFloat.FloatFormat.FLOAT), 0x06C3 + (4 << 16)));
        weight.setReferenceTime(now);
        // PhdManager2 is loaded by name and its methods opened with setAccessible because they are
        // not reachable from here; invoke with a null target works only because both are static.
        Class<?> devices = Class.forName("com.valravik.manager.PhdManager2");
        Method associated = devices.getDeclaredMethod("connectIntermediary", MdsIntermediary.class);
        Method received = devices.getDeclaredMethod("sendMetrics", List.class, MdsIntermediary.class);
        associated.setAccessible(true);
        received.setAccessible(true);
        // The steps follow a device's session: CONNECTED, then association, then the metrics, then
        // DISCONNECTED.
        BaseManager.broadcastState(h.service, "CONNECTED", "Scale");
        AppHarness.idle();
        associated.invoke(null, mds);
        received.invoke(null, Collections.singletonList(weight), mds);
        BaseManager.broadcastState(h.service, "DISCONNECTED", "Scale");
        AppHarness.idle();
        // Every caller reads the batch at index 0, so the session must leave exactly one
        // ConnectionBatch in the list.
        assertEquals(1, HealthAtHome.measurements.size());
        return HealthAtHome.measurements.get(0);
    }

    private void tapUpload() {
        h.uploadButton().performClick();
    }

    /** Waits for the result dialog and returns its message (the HTML its WebView was given). */
    private String resultDialog() {
        // Polls until a dialog exists and is showing; the message is then read from Robolectric's
        // record of the WebView's last loadDataWithBaseURL call.
        AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView message = dialog.findViewById(R.id.info_message);
        return shadowOf(message).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void plainUploadFromButtonReachesReceiverAndMarksSent() throws Exception {
        PhdManager.setScanWindow(1000, 2000);
        start(receiver.pcdUrl(), "sts-secret");
        // Auto upload is on after start, as securedAutomaticUploadGetsTokenFirst asserts, so this
        // click turns it off and the measurement waits for the button.
        MainMenuTest.click(h.home, R.id.upload_automatically);
        assertFalse(ConfigStore.autoUpload);
        // the BLE stand-in scale, which serves no System ID, takes a weight
        shadowOf(h.home).clickMenuItem(R.id.auto_connect);
        new BleDevice(BleDevice.Kind.WEIGHT_SCALE, "C0:00:00:00:00:11", "Scale").measure("72.5").advertise();
        RecyclerView list = h.home.findViewById(R.id.msmt_recycler_view);
        AppHarness.waitFor(() -> AppHarness.listText(h.home).contains("72.500"));
        ConnectionBatch batch = HealthAtHome.measurements.get(0);
        assertEquals(1, list.getAdapter().getItemCount());

        tapUpload();
        AppHarness.waitFor(() -> batch.getCount() == 2);
        AppHarness.idle();

        assertEquals(1, receiver.received().size());
        String hl7 = receiver.received().get(0);
        assertTrue(hl7, hl7.contains("|NM|188736^MDC_MASS_BODY_ACTUAL^MDC|") && hl7.contains("|72.500|263875^MDC_DIM_KILO_G^MDC|"));
        // A plain PCD-01 URL needs no SAML token, so the token service is never asked.
        assertEquals(0, receiver.tokensIssued());
        assertTrue(AuditLogActivity.entries.get(0).contains("accepted by PCD-01 receiver " + receiver.pcdUrl()));
        assertEquals(5, batch.getLimit());
        // The sent batch leaves the measurement list.
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void patientFromTheEditorGoesOutWithFamilyAndGivenNames() throws Exception {
        FhirServer fhir = new FhirServer("hah-fhir-client", "hah-fhir-secret", "gateway", "fhir-secret");
        try {
            // sendFhir is not turned off in this test, so the picked patient also reaches the FHIR
            // server, which the wait below needs.
            h = AppHarness.startApp("soap.url", receiver.pcdUrl(), "fhir.server", fhir.baseUrl(), "fhir.oauth.url", fhir.tokenUrl());
            MainMenuTest.click(h.home, R.id.patient_configs);
            Intent opened = shadowOf(h.home).getNextStartedActivity();
            ActivityController<PatientConfigActivity> editor = Robolectric.buildActivity(PatientConfigActivity.class, opened).setup();
            PatientConfigActivity form = editor.get();
            // The editor opens showing the current patient's family name, Doe.
            assertEquals("Doe", ((TextView) form.findViewById(R.id.edit_patient_family_name)).getText().toString());
            form.findViewById(R.id.btn_add_config).performClick();
            MainMenuTest.type(form, R.id.edit_patientconfig_name, "Poe Edgar");
            MainMenuTest.type(form, R.id.edit_patient_family_name, "Poe");
            MainMenuTest.type(form, R.id.edit_patient_given_name, "Edgar");
            MainMenuTest.type(form, R.id.edit_patient_id, "P-1003");
            form.findViewById(R.id.btn_add_config).performClick();
            // The editor is torn down and its RESULT_OK handed to the main screen by hand, since
            // Robolectric does not deliver results between separately built activities.
            editor.pause().stop().destroy();
            shadowOf(h.home).receiveResult(opened, Activity.RESULT_OK, null);
            h.pickPatient("Poe Edgar");

            deviceSession();   // uploads automatically

            AppHarness.waitFor(() -> receiver.received().size() == 1 && !fhir.resources("Patient").isEmpty());
            // HL7 writes the name as family^given, so Poe comes before Edgar.
            assertTrue(receiver.received().get(0), receiver.received().get(0).contains("|Poe^Edgar"));
            JsonObject name = fhir.resources("Patient").get(0).get("name").asArray().get(0).asObject();
            assertEquals("Poe", name.getString("family", ""));
            assertEquals("Edgar", name.get("given").asArray().get(0).asString());
        } finally {
            fhir.close();
        }
    }

    @Test
    public void securedAutomaticUploadGetsTokenFirst() throws Exception {
        start(receiver.securePcdUrl(), "sts-secret");
        assertTrue(ConfigStore.autoUpload);
        ConnectionBatch batch = deviceSession();

        AppHarness.waitFor(() -> batch.getCount() == 2);

        // The secured URL makes the app fetch exactly one SAML token for its single PCD-01
        // message.
        assertEquals(1, receiver.tokensIssued());
        assertEquals(1, receiver.received().size());
        String hl7 = receiver.received().get(0);
        // (?s) lets .* cross the line breaks between HL7 segments. After the MDC_ID_PROD_SPEC_HW
        // code and one arbitrary field, the next field must be HW-2, the model name deviceSession
        // set.
        assertTrue(hl7, hl7.matches("(?s).*\\|ST\\|531974\\^MDC_ID_PROD_SPEC_HW\\^MDC\\|[^|]*\\|HW-2\\|.*"));
    }

    @Test
    public void wrongStsPasswordShowsSamlAccountErrorAndTheMendedOneUploads() throws Exception {
        start(receiver.securePcdUrl(), "not-the-password");
        ConnectionBatch batch = deviceSession();

        String message = resultDialog();

        assertEquals(h.home.getString(R.string.saml_account_error), message);
        assertEquals(0, receiver.received().size());
        // Nothing reached the receiver and the count is 0, so the batch stays unsent for the later
        // tap.
        assertEquals(0, batch.getCount());

        // the upload has ended: upload options can be changed again ("Cannot change ..." while uploading)
        AppHarness.waitFor(() -> {
            // Each poll clicks the toggle, and the click is refused while the failed upload is
            // still ending. The loop stops at the first click that switches auto upload off, which
            // also keeps the later upload manual.
            MainMenuTest.click(h.home, R.id.upload_automatically);
            return !ConfigStore.autoUpload;
        });
        // the password mended in the SOAP editor uploads on the next tap
        MainMenuTest.click(h.home, R.id.soap_configs);
        ActivityController<SoapConfigActivity> editor = Robolectric.buildActivity(SoapConfigActivity.class,
                shadowOf(h.home).getNextStartedActivity()).setup();
        MainMenuTest.type(editor.get(), R.id.edit_sts_password, "sts-secret");
        // The saved password is the one the next tap's upload uses.
        editor.get().findViewById(R.id.btn_update_config).performClick();
        editor.pause().stop().destroy();
        tapUpload();
        AppHarness.waitFor(() -> batch.getCount() == 2);
        assertEquals(1, receiver.received().size());
    }

    @Test
    public void errInAckShowsPcdUploadError() throws Exception {
        // Only P-1002 is known to the receiver, so the message arrives but is answered with an
        // error ACK.
        receiver.setKnownPatients("P-1002");
        start(receiver.pcdUrl(), "sts-secret");
        ConnectionBatch batch = deviceSession();

        String message = resultDialog();

        assertTrue(message, message.startsWith(h.home.getString(R.string.pcd_upload_error)));
        assertTrue(message, message.contains("MSA|AE|") && message.contains("204^Unknown key identifier"));
        // The message did reach the receiver, yet the batch count is 0 because the ACK refused it.
        assertEquals(1, receiver.received().size());
        assertEquals(0, batch.getCount());
        assertTrue(AuditLogActivity.entries.get(0).contains("sent to PCD-01 receiver " + receiver.pcdUrl() + " FAILED."));
    }
}
