package com.valravik.health.at.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.ApsServer;

/** APS remote management from BaseManager's start, against stub.ApsServer (tcp:// broker). */
@RunWith(RobolectricTestRunner.class)
public class ApsRemoteTest {
    private AppHarness h;
    private ApsServer aps;

    @After
    public void tearDown() {
        if (h != null) h.close();
        if (aps != null) aps.stop();
    }

    /** Login provisions the APS server; the provisioned patient starts BaseManager, whose APS thread connects. */
    private void start() throws Exception {
        aps = new ApsServer("hah-aps-client", "hah-aps-secret").account("gateway", "aps-secret").start();
        h = AppHarness.launch();
        h.provisioning.settings().setProperty("aps.url", aps.baseUrl());
        h.provisioning.settings().setProperty("aps.password", aps.tokenUrl());
        assertNull(h.tapLogin());
        h.openHome();
        AppHarness.waitFor(() -> aps.latest() != null);
        assertEquals("CONNECTED", aps.awaitStatus(10000));
    }

    /** Sends an LNI operation; checks the echoed transaction id and the status; returns the payload. */
    private JsonObject lni(int operation, String payload, int status) throws Exception {
        aps.publish("LNI", ApsServer.lni("tx" + operation, "{\"operation\":" + operation + ",\"payload\":" + payload + "}"));
        byte[] reply = aps.awaitReply("LNI", 5000);
        assertNotNull("no reply to operation " + operation, reply);
        assertEquals("tx" + operation, new String(reply, 0, 128, StandardCharsets.UTF_8).trim());
        JsonObject json = Json.parse(new String(reply, 128, reply.length - 128, StandardCharsets.UTF_8)).asObject();
        assertEquals(status, json.getInt("status", -1));
        return json.get("payload").asObject();
    }

    @Test
    public void commandsAreAnswered() throws Exception {
        start();
        String saved = new String(Files.readAllBytes(new File(h.app.getFilesDir(), "APS/APSFile.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("<expirationTime>PT86400S</expirationTime>"));   // the server's P1D
        aps.publish("APS-CDC-WAN", new byte[] {0x01, 0x2a});
        assertArrayEquals(new byte[] {(byte) 0x81, 0x2a}, aps.awaitReply("APS-CDC-WAN", 5000));

        for (int i = 0; i < 500; i++) AppLog.logMessage("t", h.app, "i", "an earlier line " + i);
        aps.publish("LNI", "{}".getBytes(StandardCharsets.UTF_8));   // no whole transaction id: no reply, no crash
        JsonObject patients = lni(31, "{\"path\":\"PATIENTS\"}", 0).get("config").asObject();
        assertEquals("Doe", patients.get("patients").asArray().get(0).asObject().getString("familyName", ""));

        boolean autoPair = !ConfigStore.autoPairingEnabled;
        lni(32, "{\"path\":\"BLUETOOTH\",\"config\":{\"autoPairingEnabled\":" + autoPair + "}}", 0);
        assertEquals(autoPair, ConfigStore.autoPairingEnabled);
        // keys left out keep their settings
        boolean delete = ConfigStore.deleteStoredMeasurements;
        boolean continuous = ConfigStore.filterContinuous;
        lni(32, "{\"path\":\"ADVANCED\",\"config\":{\"dontRetrieveStoredMeasurements\":" + ConfigStore.getStoredMeasurements + "}}", 0);
        assertEquals(delete, ConfigStore.deleteStoredMeasurements);
        assertEquals(continuous, ConfigStore.filterContinuous);
        lni(32, "{\"path\":\"AHD\",\"config\":{\"timeZone\":\"Pacific/Chatham\"}}", 0);
        assertEquals("Pacific/Chatham", TimeZone.getDefault().getID());
        lni(32, "{\"path\":\"PATIENTS\",\"config\":{}}", 4);   // no patients field: refused, not a crash
        lni(32, "{\"path\":\"BLUETOOTH\",\"config\":true}", 1);   // a config that is not an object
        String three = lni(11, "{\"name\":\"DEBUG_LOG\",\"lines\":3}", 0).getString("content", "");
        assertEquals(3, three.split("Elapsed Time:", -1).length - 1);   // every entry ends with its elapsed time

        String log = lni(11, "{\"name\":\"DEBUG_LOG\"}", 0).getString("content", "");   // 500 lines by default: over 8,092 bytes
        assertFalse(log.contains("Uncaught exception"));   // the crash handler did not run

        lni(99, "{}", 2);   // UNKNOWN_COMMAND
        lni(100, "{}", 0);   // FACTORY_RESET
        assertTrue(ConfigStore.getPatients().isEmpty());
    }

    @Test
    public void droppedConnectionIsRestarted() throws Exception {
        start();
        ApsServer.Apb apb = aps.latest();
        ApsSessionThread thread = h.service.getApsThread();
        AppHarness.waitFor(thread::isConnected);   // CONNECTED's QoS-2 handshake is done
        shadowOf(h.home).clickMenuItem(R.id.restart_aps);
        assertEquals("APS is already connected", ShadowToast.getTextOfLatestToast());
        assertTrue(aps.dropGateway());
        assertEquals("LOST", aps.awaitStatus(5000));
        AppHarness.waitFor(() -> !thread.isConnected());
        // The app hears of the loss after Paho's disconnectForcibly() (its default 30 s quiesce
        // time), then HealthAtHome restarts the APS from the saved APB file.
        String status = null;
        for (long end = System.nanoTime() + 45_000_000_000L; status == null && System.nanoTime() < end; ) {
            AppHarness.idle();
            status = aps.awaitStatus(100);
        }
        assertEquals("CONNECTED", status);
        assertSame(apb, aps.latest());
        AppHarness.waitFor(() -> h.service.getApsThread().isConnected());
    }
}
