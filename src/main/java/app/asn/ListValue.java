package app.asn;

import d.b.c.a.mder.ArrayIterator;
import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderEncoder;
import d.b.c.a.mder.Sequence;

import java.util.Iterator;

/**
 * Base of the plain list types: encodes as a 16-bit count and a nested span of the items.
 */
public abstract class ListValue<T extends Encodable> implements Encodable, Sequence<T> {
    private final T[] items;

    ListValue(T[] items) {
        this.items = items;
    }

    @Override
    public void encode(MderEncoder encoder) {
        Lists.write(encoder, items);
    }

    @Override
    public final Iterator<T> iterator() {
        return new ArrayIterator<T>(items);
    }

    @Override
    public final int length() {
        return items.length;
    }
}
