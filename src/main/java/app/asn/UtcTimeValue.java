/*
 * Decodes a scan report whose items are ArrayField entries, and dispatches to visitUtcTime when a
 * payload visitor walks it.
 */
package app.asn;

import d.b.c.a.mder.MderDecoder;

/**
 * ScanReportInfoMPVar: variable-format observations per person.
 */
public final class UtcTimeValue extends ScanReport<ArrayField> {
    public UtcTimeValue(MderDecoder decoder) {
        super(decoder, ArrayField[]::new, ArrayField::new);
    }

    @Override
    public final <O> O accept(TaggedChoice.PayloadVisitor<O> visitor) {
        return visitor.visitUtcTime(this);
    }
}
