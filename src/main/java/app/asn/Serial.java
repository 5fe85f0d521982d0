/*
 * Reads and writes a counted list of ChoiceIdentifier entries through Lists, or wraps entries
 * given directly.
 */
package app.asn;

import d.b.c.a.mder.MderDecoder;

/**
 * DataProtoList: the data protocols an agent proposes.
 */
public final class Serial extends ListValue<ChoiceIdentifier> {
    public Serial(ChoiceIdentifier... items) {
        super(items);
    }

    public Serial(MderDecoder decoder) {
        super(Lists.read(decoder, ChoiceIdentifier[]::new, ChoiceIdentifier::new));
    }
}
