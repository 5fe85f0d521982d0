package app.asn;

import java.util.Iterator;

public interface ComponentSet<O extends ItemProvider<?>> extends Iterable<O> {
    /**
     * Shared IntegerValue2 of 0 that can be passed to get.
     */
    public static final IntegerValue2 MDS_HANDLE = new IntegerValue2(0x0000);

    O get(IntegerValue2 index);

    Iterator<O> iterator();
}
