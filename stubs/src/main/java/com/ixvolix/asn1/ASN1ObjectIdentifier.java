/*
 * Stand-in replacement of the maker's OBJECT IDENTIFIER. It hands the work on to Bouncy Castle's
 * ASN1ObjectIdentifier; toString() is the dotted form, equality is by value.
 */
package com.ixvolix.asn1;

import org.bouncycastle.asn1.ASN1Primitive;

public class ASN1ObjectIdentifier extends ASN1Type {

    private final org.bouncycastle.asn1.ASN1ObjectIdentifier oid;

    public ASN1ObjectIdentifier(String dotted) {
        this.oid = new org.bouncycastle.asn1.ASN1ObjectIdentifier(dotted);
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        return oid;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ASN1ObjectIdentifier && oid.equals(((ASN1ObjectIdentifier) o).oid);
    }

    @Override
    public int hashCode() {
        return oid.hashCode();
    }

    @Override
    public String toString() {
        return oid.getId();
    }
}
