/*
 * Stand-in replacement of the maker's DistributionPoint (element of CRLDistributionPoints and
 * FreshestCRL). It hands the work on to Bouncy Castle's x509.DistributionPoint.
 */
package com.ixvolix.asn1.x509.extensions;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

import com.ixvolix.asn1.ASN1Type;

public class DistributionPoint extends ASN1Type {

    private final org.bouncycastle.asn1.x509.DistributionPoint point;

    /** Built from a decoded element (ASN1SequenceOf). */
    public DistributionPoint(ASN1Encodable value) {
        point = org.bouncycastle.asn1.x509.DistributionPoint.getInstance(value);
    }

    /** The URIs of the fullName, or null when there are none. */
    public String[] getDPURLs() {
        DistributionPointName dpn = point.getDistributionPoint();
        if (dpn == null || dpn.getType() != DistributionPointName.FULL_NAME) {
            return null;
        }
        List<String> urls = new ArrayList<>();
        for (GeneralName name : GeneralNames.getInstance(dpn.getName()).getNames()) {
            if (name.getTagNo() == GeneralName.uniformResourceIdentifier) {
                urls.add(ASN1IA5String.getInstance(name.getName()).getString());
            }
        }
        return urls.isEmpty() ? null : urls.toArray(new String[0]);
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        return point.toASN1Primitive();
    }
}
