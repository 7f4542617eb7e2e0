/*
 * Stand-in replacement of the maker's abstract ASN.1 string. It hands the value on to Bouncy
 * Castle's ASN1String.
 */
package com.ixvolix.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;

public abstract class ASN1AbstractString extends ASN1Type {

    ASN1Primitive value;

    ASN1AbstractString(ASN1Primitive value) {
        this.value = value;
    }

    public String getString() {
        return value == null ? null : ((ASN1String) value).getString();
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        return value;
    }

    @Override
    public String toString() {
        return getString();
    }
}
