package com.valravik.health.at.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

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

/** J10: the measurement list on the main screen, reached from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class MeasurementListTest {

    private AppHarness h;

    @After
    public void tearDown() {
        if (h != null) h.close();
        HealthAtHome.measurements.clear();
    }

    /** One batch of one weight group, as BaseManager's onReleased and onDataReceived build it. */
    static ConnectionBatch batch(HealthAtHome home, String serial, boolean sent) {
        TimeStruct now = TimeStruct.now();
        MdsIntermediary mds = new MdsIntermediary(now, BaseManager.createConfig());
        mds.addSpecialization(new SpecializationStruct(MetricFormatter.compose(8, 0x100F)));
        mds.setSerialNumber(serial);
        MetricIntermediary weight = MetricIntermediary.createWithCode(MetricFormatter.compose(2, 0xE140), now);
        weight.setNumericEntry(new NumericEntry(new MderFloat(0, 70, MderFloat.FloatFormat.FLOAT), 0x06C3 + (4 << 16)));
        weight.setReferenceTime(now);
        ConnectionBatch b = new ConnectionBatch(Contact.instance, mds, serial.hashCode(), home);
        b.addMetrics(Collections.singletonList(weight));
        if (sent) {
            b.setCount(2);
            b.setLimit(5);
        }
        synchronized (ConnectionBatch.lock) {
            HealthAtHome.measurements.add(b);
        }
        return b;
    }

    static RecyclerView list(HealthAtHome home) {
        RecyclerView list = home.findViewById(R.id.msmt_recycler_view);
        list.getAdapter().notifyDataSetChanged();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void deletingSecondRowSkipsSentBatch() throws Exception {
        h = AppHarness.startApp();
        HealthAtHome.measurements.clear();
        ConnectionBatch first = batch(h.home, "first", false);
        ConnectionBatch sent = batch(h.home, "sent", true);
        ConnectionBatch second = batch(h.home, "second", false);
        ConnectionBatch third = batch(h.home, "third", false);
        RecyclerView list = list(h.home);
        assertEquals(3, list.getAdapter().getItemCount());

        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.button_delete_msmt).performClick();
        AppHarness.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();

        assertTrue(second.getGroups(true).isEmpty());
        assertEquals(1, first.getGroups(true).size());
        assertEquals(1, sent.getGroups(true).size());
        assertEquals(1, third.getGroups(true).size());
    }
}
