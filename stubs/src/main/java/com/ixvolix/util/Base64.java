/*
 * Stand-in replacement of the maker's Base64. It hands the work on to Bouncy Castle's
 * util.encoders.Base64 (skips whitespace and line breaks, throws on other bad characters).
 */
package com.ixvolix.util;

public class Base64 {

    public static byte[] decode(String text) {
        return org.bouncycastle.util.encoders.Base64.decode(text);
    }

    public static String encodeBytes(byte[] data) {
        return org.bouncycastle.util.encoders.Base64.toBase64String(data);
    }
}
