/*
 * Turns Android Bluetooth connection-state and status integers into readable text for logs and
 * messages. Both methods are static and depend only on their argument. Values they don't recognise
 * fall back to a generic string and never raise an error.
 */
package com.valravik.manager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

public class GattMessages {
	public static String describeConnectionState(int state) {
		// Switch expression over the four BluetoothProfile states. Any other integer gives
		// "unknown state".
		return switch (state) {
			case BluetoothProfile.STATE_CONNECTED -> "Connected";
			case BluetoothProfile.STATE_CONNECTING -> "Connecting";
			case BluetoothProfile.STATE_DISCONNECTING -> "Disconnecting";
			case BluetoothProfile.STATE_DISCONNECTED -> "Disconnected";
			default -> "unknown state";
		};
	}

	public static String describeGattStatus(int status) {
		// Case labels mix named BluetoothGatt constants with raw integer literals. Java requires
		// every label to be a distinct constant, so adding a literal that equals one of the named
		// constants will not compile.
		switch (status) {

			case BluetoothGatt.GATT_SUCCESS:
				return "Gatt Success (0)";
			case BluetoothGatt.GATT_FAILURE:
				return "Gatt failure (257)";
			case BluetoothGatt.GATT_READ_NOT_PERMITTED:
				return "Gatt read not permitted (2)";
			case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
				return "Gatt write not permitted (3)";
			case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
				return "Gatt insufficient authentication (5)";
			case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
				return "Gatt request not supported (6)";
			case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
				return "Gatt insufficient encryption (15)";
			case BluetoothGatt.GATT_INVALID_OFFSET:
				return "Gatt invalid offset (7)";
			case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
				return "Gatt invalid attribute length (13)";
			case BluetoothGatt.GATT_CONNECTION_CONGESTED:
				return "Gatt congested (0x8F, 143)";

			// Raw codes with no BluetoothGatt constant used here. Each returned text spells the
			// code in hex, and for most codes in decimal as well, so logs can be matched against
			// either form.
			case 0x82:
				return "Gatt wrong state (0x82, 130 )";
			case 0x83:
				return "Gatt database full (0x83, 131)";
			case 0x84:
				return "Gatt busy (0x84, 132)";
			case 0x85:
				return "Gatt error [Thanks Android for the most useless error message!] (0x85, 133)";
			case 0x87:
				return "Gatt illegal parameter (0x87)";

			case 0x8D:
				return "Gatt encrypted no MITM (0x8D, 141)";


			// Lower-range codes share this switch with the 0x80-and-above codes. Each integer
			// therefore maps to exactly one string, whichever layer produced it.
			case 0x11:
				return "Gatt insufficient Resources (0x11)";
			case 0x08:
				return "Gatt insufficient authorization ( 0x08)";
			case 0x04:
				return "Gatt invalid PDU ( 0x04)";
			case 0x0a:
				return "Gatt not found ( 0x0A)";
			case 0x0b:
				return "Gatt attribute is not long ( 0x0B)";
			case 0x01:
				return "Gatt invalid handle ( 0x01)";
			case 0x0c:
				return "Gatt insufficent key size ( 0x0C)";
			case 0x0e:
				return "Gatt error unlikely [What does that mean??] ( 0x0E)";
			case 0x09:
				return "Gatt preparation queue full ( 0x09)";
			case 0x10:
				return "Gatt unsupported Group type ( 0x10)";

			case 0x80:
				return "Insufficient Resources, no Gatt Resources (0x80, 128)";
			case 0x81:
				return "Gatt internal error (0x81, 129)";
			case 0x88:
				return "Gatt pending (0x88, 136)";
			case 0x86:
				return "Gatt command started (0x86, 134)";


			// These values sit in the same int space as the GATT codes above. A status that
			// happens to equal one of them gets this text even when it comes from a different
			// source.
			case 0x16:
				return "Invalid HCI command (0x16)";
			case 0x18:
				return "Pairing not allowed (0x18)";
			case 0x3D:
				return "Connection Terminated due to MIC (Message Integrity Check) Failure (0x3D)";
			case 0x13:
				return "User on remote device terminated connection (0x13)";

			case 0x89:
				return "Gatt authentication failure (0x89, 137)";

			case 0xFF:
				return "Attribute value out of range (0xFF, 255)";
			case 0xFE:
				return "Procedure Already in progress (0xFE, 254)";

			case 0x8E:
				return "Gatt not encrypted (0x8E, 142)";
			case 0x8A:
				return "Gatt more [what is this mean?] (0x8A, 138)";
			case 0xFD:
				return "Client Characteristic Configuration Descriptor Improperly Configured (0xFD, 253)";
			case 0x8B:
				return "Gatt invalid configuration (0x8B, 139)";
			case 0x8C:
				return "Gatt service started (0x8C, 140)";
			default:
				// The fallback prints the status in decimal, so 0x99 gives "Unknown code (153)".
				return "Unknown code (" + status + ")";
		}
	}
}
