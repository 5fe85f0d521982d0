/*
 * Handles MQTT messages arriving through ApsCallback and returns the reply bytes, or null for no
 * reply. Dispatch uses topicCdc alone: "APS-CDC-WAN" goes to the echo handler, "LNI" goes to the
 * LNI handler, which parses JSON and delegates to CommandResponse, and anything else gets null.
 * Progress is shown through local broadcasts on the app's command action.
 */
package app.aps.command;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.aps.ApsCallback;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonValue;

import java.sql.Timestamp;

public class MqttHandler implements ApsCallback {

	private static final String TAG = "d.b.d.e";
	/**
	 * Starts at 1 so the first LNI broadcast reports 1; it is raised only after a response has
	 * been built.
	 */
	private int messageCount = 1;
	private final Context context;
	
	public MqttHandler(Context context) {
		this.context = context;
	}

	/**
	 * Only a first byte of 0x01 is answered, by returning the same array with that byte set to
	 * 0x81, so [0x01, 0x2A] comes back as [0x81, 0x2A]. An empty body or any other first byte
	 * gives null.
	 */
	private byte[] handleEcho(byte[] buffer) {
		com.valravik.health.at.home.AppLog.logMessage(TAG,context,"i","Processing the APS-CDC-WAN command: " + new String(buffer));
		byte[] result = null;
		if (buffer.length > 0 && buffer[0] == (byte)0x01) {
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(com.valravik.health.at.home.HealthAtHome.apsCommandAction)
					.putExtra(com.valravik.health.at.home.HealthAtHome.apsMessageAction,
							"Received an APS-CDC-WAN Echo command"));
			com.valravik.health.at.home.AppLog.logMessage(TAG,context,"i","APS-CDC-WAN is the ECHO command");
			buffer[0] = (byte)0x81;
			com.valravik.health.at.home.AppLog.logMessage(TAG,context,"i","Responding to the ECHO command");
			result = new Timestamp(System.currentTimeMillis()).toString().getBytes();
			result = buffer;
		}
		return result;
	}
	
	/**
	 * A null body, or one shorter than the 128-byte transaction id, is logged and gets no reply;
	 * whatever follows the id is read as JSON text.
	 */
	private byte[] handleLniCommand(byte[] buffer) {
        byte[] transactionId = new byte[128];
        if (buffer == null || buffer.length < transactionId.length) {
            com.valravik.health.at.home.AppLog.logMessage(TAG,context,"i","Ignoring an LNI command without a complete transaction id");
            return null;
        }
        System.arraycopy(buffer, 0, transactionId, 0, transactionId.length);

        byte[] jsonString = new byte[buffer.length - transactionId.length];
        System.arraycopy(buffer, transactionId.length, jsonString, 0, jsonString.length);

		JsonValue command = Json.parse(new String(jsonString));
		
		// A missing operation defaults to 1; a code for which CommandType.fromCode returns null is
		// logged as unsupported but still goes to CommandResponse.
		int code = command.asObject().getInt("operation", 1);
		Enum<?> commandType = CommandType.fromCode(code);
		
		String commandName = "unsupported";
		if (commandType != null) {
			commandName = commandType.toString();
		}
		com.valravik.health.at.home.AppLog.logMessage(TAG,context,"i","Processing the LNI command: " + commandName);

		JsonValue parameters = command.asObject().get("payload");
		CommandResponse response = new CommandResponse(context,transactionId,code,parameters);
		byte[] results = response.toBytes();

 		LocalBroadcastManager.getInstance(context).sendBroadcast(
 				new Intent(com.valravik.health.at.home.HealthAtHome.apsCommandAction)
 				.putExtra(com.valravik.health.at.home.HealthAtHome.apsMessageAction,"Received LNI command: " + commandName + "\nNumber received so far: " + messageCount));
 		messageCount++;
		
		return results;
	}
	
	@Override
	public void onConnectionLost() {
		com.valravik.health.at.home.AppLog.logMessage(TAG,context,"i","The MQTT connection is LOST");
		
 		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("Show Toast Short")
 				.putExtra("Show Toast Short","The MQTT connection has been LOST.\nRe-establishing the APS."));
 		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(com.valravik.health.at.home.HealthAtHome.apsCommandAction)
 				.putExtra(com.valravik.health.at.home.HealthAtHome.apsResetAction, true));
	}

	@Override
	public byte[] handleCommand(String topic, String command, String topicCdc, byte[] body) {
		com.valravik.health.at.home.AppLog.logMessage(TAG,context,"i","Received a published message over MQTT with TopicCDC " + topicCdc);
		byte[] result = null;
		
		if (topicCdc.equals("APS-CDC-WAN")) {
			result = handleEcho(body);
		}
		else if (topicCdc.equals("LNI")) {
			result = handleLniCommand(body);
		}
		return result;
	}
}
