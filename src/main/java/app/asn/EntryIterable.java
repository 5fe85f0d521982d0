/*
 * An Iterable of AttributeIterable items that adds a hasMore query.
 */
package app.asn;

import java.util.Iterator;

public interface EntryIterable extends Iterable<AttributeIterable> {
    boolean hasMore();

    Iterator<AttributeIterable> iterator();
}
