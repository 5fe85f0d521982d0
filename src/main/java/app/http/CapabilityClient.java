/*
 * Discovers a server's service endpoints and OAuth settings from its root document. connect clears
 * earlier results, sends a GET to baseUrl + "/root", hands the body to DiscoveryDocument, and
 * turns each path found into an absolute URL by joining it to the base with "/". For the FHIR
 * reporting and observation servers it then calls loadOAuthDescriptor. That method follows an Atom
 * feed link to a JSON descriptor holding the token and resource URLs. All results live in instance
 * fields read back through the getters, so they hold whatever the last connect call reached; the
 * fields are not guarded by any locking.
 */
package app.http;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import com.eclipsesource.json.JsonValue;
import com.eclipsesource.json.ParseException;
import com.eclipsesource.json.Json;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CapabilityClient {

    private static final String LOG_PREFIX = "d.b.g.b";

    /**
     * Raw body of the last root response that answered 200; DiscoveryDocument parses this text.
     */
    private String responseBody = "";
    private String hdataUrl = "";
    private String hdataServerUrl = "";
    private String soapUploadUrl = "";
    private String fhirResourceUrl = "";
    private String restfulResourceUrl = "";
    private String fhirTokenUrl = "";
    private String restfulTokenUrl = "";
    private boolean restfulEnabled = false;
    /**
     * Turns true as soon as a reporting server path is found, before its descriptor is loaded, so
     * it stays true even if that load fails.
     */
    private boolean fhirEnabled = false;
    private String stsUrl = "";
    /**
     * Null until a discovery document lists at least one APS service, and getApsServices passes
     * that null on, so callers must check for it.
     */
    private Map<String, String> apsServices = null;
    private String errorMessage = "";
    /**
     * Each HTTP call overwrites this. Once descriptors have been fetched, it holds the last
     * descriptor response rather than the root response.
     */
    private HttpResponse lastResponse = null;
    private String baseUrl = "";

    /**
     * A JSON null maps to "", so the URL fields filled from the descriptor stay non-null.
     */
    private String readJsonField(JsonValue json, String key) {
        JsonValue element = json.asObject().get(key);
        return element.isNull() ? "" : element.asString();
    }

    /**
     * Two-step lookup: GET the server URL and expect an Atom feed, take the href of an
     * atom:entry/atom:link, GET that, and read tokenEndpointURL and resourceServerURL from the
     * JSON it returns. isRestful picks which pair of fields is filled. A non-200 status, an empty
     * body or a missing link leaves the fields untouched without error. I/O, XML and JSON failures
     * are rethrown as IllegalArgumentException, which connect catches.
     */
    private void loadOAuthDescriptor(String url, SSLSocketFactory sslContext, boolean isRestful) {
        try {
            lastResponse = fetchResource(url, sslContext);

            if (lastResponse != null &&
                    lastResponse.getResponseCode().intValue() == 200 &&
                    !lastResponse.getBody().isEmpty()) {

                XPath xPath = XPathFactory.newInstance().newXPath();
                xPath.setNamespaceContext(new AtomNamespaceContext());

                // Namespace awareness is needed for the atom prefix in the XPath to match. DOCTYPE
                // declarations in the fetched feed are refused wherever the parser supports that
                // feature.
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setNamespaceAware(true);
                try {
                    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException e) {
                    // Android's factory knows only the namespaces and validation features; the
                    // resolver below still keeps external entities from loading.
                }
                dbf.setExpandEntityReferences(false);
                DocumentBuilder builder = dbf.newDocumentBuilder();
                // External entities referenced in the feed resolve to empty text instead of being
                // loaded.
                builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
                Document feed = builder.parse(new InputSource(new StringReader(lastResponse.getBody())));

                // NODE evaluation yields only the first matching href in document order; any
                // further entries are ignored.
                Node hrefNodes = (Node) xPath.evaluate("/atom:feed/atom:entry/atom:link/@href",
                        feed,
                        XPathConstants.NODE);

                if (hrefNodes != null) {
                    lastResponse = fetchResource(hrefNodes.getTextContent(), sslContext);

                    if (lastResponse != null &&
                            lastResponse.getResponseCode().intValue() == 200 &&
                            !lastResponse.getBody().isEmpty() &&
                            lastResponse.getBody().contains("{")) {

                        try {
                            JsonValue json = Json.parse( lastResponse.getBody());

                            if (isRestful) {
                                restfulTokenUrl = readJsonField(json, "tokenEndpointURL");
                                restfulResourceUrl = readJsonField(json, "resourceServerURL");
                                System.out.println("Restful fhir oauth " + restfulTokenUrl + " Restful fhir url " + restfulResourceUrl);
                            } else {
                                fhirTokenUrl = readJsonField(json, "tokenEndpointURL");
                                fhirResourceUrl = readJsonField(json, "resourceServerURL");
                                System.out.println("Fhir oauth " + fhirTokenUrl + " Fhir url " + fhirResourceUrl);
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                            throw new IllegalArgumentException("Unable to parse oAuthDescriptor JSON Message: " + e.getMessage());
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalArgumentException("IOException thrown Message: " + e.getMessage());
        } catch (XPathExpressionException e) {
            e.printStackTrace();
            throw new IllegalArgumentException("XPathExpressionException thrown Message: " + e.getMessage());
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            throw new IllegalArgumentException("ParserConfigurationException thrown Message: " + e.getMessage());
        } catch (SAXException e) {
            e.printStackTrace();
            throw new IllegalArgumentException("SAXException thrown Message: " + e.getMessage());
        }
    }

    /**
     * Uses the given socket factory only when the URL contains "https" and a factory is supplied;
     * the null verifier makes HttpRequest fall back to its logging verifier. setMethod must come
     * before get, which otherwise returns a connection error response. Because setUtf8 is called
     * after setHeader, the Content-Type goes out as plain "application/xml" with no charset.
     */
    private HttpResponse fetchResource(String url, SSLSocketFactory sslContext) throws IOException {
        return ((url.contains("https") && (sslContext != null))
                ? new HttpRequest(null, url, sslContext).setMethod(HttpRequest.HttpMethod.GET)
                : new HttpRequest(url).setMethod(HttpRequest.HttpMethod.GET))
                .setUserAgent("Health@Home-mOXP")
                .setHeader("Content-Type", "application/xml").setUtf8(true).get();
    }

    /**
     * Clears every discovery result before a new connect. baseUrl is left alone because connect
     * sets it just before calling this.
     */
    private void reset(){
        responseBody = "";
        hdataUrl = "";
        hdataServerUrl = "";
        soapUploadUrl = "";
        fhirResourceUrl = "";
        restfulResourceUrl = "";
        fhirTokenUrl = "";
        restfulTokenUrl = "";
        restfulEnabled = false;
        fhirEnabled = false;
        stsUrl = "";
        apsServices = null;
        errorMessage = "";
        lastResponse = null;
    }

    /**
     * On every call, adds an "LNI" entry that copies the "APS-CDC-WAN" path, mutating the same map
     * DiscoveryDocument built. If no CDC-WAN path was found, the LNI value is null. Example:
     * {APS-CDC-WAN=cdc} becomes {APS-CDC-WAN=cdc, LNI=cdc}.
     */
    public Map<String,String> getApsServices(){
        if (this.apsServices != null) {
            this.apsServices.put("LNI", this.apsServices.get("APS-CDC-WAN"));
        }
        return this.apsServices;
    }

    public String getHdataUrl() {
        return hdataUrl;
    }

    public String getStsUrl() {
        return stsUrl;
    }

    public String getFhirResourceUrl() {
        return fhirResourceUrl;
    }

    public String getFhirTokenUrl() {
        return fhirTokenUrl;
    }

    public String  getRestfulResourceUrl() {
        return restfulResourceUrl;
    }

    public String getRestfulTokenUrl() {
        return restfulTokenUrl;
    }

    public String getSoapUploadUrl() {
        return soapUploadUrl;
    }

    public boolean isFhirEnabled() {
        return fhirEnabled;
    }

    /**
     * Returns true whenever the root GET answers 200, even if the discovery document was malformed
     * or a descriptor load failed. Returns false on an empty base URL, a request exception or any
     * other status; that last case also fills errorMessage with the status, message, description
     * and body.
     */
    public boolean connect(String baseUrl, SSLSocketFactory sslContext) {
        this.baseUrl = baseUrl;

        // A null or empty base leaves earlier results in place, since reset runs only inside this
        // branch.
        if (this.baseUrl != null && !this.baseUrl.isEmpty()) {
            this.reset();

            try {
                lastResponse = fetchResource(this.baseUrl + "/root", sslContext);
            } catch (IllegalArgumentException ex) {
                System.out.println(LOG_PREFIX + ": IllegalArguementException message: " + ex.getMessage());
                ex.printStackTrace();

                return false;
            } catch (MalformedURLException ex) {
                System.out.println(LOG_PREFIX + ": MalformedURLException message: " + ex.getMessage());
                ex.printStackTrace();

                return false;
            } catch (IOException ex) {
                System.out.println(LOG_PREFIX + ": IOException message: " + ex.getMessage());
                ex.printStackTrace();

                return false;
            }

            if (lastResponse.getResponseCode().intValue() == 200) {
                System.out.println(LOG_PREFIX + ": Response to GET request is 200. " +
                        "Message if any: " + lastResponse.getMessage());

                this.responseBody = lastResponse.getBody();
                try {
                    DiscoveryDocument discoveryDocument = new DiscoveryDocument(responseBody, this.baseUrl);

                    if (discoveryDocument.getApsServices() != null) {
                        this.apsServices = discoveryDocument.getApsServices().getServices();
                    }

                    if (discoveryDocument.getServiceEndpoints() != null) {
                        if (discoveryDocument.getServiceEndpoints().getOauthUrl() != null) {
                            this.hdataUrl = this.baseUrl + "/" + discoveryDocument.getServiceEndpoints().getOauthUrl();
                        }

                        if (discoveryDocument.getServiceEndpoints().getHDataUrl() != null) {
                            this.hdataServerUrl = this.baseUrl + "/" + discoveryDocument.getServiceEndpoints().getHDataUrl();
                        }

                        if (discoveryDocument.getServiceEndpoints().getReportingServerUrl() != null) {
                            String serverUrl = this.baseUrl + "/" + discoveryDocument.getServiceEndpoints().getReportingServerUrl();
                            // The steps run in this order, so an exception from the reporting
                            // server's descriptor load skips the observation server, SOAP and STS
                            // steps.
                            this.fhirEnabled = true;
                            this.loadOAuthDescriptor(serverUrl, sslContext, false);
                        }

                        if (discoveryDocument.getServiceEndpoints().getObservationServerUrl() != null) {
                            String observationServerUrl = this.baseUrl + "/" + discoveryDocument.getServiceEndpoints().getObservationServerUrl();
                            this.restfulEnabled = true;
                            this.loadOAuthDescriptor(observationServerUrl, sslContext, true);
                        }

                        if (discoveryDocument.getServiceEndpoints().getSoapUploadUrl() != null) {
                            this.soapUploadUrl = this.baseUrl + "/" + discoveryDocument.getServiceEndpoints().getSoapUploadUrl();
                        }

                        if (discoveryDocument.getServiceEndpoints().getStsUsername() != null) {
                            this.stsUrl = this.baseUrl + "/" + discoveryDocument.getServiceEndpoints().getStsUsername();
                        }
                    }

                } catch (IllegalArgumentException ex) {
                    // A malformed root document or a failed descriptor load ends up here. Fields
                    // filled before the failure keep their values.
                    System.out.println(LOG_PREFIX + ": Getting capabilities threw an Exception. Message " + ex.getMessage());
                }
                return true;
            } else {
                errorMessage = "Response to GET request to URL " + this.baseUrl + "/root is: " + lastResponse.getCode() + "\n"
                        + "Response Message: " + lastResponse.getMessage() + "\n"
                        + "Response description: " + lastResponse.getDescription() + "\n"
                        + "Response body: " + lastResponse.getBody();

                return false;
            }
        }

        return false;
    }

    /**
     * Maps the hrf and atom prefixes to their namespace URIs for the XPath; any other prefix
     * yields null, and the reverse lookups return null.
     */
    private static class AtomNamespaceContext  implements NamespaceContext {
        public String getNamespaceURI(String prefix) {

            switch (prefix) {
                case "hrf":
                    return "http://hl7.org/schemas/hdata/2013/08/hrf";
                case "atom":
                    return "http://www.w3.org/2005/Atom";
                default:
                    return null;
            }
        }

        public String getPrefix(String uri) {
            return null;
        }

        public Iterator getPrefixes(String uri) {
            return null;
        }
    }
}
