/*
 * Stand-in replacement of the maker's CharUtils: one byte per char, the inverse of
 * ByteUtils.toCharArray (plain JDK code).
 */
package com.ixvolix.util;

public class CharUtils {

    public static byte[] toByteArray(char[] c) {
        byte[] b = new byte[c.length];
        for (int i = 0; i < c.length; i++) {
            b[i] = (byte) c[i];
        }
        return b;
    }
}
