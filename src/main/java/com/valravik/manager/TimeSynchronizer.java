/*
 * Reads a device's clock over GATT, records the phone-side and device-side times on the session,
 * and writes the phone's time to the device when the two differ by too much. The constructor picks
 * one path. A non-null service uses the current-time and reference-time characteristics, and
 * otherwise a lone characteristic is used. Both paths set the session's relative and absolute
 * times before calling syncTime, which compares those two values to decide whether to write. The
 * boolean passed into syncTime selects how the time bytes are encoded and decoded.
 */
package com.valravik.manager;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.valravik.intermediary.TimeStruct;

class TimeSynchronizer {
	
	private static final String TAG = "com.valravik.manager.a0";

	private final BluetoothGattService service;
	private final BluetoothGattCharacteristic characteristic;
	private final PhdStateBuilder session;
	private final PhdConnectionThread gatt;
	private final BtleConnection options;

	TimeSynchronizer(
			BluetoothGattService service,
			BluetoothGattCharacteristic characteristic,
			PhdStateBuilder session,
			PhdConnectionThread gatt, BtleConnection options) {
		this.service = service;
		this.characteristic = characteristic;
		this.session = session;
		this.gatt = gatt;
		this.options = options;
		
		// The service takes precedence. The lone characteristic is used only when no service is
		// given.
		if (service != null)
			readTimeCharacteristics();
		else if (characteristic != null)
			syncFromCharacteristic();
	}
	
	private void syncTime(BluetoothGattCharacteristic characteristic, boolean isMicroseconds) {
		// Requires the write property bit. Without it, no clock capability is added.
		if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != BluetoothGattCharacteristic.PROPERTY_WRITE)
			return;
		this.session.addClock(PhdStateBuilder.ClockCapability.SET_TIME);
		
		// A model number containing this string stops here, after SET_TIME has already been
		// recorded.
		if (session.getInformation().getModelNumber().contains("DL8740"))
			return;

        // Phone time minus device time as read earlier. For example, a device 15000 behind gives
        // 15000, which lies outside ±10000, so a write follows.
        long now = session.getRelativeTime().getMillis() - session.getAbsoluteTime().getMillis();
        if (now >= -10000 && now <= 10000)
            Log.d(TAG, "Time does not need to be set. Difference is " + now);
		else {
            Log.d(TAG, "Needs time set. Difference is " + now);

            // Set Bluetooth time
            final TimeStruct reportedTime = TimeStruct.now();
            characteristic.setValue(HexUtils.encodeDateTime(reportedTime.getCalendar(), isMicroseconds));
            if (this.gatt.writeCharacteristic(characteristic, 10)) {
                // The value is read back right after writing. If that read fails, the session
                // keeps its earlier times even though the write went through.
                if (this.gatt.readCharacteristic(characteristic, 10)) {
                    TimeStruct newAbsoluteTime = TimeStruct.fromBtleChecked(characteristic.getValue(), isMicroseconds);
                    // Read-back minus written time. With a drift of 500, which is inside ±2000,
                    // the written time is trusted as absolute and DST is marked known.
                    long drift = newAbsoluteTime.getMillis() - reportedTime.getMillis();
                    session.setRelativeTime(reportedTime);
                    session.setAbsoluteTime(newAbsoluteTime);

                    if (drift > -2000 && drift < 2000) {
                        session.setAbsoluteTime(reportedTime);
                        session.setKnowsDst(true);
                    }
                }
            } else
                Log.e(TAG, "Attempting to write current time failed");
        }
    }
	
	private void readTimeCharacteristics() {
		{
			BluetoothGattCharacteristic pBluetoothCurrentTimeCharacteristic =
					service.getCharacteristic(GattUuid.CurrentTime.uuid);
			if (pBluetoothCurrentTimeCharacteristic != null) {
				// With the quirk flag set, the method returns here. The current-time read and the
				// whole reference-time block below are skipped.
				if (enableNotifications(pBluetoothCurrentTimeCharacteristic))
					return;
				if(this.gatt.readCharacteristic(pBluetoothCurrentTimeCharacteristic, 10)) {
					// A disconnect after the read also returns, which skips the reference-time
					// block too.
					if(!options.connected)
						return;
					this.session.setRelativeTime(TimeStruct.now());
					this.session.setAbsoluteTime(TimeStruct.fromBtleChecked(pBluetoothCurrentTimeCharacteristic.getValue(), true));
					this.session.addClock(PhdStateBuilder.ClockCapability.ABS_CLOCK);
					syncTime(pBluetoothCurrentTimeCharacteristic, true);
				}
			}
		}
		{
			BluetoothGattCharacteristic pBluetoothReferenceTimeInformationCharacteristic =
					service.getCharacteristic(GattUuid.ReferenceTimeInformation.uuid);
			if (pBluetoothReferenceTimeInformationCharacteristic != null) {
				if (gatt.readCharacteristic(pBluetoothReferenceTimeInformationCharacteristic, 10)) {
					// Indexes bytes 0, 2 and 3, so the value must hold at least 4 bytes. Byte 0 is
					// passed signed, so values of 0x80 or more are negative and take the default
					// offset.
					session.setTypeCode(referenceOffset((pBluetoothReferenceTimeInformationCharacteristic.getValue()[0])));
					Log.d(TAG, "Time last set " + (pBluetoothReferenceTimeInformationCharacteristic.getValue()[2] & 0xff) + " days and " + (pBluetoothReferenceTimeInformationCharacteristic.getValue()[3] & 0xff) + " hours ago.");
				}
			}
		}
	}
	
	private void syncFromCharacteristic() {
		if (this.characteristic != null) {
			if (gatt.readCharacteristic(this.characteristic, 10)) {
				session.setRelativeTime(TimeStruct.now());
				// Unlike the service path, this path does not check options.connected before using
				// the value.
				session.setAbsoluteTime(TimeStruct.fromBtleChecked(this.characteristic.getValue(), false));
				session.addClock(PhdStateBuilder.ClockCapability.ABS_CLOCK);
				syncTime(this.characteristic, false);
			}
		}
	}

	/**
	 * Enables notifications on the available characteristic if it is required.
	 * @param characteristic the GATT characteristic to try enabling notifications on.
	 * @return Whether or not notifications were enabled.
	 */
	private boolean enableNotifications(BluetoothGattCharacteristic characteristic) {
		if(options.omronQuirk) {
			gatt.writeDescriptorAndWait(characteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, 10);
			// Returns true whatever the outcome of the descriptor write.
			return true;
		}
		return false;
	}

	private long referenceOffset(int typeCode) {
        long reverse = switch (typeCode) {
            case 1 -> 7938L;
            case 3 -> 7942L;
            case 4 -> 7946L;
            case 6 -> 7945L;
            default -> 7936L;
        };
		// Every branch adds 0x80000, so typeCode 3 gives 7942 + 524288 = 532230, and an unlisted
		// code gives 532224.
		return reverse + 0x80000L;
	}
}
