/*
 * Wraps a CompositeField so it can be passed where an Encodable is needed. encode delegates
 * entirely to the body.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderEncoder;

public final class EncodableWrapper implements Encodable {
    public final CompositeField body;

    public EncodableWrapper(CompositeField body) {
        this.body = body;
    }

    @Override
    public final void encode(MderEncoder encoder) {
        body.encode(encoder);
    }
}
