package fhir.model;

import java.util.ArrayList;
import java.util.List;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

/**
 * Patient resource holding identifiers, names and a birth date. Lists stay null until a non-empty
 * entry is added, which is what refreshEmpty tests.
 */
public class Patient extends Resource {

    private ArrayList<Identifier> identifiers;
    private ArrayList<HumanName> names;
    private DateTime birthDate;

    public Patient() {
        super();
        setResourceType(ResourceType.PATIENT);
    }

    private void refreshEmpty() {
        empty = (super.isEmpty() &&
                (identifiers == null) &&
                (names == null) &&
                (birthDate == null));
    }

    @Override
    public JsonObject buildElement() {
        if (isEmpty()) {
            return null;
        }

        JsonObject root = super.buildElement();

        if (identifiers != null) {
            root = JsonUtil.putIdentifierList(identifiers, "identifier", root);
        }
        if (names != null) {
            JsonArray ns = new JsonArray();
            for (HumanName n : names) {
                if ((n != null) && !n.isEmpty()) {
                    // Empty names are skipped first. HumanName.toJson returns null only when
                    // isEmpty is true, so no null goes into the array.
                    ns.add(n.toJson());
                }
            }
            // "name" is left out when no entry survived filtering.
            if (!ns.isEmpty()) {
                root.add("name", ns);
            }
        }
        if (birthDate != null) {
            // Written as the plain string from getValue, not through buildElement as the DateTime
            // fields in Observation2 are.
            root.add("birthDate", birthDate.getValue());
        }

        return root;
    }

    @Override
    public boolean isEmpty() {
        refreshEmpty();
        return empty;
    }

    /**
     * Add an identifier for this patient to the list. Ignored if either null or empty.
     *
     * @param id The (must be valid and not empty to add) identifier to add to the list.
     */
    public void addIdentifier(Identifier id) {
        // Returns void, unlike addName, so it cannot be chained.
        if ((id != null) && !id.isEmpty()) {
            if (identifiers == null) {
                identifiers = new ArrayList<>();
            }
            identifiers.add(id);
        }
    }

    /**
     * Add a name for this patient to the list. Ignored if either null or empty.
     *
     * @param name The (must be valid and not empty to add) HumanName add to the list.
     * @return Returns the instance to make chaining easier.
     */
    public Patient addName(HumanName name) {
        if ((name != null) && !name.isEmpty()) {
            if (names == null) {
                names = new ArrayList<>();
            }
            names.add(name);
        }
        return this;
    }

    /**
     * Return the list of Identifiers for this Patient.
     *
     * @return The list itself - this method returns null if there are no identifiers.
     */
    public List<Identifier> getIdentifiers() {
        // Returns the live list, not a copy; changes made through it alter this patient.
        return identifiers;
    }

    /**
     * Set the birth date for this patient.
     *
     * @param dt a valid DateTime to set as the birth date for the patient.
     *           Cleared if dateTime is null or empty.
     * @return the instance to make chaining easier.
     */
    public Patient setBirthDate(DateTime dt) {
        birthDate = ((dt == null) || dt.isEmpty()) ? null : dt;
        return this;
    }

}
