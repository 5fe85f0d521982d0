package fhir.model;

import com.eclipsesource.json.JsonObject;

/**
 * Representation of the Range data type (template)
 */
public class Range {
    private Quantity low;
    private Quantity high;
    private boolean empty = true;

    private void updateEmpty() {
        this.empty = low == null && high == null;
    }

    /**
     * Returns the JsonObject representation of this Range data type
     * @return the JsonObject
     */
    public JsonObject toResource()
    {
        if(this.isEmpty()){
            return null;
        }
        JsonObject r = new JsonObject();
        // Low and high are independent, so a range with only one limit is written with just that
        // property.
        if (this.low != null) {
            // FHIR type Quantity
            r.add("low", this.low.toResource());
        }
        if (this.high != null) {
            // FHIR type Quantity
            r.add("high", this.high.toResource());
        }
        return r;
    }

    /**
     * Checks if this Range is empty
     * @return true if the instance is empty
     */
    public boolean isEmpty() {
        // Recomputed on each call because the setters do not update the flag.
        updateEmpty();
        return this.empty;
    }

    /**
     * Sets the high limit; if the specified Quantity is empty it is ignored/nulled
     * @param high the Quantity object
     * @return this object
     */
    public Range setHigh(Quantity high) {
        this.high = high == null || high.isEmpty() ? null : high;
        return this;
    }

    /**
     * Sets the low limit; if the specified Quantity is empty it is ignored/nulled
     * @param low the Quantity object
     * @return this object
     */
    public Range setLow(Quantity low) {
        // Empty limits are stored as null, so toResource never adds an empty low or high.
        this.low = low == null || low.isEmpty() ? null : low;
        return this;
    }

}
