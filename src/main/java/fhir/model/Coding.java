package fhir.model;

import com.eclipsesource.json.JsonObject;

/**
 * Representation of a Coding object
 */
public class Coding {
    private boolean empty;
    private String system;
    private String version;
    private String code;
    private String display;
    private Boolean userSelected;

    public Coding() {
        empty = true;
    }

    /**
     * Blank arguments are skipped. With all three blank the result is empty and builds to null.
     */
    public static Coding ofCoding(String system, String code, String display) {
        Coding coding = new Coding();
        if ( (system != null) && (!system.isEmpty()) ) {
            coding.setSystem(system);
        }
        if ( (code != null) && (!code.isEmpty()) ) {
            coding.setCode(code);
        }
        if ( (display != null) && (!display.isEmpty()) ) {
            coding.setDisplay(display);
        }
        return coding;
    }


    /**
     * Create a coding object from a JSON representation
     * @param element The JSON element to parse to a Coding object
     * @return The coding object
     */
    public static Coding fromElement(JsonObject element) {
        // Never returns null; a null or empty element gives an empty Coding. Whatever the getters
        // return goes through the setters, which decide which fields stay null.
        Coding result = new Coding();
        if ( (element != null) && (!element.isEmpty()) ) {
            result.setSystem(JsonUtil.getString("system", element));
            result.setVersion(JsonUtil.getString("version", element));
            result.setCode(JsonUtil.getString("code", element));
            result.setDisplay(JsonUtil.getString("display", element));
            result.setUserSelected(JsonUtil.getBoolean("userSelected", element));
        }
        return result;
    }


    private void updateEmpty() {
        // userSelected of false still counts as set, so on its own it makes the coding non-empty.
        empty = (system == null) && (version == null) && (code == null) && (display == null) && (userSelected == null);
    }

    public JsonObject buildElement() {
        JsonObject result = new JsonObject();
        // The object made above is discarded when the coding is empty.
        if (isEmpty()) {
            return null;
        }
        if (system != null) {
            result.add("system", system);
        }
        if (version != null) {
            result.add("version", version);
        }
        if (code != null) {
            result.add("code", code);
        }
        if (display != null) {
            result.add("display", display);
        }
        if (userSelected != null) {
            result.add("userSelected", userSelected);
        }
        return result;
    }


    public String getCode() {
        return code;
    }


    public String getSystem() {
        return system;
    }

    
    public boolean isEmpty() {
        updateEmpty();
        return empty;
    }

    /**
     * Set the code value
     * @param code The code to assign
     * @return The Coding object
     */
    public Coding setCode(String code) {
        // A null left by nullIfBlank keeps the field out of emptiness and out of the output.
        // display, system and version follow the same rule.
        this.code = JsonUtil.nullIfBlank(code);
        return this;
    }

    /**
     * Set the code display value
     * @param display The display value to set
     * @return The coding object
     */
    public Coding setDisplay(String display) {
        this.display = JsonUtil.nullIfBlank(display);
        return this;
    }

    /**
     * Set the coding system value
     * @param system The system string to set
     * @return The Coding object
     */
    public Coding setSystem(String system) {
        this.system = JsonUtil.nullIfBlank(system);
        return this;
    }

    /**
     * Set the "user selected by user" flag
     * @param value true if the coding value should be selected
     * @return The Coding Object
     */
    public Coding setUserSelected(Boolean value) {
        userSelected = value;
        return this;
    }

    /**
     * Set the code version value
     * @param version The version value to set
     * @return The coding object
     */
    public Coding setVersion(String version) {
        this.version = JsonUtil.nullIfBlank(version);
        return this;
    }
}
