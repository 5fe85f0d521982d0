package com.valravik.health.at.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stub.PcdReceiver;

/** J16: a measurement typed in on the manual entry screen goes where a device's goes. */
@RunWith(RobolectricTestRunner.class)
public class ManualDataTest {

    private PcdReceiver receiver;
    private AppHarness h;

    @Before
    public void setUp() throws Exception {
        receiver = new PcdReceiver("gateway", "sts-secret");
        HealthAtHome.measurements.clear();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        h = AppHarness.launch();
        h.provisioning.settings().setProperty("soap.url", receiver.pcdUrl());
        h.provisioning.settings().setProperty("soap.stsUrl", receiver.stsUrl());
        assertNull(h.tapLogin());
        h.openHome();
        h.pickPatient(ConfigStore.currentPatient);
        ConfigStore.sendFhir = false;
    }

    @After
    public void tearDown() {
        h.close();
        receiver.close();
        HealthAtHome.measurements.clear();
    }

    /** Opens the screen from the drawer, types the blood pressure fields and taps Send. */
    private void send(String systolic, String diastolic, String mean, String pulse) {
        ActivityController<EnterManualDataActivity> screen = KnownDevicesTest.fromDrawer(h, R.id.nav_send_manual, EnterManualDataActivity.class);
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

    private static String text(View view) {
        if (view instanceof TextView) return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + "\n" : "";
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) text.append(text(((ViewGroup) view).getChildAt(i)));
        return text.toString();
    }

    @Test
    public void bloodPressureReachesListAndPcdReceiver() {
        send("120", "80", "93", "72");

        RecyclerView list = h.home.findViewById(R.id.msmt_recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        String rows = text(list);
        assertTrue(rows, rows.contains("Systolic: 120 mmHg\nDiastolic: 80 mmHg\nMean arterial pressure: 93 mmHg") && rows.contains("Pulse rate: 72 bpm"));

        ((Toolbar) h.home.findViewById(R.id.toolbar_search_id)).getMenu().findItem(R.id.upload_data).getActionView().performClick();
        AppHarness.waitFor(() -> receiver.received().size() == 1);
        String hl7 = receiver.received().get(0);
        assertTrue(hl7, hl7.contains("|120|266016^MDC_DIM_MMHG^MDC|") && hl7.contains("|72|264864^MDC_DIM_BEAT_PER_MIN^MDC|"));
    }

    @Test
    public void emptyDiastolicIsRefused() {
        send("120", "", "93", "72");

        assertTrue(HealthAtHome.measurements.isEmpty());
    }
}
