/*
 * Stand-in replacement of the maker's INTEGER. It hands the work on to Bouncy Castle's
 * ASN1Integer.
 */
package com.ixvolix.asn1;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Primitive;

public class ASN1Integer extends ASN1Type {

    private final org.bouncycastle.asn1.ASN1Integer value;

    /** An unsigned big-endian magnitude, e.g. one half of a raw DSA signature. */
    public ASN1Integer(byte[] magnitude) {
        this.value = new org.bouncycastle.asn1.ASN1Integer(new BigInteger(1, magnitude));
    }

    ASN1Integer(org.bouncycastle.asn1.ASN1Integer value) {
        this.value = value;
    }

    public BigInteger getBigInteger() {
        return value.getValue();
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        return value;
    }

    @Override
    public String toString() {
        return value.getValue().toString();
    }
}
