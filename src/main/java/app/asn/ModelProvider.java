/*
 * Exposes a single Encodable model of type M.
 */
package app.asn;

import d.b.c.a.mder.Encodable;

public interface ModelProvider<M extends Encodable> {
    M getModel();
}
