/*
 * Stand-in replacement of the maker's VisibleString. It hands the work on to Bouncy Castle's
 * ASN1VisibleString.
 */
package com.ixvolix.asn1;

import org.bouncycastle.asn1.ASN1Primitive;

public class ASN1VisibleString extends ASN1AbstractString {

    public ASN1VisibleString() {
        super(null);
    }

    ASN1VisibleString(ASN1Primitive value) {
        super(value);
    }

    @Override
    void set(ASN1Primitive p) {
        value = org.bouncycastle.asn1.ASN1VisibleString.getInstance(p);
    }
}
