/*
 * Holds one unsigned 16-bit data request id, read and written as two octets. It is the first field
 * of each ScanReport and of BitValue2.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

/**
 * The data-req-id of a scan report.
 */
public final class ModuleHeader implements Encodable {
    public final int identifier;

    public ModuleHeader(MderDecoder decoder) {
        this.identifier = decoder.readUInt16();
    }

    @Override
    public final void encode(MderEncoder encoder) {
        encoder.writeUInt16(this.identifier);
    }
}
