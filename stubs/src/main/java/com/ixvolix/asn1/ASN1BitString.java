/*
 * Stand-in replacement of the maker's BIT STRING. It hands the work on to Bouncy Castle's
 * DERBitString.
 */
package com.ixvolix.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;

public class ASN1BitString extends ASN1Type {

    private final org.bouncycastle.asn1.ASN1BitString bits;

    /** A bit string from bits, e.g. a certificate's unique id; null gives an empty one. */
    public ASN1BitString(boolean[] bits) {
        int n = bits == null ? 0 : bits.length;
        byte[] bytes = new byte[(n + 7) / 8];
        for (int i = 0; i < n; i++) {
            if (bits[i]) {
                bytes[i / 8] |= (byte) (0x80 >> (i % 8));
            }
        }
        this.bits = new DERBitString(bytes, (8 - n % 8) % 8);
    }

    public ASN1BitString(byte[] bytes, int padBits) {
        this.bits = new DERBitString(bytes, padBits);
    }

    ASN1BitString(org.bouncycastle.asn1.ASN1BitString bits) {
        this.bits = bits;
    }

    /** True when no bit is set. */
    public boolean isZero() {
        for (byte b : bits.getBytes()) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    public byte[] getBytes() {
        return bits.getBytes();
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        return bits.toASN1Primitive();
    }
}
