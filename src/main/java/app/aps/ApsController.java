package app.aps;

import app.http.Base64Codec;
import app.http.HttpRequest;
import app.http.HttpRequest.HttpMethod;
import app.http.HttpResponse;
import app.http.SocketFactoryProvider;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

/**
 * APS (Advanced Pairing and Synchronization) controller. Registers this device at the WAN server over
 * HTTPS, obtains the APB resource and uses it to connect to the MQTT server named in that resource.
 *
 * APB
 * Definition of APS:Advanced Pairing and Synchronization，用于设备和WAN服务器建立连接
 * Definition of APB:Advanced Pairing Binding，是APS中的一个Resource
 */
public class ApsController {

    /**
     * A static string identifying this class
     */
    private static final String TAG = "d.b.h.b";

    /**
     * An APB configuration object. Contains information about the APB
     */
    private ApbConfig apbResource = null;

    /**
     * An MQTT client communications object
     */
    private MqttClientWrapper mqttClient = null;

    /**
     * A keeper of the connection state
     */
    private boolean connected = false;

    /**
     * A string holding the URL of the MQTT broker
     */
    private String mqttUrl = null;

    /**
     * A template for the APB resource that is posted to the WAN server
     */
    private String apbTemplate = null;

    /**
     * A string containing the file path where the APB data is stored
     */
    private String saveFilePath = "";

    /**
     * A string holding the URL of the created APB at the WAN server
     */
    private String apbUrl = null;

    /**
     * A object holding the callback functions
     */
    private final ApsCallback callback;

    /***
     * A default APS xml string
     */
    private String defaultApbXml =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                    "<aps:APB xmlns:aps=\"http://continuaalliance.org/aps-cdc\" xmlns:xsi = \"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation = \"http://continuaalliance.org/aps-cdc http://www.continuaalliance.org/hData/APS/2013/01/APBConfigResource.xsd\">\n" +
                    "  <aps:supportedMH>APS-CDC-WAN</aps:supportedMH>\n" +
                    "  <aps:exchangeMechanism>MQTT</aps:exchangeMechanism>\n" +
                    "  <aps:shoulderTapMechanism></aps:shoulderTapMechanism>\n" +
                    "  <aps:WANAPBI></aps:WANAPBI>\n" +
                    "  <aps:AHDAPBI></aps:AHDAPBI>\n" +
                    "  <aps:APS_ExchangeURL></aps:APS_ExchangeURL>\n" +
                    "  <aps:APSState></aps:APSState>\n" +
                    "  <aps:expirationTime></aps:expirationTime>\n" +
                    "  <aps:requiredResponseTime></aps:requiredResponseTime>\n" +
                    "  <aps:clientId></aps:clientId>\n" +
                    "  <aps:AHDCredential></aps:AHDCredential>\n" +
                    "</aps:APB>";

    /**
     * A String holding the last error message
     */
    private String lastError = "";

    /**
     * An object for logging messages
     */
    private final ApsLogger logger;

    /***
     * A string holding the location where a persistent store for MQTT data can be located
     */
    private final String persistenceDirectory;

    /*** A member for keeping the operations that are supported and mapping them to the real URL path */
    private final Map<String,String> supportedOperations;

    /*** A variable holding a socket factory. Used to create a SSLSocketFactory for the HTTP messages */
    private final SSLSocketFactory sslSocketFactory;

    /*** A string holding the OAuth token */
    private final String oauthToken;

    /***
     * A boolean that indicates the controller was properly initialized
     */
    private boolean ready = false;


    /**
     * Constructor for when there is a needs to fetch the APB resource file from the WAN server
     * @param aps_file A full path name to the data file where APB information is saved
     * @param supportedOperations A map of the supported web- and hData services using the operation
     *                            name as the key and the URL path as the value
     * @param apsBaseUrl A string holding the WAN's APS URL base
     * @param sslSocketFactory A socket factory to create SSL sockets
     * @param apb_template A string containing a custom APB template. If null, the default template is used.
     * @param persistence_directory A string link to the persisntent storage path for MQTT
     * @param controllerCallback An instance of ApsCallback used for data callback
     * @param apsLogger An instance of ApsLogger used for logging
     * @param oAuth A string holding the OAuth (2) token used for security;
     * @throws IOException Passed on
     * @throws KeyManagementException Passed on
     * @throws NoSuchAlgorithmException Passed on
     */
    public ApsController(String aps_file, Map<String,String> supportedOperations, String apsBaseUrl, SSLSocketFactory sslSocketFactory,
                         String apb_template, String persistence_directory, ApsCallback controllerCallback, ApsLogger apsLogger, String oAuth) throws IOException, KeyManagementException, NoSuchAlgorithmException {

        // Store the OAuth 2.0 token
        this.oauthToken = oAuth;

        // Set the logging object first
        this.logger = apsLogger;

        // The the persistence directory
        this.persistenceDirectory = persistence_directory;

        // Set the callback
        this.callback = controllerCallback;

        // Set the supported web service placeholders
        this.supportedOperations = supportedOperations;

        // Set the SSL socket factory
        this.sslSocketFactory = sslSocketFactory;

        // Set the APB resource template path and and APS save location
        this.apbTemplate = apb_template;
        // Only this constructor records the save path. The saved-file constructor leaves
        // saveFilePath empty, so saveApb called from that instance logs and writes nothing.
        this.saveFilePath = aps_file;

        //执行初始化用户信息，如果成功，则ready为true，在之后验证是通过这个值来判断
        this.ready = initialize(apsBaseUrl);
    }

    /**
     * Constructor when the APS saved file exist.
     * @param apsSupportedOperations A map of the supported web- and hData services using the operation
     *              *                            name as the key and the URL path as the value
     * @param apiBaseUrl A string holding the WAN's APS URL base
     * @param sslSocketFactory A socket factory to create SSL sockets
     * @param aps_save_file_name A full path name to the APS save data file
     * @param persistence_directory A string link to the persisntent storage path for MQTT
     * @param controllerCallback An instance of ApsCallback used for data callback
     * @param apsLogger An instance of ApsLogger used for logging
     * @param oAuth String that holds an OAuth (2) token
     * @throws IOException Passed on
     * @throws KeyManagementException Passed on
     * @throws NoSuchAlgorithmException Passed on
     */
    public ApsController(Map<String,String> apsSupportedOperations, String apiBaseUrl, SSLSocketFactory sslSocketFactory, String aps_save_file_name, String persistence_directory, ApsCallback controllerCallback, ApsLogger apsLogger, String oAuth) throws IOException, KeyManagementException, NoSuchAlgorithmException {

        // Store the OAuth 2.0 token
        this.oauthToken = oAuth;

        // Set the logging object first
        this.logger = apsLogger;

        // The the persistence directory
        this.persistenceDirectory = persistence_directory;

        // Set the callback
        this.callback = controllerCallback;

        // Set the supported web service placeholders
        this.supportedOperations = apsSupportedOperations;

        // Set the SSL socket factory
        this.sslSocketFactory = sslSocketFactory;

        // Fetch the APS save data if possible
        apbResource = loadApbResource(aps_save_file_name);

        // A missing, empty or unreadable save file leaves apbResource null. In that case
        // initialize never runs, ready stays false and this constructor creates no resource at the
        // WAN server.
        if (apbResource != null) {
            this.ready = initialize(apiBaseUrl);
        }
    }

    /***
     * A function for parsing data on incoming topics.
     * @param topic A string holding the topic
     * @param payload The MQTT payload
     * @return The topic split at "/", or null if the message is not addressed to this APS:
     *   0x02: APBI used by the WAN server
     *   0x03: APBI assigned to the PAN device (This device)
     *   0x04: The APS command type requested by the WAN server
     */
    private String[] parseIncoming(String topic, byte[] payload) {

        // Create the message string from the byte array using the default charset
        String msg = new String(payload), msgStr;

        // Check if this message has a JSON attached
        if (topic.contains("LNI")) {
            // For topics containing "LNI", everything before the first '{' is dropped from the
            // logged text, e.g. "hdr{"a":1}" is logged as "{"a":1}". Such payloads must contain
            // '{': otherwise indexOf returns -1 and substring throws. Only the log uses msgStr;
            // the callback still gets the full payload.
            msgStr = msg.substring(msg.indexOf("{"));
        } else {
            msgStr = msg;
        }

        // Log the fact that we are processing a message
        logger.log(2, TAG, "Message received: \n     Topic: " + topic + "\n     Message: " + msgStr);

        // Parse the topic
        String[] topicArray = topic.split("/");


        // Check to see if this is a valid string
        if (!topicArray[0].equals("cha")) {
            // A first segment other than "cha" is only logged. The APBI checks below still decide
            // whether the message is processed.
            logger.log(1, TAG, "Not a Continua topic; Passing message on anyways.");
        }

        // Make sure the destination APBI is this device
        if (!topicArray[3].equals(apbResource.getAhdApbi())) {
            // The topic needs at least five "/"-separated segments, because index 4 is read below
            // and by MessageTask; fewer segments throw ArrayIndexOutOfBoundsException. Example:
            // "cha/r/W1/A1/CMD" splits into [cha, r, W1, A1, CMD]. A1 must equal the AHD APBI and
            // W1 the WAN APBI, and the AHD check runs first.
            logger.log(0, TAG, "The sent Ahd APBI " + topicArray[3] + " is not the AHD APBI " + apbResource.getAhdApbi() + " of this APS. This message will not be processed.");
            return null;
        }

        // Make sure the source is the WAN
        if (!topicArray[2].equals(apbResource.getWanApbi())) {
            logger.log(0, TAG, "The sent WAN APBI " + topicArray[2] + " is not the WAN APBI " + apbResource.getWanApbi() + " of this APS. This message will not be processed.");
            return null;
        }

        // Log the message this is
        logger.log(2, TAG, "The message type is: " + topicArray[4]);

        // Return the data
        return topicArray;
    }

    /*** A function for establishing a connection to an MQTT broker
     * @param url A string holding the URL to an MQTT broker
     * @return A boolean value indicating that the connection was made. If true, the client has been
     *         connected and can be used
     * @throws KeyManagementException passed on
     * @throws NoSuchAlgorithmException passed on
     */
    private boolean connectMqtt(String url) throws KeyManagementException, NoSuchAlgorithmException {

        // The client is rebuilt on every call, using the client id from the APB and the
        // persistence directory given to the constructor. If creation throws, mqttClient keeps its
        // previous value.
        try{
            // Create a client object
            mqttClient = new MqttClientWrapper(url, apbResource.getClientId(), persistenceDirectory);
            logger.log(1, TAG, "MqttClient object created with client id: " + apbResource.getClientId());
        }catch(MqttException e){
            logger.log(0, TAG, "MqttException on MQTT Client creation. Reason " + e.getMessage());
            e.printStackTrace();
            return false ;
        }
        
        // Remove the escape-encoded path characters from the AHD APBI and AHD credential
        String ahdApbi = apbResource.getAhdApbi().replace("&gt;", ">").replace("&lt;", "<");
        // The APB carries these values with "&gt;" and "&lt;" escapes. Only those two are undone
        // before the values become the MQTT user name and password, e.g. "a&lt;1&gt;" becomes
        // "a<1>". Other entities stay as written.
        String ahdCredential = apbResource.getAhdCredential().replace("&gt;", ">").replace("&lt;", "<");

        // Add some debugging messages
        logger.log(1, TAG, "AhdAPBI: " + ahdApbi);

        // Create and set the credentials
        mqttClient.setCredentials(ahdApbi, ahdCredential);

        // Create the callback object
        mqttClient.setCallback(new ApsController.MqttCallbackHandler());

        // Set the last will and testament to the status path using Qos = 2
        mqttClient.setWill(2, apbResource.getStatusPath());

        // Set the keep alive parameter
        mqttClient.setKeepAlive(60);


        // Check to see if default factory or not; a tcp:// broker keeps Paho's plain sockets
        if (!url.startsWith("ssl:")) {
            logger.log(2, TAG, "Plain TCP connection to the MQTT broker");
        } else if (sslSocketFactory == null) {
            // With no factory from the caller, SocketFactoryProvider(false) supplies one.
            // Credentials, callback, will and keep-alive are all set above, before connect, which
            // the wrapper requires for the callback.
            mqttClient.setSocketFactory(new SocketFactoryProvider(false).getSocketFactory());
        }else{
            mqttClient.setSocketFactory(sslSocketFactory);
        }

        // Connect to the broker using the connection options
        try{
            // connected becomes true only when connect returns normally. shutdown publishes and
            // saves only while this flag is set, and the connection-lost handler clears it.
            mqttClient.connect();
            connected = true;
            logger.log(1, TAG, "Mqtt Client successfully connected to MQTT server.");
            return true;
        } catch (MqttSecurityException e) {
            // Either connect failure leaves connected false and stores the reason in lastError for
            // getLastError.
            lastError = "MqttSecurityException on connect. Reason " + e.getMessage();
            logger.log(0, TAG, lastError);
            return false;
        } catch (MqttException e) {
            lastError = "MqttException on connect. Reason " + e.getMessage();
            logger.log(0, TAG, lastError);
            return false;
        }
        
    }

    /**
     * A method for communicating with a web service
     * @param url A URL to GET from
     * @return null If there was an issue or ervice not available. Otherwise it returns the XML doc as a string
     * @throws IOException Passed on
     */
    private String fetchApbResource(final String url) throws IOException {

        // Log what we are doing
        String msg = "GET the APB resource from WAN Server at URL " + url;
        logger.log(1, TAG, msg);

        // Create a request object, set the URL and a few additional parameters
        HttpRequest request = new HttpRequest(null, url, sslSocketFactory).setMethod(HttpMethod.GET).setUserAgent("Health@Home-mOXP").setHeader("Content-Type", "application/xml").setBasicAuth("Bearer " + oauthToken, null).setFollowRedirects(false);

        // this line will connect and send request, return you response
        HttpResponse response = request.get();

        logResponse(response);

        // Only 200 yields the body. Redirects are not followed, so a 3xx answer also returns null,
        // which initialize reports as not having obtained the resource.
        if(response.getResponseCode() == 200){
            return response.getBody();
        }
        return null;
    }

    /*** Verifies that a file exists
     * @param file_name A string holding a file name
     * @return True if exists, false otherwise.
     */
    public static boolean fileExists(String file_name) {

        // Open a file reference using the file name
        File file = new File(file_name);

        // Check that the file exists
        return file.exists();
    }

    /**
     * Loads the APB (Advanced Pairing Binding) resource object. This object contains the configuration
     * parameters from the WAN component of the APS.
     * @param file_name A file name (path) from which to load the APS data
     * @return An APBResource object containing the APS, or null if it could not be loaded
     */
    private ApbConfig loadApbResource(final String file_name) {

        // Create a dummy return object
        ApbConfig apbResource = null;

        // Read the saved APS data
        try{
            // An empty file is treated like a missing one, and the result stays null.
            byte[] data = Base64Codec.readFileBytes(file_name);

            // Convert all that to a string and make the object. Only if there is data length
            if(data.length > 0) apbResource = new ApbConfig(new String(data));
        }catch(FileNotFoundException e){
            // FileNotFoundException is a subclass of IOException, so this handler has to stay
            // before the next one to keep its own message.
            logger.log(1, TAG, "APS save file not found. Will generate a new one on exit.");
        } catch (IOException e) {
            logger.log(0, TAG, "IOException reading file. Will not use it.  Message: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from reading or building the ApbConfig also ends in null
            // instead of propagating. A corrupt save file therefore only leaves the controller not
            // ready.
            logger.log(0, TAG, "Illegal arguement exception trying to parse aps data.  Message: " + e.getMessage());
        }

        return apbResource;
    }


    /**
     * This function POSTs the AHD component of the APB resource to the WAN server. The WAN then creates
     * an APB that containts the AHD information and the WAN information together. The URL to this APB
     * is returned in the "Location" header portion of the response.
     * @param url A URL to POST from
     * @return null If there was an issue or ervice not available. Otherwise it returns the location header
     * @throws IOException Passed on
     */
    private String createApbResource(final String url) throws IOException {

        // Log what we are doing
        String msgStr = "POST the AHD component of the APB resource to the URL " + url;
        logger.log(1, TAG, msgStr);

        // Use the custom APB template if set, the default one otherwise
        String msg = apbTemplate != null ? apbTemplate : defaultApbXml;


        // Create a request object, set the URL and a few additional parameters
        HttpRequest request = new HttpRequest(null,url,sslSocketFactory).setMethod(HttpMethod.POST).setUserAgent("Health@Home-mOXP").setHeader("Content-Type", "application/xml").setBasicAuth("Bearer " + oauthToken, null).setFollowRedirects(false);

        // Transmit the data using the POST method for the request
        HttpResponse response = request.post(msg);

        logResponse(response);

        // Only a 201 with a live connection returns the Location header. A 201 without that header
        // still gives null from getHeaderField, which initialize treats like any other failure.
        if(response.getResponseCode() == 201 && response.getConnection() != null){
           return response.getConnection().getHeaderField("Location");
        }
        return null;
    }

    /***
     * A function for logging the response from http anrequest
     * @param response An object with the response from an HTTP request
     */
    private void logResponse(final HttpResponse response){

        this.logger.log(2, TAG, "Response code: " + response.getResponseCode());
        this.logger.log(2, TAG, "Response message: " + response.getMessage());
        this.logger.log(2, TAG, "Response description: " + response.getDescription());
        this.logger.log(2, TAG, "Response itself: " + response.getBody().replaceAll("(?s)(AHDCredential>).*?(</)", "$1***$2"));
    }


    /**
     * Updates the state of the APB, locally and at the WAN server, with a PUT request of
     * Content Type application/xml.
     * @param state A string noting the new state to which the APB is to be set
     * @param apb_url A URL to PUT from; Should be the URL to the APBState hDP CDC
     * @return True if the WAN server answered with 200, false otherwise
     * @throws IOException Passed on
     */
    private boolean putState(final String state, final String apb_url) throws IOException {

        // Log what we are doing
        String msgStr = "PUT the APB resource with updated state at URL " + apb_url;
        // The local state is changed before the request and stays changed whatever the server
        // answers. The PUT body is the bare state string, e.g. "ENABLED", not the APB XML.
        logger.log(1, TAG, msgStr);

        // Update the state in the local model of the APB
        apbResource.setState(state);


        // Create a request object, set the URL and a few additional parameters
        HttpRequest request = new HttpRequest(null, apb_url,sslSocketFactory).setMethod(HttpMethod.PUT).setUserAgent("Health@Home-mOXP").setHeader("Content-Type", "application/xml").setBasicAuth("Bearer " + oauthToken, null).setFollowRedirects(false);

        // Transmit the data using the PUT method for the request
        HttpResponse response = request.put(state);

        logResponse(response);

        // Only 200 counts as success; 204 or a redirect returns false.
        return response.getResponseCode() == 200;
    }

    /**
     * Writes the APB to a file
     * @param apbr An APB object
     * @param filename The name of the file to write the APB content
     */
    private void saveApb(final String filename, final ApbConfig apbr) {

        // If the filename is not provided we will not get very far
        if (filename == null || filename.isEmpty()) {
            logger.log(1, TAG, "Filename not provided, APS is not being saved.");
            return;
        }

        // Open a file reference using the file name
        File file = new File(filename);
        file.setWritable(true);
        if (!file.exists()) {
            try {
                // A failed createNewFile is only logged. The FileOutputStream below still tries to
                // create the file on its own.
                file.createNewFile();
            } catch (IOException e) {
                logger.log(0, TAG, "IOException creating APS save file. Message: " + e.getMessage());
                e.printStackTrace();
            }
        }

        // Use a stream to write the data
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // With a null APB the existing file is truncated to zero bytes. loadApbResource later
            // treats that as no saved resource.
            if (apbr != null) {
                fos.write(apbr.toXml().getBytes());
            }
        } catch (FileNotFoundException e) {
            logger.log(0, TAG, "FileNotFoundException creating output stream to write to APS file. Message: " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            logger.log(0, TAG, "IOException creating output stream to write to APS file. Message: " + e.getMessage());
            e.printStackTrace();
        }
    }


    /*** Performs the full initialization of the APS controller object
     * @param apb_base_url A string holding the base URL to the service that provides APS information
     * @return true if successful; false otherwise
     * @throws IOException Passed on
     * @throws KeyManagementException Passed on
     * @throws NoSuchAlgorithmException Passed on
     */
    private boolean initialize(final String apb_base_url) throws IOException, KeyManagementException, NoSuchAlgorithmException {

        // Create the service path used for establishing the APS
        String servicePath = "";

        // First, make sure there are supported operations
        if (supportedOperations.isEmpty()) {
            // Without operations there is no service path to POST the APB to.
            lastError = "The supported APS operation list is null or empty.";
            logger.log(0, TAG, "The supported APS operation list is null or empty.");
            return false;
        }

        // Check the Base URL. Provide a generic error message if not what we expect
        if (apb_base_url == null) {
            lastError = "The Base URL for the APS POST operation is null or empty.";
            logger.log(0, TAG, "The Base URL for the APS POST operation is null or empty.");
            return false;
        }

        // Check that the URL looks to be an HTTPS service
        if (!apb_base_url.contains("https")) {
            // This is a substring match: any URL containing "https" anywhere passes.
            lastError = "The URL for the APS POST operation did not contain 'https'.";
            logger.log(0, TAG, "The URL for the APS POST operation did not contain 'https'.");
            return false;
        }

        // Process each element in the list of supported operations proviced
        for (String key : supportedOperations.keySet()) {

            // Use the first non-empty URL path
            servicePath = supportedOperations.get(key);

            // The first non-empty value in the map's iteration order wins. With several non-empty
            // paths, the choice depends on the Map implementation passed in.
            if (!servicePath.isEmpty()) {
                break;
            }
        }

        // if we did not find the APS operation, we quit
        if (servicePath.isEmpty()) {
            // If every path is empty, the method stops before any network call.
            return false;
        }

        // Indicate we are creating an APS resourace
        boolean makingResource = false;

        // If there is no APB config resource obtained from a file, then we need to create one.
        if (apbResource == null) {
            logger.log(1, TAG, "Creating the APS from scratch.");
            makingResource = true;

            // If no file provided, will need to create one and then GET the resource.
            String msg = apb_base_url + "/" + servicePath;
            String apsUrl = createApbResource(msg);

            if (apsUrl == null) {
                lastError = "Did not obtain the URL to the APS resource on the WAN server.";
                logger.log(0, TAG, lastError);
                return false;
            }

            // Add the base URL to the URL so we can query it.
            if (!apsUrl.contains("http")) {
                apsUrl = apb_base_url + "/" + apsUrl;
            }

            // Save this URL in our controller
            apbUrl = apsUrl;

            // Get the information after the location of new resource
            String apsStr = fetchApbResource(apsUrl);

            // If the service could not be accessed the data stroed in the resource is null
            if(apsStr == null){
                lastError = "Did not obtain the APS resource from the WAN server.";
                logger.log(0, TAG, lastError);
                return false;
            }

            logger.log(1, TAG, "Create the APS and connect to the MQTT server.");

            // Create an APB object using the returned XML
            apbResource = new ApbConfig(apsStr);

        }

        // Get the URL that we need to connect to the MQTT server
        mqttUrl = apbResource.getExchangeUrl();

        if (mqttUrl != null) {
            if (!mqttUrl.contains("tls")) {
                if(mqttUrl.contains("mqtts")){
                    mqttUrl = mqttUrl.replace("mqtts", "ssl");
                }
            } else {
                mqttUrl = mqttUrl.replace("tls", "ssl");
            }

            logger.log(1, TAG, "The WAN server indicates that the MQTT server is at URL " + mqttUrl);

        } else {
            lastError = "Did not get the URL to the MQTT server.";
            logger.log(0, TAG, lastError);
            return false;
        }


        // Create the content callback object
        if (connectMqtt(mqttUrl)) {

            // Subscribing, enabling and saving happen only for a newly created resource. A
            // resource loaded from file goes straight to the CONNECTED publish without subscribing
            // here.
            if (makingResource) {

                // Only subscribe to what the service wants us to subscribe to if we are creating
                if (!subscribeCommands()) {
                    closeMqtt();
                    return false;
                }

                // If not enabled, enable it now. This involves updating the state of the APB resource
                // at the WAN server and then saving the APB resource locally
                if (apbResource.getState() == null || !apbResource.getState().contains("ENABLED")) {
                    String enableUrl = apbUrl + "/APSState";
                    // A failed PUT ends initialization before the save, so ready stays false and
                    // nothing is written locally.
                    boolean enabled = false;
                    try {
                        enabled = putState("ENABLED", enableUrl);
                    } finally {
                        if (!enabled) closeMqtt();
                    }
                    if (!enabled) return false;

                    // If the APB is created and enabled, then we should write a file to local storage
                    if (apbResource != null) {
                        // The file is written only when this PUT ran. A resource returned already
                        // ENABLED is saved only at shutdown.
                        saveApb(saveFilePath, apbResource);
                    }
                }
            }

            // Post a CONNECTED message to the status topic
            try{
                // CONNECTED goes at QoS 2 to the same status topic as the will, whose "LOST"
                // payload the broker sends if the connection drops.
                mqttClient.publish(apbResource.getStatusPath(), 2, "CONNECTED".getBytes());
                apbResource.setConnectionState("CONNECTED");
                logger.log(1, TAG, "Publishing to topic " + apbResource.getStatusPath() + " successful");
            } catch (MqttException e) {
                lastError = "MqttException attempting to publish status. Message:" + e.getMessage();
                logger.log(0, TAG, lastError);
                e.printStackTrace();
                closeMqtt();
                return false;
            }

        } else{
            // Connection error already printed
            return false;
        }

        // Currently we return true since we have nothing else to do.
        return true;
    }

    /**
     * Disconnects the MQTT client after a failed initialization step
     */
    private void closeMqtt() {
        try {
            mqttClient.disconnect();
        } catch (Exception e) {
            logger.log(0, TAG, "Exception closing Mqtt connection. Message: " + e.getMessage());
        }
        connected = false;
    }

    /**
     * Subscribes to all the commands that the WAN server indicates it supports and to which this IP PAN
     * has access. Will report any errors encountered
     * @return True if successful, false otherwise
     */
    private boolean subscribeCommands(){

        // Loop throught he commands
        try {
            // Only mechanisms that are also keys in supportedOperations get a QoS 2 subscription.
            // The first subscribe failure aborts the loop, leaving the remaining mechanisms
            // unsubscribed.
            for (String cmd : apbResource.getSupportedMechanisms()) {

                // Holder for th eoutput message
                String msg;

                // If the service supports the operation (web service), subscribe to the command
                if (supportedOperations.containsKey(cmd)) {
                    mqttClient.subscribe(apbResource.getMessagePath(cmd), 2);
                    msg = "Mqtt subscription to " + cmd + " successful";
                } else {
                    msg = "WAN service does not support the " + cmd + " command engine";
                }
                logger.log(2, TAG, msg);
            }
        } catch (MqttException e) {
            lastError = "MqttException attempting to subscribe to command. Message:" + e.getMessage();
            logger.log(0, TAG, lastError);
            e.printStackTrace();
            return false;
        }

        return true;
    }


    /**
     * Indicates whether the ApsController object was able to properly initialize and is ready
     * for use.
     * @return A boolean set to true if the APB resource was created and is useable
     */
    public boolean isReady() {
        // False when the save file could not be loaded or any step of initialize failed.
        return this.ready;
    }

    /**
     * A getter for the Advanced Pairing Binding configuration object. May not be available until the
     * isReady() function returns a true
     * @return The ApbConfig object, or null if none was loaded or created
     */
    public ApbConfig getApbResource() {
        return this.apbResource;
    }


    /**
     * A getter for the last error message, if a public method failed
     * @return A string holding the last error
     */
    public String getLastError() {
        return lastError;
    }


    /**
     * The client callback implementation used by PHG for handling messages from the broker
     */
    private class MqttCallbackHandler implements MqttCallback {

        /**
         * Called when the client lost the connection to the broker
         * @param throwable Passed Throwable argument
         */
        @Override
        public void connectionLost(Throwable throwable) {
            // Clearing connected makes shutdown skip the CLOSED publish, the save and the
            // disconnect. The rest of the handling runs on a new thread so this callback returns
            // at once.
            connected = false;
            apbResource.setConnectionState("LOST");
            new Thread(new ApsController.MessageTask()).start();
            logger.log(1, TAG, "PHG: Connection to " + mqttUrl + " lost!" + throwable);
        }

        /**
         * Called when a message arrives from the server that matches any subscription made by the client
         * @param topic Topic Name of the received message
         * @param message The message sent by the server
         */
        @Override
        public void messageArrived(String topic, MqttMessage message) {

            // Start a thread to parse the message and transmit on
            Thread t = new Thread(new ApsController.MessageTask(topic, message.getPayload()));
            // Each message gets its own thread, so commands may be handled concurrently and out of
            // arrival order. handleCommand has to tolerate that.
            t.start();
            logger.log(1, TAG, "Thread to handle MQTT message started");
        }

        /**
         * @param iMqttDeliveryToken Is the token provided when the message was published.
         */
        @Override
        public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
            logger.log(1, TAG, "PHG: Delivery complete callback: Publish Completed " + Arrays.toString(iMqttDeliveryToken.getTopics()));
        }
    }

    /***
     * A runnable object used to process a message or lost message condition
     */
    private class MessageTask implements Runnable {

        /*** Members to hold the MQTT topic and message payload */
        String topic;
        byte[] payload;

        /*** Empty constructor for when the connection in lost */
        MessageTask() {
            // "LOST" marks a lost connection; a message whose topic is exactly "LOST" is handled
            // the same way.
            topic = "LOST";
        }

        /***
         * Constructor to process a message
         * @param t A string holding the topic
         * @param p A buffer of bytes containing any possible MQTT message Data
         */
        MessageTask(String t, byte[] p) {
            topic = t;
            payload = p;
        }

        @Override
        public void run() {
            if (topic.equals("LOST")) {
                try {
                    // An exception here is only logged; onConnectionLost is still signalled below.
                    mqttClient.getClient().disconnectForcibly();
                } catch (MqttException e) {
                    logger.log(0, TAG, "Could not forcibly disconnect on LOST event.");
                    e.printStackTrace();
                }
                // If a callback exists, signal it
                if (callback != null) {
                    logger.log(1, TAG, "Signaling LOST callback");
                    callback.onConnectionLost();
                }
            } else {
                // Parse the topic
                String[] topics = parseIncoming(topic, payload);

                // Check to see if a callback function exists; if so, call it and respond
                if (topics != null && callback != null) {
                    logger.log(2, TAG, "Signaling message handler callback");
                    // The callback gets topic segments 0, 1 and 4. Its return value, if any, is published
                    // at QoS 2 to the response path for the command in segment 4, and a publish
                    // failure is only logged.
                    byte[] b = callback.handleCommand(topics[0], topics[1], topics[4], payload);

                    // Publish the response
                    try {
                        if (b != null) mqttClient.publish(apbResource.getResponsePath(topics[4]), 2, b);
                    } catch (MqttException e) {
                        logger.log(0, TAG, "Responding to the " + topics[4] + " command threw an MqttException. Reason: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
            logger.log(2, TAG, "Mqtt callback thread done.");
        }
    }

    /**
     * Attempts to gracefully shutdown the connection to the  WAN server
     * @return True if able to close the connections, false otherwise
     */
    public boolean shutdown() {
        logger.log(1, TAG, "Shutting down the APS controller. Closing the MQTT connection if not closed.");

        // If there is a connection close it
        if (connected) {
            try {
                if (apbResource != null) {
                    // Order matters: CLOSED is published, then the APB is saved, then the client
                    // is disconnected. If the publish throws, the save and disconnect are skipped
                    // and connected stays true.
                    mqttClient.publish(apbResource.getStatusPath(), 2, "CLOSED".getBytes());

                    // Save again to persist key data
                    saveApb(saveFilePath, apbResource);
                }
                // Disconnect from the broker
                mqttClient.disconnect();
                connected = false;
            } catch (MqttException e) {
                lastError = "MqttException closing Mqtt connection. Message: " + e.getMessage();
                logger.log(0, TAG, lastError);
                e.printStackTrace();
                return false;
            }
        }
        // Also true when nothing was connected, including after a lost connection.
        return true;
    }
}
