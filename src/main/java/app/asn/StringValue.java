/*
 * Decodes a scan report whose items are WrappedOctets entries, and dispatches to visitString when
 * a payload visitor walks it.
 */
package app.asn;

import d.b.c.a.mder.MderDecoder;

/**
 * ScanReportInfoGrouped: grouped observations.
 */
public final class StringValue extends ScanReport<WrappedOctets> {
    public StringValue(MderDecoder decoder) {
        super(decoder, WrappedOctets[]::new, WrappedOctets::new);
    }

    @Override
    public final <O> O accept(TaggedChoice.PayloadVisitor<O> visitor) {
        return visitor.visitString(this);
    }
}
