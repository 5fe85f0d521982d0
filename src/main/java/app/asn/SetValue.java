/*
 * Decodes a scan report whose items are PairField entries, and dispatches to visitSet when a
 * payload visitor walks it.
 */
package app.asn;

import d.b.c.a.mder.MderDecoder;

/**
 * ScanReportInfoMPGrouped: grouped observations per person.
 */
public final class SetValue extends ScanReport<PairField> {
    public SetValue(MderDecoder decoder) {
        super(decoder, PairField[]::new, PairField::new);
    }

    @Override
    public final <O> O accept(TaggedChoice.PayloadVisitor<O> visitor) {
        return visitor.visitSet(this);
    }
}
