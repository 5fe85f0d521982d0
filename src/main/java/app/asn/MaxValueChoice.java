/*
 * Keeps a protocol body as raw bytes whose length the caller supplies, and writes them back one
 * octet at a time. Visitors reach it through visitMaxValue.
 */
package app.asn;

import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

/**
 * An external data protocol: its body is kept as raw bytes.
 */
public final class MaxValueChoice implements ChoiceIdentifier.IdentifierChoice {
    public final byte[] bytes;

    public MaxValueChoice(int length, MderDecoder decoder) {
        this.bytes = decoder.readBytes(length);
    }

    @Override
    public final void encode(MderEncoder encoder) {
        for (byte b : bytes) {
            encoder.writeUInt8(b);
        }
    }

    @Override
    public final <O> O accept(ChoiceIdentifier.IdentifierVisitor<O> visitor) {
        return visitor.visitMaxValue(this);
    }
}
