package app.aps.command;

import android.content.Context;
import android.content.Intent;

import app.aps.ApsCallback;

import java.sql.Timestamp;

public class MqttHandler implements ApsCallback {

	private static final String TAG = "d.b.d.e";
	private int messageCount = 1;
	private final Context context;
	
	public MqttHandler(Context context) {
		this.context = context;
	}

	private byte[] handleEcho(byte[] buffer) {
		com.valravik.health.at.home.AppLog.logMessage(TAG,context,"i","Processing the APS-CDC-WAN command: " + new String(buffer));
		byte[] result = null;
		if (buffer.length > 0 && buffer[0] == (byte)0x01) {
			c.m.a.a.b(context).d(new Intent(com.valravik.health.at.home.HealthAtHome.apsCommandAction)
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
	
	private byte[] handleLniCommand(byte[] buffer) {
        byte[] transactionId = new byte[128];
        if (buffer == null || buffer.length < transactionId.length) {
            com.valravik.health.at.home.AppLog.logMessage(TAG,context,"i","Ignoring an LNI command without a complete transaction id");
            return null;
        }
        System.arraycopy(buffer, 0, transactionId, 0, transactionId.length);

        byte[] jsonString = new byte[buffer.length - transactionId.length];
        System.arraycopy(buffer, transactionId.length, jsonString, 0, jsonString.length);

		d.b.f.h command = d.b.f.a.a(new String(jsonString));
		
		int code = command.y().Q("operation", 1);
		Enum<?> commandType = CommandType.fromCode(code);
		
		String commandName = "unsupported";
		if (commandType != null) {
			commandName = commandType.toString();
		}
		com.valravik.health.at.home.AppLog.logMessage(TAG,context,"i","Processing the LNI command: " + commandName);

		d.b.f.h parameters = command.y().O("payload");
		CommandResponse response = new CommandResponse(context,transactionId,code,parameters);
		byte[] results = response.toBytes();

 		c.m.a.a.b(context).d(
 				new Intent(com.valravik.health.at.home.HealthAtHome.apsCommandAction)
 				.putExtra(com.valravik.health.at.home.HealthAtHome.apsMessageAction,"Received LNI command: " + commandName + "\nNumber received so far: " + messageCount));
 		messageCount++;
		
		return results;
	}
	
	@Override
	public void onConnectionLost() {
		com.valravik.health.at.home.AppLog.logMessage(TAG,context,"i","The MQTT connection is LOST");
		
 		c.m.a.a.b(context).d(new Intent("Show Toast Short")
 				.putExtra("Show Toast Short","The MQTT connection has been LOST.\nRe-establishing the APS."));
 		c.m.a.a.b(context).d(new Intent(com.valravik.health.at.home.HealthAtHome.apsCommandAction)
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
