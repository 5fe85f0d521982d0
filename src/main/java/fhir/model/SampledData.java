/*
 * Represents sampled data, made of an origin quantity, a period, a factor and limits held as
 * MderFloat, a dimension count and a data string, and serializes the members that are set to a
 * JSON object. The setters normalize absent input to null and return this for chaining. isEmpty
 * recomputes emptiness from all seven fields, and buildElement returns null when every one of them
 * is null.
 */
package fhir.model;

import com.valravik.intermediary.MderFloat;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

public class SampledData {
    private boolean empty;
    private Quantity origin;
    private MderFloat period;
    private MderFloat factor;
    private MderFloat lowerLimit;
    private MderFloat upperLimit;
    private Integer dimensions;
    private String data;

    public SampledData() {
        empty = true;
    }
    private void updateEmpty() {
        empty = (origin == null) && (period == null) && (factor==null) &&
                (lowerLimit==null) && (upperLimit==null) && (dimensions==null) && (data==null);
    }

    public JsonObject buildElement() {
        if (isEmpty()) {
            return null;
        }
        JsonObject result = new JsonObject();
        if (origin != null) {
            result.add("origin", origin.toResource());
        }
        if (period != null) {
            // The decimal string is parsed with Json.parse so the value is written as an unquoted
            // JSON value rather than a quoted string; a string that is not valid JSON makes
            // Json.parse throw.
            result.add("period", Json.parse(period.toDecimalString()));
        }
        if (factor != null) {
            result.add("factor", Json.parse(factor.toDecimalString()));
        }
        if (lowerLimit != null) {
            result.add("lowerLimit", Json.parse(lowerLimit.toDecimalString()));
        }
        if (upperLimit != null) {
            result.add("upperLimit", Json.parse(upperLimit.toDecimalString()));
        }
        if (dimensions != null) {
            result.add("dimensions", dimensions);
        }
        if (data != null) {
            result.add("data", data);
        }
        return result;
    }


    public Integer getDimensions() {
        return dimensions;
    }

    public MderFloat getPeriod() {
        return period;
    }

    public boolean isEmpty() {
        updateEmpty();
        return empty;
    }

    /**
     * Set the data value
     * @param data The data value to set
     * @return The SampledData
     */
    public SampledData setData(String data) {
        this.data = JsonUtil.nullIfBlank(data);
        return this;
    }

    /**
     * Set the dimensions value
     * @param dimensions The dimensions value to set
     * @return The SampledData
     */
    public SampledData setDimensions(Integer dimensions) {
        // Stored as given; any non-null value, zero or negative included, makes the object
        // non-empty and is written as "dimensions".
        this.dimensions = dimensions;
        return this;
    }

    /**
     * Set the factor floating point
     * @param factor The factor value to set
     * @return The SampledData
     */
    public SampledData setFactor(MderFloat factor) {
        this.factor = JsonUtil.nullIfEmpty(factor);
        return this;
    }


    public SampledData setOrigin(Quantity origin) {
        origin = ( (origin==null) || (origin.isEmpty()) )?null:origin;
        this.origin = origin;
        if (this.origin != null) {
            // The comparator is cleared on the caller's Quantity object itself, not on a copy, so
            // the same instance used elsewhere loses its comparator as well.
            this.origin.setComparator(null);
        }

        return this;
    }


    public SampledData setPeriod(MderFloat period) {
        this.period = JsonUtil.nullIfEmpty(period);
        return this;
    }
}
