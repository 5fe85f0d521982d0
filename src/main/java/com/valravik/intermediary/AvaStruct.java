/*
 * Parses a frame made of a 4-byte little-endian code, a 2-byte length and that many payload bytes,
 * and keeps copies of the frame and the payload.
 */
package com.valravik.intermediary;

public class AvaStruct {

    int length;
    byte[] frame;
    long code;
    byte[] payload;

    public AvaStruct(byte[] bytes) {
        if ((bytes == null) || (bytes.length < 6))
            throw new IllegalArgumentException("Not enough bytes to be an AVA struct");

        // 16-bit little-endian payload length after the 4-byte code
        length = (bytes[4] & 0xff) + ((bytes[5] & 0xff) << 8);
        // The length must match exactly, so trailing bytes are rejected: bytes[4]=4 and bytes[5]=0
        // require a 10-byte array.
        if (length + 6 != bytes.length)
            throw new IllegalArgumentException("Inconsistent lengths. Acutal " + bytes.length + " Expected: " + (length + 6));

        frame = new byte[length + 6];
        System.arraycopy(bytes, 0, frame, 0, frame.length);
        code = readUint32(bytes, 0);
        payload = new byte[length];
        System.arraycopy(bytes, 6, payload, 0, payload.length);
    }

    // Reads an unsigned 32-bit little-endian value
    static long readUint32(byte[] data, int offset) {
        long value = 0;
        for (int i = 0; i < 4; i++)
            value = (value << 8) + (data[offset + 3 - i] & 0xff);
        return value;
    }

    public long getCode() {
        return code;
    }

}
