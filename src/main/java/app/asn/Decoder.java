/*
 * Declares two int-returning session callbacks, one for tick values and one for a component set.
 */
package app.asn;

public interface Decoder {
    int decodeValue(d.b.c.a.session.Session session, int tick, long ticksOfUtc);
    int decodeList(d.b.c.a.session.Session session, ComponentSet<? extends ItemProvider<?>> bags);
}
