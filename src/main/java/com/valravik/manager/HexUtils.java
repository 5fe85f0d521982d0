package com.valravik.manager;

import android.util.Log;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Utility class to make generating Raw hex strings easier and more efficient.
 *
 */
public class HexUtils {
	
    // for LOGCATs    
    private final static String TAG = "com.valravik.manager.u";	
	
    /**
     * Indexed by a nibble value from 0 to 15, giving uppercase digits.
     */
    private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    /**
     * Public and mutable. Both 0x1029 and 0x1068 map to DeviceTypeIds.TYPE_1029.
     */
    public static final HashMap<Integer, Integer> CODE_MAP = new HashMap<Integer, Integer>();
    
	static{
        CODE_MAP.put(0x1007, DeviceTypeIds.TYPE_1007);
        CODE_MAP.put(0x1029, DeviceTypeIds.TYPE_1029);
        CODE_MAP.put(0x1068, DeviceTypeIds.TYPE_1029);
        CODE_MAP.put(0x1011, DeviceTypeIds.TYPE_1011);
        CODE_MAP.put(0x1004, DeviceTypeIds.TYPE_1004);
        CODE_MAP.put(0x102a, DeviceTypeIds.TYPE_102A);
        CODE_MAP.put(0x1008, DeviceTypeIds.TYPE_1008);
        CODE_MAP.put(0x100f, DeviceTypeIds.TYPE_100F);
        CODE_MAP.put(0x1048, DeviceTypeIds.TYPE_1048);
        CODE_MAP.put(0x1014, DeviceTypeIds.TYPE_1014);
        CODE_MAP.put(0x1015, DeviceTypeIds.TYPE_1015);
        CODE_MAP.put(0x100d, DeviceTypeIds.TYPE_100D);
        CODE_MAP.put(0x1006, DeviceTypeIds.TYPE_1006);
        CODE_MAP.put(0x1012, DeviceTypeIds.TYPE_1012);
        CODE_MAP.put(0x1013, DeviceTypeIds.TYPE_1013);
        CODE_MAP.put(0x1018, DeviceTypeIds.TYPE_1018);
        CODE_MAP.put(0x101d, DeviceTypeIds.TYPE_101D);
	}

    /**
     * Similar to toString of Java types. Default is Upper case A-F, with no leading 0x, and no spaces between bytes to remove overhead
     *
     * @param bytes
     * @param separator optional separator
     * @return The built String Hex object. The empty string is returned for bad values
     */
    public static String toHexString(final byte[] bytes, final String separator) {
        // Null gives ""; otherwise every byte is converted.
        if(bytes != null){
            return toHexStringWithSeparator(bytes, separator, bytes.length);
        }
        return "";
    }

    /**
     * Similar to toString of Java types. Default is Upper case A-F, with no leading 0x, and no spaces
     * It is up to the calling code to determine whether or not to apply a separator, and if so which one
     *
     * @param bytes
     * @param separator optional separator
     * @return The built String Hex object. The empty string is returned for bad values
     */
    public static String toHexStringWithSeparator(final byte[] bytes, final String separator, int maxSize) {
        // maxSize caps how many bytes are converted, e.g. maxSize 2 on a 4-byte array gives 4 hex
        // digits.
        if(bytes == null || bytes.length == 0 || maxSize == 0){
            return "";
        }
        int size = Math.min(maxSize, bytes.length);
        boolean sepOn = separator != null && !separator.isEmpty();
        // Room is left for a separator after every byte. The last slot is never written and is cut
        // off below, e.g. {0x01, 0xAB, 0xFF} with ":" fills 8 of 9 chars, giving "01:AB:FF".
        char[] hexBytes = new char[sepOn ? size * (2 + separator.length()): size * 2];
        for(int i = 0, charPos = 0; i < size; i++){
            // Masking avoids sign extension: byte -1 becomes 255, written "FF".
            int v = bytes[i] & 0xFF;
            int hi = v >>> 4;
            int lo = v & 0x0F;
            hexBytes[charPos++] = HEX_CHARS[hi];
            hexBytes[charPos++] = HEX_CHARS[lo];

            if(sepOn){ // separator between bytes only
                if (i < size - 1){
                    for (int j = 0; j < separator.length(); j++) {
                        hexBytes[charPos++] = separator.charAt(j);
                    }
                }
            }
        }
        String output = new String(hexBytes);
        return sepOn ? output.substring(0, output.length() - separator.length()) : output;
    }

    /**
     *
     * Writes a Java Calendar object (date/time) as a byte array.
     * Optionally adds the day of the week and the fractions of a second.
     *
     * @param time
     * @param isFastTimestamp
     * @return
     */
    static byte[] encodeDateTime(Calendar time, boolean isFastTimestamp) {
        byte[] timestamp=null;
        if(isFastTimestamp){
            // 10 bytes with the fast layout, 7 otherwise.
            timestamp = new byte[10]; // Includes day/fraction elements
        }else{
            timestamp = new byte[7]; // Date and time only
        }
        // The year is little-endian, e.g. 0x1234 is stored as 0x34, 0x12.
        timestamp[0] = (byte) (time.get(Calendar.YEAR) & 0xFF);//LSB of year
        timestamp[1] = (byte) ((time.get(Calendar.YEAR) >> 8) & 0xFF);//MSB of year
        timestamp[2] = (byte) (time.get(Calendar.MONTH) + 1);    // Domain is 1=January. Months are 0=January.
        timestamp[3] =(byte) time.get(Calendar.DAY_OF_MONTH);
        timestamp[4] = (byte)time.get(Calendar.HOUR_OF_DAY);
        timestamp[5] = (byte)time.get(Calendar.MINUTE);
        timestamp[6] = (byte)time.get(Calendar.SECOND);
        if(isFastTimestamp) {
            // e.g. Sunday (1) gives ((1 + 5) % 7) + 1 = 7, and Monday (2) gives 1.
            timestamp[7] = (byte)(((time.get(Calendar.DAY_OF_WEEK) + 5) % 7) + 1);      // Domain is 1=Monday.  Days are 1=Sunday.
            // Rounded to the nearest 1/256 s and capped at 255, e.g. 500 ms gives (128000 + 500) / 1000 = 128.
            timestamp[8] = (byte)Math.min(255, (time.get(Calendar.MILLISECOND) * 256 + 500) / 1000);  // fractions of a second in 1/256 units
            // Always 0.
            timestamp[9] = 0;
        }
        return timestamp;
    }

    /**
     * Parses the Bluetooth MAC address to an EUI address. If input is not a MAC address, empty String is returned
     * <center>01:23:45:67:89:AB --> 012345FFFF6789AB</center>
     *
     * @param bluetoothAddress old-style formatted bluetooth address
     * @return
     */
    public static String toEuiFromMac(String bluetoothAddress) {
        // A null address throws NullPointerException.
        if (bluetoothAddress.length() == 17) {      //Chars matter: 6 hex octet pairs and 5 separators
            try{
                // The result is discarded; the call only checks that the remaining 12 chars are
                // hex. An address with other separators, e.g. dashes, is still 17 chars long and
                // fails here.
                hexToBytes(bluetoothAddress.replace(":", ""));
            }catch(IllegalArgumentException e){
                Log.e(TAG, "Bad Bluetooth address "+bluetoothAddress+" provided: Not Hex");
                return "";
            }

            String[] addresses = bluetoothAddress.split(":");
            if(addresses.length == 6) {
                // e.g. 01:23:45:67:89:AB gives 012345FFFF6789AB. Letter case is kept from the
                // input.
                return addresses[0]+addresses[1]+addresses[2]+"FFFF"+ addresses[3]+addresses[4]+addresses[5];
            }else{
                Log.e(TAG, "Bad Bluetooth address "+bluetoothAddress+" provided: Not proper use of colons");
            }
        }else{
            Log.e(TAG, "Bad Bluetooth address "+bluetoothAddress+" provided: bad length");
        }
        return "";
    }

    /**
     * Take an even length hex string and convert into a byte array.
     *
     * @param hexString      Hex string to convert
     * @return  The byte array or exception
     */
    public static byte[] hexToBytes(String hexString) {
        if (hexString == null || hexString.isEmpty() || (hexString.length() & 0x01) != 0) {
            throw new IllegalArgumentException("The input string was null, empty, or not of even length");
        }

        final int len = hexString.length();
        byte[] data = new byte[len >> 1];
        for (int i = 0; i < len; i += 2) {
            // High nibble
            int nibble0 = Character.digit(hexString.charAt(i), 16);
            // Low nibble (peeking ahead)
            int nibble1 = Character.digit(hexString.charAt(i+1), 16);
            if (nibble0 < 0) {
                throw new IllegalArgumentException("The character " + hexString.charAt(i) + " at position " + i + " is not valid HEX");
            } else if (nibble1 < 0) {
                throw new IllegalArgumentException("The character " + hexString.charAt(i+1) + " at position " + (i+1) + " is not valid HEX");
            } else {
                // e.g. "A5" gives 0xA5, stored as byte -91.
                data[i >> 1] = (byte) ((nibble0 << 4) + nibble1);
            }
        }
        return data;
    }
    
    /**
     * Reverse the provided array
     *
     * @param bytes
     * @return a new byte array in reversed order, or the input itself if it is null or shorter than 2
     */
    public static byte[] reverseBytes (byte[] bytes) {

        // Null input and arrays shorter than 2 come back as the same reference, not a copy.
        if(bytes != null && bytes.length > 1){
            int size = bytes.length;
            byte[] output = new byte[size];
            for(byte b : bytes){
                output[--size] = b;
            }
            return output;
        }
        return bytes;
    }
}
