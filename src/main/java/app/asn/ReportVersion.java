/*
 * Holds the unsigned 16-bit scan report number, read and written as two octets. ScanReport decodes
 * it directly after the data request id.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

/**
 * The scan-report-no of a scan report.
 */
public final class ReportVersion implements Encodable {
    public final int version;

    public ReportVersion(MderDecoder decoder) {
        this.version = decoder.readUInt16();
    }

    @Override
    public final void encode(MderEncoder encoder) {
        encoder.writeUInt16(this.version);
    }
}
