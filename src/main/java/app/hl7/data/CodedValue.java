/*
 * Holds a four-part coded value and renders it as code^display^codeSystem^identifierSystem. Each
 * part is passed through ObxSegment.escape when the object is built.
 */
package app.hl7.data;

public class CodedValue {
    private final String code;
    private final String display;
    private final String codeSystem;
    private final String identifierSystem;

    /**
     * Defaults the identifier system to EUI-64, which is not passed through escape, unlike in the
     * four-argument form.
     */
    CodedValue(String code, String display, String codeSystem) {
        this.code = ObxSegment.escape(code);
        this.display = ObxSegment.escape(display);
        this.codeSystem = ObxSegment.escape(codeSystem);
        this.identifierSystem = "EUI-64";
    }

    CodedValue(String code, String display, String codeSystem, String identifierSystem) {
        this.code = ObxSegment.escape(code);
        this.display = ObxSegment.escape(display);
        this.codeSystem = ObxSegment.escape(codeSystem);
        this.identifierSystem = ObxSegment.escape(identifierSystem);
    }

    String format() {
        return code + "^" + display + "^" + codeSystem + "^" + identifierSystem;
    }


}
