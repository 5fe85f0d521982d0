package com.valravik.manager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A class that parses an advertisement packet from an array of bytes into usable characteristics
 *
 */
class AdvertisementParser {
	/**
	 * Each has* flag is set only when the matching field was actually parsed.
	 */
	boolean hasFlags = false;
	boolean has16BitUuids = false;
	boolean has32BitUuids = false;
	boolean has128BitUuids = false;
	boolean hasShortName = false;
	boolean hasCompleteName = false;
	@SuppressWarnings("unused")
	boolean unusedFlagG = false;
	@SuppressWarnings("unused")
	boolean unusedFlagH = false;
	@SuppressWarnings("unused")
	boolean unusedFlagI = false;
	@SuppressWarnings("unused")
	boolean unusedFlagJ = false;
	@SuppressWarnings("unused")
	boolean unusedFlagK = false;
	@SuppressWarnings("unused")
	boolean unusedFlagL = false;
	@SuppressWarnings("unused")
	boolean unusedFlagM = false;
	@SuppressWarnings("unused")
	boolean unusedFlagN = false;
	@SuppressWarnings("unused")
	boolean unusedFlagO = false;
	boolean hasServiceData = false;

	@SuppressWarnings("unused")
	boolean unusedFlagQ = false;
	@SuppressWarnings("unused")
	boolean unusedFlagR = false;
	@SuppressWarnings("unused")
	boolean unusedFlagS = false;
	@SuppressWarnings("unused")
	boolean unusedFlagT = false;
	@SuppressWarnings("unused")
	boolean unusedFlagU = false;
	@SuppressWarnings("unused")
	boolean unusedFlagV = false;
	@SuppressWarnings("unused")
	boolean unusedFlagW = false;
	@SuppressWarnings("unused")
	boolean unusedFlagX = false;
	@SuppressWarnings("unused")
	boolean unusedFlagY = false;
	@SuppressWarnings("unused")
	boolean unusedFlagZ = false;
	@SuppressWarnings("unused")
	boolean unusedFlagA = false;
	@SuppressWarnings("unused")
	boolean unusedFlagB = false;
	@SuppressWarnings("unused")
	boolean unusedFlagC = false;
	@SuppressWarnings("unused")
	boolean unusedFlagD = false;
	@SuppressWarnings("unused")
	boolean unusedFlagE = false;
	@SuppressWarnings("unused")
	boolean unusedFlagF = false;
	@SuppressWarnings("unused")
	boolean unusedFlagGUpper = false;
	@SuppressWarnings("unused")
	boolean unusedFlagHUpper = false;
	@SuppressWarnings("unused")
	boolean unusedFlagIUpper = false;
	@SuppressWarnings("unused")
	boolean unusedFlagJUpper = false;
	@SuppressWarnings("unused")
	boolean unusedFlagKUpper = false;
	@SuppressWarnings("unused")
	boolean unusedFlagLUpper = false;
	@SuppressWarnings("unused")
	boolean unusedFlagMUpper = false;
	@SuppressWarnings("unused")
	boolean unusedFlagNUpper = false;

	boolean hasManufacturerData = false;
	byte flags;
	List<UUID> uuids16 = new ArrayList<>();
	List<UUID> uuids32 = new ArrayList<>();
	List<UUID> uuids128 = new ArrayList<>();
	byte[] shortNameBytes;
	String shortName;
	byte[] completeNameBytes;
	String completeName;
	byte[] serviceDataBytes;
	byte[] manufacturerDataBytes;
	int companyId;
	String manufacturerDataHex;

	AdvertisementParser(byte[] scanRecord) {
		parseRecord(scanRecord);
	}

	/**
	 * Each AD structure is [length][type][length-1 data bytes]. Records of 0 or 1 bytes are
	 * ignored.
	 */
	private void parseRecord(byte[] scanRecord) {
		if (scanRecord == null || scanRecord.length <= 1) {
			return;
		}

		// These locals shadow the fields. The fields receive only the trimmed payloads after the
		// loop.
		byte[] manufacturerDataBytes = null;
		byte[] serviceData = null;

		int i = 0;
		int endRecord = 0;
		while (i < scanRecord.length - 2) {
			// the first byte is always the length of the advertising data. If it is zero, stop parsing.
			// also and additional catch when i + length > the scan record (broken advertisement is obviously broken.
			int length = scanRecord[i] & Byte.MAX_VALUE * 2 + 1;
			// For a 31-byte record, a structure starting at index 20 is parsed only if its length
			// is below 11.
			if (length == 0 || length + i >= scanRecord.length) {
				break;
			}
			i++;

			// The second byte in each packet is the type of information divided up. See the
			// AD types in Bluetooth assigned numbers document and Appendix 1 of Core Specification Supplement

			byte type = scanRecord[i++];
			byte[] bytes;
			switch (type) {
			// The guard below holds whenever length is above 1. Only the first flags byte is kept.
			case 0x01:
				//Flags
				if (i < i + length - 1) {
					flags = scanRecord[i];
					hasFlags = true;
				}
				i++;
				break;

			case 0x02: // fallthrough
			case 0x03:
				// List of 16-bit Service UUIDs
				endRecord = i + length - 1;
				// endRecord is the exclusive end of this structure's data.
				bytes = new byte[2];
				while (i + 2 <= endRecord) {
					// UUIDs arrive little-endian; swapping gives hex order, e.g. on-air 0x0D 0x18
					// becomes "180D".
					bytes[0] = scanRecord[i + 1];
					bytes[1] = scanRecord[i];
					uuids16.add(toUuid(bytes));
					has16BitUuids = true;
					i += 2;
				}
				// Trailing bytes too short for a whole UUID are skipped.
				i = endRecord;
				break;

			case 0x04: // fallthrough
			case 0x05:
				// List of 32-bit Service UUIDS
				endRecord = i + length - 1;
				bytes = new byte[4];
				while (i + 4 <= endRecord) {
					bytes[0] = scanRecord[i + 3];
					bytes[1] = scanRecord[i + 2];
					bytes[2] = scanRecord[i + 1];
					bytes[3] = scanRecord[i];
					uuids32.add(toUuid(bytes));
					has32BitUuids = true;
					i += 4;
				}
				i = endRecord;
				break;

			case 0x06: // fallthrough
			case 0x07:
				// List of 128-bit Service Class UUIDs
				endRecord = i + length - 1;
				bytes = new byte[16];
				while (i + 16 <= endRecord) {
					int ibytes = i + 15;
					// Reverses the 16 bytes: bytes[0] takes scanRecord[i + 15].
					while (ibytes >= i) {
						bytes[i + 15 - ibytes] = scanRecord[ibytes];
						ibytes--;
					}
					uuids128.add(toUuid(bytes));
					has128BitUuids = true;
					i += 16;
				}
				i = endRecord;
				break;

			case 0x08:
				// Shortened Local Name
				endRecord = i + length - 1;
				// Exactly length-1 bytes are copied. A later structure of the same type replaces
				// the earlier one, whereas the UUID lists accumulate.
				shortNameBytes = new byte[length - 1];
				int counter = 0;
				while (i < endRecord) {
					shortNameBytes[counter] = scanRecord[i];
					i++;
					counter++;
				}
				break;

			case 0x09:
				// Complete Local name
				endRecord = i + length - 1;
				completeNameBytes = new byte[length - 1];
				counter = 0;
				while (i < endRecord) {
					completeNameBytes[counter] = scanRecord[i];
					i++;
					counter++;
				}
				break;

			case 0x16:
				// Service Data
				endRecord = i + length - 1;
				serviceData = new byte[length - 1];
				counter = 0;
				while (i < endRecord) {
					serviceData[counter] = scanRecord[i];
					i++;
					counter++;
				}
				break;

			case (byte) 0xFF:
				// Manufacturer specific data
				endRecord = i + length - 1;
				manufacturerDataBytes = new byte[length - 1];
				counter = 0;
				while (i < endRecord) {
					manufacturerDataBytes[counter] = scanRecord[i];
					i++;
					counter++;
				}
				break;

			default:
				// any other AD type is skipped
				i += length - 1;
				break;
			}
		}

		if (shortNameBytes != null && shortNameBytes.length > 0) {
			this.shortName = new String(shortNameBytes, StandardCharsets.UTF_8);
			hasShortName = true;
		}

		if (completeNameBytes != null && completeNameBytes.length > 0) {
			this.completeName = new String(completeNameBytes, StandardCharsets.UTF_8);
			hasCompleteName = true;
		}

		// The first two bytes, the 16-bit service UUID, are dropped. Service data of 2 bytes or
		// fewer is ignored.
		if (serviceData != null && serviceData.length > 2) {
			hasServiceData = true;
			serviceDataBytes = new byte[serviceData.length - 2];
			System.arraycopy(serviceData, 2, serviceDataBytes, 0, serviceData.length - 2);
		}

		if (manufacturerDataBytes != null && manufacturerDataBytes.length > 1) {
			// The company ID is little-endian: bytes 0x70 0x01 give 0x0170 = 368.
			companyId = (manufacturerDataBytes[0] & 0xFF) + ((manufacturerDataBytes[1] << 8) & 0xFF00);
			// Exactly two bytes of data give an empty payload.
			this.manufacturerDataBytes = new byte[manufacturerDataBytes.length - 2];
			System.arraycopy(manufacturerDataBytes, 2, this.manufacturerDataBytes, 0, this.manufacturerDataBytes.length);
			manufacturerDataHex = HexUtils.toHexString(this.manufacturerDataBytes, "");
			hasManufacturerData = true;
		}
	}

	/**
	 * Turn a byte array into a UUID
	 *
	 * @param bytes
	 *            input bytes
	 * @return UUID from the passed in bytes
	 */
	private static UUID toUuid(byte[] bytes) {
		// A null input gives null.
		if (bytes == null) {
			return null;
		}

		String val = HexUtils.toHexString(bytes, "");
		// Only 16-byte values (32 hex digits) get dashes, in 8-4-4-4-12 groups. Shorter values are
		// passed on undashed.
		if (val.length() == 32) {
			val = val.substring(0, 20) + "-" + val.substring(20);
			val = val.substring(0, 16) + "-" + val.substring(16);
			val = val.substring(0, 12) + "-" + val.substring(12);
			val = val.substring(0, 8) + "-" + val.substring(8);
		}
		return UuidUtils.parseUuid(val);
	}

	/**
	 * Get manufacturer data hex string
	 * @return manufacturer data hex string
	 */
	String getManufacturerDataHex() {
		return manufacturerDataHex;
	}

	/**
	 * Get company Id
	 * @return company Id
	 */
	int getCompanyId() {
		return companyId;
	}
}
