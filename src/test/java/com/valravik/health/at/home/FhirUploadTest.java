/*
 * Checks FHIR uploads end to end against a local FHIR server with OAuth. deliver() feeds a weight
 * and a waveform into the program's intermediary handler. upload() taps the upload button and
 * waits for the first "fhir" broadcast, whose fhirRsp extra the receiver registered in start()
 * collects. The tests then read back the server's resources and the duplicate filter's saved file.
 * This shows that repeated data is held back, that conditional creates don't duplicate resources,
 * that a deleted device is replaced, and that a bad client secret shows the OAuth error.
 */
package com.valravik.health.at.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.valravik.intermediary.MderFloat;
import com.valravik.intermediary.MdsIntermediary;
import com.valravik.intermediary.MetricFormatter;
import com.valravik.intermediary.MetricIntermediary;
import com.valravik.intermediary.NumericEntry;
import com.valravik.intermediary.RtsaEntry;
import com.valravik.intermediary.SpecializationStruct;
import com.valravik.intermediary.TimeStruct;
import com.valravik.manager.MdsEventListener;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.FhirServer;

/** FHIR upload from the main screen's upload button against stub.FhirServer. */
@RunWith(RobolectricTestRunner.class)
public class FhirUploadTest {

    /**
     * Written to the MDS without its hyphens as 0011223344556677; the Device identifier checks
     * expect the hyphenated form back.
     */
    private static final String PHD_ID = "00-11-22-33-44-55-66-77";
    /**
     * Filled by the receiver and cleared by upload(), so index 0 is the first answer to that tap.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();
    private FhirServer fhir;
    private AppHarness h;
    /**
     * Read when each test instance is built, which is before start() turns PCD-01 off, so tearDown
     * restores the value from before the test.
     */
    private final boolean pcd01 = ConfigStore.sendPcd01;

    @After
    public void tearDown() {
        ConfigStore.sendPcd01 = pcd01;
        if (h != null) h.close();
        if (fhir != null) fhir.close();
    }

    /** Login provisions FHIR at the stand-in (PCD-01 off); the user picks the patient. */
    private void start(String secret, boolean secure) throws Exception {
        fhir = new FhirServer("hah-fhir-client", "hah-fhir-secret", "gateway", "fhir-secret");
        ConfigStore.duplicateFilterFileName = ""; // statics outlive a test: BaseManager puts the file in this one's files dir
        h = AppHarness.startApp("fhir.server", secure ? fhir.secureBaseUrl() : fhir.baseUrl(),
                "fhir.oauth.url", secure ? fhir.secureTokenUrl() : fhir.tokenUrl(), "fhir.oauth.secret", secret);
        // Turns PCD-01 off after launch, so the upload only sends FHIR.
        ConfigStore.sendPcd01 = false;
        LocalBroadcastManager.getInstance(h.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getStringExtra("fhirRsp"));
            }
        }, new IntentFilter("fhir"));
    }

    /** A weigh scale hands BaseManager a weight and a waveform, as PhdManager does at release. */
    private void deliver(TimeStruct time, int decigrams) throws Exception {
        // Invoked with a null target, so getIntermediaryHandler must be static; setAccessible
        // allows the non-public call.
        Method handler = Class.forName("com.valravik.manager.PhdManager2").getDeclaredMethod("getIntermediaryHandler");
        handler.setAccessible(true);
        MdsEventListener device = (MdsEventListener) handler.invoke(null);
        MdsIntermediary mds = new MdsIntermediary(time, BaseManager.createConfig());
        mds.addSpecialization(new SpecializationStruct(MetricFormatter.compose(8, 0x100F)));
        mds.setSystemId(PHD_ID.replace("-", ""));
        MetricIntermediary weight = MetricIntermediary.createWithCode(MetricFormatter.compose(2, 0xE140), time);
        // Exponent -1 with mantissa 705 gives 70.5, the value weightObservation("70.5") looks for;
        // 712 gives 71.2.
        weight.setNumericEntry(new NumericEntry(new MderFloat(-1, decigrams, MderFloat.FloatFormat.FLOAT), MetricFormatter.compose(4, 0x06C3)));
        weight.setReferenceTime(time);
        MetricIntermediary wave = MetricIntermediary.createWithCode(MetricFormatter.compose(2, 19380), time);
        wave.setRtsaEntry(new RtsaEntry(new MderFloat(-1, 5, MderFloat.FloatFormat.FLOAT),
                new MderFloat(0, 2, MderFloat.FloatFormat.FLOAT), 20, Arrays.asList(3, 4, 5), MetricFormatter.compose(4, 512)));
        wave.setReferenceTime(time);
        // Association comes first, then both metrics arrive in one call that refers to the same
        // MDS.
        device.onAssociated(mds);
        device.onDataReceived(Arrays.asList(weight, wave), mds);
        AppHarness.idle();
    }

    /** Taps the main screen's upload button; returns the first "fhir" result. */
    private String upload() {
        results.clear();
        h.uploadButton().performClick();
        // Later broadcasts are not read here; for example, the OAuth test later waits for
        // DONE_FHIR after ERR_OAUTH.
        AppHarness.waitFor(() -> !results.isEmpty());
        return results.get(0);
    }

    private JsonObject savedFilter() throws Exception {
        // Saving first makes the file reflect the filter's current entries before it is read.
        h.service.getDuplicateFilter().save();
        String json = new String(Files.readAllBytes(new File(ConfigStore.duplicateFilterFileName).toPath()));
        return Json.parse(json).asObject().get("filter").asArray().get(0).asObject();
    }

    private JsonObject weightObservation(String value) {
        for (JsonObject o : fhir.resources("Observation")) {
            // Compares the JSON number's text, so "70.5" matches only a value written as 70.5.
            if (o.get("valueQuantity") != null && value.equals(o.get("valueQuantity").asObject().get("value").toString())) return o;
        }
        throw new AssertionError("no weight " + value);
    }

    private static String ref(JsonObject o, String name) {
        // Returns a reference such as "Device/x"; callers use substring(7) to drop the seven
        // characters of "Device/".
        return o.get(name).asObject().getString("reference", "");
    }

    private int identified() {
        // Counts only Observations that carry an identifier, which are the ones conditional
        // creates can match.
        return (int) fhir.resources("Observation").stream().filter(o -> o.get("identifier") != null).count();
    }

    @Test
    public void uploadStoresResourcesAndSameDataAgainCreatesNothing() throws Exception {
        start("hah-fhir-secret", true);
        ConfigStore.getCurrentFhirConfig().setLogEnabled(true); // capability exchange: URLs from {base}/root
        TimeStruct time = TimeStruct.now();
        deliver(time, 705);

        assertEquals("DONE_FHIR", upload());
        assertEquals("Doe", fhir.resources("Patient").get(0).get("name").asArray().get(0).asObject().getString("family", ""));
        // Two Device resources: the scale's own device and the gateway the extension points to.
        assertEquals(2, fhir.resources("Device").size());
        JsonObject weight = weightObservation("70.5");
        assertEquals("kg", weight.get("valueQuantity").asObject().getString("code", ""));
        String phd = ref(weight, "device");
        assertEquals(PHD_ID, fhir.resource("Device", phd.substring(7)).get("identifier").asArray().get(0).asObject().getString("value", ""));
        String gateway = weight.get("extension").asArray().get(0).asObject().get("valueReference").asObject().getString("reference", "");
        assertNotEquals(phd, gateway);
        JsonObject filter = savedFilter();
        // The filter stores ids with a /_history/1 suffix, which is stripped before comparing with
        // the plain references.
        assertEquals(ref(weight, "subject"), "Patient/" + filter.getString("patientId", "").replace("/_history/1", ""));
        assertEquals(gateway, "Device/" + filter.getString("phgDeviceId", "").replace("/_history/1", ""));
        assertEquals(phd, "Device/" + filter.getString("phdDeviceId", "").replace("/_history/1", ""));

        // same data again: the filter holds it back
        int observations = fhir.resources("Observation").size();
        // Same time and same 70.5 value, so the filter treats it as data already sent.
        deliver(new TimeStruct(time), 705);
        assertEquals("DONE_FHIR", upload());
        assertEquals(observations, fhir.resources("Observation").size());

        // and with the filters cleared from the menu, the server's conditional creates find it all
        int measured = identified();
        shadowOf(h.home).clickMenuItem(R.id.clear_fhir_dup_filters);
        // The menu action empties the filter, so the next upload must rely on the server to match
        // existing resources.
        assertEquals(0, h.service.getDuplicateFilter().size());
        deliver(new TimeStruct(time), 705);
        assertEquals("DONE_FHIR", upload());
        assertEquals(1, fhir.resources("Patient").size());
        assertEquals(2, fhir.resources("Device").size());
        // Equal counts mean each identified Observation was matched on the server rather than
        // created again.
        assertEquals(measured, identified());
    }

    @Test
    public void deletedDeviceGives400AndTheRebuiltBundleIsAccepted() throws Exception {
        start("hah-fhir-secret", false);
        TimeStruct time = TimeStruct.now();
        deliver(time, 705);
        assertEquals("DONE_FHIR", upload());
        String oldPhd = ref(weightObservation("70.5"), "device");
        // The server no longer has this device, but the saved filter still points to it.
        fhir.delete("Device", oldPhd.substring(7));

        // One minute later with 71.2, so the filter doesn't hold it back and the upload refers to
        // the deleted device.
        deliver(new TimeStruct(time).addMillis(60000), 712);
        assertEquals("DONE_FHIR", upload());

        String newPhd = ref(weightObservation("71.2"), "device");
        assertNotEquals(oldPhd, newPhd);
        assertEquals(PHD_ID, fhir.resource("Device", newPhd.substring(7)).get("identifier").asArray().get(0).asObject().getString("value", ""));
        assertEquals(1, fhir.resources("Patient").size());
        // The filter now holds the replacement device instead of the deleted one.
        assertEquals(newPhd, "Device/" + savedFilter().getString("phdDeviceId", "").replace("/_history/1", ""));
    }

    @Test
    public void wrongClientSecretShowsTheOAuthError() throws Exception {
        start("wrong-secret", false);
        deliver(TimeStruct.now(), 705);

        assertEquals("ERR_OAUTH", upload());
        AppHarness.idle();
        WebView message = ShadowDialog.getLatestDialog().findViewById(R.id.info_message);
        // The error dialog fills its WebView through loadDataWithBaseURL, and the shadow keeps
        // that data.
        String shown = shadowOf(message).getLastLoadDataWithBaseURL().data;
        assertTrue(shown, shown.startsWith(h.home.getString(R.string.oauth_error)) && shown.contains("invalid_client"));
        assertTrue(fhir.resources("Observation").isEmpty());
        // ERR_OAUTH is followed by DONE_FHIR, and waiting for it means tearDown closes the server
        // only after the upload has finished.
        AppHarness.waitFor(() -> results.contains("DONE_FHIR"));   // the upload has ended
    }
}
