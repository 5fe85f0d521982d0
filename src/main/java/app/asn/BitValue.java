/*
 * Decodes a scan report whose items are PairStruct entries, and dispatches to visitBit when a
 * payload visitor walks it.
 */
package app.asn;

import d.b.c.a.mder.MderDecoder;

/**
 * ScanReportInfoVar: variable-format observations.
 */
public final class BitValue extends ScanReport<PairStruct> {
    public BitValue(MderDecoder decoder) {
        super(decoder, PairStruct[]::new, PairStruct::new);
    }

    @Override
    public final <O> O accept(TaggedChoice.PayloadVisitor<O> visitor) {
        return visitor.visitBit(this);
    }
}
