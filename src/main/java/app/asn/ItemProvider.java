/*
 * An Iterable of ModelProvider items that also exposes a DeviceCode, an identifier, and a lookup
 * by ModeCodec.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import app.attribute.ModeCodec;

public interface ItemProvider<A extends ModelProvider<?>> extends Iterable<A> {
    DeviceCode getLength();

    <M extends Encodable> M findPart(ModeCodec<M> decode);

    IntegerValue2 getIdentifier();
}
