/*
 * Stand-in replacement of the maker's Misc (plain JDK code).
 */
package com.ixvolix.util;

public class Misc {

    /** Reverses the array in place (CryptoAPI gives signatures little-endian). */
    public static void arrayReverse(byte[] a) {
        for (int i = 0, j = a.length - 1; i < j; i++, j--) {
            byte t = a[i];
            a[i] = a[j];
            a[j] = t;
        }
    }
}
