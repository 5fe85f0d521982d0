/*
 * Iterable of model providers that also exposes a value and a size; UNSPECIFIED is a shared
 * Uint32Value holding 65535.
 */
package app.asn;

public interface AttributeIterable extends Iterable<ModelProvider<?>> {
   public final Uint32Value UNSPECIFIED = new Uint32Value(65535);

   public ItemProvider<?> getValue();

   public Uint32Value getSize();
}
