/*
 * A TaggedBase that can only be built by reading from a decoder.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;

public final class TaggedValue extends TaggedBase implements Encodable {
    public TaggedValue(MderDecoder decoder) {
        super(decoder);
    }
}
