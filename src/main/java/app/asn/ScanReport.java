/*
 * Forms the base of the scan report payloads: a data request id, a report number, then a counted
 * item list. Each subclass supplies the array and item factories and its own visitor dispatch.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

import java.util.function.Function;
import java.util.function.IntFunction;

/**
 * The shape of the scan report payloads: data-req-id, scan-report-no, then a list of items.
 */
public abstract class ScanReport<T extends Encodable> extends ListValue<T> implements TaggedChoice.Payload {
    public final ModuleHeader header;
    public final ReportVersion version;

    /**
     * The header and version are decoded in the argument list before delegating. This is needed
     * because the super call must come first, yet on the wire the list follows these two fields.
     */
    ScanReport(MderDecoder decoder, IntFunction<T[]> array, Function<MderDecoder, T> item) {
        this(new ModuleHeader(decoder), new ReportVersion(decoder), decoder, array, item);
    }

    private ScanReport(ModuleHeader header, ReportVersion version, MderDecoder decoder, IntFunction<T[]> array, Function<MderDecoder, T> item) {
        super(Lists.read(decoder, array, item));
        this.header = header;
        this.version = version;
    }

    /**
     * The header and version are written ahead of super.encode so that the output mirrors the
     * decode order.
     */
    @Override
    public final void encode(MderEncoder encoder) {
        this.header.encode(encoder);
        this.version.encode(encoder);
        super.encode(encoder);
    }
}
