/*
 * Reads and writes a counted list of NamedPair values through Lists, or wraps items given
 * directly.
 */
package app.asn;

import d.b.c.a.mder.MderDecoder;

/**
 * SupplementalTypeList: a list of TYPE values.
 */
public final class ValueSet extends ListValue<NamedPair> {
    public ValueSet(NamedPair... items) {
        super(items);
    }

    public ValueSet(MderDecoder decoder) {
        super(Lists.read(decoder, NamedPair[]::new, NamedPair::new));
    }
}
