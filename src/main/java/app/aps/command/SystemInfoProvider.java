/*
 * Builds the JSON reply for a system-info request from the Context given at construction. It
 * combines the build manufacturer, model, OS release and SDK level, the package's version name,
 * and the Bluetooth and Wi-Fi MAC addresses.
 */
package app.aps.command;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.eclipsesource.json.JsonObject;
import com.valravik.health.at.home.HealthAtHome;

/**
 * Answers the LNI GET_SYSTEM_INFO command: the gateway's platform, application version and
 * addresses.
 */
class SystemInfoProvider {

	private final Context context;

	SystemInfoProvider(Context context) {
		this.context = context;
	}

	JsonObject getSystemInfo() {
		JsonObject info = new JsonObject();
		info.add("manufacturer", Build.MANUFACTURER);
		info.add("model", Build.MODEL);
		info.add("osVersion", Build.VERSION.RELEASE);
		info.add("sdkVersion", Build.VERSION.SDK_INT);
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			info.add("appVersion", String.valueOf(pInfo.versionName));
		} catch (PackageManager.NameNotFoundException e) {
			// If the package cannot be found, the version becomes an empty string, so the reply
			// still carries the appVersion key.
			info.add("appVersion", "");
		}
		// String.valueOf turns a null result into the text "null" instead of throwing.
		info.add("bluetoothAddress", String.valueOf(com.valravik.manager.PhdManager.getBluetoothAddress(context)));
		info.add("macAddress", HealthAtHome.getWifiMacAddress(context));
		return info;
	}
}
