package app.ble.translate;

public class PacketChecker {

    /**
     * Each section is a length byte, then a type byte counted in that length, so index += length
     * lands on the next length byte. Returns the index just past the first type byte equal to 255.
     */
    private static int findEndMarker(byte[] data) {
        int index = 0;
        // Iterate over the length-prefixed sections
        while (index < data.length) {
            // Get the section length; the type byte follows it
            int length = data[index++] & 0xFF;
            if (index >= data.length) {
                break;
            }

            if ((data[index] & 0xFF) == 255) {
                // Return the index just past the type byte
                return index + 1;
            }
            // Skip to the next section
            index += length;
        }

        // Return -1 if the end marker is not found
        return -1;
    }

    public static boolean isValidPacket(byte[] data) {
        // True only when byte 2 is 'M' and the bytes 02 01 follow the end-marker type byte.
        // Scanning starts at byte 0, not after the 'M'.
        if (data.length > 2 && data[2] == 0x4D) {  // 0x4D is "M" in ASCII
            int endIndex = findEndMarker(data);
            if (endIndex == -1) {
                return false;
            }
            // The section data must start with 02 01
            return data.length > endIndex + 1 && data[2] == 0x4D && data[endIndex] == (byte) 0x02 && data[endIndex + 1] == (byte) 0x01;
        }
        return false;
    }
}
