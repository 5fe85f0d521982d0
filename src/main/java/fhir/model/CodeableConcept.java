package fhir.model;

import com.valravik.intermediary.MetricFormatter;
import java.util.ArrayList;
import java.util.List;
import com.eclipsesource.json.JsonObject;

/**
 * Represents a reference to a concept defined by a Terminology
 */
public class CodeableConcept {
    private boolean empty;
    private String text;
    private ArrayList<Coding> coding;

    public CodeableConcept() {
        empty = true;
    }

    /**
     * With system, code and display all blank the coding is empty and addCoding drops it, so the
     * result may hold text only, or nothing.
     */
    public static CodeableConcept ofCodingWithText(String system, String code, String display, String text) {
        CodeableConcept codeableConcept = new CodeableConcept();
        codeableConcept.addCoding(Coding.ofCoding(system, code, display));
        if ( (text != null) && (!text.isEmpty()) ) {
            codeableConcept.setText(text);
        }
        return codeableConcept;
    }

/**
     * Represent an MdcCode in FHIR
     * @param mdcCode Metric id as provided by MDER, unit code, position Id, etc.
     * @return The built CodeableConcept
     */
    public static CodeableConcept ofMdcCode(long mdcCode) {
        // The coding carries only system and code. Name and description go into text as "name:
        // description".
        return CodeableConcept.ofCodingWithText("urn:iso:std:iso:11073:10101", String.valueOf(mdcCode), null,
                MetricFormatter.getReferenceId(mdcCode) + ": " + MetricFormatter.getDescription(mdcCode));
    }


    /**
     * Create a CodeableConcept object list of coding values, each coding object from
     * a JSON element.
     * @param element The JSON element to parse
     * @return The codeableConcept created
     */
    public static CodeableConcept fromElement(JsonObject element) {
        // Never returns null; a null or empty element yields an empty concept.
        CodeableConcept result = new CodeableConcept();
        if ( (element != null) && (!element.isEmpty()) ) {
            result.setCoding(JsonUtil.getCodingList("coding", element));
            result.setText(JsonUtil.getString("text", element));
        }
        return result;
    }


    private void updateEmpty() {
        empty = (text == null) && (coding == null);
    }

    /**
     * Add a coding object element to a Coding list.  Arg ignored if it is null or empty.
     * @param cc The coding object to add to the coding list.
     * @return The CodeableConcept
     */
    public CodeableConcept addCoding(Coding cc) {
        // The list is created on first accepted add, so coding is null or non-empty through this
        // path.
        if ( (cc != null) && (!cc.isEmpty()) ){
            if (coding == null) {
                coding = new ArrayList<>();
            }
            coding.add(cc);
        }
        return this;
    }


    /**
     * Create a Json representation of this CodeableConcept.
     * @return The JsonObject built
     */
    public JsonObject buildElement() {
        if (isEmpty()) {
            return null;
        }
        JsonObject co = new JsonObject();
        if (coding != null) {
            // Later puts go to the object the helper returns.
            co = JsonUtil.putCodingList(coding, "coding", co);
        }
        if (text != null) {
            co.add("text", text);
        }
        return co;
    }


    public List<Coding> getCoding() {
        return coding;
    }


    public boolean isEmpty() {
        updateEmpty();
        return empty;
    }


    /**
     * Set the coding list.
     * @param codings The codings to set
     * @return The CodeableConcept
     */
    public CodeableConcept setCoding(ArrayList<Coding> codings) {
        // The caller's list is kept, not copied, so later changes to it show here. An empty list
        // becomes null so emptiness stays correct.
        this.coding = ( (codings==null)||(codings.isEmpty()) )?null:codings;
        return this;
    }

    /**
     * Set the text value for this CodeableConcept
     * @param text The text value to set
     * @return The CodeableConcept
     */
    public CodeableConcept setText(String text) {
        this.text = JsonUtil.nullIfBlank(text);
        return this;
    }

}
