/*
 * Decodes a scan report whose items are EntryGroup entries, each a person id with its
 * observations, and dispatches to visitOid.
 */
package app.asn;

import d.b.c.a.mder.MderDecoder;

/**
 * ScanReportInfoMPFixed: fixed-format observations per person.
 */
public final class OidValue extends ScanReport<EntryGroup> {
    public OidValue(MderDecoder decoder) {
        super(decoder, EntryGroup[]::new, EntryGroup::new);
    }

    @Override
    public final <O> O accept(TaggedChoice.PayloadVisitor<O> visitor) {
        return visitor.visitOid(this);
    }
}
