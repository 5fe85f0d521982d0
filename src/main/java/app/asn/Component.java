package app.asn;

import d.b.c.a.mder.MderDecoder;

/**
 * AttributeList: a list of attribute value assertions.
 */
public final class Component extends ListValue<Envelope> {
    public Component(Envelope... items) {
        super(items);
    }

    public Component(MderDecoder decoder) {
        super(Lists.read(decoder, Envelope[]::new, Envelope::new));
    }
}
