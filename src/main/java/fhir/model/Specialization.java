/*
 * Serializes a specialization to JSON, with systemType built from its concept and version written
 * as a string. setSystemType drops null or empty concepts and setVersion maps an empty string to
 * null. As a result, toJson returns null until one of them holds content, since isEmpty recomputes
 * the flag from both fields.
 */
package fhir.model;

import com.eclipsesource.json.JsonObject;

/** FHIR Device specialization: systemType and version */
public class Specialization {

  private boolean empty = true;

  // attributes
  private CodeableConcept systemType;
  private String version;

  // ## Private

  private void updateEmpty() {
    empty = systemType == null && version == null;
  }

  // ## Public instance

  public JsonObject toJson() {
    if (isEmpty()) {
      return null;
    }
    JsonObject json = new JsonObject();
    if (systemType != null) {
      json.add("systemType", systemType.buildElement());
    }
    if (version != null) {
      json.add("version", version);
    }
    return json;
  }

  public boolean isEmpty() {
    updateEmpty();
    return empty;
  }

  public Specialization setSystemType(CodeableConcept data) {
    systemType = (data == null || data.isEmpty()) ? null : data;
    return this;
  }

  public Specialization setVersion(String data) {
    version = JsonUtil.nullIfBlank(data);
    return this;
  }
}
