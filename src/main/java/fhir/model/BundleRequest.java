/*
 * Holds the request part of a bundle entry, made of an HTTP verb, a URL and conditional request
 * values, and builds a JSON object with only the members that are set. Emptiness is recomputed
 * from all six fields on each isEmpty call, and buildElement returns null when none is set. The
 * setters return this so calls can be chained.
 */
package fhir.model;

import com.eclipsesource.json.JsonObject;

public class BundleRequest {
    private FhirCodes.HttpVerb method;
    private String url;
    private String ifNoneMatch;
    private DateTime ifModifiedSince;
    private String ifMatch;
    private String ifNoneExist;
    /**
     * Package-visible holder of the last isEmpty result; it is only refreshed inside isEmpty, so
     * read isEmpty rather than this field.
     */
    boolean empty;

    public BundleRequest() {
        empty = true;
    }
    private void updateEmpty() {
        empty = (method == null) && (url==null) && (ifNoneMatch==null) && (ifModifiedSince==null) && (ifMatch==null) && (ifNoneExist==null);
    }

    public JsonObject buildElement() {
        if (this.isEmpty()) {
            return null;
        }
        JsonObject result = new JsonObject();
        if (method != null) {
            // The verb is written as its code string, the same value getMethod returns.
            result.add("method", method.code);
        }
        if (url != null) {
            result.add("url", url);
        }
        if (ifNoneMatch != null) {
            result.add("ifNoneMatch", ifNoneMatch);
        }
        if (ifModifiedSince != null) {
            result.add("ifModifiedSince", ifModifiedSince.buildElement());
        }
        if (ifMatch != null) {
            result.add("ifMatch", ifMatch);
        }
        if (ifNoneExist != null) {
            result.add("ifNoneExist", ifNoneExist);
        }
        return result;
    }

    public String getMethod() {
        return (method != null)?method.code:null;
    }

    public boolean isEmpty() {
        updateEmpty();
        return empty;
    }

    /**
     * Set the "ifNoneExist" string value
     * @param ifNoneExist The ifNoneExist string to set
     * @return The BundleRequest object
     */
    public BundleRequest setIfNoneExist(String ifNoneExist) {
        // An empty string is stored as null, so it neither makes the request non-empty nor
        // produces an "ifNoneExist":"" member.
        this.ifNoneExist = ( (ifNoneExist == null) || (ifNoneExist.isEmpty()) )?null:ifNoneExist;
        return this;
    }

    /**
     * Set the method value
     * @param method The method value
     * @return The BundleRequest
     */
    public BundleRequest setMethod(FhirCodes.HttpVerb method) {
        this.method = method;
        return this;
    }

    /**
     * Set the Url value
     * @param url The value to set
     * @return The BundleRequest
     */
    public BundleRequest setUrl(String url) {
        this.url = ( (url == null) || (url.isEmpty()) )?null:url;
        return this;
    }

}
