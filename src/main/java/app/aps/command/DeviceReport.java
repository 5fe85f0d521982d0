package app.aps.command;

import com.valravik.health.at.home.ConfigHolder;

public class DeviceReport {

	private static final String TAG = "d.b.d.c";

	private d.b.f.e_2 buildDeviceList(boolean pairingReport) {
		d.b.f.e_2 root = new d.b.f.e_2();
		d.b.f.b_2 devices = new d.b.f.b_2();
	
		synchronized (ConfigHolder.fhirLock) {
			for (com.valravik.manager.PhdInformation information : com.valravik.manager.PhdManager.getKnownDevices()) {
				android.util.Log.d(TAG, "Known device:");
				d.b.f.e_2 device = new d.b.f.e_2();
			
				android.util.Log.d(TAG, "   Address is: " + information.getDeviceName());
				device.L("address", information.getDeviceName());
				android.util.Log.d(TAG, "   Name is: " + information.getDisplayName());
				device.L("name", information.getDisplayName());
				android.util.Log.d(TAG, "   Transport is: " + information.getTransportType().toString());
				device.L("transport", information.getTransportType().toString());
				android.util.Log.d(TAG, "   Serial number is: " + information.getSerialNumber());
				device.L("serialNumber", information.getSerialNumber());
				android.util.Log.d(TAG, "   Hardware revision is: " + information.getHardwareRevision());
				device.L("hwRevision", information.getHardwareRevision());
				android.util.Log.d(TAG, "   Software revision is: " + information.getSoftwareRevision());
				device.L("swRevision", information.getSoftwareRevision());
				android.util.Log.d(TAG, "   Firmware revision is: " + information.getFirmwareRevision());
				device.L("fwRevision", information.getFirmwareRevision());
				android.util.Log.d(TAG, "   Manufacturer is: " + information.getManufacturerName());
				device.L("manufacturer", information.getManufacturerName());
				android.util.Log.d(TAG, "   Model is: " + information.getModelNumber());
				device.L("modelNumber", information.getModelNumber());
				android.util.Log.d(TAG, "   System id is: " + information.getSystemId());
				device.L("systemId", information.getSystemId());
	
				if (! pairingReport) {
					android.util.Log.d(TAG, "   Pairable: " + information.isEnabled());
					device.M("pairable", information.isEnabled());
				}
				d.b.f.b_2 specializations = new d.b.f.b_2();
				for (com.valravik.intermediary.SpecializationStruct spec : information.getSpecializations()) {
					specializations.I(spec.getSeconds());
				}
				device.K("specializations", specializations);
				device.J("lastConnected", information.getTimestamp());
				devices.J(device);
			}
		}
		root.K("devices", devices);
		return root;
	}

	private static void removeDevice(String address) {
		synchronized (ConfigHolder.fhirLock) {
			for (com.valravik.manager.PhdInformation information : com.valravik.manager.PhdManager.getKnownDevices()) {
				if (address.equalsIgnoreCase(information.getDeviceName())) {
					com.valravik.manager.PhdManager.removeDevice(information);
					break;
				}
			}
		}
	}

	boolean handleRemoveRequest(d.b.f.h command) {
		String address = command.y().S("address","");
		if (address == null || address.isEmpty()) {
			return false;
		}
		removeDevice(address);
		return true;
	}

	public d.b.f.e_2 getDevices(boolean pairingReport) {
		return buildDeviceList(pairingReport);
	}
}
