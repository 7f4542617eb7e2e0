/*
 * Stand-in replacement of the maker's AuthorityKeyIdentifier extension. It hands the work on to
 * Bouncy Castle's x509.AuthorityKeyIdentifier.
 */
package com.ixvolix.asn1.x509.extensions;

import java.math.BigInteger;

import org.bouncycastle.asn1.x509.GeneralNames;

public class AuthorityKeyIdentifier {

    private final org.bouncycastle.asn1.x509.AuthorityKeyIdentifier id;

    /** From the extension's value (the content of its OCTET STRING). */
    public AuthorityKeyIdentifier(boolean critical, byte[] value) {
        id = org.bouncycastle.asn1.x509.AuthorityKeyIdentifier.getInstance(value);
    }

    public byte[] getKeyIdentifier() {
        return id.getKeyIdentifier();
    }

    public GeneralNames getCertIssuer() {
        return id.getAuthorityCertIssuer();
    }

    public BigInteger getCertSerialNumber() {
        return id.getAuthorityCertSerialNumber();
    }
}
