/*
 * Stand-in replacement of the maker's SemanticsInformation. It hands the work on to Bouncy
 * Castle's x509.qualified.SemanticsInformation.
 */
package com.ixvolix.asn1.x509.qualified;

import org.bouncycastle.asn1.ASN1Primitive;

import com.ixvolix.asn1.ASN1ObjectIdentifier;
import com.ixvolix.asn1.ASN1Type;
import com.ixvolix.asn1.x509.GeneralName;

/**
 * Forwards to a wrapped Bouncy Castle SemanticsInformation, converting its identifier and names
 * into this program's types; absent parts give null.
 */
public class SemanticsInformation extends ASN1Type {

    private final org.bouncycastle.asn1.x509.qualified.SemanticsInformation info;

    SemanticsInformation(org.bouncycastle.asn1.x509.qualified.SemanticsInformation info) {
        this.info = info;
    }

    public ASN1ObjectIdentifier getSemanticsIdentifier() {
        return info.getSemanticsIdentifier() == null ? null : new ASN1ObjectIdentifier(info.getSemanticsIdentifier().getId());
    }

    public GeneralName[] getNameRegistrationAuthorities() {
        org.bouncycastle.asn1.x509.GeneralName[] names = info.getNameRegistrationAuthorities();
        if (names == null) {
            return null;
        }
        GeneralName[] result = new GeneralName[names.length];
        for (int i = 0; i < names.length; i++) {
            result[i] = new GeneralName(names[i]);
        }
        return result;
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        return info.toASN1Primitive();
    }
}
