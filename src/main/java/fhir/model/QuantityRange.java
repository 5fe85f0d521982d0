/*
 * Serializes an optional low and high quantity into a JSON object through Quantity.toResource,
 * returning null when both bounds are unset; a range with only one bound yields only that member.
 */
package fhir.model;

import com.eclipsesource.json.JsonObject;

public class QuantityRange {
    private boolean empty = true;
    private Quantity low;
    private Quantity high;
    private void updateEmpty() {
        empty = (low==null) && (high==null);
    }
    public JsonObject buildElement() {
        if (isEmpty()) {
            return null;
        }
        JsonObject result = new JsonObject();
        if (low != null) {
            result.add("low", low.toResource());
        }
        if (high != null) {
            result.add("high", high.toResource());
        }
        return result;
    }
    public boolean isEmpty() {
        updateEmpty();
        return empty;
    }
}
