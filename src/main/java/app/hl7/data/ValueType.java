/*
 * Kinds of value: Error, None and six HL7 v2 data type codes.
 */
package app.hl7.data;

public enum ValueType {

    Error,
    None,
    NM,
    CWE,
    ST,
    DTM,
    EI,
    NA,
}
