/*
 * Reports the devices PhdManager knows as a JSON "devices" array, and removes a known device by
 * address. Both paths iterate getKnownDevices while holding ConfigStore.fhirLock, so a listing and
 * a removal never overlap. While listing, each field is logged at debug level under TAG before it
 * is added.
 */
package app.aps.command;

import com.valravik.health.at.home.ConfigStore;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

public class DeviceReport {

	private static final String TAG = "d.b.d.c";

	/**
	 * With pairingReport true the pairable flag is left out; every other key, including
	 * specializations and lastConnected, appears in both forms.
	 */
	private JsonObject buildDeviceList(boolean pairingReport) {
		JsonObject root = new JsonObject();
		JsonArray devices = new JsonArray();
	
		synchronized (ConfigStore.fhirLock) {
			for (com.valravik.manager.PhdInformation information : com.valravik.manager.PhdManager.getKnownDevices()) {
				android.util.Log.d(TAG, "Known device:");
				JsonObject device = new JsonObject();
			
				android.util.Log.d(TAG, "   Address is: " + information.getDeviceName());
				device.add("address", information.getDeviceName());
				android.util.Log.d(TAG, "   Name is: " + information.getDisplayName());
				device.add("name", information.getDisplayName());
				android.util.Log.d(TAG, "   Transport is: " + information.getTransportType().toString());
				device.add("transport", information.getTransportType().toString());
				android.util.Log.d(TAG, "   Serial number is: " + information.getSerialNumber());
				device.add("serialNumber", information.getSerialNumber());
				android.util.Log.d(TAG, "   Hardware revision is: " + information.getHardwareRevision());
				device.add("hwRevision", information.getHardwareRevision());
				android.util.Log.d(TAG, "   Software revision is: " + information.getSoftwareRevision());
				device.add("swRevision", information.getSoftwareRevision());
				android.util.Log.d(TAG, "   Firmware revision is: " + information.getFirmwareRevision());
				device.add("fwRevision", information.getFirmwareRevision());
				android.util.Log.d(TAG, "   Manufacturer is: " + information.getManufacturerName());
				device.add("manufacturer", information.getManufacturerName());
				android.util.Log.d(TAG, "   Model is: " + information.getModelNumber());
				device.add("modelNumber", information.getModelNumber());
				android.util.Log.d(TAG, "   System id is: " + information.getSystemId());
				device.add("systemId", information.getSystemId());
	
				if (! pairingReport) {
					android.util.Log.d(TAG, "   Pairable: " + information.isEnabled());
					device.add("pairable", information.isEnabled());
				}
				JsonArray specializations = new JsonArray();
				// Each specialization contributes its getSeconds value, in the order the device
				// lists them.
				for (com.valravik.intermediary.SpecializationStruct spec : information.getSpecializations()) {
					specializations.add(spec.getSeconds());
				}
				device.add("specializations", specializations);
				device.add("lastConnected", information.getTimestamp());
				devices.add(device);
			}
		}
		root.add("devices", devices);
		return root;
	}

	/**
	 * Compares the address with each device name ignoring case. The loop breaks after the first
	 * match, so at most one device is removed and the collection is not iterated further after the
	 * removal.
	 */
	private static void removeDevice(String address) {
		synchronized (ConfigStore.fhirLock) {
			for (com.valravik.manager.PhdInformation information : com.valravik.manager.PhdManager.getKnownDevices()) {
				if (address.equalsIgnoreCase(information.getDeviceName())) {
					com.valravik.manager.PhdManager.removeDevice(information);
					break;
				}
			}
		}
	}

	/**
	 * Returns false when the object has no address or an empty one; true means a removal was
	 * attempted, even if no known device matched.
	 */
	boolean handleRemoveRequest(JsonValue command) {
		String address = command.asObject().getString("address","");
		if (address == null || address.isEmpty()) {
			return false;
		}
		removeDevice(address);
		return true;
	}

	public JsonObject getDevices(boolean pairingReport) {
		return buildDeviceList(pairingReport);
	}
}
