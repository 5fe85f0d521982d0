/*
 * An integer field whose decoding is done entirely by IntegerBase; this type adds only its name
 * and the Encodable role.
 */
package app.asn;

import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;

public final class ExtendedIntegerValue extends IntegerBase implements Encodable {
   public ExtendedIntegerValue(final MderDecoder decoder) {
      super(decoder);
   }

}
