/*
 * Decodes one production specification entry as two Uint16Value fields, the spec type and then the
 * component id, followed by the octet-string text. Encode writes them back in that order.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

/**
 * ProdSpecEntry: spec type, component id, then the specification text.
 */
public final class ProdSpecEntry implements Encodable {
    public final Uint16Value kind;
    public final Uint16Value number;
    public final OctetString text;

    public ProdSpecEntry(MderDecoder decoder) {
        this.kind = new Uint16Value(decoder);
        this.number = new Uint16Value(decoder);
        this.text = new OctetString(decoder);
    }

    @Override
    public final void encode(MderEncoder encoder) {
        this.kind.encode(encoder);
        this.number.encode(encoder);
        this.text.encode(encoder);
    }
}
