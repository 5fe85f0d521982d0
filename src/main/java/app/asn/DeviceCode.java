/*
 * An IntegerBase value, built from an int or a decoder, that can also serve as a ChoiceWrapper
 * alternative.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;

public class DeviceCode extends IntegerBase implements Encodable, ChoiceWrapper.Alternative {
    public DeviceCode(int value) {
        super(value);
    }

    public DeviceCode(MderDecoder decoder) {
        super(decoder);
    }
}
