/*
 * Builds a JSON reference object from up to three optional strings (reference, type and display),
 * omitting unset members and returning null when all three are unset.
 */
package fhir.model;

import com.eclipsesource.json.JsonObject;

public class Reference {
    private boolean empty = true;
    private String reference;
    private String type;
    private String display;

    private void updateEmpty() {
        empty = (reference==null)&&(type==null)&&(display==null);
    }

    public JsonObject buildElement() {
        if (isEmpty()) {
            return null;
        }
        JsonObject result = new JsonObject();
        if (reference != null) {
            result.add("reference", reference);
        }
        if (type != null) {
            result.add("type", type);
        }
        if (display != null) {
            result.add("display", display);
        }
        return result;
    }

    public boolean isEmpty() {
        updateEmpty();
        return empty;
    }

    /**
     * Set the standard FHIR reference string
     * @param ref The reference string value
     * @return The Reference object
     */
    public Reference setReference(String ref) {
        // The argument passes through JsonUtil.nullIfBlank, and any value it maps to null leaves
        // this field null, so calling with such a value clears an earlier reference.
        reference = JsonUtil.nullIfBlank(ref);
        return this;
    }
}
