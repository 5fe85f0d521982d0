package app.aps;

/**
 * This interface provides the callback functions used for communication between the ApsController
 * object and the application using the ApsController
 */
public interface ApsCallback {

    /**
     * Gets called when a connection is lost between the controller and the MQTT server
     */
    void onConnectionLost();

    /**
     * Processes a command sent by the WAN server to the IP PAN.
     * @param resource The first element of the message topic
     * @param msgid The second element of the message topic
     * @param command A string holding the command sent by the WAN
     * @param payload A payload sent with the command
     * @return A byte array of payload data to return
     */
    byte[] handleCommand(String resource, String msgid, String command, byte[] payload);

}
