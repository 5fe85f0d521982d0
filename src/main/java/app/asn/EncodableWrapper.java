package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderEncoder;

/**
 * Encodes exactly as its body and adds no bytes of its own.
 */
public final class EncodableWrapper implements Encodable {
    public final WrappedRecord body;

    public EncodableWrapper(WrappedRecord body) {
        this.body = body;
    }

    @Override
    public final void encode(MderEncoder encoder) {
        body.encode(encoder);
    }
}
