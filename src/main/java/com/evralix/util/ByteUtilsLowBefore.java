/*
 * Reads one signed 16-bit value from two array bytes.
 */
package com.evralix.util;

/**
 * Byte conversions with the low byte first (little-endian).
 */
public class ByteUtilsLowBefore {

    public static short byte2short(byte[] bytes, int offset) {
        // The bytes FB FF give -5; offset + 1 must lie inside the array.
        return (short) ((bytes[offset] & 0xFF) | (bytes[offset + 1] << 8));
    }
}
