/*
 * Builds an MDS holding one blood-pressure compound metric with two entries, and a resolver that
 * can only pick one patient. It then generates HL7 v2 messages with Pcd01MessageBuilder. The test
 * splits the single resulting message into segments and fields and checks the MSH header, the PID
 * patient segment, the start of the OBR, and the three OBX lines that carry the compound and its
 * entries.
 */
package app.hl7.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.lookup.CachedResolver;
import app.lookup.Resolution;
import com.valravik.intermediary.CompoundEntry;
import com.valravik.intermediary.MderFloat;
import com.valravik.intermediary.MdsIntermediary;
import com.valravik.intermediary.MetricFormatter;
import com.valravik.intermediary.MetricIntermediary;
import com.valravik.intermediary.ObservationInfo;
import com.valravik.intermediary.TimeStruct;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Pcd01MessageBuilderTest {

    @Test
    public void bloodPressureBecomesOruR01() {
        // The 0x1A given here must reappear zero-padded to sixteen hex digits in the
        // sending-application field and in the OBR identifiers.
        MdsIntermediary mds = new MdsIntermediary(TimeStruct.fromIsoString("20240105103000+0100"), new ObservationInfo(0x1A));
        mds.setSystemId("0011223344556677");
        MetricIntermediary bp = MetricIntermediary.createWithCode(MetricFormatter.compose(2, 18948),
                TimeStruct.fromIsoString("20240105102900+0100"));
        long mmHg = MetricFormatter.compose(4, 3872);
        bp.addCompoundEntry(new CompoundEntry(new MderFloat(0, 120, MderFloat.FloatFormat.SFLOAT), MetricFormatter.compose(2, 18949), mmHg));
        bp.addCompoundEntry(new CompoundEntry(new MderFloat(0, 80, MderFloat.FloatFormat.SFLOAT), MetricFormatter.compose(2, 18950), mmHg));
        mds.addMetric(bp);
        Resolution patient = new Resolution(new Resolution.Code("1.2.3.4", "ISO", "PAT7"),
                new Resolution.CodeSets("John", Arrays.asList("Doe", "Paul"), null, null), "19800101");
        // The chooser always returns the first element, and the set holds one patient, so PAT7 is
        // the only possible result.
        CachedResolver resolver = new CachedResolver(Collections.singleton(patient), (set, s, v, n) -> set.iterator().next());

        List<String> messages = new Pcd01MessageBuilder(5).generateMessages(resolver, mds, true);

        assertEquals(1, messages.size());
        // HL7 v2 separates segments with a carriage return. The -1 limit keeps trailing empty
        // fields, so the indexes stay aligned.
        String[] seg = messages.get(0).split("\r");
        String[] msh = seg[0].split("\\|", -1);
        // Since MSH-1 is the separator itself, index 2 is MSH-3, index 8 is MSH-9 (message type)
        // and index 9 is MSH-10, which must match the 5 given to the builder.
        assertEquals("Acme AHD^000000000000001A^EUI-64", msh[2]);
        assertEquals("ORU^R01^ORU_R01", msh[8]);
        assertEquals("5", msh[9]);
        // The first surname in the list becomes the family name, and "Paul" follows the given name
        // as the middle name.
        assertEquals("PID|||PAT7^^^&1.2.3.4&ISO^PI||Doe^John^Paul ^^^^L||19800101", seg[1]);
        assertTrue(seg[2].startsWith("OBR|1|EXAMPLE_AHD^EXAMPLE AHD^000000000000001A^EUI-64|EXAMPLE_AHD^EXAMPLE AHD^000000000000001A^EUI-64"
                + "|182777000^monitoring of patient^SNOMED-CT|||20240105102900+0100|"));
        assertEquals(8, seg.length);
        assertEquals("OBX|3||150020^MDC_PRESS_BLD_NONINV^MDC|1.0.1|||||||X|||20240105102900+0100", seg[5]);
        assertEquals("OBX|4|NM|150021^MDC_PRESS_BLD_NONINV_SYS^MDC|1.0.1.1|120|266016^MDC_DIM_MMHG^MDC|||||R|||20240105102900+0100", seg[6]);
        assertEquals("OBX|5|NM|150022^MDC_PRESS_BLD_NONINV_DIA^MDC|1.0.1.2|80|266016^MDC_DIM_MMHG^MDC|||||R|||20240105102900+0100", seg[7]);
    }
}
