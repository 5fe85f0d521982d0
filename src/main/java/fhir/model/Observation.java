package fhir.model;

import java.util.ArrayList;
import com.eclipsesource.json.JsonValue;
import com.eclipsesource.json.JsonObject;

/**
 * Holds at most one value kind at a time. The value setters refuse a new kind while another is set
 * or while a data absent reason is present.
 */
public class Observation {
    private CodeableConcept code;

    /**
     * True exactly when the current value field holds content. Values count toward emptiness and
     * output only through this flag.
     */
    private boolean hasValue;
    private Quantity valueQuantity;
    private CodeableConcept valueCodeableConcept;
    private Range valueRange;
    private DateTime valueDateTime;
    private String valueString;
    private CodeableConcept dataAbsentReason;
    private ArrayList<CodeableConcept> interpretations;

    // Logic
    private boolean empty;

    public Observation() {
        hasValue = false;
        empty = true;
    }

    private void updateEmpty() {
        empty = (code==null) && (!hasValue) && (dataAbsentReason==null) && (interpretations == null);
    }

    public JsonObject buildElement() {
        if (isEmpty()) {
            return null;
        }

        JsonObject result = new JsonObject();

        if (code != null) {
            JsonObject c = code.buildElement();
            if (c != null) {
                result.add("code", c);
            }
        }

        // The setters keep a single value field non-null, so this chain writes one value key. The
        // order matters only if that rule is bypassed.
        if (hasValue) {
            if (valueQuantity != null) {
                JsonValue r = valueQuantity.toResource();
                if (r != null) {
                    result.add("valueQuantity", r);
                }
            }
            else if (valueCodeableConcept != null) {
                JsonValue r = valueCodeableConcept.buildElement();
                if (r != null) {
                    result.add("valueCodeableConcept", r);
                }
            }
            else if (valueRange != null) {
                JsonValue r = valueRange.toResource();
                if (r != null) {
                    result.add("valueRange", r);
                }
            }
            else if ( (valueString!=null) && (!valueString.isEmpty()) ) {
                result.add("valueString", valueString);
            }
            else if (valueDateTime != null) {
                JsonValue r = valueDateTime.buildElement();
                result.add("valueDateTime", r);
            }
        }

        if (dataAbsentReason != null) {
            JsonObject r = dataAbsentReason.buildElement();
            if (r != null) {
                result.add("dataAbsentReason", r);
            }
        }

        if (interpretations != null) {
            result = JsonUtil.putCodeableList(interpretations, "interpretation", result);
        }

        return result;
    }

    public CodeableConcept getCode() {
        return code;
    }

    public boolean isEmpty() {
        updateEmpty();
        return empty;
    }


    public void setCode(CodeableConcept code) {
        // An empty concept is stored as null so it does not make the observation non-empty.
        this.code = ((code == null)||(code.isEmpty()))?null:code;
    }


    /**
     * Set data absent reason to the observation.  Setting this value causes all existing values of
     * the observation to be removed.  Setting this data absent reason object to null or empty will
     * remove the data absent reason.
     * @param daReason The data absent reason or null/empty to clear the data absent reason
     * @return The Observation
     */
    public Observation setDataAbsentReason(CodeableConcept daReason) {
        // Clearing the reason with null or empty does not restore values removed earlier.
        daReason = ( (daReason == null) || (daReason.isEmpty()) )?null:daReason;
        dataAbsentReason = daReason;

        if (daReason != null) {
            hasValue = false;
            valueQuantity = null;
            valueCodeableConcept = null;
            valueRange = null;
            valueString = null;
            valueDateTime = null;
        }

        return this;
    }

    public Observation setInterpretations(ArrayList<CodeableConcept> interpretations) {
        // An empty list is stored as null; otherwise the caller's list is kept as given.
        this.interpretations = ((interpretations == null) || (interpretations.isEmpty()))?null:interpretations;
        return this;
    }

    /**
     * Set the value of a CodeableConcept to be set in the observation
     * @param value The CodeableConcept to set.
     * @return true if there were no earlier value set, false otherwise
     */
    public boolean setValueCodeableConcept(CodeableConcept value) {
        // hasValue with this field null means another value kind is set, so the call is refused.
        // Replacing or clearing a value of the same kind returns true.
        if ( ((hasValue) && (valueCodeableConcept == null)) || (dataAbsentReason != null) ) {
            return false;
        }
        valueCodeableConcept = ((value == null)||(value.isEmpty()))?null:value;
        hasValue = valueCodeableConcept != null;
        return true;
    }

    /**
     * Set the value quantity.  Arg ignored if it is null or empty
     * @param value The quantity to store
     * @return true if the quantity was set, false otherwise
     */
    public boolean setValueQuantity(Quantity value) {
        // Same rule as setValueCodeableConcept; null or empty clears the quantity and hasValue.
        if ( ((hasValue) && (valueQuantity == null)) || (dataAbsentReason != null) ) {
            return false;
        }
        valueQuantity = ((value == null)||(value.isEmpty()))?null:value;
        hasValue = valueQuantity != null;
        return true;
    }

    /**
     * A range of values.  Arg ignored if it is null or empty
     * @param value A range of quantity values
     * @return true if the quantity value was set successfully.
     */
    public boolean setValueRange(Range value) {
        // Same rule as setValueCodeableConcept, applied to the range.
        if ( ((hasValue) && (valueRange == null)) || (dataAbsentReason != null) ) {
            return false;
        }
        valueRange = ((value == null)||(value.isEmpty()))?null:value;
        hasValue = valueRange != null;
        return true;
    }

    /**
     * Set the observation value to the string provided.
     * @param value The String to store as the value
     * @return true if the value was added, false otherwise
     */
    public boolean setValueString(String value) {
        // Same rule as setValueCodeableConcept; a blank string clears the value.
        if ( ((hasValue) && (valueString == null)) || (dataAbsentReason != null) ) {
            return false;
        }
        valueString = JsonUtil.nullIfBlank(value);
        hasValue = valueString != null;
        return true;
    }
}
