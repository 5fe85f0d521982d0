package app.asn;

/**
 * Adds no fields; all decoding and encoding happens in ChoiceBase.
 */
public final class BaseChoice extends ChoiceBase{
    public BaseChoice(d.b.c.a.mder.MderDecoder decoder){
        super(decoder);
    }
}
