/*
 * Reads and writes a counted list of ProdSpecEntry items through Lists, built either from the
 * decoder or from entries given directly.
 */
package app.asn;

import d.b.c.a.mder.MderDecoder;

/**
 * ProductionSpec: a list of production specification entries.
 */
public final class ProdSpecList extends ListValue<ProdSpecEntry> {
    public ProdSpecList(ProdSpecEntry... items) {
        super(items);
    }

    public ProdSpecList(MderDecoder decoder) {
        super(Lists.read(decoder, ProdSpecEntry[]::new, ProdSpecEntry::new));
    }
}
