package fhir.model;

import java.util.ArrayList;
import java.util.List;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

/**
 * Representation of the Observation element value: a grouping of Quantity or CodeableConcept elements
 */
public class ObservationValue {
    /**
     * The key is static; every constructor call sets it again, to the same value for every release.
     */
    private static String valueKey = "valueQuantity";

    private CodeableConcept code;
    private ArrayList<Quantity> quantities;
    private ArrayList<CodeableConcept> codings;
    private boolean hasValues = false;
    private boolean empty = true;

    /**
     * Constructor, sets the quantity value key, the same for every FHIR version
     */
    public ObservationValue() {
        valueKey = "valueQuantity";
    }

    /**
     * Factory method that takes the desired MDC codes and creates the code and value CodeableConcept elements
     * @param typeCode the code for the 'type' field of this observation value
     * @param valueCode the code for the 'value' allocated in this observation value
     * @return a new ObservationValue object
     */
    public static ObservationValue createWithCodes(long typeCode, long valueCode) {
        ObservationValue ov = new ObservationValue();
        ov.setCode(CodeableConcept.ofMdcCode(typeCode));
        ov.addCoding(CodeableConcept.ofMdcCode(valueCode));
        return ov;
    }

    /**
     * Factory method that takes the desired code and a list of the allocated values and creates the code and value CodeableConcept elements
     * @param typeCode the code for the 'type' field of this observation value
     * @param valueCodes the list of codes for the 'value' allocated in this observation value
     * @param system the code system for the 'value' allocated in this observation value
     * @return a new ObservationValue object
     */
    public static ObservationValue createWithCodeList(long typeCode, List<String> valueCodes, String system) {
        ObservationValue ov = new ObservationValue();
        ov.setCode(CodeableConcept.ofMdcCode (typeCode));
        // An empty list gives a value with only the type code, and a null list throws
        // NullPointerException.
        for (String valueCode : valueCodes) {
            ov.addCoding(CodeableConcept.ofCodingWithText(system, valueCode, null,null));
        }
        return ov;
    }

    private void updateEmpty() {
        empty = this.code == null && !this.hasValues;
    }

    /**
     * Adds a Quantity element to the observation value
     * @param quantity Quantity to add. May be null or empty, but has no effect
     * @return this ObservationValue object
     */
    public ObservationValue addQuantity(Quantity quantity) {
        // The first non-empty add fixes the kind: once codings hold values, quantities are
        // ignored, and the same holds the other way in addCoding.
        if (hasValues && this.quantities == null) {
            // can't have both types
            return this;
        }
        if (quantity != null && !quantity.isEmpty()) {
            if (this.quantities == null) {
                this.quantities = new ArrayList<>();
            }
            this.quantities.add(quantity);
        }
        // A null or empty quantity added before any values leaves hasValues false, so the other
        // kind can still be chosen later.
        this.hasValues = this.quantities != null;
        return this;
    }

    /**
     * Adds a CodingElement element to the observation value
     * @param coding CodeableConcept to add. May be null or empty, but has no effect
     * @return this ObservationValue object
     */
    public ObservationValue addCoding(CodeableConcept coding) {
        if (hasValues && this.codings == null) {
            // can't have both types
            return this;
        }
        if (coding != null && !coding.isEmpty()) {
            if (this.codings == null) {
                this.codings = new ArrayList<>();
            }
            this.codings.add(coding);
        }
        // A null or empty coding added before any values leaves hasValues false, so quantities can
        // still be added later.
        this.hasValues = this.codings != null;
        return this;
    }

    /**
     * Builds the ObservationValue resource
     * @return a new JsonObject element representing the ObservationValue resource, null if empty
     */
    public JsonObject toResource()
    {
        if(isEmpty()) {
            return null;
        }

        JsonObject r = new JsonObject();
        if (this.code != null) {
            r.add("type", this.code.buildElement());
        }
        if(this.hasValues) {
            // Only one of the two lists can be non-null, so the order of these branches never
            // drops values.
            if(this.quantities != null) {
                JsonArray array = new JsonArray();
                for (Quantity x : this.quantities) {
                    if(x != null && !x.isEmpty()) {
                        JsonObject quantity = x.toResource();
                        if (quantity != null) {
                            array.add(quantity);
                        }
                    }
                }
                // If no quantity renders, the value key is left out and only "type" may remain.
                if (!array.isEmpty()) {
                    r.add(valueKey, array);
                }
            }
            else if (this.codings != null) {
                // The returned object replaces r, so the result of putCodeableList is what gets
                // returned.
                r = JsonUtil.putCodeableList(this.codings, "valueCode", r);
            }
        }
        return r;
    }

    /**
     * Tells whether this object is empty
     * @return true if it is empty
     */
    public boolean isEmpty() {
        // Recomputed on each call because setCode and the add methods change state without
        // updating the flag.
        updateEmpty();
        return empty;
    }

    /**
     * Sets the type code for this observation value
     * @param code CodeableConcept to set, may be null or empty (setting no value)
     * @return this ObservationValue object
     */
    public ObservationValue setCode(CodeableConcept code) {
        // An empty concept is stored as null so that it counts as absent in isEmpty and
        // toResource.
        this.code = code == null || code.isEmpty() ? null : code;
        return this;
    }

}
