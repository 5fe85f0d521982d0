/*
 * Checks the APDU codec in both directions: each hex sample is decoded into a TagChoice and must
 * use up every byte, must yield the expected body class, and must re-encode to the same bytes.
 * Further assertions reach into the decoded structures for individual fields. The last test wraps
 * a decoded configuration with a system id and configuration id, then checks that unwrapping
 * round-trips and that a corrupted copy is rejected.
 */
package app.asn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;
import d.b.c.a.mder.UnknownApduException;
import org.junit.Test;

/** 20601 APDUs in the shape of the standard's weighing-scale (10415) examples. */
public class ApduCodecTest {

    /**
     * The spaces only group the bytes for reading; hex() strips them before parsing.
     */
    static final String AARQ = "E2000032 80000000 0001002A 5079 0026 80000000 A000 80000000 00000000 00800000"
            + " 0008 8877665544332211 05DC 00010100 00000000";
    static final String AARE = "E300002C 0000 5079 0026 80000000 8000 80000000 00000000 80000000"
            + " 0008 8877665544332211 0000 00000000 00000000";
    static final String CONFIG = "E7000044 0042 0054 0101 003C 0000 FFFFFFFF 0D1C 0032 4000 0001 002C"
            + " 0006 0001 0004 0024 092F 0004 0002E140 0A46 0002 F040 0996 0002 06C3"
            + " 0A55 000C 0002 0008 0A56 0004 0990 0008";
    static final String FIXED_SCAN = "E700002A 0028 0012 0101 0022 0000 00000000 0D1D 0018 F000 0000 0001 0010"
            + " 0001 000C FF0002FA 2007120612100000";
    static final String VAR_SCAN = "E7000028 0026 0013 0101 0020 0000 00000000 0D1E 0016 F000 0001 0001 000E"
            + " 0001 0001 0008 0A56 0004 FF0002FA";

    /**
     * Two hex digits make one byte. An odd trailing digit is dropped because the length is halved
     * with integer division. The cast keeps the low eight bits, so "FF" becomes -1.
     */
    public static byte[] hex(String s) {
        s = s.replace(" ", "");
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    static byte[] encode(Encodable value) {
        MderEncoder encoder = new MderEncoder();
        value.encode(encoder);
        return encoder.toByteArray();
    }

    /**
     * checkFullyRead runs after decoding, so any trailing byte fails the test instead of being
     * ignored.
     */
    static TagChoice decode(String apdu) {
        MderDecoder decoder = new MderDecoder(hex(apdu));
        TagChoice choice = new TagChoice(decoder);
        decoder.checkFullyRead();
        return choice;
    }

    /**
     * Only works for APDUs whose body is a MarkedBlock wrapping a TaggedChoice; any other shape
     * throws ClassCastException.
     */
    static TaggedChoice.Payload event(TagChoice prst) {
        return ((TaggedChoice) ((MarkedBlock) prst.body).body.value).payload;
    }

    @Test
    public void apdusDecodeToTheirKindAndEncodeBack() {
        Object[][] cases = {
            {AARQ, SerialAndVersion.class}, {AARE, Pair.class}, {"E4000002 0000", DigestWrapper.class},
            {"E5000002 0000", Wrapper.class}, {"E6000002 0003", Tagged.class}, {CONFIG, MarkedBlock.class},
            {FIXED_SCAN, MarkedBlock.class}, {VAR_SCAN, MarkedBlock.class}};
        for (Object[] c : cases) {
            TagChoice apdu = decode((String) c[0]);
            assertEquals(c[1], apdu.body.getClass());
            assertArrayEquals(hex((String) c[0]), encode(apdu));
            // The second encode starts from the body alone, so the outer tag has to be derived
            // from the body's class to match the original bytes.
            assertArrayEquals(hex((String) c[0]), encode(new TagChoice(apdu.body)));
        }
        ExtendedRecord proposal = (ExtendedRecord) ((SerialAndVersion) decode(AARQ).body).serial.iterator().next().choice;
        // 0x05DC is the same value that appears as the "05DC" group in AARQ.
        assertEquals(0x05DC, proposal.timingField.value);
        assertEquals(16384, ((DualFieldChoice) event(decode(CONFIG))).primary.value);
        ByteValue2 observation = ((SequenceList) event(decode(FIXED_SCAN))).iterator().next();
        // The observation's bytes must equal the last two groups of FIXED_SCAN unchanged.
        assertArrayEquals(hex("FF0002FA 2007120612100000"), observation.bytes);
        PairStruct scan = ((BitValue) event(decode(VAR_SCAN))).iterator().next();
        assertEquals(1, scan.second.length());
    }

    @Test
    public void unknownApduTagIsAnUnknownApdu() {
        // The first byte E8 lies outside the E2 to E7 tags used by the cases above.
        assertThrows(UnknownApduException.class, () -> decode("E8000002 0000"));
    }

    @Test
    public void configCacheWrapsAndUnwraps() {
        RecordList config = ((DualFieldChoice) event(decode(CONFIG))).secondary;
        OctetString systemId = new OctetString(hex("8877665544332211"));
        SmallValue configId = new SmallValue(16384);
        // 16384 is the same value that the CONFIG test reads as the primary field.
        byte[] cached = Checksum.wrap(systemId, configId, config);
        assertArrayEquals(encode(config), encode(Checksum.unwrap(systemId, configId, cached)));
        // Flipping the low bit of one byte in the wrapped copy must make unwrap return null rather
        // than a damaged configuration.
        cached[3] ^= 1;
        assertNull(Checksum.unwrap(systemId, configId, cached));
    }
}
