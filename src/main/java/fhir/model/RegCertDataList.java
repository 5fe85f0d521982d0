package fhir.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes a reg-cert-data-list byte array in the constructor and throws IllegalArgumentException
 * on a malformed length. Elements that are absent leave version "", an empty tcode list and flags
 * -1.
 */
public class RegCertDataList {
    private AuthBody authBody = AuthBody.AUTH_BODY_UNKNOWN;

    private String version;
    private ArrayList<Integer> tcodes;
    private int flags;

    private boolean unknownFlag;


    public RegCertDataList(byte[] regcertdata) {
        version = "";
        tcodes = new ArrayList<>();
        flags = -1;
        unknownFlag = false;
        parse( regcertdata);
    }

    private void parse(byte[] val)
    {
        //
        // we are interested in the following proto:
        //
        // auth-body-struct-type: 2 Continua
        // auth-body-data-length: var aligned to word
        // phd-certifications-data-list-count: 2
        // certification-data-list:
        //      certification-data-element-type: 2
        //      certification-data-element-length:2
        //      certification-data-element:
        //           certification-data-version: 2
        //           tcodes-length: 2
        //           tcodes-list: n*2
        // certification-data-element-type: 2
        //      certification-data-element-length:2
        //      certification-data-element:
        //           flags: 2

        if ((val==null) || (val.length < 4)) {
            // Fewer than 4 bytes cannot hold the count and total length header.
            throw new IllegalArgumentException("Input parameter null or too short to be a valid reg-cert-data-list value");
        }

        // Header fields are big-endian 16-bit; bytes 0x01 0x02 give 258.
        int numberOfDataElements = ((val[0] & 0xff) << 8) + (val[1] & 0xff);
        int totalLength = ((val[2] & 0xff) << 8) + (val[3] & 0xff);
        // The total length must match exactly the bytes after the 4-byte header, so trailing extra
        // bytes are rejected too.
        if (val.length != totalLength + 4) {
            throw new IllegalArgumentException("Mismatch between protocol length and available data");
        }
        int value = 4;

        for (int i = 0; i < numberOfDataElements; i++) {
            int remaining = val.length - value;
            // Each element needs a 4-byte header. The loop ends quietly when 4 or fewer bytes
            // remain, even if the count promised more.
            if (remaining <= 4) {
                return; // not enough data to fill the required length
            }
            // Element header: body type (1 byte), subtype (1 byte), big-endian length (2 bytes).
            int bodyType = (val[value++] & 0xff);
            int subType  = (val[value++] & 0xff);
            int structLen =  ((val[value++] & 0xff) << 8) + (val[value++] & 0xff);

            // authBody ends up holding the body type of the last element read.
            switch(bodyType) {
                case 0:
                    authBody = AuthBody.AUTH_BODY_EMPTY;
                    break;
                case 1:
                    authBody = AuthBody.AUTH_BODY_IEEE_11073;
                    break;
                case 2:
                    authBody = AuthBody.AUTH_BODY_CONTINUA;
                    break;
                case 254:
                    authBody = AuthBody.AUTH_BODY_EXPERIMENTAL;
                    break;
                case 255:
                    authBody = AuthBody.AUTH_BODY_RESERVED;
                    break;
                default:
                    authBody = AuthBody.AUTH_BODY_UNKNOWN;
            }

            // only struct type 2, Continua, is decoded, so just skip the others
            if (authBody != RegCertDataList.AuthBody.AUTH_BODY_CONTINUA) {
                // Skipped without a bounds check. An overrun makes remaining negative, and the
                // next iteration returns.
                value = value + structLen;
            }
            else {

                // Assure there is enough data
                int provided = val.length  - value;
                if (provided < structLen) {
                    throw new IllegalArgumentException("Length needed exceeds available data");
                }

                if (subType == 1) { //Certification-data-list
                    if (structLen < 6) {
                        throw new IllegalArgumentException("Errors in the lengths of the RegCert lengths of struct 1");
                    }
                    // Layout from value: version major, version minor, tcode count (2), tcode byte
                    // length (2), then tcodes from offset 6. Two tcodes give length 4 and
                    // structLen 10.
                    int length = ((val[value + 4] & 0xff) << 8) + (val[value + 5] & 0xff);
                    if ((length + 6) != structLen) {
                        throw new IllegalArgumentException("Errors in the lengths of the RegCert lengths of struct 1");
                    }
                    // Bytes 0x01 0x05 give "1.5".
                    version = Integer.toString(val[value] & 0xff) + "." + Integer.toString(val[value + 1] & 0xff);
                    int listLength = ((val[value + 2] & 0xff) << 8) + (val[value + 3] & 0xff);
                    // Keeps every tcode read inside the declared tcode bytes.
                    if ((2*listLength) > length) {
                        throw new IllegalArgumentException("Inconsistency in size for decoding phdCertifications/tcodes");
                    }

                    // Repeated subtype 1 elements append to tcodes and overwrite version.
                    for (int counter = 0; counter < listLength; counter++) {
                        int t = ((val[value + 6 + (counter*2)] & 0xff) << 8) + (val[value + + 7 + (counter*2)] & 0xff);
                        tcodes.add(t);
                    }
                }
                else if (subType == 2) {
                    if (structLen < 2) {
                        throw new IllegalArgumentException("Errors in the lengths of the RegCert lengths of struct 2");
                    }
                    flags = ((val[value] & 0xff) << 8) + (val[value + 1] & 0xff);
                    // Flags 0x8001 give false; 0x0001 gives true.
                    unknownFlag = (flags & 0x8000) != 0x8000;
                }

                // Continua elements with another subtype are skipped by their length.
                value = value + structLen;
            }
        }

    }

    /**
     * Returns the X, Y version of the cert list reported, e.g. 1.5 but returned
     * as a string.
     * @return  The version string of the reported cert data list
     */
    public String getVersion() {
        return version;
    }


    /**
     * Returns a list of all the TCodes contained in the regulatory cert data list entry
     * @return List of all TCodes found in the data
     */
    public List<Integer> getTcodes() {
        // Returns the internal list itself, so changes made by the caller show in later calls.
        return tcodes;
    }

    /**
     * The raw flags from the regulatory cert data entry
     * @return int the flag data as reported in the data
     */
    public int getFlags() {
        return flags;
    }

    /**
     * True if the high bit (0x8000) of the reported flags is not set.
     * @return boolean true if the high bit of the flags is not set
     */
    public boolean isUnknownFlag() {
        return unknownFlag;
    }

    enum AuthBody {
        AUTH_BODY_EMPTY(0),
        AUTH_BODY_IEEE_11073(1),
        AUTH_BODY_CONTINUA(2),
        AUTH_BODY_EXPERIMENTAL(254),
        AUTH_BODY_RESERVED(255),
        /**
         * 256 cannot be held in the one-byte body type, so it never clashes with a parsed code.
         */
        AUTH_BODY_UNKNOWN(256); // our convention
        private final int value;
        AuthBody(int value) {
            this.value = value;
        }
    }

}
