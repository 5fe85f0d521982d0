/*
 * Holds one bundle entry and turns it into a JSON object with optional fullUrl, resource and
 * request members. Setters turn null or empty input into null, and isEmpty recomputes the empty
 * flag from the fields on every call, so toJson returns null for an entry with nothing set and
 * otherwise adds only members that have content.
 */
package fhir.model;

import com.eclipsesource.json.JsonObject;

/** entry of a Bundle: fullUrl, resource and request */
public class BundleEntry {
  /**
   * Cached result of updateEmpty; it is read only through isEmpty, which refreshes it first.
   */
  private boolean empty = true;

  // attributes
  private BundleRequest request;
  private Placeholder extra;
  private Resource resource;
  private String fullUrl;

  // ## Private

  private void updateEmpty() {
    empty = fullUrl == null && resource == null && request == null && extra == null;
  }

  // ## Public instance

  public JsonObject toJson() {
    if (isEmpty()) {
      return null;
    }
    JsonObject json = new JsonObject();
    if (fullUrl != null) {
      json.add("fullUrl", fullUrl);
    }
    if (resource != null) {
      JsonObject jsonItem;
      // only these resource types are serialized into an entry
      switch (resource.getResourceType()) {
        case "DeviceComponent":
        case "Patient":
        case "Observation":
        case "Device":
          jsonItem = resource.buildElement();
          break;
        default:
          jsonItem = null;
          break;
      }
      // A resource of any other type, or one whose element builds to null or to an empty object,
      // leaves the entry without a resource member, while fullUrl and request may still be
      // written.
      if (jsonItem != null && !jsonItem.isEmpty()) {
        json.add("resource", jsonItem);
      }
    }
    if (request != null) {
      JsonObject jsonItem = request.buildElement();
      if (jsonItem != null && !jsonItem.isEmpty()) {
        json.add("request", jsonItem);
      }
    }
    if (extra != null) {
      throw new NullPointerException();
    }
    return json;
  }

  public BundleRequest getRequest() {
    return request;
  }

  public Resource getResource() {
    return resource;
  }

  public boolean isEmpty() {
    updateEmpty();
    return empty;
  }

  public BundleEntry setFullUrl(String data) {
    fullUrl = (data == null || data.isEmpty()) ? null : data;
    return this;
  }

  public BundleEntry setRequest(BundleRequest data) {
    request = (data == null || data.isEmpty()) ? null : data;
    return this;
  }

  public BundleEntry setResource(Resource data) {
    resource = (data == null || data.isEmpty()) ? null : data;
    return this;
  }

  /** create an entry holding the given resource */
  public static BundleEntry ofResource(Resource data) {
    BundleEntry result = new BundleEntry();
    // setResource drops a null or empty resource, so ofResource(null) gives an entry whose toJson
    // returns null.
    result.setResource(data);
    return result;
  }
}
