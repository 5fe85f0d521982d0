/*
 * Models a device component resource holding identifiers, a type, production specifications and
 * properties, serialized on top of the base Resource element. Add methods create their list lazily
 * and ignore null or empty items, and isEmpty recomputes the inherited empty flag on each call.
 * buildElement returns null for an empty component; otherwise it writes each non-null field and
 * leaves out any array in which no item produced JSON.
 */
package fhir.model;

import java.util.ArrayList;
import java.util.List;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

public class DeviceComponent extends Resource {

  // instance properties
  private ArrayList<Identifier> identifiers;
  private ArrayList<ObservationValue> properties;
  private ArrayList<ProductionSpec> productionSpecifications;

  private CodeableConcept type;

  // ## Constructors

  public DeviceComponent() {
    super();
    setResourceType(ResourceType.DEVICE_COMPONENT);
  }

  // ## Private

  private void updateEmpty() {
    empty =
        super.isEmpty()
            && identifiers == null
            && type == null
            && productionSpecifications == null
            && properties == null;
  }

  // ## Public instance

  @Override
  public JsonObject buildElement() {
    if (isEmpty()) {
      return null;
    }
    JsonObject json = super.buildElement();

    if (identifiers != null) {
      // The helper adds the identifier array to json directly and returns that same object, so its
      // result need not be kept.
      JsonUtil.putIdentifierList(identifiers, "identifier", json);
    }

    if (type != null) {
      json.add("type", type.buildElement());
    }

    if (productionSpecifications != null) {
      JsonArray jsonArray = new JsonArray();
      for (ProductionSpec item : productionSpecifications) {
        // Empty specifications and ones whose toJson gives null are dropped; if none remain, no
        // productionSpecification member is written.
        if (item == null || item.isEmpty()) {
          continue;
        } else {
          JsonObject jsonItem = item.toJson();
          if (jsonItem != null) {
            jsonArray.add(jsonItem);
          }
        }
      }
      if (!jsonArray.isEmpty()) {
        json.add("productionSpecification", jsonArray);
      }
    }

    if (properties != null) {
      JsonArray jsonArray = new JsonArray();
      for (ObservationValue item : properties) {
        if (item == null || item.isEmpty()) {
          continue;
        }
        // Each property is written through toResource; items that are null, empty or that turn
        // into null are left out.
        JsonObject jsonItem = item.toResource();
        if (jsonItem != null) {
          jsonArray.add(jsonItem);
        }
      }
      if (!jsonArray.isEmpty()) {
        json.add("property", jsonArray);
      }
    }

    return json;
  }

  @Override
  public boolean isEmpty() {
    updateEmpty();
    return empty;
  }

  public DeviceComponent addIdentifier(Identifier data) {
    if (data != null && !data.isEmpty()) {
      if (identifiers == null) {
        identifiers = new ArrayList<>();
      }
      identifiers.add(data);
    }
    return this;
  }

  public DeviceComponent addProductionSpecification(ProductionSpec data) {
    if (data != null && !data.isEmpty()) {
      if (productionSpecifications == null) {
        productionSpecifications = new ArrayList<>();
      }
      productionSpecifications.add(data);
    }
    return this;
  }

  public DeviceComponent addProperty(ObservationValue data) {
    if (data != null && !data.isEmpty()) {
      if (properties == null) {
        properties = new ArrayList<>();
      }
      properties.add(data);
    }
    return this;
  }

  /**
   * Returns the live list, or null when no identifier has been added.
   */
  public List<Identifier> getIdentifiers() {
    return identifiers;
  }

  public DeviceComponent setType(CodeableConcept data) {
    type = (data == null || data.isEmpty()) ? null : data;
    return this;
  }
}
