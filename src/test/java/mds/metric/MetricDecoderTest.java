/*
 * Decodes a hand-built GET response for the MDS into an MdsIntermediary. The APDU is parsed with
 * TagChoice, and its attribute list is wrapped by AttributeSet2 with codecs for three attributes.
 * The result reaches MetricDecoder through minimal AttributeIterable and EntryIterable
 * implementations, and the test then checks the system id, model and clock.
 */
package mds.metric;

import static org.junit.Assert.assertEquals;

import app.asn.ApduCodecTest;
import app.asn.AttributeIterable;
import app.asn.DeviceCode;
import app.asn.DeviceCodeTable;
import app.asn.EntryIterable;
import app.asn.Envelope;
import app.asn.ItemProvider;
import app.asn.MarkedBlock;
import app.asn.ModelProvider;
import app.asn.TagChoice;
import app.asn.Uint32Value;
import app.asn.VisitablePair;
import app.attribute.AttributeFactories;
import app.attribute.AttributeSet2;
import app.attribute.ModeCodec;
import com.valravik.intermediary.MdsIntermediary;
import com.valravik.intermediary.ObservationInfo;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import org.junit.Test;

public class MetricDecoderTest {

    @Test
    public void getMdsResponseBecomesMdsIntermediary() {
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Half a second past a whole second, so the last assertion shows that the milliseconds
        // survive encoding and decoding.
        time.setTimeInMillis(1196943000500L);
        MderEncoder boTime = new MderEncoder();
        new Envelope(DeviceCodeTable.CODE_2689, AttributeFactories.toRelativeTime(time)).encode(boTime);
        // Hex of the encoded Base-Offset-Time. The APDU's fixed lengths leave it 12 bytes: the
        // list length 0x28 = 40, less 14 each for System-Id and System-Model.
        StringBuilder bo = new StringBuilder();
        for (byte b : boTime.toByteArray()) {
            bo.append(String.format("%02X", b));
        }
        // PRST, rors-cmip-get of the MDS: System-Id, System-Model (no manufacturer, model "WS-100"), Base-Offset-Time
        byte[] apdu = ApduCodecTest.hex("E7000036 0034 0002 0203 002E 0000 0003 0028 0984 000A 0008 8877665544332211"
                + " 0928 000A 0000 0006 57532D313030" + bo);
        // TagChoice yields the PRST MarkedBlock, and its inner body's value is the GET result: the
        // object handle paired with its attribute list.
        VisitablePair get = (VisitablePair) ((MarkedBlock) new TagChoice(new MderDecoder(apdu)).body).body.value;
        Map<DeviceCode, ModeCodec<?>> codecs = new HashMap<>();
        // These are the only codecs AttributeSet2 can find, one for each attribute in the APDU.
        for (ModeCodec<?> codec : new ModeCodec<?>[] {AttributeFactories.octetStringFactory,
                AttributeFactories.deviceNamePairFactory, AttributeFactories.timeFactory}) {
            codecs.put(codec.getKey(), codec);
        }
        AttributeSet2 mds = new AttributeSet2(DeviceCodeTable.CODE_37, get.key, get.value, codecs::get);
        AttributeIterable entry = new AttributeIterable() {
            public ItemProvider<?> getValue() { return mds; }
            public Uint32Value getSize() { return UNSPECIFIED; }
            public Iterator<ModelProvider<?>> iterator() { return Collections.emptyIterator(); }
        };
        EntryIterable response = new EntryIterable() {
            public boolean hasMore() { return true; }
            public Iterator<AttributeIterable> iterator() { return Collections.singletonList(entry).iterator(); }
        };

        MdsIntermediary result = new MetricDecoder(response, Calendar.getInstance(), new ObservationInfo(1)).getMds();

        // The eight System-Id bytes come back as uppercase hex.
        assertEquals("8877665544332211", result.getSystemId());
        // With an empty manufacturer, the model field "WS-100" is what getSerialNumber returns.
        assertEquals("WS-100", result.getSerialNumber());
        assertEquals(time.getTimeInMillis(), result.getCurrentTime().getMillis());
    }
}
