/*
 * Holds a device name and its type as strings, both turned to null by nullIfBlank when empty.
 * toJson writes only the fields that are set and returns null when neither is, because isEmpty
 * recomputes the flag from both fields.
 */
package fhir.model;

import com.eclipsesource.json.JsonObject;

public class DeviceName {

  private boolean empty = true;

  // attributes
  private String name;
  private String type;

  // ## Private

  private void updateEmpty() {
    empty = name == null && type == null;
  }

  // ## Public instance

  public JsonObject toJson() {
    if (isEmpty()) {
      return null;
    }
    JsonObject json = new JsonObject();
    if (name != null) {
      json.add("name", name);
    }
    if (type != null) {
      json.add("type", type);
    }
    return json;
  }

  public boolean isEmpty() {
    updateEmpty();
    return empty;
  }

  public DeviceName setName(String data) {
    name = JsonUtil.nullIfBlank(data);
    return this;
  }

  public DeviceName setType(String data) {
    type = JsonUtil.nullIfBlank(data);
    return this;
  }
}
