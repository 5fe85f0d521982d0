/*
 * Decodes a person identifier followed by a counted list of ByteValue2 observations, and encodes
 * them back in the same order.
 */
package app.asn;

import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

/**
 * ScanReportPerFixed: a person id, then that person's fixed-format observations.
 */
public final class EntryGroup extends ListValue<ByteValue2> {
    public final Uint32Value identifier;

    /**
     * The identifier is read first and then passed on, because the superclass constructor must run
     * before any field is set and it needs the decoder already positioned at the list count.
     */
    public EntryGroup(MderDecoder decoder) {
        this(new Uint32Value(decoder), decoder);
    }

    private EntryGroup(Uint32Value identifier, MderDecoder decoder) {
        super(Lists.read(decoder, ByteValue2[]::new, ByteValue2::new));
        this.identifier = identifier;
    }

    @Override
    public final void encode(MderEncoder encoder) {
        this.identifier.encode(encoder);
        super.encode(encoder);
    }
}
