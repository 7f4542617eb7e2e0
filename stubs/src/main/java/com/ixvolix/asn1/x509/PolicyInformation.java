/*
 * Stand-in replacement of the maker's PolicyInformation. It hands the work on to the JDK's
 * sun.security.x509.PolicyInformation, which has the same shape.
 */
package com.ixvolix.asn1.x509;

import java.io.IOException;
import java.security.cert.PolicyQualifierInfo;
import java.util.Set;

import sun.security.util.DerValue;
import sun.security.x509.CertificatePolicyId;

public class PolicyInformation {

    private final sun.security.x509.PolicyInformation info;

    public PolicyInformation(DerValue value) throws IOException {
        info = new sun.security.x509.PolicyInformation(value);
    }

    /** The policy id; getIdentifier().toString() is the dotted OID. */
    public CertificatePolicyId getPolicyIdentifier() {
        return info.getPolicyIdentifier();
    }

    public Set<PolicyQualifierInfo> getPolicyQualifiers() {
        return info.getPolicyQualifiers();
    }
}
