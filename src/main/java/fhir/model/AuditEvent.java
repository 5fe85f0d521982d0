/*
 * Models an audit event resource as a Resource subclass that adds a type coding, a recorded time,
 * a list of agents and a source, and serializes them to JSON. The setters and addAgent drop null
 * or empty arguments, so each stored field is either null or non-empty. isEmpty recomputes
 * emptiness from these fields plus the base fields on every call. buildElement takes the base
 * object first and then appends the event's own members.
 */
package fhir.model;

import java.util.ArrayList;
import com.eclipsesource.json.JsonObject;

public class AuditEvent extends Resource {
    private Coding type;
    private DateTime recorded;
    private ArrayList<Agent> agents;
    private AuditEventSource source;

    public AuditEvent() {
        super();
        // Makes the base serializer write "AuditEvent" as the resourceType member.
        super.setResourceType(ResourceType.AUDIT_EVENT);
    }

    private void updateEmpty() {
        empty = super.isEmpty() && type == null && recorded == null && agents == null && source == null;
    }

    @Override
    public JsonObject buildElement() {
        if (isEmpty()) {
            return null;
        }
        // Resource.buildElement calls isEmpty, which dispatches to this override and is already
        // false here, so the base object is not null even when only the event fields are set.
        JsonObject result = super.buildElement();
        if (type != null) {
            result.add("type", type.buildElement());
        }
        if (recorded != null) {
            result.add("recorded", recorded.buildElement());
        }
        if (agents != null) {
            result = JsonUtil.putAnnotationList(agents, "agent", result);
        }
        if (source != null) {
            result.add("source", source.buildElement());
        }
        return result;
    }

    @Override
    public boolean isEmpty() {
        updateEmpty();
        return empty;
    }

    /**
     * Add an agent to existing list of agents
     * @param agent Agent to append
     */
    public void addAgent(Agent agent) {
        if ( (agent != null) && (!agent.isEmpty()) ) {
            if (agents == null) {
                agents = new ArrayList<>();
            }
            agents.add(agent);
        }
    }

    /**
     * Set the time recorded for this newly created resource.  The value is cleared if the arg is null or empty.
     * @param recorded The recorded time to set
     */
    public void setRecorded(DateTime recorded) {
        if ( (recorded == null) || (recorded.isEmpty()) ) {
            this.recorded = null;
        }
        else {
            this.recorded = recorded;
        }
    }

    public void setSource(AuditEventSource source) {
        if ( (source == null) || (source.isEmpty()) ) {
            this.source = null;
        }
        else {
            this.source = source;
        }
    }

    public void setType(Coding type) {
        if ( (type == null) || (type.isEmpty()) ) {
            this.type = null;
        }
        else {
            this.type=type;
        }
    }
}
