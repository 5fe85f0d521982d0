/*
 * Models a device resource and serializes it to JSON on top of the base Resource element.
 * Identifiers, UDI carriers, names, versions and properties are collected through add methods that
 * create their list on first use and skip null or empty items; scalar and list setters store null
 * for null or empty input. isEmpty recomputes the inherited empty flag from the base state and
 * every field, and buildElement returns null when it holds. Otherwise buildElement adds each
 * non-null field, drops list members that are empty or build to null, and omits any array left
 * with no members.
 */
package fhir.model;

import java.util.ArrayList;
import java.util.List;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

public class Device extends Resource {

  public enum FhirVersion {
    R_400,
    R_350,
    R_320
  }

  /**
   * Class-wide, not per instance: each constructor overwrites it, so getFhirVersion reports the
   * version given to the most recently constructed Device, R_400 when the no-argument constructor
   * was used.
   */
  private static FhirVersion fhirVersion = FhirVersion.R_400;

  // instance properties
  private ArrayList<DeviceName> deviceNames;
  private ArrayList<Identifier> identifiers;
  private ArrayList<ObservationValue> properties;
  private ArrayList<Specialization> specializations;
  private ArrayList<UdiCarrier> udiCarriers;
  private ArrayList<DeviceVersion> versions;

  private CodeableConcept type;

  private String manufacturer;
  private String serialNumber;
  private String modelNumber;
  private String partNumber;

  // ## Constructors

  public Device() {
    super();
    setResourceType(ResourceType.DEVICE);
    fhirVersion = FhirVersion.R_400;
  }

  public Device(FhirVersion version) {
    super();
    setResourceType(ResourceType.DEVICE);
    fhirVersion = version;
  }

  // ## Private

  static FhirVersion getFhirVersion() {
    return fhirVersion;
  }

  /**
   * The device is empty only when the base resource is empty and every field listed here is null;
   * add methods never leave an empty list and setters store null for empty input, so a non-null
   * field always holds something.
   */
  private void updateEmpty() {
    empty =
        super.isEmpty()
            && identifiers == null
            && udiCarriers == null
            && manufacturer == null
            && serialNumber == null
            && deviceNames == null
            && modelNumber == null
            && partNumber == null
            && type == null
            && specializations == null
            && versions == null
            && properties == null;
  }

  // ## Public instance

  @Override
  public JsonObject buildElement() {
    if (isEmpty()) {
      return null;
    }
    // The device members below are added to the object the base class returns, so that object
    // carries both resource-level and device members.
    JsonObject json = super.buildElement();

    if (identifiers != null) {
      // putIdentifierList adds to and returns the same object it is given, so this assignment
      // leaves json pointing at the same instance.
      json = JsonUtil.putIdentifierList(identifiers, "identifier", json);
    }

    if (udiCarriers != null) {
      json = JsonUtil.putUdiCarrierList(udiCarriers, "udiCarrier", json);
    }

    if (manufacturer != null) {
      json.add("manufacturer", manufacturer);
    }

    if (serialNumber != null) {
      json.add("serialNumber", serialNumber);
    }

    if (deviceNames != null) {
      JsonArray jsonArray = new JsonArray();
      for (DeviceName item : deviceNames) {
        // Names that are null or empty are skipped, so a list whose entries are all empty yields
        // no deviceName member at all.
        if (item == null || item.isEmpty()) {
          continue;
        }
        JsonObject jsonItem = item.toJson();
        if (jsonItem != null) {
          jsonArray.add(jsonItem);
        }
      }
      if (!jsonArray.isEmpty()) {
        json.add("deviceName", jsonArray);
      }
    }

    if (modelNumber != null) {
      json.add("modelNumber", modelNumber);
    }

    if (partNumber != null) {
      json.add("partNumber", partNumber);
    }

    if (type != null) {
      json.add("type", type.buildElement());
    }

    if (specializations != null) {
      JsonArray jsonArray = new JsonArray();
      for (Specialization item : specializations) {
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
        json.add("specialization", jsonArray);
      }
    }

    if (versions != null) {
      JsonArray array = new JsonArray();
      for (DeviceVersion item : versions) {
        if (item == null || item.isEmpty()) {
          continue;
        } else {
          JsonObject jsonItem = item.toJson();
          if (jsonItem != null) {
            array.add(jsonItem);
          }
        }
      }
      if (!array.isEmpty()) {
        json.add("version", array);
      }
    }

    if (properties != null) {
      JsonArray jsonArray = new JsonArray();
      for (ObservationValue item : properties) {
        if (item == null || item.isEmpty()) {
          continue;
        }
        // Properties are written through toResource rather than toJson to produce each array item.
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

  public Device addDeviceName(DeviceName data) {
    // Null or empty names are ignored and the list is created lazily, so deviceNames stays null
    // until a first name with content arrives; the other add methods follow the same pattern.
    if (data != null && !data.isEmpty()) {
      if (deviceNames == null) {
        deviceNames = new ArrayList<>();
      }
      deviceNames.add(data);
    }
    return this;
  }

  public Device addIdentifier(Identifier data) {
    if (data != null && !data.isEmpty()) {
      if (identifiers == null) {
        identifiers = new ArrayList<>();
      }
      identifiers.add(data);
    }
    return this;
  }

  public Device addProperty(ObservationValue data) {
    if (data != null && !data.isEmpty()) {
      if (properties == null) {
        properties = new ArrayList<>();
      }
      properties.add(data);
    }
    return this;
  }

  public Device addUdiCarrier(UdiCarrier data) {
    if (data != null && !data.isEmpty()) {
      if (udiCarriers == null) {
        udiCarriers = new ArrayList<>();
      }
      udiCarriers.add(data);
    }
    return this;
  }

  public Device addVersion(DeviceVersion data) {
    if (data != null && !data.isEmpty()) {
      if (versions == null) {
        versions = new ArrayList<>();
      }
      versions.add(data);
    }
    return this;
  }

  /**
   * Returns the live list, or null when no identifier has been added.
   */
  public List<Identifier> getIdentifiers() {
    return identifiers;
  }

  public Device setManufacturer(String data) {
    manufacturer = (data == null || data.isEmpty()) ? null : data;
    return this;
  }

  public Device setModelNumber(String data) {
    modelNumber = (data == null || data.isEmpty()) ? null : data;
    return this;
  }

  public Device setPartNumber(String data) {
    partNumber = (data == null || data.isEmpty()) ? null : data;
    return this;
  }

  public Device setSerialNumber(String data) {
    serialNumber = (data == null || data.isEmpty()) ? null : data;
    return this;
  }

  public Device setSpecializations(ArrayList<Specialization> data) {
    // The caller's list becomes the field itself, so later changes to it show up in the next
    // buildElement; an empty list is stored as null.
    specializations = (data == null || data.isEmpty()) ? null : data;
    return this;
  }

  public Device setType(CodeableConcept data) {
    type = (data == null || data.isEmpty()) ? null : data;
    return this;
  }

  public Device setVersions(ArrayList<DeviceVersion> data) {
    versions = (data == null || data.isEmpty()) ? null : data;
    return this;
  }
}
