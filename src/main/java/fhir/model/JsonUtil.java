/*
 * Shared static helpers for reading model values out of JSON objects and writing lists of model
 * objects into them. The get helpers return null for a null or empty holder, a null or empty
 * property name, a missing or wrongly typed member, or an empty result, and they log type errors
 * to standard output instead of throwing. The put helpers build an array from the list's non-null,
 * non-empty items, add it under the property only if it ends up non-empty, and return the same
 * holder so calls can be chained. parseJson turns a string into an object or null, and nullIfBlank
 * is the empty-to-null rule that the model setters call.
 */
package fhir.model;

import com.valravik.intermediary.MderFloat;

import java.util.ArrayList;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonValue;
import com.eclipsesource.json.ParseException;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.Json;

/** common tasks used often in FHIR code */
public class JsonUtil {

  // ## Public static

  static Boolean getBoolean(String property, JsonObject jsonHolder) {
    // Shared guard: any null or empty holder or property name short-circuits to null without a
    // lookup.
    if ((jsonHolder == null)
        || jsonHolder.isEmpty()
        || property == null
        || property.isEmpty()) {
      return null;
    }
    try {
      JsonValue value = jsonHolder.get(property);
      // A member that is present but not a JSON boolean makes asBoolean throw
      // UnsupportedOperationException, which is logged and reported as null.
      return (value == null) ? null : value.asBoolean();
    } catch (UnsupportedOperationException exception) {
      System.out.println("JSON UnsupportedOperationException " + exception.getMessage());
      return null;
    }
  }

  /** get a most often used complex data type used in Resources */
  static CodeableConcept getCodeable(String property, JsonObject jsonHolder) {
    CodeableConcept result = null;
    // getJsonObject returns null for a missing member or one that is not an object, e.g. {"code":
    // "x"} gives null here and so null from getCodeable.
    JsonObject jsonObject = getJsonObject(jsonHolder, property);
    if (jsonObject != null) {
      try {
        result = CodeableConcept.fromElement(jsonObject);
        // A concept that parses but comes out empty is reported as null, so callers never receive
        // an empty CodeableConcept from here.
        if (result == null || result.isEmpty()) {
          return null;
        } else {
          return result;
        }
      } catch (UnsupportedOperationException exception) {
        System.out.println("JSON ParseException " + exception.getMessage());
        return null;
      }
    } else {
      return null;
    }
  }

  static ArrayList<Coding> getCodingList(String property, JsonObject jsonHolder) {
    Coding item = null;
    JsonArray jsonArray = getJsonArray(jsonHolder, property);
    if (jsonArray != null) {
      try {
        ArrayList<Coding> resultList = new ArrayList<>();
        for (JsonValue jsonItem : jsonArray) {
          // Non-object array items are skipped rather than failing the whole list; an item whose
          // parse throws is logged and skipped too, so [1, {...}] yields at most one Coding.
          if (jsonItem == null || !jsonItem.isObject()) {
            continue;
          }
          try {
            item = Coding.fromElement(jsonItem.asObject());
            if (item != null && !item.isEmpty()) {
              resultList.add(item);
            }
          } catch (UnsupportedOperationException exception) {
            System.out.println("JSON ParseException " + exception.getMessage());
            continue;
          }
        }
        // An array with no usable items gives null, not an empty list, following the same
        // null-for-absent rule as the setters.
        return resultList.isEmpty() ? null : resultList;
      } catch (UnsupportedOperationException exception) {
        System.out.println("JSON ParseException " + exception.getMessage());
        return null;
      }
    } else {
      return null;
    }
  }

  private static JsonArray getJsonArray(JsonObject jsonHolder, String property) {
    if ((jsonHolder == null)
        || jsonHolder.isEmpty()
        || property == null
        || property.isEmpty()) {
      return null;
    }
    JsonValue jsonElement = jsonHolder.get(property);
    // A member of another type, e.g. an object where an array is expected, is treated as absent.
    return (jsonElement == null || !jsonElement.isArray()) ? null : jsonElement.asArray();
  }

  /** get the JsonObject by property */
  private static JsonObject getJsonObject(JsonObject jsonHolder, String property) {
    if ((jsonHolder == null)
        || jsonHolder.isEmpty()
        || property == null
        || property.isEmpty()) {
      return null;
    }
    JsonValue jsonElement = jsonHolder.get(property);
    return (jsonElement == null || !jsonElement.isObject())
        ? null
        : jsonElement.asObject();
  }

  /**
   * Same per-item parse and skip rules as getCodingList, producing OperationOutcomeIssue items
   * through fromElement.
   */
  static ArrayList<OperationOutcomeIssue> getExtensionList(String property, JsonObject jsonHolder) {
    OperationOutcomeIssue item = null;
    JsonArray jsonArray = getJsonArray(jsonHolder, property);
    if (jsonArray != null) {
      try {
        ArrayList<OperationOutcomeIssue> resultList = new ArrayList<>();
        for (JsonValue jsonItem : jsonArray) {
          if (jsonItem == null || !jsonItem.isObject()) {
            continue;
          }
          try {
            item = OperationOutcomeIssue.fromElement(jsonItem.asObject());
            // Items that parse to null or to an empty issue are left out of the list.
            if (item != null && !item.isEmpty()) {
              resultList.add(item);
            } else {
              continue;
            }
          } catch (UnsupportedOperationException exception) {
            System.out.println("JSON ParseException " + exception.getMessage());
            continue;
          }
        }
        return resultList.isEmpty() ? null : resultList;
      } catch (UnsupportedOperationException exception) {
        System.out.println("JSON ParseException " + exception.getMessage());
        return null;
      }
    } else {
      return null;
    }
  }

  /** return the value of the property as a String */
  static String getString(String property, JsonObject jsonHolder) {
    if ((jsonHolder == null)
        || jsonHolder.isEmpty()
        || property == null
        || property.isEmpty()) {
      return null;
    }
    try {
      // getString with a null default returns null for a missing member and throws
      // UnsupportedOperationException for a non-string one; nullIfBlank then turns "" into null as
      // well.
      return nullIfBlank(jsonHolder.getString(property, null));
    } catch (UnsupportedOperationException exception) {
      System.out.println("JSON UnsupportedOperationException " + exception.getMessage());
      return null;
    }
  }

  static ArrayList<String> getStringList(String property, JsonObject jsonHolder) {
    JsonArray jsonArray = getJsonArray(jsonHolder, property);
    if (jsonArray != null) {
      try {
        ArrayList<String> resultList = new ArrayList<>();
        for (JsonValue jsonItem : jsonArray) {
          // Only null items are filtered here; non-string items fail in asString below and are
          // logged and skipped, and empty strings are dropped, so ["a", "", 3] yields ["a"].
          if (jsonItem == null) {
            continue;
          }
          try {
            if (!jsonItem.asString().isEmpty()) {
              resultList.add(jsonItem.asString());
            }
          } catch (UnsupportedOperationException exception) {
            System.out.println("JSON ParseException " + exception.getMessage());
            continue;
          }
        }
        return resultList.isEmpty() ? null : resultList;
      } catch (UnsupportedOperationException exception) {
        System.out.println("JSON ParseException " + exception.getMessage());
        return null;
      }
    } else {
      return null;
    }
  }

  static JsonObject putAnnotationList(
      ArrayList<Agent> resourceList, String property, JsonObject jsonHolder) {
    JsonArray jsonArray = new JsonArray();
    // Iterating a null list throws NullPointerException, so the list must be non-null; Device and
    // DeviceComponent call these helpers only inside a null check.
    for (Agent item : resourceList) {
      if (item == null || item.isEmpty()) {
        continue;
      } else {
        JsonObject jsonItem = item.buildElement();
        if (jsonItem != null) {
          jsonArray.add(jsonItem);
        }
      }
    }
    // Leaving out the member when every item was null or empty keeps the output free of empty
    // arrays; the holder is returned in either case.
    if (!jsonArray.isEmpty()) {
      jsonHolder.add(property, jsonArray);
    }
    return jsonHolder;
  }

  static JsonObject putCodeableList(
      ArrayList<CodeableConcept> resourceList, String property, JsonObject jsonHolder) {
    JsonArray jsonArray = new JsonArray();
    for (CodeableConcept caItem : resourceList) {
      if (caItem == null || caItem.isEmpty()) {
        continue;
      } else {
        JsonObject jsonItem = caItem.buildElement();
        if (jsonItem != null) {
          jsonArray.add(jsonItem);
        }
      }
    }
    if (!jsonArray.isEmpty()) {
      jsonHolder.add(property, jsonArray);
    }
    return jsonHolder;
  }

  static JsonObject putCodingList(
      ArrayList<Coding> resourceList, String property, JsonObject jsonHolder) {
    JsonArray jsonArray = new JsonArray();
    for (Coding codingItem : resourceList) {
      if (codingItem == null || codingItem.isEmpty()) {
        continue;
      } else {
        JsonObject jsonItem = codingItem.buildElement();
        if (jsonItem != null) {
          jsonArray.add(jsonItem);
        }
      }
    }
    if (!jsonArray.isEmpty()) {
      jsonHolder.add(property, jsonArray);
    }
    return jsonHolder;
  }

  static JsonObject putResourceList(
      ArrayList<Resource> resourceList, String property, JsonObject jsonHolder) {
    JsonArray jsonArray = new JsonArray();
    for (Resource item : resourceList) {
      if (item == null || item.isEmpty()) {
        continue;
      } else {
        // Each resource is built by its own buildElement, so for a Device the array item carries
        // the base element plus the device members.
        JsonObject jsonItem = item.buildElement();
        if (jsonItem != null) {
          jsonArray.add(jsonItem);
        }
      }
    }
    if (!jsonArray.isEmpty()) {
      jsonHolder.add(property, jsonArray);
    }
    return jsonHolder;
  }

  static JsonObject putIdentifierList(
      ArrayList<Identifier> resourceList, String property, JsonObject jsonHolder) {
    JsonArray jsonArray = new JsonArray();
    for (Identifier item : resourceList) {
      if (item == null || item.isEmpty()) {
        continue;
      } else {
        // Identifiers are turned into JSON through toJson, while the concept, coding, resource and
        // reference helpers call buildElement.
        JsonObject jsonItem = item.toJson();
        if (jsonItem != null) {
          jsonArray.add(jsonItem);
        }
      }
    }
    if (!jsonArray.isEmpty()) {
      jsonHolder.add(property, jsonArray);
    }
    return jsonHolder;
  }

  static JsonObject putExtensionList(
      ArrayList<OperationOutcomeIssue> resourceList, String property, JsonObject jsonHolder) {
    JsonArray jsonArray = new JsonArray();
    for (OperationOutcomeIssue item : resourceList) {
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
      jsonHolder.add(property, jsonArray);
    }
    return jsonHolder;
  }

  static JsonObject putContactList(
      ArrayList<Reference> resourceList, String property, JsonObject jsonHolder) {
    JsonArray jsonArray = new JsonArray();
    for (Reference item : resourceList) {
      if (item == null || item.isEmpty()) {
        continue;
      } else {
        JsonObject jsonItem = item.buildElement();
        if (jsonItem != null) {
          jsonArray.add(jsonItem);
        }
      }
    }
    if (!jsonArray.isEmpty()) {
      jsonHolder.add(property, jsonArray);
    }
    return jsonHolder;
  }

  static JsonObject putStringList(
      ArrayList<String> resourceList, String property, JsonObject jsonHolder) {
    JsonArray jsonArray = new JsonArray();
    for (String item : resourceList) {
      // Strings go into the array directly; null and empty entries are skipped, so ["a", null, ""]
      // is written as ["a"].
      if (item == null || item.isEmpty()) {
        continue;
      } else {
        jsonArray.add(item);
      }
    }
    if (!jsonArray.isEmpty()) {
      jsonHolder.add(property, jsonArray);
    }
    return jsonHolder;
  }

  static JsonObject putUdiCarrierList(
      ArrayList<UdiCarrier> resourceList, String property, JsonObject jsonHolder) {
    JsonArray jsonArray = new JsonArray();
    for (UdiCarrier item : resourceList) {
      // Carriers with every field null are skipped; one holding only an empty string still counts
      // as set and is written.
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
      jsonHolder.add(property, jsonArray);
    }
    return jsonHolder;
  }

  /** try to parse the string */
  static JsonObject parseJson(String data) {
    // Null or empty input is rejected before parsing, so no parse error is logged for it.
    if (data == null || data.isEmpty()) {
      return null;
    }
    try {
      // Only ParseException is caught; any other exception from parsing or from asObject
      // propagates to the caller.
      return Json.parse(data).asObject();
    } catch (ParseException exception) {
      System.out.println("JSON ParseException " + exception.getMessage());
      return null;
    }
  }

  /** return NULL if mf is null or isSpecialValue() holds for it, else return mf */
  static MderFloat nullIfEmpty(final MderFloat mf) {
    return (mf == null || mf.isSpecialValue()) ? null : mf;
  }

  /** return NULL if data is not considered meaningful */
  static String nullIfBlank(String data) {
    // Only the empty string is mapped to null; whitespace such as " " is kept as a value.
    return (data == null || data.isEmpty()) ? null : data;
  }
}
