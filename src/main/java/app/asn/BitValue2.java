/*
 * Decodes and re-encodes a data request argument as six consecutive fields: the header id, the
 * mode, a 32-bit time, a person id, an object class code and the handle list.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;

/**
 * DataRequest (action argument 0x0C1B): id, mode, time, person id, class and the object handles.
 */
public final class BitValue2 implements Encodable, ChoiceValue.ChoiceBody {
    public final ModuleHeader header;
    public final IntValue mode;
    public final LongValue2 time;
    public final Uint16Value person;
    public final DeviceCode objectClass;
    public final ItemArray handles;

    /**
     * Each field constructor consumes its bytes from the shared decoder, so these statements must
     * stay in wire order; encode mirrors that same order.
     */
    public BitValue2(MderDecoder decoder) {
        this.header = new ModuleHeader(decoder);
        this.mode = new IntValue(decoder);
        this.time = new LongValue2(decoder);
        this.person = new Uint16Value(decoder);
        this.objectClass = new DeviceCode(decoder);
        this.handles = new ItemArray(decoder);
    }

    @Override
    public final void encode(MderEncoder encoder) {
        this.header.encode(encoder);
        this.mode.encode(encoder);
        this.time.encode(encoder);
        this.person.encode(encoder);
        this.objectClass.encode(encoder);
        this.handles.encode(encoder);
    }
}
