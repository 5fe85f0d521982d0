/*
 * Builds one HL7 v2 PID segment from a Resolution that holds an identifier code, name parts and a
 * date text. The constructor decides once whether the segment carries no patient data. toSegment
 * then returns either a fixed segment with only a trailing Y flag, or the identifier, the name
 * from buildName and the value from encodeOptionalId, ending in a carriage return.
 */
package app.hl7.data;

import com.valravik.intermediary.TimeStruct;

import app.lookup.Resolution;
import fhir.model.FhirCodes;

public class PidSegment {

    // set when the segment is written without any patient data
    private boolean exempt = false;
    private final Resolution resolution;

    PidSegment(Resolution resolution) {
        this.resolution = resolution;

        // Exempt when resolution is null or empty, when it has a null or empty code and neither
        // name sets nor text, or when its code is "U" in system v2Table0004Urls[0] or [2]. A null
        // resolution works only because toSegment returns before any helper dereferences it.
        if (
                resolution == null
                        ||
                        resolution.isEmpty()
                        ||
                                (((resolution.getCode() == null) || (resolution.getCode().isEmpty()))
                        && (resolution.getSets() == null)
                        && (resolution.getText() == null))

                || ((resolution.getCode() != null)
                && (resolution.getCode().getCode() != null)
                && (resolution.getCode().getCode().equals("U"))
                && (resolution.getCode().getSystem() != null)
                && (resolution.getCode().getSystem().equals(FhirCodes.v2Table0004Urls[0]) ||
                resolution.getCode().getSystem().equals(FhirCodes.v2Table0004Urls[2]))
                ))
        {
                    exempt = true;
        }

    }

    private String encodeOptionalId(){
        // Non-empty text lands two fields after the name, in PID-7, in normalized form. An
        // unparsable text yields "e", and null or empty text yields "".
        if (resolution.getText() != null && !resolution.getText().isEmpty()) {
            try {
                return "||" + TimeStruct.fromIsoString(resolution.getText()).getNormalized();
            } catch (IllegalArgumentException e) {
                // marker for an unparsable value, dropped in toSegment()
                return "e";
            }
        }else return "";
    }

    /**
     * Keeps seven components, family^given^middle^suffix^prefix^^type. A null given list still
     * writes its separator so the later parts stay in place. Middles, suffixes and prefixes each
     * keep a trailing space, so family X with given Y and Z gives "X^Y^Z ^^^^L". An all-empty
     * name, or no sets at all, becomes "^^^^^^U", the only 7-character result.
     */
    private String buildName() {

        StringBuilder out = new StringBuilder();
        if (resolution.getSets() != null) {
            out.append(resolution.getSets().getFamily());
            out.append("^");

            if (resolution.getSets().getGiven() != null) {

                if (!resolution.getSets().getGiven().isEmpty()) {
                    out.append(resolution.getSets().getGiven().get(0));
                }
                out.append("^");
                if (resolution.getSets().getGiven().size() > 1) {
                    for (int i = 1; i < resolution.getSets().getGiven().size(); i++) {
                        String test = resolution.getSets().getGiven().get(i);
                        if (test != null && !test.isEmpty()) {
                            out.append(resolution.getSets().getGiven().get(i));
                            out.append(" ");
                        }
                    }
                }
            }else{
                out.append("^");
            }

            out.append("^");
            if (resolution.getSets().getSuffix() != null) {
                for (String test:resolution.getSets().getSuffix()
                ) {
                    out.append(test);
                    out.append(" ");
                }
            }

            out.append("^");
            if (resolution.getSets().getPrefix() != null) {
                for (String test:resolution.getSets().getPrefix()
                ) {
                    out.append(test);
                    out.append(" ");
                }
            }

            out.append("^^L");

            if(out.toString().equals("^^^^^^L")){
                out = new StringBuilder("^^^^^^U");
            }
        }else{
            out.append("^^^^^^U");
        }

        return out.toString();
    }

    String toSegment() {

        if(exempt){
            return "PID|||||||||||||||||||||||||||||||Y\r";
        }

        String name = buildName();

        String optionalId = encodeOptionalId();

        // Identifier as code^^^&system&version^PI. When all three parts are null or empty the
        // string is "^^^&&^PI", and it is dropped.
        String encodedId = "";
        if (resolution.getCode() != null){
            encodedId = (resolution.getCode().getCode() != null ? resolution.getCode().getCode() : "");
            encodedId += "^^^&";
            encodedId += (resolution.getCode().getSystem() != null ? resolution.getCode().getSystem() : "");
            encodedId += "&";
            encodedId += (resolution.getCode().getVersion() != null ? resolution.getCode().getVersion() : "");
            encodedId += "^PI";
            if(encodedId.equals("^^^&&^PI")){
                encodedId = "";
            }
        }

        // The "e" marker still counts as non-empty here, so a date that fails to parse, with no
        // name or identifier, gives "PID|||||^^^^^^U\r" rather than the fixed segment.
        if(encodedId.isEmpty() && (name.length() == 7) && optionalId.isEmpty()){
            return "PID|||||||||||||||||||||||||||||||Y\r";
        }else {
            if(optionalId.equals("e")){
                optionalId = "";
            }

            // an empty name next to an identifier is sent with type S instead of U
            if (!encodedId.isEmpty() && (name.length() == 7)){
                name = name.replace("U", "S");
            }

            // Example: code 7 with no system or version, no name and no text gives
            // "PID|||7^^^&&^PI||^^^^^^S\r".
            return "PID|||" + encodedId + "||" + name + optionalId +"\r";
        }
    }
}
