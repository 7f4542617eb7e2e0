/*
 * Stand-in replacement of the maker's ByteUtils: byte helpers for the token object layout
 * (little-endian 2-byte lengths, one byte per char), handing comparison on to java.util.Arrays.
 */
package com.ixvolix.util;

import java.util.Arrays;

public class ByteUtils {

    /** Two bytes, low byte first, as a short. */
    public static short byteToShort(byte[] b) {
        return (short) ((b[0] & 0xff) | (b[1] & 0xff) << 8);
    }

    /** A short as two bytes, low byte first. */
    public static byte[] shortToByte(short s) {
        return new byte[] {(byte) s, (byte) (s >> 8)};
    }

    /** One char per byte (0..255). */
    public static char[] toCharArray(byte[] b) {
        char[] c = new char[b.length];
        for (int i = 0; i < b.length; i++) {
            c[i] = (char) (b[i] & 0xff);
        }
        return c;
    }

    /** Null-safe array equality. */
    public static boolean equals(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }
}
