/*
 * Wraps one unsigned 16-bit integer, so a decoded value lies between 0 and 65535. It exposes the
 * value as a long through getValue and asLong, and dispatches to visitIntegerBase when a choice
 * visitor walks it.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

/**
 * INT-U16. Compares and hashes by value (LongValue), so it serves as a map key.
 */
public class IntegerBase extends d.b.c.a.mder.LongValue implements Encodable, Choice.ChoiceNode {
    public final int value;

    public IntegerBase(int value) {
        this.value = value;
    }

    public IntegerBase(MderDecoder decoder) {
        this.value = decoder.readUInt16();
    }

    @Override
    public final void encode(MderEncoder encoder) {
        encoder.writeUInt16(this.value);
    }

    @Override
    public final long getValue() {
        return this.value;
    }

    public final long asLong() {
        return this.value;
    }

    @Override
    public final <O> O accept(Choice.ChoiceVisitor<O> visitor) {
        return visitor.visitIntegerBase(this);
    }
}
