/*
 * Fills in the missing device-information fields of a session by reading GATT characteristics from
 * one service, and does all of it inside the constructor. Each helper asks the connection thread
 * to read a characteristic and then takes that characteristic's cached value. Fields that already
 * hold a value are not read again. The shared anyRead flag is set by any read that yields a value,
 * and it decides whether one DIS_READ status event is queued after all reads finish.
 */
package com.valravik.manager;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

class DeviceInfoReader {
	
	private BluetoothGattService service;
	private PhdStateBuilder session;
	/**
	 * Set only when a read succeeds and returns a non-null value, even an empty one.
	 */
	private boolean anyRead = false;
	private PhdConnectionThread gatt;

	DeviceInfoReader(BluetoothGattService service, PhdStateBuilder session, PhdConnectionThread gatt) {
    	// With a null service nothing is stored and no read or event happens.
    	if (service == null)
    		return;
    	this.gatt = gatt;
	    this.session = session;
    	this.service = service;
    	
    	// Each guard skips a field that is already filled, so a second reader on the same session
    	// reads only what is still empty.
    	if (session.getInformation().getSystemId().isEmpty())
    		readSystemId();

	    if (session.getInformation().getFirmwareRevision().isEmpty())
	    	session.getInformation().setFirmwareRevision(readString(GattUuid.FirmwareRevisionString.uuid));
	    if (session.getInformation().getHardwareRevision().isEmpty())
	    	session.getInformation().setHardwareRevision(readString(GattUuid.HardwareRevisionString.uuid));
	    if (session.getInformation().getSoftwareRevision().isEmpty())
	    	session.getInformation().setSoftwareRevision(readString(GattUuid.SoftwareRevisionString.uuid));
	    if (session.getInformation().getSerialNumber().isEmpty())
	    	session.getInformation().setSerialNumber(readString(GattUuid.SerialNumberString.uuid));
	    if (session.getInformation().getManufacturerName().isEmpty())
	    	session.getInformation().setManufacturerName(readString(GattUuid.ManufacturerNameString.uuid));
	    if (session.getInformation().getModelNumber().isEmpty())
	    	session.getInformation().setModelNumber(readString(GattUuid.ModelNumberString.uuid));
	    readRegulatoryCertification();

		// Checked only after every read, so the event carries all values gathered in this pass.
		if (anyRead)
			PhdManager2.queueStatusEvent(ConnectionListener.ConnectionState.DIS_READ,
					session.getInformation(), "");
    }
    
	private String readString(UUID uuid) {
		BluetoothGattCharacteristic characteristic = this.service.getCharacteristic(uuid);
		if (characteristic != null) {

			// When the read call returns false, the cached value is ignored and null is returned.
			if(gatt.readCharacteristic(characteristic, 10)) {
				if (characteristic.getValue() == null)
					return null;

				anyRead = true;
				// Cuts the value at the first zero byte, so {'A','B',0,'C'} gives length 2 and
				// "AB". With no zero byte the whole array is used.
				int length = characteristic.getValue().length;
				for (int i = 0; i < characteristic.getValue().length; i++) {
					if (characteristic.getValue()[i] == '\0') {
						length = i;
						break;
					}
				}
				byte[] trimmedValue = new byte[length];
				System.arraycopy(characteristic.getValue(), 0, trimmedValue, 0, length);
				return new String(trimmedValue, StandardCharsets.UTF_8);
			}
		}
		return null;
	}
	
	private void readRegulatoryCertification() {
		BluetoothGattCharacteristic characteristic =
				service.getCharacteristic(GattUuid.RegulatoryCertificationDataList.uuid);
		if (characteristic == null)
			return;
		// An existing payload is never replaced, so this read happens at most once per session.
		if (session.getPayload() != null)
			return;
		if (gatt.readCharacteristic(characteristic, 10)) {
			if (characteristic.getValue() == null)
				return;
			session.setPayload(characteristic.getValue());
			anyRead = true;
		}
	}
	
	private void readSystemId() {
		BluetoothGattCharacteristic characteristic =
				this.service.getCharacteristic(GattUuid.SystemId.uuid);
		if (characteristic != null) {
			if (gatt.readCharacteristic(characteristic, 10)) {
				if (characteristic.getValue() == null)
					return;
				anyRead = true;
				// The byte order is reversed before hex encoding, so the last byte received
				// becomes the first two hex characters.
				byte[] reverse = HexUtils.reverseBytes(characteristic.getValue());
				session.getInformation().setSystemId(HexUtils.toHexString(reverse, ""));
			}
		}
	}
}
