/*
 * Decodes a Uint16Value, a UIntValue and a ChoiceWrapper in sequence; an unknown choice tag makes
 * the whole constructor throw. encode keeps the same order.
 */
package app.asn;

public final class ProdSpecGroup implements d.b.c.a.mder.Encodable {
    public final Uint16Value first;
    public final UIntValue second;
    public final ChoiceWrapper third;

    public ProdSpecGroup(d.b.c.a.mder.MderDecoder decoder) {

        this.first = new Uint16Value(decoder);
        this.second = new UIntValue(decoder);
        this.third = new ChoiceWrapper(decoder);
    }

    @Override
    public final void encode(d.b.c.a.mder.MderEncoder encoder){
        first.encode(encoder);
        second.encode(encoder);
        third.encode(encoder);
    }
}
