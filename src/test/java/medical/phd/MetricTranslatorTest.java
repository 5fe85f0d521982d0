/*
 * Feeds MetricTranslator a fixed scan of two objects, a compound blood pressure and a pulse rate,
 * built from raw attribute bytes that the stack's own codecs decode. It checks the
 * MetricIntermediary values derived from them: 32-bit codes, compound entries with sub-type and
 * unit codes, the numeric value, the reference time, and that the metrics are also added to the
 * MdsIntermediary.
 */
package medical.phd;

import static org.junit.Assert.assertEquals;

import app.asn.AttributeIterable;
import app.asn.DeviceCode;
import app.asn.EntryIterable;
import app.asn.Envelope;
import app.asn.IntegerValue2;
import app.asn.ItemProvider;
import app.asn.ModelProvider;
import app.asn.Uint32Value;
import app.attribute.AttributeFactories;
import app.attribute.AttributeSet2;
import app.attribute.ModeCodec;
import com.valravik.intermediary.MdsIntermediary;
import com.valravik.intermediary.MetricFormatter;
import com.valravik.intermediary.MetricIntermediary;
import com.valravik.intermediary.ObservationInfo;
import com.valravik.intermediary.TimeStruct;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetricTranslatorTest {

    /** One scanned object: its configuration and scanned attributes, decoded by the stack's attribute set. */
    private static AttributeIterable object(int handle, Object... codecsAndBytes) {
        // Keyed by the code's int value, because the lookup given to AttributeSet2 reads
        // key.value.
        Map<Integer, ModeCodec<?>> codecs = new HashMap<>();
        List<Envelope> values = new ArrayList<>();
        // Arguments alternate between codec and bytes. An odd count reaches past the array at i +
        // 1, and the wrong order fails the casts.
        for (int i = 0; i < codecsAndBytes.length; i += 2) {
            ModeCodec<?> codec = (ModeCodec<?>) codecsAndBytes[i];
            codecs.put(codec.getKey().value, codec);
            values.add(new Envelope(codec.getKey(), (byte[]) codecsAndBytes[i + 1]));
        }
        AttributeSet2 item = new AttributeSet2(new DeviceCode(6), new IntegerValue2(handle), values, key -> codecs.get(key.value));
        return new AttributeIterable() {
            @Override public ItemProvider<?> getValue() { return item; }
            @Override public Uint32Value getSize() { return UNSPECIFIED; }
            // A fresh list is built on each call, so the attributes can be iterated more than
            // once.
            @Override public Iterator<ModelProvider<?>> iterator() {
                List<ModelProvider<?>> attributes = new ArrayList<>();
                item.forEach(attributes::add);
                return attributes.iterator();
            }
        };
    }

    @Test
    public void fixedScanOfBloodPressureConfigGivesMetrics() {
        // Shared by both objects. Its sixth byte, 0x29, is the minute 29 asserted on the
        // pressure's reference time.
        byte[] time = {0x20, 0x24, 0x01, 0x05, 0x10, 0x29, 0x30, 0x00};
        List<AttributeIterable> scan = new ArrayList<>();
        // handle 1: MDC_PRESS_BLD_NONINV in mmHg, basic compound 120/90 coded by its Metric-Id-List (sys, mean)
        scan.add(object(1, AttributeFactories.typeAttributeFactory, new byte[]{0, 2, 0x4A, 0x04},
                AttributeFactories.lengthValueSecondFactory, new byte[]{0x0F, 0x20},
                AttributeFactories.oidListFactory, new byte[]{0, 2, 0, 4, 0x4A, 0x05, 0x4A, 0x07},
                AttributeFactories.oidSequenceFactory, new byte[]{0, 2, 0, 4, 0, 120, 0, 90},
                AttributeFactories.eightFieldGroupFactory, time));
        // handle 2: MDC_PULS_RATE_NON_INV in bpm, basic numeric 72
        scan.add(object(2, AttributeFactories.typeAttributeFactory, new byte[]{0, 2, 0x48, 0x2A},
                AttributeFactories.lengthValueSecondFactory, new byte[]{0x0A, (byte) 0xA0},
                AttributeFactories.basicNuObsValueFactory, new byte[]{0, 72},
                AttributeFactories.eightFieldGroupFactory, time));
        EntryIterable entries = new EntryIterable() {
            @Override public boolean hasMore() { return false; }
            @Override public Iterator<AttributeIterable> iterator() { return scan.iterator(); }
        };
        // Receives the translated metrics, which the last assertion counts.
        MdsIntermediary mds = new MdsIntermediary(TimeStruct.now(), new ObservationInfo(1));

        // Metrics come back in scan order, so the object with handle 1 is first.
        List<MetricIntermediary> metrics = new MetricTranslator(null, entries, mds, TimeStruct.now()).translate();

        assertEquals(2, metrics.size());
        MetricIntermediary pressure = metrics.get(0);
        // The type bytes {0, 2, 0x4A, 0x04} give partition 2 and code 0x4A04 = 18948, composed
        // into one 32-bit code.
        assertEquals(MetricFormatter.compose(2, 18948), pressure.getCode32());
        assertEquals(1, pressure.getIndex());
        assertEquals(2, pressure.getCompoundEntries().size());
        // Entry 1 pairs the second value, 90 from {0, 2, 0, 4, 0, 120, 0, 90}, with the second
        // Metric-Id-List id, 0x4A07 = 18951.
        assertEquals("90", pressure.getCompoundEntries().get(1).getValue().toDecimalString());
        assertEquals(MetricFormatter.compose(2, 18951), pressure.getCompoundEntries().get(1).getSubtypeCode());
        // The unit bytes {0x0F, 0x20} give 0x0F20 = 3872 in partition 4.
        assertEquals(MetricFormatter.compose(4, 3872), pressure.getCompoundEntries().get(1).getExtraCode());
        assertEquals(29, pressure.getReferenceTime().getMinute());
        MetricIntermediary pulse = metrics.get(1);
        // Pulse type 0x482A = 18474, again in partition 2.
        assertEquals(MetricFormatter.compose(2, 18474), pulse.getCode32());
        assertEquals(2, pulse.getIndex());
        assertEquals("72", pulse.getNumericEntry().getValue().toDecimalString());
        // The unit 0x0AA0 = 2720 comes back as the numeric entry's offset in partition 4.
        assertEquals(MetricFormatter.compose(4, 2720), pulse.getNumericEntry().getOffset());
        assertEquals(2, mds.getMetrics().size());
    }
}
