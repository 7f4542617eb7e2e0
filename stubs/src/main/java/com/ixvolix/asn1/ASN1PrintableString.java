/*
 * Stand-in replacement of the maker's PrintableString. It hands the work on to Bouncy Castle's
 * ASN1PrintableString.
 */
package com.ixvolix.asn1;

import org.bouncycastle.asn1.ASN1Primitive;

public class ASN1PrintableString extends ASN1AbstractString {

    ASN1PrintableString(ASN1Primitive value) {
        super(value);
    }

    /** The value as a String. */
    public Object getValue() {
        return getString();
    }
}
