/*
 * Reads and writes a counted list of Tag values through Lists, or wraps Tag items given directly.
 */
package app.asn;

import d.b.c.a.mder.MderDecoder;

/**
 * SimpleNuObsValueCmp: a list of FLOAT values.
 */
public final class ScaledValue extends ListValue<Tag> {
    public ScaledValue(Tag... items) {
        super(items);
    }

    public ScaledValue(MderDecoder decoder) {
        super(Lists.read(decoder, Tag[]::new, Tag::new));
    }
}
