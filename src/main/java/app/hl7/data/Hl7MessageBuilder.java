/*
 * Renders the fixed HL7 MSH header for an ORU^R01 message, inserting the device id, timestamp and
 * message control id held by the builder.
 */
package app.hl7.data;

public class Hl7MessageBuilder {//builds the MSH header segment with timestamp and message control identifier

    private final String deviceId;

    /**
     * Both start empty, so calling toMessage before the setters leaves those MSH fields blank.
     */
    private String timestamp = "";
    private String messageControlId = "";

    public Hl7MessageBuilder(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Ends with a carriage return, the HL7 segment terminator.
     */
    protected String toMessage() {
        return  "MSH|" +
                "^~\\&|" +
                "Acme AHD^" + deviceId + "^EUI-64|" +
                "|||" +
                timestamp + "||" +
                "ORU^R01^ORU_R01|" +
                this.messageControlId + "|" +
                "P|2.6|||AL|NE|||||" +
                "IHE PCD ORU-R012006^HL7^2.16.840.1.113883.9.1.1^ISO\r";
    }

    protected void setMessageControlId(String messageControlId) {
        this.messageControlId = messageControlId;
    }
    protected void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
