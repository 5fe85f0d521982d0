/*
 * An IntegerBase value that can only be built by reading from a decoder.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;

public final class ExtendedInteger extends IntegerBase implements Encodable {
    public ExtendedInteger(MderDecoder decoder) {
        super(decoder);
    }
}
