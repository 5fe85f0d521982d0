/*
 * Serializes an audit event source, made of an optional observer reference and a list of type
 * codings, into a JSON object, or null when both are absent.
 */
package fhir.model;

import java.util.ArrayList;
import com.eclipsesource.json.JsonObject;

public class AuditEventSource {
    private Reference observer;
    private ArrayList<Coding> types;
    private boolean empty = true;

    private void updateEmpty() {
        empty = (observer == null) && (types == null);
    }

    public void addType(Coding type) {
        if ( (type != null) && (!type.isEmpty()) ) {
            // The list is created on the first non-empty coding, so types stays null until then
            // and isEmpty can test it for null.
            if (types == null) {
                types = new ArrayList<>();
            }
            types.add(type);
        }
    }

    public JsonObject buildElement() {
        if (isEmpty()) {
            return null;
        }
        JsonObject result = new JsonObject();
        if (observer != null) {
            result.add("observer", observer.buildElement());
        }
        if (types != null) {
            return JsonUtil.putCodingList(types, "type", result);
        }
        return result;
    }

    public boolean isEmpty() {
        updateEmpty();
        return empty;
    }
}
