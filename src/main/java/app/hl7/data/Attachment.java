/*
 * Holds one attachment's media type, biometric kind, encoding and a pass/fail status line.
 * describe() renders them as a fixed prefix followed by the constant names and the status, all
 * joined by ^.
 */
package app.hl7.data;

public class Attachment {
    private MediaType mediaType = MediaType.text;
    private BiometricKind biometricKind = BiometricKind.NONE;
    private Encoding encoding = Encoding.A;
    private String status;


    protected Attachment(MediaType mediaType,
                      BiometricKind biometricKind,
                      Encoding encoding,
                      boolean pass,
                      int throughput) {
        // Null arguments keep the field defaults text, NONE and A.
        if (mediaType != null) this.mediaType = mediaType;
        if (biometricKind != null) this.biometricKind = biometricKind;
        if (encoding != null) this.encoding = encoding;
        // Status joins the outcome and the throughput, e.g. pass true with throughput 120 gives
        // PASS: 120.
        this.status = pass ? "PASS:" : "FAIL:";
        this.status += " " + Integer.toString(throughput);

    }

    protected String describe() {
        return  "Acme-mOXP^" + this.mediaType.name() + "^" + this.biometricKind.name() +
                "^" + this.encoding.name() + "^" + this.status;
    }

    public enum Encoding {
        A, Hex, Base64
    }

    public enum BiometricKind {
        NONE, VOICE, FINGER_SCAN, BTLE_UDS, CONFIRMED, NOT_SET
    }

    public enum MediaType {
        application, audio, image, model, text, video, multipart
    }


}
