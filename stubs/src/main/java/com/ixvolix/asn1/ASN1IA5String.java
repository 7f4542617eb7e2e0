/*
 * Stand-in replacement of the maker's IA5String. It hands the work on to Bouncy Castle's
 * DERIA5String.
 */
package com.ixvolix.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERIA5String;

public class ASN1IA5String extends ASN1AbstractString {

    public ASN1IA5String() {
        super(null);
    }

    public ASN1IA5String(String value) {
        super(new DERIA5String(value));
    }

    ASN1IA5String(ASN1Primitive value) {
        super(value);
    }

    public Object getValue() {
        return getString();
    }

    @Override
    void set(ASN1Primitive p) {
        value = org.bouncycastle.asn1.ASN1IA5String.getInstance(p);
    }
}
