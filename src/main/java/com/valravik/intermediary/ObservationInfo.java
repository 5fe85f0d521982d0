/*
 * Collects what is known about one observation: a sequence id fixed at construction, a 32-bit
 * nomenclature code, an optional mode and interval whose flags record whether each was set,
 * transport-offset codes, services and specializations. The code and interval setters validate
 * their input and return the object for chaining.
 */
package com.valravik.intermediary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ObservationInfo {

    public enum Transport {CONTINUA10, USB, BLUETOOTH, ZIGBEE, BTLE}

    private ArrayList<Integer> codes = new ArrayList<>();
    private ArrayList<ServiceType> services = new ArrayList<>();
    private ArrayList<SpecializationStruct> specializations = new ArrayList<>();
    private long nomenclatureCode = MetricFormatter.compose(8, 7936);
    /**
     * modeSet stays false until setMode is called, so an explicit 0x8000 can be told apart from
     * this default.
     */
    private int mode = 0x8000;
    private boolean modeSet = false;
    private long interval = 0;
    private boolean intervalSet = false;
    private long sequence = 0;
    private boolean sequenceSet = false;
    private String displayName = "";
    private String title = "";
    private String summary = "";
    private String notes = "";
    private String category = "";
    private String kind = "";
    private String group = "";
    private String source = "";
    private String origin = "";
    private String detail = "";

    /**
     * Only the constructor sets sequenceSet, always to true, so getHandleHex never returns "" for
     * a constructed object.
     */
    public ObservationInfo(long id) {
        sequence = id;
        sequenceSet = true;
    }

    public ObservationInfo setNomenclatureCode(long nomenclatureCode) {
        // Values below 65536, negatives included, are rejected; the mask then keeps the low 32
        // bits, so 0x100000000 + 67925 is stored as 67925.
        if (nomenclatureCode < 65536)
            throw new IllegalArgumentException("Input value was an illegal 32-bit MDC nomenclature code");
        this.nomenclatureCode = nomenclatureCode & 0xFFFFFFFFL;
        return this;
    }

    public enum ServiceType {
        OBS_UPLOAD_SOAP, CONSENT_ENABLED_SOAP, CAPABILITES, OBS_UPLOAD_HDATA, CONSENT_ENABLED_HDATA, QUESTIONNAIRE, APS, OBS_UPLOAD_FHIR;

        /**
         * Names are looked up by ordinal, so their order must match the constants:
         * OBS_UPLOAD_FHIR, ordinal 7, maps to "observation-upload-fhir".
         */
        private String[] wireNames = {"observation-upload-soap", "consent-enabled-soap", "capability-exchange",
                "observation-upload-hdata", "consent-enabled-hdata", "questionnaire", "aps", "observation-upload-fhir"};

        public String getWireName() {
            return wireNames[ordinal()];
        }
    }

    public void addCode(Transport transport, int code) {
        // Each transport shifts the code by 8192 per ordinal, less 4096: USB (ordinal 1) with code
        // 100 stores 4196, and CONTINUA10 with code 100 stores -3996.
        codes.add(code + (transport.ordinal() * 8192) - 4096);
    }

    public void addService(ServiceType service) {
        services.add(service);
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<Integer> getCodes() {
        // A read-only view of the live list, so later addCode calls show through it.
        return Collections.unmodifiableList(codes);
    }

    public List<ServiceType> getServices() {
        return Collections.unmodifiableList(services);
    }

    public String getTitle() {
        return title;
    }

    public String getCategory() {
        return category;
    }

    public String getKind() {
        return kind;
    }

    public String getSource() {
        return source;
    }

    public String getOrigin() {
        return origin;
    }

    public String getNotes() {
        return notes;
    }

    public String getDetail() {
        return detail;
    }

    public int getMode() {
        return mode;
    }

    public String getSummary() {
        return summary;
    }

    public String getGroup() {
        return group;
    }

    public ArrayList<SpecializationStruct> getSpecializations() {
        // Returns the backing list itself, so changes made by the caller alter this object.
        return specializations;
    }

    public String getHandleHex() {
        // Prints sixteen zero-padded uppercase hex digits: sequence 255 gives "00000000000000FF".
        return sequenceSet ? String.format("%016X", sequence) : "";
    }

    public long getSequence() {
        return sequence;
    }

    public long getInterval() {
        return interval;
    }

    public long getNomenclatureCode() {
        return nomenclatureCode;
    }

    public boolean isModeSet() {
        return modeSet;
    }

    public boolean isSequenceSet() {
        return sequenceSet;
    }

    public boolean isIntervalSet() {
        return intervalSet;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMode(int mode) {
        this.mode = mode;
        modeSet = true;
    }

    public ObservationInfo setInterval(long interval) {
        // Zero and negative values throw before any field changes, so a failed call leaves
        // interval and intervalSet as they were.
        if (interval <= 0)
            throw new IllegalArgumentException("Input value was less than or equal to 0");
        this.interval = interval;
        intervalSet = true;
        return this;
    }


}
