package fhir.model;

import java.util.ArrayList;
import java.util.List;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonValue;
import com.eclipsesource.json.JsonObject;

/**
 * Observation resource. value[x] and effective[x] each hold at most one form at a time, and
 * hasValue and hasEffective record whether a slot is taken. A data absent reason excludes every
 * value form.
 */
public class Observation2 extends Resource {

    public Observation2() {
        super();
        setResourceType(ResourceType.OBSERVATION);
    }

    /**
     * Not a top-level property. buildElement writes it as a Reference inside the
     * observation-gatewayDevice extension.
     */
    private String gatewayDeviceId;
    private ArrayList<Identifier> identifiers;
    private FhirCodes.ObservationStatus status;
    private ArrayList<CodeableConcept> categories;
    private CodeableConcept code;
    private Reference subject;			// Who and/or what this is about
    private DateTime effectiveDateTime;
    private Period effectivePeriod;
    private ArrayList<Reference> performers;
    // valueWhatever
    private Quantity valueQuantity;
    private CodeableConcept valueCodeableConcept;
    private String valueString;
    private SampledData valueSampledData;
    private DateTime valueDateTime;

    private CodeableConcept dataAbsentReason;
    private ArrayList<CodeableConcept> interpretations;
    private Reference device;
    private ArrayList<QuantityRange> referenceRanges;
    private ArrayList<Reference> derivedFrom;
    private ArrayList<Observation> components;

    private boolean hasEffective = false;                // set while an effective[x] is held; blocks setting the other form
    private boolean hasValue = false;                    // set while a value[x] is held; blocks setting another value type

    /**
     * The effective and value forms are covered by the two flags rather than by null checks on
     * each field.
     */
    private void refreshEmpty() {
        empty = (super.isEmpty() &&
                gatewayDeviceId == null &&
                identifiers == null &&
                status == null &&
                categories == null &&
                code == null &&
                subject == null &&
                performers == null &&
                dataAbsentReason == null &&
                interpretations == null &&
                device == null &&
                referenceRanges == null &&
                derivedFrom == null &&
                components == null &&
                !hasEffective &&
                !hasValue
        );
    }

    /**
     * Adds a category to the list for this resource.
     * Ignored if null, or empty.
     *
     * @param cat The category to be added to the list. May be null, or empty.
     * @return Returns this resource to make chaining easier.
     */
    public Observation2 addCategory(CodeableConcept cat) {
        if ((cat != null) && !cat.isEmpty()) {
            if (categories == null) {
                categories = new ArrayList<>();
            }
            categories.add(cat);
        }
        return this;
    }

    /**
     * Add to the multi-component observation components.
     * Ignored if null, or empty.
     *
     * @param component The new multi-component observation to add. May be null or empty.
     * @return Returns this resource to make chaining easier.
     */
    public Observation2 addComponent(Observation component) {
        if ((component != null) && !component.isEmpty()) {
            if (components == null)
                components = new ArrayList<>();
            components.add(component);
        }
        return this;
    }

    /**
     * Add to the related Observations.
     * Ignored if null, or empty.
     *
     * @param ref Another resource this resource was derived from.
     * @return Returns this resource to make chaining easier.
     */
    public Observation2 addDerivedFrom(Reference ref) {
        if ((ref != null) && !ref.isEmpty()) {
            if (derivedFrom == null)
                derivedFrom = new ArrayList<>();
            derivedFrom.add(ref);
        }
        return this;
    }

    /**
     * Add another identifier for this resource to the list.
     * Ignored if null, or empty.
     *
     * @param id The identifier to be added to the list. May be null, or empty.
     * @return Returns this resource to make chaining easier.
     */
    public Observation2 addIdentifier(Identifier id) {
        if ((id != null) && !id.isEmpty()) {
            if (identifiers == null) {
                identifiers = new ArrayList<>();
            }
            identifiers.add(id);
        }
        return this;
    }

    public CodeableConcept getCode() {
        return code;
    }

    public List<Identifier> getIdentifiers() {
        return identifiers;
    }

    public CodeableConcept getValueCodeableConcept() {
        return valueCodeableConcept;
    }

    public SampledData getValueSampledData() {
        return valueSampledData;
    }

    /**
     * Type of observation (code / type).
     * Cleared if null, or empty.
     *
     * @param c The new code for the observation. May be null, or empty.
     * @return Returns this resource to make chaining easier.
     */
    public Observation2 setCode(CodeableConcept c) {
        code = ((c == null) || c.isEmpty()) ? null : c;
        return this;
    }

    /**
     * Why the result is missing (a nested resource which, if defined, provides a coded explanation of why the value generated by the value[x] property is missing).
     * Cleared if null, or empty. A non-empty reason removes any value[x] already set.
     *
     * @param dar The new value providing a coded explanation of why the value that would normally be defined by the value[x] property is missing. May be null, or empty.
     * @return Returns this resource to make chaining easier.
     */
    public Observation2 setDataAbsentReason(CodeableConcept dar) {
        if ((dar == null) || dar.isEmpty())
            dar = null;
        dataAbsentReason = dar;
        // A real reason clears every value form and frees the value slot, so a reason and a value
        // never coexist. A null or empty reason only clears the reason; no earlier value comes
        // back.
        if (dataAbsentReason != null) {
            hasValue = false;
            valueQuantity = null;
            valueCodeableConcept = null;
            valueString = null;
            valueSampledData = null;
            valueDateTime = null;
        }
        return this;
    }

    /**
     * (Measurement) Device.
     * <p>
     * Cleared if null, or empty.
     * @param device The new value for the device for this observation. May be null, or empty.
     * @return Returns this resource to make chaining easier.
     */
    public Observation2 setDevice(Reference device) {
        this.device = ((device == null) || device.isEmpty()) ? null : device;
        return this;
    }

    /**
     * The time or time-period the observed value is asserted as being true (value-exclusive).
     * <p>
     * <b>NOTE:</b> While a date-time is set, setting {@link #setEffectivePeriod(Period) effectivePeriod} has no effect.
     * <p>
     * Cleared if null, or empty.
     *
     * @param dt The time that the value was asserted as being true. May be null, or empty.
     * @return false if an effective period is already set, true otherwise.
     */
    public boolean setEffectiveDateTime(DateTime dt) {
        // Refuses only when the other form holds the slot, i.e. hasEffective is set but this field
        // is null. For example, after setEffectivePeriod(p), setEffectiveDateTime(dt) returns
        // false. Calling setEffectivePeriod(null) first frees the slot.
        if (hasEffective && (effectiveDateTime == null))
            return false;
        // Null or empty input clears this form and frees the slot for a period.
        effectiveDateTime = ((dt == null) || dt.isEmpty()) ? null : dt;
        hasEffective = effectiveDateTime != null;
        return true;
    }

    /**
     * The time or time-period the observed value is asserted as being true (value-exclusive).
     * <p>
     * <b>NOTE:</b> While a period is set, setting {@link #setEffectiveDateTime(DateTime) effectiveDateTime} has no effect.
     * <p>
     * Cleared if null, or empty.
     *
     * @param p The period which the value was asserted as being true. May be null, or empty.
     * @return false if an effective date-time is already set, true otherwise.
     */
    public boolean setEffectivePeriod(Period p) {
        // Mirror of setEffectiveDateTime: refuses only while a date-time holds the slot.
        if (hasEffective && (effectivePeriod == null))
            return false;
        effectivePeriod = ((p == null) || p.isEmpty()) ? null : p;
        hasEffective = effectivePeriod != null;
        return true;
    }

    /**
     * High, low or normal.
     *
     * @param interpretations A list of values that pre-interpreted values, relative to "normal" reference ranges. May be null.
     * @return Returns this resource to make chaining easier.
     */
    public Observation2 setInterpretations(ArrayList<CodeableConcept> interpretations) {
        this.interpretations = ((interpretations == null) || interpretations.isEmpty()) ? null : interpretations;
        return this;
    }

    public Observation2 setGatewayDeviceId(String gatewayDeviceId) {
        this.gatewayDeviceId = ((gatewayDeviceId == null) || gatewayDeviceId.isEmpty()) ? null : gatewayDeviceId;
        return this;
    }

    public Observation2 setStatus(FhirCodes.ObservationStatus status) {
        this.status = status;
        return this;
    }

    /**
     * <b>A resource or group of resources being observed</b>
     * <p>
     * Cleared if null, or empty.
     *
     * @param subj The new subject for this observation. May be null, or empty.
     * @return Returns this resource to make chaining easier.
     */
    public Observation2 setSubject(Reference subj) {
        subject = ((subj == null) || subj.isEmpty()) ? null : subj;
        return this;
    }

    /**
     * Optional. Set the value to the specified CodeableConcept.
     * Nothing is changed and the return value is false if a data absent reason is set, or if another
     * value[x] type is already set. Otherwise the concept (null if null, or empty) is stored and the
     * return value is true.
     *
     * @param cc The new coded concept for the value.
     * @return true only if the code was set.
     */
    public boolean setValueCodeableConcept(CodeableConcept cc) {
        // Same slot rule as effective[x]. Passing null clears this type and frees the slot. For
        // example, after setValueQuantity(q), setValueString("x") returns false; after
        // setValueQuantity(null) it succeeds. The other value setters follow the same pattern.
        if ((hasValue && valueCodeableConcept == null) || (dataAbsentReason != null))
            return false;
        valueCodeableConcept = ((cc == null) || cc.isEmpty()) ? null : cc;
        hasValue = valueCodeableConcept != null;
        return true;
    }

    /**
     * Optional. Sets the value to the specified date given in the DateTime structure.
     * <p>
     * Nothing is changed and the return value is false if a data absent reason is set, or if another
     * value[x] type is already set. Otherwise the date-time (null if null, or empty) is stored and the
     * return value is true.
     *
     * @param dt The new date and time for the value.
     * @return true only if the date-time was set.
     */
    public boolean setValueDateTime(DateTime dt) {
        if ((hasValue && valueDateTime == null) || (dataAbsentReason != null))
            return false;
        valueDateTime = ((dt == null) || dt.isEmpty()) ? null : dt;
        hasValue = valueDateTime != null;
        return true;
    }

    /**
     * Sets the value to the value of the quantity passed in.
     * <p>
     * Nothing is changed and the return value is false if a data absent reason is set, or if another
     * value[x] type is already set. Otherwise the quantity (null if null, or empty) is stored and the
     * return value is true.
     *
     * @param quantity The new quantity for the observation.
     * @return true only if the quantity was set.
     */
    public boolean setValueQuantity(Quantity quantity) {
        if ((hasValue && valueQuantity == null) || (dataAbsentReason != null))
            return false;
        valueQuantity = ((quantity == null) || quantity.isEmpty()) ? null : quantity;
        hasValue = valueQuantity != null;
        return true;
    }

    /**
     * Sets the sampled data.
     * Nothing is changed and the return value is false if a data absent reason is set, or if another
     * value[x] type is already set. Otherwise the data (null if null, or empty) is stored and the
     * return value is true.
     *
     * @param sd The new sampled data value for this observation.
     * @return true only if the sampled data was set.
     */
    public boolean setValueSampledData(SampledData sd) {
        if ((hasValue && valueSampledData == null) || (dataAbsentReason != null))
            return false;
        valueSampledData = ((sd == null) || sd.isEmpty()) ? null : sd;
        hasValue = (valueSampledData != null);
        return true;
    }

    /**
     * Sets the string value for this observation.
     * <p>
     * Nothing is changed and the return value is false if a data absent reason is set, or if another
     * value[x] type is already set. Otherwise the string (null if null, or blank) is stored and the
     * return value is true.
     *
     * @param value The value to be set.
     * @return true only if the value was set.
     */
    public boolean setValueString(String value) {
        if ((hasValue && valueString == null) || (dataAbsentReason != null))
            return false;
        // Uses nullIfBlank where the other value setters test isEmpty.
        valueString = JsonUtil.nullIfBlank(value);
        hasValue = valueString != null;
        return true;
    }

    /**
     * Transcribes this resource into a JsonObject structure.
     * <p>
     * Returns null if this resource is empty.
     * @return Returns this resource in JsonObject form.
     */
    @Override
    public JsonObject buildElement() {
        if (isEmpty())
            return null;

        // Starts from the common Resource properties and adds Observation fields to that object.
        JsonObject root = super.buildElement();

        if (gatewayDeviceId != null) {
            // The gateway id becomes the reference string of a Reference inside a one-element
            // extension array.
            JsonArray exts = new JsonArray();
            JsonObject ext1 = new JsonObject();
            ext1.add("url", "http://hl7.org/fhir/StructureDefinition/observation-gatewayDevice");
            Reference ref = new Reference();
            ref.setReference(gatewayDeviceId);
            ext1.add("valueReference", ref.buildElement());
            exts.add(ext1);
            root.add("extension", exts);
        }

        if (identifiers != null) {
            root = JsonUtil.putIdentifierList(identifiers, "identifier", root);
        }
        if (status != null) {
            root.add("status", status.code);
        }
        if (categories != null) {
            // Categories are filtered again at write time, and entries whose buildElement returns
            // null are skipped. Unlike referenceRange and component, "category" is written even if
            // the array ends up empty.
            JsonArray catArray = new JsonArray();
            for (CodeableConcept cat : categories) {
                if ((cat != null) && !cat.isEmpty()) {
                    JsonObject ccElem = cat.buildElement();
                    if (ccElem != null)
                        catArray.add(ccElem);
                }
            }
            root.add("category", catArray);
        }
        if (code != null) {
            root.add("code", code.buildElement());
        }
        if (subject != null) {
            root.add("subject", subject.buildElement());
        }

        // At most one form is written, and dateTime is checked first.
        if (hasEffective) {
            if (effectiveDateTime != null)
                root.add("effectiveDateTime", effectiveDateTime.buildElement());
            else if (effectivePeriod != null)
                root.add("effectivePeriod", effectivePeriod.toJson());
        }

        if (performers != null) {
            // performers and derivedFrom are References, both written through putContactList.
            root = JsonUtil.putContactList(performers, "performer", root);
        }
        // insert value<x> - It is only legal to have one of these at a time!
        if (hasValue) {
            if (valueQuantity != null) {
                // Quantity is serialized through toResource, not buildElement.
                JsonValue q = valueQuantity.toResource();
                if (q != null)
                    root.add("valueQuantity", q);
            } else if (valueCodeableConcept != null) {
                JsonObject cc = valueCodeableConcept.buildElement();
                if (cc != null)
                    root.add("valueCodeableConcept", cc);
            } else if (valueSampledData != null) {
                JsonValue sd = valueSampledData.buildElement();
                if (sd != null)
                    root.add("valueSampledData", sd);
            } else if (valueString != null)
                root.add("valueString", valueString);
            else if (valueDateTime != null)
                root.add("valueDateTime", valueDateTime.buildElement());
        }

        // Never written together with a value: setDataAbsentReason clears values, and the value
        // setters refuse while a reason is set.
        if (dataAbsentReason != null) {
            JsonObject dar = dataAbsentReason.buildElement();
            if (dar != null)
                root.add("dataAbsentReason", dar);
        }
        if (interpretations != null) {
            root = JsonUtil.putCodeableList(interpretations, "interpretation", root);
        }
        if (device != null) {
            root.add("device", device.buildElement());
        }
        if (referenceRanges != null) {
            JsonArray ranges = new JsonArray();
            for (QuantityRange r : referenceRanges) {
                if ((r != null) && !r.isEmpty()) {
                    JsonObject el = r.buildElement();
                    if (el != null)
                        ranges.add(el);
                }
            }
            // referenceRange is left out when every entry is empty or builds to null. The same
            // applies to component below.
            if (!ranges.isEmpty())
                root.add("referenceRange", ranges);
        }
        if (derivedFrom != null) {
            root = JsonUtil.putContactList(derivedFrom, "derivedFrom", root);
        }
        if (components != null) {
            JsonArray comps = new JsonArray();
            // Components are Observation objects, not Observation2.
            for (Observation o : components) {
                if ((o != null) && !o.isEmpty()) {
                    JsonObject el = o.buildElement();
                    if (el != null)
                        comps.add(el);
                }
            }
            if (!comps.isEmpty())
                root.add("component", comps);
        }

        return root;
    }

    /** @return Returns true iff none of this resource's properties have content. */
    @Override
    public boolean isEmpty() {
        refreshEmpty();
        return empty;
    }

}
