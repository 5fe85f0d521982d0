/*
 * Builds the reply to one APS command. The constructor maps the numeric code to a CommandType,
 * runs executeCommand to fill the shared result and responsePayload fields, and then wraps them in
 * a JSON object with status and payload. Commands read or change shared application state such as
 * ConfigStore, the log buffers and the paired devices, and SET_CONFIG is handed to ConfigApplier.
 * Callers construct the object, which does all the work, and then call toBytes to get the
 * request's header followed by the JSON reply.
 */
package app.aps.command;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valravik.health.at.home.AppLog;
import com.valravik.health.at.home.AuditLogActivity;
import com.valravik.health.at.home.ConfigStore;
import com.valravik.health.at.home.DebugLogActivity;
import com.valravik.health.at.home.HealthAtHome;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.eclipsesource.json.WriterConfig;

/**
 * CommandResponse class executes an APS command and builds the JSON response, which is written out
 * behind the 128 byte header of the request.
 */
class CommandResponse {

    private static final String TAG = CommandResponse.class.getName();

    private Context context;
    /**
     * Null when the numeric code matches no CommandType, which executeCommand reports as
     * UNKNOWN_COMMAND.
     */
    private CommandType command;
    /**
     * Raw request message, kept only so toBytes can echo its first 128 bytes as the response
     * header.
     */
    private byte[] requestBytes;
    /**
     * Parsed JSON body of the request, read only by the UNPAIR_DEVICE, GET_CONFIG, SET_CONFIG and
     * GET_LOG branches.
     */
    private JsonValue request;
    private JsonObject responseJson;
    /**
     * Both start null and are filled by executeCommand, whose final fallbacks ensure neither is
     * null when the constructor reads them.
     */
    private JsonObject responsePayload = null;
    private ResultCode result = null;

    CommandResponse(Context context, byte[] requestBytes, int command, JsonValue request) {
        this.context = context;
        this.command = CommandType.fromCode(command);
        this.requestBytes = requestBytes;
        this.request = request;

        // Must run before the reply is assembled, because it fills the result and responsePayload
        // that the next lines read.
        executeCommand();

        responseJson = new JsonObject();
        // status carries the enum ordinal, which for ResultCode's declaration order equals each
        // code, e.g. UNSUPPORTED_COMMAND gives 4.
        responseJson.add("status", result.ordinal());
        responseJson.add("payload", responsePayload);
        // Compares the raw int with GET_LOG's code 11, so a log dump of possibly hundreds of lines
        // is not copied into the debug log.
        if (command != CommandType.GET_LOG.getCode()) {
            AppLog.logMessage(TAG, context, "d", "APS command response:\n" + responsePayload.toString(WriterConfig.PRETTY_PRINT));
        } else {
            AppLog.logMessage(TAG, context, "d", "APS command response to LOG is big, not printing!");
        }
    }// CommandResponse

    /**
     * Executes the command to create the response.
     * <p/>
     * If the command type is not found the response sets the result and payload accordingly.
     */
    private void executeCommand() {
        if (command != null) {
            if (command.equals(CommandType.GET_SYSTEM_INFO)) { // Returns system info
                SystemInfoProvider sys = new SystemInfoProvider(context);
                responsePayload = sys.getSystemInfo();
                result = toResultCode(responsePayload);
            } else if (command.equals(CommandType.GET_CONFIG_LIST)) { // Returns a list of config groups
                responsePayload = new DefaultConfig().getSettings();
                result = toResultCode(responsePayload);
            } else if (command.equals(CommandType.GET_PAIRED_DEVICES) || command.equals(CommandType.GET_DEVICES)) {
                responsePayload = new DeviceReport().getDevices(true);
                result = toResultCode(responsePayload);
            } else if (command.equals(CommandType.UNPAIR_DEVICE)) { // Unpair a specific device
                responsePayload = new JsonObject();
                DeviceReport devRep = new DeviceReport();
                // handleRemoveRequest reads the device to drop from the request, and a false
                // return is reported as INVALID_COMMAND with an empty payload.
                if (devRep.handleRemoveRequest(request)) {
                    result = ResultCode.SUCCESS;
                } else {
                    result = ResultCode.INVALID_COMMAND;
                }
            } else if (command.equals(CommandType.GET_CONFIG)) { // send a config onto the APS
                // A missing path falls back to an empty string, which is passed to ConfigBuilder
                // as it is.
                String path = request.asObject().getString("path", "");
                ConfigBuilder config = new ConfigBuilder(context, path);
                responsePayload = config.getRoot();
                result = toResultCode(responsePayload);
            } else if (command.equals(CommandType.SET_CONFIG)) { // apply a config that came in from the APS
                responsePayload = new JsonObject();
                String path = request.asObject().getString("path", "");
                JsonValue configElement = request.asObject().get("config");
                // A missing or non-object config is rejected before ConfigApplier runs, so
                // ConfigApplier always receives a JSON object.
                if (configElement == null || !configElement.isObject()) {
                    result = ResultCode.INVALID_COMMAND;
                } else {
                    JsonObject config = configElement.asObject();
                    ConfigApplier cc = new ConfigApplier(context, path, config);
                    // ConfigApplier does its work in its constructor. An unknown path, or one it
                    // leaves unapplied such as CAPABILITY_EXCHANGE, ends here as
                    // UNSUPPORTED_COMMAND with the reason added below.
                    result = cc.isApplied() ? ResultCode.SUCCESS : ResultCode.UNSUPPORTED_COMMAND;
                    if (result != ResultCode.SUCCESS) {
                        responsePayload.add("reason", "This command is not supported on Android Devices.");
                    }
                }
            } else if (command.equals(CommandType.LIST_TIMEZONES)) { // not supported on android
                responsePayload = new JsonObject();
                responsePayload.add("reason", "Time zone must be set on Android device");
                result = ResultCode.UNSUPPORTED_COMMAND;
            } else if (command.equals(CommandType.REBOOT)) {
                // no response is prepared here, it is answered as an unknown command below
            } else if (command.equals(CommandType.RESTART)) {// restart the app
                responsePayload = new JsonObject();
                // Switches verbose logging on and then announces APP_RESTART to in-app receivers
                // through a local broadcast.
                ConfigStore.verboseLogging = true;
                result = ResultCode.SUCCESS;
                Intent localIntent = new Intent(HealthAtHome.apsCommandAction).putExtra(HealthAtHome.apsMessageAction, ("APP_RESTART"));
                LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
            } else if (command.equals(CommandType.FACTORY_RESET)) {
                responsePayload = new JsonObject();
                ConfigStore.resetAll(context);
                result = ResultCode.SUCCESS;
            } else if (command.equals(CommandType.UPDATE_APPLICATION) || command.equals(CommandType.PREPARE_UPDATE)) { // not supported on this platform, Play Store only
                responsePayload = new JsonObject();
                responsePayload.add("reason", "Application updates are done from the Play Store");
                result = ResultCode.UNSUPPORTED_COMMAND;
            } else if (command.equals(CommandType.GET_LOG)) {// get the content of the requested log
                String logName = request.asObject().getString("name", "");
                // The line count defaults to 500. Zero or a negative value means no limit, because
                // the loops below stop only when lineNumber is positive.
                Integer lines = request.asObject().getInt("lines", 500);
                Integer lineNumber = lines != null ? lines : 0;
                if (logName == null) {
                    result = ResultCode.INVALID_COMMAND;
                } else {
                    int numberOfLines = 0;
                    StringBuilder sb = new StringBuilder();
                    if (logName.equals("DEBUG_LOG")) {
                        synchronized (DebugLogActivity.logLock) {
                            for (String dir : DebugLogActivity.logLines) {
                                // Example: lines=3 with ten buffered entries copies the first
                                // three and stops. The buffer is read under its lock, so code
                                // synchronising on the same lock cannot change it during the copy.
                                if (lineNumber > 0 && numberOfLines >= lineNumber)
                                    break;
                                sb.append(dir).append("\n");
                                ++numberOfLines;
                            }
                        }
                    } else if (logName.equals("AUDIT_LOG")) {
                        synchronized (AuditLogActivity.entriesLock) {
                            for (String dir : AuditLogActivity.entries) {
                                if (lineNumber > 0 && numberOfLines >= lineNumber)
                                    break;
                                sb.append(dir).append("\n");
                                ++numberOfLines;
                            }
                        }
                    } else {
                        // An unknown log name still yields SUCCESS, with this notice as the
                        // content.
                        sb.append("The Android PHG has only AUDIT and DEBUG logs");
                    }
                    responsePayload = new JsonObject();
                    responsePayload.add("content", sb.toString());
                    result = ResultCode.SUCCESS;
                }
            } else if (command.equals(CommandType.GET_LOG_LIST)) {// get the list of logs, i.e. the audit and the debug log
                // The list always has exactly two entries, AUDIT_LOG then DEBUG_LOG, each with the
                // last update time kept by its activity.
                JsonObject log = new JsonObject();
                JsonArray logs = new JsonArray();

                log.add("name", "AUDIT_LOG");
                log.add("lastModified", AuditLogActivity.lastUpdateTime);
                logs.add(log);
                log = new JsonObject();
                log.add("name", "DEBUG_LOG");
                log.add("lastModified", DebugLogActivity.lastUpdate);
                logs.add(log);
                responsePayload = new JsonObject();
                responsePayload.add("logs", logs);
                result = ResultCode.SUCCESS;
            }
        }
        // Fallback for a null command (an unknown code) and for commands without a branch above,
        // such as REBOOT, GET_MEASUREMENT_STATS or INSTALL_DATA.
        if (result == null) {
            responsePayload = new JsonObject();
            result = ResultCode.UNKNOWN_COMMAND;
        }
        // Covers branches that set a result but no payload, e.g. INTERNAL_ERROR from a null
        // provider result, so the constructor always has a payload to serialise.
        if (responsePayload == null) {
            responsePayload = new JsonObject();
        }
    }// executeCommand

    /**
     * Treats any non-null payload as success and null as INTERNAL_ERROR, without inspecting the
     * content.
     */
    private ResultCode toResultCode(JsonObject payload) {
        if (payload != null)
            return ResultCode.SUCCESS;
        else
            return ResultCode.INTERNAL_ERROR;
    }// toResultCode

    /**
     * Writes out the response as message bytes
     *
     * @return  byte array
     */
    byte[] toBytes() {
        // The JSON text is encoded with the platform default charset.
        byte[] responseBytes = responseJson.toString().getBytes();
        // Example: a 40-byte request and a 300-byte reply give 428 bytes. Request bytes 0–39 are
        // copied, bytes 40–127 stay zero, and the reply starts at offset 128.
        byte[] newBytes = new byte[responseBytes.length + 128];
        // Requests longer than 128 bytes are cut to their header, and shorter ones leave the rest
        // of the header zero-filled.
        System.arraycopy(requestBytes, 0, newBytes, 0, Math.min(requestBytes.length, 128)); // Header
        System.arraycopy(responseBytes, 0, newBytes, 128, responseBytes.length);     // Payload
        return newBytes;
    }
}// CommandResponse
