/*
 * Stand-in replacement of the maker's PolicyConstraints extension. It hands the work on to Bouncy
 * Castle's x509.PolicyConstraints.
 */
package com.ixvolix.asn1.x509.extensions;

import java.math.BigInteger;

public class PolicyConstraints {

    private final org.bouncycastle.asn1.x509.PolicyConstraints constraints;

    /** From the extension's value (the content of its OCTET STRING). */
    public PolicyConstraints(boolean critical, byte[] value) {
        constraints = org.bouncycastle.asn1.x509.PolicyConstraints.getInstance(value);
    }

    /** SkipCerts of requireExplicitPolicy, or null when absent. */
    public BigInteger getRequireExplicitPolicy() {
        return constraints.getRequireExplicitPolicyMapping();
    }

    /** SkipCerts of inhibitPolicyMapping, or null when absent. */
    public BigInteger getInhibitPolicyMapping() {
        return constraints.getInhibitPolicyMapping();
    }
}
