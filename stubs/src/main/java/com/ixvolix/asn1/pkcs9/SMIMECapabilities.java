/*
 * Stand-in replacement of the maker's SMIMECapabilities. It hands the work on to Bouncy Castle's
 * smime.SMIMECapabilities.
 */
package com.ixvolix.asn1.pkcs9;

import java.util.Vector;

public class SMIMECapabilities {

    private final Vector capabilities;

    /** From the DER SMIMECapabilities (the extension's or attribute's value). */
    public SMIMECapabilities(byte[] der) {
        capabilities = org.bouncycastle.asn1.smime.SMIMECapabilities.getInstance(
                org.bouncycastle.asn1.ASN1Sequence.getInstance(der)).getCapabilities(null);
    }

    public int size() {
        return capabilities.size();
    }

    public SMIMECapability get(int index) {
        return new SMIMECapability((org.bouncycastle.asn1.smime.SMIMECapability) capabilities.get(index));
    }
}
