/*
 * Presents one ConfigView, built from a request's key and values, as an EntryIterable whose
 * iterator yields it once.
 */
package app.agent.image;

import app.asn.AttributeIterable;
import app.asn.ComponentSet;
import app.asn.EntryIterable;
import app.asn.IntegerValue2;
import app.asn.VisitablePair;
import app.attribute.AttributeMap;

import java.util.Calendar;
import java.util.Iterator;
import java.util.NoSuchElementException;

class SingleObjectIterable implements EntryIterable {
    private final Calendar calendar = Calendar.getInstance();

    private final IntegerValue2 value;
    private final IntegerValue2 objectHandle;
    private final ConfigView handler;
    private final Nexus<?> sink;

    SingleObjectIterable(Nexus<?> sink, AttributeMap<? extends Profile> table, VisitablePair request) {
        this.sink = sink;
        this.objectHandle = request.key;
        this.value = table.get(objectHandle).getIdentifier();

        // The object set is built from the profile at ComponentSet.MDS_HANDLE and the request's
        // values; the view gets null entry information.
        ObjectSet newSet = ObjectSet.build(table.get(ComponentSet.MDS_HANDLE), request.value.iterator());
        this.handler = new ConfigView(table, null, newSet);
    }

    ConfigView getHandler() {
        return handler;
    }

    @Override
    public Iterator<AttributeIterable> iterator() {
        return new SingleItemIterator<>(handler);
    }

    @Override
    public boolean hasMore() {
        // Always true here, whereas ObservationTransaction reports false.
        return true;
    }
    

    /**
     * The item is handed out once and then cleared, so a null item gives an empty iteration.
     * next() afterwards throws NoSuchElementException, and remove() is unsupported.
     */
    private static class SingleItemIterator<E> implements Iterator<E> {
        private E item;
        
        private SingleItemIterator(E item) {
            this.item = item;
        }
        
        @Override
        public boolean hasNext() {
            return item != null;
        }

        @Override
        public E next() {
            E result = item;
            if(result != null)
                item = null;
            else 
                throw new NoSuchElementException();
            return result;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
        
    }
}
