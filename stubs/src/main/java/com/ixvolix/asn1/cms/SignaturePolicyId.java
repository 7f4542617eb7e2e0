/*
 * Stand-in replacement of the maker's SignaturePolicyId. It hands the work on to Bouncy Castle's
 * esf.SignaturePolicyId.
 */
package com.ixvolix.asn1.cms;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.esf.SigPolicyQualifiers;

import com.ixvolix.asn1.ASN1ObjectIdentifier;
import com.ixvolix.asn1.ASN1Type;

public class SignaturePolicyId extends ASN1Type {

    private final org.bouncycastle.asn1.esf.SignaturePolicyId id;

    public SignaturePolicyId(org.bouncycastle.asn1.esf.SignaturePolicyId id) {
        this.id = id;
    }

    public ASN1ObjectIdentifier getSigPolicyId() {
        return new ASN1ObjectIdentifier(id.getSigPolicyId().getId());
    }

    /** The qualifiers, or null when there are none. */
    public SigPolicyQualifierInfo[] getSigPolicyQualifiers() {
        SigPolicyQualifiers qualifiers = id.getSigPolicyQualifiers();
        if (qualifiers == null) {
            return null;
        }
        SigPolicyQualifierInfo[] result = new SigPolicyQualifierInfo[qualifiers.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new SigPolicyQualifierInfo(qualifiers.getInfoAt(i));
        }
        return result;
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        return id.toASN1Primitive();
    }
}
