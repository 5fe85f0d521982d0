package com.valravik.health.at.home;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import stub.ApsServer;
@RunWith(RobolectricTestRunner.class)
public class J8ProbeTest {
    @Test public void probe() throws Exception {
        AppHarness h = AppHarness.launch();
        ApsServer aps = new ApsServer("hah-aps-client", "hah-aps-secret").account("gateway", "aps-secret").start();
        h.provisioning.settings().setProperty("aps.url", aps.baseUrl());
        h.tapLogin(); h.openHome(); h.pickPatient(ConfigStore.currentPatient);
        System.out.println("PROBE aps pw=" + ConfigStore.apsConfig.getPassword() + " token=" + ConfigStore.apsConfig.getToken() + " region=" + ConfigStore.apsConfig.getRegion());
        try { AppHarness.waitFor(() -> aps.latest() != null); System.out.println("PROBE APB posted"); } catch (AssertionError e) { System.out.println("PROBE no APB"); }
        h.close(); aps.stop();
    }
}
