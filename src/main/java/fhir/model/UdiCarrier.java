/*
 * Holds the string fields of a carrier and writes each non-null one into a JSON object in a fixed
 * order starting with deviceIdentifier. toJson returns null when isEmpty, recomputed on every
 * call, finds all six fields null.
 */
package fhir.model;

import com.eclipsesource.json.JsonObject;

public class UdiCarrier {

  private boolean empty = true;

  // attributes
  private String carrierAIDC;
  private String carrierHRF;
  private String deviceIdentifier;
  private String entryType;
  private String issuer;
  private String jurisdiction;

  // ## Private

  private void updateEmpty() {
    empty =
        deviceIdentifier == null
            && issuer == null
            && jurisdiction == null
            && carrierAIDC == null
            && carrierHRF == null
            && entryType == null;
  }

  // ## Public

  public JsonObject toJson() {
    if (isEmpty()) {
      return null;
    }
    JsonObject json = new JsonObject();
    if (deviceIdentifier != null) {
      json.add("deviceIdentifier", deviceIdentifier);
    }
    if (issuer != null) {
      json.add("issuer", issuer);
    }
    if (jurisdiction != null) {
      json.add("jurisdiction", jurisdiction);
    }
    if (carrierAIDC != null) {
      json.add("carrierAIDC", carrierAIDC);
    }
    if (carrierHRF != null) {
      json.add("carrierHRF", carrierHRF);
    }
    if (entryType != null) {
      json.add("entryType", entryType);
    }
    return json;
  }

  public boolean isEmpty() {
    updateEmpty();
    return empty;
  }

  /**
   * These setters store the value as given, so an empty string counts as set: it makes isEmpty
   * false and is written as an empty member.
   */
  public void setCarrierHrf(String data) {
    carrierHRF = data;
  }

  public void setDeviceIdentifier(String data) {
    deviceIdentifier = data;
  }

  public void setEntryType(String data) {
    entryType = data;
  }

  public void setIssuer(String data) {
    issuer = data;
  }

  public void setJurisdiction(String data) {
    jurisdiction = data;
  }
}
