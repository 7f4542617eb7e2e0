/*
 * Stand-in replacement of the maker's CRL entry ReasonCode extension. It hands the work on to
 * Bouncy Castle's x509.CRLReason.
 */
package com.ixvolix.asn1.x509.extensions;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.CRLReason;

public class ReasonCode {

    private final int code;

    /** From X509CRLEntry.getExtensionValue("2.5.29.21"): the OCTET STRING holding the ENUMERATED. */
    public ReasonCode(byte[] extensionValue) {
        code = CRLReason.getInstance(ASN1OctetString.getInstance(extensionValue).getOctets()).getValue().intValue();
    }

    public int getCode() {
        return code;
    }
}
