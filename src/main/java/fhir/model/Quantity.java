package fhir.model;

import com.valravik.intermediary.MderFloat;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

/**
 * Representation of the Quantity data type (template). The {@link #toResource()} method returns the respective JsonObject;
 * the class is also used to build elements in the Observation value and Range elements.
 */
public class Quantity {
    private MderFloat value;
    private String comparator;
    private String unit;
    private String system;
    private String code;

    private boolean empty = true;

    private void updateEmpty() {
        this.empty = this.code == null && this.system == null && this.unit == null && this.value == null &&
                this.comparator == null;
    }

    /**
     * Returns the JSON representation of this Quantity data type
     * @return the JsonObject
     */
    public JsonObject toResource() {
        // Returns null rather than an empty object, and callers skip null results.
        if(this.isEmpty()) {
            return null;
        }

        JsonObject result = new JsonObject();
        if (this.value != null ) {
            // value decimal
            if (this.value.getExponent() == 0) {
                result.add("value", this.value.getMantissa());
            } else {
                result.add("value", Json.parse(this.value.toDecimalString()));
            }
        }
        if (this.comparator != null) {
            result.add("comparator", this.comparator);
        }
        if (this.unit != null) {
            result.add("unit", this.unit);
        }
        if (this.system != null) {
            result.add("system", this.system);
        }
        if (this.code != null ) {
            result.add("code",this.code);
        }
        return result;
    }

    /**
     * Checks if this Quantity is empty
     * @return true if the instance is empty
     */
    public boolean isEmpty() {
        // Recomputed on each call because the setters do not update the flag.
        updateEmpty();
        return empty;
    }

    /**
     * sets the code element; if the specified String is empty it is ignored/nulled
     * @param code the String value
     * @return this object
     */
    public Quantity setCode(String code) {
        // A blank code becomes null so that it counts as absent in isEmpty and is left out of the
        // JSON.
        this.code = JsonUtil.nullIfBlank(code);
        return this;
    }

    /**
     * sets the comparator element; if the specified String is empty it is ignored/nulled
     * @param comparator the String value
     * @return this object
     */
    public Quantity setComparator(String comparator) {
        this.comparator = JsonUtil.nullIfBlank(comparator);
        return this;
    }

    /**
     * sets the system element; if the specified String is empty it is ignored/nulled
     * @param system the String value
     * @return this object
     */
    public Quantity setSystem(String system) {
        this.system = JsonUtil.nullIfBlank(system);
        return this;
    }

    /**
     * sets the unit element; if the specified String is empty it is ignored/nulled
     * @param unit the String value
     * @return this object
     */
    public Quantity setUnit(String unit) {
        this.unit = JsonUtil.nullIfBlank(unit);
        return this;
    }

    /**
     * sets the value element; if the specified MderFloat is empty it is ignored/nulled
     * @param value the MderFloat value
     * @return this object
     */
    public Quantity setValue(MderFloat value) {
        // An empty MderFloat becomes null, so no "value" property is written for it.
        this.value = JsonUtil.nullIfEmpty(value);
        return this;
    }
}
