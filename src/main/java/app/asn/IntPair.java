/*
 * Holds two BaseRecord values, start and then end, that are decoded and encoded back to back in
 * that fixed order.
 */
package app.asn;

public final class IntPair implements d.b.c.a.mder.Encodable {
    public final BaseRecord start;
    public final BaseRecord end;

    public IntPair(d.b.c.a.mder.MderDecoder decoder){
        this.start = new BaseRecord(decoder);
        this.end = new BaseRecord(decoder);
    }

    @Override
    public final void encode(d.b.c.a.mder.MderEncoder encoder){
        start.encode(encoder);
        end.encode(encoder);
    }
}
