/*
 * Converts between byte arrays, big-endian integers and hex text for the IoT modules. It joins
 * arrays either in one step with concat or piece by piece with ByteBuilder.
 */
package com.ralvivan.iot.support.util;

import java.io.ByteArrayOutputStream;

/** Byte helpers of the IoT modules; multi-byte values are big-endian. */
public final class ByteUtils {
    private ByteUtils() {
    }

    /** "AA 0F 00": upper case, one space between bytes; "" for null. */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i != 0) {
                sb.append(' ');
            }
            // "& 0xFF" turns a negative byte such as -86 into 170, so %02X prints AA rather than a
            // sign-extended value.
            sb.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return sb.toString();
    }

    /** The n low bytes of value, e.g. (259, 2) gives 01 03. */
    public static byte[] toIntBytes(int value, int n) {
        byte[] bytes = new byte[n];
        // Fills from the last byte backwards, shifting 8 bits each time. Bits beyond n bytes are
        // dropped, so (259, 1) gives 03.
        for (int i = n - 1; i >= 0; i--) {
            bytes[i] = (byte) value;
            value >>= 8;
        }
        return bytes;
    }

    /** The unsigned value of the bytes, e.g. FF FE gives 65534. */
    public static int toInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            // Each byte shifts the earlier ones up 8 bits. With more than four bytes, only the
            // last four remain in the int.
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    public static long bytesToUInt32(byte[] bytes) {
        // The mask reads the int as unsigned, so FF FF FF FF gives 4294967295 instead of -1.
        return toInt(bytes) & 0xFFFFFFFFL;
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] bytes = new byte[a.length + b.length];
        System.arraycopy(a, 0, bytes, 0, a.length);
        System.arraycopy(b, 0, bytes, a.length, b.length);
        return bytes;
    }

    public static ByteBuilder newBuilder() {
        return new ByteBuilder();
    }

    /** A byte array that grows as pieces are appended. */
    public static final class ByteBuilder {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        public ByteBuilder append(byte[] bytes) {
            // ByteArrayOutputStream.write works in memory and declares no IOException, so append
            // needs no throws clause.
            out.write(bytes, 0, bytes.length);
            return this;
        }

        public byte[] toBytes() {
            return out.toByteArray();
        }
    }
}
