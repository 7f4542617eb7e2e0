/*
 * Stand-in replacement of the maker's Hex. It hands the work on to Bouncy Castle's
 * util.encoders.Hex (lower-case digits; decode throws on bad input).
 */
package com.ixvolix.util;

public class Hex {

    public static byte[] decode(String text) {
        return org.bouncycastle.util.encoders.Hex.decode(text);
    }

    public static String encode(byte[] data) {
        return org.bouncycastle.util.encoders.Hex.toHexString(data);
    }

    /** The display form: two digits per byte, separated by spaces ("0a 1b 2c"). */
    public static String encodeWithSpace(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            sb.append(i == 0 ? "" : " ").append(org.bouncycastle.util.encoders.Hex.toHexString(data, i, 1));
        }
        return sb.toString();
    }
}
