/*
 * Checks the main screen's measurement list using batches built directly rather than by a device.
 * batch assembles a ConnectionBatch from weight metrics and adds it to HealthAtHome.measurements
 * under ConnectionBatch.lock; list then refreshes and lays out the RecyclerView so rows can be
 * found and tapped. The row counts asserted rely on sent batches and hidden groups being left out
 * of the default display, and on the display items changing which rows appear.
 */
package com.valravik.health.at.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.valravik.intermediary.MderFloat;
import com.valravik.intermediary.MdsIntermediary;
import com.valravik.intermediary.MetricFormatter;
import com.valravik.intermediary.MetricIntermediary;
import com.valravik.intermediary.NumericEntry;
import com.valravik.intermediary.SpecializationStruct;
import com.valravik.intermediary.TimeStruct;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The measurement list on the main screen, reached from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class MeasurementListTest {

    /**
     * Null until a test calls startApp, hence the check in tearDown.
     */
    private AppHarness h;

    @After
    public void tearDown() {
        if (h != null) h.close();
    }

    /** A batch with one weight group per value, a minute apart, as BaseManager's onAssociated and onDataReceived build it. */
    static ConnectionBatch batch(HealthAtHome home, String serial, boolean sent, int... kg) {
        // The MDS gets a specialization and the serial number; serial.hashCode() is the batch's
        // int argument, so distinct serials give distinct values in most cases.
        MdsIntermediary mds = new MdsIntermediary(TimeStruct.now(), BaseManager.createConfig());
        mds.addSpecialization(new SpecializationStruct(MetricFormatter.compose(8, 0x100F)));
        mds.setSerialNumber(serial);
        ConnectionBatch b = new ConnectionBatch(Contact.instance, mds, serial.hashCode(), home);
        for (int i = 0; i < kg.length; i++) {
            // Group i is stamped kg.length - i minutes before now, so the last value is the
            // newest; for 71 and 99 that is two minutes and one minute ago.
            TimeStruct at = TimeStruct.fromMillisLocal(System.currentTimeMillis() - 60000L * (kg.length - i));
            MetricIntermediary weight = MetricIntermediary.createWithCode(MetricFormatter.compose(2, 0xE140), at);
            weight.setNumericEntry(new NumericEntry(new MderFloat(0, kg[i], MderFloat.FloatFormat.FLOAT), 0x06C3 + (4 << 16)));
            // Each value is added as its own one-metric list, giving one group per value.
            b.addMetrics(Collections.singletonList(weight));
        }
        if (sent) {
            // These two calls are what the sent flag sets on the batch.
            b.setCount(2);
            b.setLimit(5);
        }
        // The same lock as other users of the list, so the add is not interleaved with them.
        synchronized (ConnectionBatch.lock) {
            HealthAtHome.measurements.add(b);
        }
        return b;
    }

    static RecyclerView list(HealthAtHome home) {
        RecyclerView list = home.findViewById(R.id.msmt_recycler_view);
        // batch adds to the list without telling the adapter, so the change is announced here
        // before layout.
        list.getAdapter().notifyDataSetChanged();
        return AppHarness.layOut(list);
    }

    @Test
    public void deletingSecondRowSkipsSentBatch() throws Exception {
        h = AppHarness.startApp();
        ConnectionBatch first = batch(h.home, "first", false, 70);
        ConnectionBatch sent = batch(h.home, "sent", true, 70);
        ConnectionBatch second = batch(h.home, "second", false, 70);
        ConnectionBatch third = batch(h.home, "third", false, 70);
        RecyclerView list = list(h.home);
        assertEquals(3, list.getAdapter().getItemCount());

        // Position 1 is "second": the sent batch has no row, leaving first, second and third.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.button_delete_msmt).performClick();
        AppHarness.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();

        // Only the tapped row's group goes; the sent batch beside it in the list keeps its own.
        assertTrue(second.getGroups(true).isEmpty());
        assertEquals(1, first.getGroups(true).size());
        assertEquals(1, sent.getGroups(true).size());
        assertEquals(1, third.getGroups(true).size());
    }

    @Test
    public void fullViewAndDisplayItems() throws Exception {
        h = AppHarness.startApp();
        batch(h.home, "sent", true, 60);
        ConnectionBatch two = batch(h.home, "two", false, 71, 99);
        two.setGroupVisibility(0, true); // the newer group (99 kg) is left out of the basic display
        RecyclerView list = list(h.home);
        // Only "two" has a row: the sent batch is hidden by default.
        assertEquals(1, list.getAdapter().getItemCount());

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button_expand_msmt).performClick();
        AppHarness.idle();
        String full = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msmt_text_full)).getText().toString();
        // The full view shows the visible 71 kg group and leaves out the hidden 99 kg one.
        assertTrue(full, full.contains("71") && !full.contains("99"));

        MainMenuTest.click(h.home, R.id.display_all_msmts);
        assertEquals(2, list.getAdapter().getItemCount());
        MainMenuTest.click(h.home, R.id.display_basic);
        assertEquals(3, list.getAdapter().getItemCount());
        MainMenuTest.click(h.home, R.id.display_all_msmts);
        MainMenuTest.click(h.home, R.id.display_basic);
        // Tapping each item a second time brings the list back to its starting single row.
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
