/*
 * Little-endian int reads, plus bit and hex splits of single values.
 */
package com.evralix.util;

public class DataUtil {

    /**
     * Four bytes, low byte first.
     */
    public static int byte2IntLowBefore(byte[] bytes, int offset) {
        // The bytes 01 02 00 80 give 0x80000201, which is negative.
        return (bytes[offset] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8
                | (bytes[offset + 2] & 0xFF) << 16 | (bytes[offset + 3] & 0xFF) << 24;
    }

    /**
     * Entry i is bit i of the value, 0 or 1.
     */
    public static byte[] int2Bit(int value) {
        byte[] bits = new byte[32];
        for (int i = 0; i < bits.length; i++) {
            // For 5, entries 0 and 2 are 1; a negative value has entry 31 set.
            bits[i] = (byte) ((value >> i) & 1);
        }
        return bits;
    }

    public static byte[] getBit(byte value) {
        byte[] bits = new byte[8];
        // The first eight entries match the byte's own bits even when it is negative.
        System.arraycopy(int2Bit(value), 0, bits, 0, bits.length);
        return bits;
    }

    public static String byte2Hex(byte value) {
        // The mask prints (byte) 0xAF as AF.
        return String.format("%02X", value & 0xFF);
    }
}
