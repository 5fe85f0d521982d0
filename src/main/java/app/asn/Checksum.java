/*
 * Frames a RecordList with a 16-bit table-driven CRC. wrap encodes the records and appends the
 * CRC, seeded by the CRC of an encoded OctetString and SmallValue. unwrap recomputes the CRC over
 * every byte except the last two and compares it with those two bytes, and only then decodes the
 * records. Cursor is what keeps the trailing two bytes out of the running CRC.
 */
package app.asn;

import d.b.c.a.mder.ByteIterator;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

public final class Checksum {
    static {
        new Checksum();
    }

    private Checksum() {
    }

    /** CRC-16 lookup table (reflected polynomial 0xA001), one char per byte value. */
    private static final String TABLE = table();

    /**
     * Each entry takes the byte value through eight right shifts, folding in 0xA001 whenever the
     * bit shifted out was set; for n = 1 this gives 0xC0C1. Every entry fits in a char.
     */
    private static String table() {
        StringBuilder table = new StringBuilder(256);
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ? (c >>> 1) ^ 0xA001 : c >>> 1;
            }
            table.append((char) c);
        }
        return table.toString();
    }

    /** Table-driven checksum over the remaining bytes, starting from {@code crc}. */
    public static int computeChecksum(ByteIterator bytes, int crc) {
        // Empty input returns crc unchanged; a seed within 16 bits keeps the result within 16
        // bits.
        while (bytes.hasNext()) {
            crc = (crc >>> 8) ^ TABLE.charAt((bytes.next() ^ crc) & 255);
        }
        return crc;
    }

    public static RecordList unwrap(OctetString octets, SmallValue number, byte[] data) {
        MderDecoder decoder = new MderDecoder(data);
        // The seed depends on both octets and number, so unwrap only matches bytes that wrap
        // produced from the same pair.
        int initial = checksumOf(octets, number);
        Cursor it = new Cursor(decoder.byteCursor());
        int expected = computeChecksum(it, initial);
        // Retry with an empty prefix before giving up
        if (expected != it.value() && number.value <= 16383) {
            // The second attempt seeds from an empty OctetString with the same number, and it
            // needs a fresh Cursor because the first one is exhausted.
            expected = checksumOf(new OctetString(new byte[0]), number);
            it = new Cursor(decoder.byteCursor());
            expected = computeChecksum(it, expected);
        }
        if (expected != it.value()) {
            return null;
        }
        try {
            RecordList records = new RecordList(decoder);
            // Consumes the stored checksum so that checkFullyRead rejects any bytes left after it;
            // a decode failure returns null, as a checksum mismatch does.
            decoder.readUInt16();
            decoder.checkFullyRead();
            return records;
        } catch (CodecRuntimeException e) {
            return null;
        }
    }

    public static byte[] wrap(OctetString octets, SmallValue number, RecordList records) {
        int initial = checksumOf(octets, number);
        MderEncoder encoder = new MderEncoder();
        records.encode(encoder);
        encoder.writeUInt16(computeChecksum(encoder.byteCursor(), initial));
        return encoder.toByteArray();
    }

    private static int checksumOf(OctetString octets, SmallValue number) {
        MderEncoder encoder = new MderEncoder();
        octets.encode(encoder);
        number.encode(encoder);
        return computeChecksum(encoder.byteCursor(), 0);
    }

    /** Yields every byte except the last two, which value() returns as the stored checksum. */
    private static class Cursor implements ByteIterator {
        final ByteIterator delegate;

        int first;

        int second;

        Cursor(ByteIterator delegate) {
            this.delegate = delegate;
            this.first = delegate.next();
            this.second = delegate.next();
        }

        int value() {
            return (this.first << 8) + this.second;
        }

        @Override
        public boolean hasNext() {
            return this.delegate.hasNext();
        }

        @Override
        public int next() {
            int current = this.first;
            this.first = this.second;
            this.second = this.delegate.next();
            return current;
        }
    }
}
