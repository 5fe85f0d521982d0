package app.aps;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import javax.net.ssl.SSLSocketFactory;

/***
 * The MQTTClientWrappers class is a wrapper around MqttClient and provides essential functions for
 * this implementation of the IP PAN APS
 */
public class MqttClientWrapper {

    /*** A client connection status member for connection to an MQTT broker */
    private final MqttClient client;

    /*** A connection options object to set SSL and other aspects of the connection */
    private MqttConnectOptions connectOptions = new MqttConnectOptions();

    /***
     * A constructor that allows for instantiating the object. Must provide the server URL and
     * the name of the client, which can vary depending on the information used.
     * @param server_url A string holding the URL to the MQTT broker
     * @param client_id A string containing a recognizable client ID
     * @param persistence_dir A location where MQTT can persist information
     * @throws MqttException is passed from the underlying client object
     */
    public MqttClientWrapper(String server_url, String client_id, String persistence_dir) throws MqttException {

        // Configure the connection options
        connectOptions.setCleanSession(false);

        // Create a client object using a persistent store in the given directory
        client = new MqttClient(server_url, client_id, new org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence(persistence_dir));
    }

    /***
     * A method for connecting to the MQTT broker. If an error is returned an MqttException is
     * thrown. Before calling this method we will have set up a callback method
     * @throws MqttException Is passed from the underlying client object
     */
    public void connect() throws MqttException {
        // ApsController sets the credentials, callback, will, keep-alive and socket factory before
        // this call; the options object is handed over here.
        client.connect(connectOptions);

    }

    /**
     * A method for setting the callback methods that the MQTT client will use when performing
     * operations on data posted to a subscribed topic and to indicate when there is a problem. Must be set before
     * making a connection to the broker. Data posted will return as byte buffers in the topic/message handler.
     * @param client_callback An instance of the MqttCallback object used for callbacks
     */
    public void setCallback( MqttCallback client_callback) {
        client.setCallback(client_callback);
    }

    /**
     * A method that disconnects from the broker
     * @throws MqttException Is passed from the underlying client object
     */
    public void disconnect() throws MqttException {
        client.disconnect();
    }

    /**
     * A getter for the MQTT client object helps in closing the connection
     * @return The internally held client object
     */
    public MqttClient getClient() {
        return client;
    }

    /**
     * A method for publishing a message to a topic. The method takes care of converting the buffer
     * to an MqttMessage.
     * @param topic A string holding the topic to which to publish the information
     * @param qos An integer indicating the qos for this transaction
     * @param buffer A byte buffer to publish
     * @throws MqttException Is passed from the underlying client object
     */
    public void publish(String topic, int qos, byte[] buffer) throws MqttException {
        // The QoS is set on the message before publishing; ApsController always publishes with 2.
        MqttMessage msg = new MqttMessage(buffer);
        msg.setQos(qos);
        client.publish(topic, msg);
    }

    /**
     * A setter for the keep-alive value. Must be between 0 and the maximum integer
     * @param millis The keep-alive interval
     * @return True if successful, false otherwise
     */
    public boolean setKeepAlive(int millis)
    {
        // Negative values are refused and leave the option unchanged; 0 is accepted. ApsController
        // passes 60 and ignores the result.
        if (this.connectOptions != null && millis >= 0) {
            this.connectOptions.setKeepAliveInterval(millis);
            return true;
        }
        return false;
    }

    /**
     * Sets a last-will and testament topic for the MQTT client, with the payload "LOST".
     * @param qos A Quality of Service value
     * @param topic A string holding the name of the topic
     * @return "OK" if the will was set, a string with an error message otherwise
     */
    public String setWill(int qos, String topic) {

        // Only accept valid qos values
        if ((this.connectOptions != null) && (qos <= 2) && (qos >= 0)) {
            // The will is retained only at QoS 2. For example, setWill(2, path) gives a retained
            // "LOST" on an unexpected disconnect, and setWill(1, path) a non-retained one.
            boolean bRetain = qos == 2;

            this.connectOptions.setWill(topic, "LOST".getBytes(), qos, bRetain);
            return "OK";
        }
        // ApsController ignores this string, so an out-of-range QoS leaves no will set without any
        // other signal.
        return "The Qos value " + qos + " was out of range or there was an error constructing the MqttConnectionOptions object";
    }

    /**
     * A setter for the SSLSocketFactory object used for connectivity, especially secure connections
     * @param factory A reference to an SSLSocketFactory object
     * @return True if success, false otherwise
     */
    public boolean setSocketFactory(SSLSocketFactory factory)
    {
        // connectOptions is assigned at construction and never reassigned in this class. This test
        // is therefore never true, and a null factory is passed through.
        if (this.connectOptions == null && factory == null) return false;
        else {
            this.connectOptions.setSocketFactory(factory);
            return true;
        }
    }

    /**
     * Sets the user name and password that are used to connect to the MQTT broker
     * @param u A user name (credential)
     * @param p A password
     * @return "OK" if the credentials set, a string with an error message otherwise
     */
    public String setCredentials(String u, String p) {
        if((this.connectOptions != null) && (p != null)) {
            // The password is stored before the user name is checked. A null user name returns the
            // error text with the password already set.
            this.connectOptions.setPassword(p.toCharArray());
            if(u != null) {
                this.connectOptions.setUserName(u);
                return "OK";
            }
        }
        return "At least one of the input parameters was null or there was an error constructing the MqttConnectionOptions object";
    }

    /*** A method used to subscribe to a topic on the client end
     * @param topic A topic
     * @param qos A quality of service level
     * @throws MqttException Is passed from the underlying client object
     */
    public void subscribe(String topic, int qos) throws MqttException {
        client.subscribe(topic, qos);
    }

}
