/*
 * Parses an AVA frame and keeps its first four payload bytes as an unsigned little-endian value.
 */
package com.valravik.intermediary;

public class LongAvaStruct extends AvaStruct {
    long value;

    public LongAvaStruct(byte[] bytes) {
        super(bytes);
        value = readUint32(bytes, 6);
    }

    public long getValue() {
        return value;
    }

}
