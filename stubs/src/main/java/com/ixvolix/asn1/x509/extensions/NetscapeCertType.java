/*
 * Stand-in replacement of the maker's NetscapeCertType extension. It reads the BIT STRING through
 * Bouncy Castle's ASN1BitString.
 */
package com.ixvolix.asn1.x509.extensions;

import org.bouncycastle.asn1.ASN1BitString;

public class NetscapeCertType {

    private final boolean[] bits;

    /** From the extension's value (the content of its OCTET STRING). */
    public NetscapeCertType(boolean critical, byte[] value) {
        bits = KeyUsage.bits(ASN1BitString.getInstance(value));
    }

    /** The named bits, bit 0 (SSL client) first, or null when none. */
    public boolean[] getBitString() {
        return bits;
    }
}
