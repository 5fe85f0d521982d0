/*
 * Parses an AVA frame and reads its first four payload bytes, little-endian, as an MderFloat in
 * FLOAT format.
 */
package com.valravik.intermediary;

public class FloatAvaStruct extends AvaStruct {
    MderFloat value;

    public FloatAvaStruct(byte[] bytes) {
        super(bytes);
        long m = readUint32(bytes, 6);
        value = new MderFloat(m, MderFloat.FloatFormat.FLOAT);
    }

    public MderFloat getFloatValue() {
        return value;
    }

}
