package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;

/**
 * Integer usable as a ChoiceWrapper alternative; its behaviour comes from IntegerBase.
 */
public class LengthValue extends IntegerBase implements Encodable, ChoiceWrapper.Alternative {
    public LengthValue(int value) {
        super(value);
    }

    public LengthValue(MderDecoder decoder) {
        super(decoder);
    }
}
