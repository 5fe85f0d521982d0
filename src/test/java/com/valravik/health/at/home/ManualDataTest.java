package com.valravik.health.at.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stub.PcdReceiver;

/** A measurement typed in on the manual entry screen goes where a device's goes. */
@RunWith(RobolectricTestRunner.class)
public class ManualDataTest {

    private PcdReceiver receiver;
    private AppHarness h;

    @Before
    public void setUp() throws Exception {
        receiver = new PcdReceiver("gateway", "sts-secret");
        h = AppHarness.startApp("soap.url", receiver.pcdUrl(), "soap.stsUrl", receiver.stsUrl());
        ConfigStore.sendFhir = false;
        ConfigStore.autoUpload = false;
    }

    @After
    public void tearDown() {
        h.close();
        receiver.close();
    }

    /** Opens the screen from the drawer, types the blood pressure fields and taps Send. */
    private void send(String systolic, String diastolic, String mean, String pulse) {
        ActivityController<EnterManualDataActivity> screen = h.fromDrawer(R.id.nav_send_manual, EnterManualDataActivity.class);
        EnterManualDataActivity form = screen.get();
        assertEquals("Blood Pressure Cuff", form.deviceSpinner.getSelectedItem().toString());
        form.measurement1Edit.setText(systolic);
        form.measurement2Edit.setText(diastolic);
        form.measurement3Edit.setText(mean);
        form.measurement4Edit.setText(pulse);
        shadowOf(form).clickMenuItem(R.id.send_data);
        AppHarness.idle();
        assertTrue(form.isFinishing());
        screen.pause().stop().destroy();
    }

    @Test
    public void bloodPressureReachesListAndPcdReceiver() {
        send(".", "80", "93", "72");   // not a number: the screen closes, nothing is sent
        assertTrue(HealthAtHome.measurements.isEmpty());
        send("120", "80", "93", "72");

        String rows = AppHarness.listText(h.home);
        assertTrue(rows, rows.contains("Systolic: 120 mmHg\nDiastolic: 80 mmHg\nMean arterial pressure: 93 mmHg") && rows.contains("Pulse rate: 72 bpm"));

        View upload = h.uploadButton();
        assertTrue(upload.isEnabled());   // the emulated device's session has ended
        upload.performClick();
        AppHarness.waitFor(() -> receiver.received().size() == 1);
        String hl7 = receiver.received().get(0);
        assertTrue(hl7, hl7.contains("|120|266016^MDC_DIM_MMHG^MDC|") && hl7.contains("|72|264864^MDC_DIM_BEAT_PER_MIN^MDC|"));
    }

    /** PCD-01 took the rows, FHIR (nothing listens at its server) did not; with FHIR off the next tap has nothing to send. */
    @Test
    public void uploadWithNothingLeftToSendEnds() {
        ConfigStore.sendFhir = true;
        send("120", "80", "93", "72");
        View upload = h.uploadButton();
        upload.performClick();
        AppHarness.waitFor(() -> {   // both uploads have ended: the toggle is accepted
            MainMenuTest.click(h.home, R.id.upload_automatically);
            return ConfigStore.autoUpload;
        });
        assertEquals(1, receiver.received().size());
        assertEquals(1, HealthAtHome.measurements.size());   // FHIR has not taken it

        MainMenuTest.click(h.home, R.id.enable_fhir_uploads);
        upload.performClick();
        AppHarness.idle();
        MainMenuTest.click(h.home, R.id.upload_automatically);
        assertFalse(ConfigStore.autoUpload);   // accepted: this upload has ended too
    }

    @Test
    public void emptyDiastolicIsRefused() {
        send("120", "", "93", "72");

        assertTrue(HealthAtHome.measurements.isEmpty());
    }
}
