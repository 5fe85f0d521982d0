/*
 * Base class for the model's resources: it holds the shared resourceType, id, meta, text and
 * contained resources and writes them as the first members of a JSON object. Subclasses set
 * resourceType in their constructors, override isEmpty to add their own fields, and call
 * buildElement on this class before appending their own members.
 */
package fhir.model;

import java.util.ArrayList;
import com.eclipsesource.json.JsonObject;

/**
 * Base Fhir resource
 */
public abstract class Resource {
    /**
     * Package-visible so subclasses can store their own emptiness result here; this class
     * overwrites it on each isEmpty call.
     */
    boolean empty;

    // Type name of Resource
    private String resourceType;

    // General stuff
    private String id;

    // META
    private Meta meta;

    // TEXT
    private String text;

    // CONTAINED resources
    private ArrayList<Resource> contained;

    public Resource() {
        empty = true;
    }

    /**
     * Add additional resource container
     * @param resource The resource to add, ignored if null or empty
     * @return The Resource
     */
    public Resource addContained(Resource resource) {
        if ((resource != null) && (!resource.isEmpty())) {
            if (contained == null) {
                contained = new ArrayList<>();
            }
            contained.add(resource);
        }
        return this;
    }

    JsonObject buildElement() {
        // When a subclass overrides isEmpty, this call dispatches to that override, so a subclass
        // with only its own fields set still gets a non-null base object.
        if (isEmpty()) {
            return null;
        }
        JsonObject result = new JsonObject();
        if (resourceType != null) {
            result.add("resourceType", resourceType);
        }

        if (id != null) {
            result.add("id", id);
        }

        if (meta != null) {
            result.add("meta", meta.toJson());
        }

        if (text != null) {
            result.add("text", text);
        }

        if (contained != null) {
            result = JsonUtil.putResourceList(contained, "contained", result);
        }

        return result;
    }

    public String getId() {
        return id;
    }

    public Meta getMeta() {
        return meta;
    }

    public String getResourceType() {
        return resourceType;
    }

    boolean isEmpty() {
        // Only id, meta and contained decide emptiness here; resourceType and text are not
        // checked, so a newly constructed subclass with nothing else set reports empty.
        empty = (id == null) && (meta == null) && (contained == null);
        return empty;
    }


    /**
     * Set the id
     * @param id The id to set
     * @return The Resource
     */
    public Resource setId(String id) {
        this.id = ((id==null) || (id.isEmpty() ))?null:id;
        return this;
    }


    /**
     * Set the META resource
     * @param meta The Meta resource to set
     * @return The Resource
     */
    public Resource setMeta(Meta meta) {
        this.meta = ((meta==null) || (meta.isEmpty() ))?null:meta;
        return this;
    }

    void setResourceType(ResourceType rtype) {
        // Switching on a null rtype throws NullPointerException; each listed constant maps to its
        // FHIR type name.
        switch(rtype) {
            case AUDIT_EVENT:
                resourceType = "AuditEvent";
                break;
            case BUNDLE:
                resourceType = "Bundle";
                break;
            case DEVICE:
                resourceType = "Device";
                break;
            case DEVICE_COMPONENT:
                resourceType = "DeviceComponent";
                break;
            case OBSERVATION:
                resourceType = "Observation";
                break;
            case OPERATION_OUTCOME:
                resourceType = "OperationOutcome";
                break;
            case PATIENT:
                resourceType = "Patient";
                break;
        }
    }

    enum ResourceType {
        OBSERVATION,
        DEVICE,
        PATIENT,
        BUNDLE,
        DEVICE_COMPONENT,
        AUDIT_EVENT,
        OPERATION_OUTCOME
    }
}
