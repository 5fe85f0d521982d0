/*
 * Parses a root XML document and pulls out service paths keyed by profile IDs. The constructor
 * parses the text through XmlHelper and throws IllegalArgumentException when that yields no
 * document. loadServices then runs findPath for two APS profile IDs and six endpoint profile IDs.
 * APS paths go into a map wrapped by ApsServices, and endpoint paths into a ServiceEndpoints; both
 * hold relative paths that the caller joins to a base URL.
 */
package app.http;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DiscoveryDocument {

    private ApsServices apsServices = null;
    private ServiceEndpoints serviceEndpoints = null;
    private String baseUrl;
    private final Document document;
    private String rootXml;

    public DiscoveryDocument(String rootXml, String baseUrl) {
        this.baseUrl = baseUrl;
        this.rootXml = rootXml;
        this.document = XmlHelper.parseDocument(this.rootXml);
        if (this.document == null){
            System.out.println("The root.xml could not be transformed into a Document object");
            throw new IllegalArgumentException("The root.xml could not be transformed into a Document XML object and is malformed");
        }

        loadServices();
    }

    /**
     * The APS map holds only the IDs that have a path, so apsServices stays null when neither is
     * present. Endpoints are always built, with null for each missing path.
     */
    private void loadServices() {
        HashMap<String, String> allServices = new HashMap<String, String>();
        String cdcWanServicePath = findPath("APS-CDC-WAN");
        if(cdcWanServicePath !=null) {
            allServices.put("APS-CDC-WAN", cdcWanServicePath);
        }
        String lniServicePath = findPath("APS-LNI");
        if (lniServicePath != null) {
            allServices.put("APS-LNI", lniServicePath);
        }
        if (!allServices.isEmpty()){
            this.apsServices = new ApsServices(allServices, baseUrl);
        }
        // The argument order matches the constructor: hData upload, reporting server, observation
        // server, SOAP upload, STS, then OAuth.
        this.serviceEndpoints = new ServiceEndpoints(
                findPath("observation-upload-hData"),
                findPath("FHIR-Observation-Reporting-Server-4C"),
                findPath("FHIR-Observation-Server-4C"),
                findPath("observation-upload-SOAP"),
                findPath("STS-Username"),
                findPath("oAUTH"));
    }

    /**
     * Returns a path only if XmlHelper finds both the profile entry and the section keyed by the
     * same ID; if either is missing, the result is null.
     */
    private String findPath(String profileID){
        Element serviceProfile = XmlHelper.findElement(this.document, "profile", "id", profileID);
        if (serviceProfile != null){
            Element serviceSection = XmlHelper.findElement(this.document, "section", "profileID", profileID);
            if (serviceSection != null) {
                return XmlHelper.getElementValue(serviceSection, "path");
            }
        }

        return null;
    }

    public ApsServices getApsServices(){
        return  this.apsServices;
    }

    /**
     * Returns null unless at least one of the hData, SOAP, reporting or observation paths exists.
     * A document listing only STS or OAuth paths therefore exposes no endpoints at all.
     */
    public ServiceEndpoints getServiceEndpoints() {
        if (serviceEndpoints.hasAnyEndpoint()){
            return serviceEndpoints;
        }else{
            return null;
        }
    }


    /**
     * Keeps the map passed in by reference, so getServices hands back that same map object.
     */
    public static class ApsServices {

        private Map<String, String> services;
        private String baseUrl;

        protected ApsServices(Map<String, String> services, String baseUrl){
            this.services = services;
            this.baseUrl = baseUrl;
        }

        public Map<String, String> getServices(){
            return this.services;
        }
    }

    public static class ServiceEndpoints{

        String hDataUrl;
        String reportingServerUrl;
        String observationServerUrl;
        String soapUploadUrl;
        String stsUsername;
        String oauthUrl;

        protected ServiceEndpoints(String hdataPath, String hdataReportingServerPath,
                                   String hdataObservationServerPath, String observationSOAPPath,
                                   String stsUsernamePath, String oauthPath){
            this.hDataUrl = hdataPath;
            this.reportingServerUrl = hdataReportingServerPath;
            this.observationServerUrl = hdataObservationServerPath;
            this.soapUploadUrl = observationSOAPPath;
            this.stsUsername = stsUsernamePath;
            this.oauthUrl = oauthPath;
        }

        public String getOauthUrl() { return oauthUrl; }

        public String getReportingServerUrl() { return reportingServerUrl; }

        public String getObservationServerUrl() { return observationServerUrl; }

        public String getSoapUploadUrl() { return soapUploadUrl; }

        public String getStsUsername(){return this.stsUsername; }

        public String getHDataUrl(){
            return this.hDataUrl;
        }

        /**
         * STS and OAuth paths alone do not count as an endpoint.
         */
        protected boolean hasAnyEndpoint(){
            return ((hDataUrl != null) || (soapUploadUrl != null) || (reportingServerUrl != null) || (observationServerUrl != null));
        }
    }

}
