/*
 * Holds one optional requestor flag and turns it into a JSON object; buildElement returns null
 * while the flag is unset.
 */
package fhir.model;

import com.eclipsesource.json.JsonObject;

public class Agent {
    private boolean empty;
    private Boolean requestor;

    public Agent() {
        empty = true;
    }
    private void updateEmpty() {
        empty = requestor == null;
    }
    public JsonObject buildElement() {
        if (isEmpty()) {
            return null;
        }
        JsonObject result = new JsonObject();
        // A false flag still counts as set, so setRequestor(false) yields {"requestor":false}.
        if (requestor != null) {
            result.add("requestor", requestor);
        }
        return result;
    }

    public boolean isEmpty() {
        updateEmpty();
        return empty;
    }

    public void setRequestor(Boolean requestor) {
        this.requestor = requestor;
    }
}
