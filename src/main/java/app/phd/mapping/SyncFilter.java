package app.phd.mapping;

import java.util.Iterator;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonValue;
import com.eclipsesource.json.ParseException;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.Json;

/**
 * A class that manages a PHD/PHG pair synchronization local filter, rules are e.g.
 * <ul>
 * <li>The serverUrl cannot change</li>
 * <li>Once set (synchronized), the filter cannot change</li>
 * <li>Once set (synchronized), the phg/phd device pair cannot change</li>
 * <li>The filter latest measurement time always increases by design</li>
 * </ul>
 */
public class SyncFilter {
    private boolean isSet = false;

    private boolean observationFilterSet = false;

    private String patientId = "";

    private String phgDeviceId = "";

    private String phdDeviceId = "";

    private String filterIdentifier;

    private String serverUrl;

    /**
     * Only this value is persisted. It changes only when parseResponse commits the pending time.
     */
    private long latestMeasurementTime = 0;

    /**
     * Collects the newest measurement time seen and becomes latestMeasurementTime only after a
     * server response is processed. It is not written by toJson, so an uncommitted time is lost on
     * reload.
     */
    private long pendingMeasurementTime = 0;

    private SyncFilter() {
    }

    /**
     * Constructor
     * @param patientId the patientId of the phr user
     * @param phgDeviceId the phgDeviceId
     * @param serverUrl the destination server Url
     */
    SyncFilter(String patientId, String phgDeviceId, String serverUrl) {
        // The identifier is the three strings joined with no separator, and FilterStore compares
        // it exactly. The patientId field itself stays empty until setPatientId or a Patient
        // location in a response sets it.
        this.filterIdentifier = patientId+phgDeviceId+serverUrl;
        this.serverUrl = serverUrl;
    }

    /**
     * Factory method that reads a filter from a JSON object
     * @param item the JsonObject
     * @return a new SyncFilter object
     */
    static SyncFilter fromJson(JsonObject item) {
        // An absent or empty object leaves the defaults in place, with filterIdentifier and
        // serverUrl null.
        SyncFilter result = new SyncFilter();
        if (item != null && !item.isEmpty()) {
            result.filterIdentifier = item.getString("filterIdentifier", "");
            result.isSet = item.getBoolean("isSet", false);
            result.observationFilterSet = item.getBoolean("observationFilterSet", false);
            result.patientId = item.getString("patientId", "");
            result.phgDeviceId = item.getString("phgDeviceId", "");
            result.phdDeviceId = item.getString("phdDeviceId", "");
            result.serverUrl = item.getString("serverUrl", "");
            long latestTime = item.getLong("latestMeasurementTime", 0L);
            // Pending starts equal to the stored latest time, so only newer measurements advance
            // it.
            result.pendingMeasurementTime = result.latestMeasurementTime = latestTime;
        }
        return result;
    }

    /**
     * Generates the JsonObject for this instance to be written to file.
     * @return the generated JsonObject
     */
    JsonObject toJson()
    {
        JsonObject r = new JsonObject();

        r.add("filterIdentifier", filterIdentifier);
        r.add("isSet", isSet);
        r.add("observationFilterSet", observationFilterSet);
        r.add("patientId", patientId);
        r.add("phgDeviceId", phgDeviceId);
        r.add("phdDeviceId", phdDeviceId);
        r.add("serverUrl", serverUrl);
        r.add("latestMeasurementTime", latestMeasurementTime);
        return r;
    }

    /**
     * Returns the filterIdentifier
     * @return the identifier
     */
    public String getFilterIdentifier() {
        return filterIdentifier;
    }


    /**
     * Returns the latest measurement time
     * @return the latest measurement time
     */
    long getLatestMeasurementTime() {
        return latestMeasurementTime;
    }

    /**
     * Returns the patient Id
     * @return the patient Id
     */
    String getPatientId() {
        return patientId;
    }

    /**
     * Returns the PHD device Id
     * @return the PHD device Id
     */
    String getPhdDeviceId() {
        return phdDeviceId;
    }

    /**
     * Returns the PHG device Id
     * @return the PHG device Id
     */
    String getPhgDeviceId(){
        return phgDeviceId;
    }

    /**
     * Returns true if equal
     * @param identifier identifier string
     * @return boolean result
     */
    boolean matchesIdentifier(String identifier){
        // This is an exact, case-sensitive match, and a null argument returns false.
        return this.filterIdentifier.equals(identifier);
    }

    /**
     * Returns true if set
     * @return boolean 'set' value
     */
    boolean isObservationFilterSet(){
        return observationFilterSet;
    }

    /**
     * Updates the latest measurement time from a given variable
     * @param measurementTime measurement time
     */
    void updateLatestMeasurementTime(long measurementTime){
        // The pending time only grows. With pending 1000, an update of 900 is ignored and an
        // update of 1500 sets it to 1500.
        if(pendingMeasurementTime<measurementTime){
            pendingMeasurementTime=measurementTime;
        }
    }

    /**
     * Sets the patient Id
     * @param patientId as a String
     */
    void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    /**
     * Parses the server response to a transaction Bundle
     * @param responseBody as a string
     */
    synchronized void parseResponse(String responseBody) {
        // already synchronized: only commit the pending measurement time
        if(this.isSet){
            // Once set, the body is not examined at all, so even a null or empty response commits
            // the pending time.
            this.latestMeasurementTime = this.pendingMeasurementTime;
            return;
        }

        // Before the filter is set, an empty body changes nothing and the pending time stays
        // uncommitted.
        if( responseBody == null || responseBody.isEmpty() ) {
            return;
        }

        try {
            JsonValue root = Json.parse(responseBody);
            // Only a Bundle of type transaction-response is read, and any other document is
            // ignored without error.
            if (root != null && root.isObject()
                    && root.asObject().getString("resourceType", "").equals("Bundle")
                    && root.asObject().getString("type", "").equals("transaction-response")) {
                JsonValue entries = root.asObject().get("entry");
                if (entries != null && entries.isArray()) {
                    JsonArray arrayEntries = entries.asArray();
                    if (arrayEntries != null && !arrayEntries.isEmpty()) {
                        Iterator<JsonValue> entryItr = arrayEntries.iterator();
                        while (entryItr.hasNext()) {
                            JsonValue entry = entryItr.next();
                            if (!entry.isObject()) {
                                continue;
                            }
                            JsonValue responseElement = entry.asObject().get("response");
                            if (responseElement == null || !responseElement.isObject()) {
                                continue;
                            }
                            String location = responseElement.asObject().getString("location", "");
                            if (location.isEmpty()) {
                                continue;
                            }
                            // Only the "Patient/" prefix is removed, so "Patient/12/_history/1"
                            // stores "12/_history/1". A later Patient entry overwrites an earlier
                            // one.
                            if (location.contains("Patient")) {
                                location = location.replace("Patient/", "");
                                this.patientId = location;
                            } else if (location.contains("DeviceComponent")) {
                                // Entry order decides roles: the first device location becomes the
                                // PHG, the second becomes the PHD and sets the filter, and later
                                // ones are ignored.
                                if (phgDeviceId.isEmpty()) {
                                    location = location.replace("DeviceComponent/", "");
                                    this.phgDeviceId = location;
                                } else if (phdDeviceId.isEmpty()) {
                                    location = location.replace("DeviceComponent/", "");
                                    this.phdDeviceId = location;
                                    this.isSet = true;
                                    observationFilterSet = true;
                                    // forward only after PHG/PHD create successful
                                    this.latestMeasurementTime = this.pendingMeasurementTime;
                                }
                            } else if (location.contains("Device")) {
                                if (phgDeviceId.isEmpty()) {
                                    location = location.replace("Device/", "");
                                    this.phgDeviceId = location;
                                } else if (phdDeviceId.isEmpty()) {
                                    location = location.replace("Device/", "");
                                    this.phdDeviceId = location;
                                    this.isSet = true;
                                    observationFilterSet = true;
                                    // forward only after PHG/PHD create successful
                                    this.latestMeasurementTime = this.pendingMeasurementTime;
                                }
                            }
                        }
                    }
                }
            }
        } catch (ParseException e) {
            // Parse failures reach the caller as an unchecked IllegalArgumentException.
            throw new IllegalArgumentException("JSON ParseException " + e.getMessage());
        }
    }

}
