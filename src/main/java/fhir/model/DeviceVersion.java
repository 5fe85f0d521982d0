/*
 * Serializes a version entry: toJson returns null when type, component and value are all null, and
 * otherwise writes each field that is set. setType keeps only non-empty concepts and setValue maps
 * an empty string to null, so isEmpty, recomputed on each call, is true only while no field holds
 * a value.
 */
package fhir.model;

import com.eclipsesource.json.JsonObject;

/* One entry of a Device "version" array: type, component and value. */
public class DeviceVersion {

  private boolean empty = true;

  // attributes
  private CodeableConcept type;
  private Identifier component;
  private String value;

  // ## Private

  private void updateEmpty() {
    empty = type == null && component == null && value == null;
  }

  // ## Public instance

  public JsonObject toJson() {
    if (isEmpty()) {
      return null;
    }
    JsonObject json = new JsonObject();
    if (type != null) {
      json.add("type", type.buildElement());
    }
    if (component != null) {
      json.add("component", component.toJson());
    }
    if (value != null) {
      json.add("value", value);
    }
    return json;
  }

  public boolean isEmpty() {
    updateEmpty();
    return empty;
  }

  public DeviceVersion setType(CodeableConcept data) {
    type = (data == null || data.isEmpty()) ? null : data;
    return this;
  }

  public DeviceVersion setValue(String data) {
    value = JsonUtil.nullIfBlank(data);
    return this;
  }
}
