/*
 * Single signed 32-bit count, read with readInt32 and written with writeInt32, usable as a
 * ChoiceWrapper alternative.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

public final class Counter implements Encodable, ChoiceWrapper.Alternative {
    public final int count;

    public Counter(MderDecoder decoder) {
        this.count = decoder.readInt32();
    }

    @Override
    public final void encode(MderEncoder encoder) {
        encoder.writeInt32(this.count);
    }
}
