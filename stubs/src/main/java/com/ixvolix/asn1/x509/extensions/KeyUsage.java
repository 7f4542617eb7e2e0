/*
 * Stand-in replacement of the maker's KeyUsage. It reads the named bits of a BIT STRING through
 * Bouncy Castle's ASN1BitString.
 */
package com.ixvolix.asn1.x509.extensions;

import com.ixvolix.asn1.ASN1BitString;

public class KeyUsage {

    private final boolean[] bits;

    public KeyUsage(ASN1BitString bitString) {
        bits = bits(org.bouncycastle.asn1.ASN1BitString.getInstance(bitString.toASN1Primitive()));
    }

    /** The named bits, bit 0 first; null when the string has no bits (no restriction). */
    public boolean[] getBits() {
        return bits;
    }

    static boolean[] bits(org.bouncycastle.asn1.ASN1BitString bitString) {
        byte[] bytes = bitString.getBytes();
        int n = bytes.length * 8 - bitString.getPadBits();
        if (n <= 0) {
            return null;
        }
        boolean[] bits = new boolean[n];
        for (int i = 0; i < n; i++) {
            bits[i] = (bytes[i / 8] & (0x80 >> (i % 8))) != 0;
        }
        return bits;
    }
}
