/*
 * Adds nothing to LongValue2; both constructors pass straight through to it.
 */
package app.asn;

public final class LongValue extends LongValue2 implements d.b.c.a.mder.Encodable {

    public LongValue(long count) {
        super(count);
    }
    public LongValue(d.b.c.a.mder.MderDecoder decoder){
        super(decoder);
    }
}
