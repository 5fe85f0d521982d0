package app.asn;

/**
 * Adds no fields; all decoding and encoding happens in PackedHeader.
 */
public final class BaseChoice extends PackedHeader{
    public BaseChoice(d.b.c.a.mder.MderDecoder decoder){
        super(decoder);
    }
}
