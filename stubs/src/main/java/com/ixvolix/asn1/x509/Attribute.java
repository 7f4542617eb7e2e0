/*
 * Stand-in replacement of the maker's X.501 Attribute (the element of SubjectDirectoryAttributes).
 * It hands the work on to Bouncy Castle's x509.Attribute.
 */
package com.ixvolix.asn1.x509;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;

import com.ixvolix.asn1.ASN1ObjectIdentifier;
import com.ixvolix.asn1.ASN1Set;
import com.ixvolix.asn1.ASN1Type;

public class Attribute extends ASN1Type {

    private final org.bouncycastle.asn1.x509.Attribute attribute;

    /** Built from a decoded element (ASN1SequenceOf). */
    public Attribute(ASN1Encodable value) {
        attribute = org.bouncycastle.asn1.x509.Attribute.getInstance(value);
    }

    public ASN1ObjectIdentifier getOID() {
        return new ASN1ObjectIdentifier(attribute.getAttrType().getId());
    }

    public ASN1Set getValues() {
        return new ASN1Set(attribute.getAttrValues());
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        return attribute.toASN1Primitive();
    }
}
