/*
 * Supplies an ItemProvider through getSchema, with its element type left open.
 */
package app.asn;

public interface SchemaProvider {
    ItemProvider<?> getSchema();
}
