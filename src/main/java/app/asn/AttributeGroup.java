/*
 * Decodes and re-encodes a two-part message body, an ExtendedIntegerValue then a ShortValue, in
 * the same order both ways; visitors reach it through visitString.
 */
package app.asn;

public final class AttributeGroup implements ChoiceMessage.MessageBody, d.b.c.a.mder.Encodable {
    public final ExtendedIntegerValue primary;
    public final ShortValue secondary;

    public AttributeGroup(d.b.c.a.mder.MderDecoder decoder){
        this.primary = new ExtendedIntegerValue(decoder);
        this.secondary = new ShortValue(decoder);
    }

    @Override
    public final <O> O acceptVisitor(ChoiceMessage.MessageVisitor<O> visitor){
        return visitor.visitString(this);
    }

    @Override
    public final void encode(d.b.c.a.mder.MderEncoder encoder){
        primary.encode(encoder);
        secondary.encode(encoder);
    }
}
