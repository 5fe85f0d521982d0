package app.asn;

import d.b.c.a.mder.MderDecoder;

/**
 * AttrValMap: the attribute ids and lengths of a fixed-format observation.
 */
public final class BlobValue extends ListValue<ReportEntry> {
    public BlobValue(ReportEntry... items) {
        super(items);
    }

    public BlobValue(MderDecoder decoder) {
        super(Lists.read(decoder, ReportEntry[]::new, ReportEntry::new));
    }
}
