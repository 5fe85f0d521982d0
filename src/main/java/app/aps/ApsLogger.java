package app.aps;

/***
 * An interface class that allows an application to provide callbacks for logging messages. This
 * interface allows use with other methods such as saving to a file or uploading to a server
 */
public interface ApsLogger {

    /***
     * A method for handling logging messages
     * @param logLevel An integer representing the logging level (0=error, 1=info, and 2=debug)
     * @param logTag A string representing a tag to be inserted into the message
     * @param logMsg A string representing a message to be logged
     */
    void log(int logLevel, String logTag, String logMsg);
}
