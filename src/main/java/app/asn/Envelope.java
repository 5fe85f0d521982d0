/*
 * Pairs a DeviceCode header with a body kept as raw bytes and written with a length prefix.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

public final class Envelope implements Encodable {
    public final DeviceCode header;
    public final byte[] body;

    /**
     * Encodes content at construction into its own buffer, so later changes to content are not
     * reflected in body.
     */
    public Envelope(DeviceCode header, Encodable content) {
        this.header = header;
        MderEncoder encoder = new MderEncoder();
        content.encode(encoder);
        this.body = encoder.toByteArray();
    }

    public Envelope(DeviceCode header, byte[] body) {
        this.header = header;
        this.body = body;
    }

    public Envelope(MderDecoder decoder) {
        this.header = new DeviceCode(decoder);
        // The body stays undecoded and its type is not recorded here, so a caller must already
        // know that type to parse it.
        this.body = decoder.readLengthPrefixed();
    }

    @Override
    public final void encode(MderEncoder encoder) {
        this.header.encode(encoder);
        encoder.writeLengthPrefixed(this.body);
    }
}
