/*
 * Stand-in replacement of the maker's PKCS#9 friendlyName attribute (1.2.840.113549.1.9.20). It
 * hands the work on to Bouncy Castle's pkcs.Attribute with a DERBMPString value.
 */
package com.ixvolix.asn1.pkcs12;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

import com.ixvolix.asn1.ASN1Type;

public class FriendlyName extends ASN1Type {

    private final Attribute attribute;

    public FriendlyName(String name) {
        attribute = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName, new DERSet(new DERBMPString(name)));
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        return attribute.toASN1Primitive();
    }
}
