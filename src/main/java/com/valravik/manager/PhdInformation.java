package com.valravik.manager;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;

import com.valravik.intermediary.SpecializationStruct;

import java.util.ArrayList;
import java.util.UUID;

/**
 Stores information about a PHD.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public final class PhdInformation implements Parcelable {
	
	// String fields start as "" and every setter maps null to "", so the getters return non-null
	// values unless a parcel carried a null.
	private String deviceName = "";
	private String displayName = "";
	private TransportType transportType = TransportType.UNKNOWN;
	private String serialNumber = "";
	private String hardwareRevision = "";
	private String softwareRevision = "";
	private String firmwareRevision = "";
	private String manufacturerName = "";
	private String modelNumber = "";
	private String systemId = "";
	private ArrayList<SpecializationStruct> specializations = new ArrayList<>();
	// serviceUuids and serviceParcelUuids are kept in step by addServiceUuid. Only the ParcelUuid
	// list is parcelled, so after unparcelling serviceUuids starts empty and is rebuilt on first
	// use.
	private final ArrayList<UUID> serviceUuids = new ArrayList<>();
	private ArrayList<ParcelUuid> serviceParcelUuids = new ArrayList<>();
	private long timestamp = 0;
	private boolean enabled = false;
	private PairingState pairingState = PairingState.UNKNOWN;
	// Null means no raw data. The setter stores its own copy of the array.
	private byte[] rawData = null;
	private BluetoothDevice device = null;

	public PhdInformation() {
	}

	public TransportType getTransportType() {
		return transportType;
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	// Rebuilds instances through the Parcel constructor, which must read fields in exactly the
	// order writeToParcel writes them.
	public static final Creator<PhdInformation> CREATOR = new Creator<PhdInformation>() {
        @Override
        public PhdInformation createFromParcel(Parcel in) {
            return new PhdInformation(in);
        }

        @Override
        public PhdInformation[] newArray(int size) {
            return new PhdInformation[size];
        }
    };

    /**
     * @param data {@link #getRawData()}
     * @return self
     */
    public PhdInformation setRawData(byte[] data) {
	    // Copies the array, so later changes to the caller's array do not change this object. Null
	    // clears the stored data.
	    if (data != null) {
            rawData = new byte[data.length];
            System.arraycopy(data, 0, rawData, 0, data.length);
        }
        else
            rawData = null;
		return this;
	}

	public PhdInformation setDeviceName(String deviceName) {
		this.deviceName = (deviceName == null) ? "" : deviceName;
		return this;
	}

	PhdInformation setDevice(BluetoothDevice device) {
		this.device = device;
		return this;
	}

	public PhdInformation setFirmwareRevision(String firmwareRevision) {
		this.firmwareRevision = (firmwareRevision == null) ? "" : firmwareRevision;
		return this;
	}

	public PhdInformation setHardwareRevision(String hardwareRevision) {
		this.hardwareRevision = (hardwareRevision == null) ? "" : hardwareRevision;
		return this;
	}

	public PhdInformation setPairingState(PhdInformation.PairingState pairingState) {
		this.pairingState = (pairingState == null) ? PairingState.UNKNOWN : pairingState;
		return this;
	}

	public PhdInformation setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	public PhdInformation setTimestamp(long timestamp) {
		// Negative values are clamped, e.g. -5 becomes 0, so the getter never returns a negative
		// value.
		this.timestamp = (timestamp < 0) ? 0 : timestamp;
		return this;
	}

	public PhdInformation setManufacturerName(String manufacturerName) {
		this.manufacturerName = (manufacturerName == null) ? "" : manufacturerName;
		return this;
	}

	public PhdInformation setModelNumber(String modelNumber) {
		this.modelNumber = (modelNumber == null) ? "" : modelNumber;
		return this;
	}

	public PhdInformation setDisplayName(String displayName) {
		this.displayName = (displayName == null) ? "" : displayName;
		return this;
	}

	public PhdInformation setSerialNumber(String serialNumber) {
		this.serialNumber = (serialNumber == null) ? "" : serialNumber;
		return this;
	}

	public PhdInformation setSoftwareRevision(String softwareRevision) {
		this.softwareRevision = (softwareRevision == null) ? "" : softwareRevision;
		return this;
	}

	public PhdInformation setSystemId(String systemId) {
		// Null or empty clears the system id to "" without validation.
		if (systemId == null || systemId.isEmpty())
			systemId = "";
		else {
			// A non-empty id must be exactly 16 characters, or IllegalArgumentException is thrown
			// and the old value is kept.
			if (systemId.length() != 16)
				throw new IllegalArgumentException("The HEX string must be of length 16");

			// The converted bytes are discarded; only the string is stored.
			HexUtils.hexToBytes(systemId);
		}
		this.systemId = systemId;
		return this;
	}

	public PhdInformation setTransportType(PhdInformation.TransportType transportType) {
		this.transportType = (transportType == null) ? TransportType.UNKNOWN : transportType;
		return this;
	}

	// Null is ignored. Both lists are appended together so their indexes match. Duplicates are
	// kept.
	public PhdInformation addServiceUuid(UUID serviceUuid) {
		if (serviceUuid != null) {
			serviceUuids.add(serviceUuid);
			serviceParcelUuids.add(new ParcelUuid(serviceUuid));
		}
		return this;
	}

	// The specialization must not be null. Entries with seconds <= 0 are silently dropped, and
	// entries already present by equals() are not added again.
	public PhdInformation addSpecialization(SpecializationStruct specialization) {
		if (specialization.getSeconds() <= 0)
			return this;
		if(!specializations.contains(specialization))
			this.specializations.add(specialization);
		return this;
	}

    @Override
    public int describeContents() {
        return 0;
    }

    public byte[] getRawData() { return rawData; }

	/**
	 The GAP "Device Name" value provided by the device.

	 @return Never null.
	 */
	public String getDeviceName() { return deviceName; }

	/**
	 The Bluetooth device.

	 @return May be null.
	 */
	public BluetoothDevice getDevice() { return device; }

	/**
	 Device Information's firmware revision.

	 @return Never null.
	 */
	public String getFirmwareRevision() { return firmwareRevision; }

	/**
	 Device Information's hardware revision.

	 @return Never null.
	 */
	public String getHardwareRevision() { return hardwareRevision; }

	/**
	 Pairing state.

	 @return Never null.
	 */
	public PhdInformation.PairingState getPairingState() { return pairingState; }

	/**
	 The timestamp.

	 @return Never negative.
	 */
	public long getTimestamp() { return timestamp; }

	/**
	 Device Information's manufacturer name.

	 @return Never null.
	 */
	public String getManufacturerName() { return manufacturerName; }

	/**
	 Device Information's model number.

	 @return Never null.
	 */
	public String getModelNumber() { return modelNumber; }

	/**
	 The device display name.

	 @return Never null.
	 */
	public String getDisplayName() { return displayName; }

	/**
	 Device Information's serial number.

	 @return Never null.
	 */
	public String getSerialNumber() { return serialNumber; }

	/**
	 Device Information's service UUIDs.

	 @return Never null.
	 */
	public ArrayList<UUID> getServiceUuids() {
		// Restores the UUID list after unparcelling, when only serviceParcelUuids was filled. This
		// runs at most once, because the list is non-empty afterwards.
		if (serviceUuids.isEmpty() && !serviceParcelUuids.isEmpty()) {
			for (ParcelUuid uuid : serviceParcelUuids)
				serviceUuids.add(uuid.getUuid());
		}

		return serviceUuids;
	}

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Field order here is the wire format and must match the Parcel constructor exactly.
        parcel.writeString(deviceName);
        parcel.writeString(displayName);
        parcel.writeString(serialNumber);
        parcel.writeString(hardwareRevision);
        parcel.writeString(softwareRevision);
        parcel.writeString(firmwareRevision);
        parcel.writeString(manufacturerName);
        parcel.writeString(modelNumber);
        parcel.writeString(systemId);
        parcel.writeTypedList(specializations);
        parcel.writeTypedList(serviceParcelUuids);
        parcel.writeLong(timestamp);
        // The boolean is sent as a byte: 1 for true, 0 for false.
        parcel.writeByte((byte) (enabled ? 1 : 0));
        // Parcel writes a null array as a marker, and createByteArray returns null for it, so a
        // null rawData survives the round trip.
        parcel.writeByteArray(rawData);
        parcel.writeParcelable(device, i);
        // Enums travel as ordinals, so reordering or inserting constants changes the meaning of
        // parcelled values. An ordinal outside the range makes the constructor throw
        // ArrayIndexOutOfBoundsException.
        parcel.writeInt(pairingState.ordinal());
        parcel.writeInt(transportType.ordinal());
    }

	/**
	 * The sensor's GATT-supported specialization types.
	 * @return Never null.
	 */
	public ArrayList<SpecializationStruct> getSpecializations() {
		return specializations;
	}

	/**
	 * The sensor's software revision.
	 *
	 * @return Never null.
	 */
	public String getSoftwareRevision() {
		return softwareRevision;
	}

	// Leaves serviceUuids empty; getServiceUuids fills it from serviceParcelUuids.
	protected PhdInformation(Parcel in) {
        deviceName = in.readString();
        displayName = in.readString();
        serialNumber = in.readString();
        hardwareRevision = in.readString();
        softwareRevision = in.readString();
        firmwareRevision = in.readString();
        manufacturerName = in.readString();
        modelNumber = in.readString();
        systemId = in.readString();
        specializations = in.createTypedArrayList(SpecializationStruct.CREATOR);
        serviceParcelUuids = in.createTypedArrayList(ParcelUuid.CREATOR);
        timestamp = in.readLong();
        enabled = in.readByte() != 0;
        rawData = in.createByteArray();
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        pairingState = PairingState.values()[in.readInt()];
        transportType = TransportType.values()[in.readInt()];
    }

	public String getSystemId() {
		return systemId;
	}
	
	/* BEGIN enums */

	/**
	 Represents if pairing is needed or not required.
	 */
	public enum PairingState {
		/**
		 * Ordinal 0 and the default. Constant order is part of the parcel format.
		 */
		UNKNOWN,
		/**
		 The device does not require additional pairing/bonding.
		 */
		UNPAIRABLE,
		/**
		 The device needs to be or has been paired/bonded with the Android OS.
		 */
		PAIRABLE
	}
	
	/**
	 The various different transport methods available on a discovered device.
	 */
	public enum TransportType 
	{

        /**
         * Ordinal 0 and the default. Constant order is part of the parcel format.
         */
        UNKNOWN,

		/**
		 The device can only be contacted using the HDP profile.
		 */
        HDP,
		
		/**
		 The device can only be contacted using the SPP profile.
		 */
        SPP,
		
		/**
		 The device can only be contacted using the BTLE profile.
		 */
		BTLE,
		
		/**
		 The device can only be contacted using the USB port.
		 */
		USB,

		/**
		 * The device uses a raw TCP socket to communicate
		 */
		TCP
	};
	/* END enums */
}
