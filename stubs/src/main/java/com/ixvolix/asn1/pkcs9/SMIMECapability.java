/*
 * Stand-in replacement of the maker's SMIMECapability. It hands the work on to Bouncy Castle's
 * smime.SMIMECapability.
 */
package com.ixvolix.asn1.pkcs9;

import com.ixvolix.asn1.ASN1ObjectIdentifier;
import com.ixvolix.asn1.ASN1OpenType;

public class SMIMECapability {

    private final org.bouncycastle.asn1.smime.SMIMECapability capability;

    SMIMECapability(org.bouncycastle.asn1.smime.SMIMECapability capability) {
        this.capability = capability;
    }

    public ASN1ObjectIdentifier getCapabilityID() {
        return new ASN1ObjectIdentifier(capability.getCapabilityID().getId());
    }

    /** The parameters, or null when absent. */
    public Object getParameters() {
        return capability.getParameters() == null ? null : new ASN1OpenType(capability.getParameters());
    }
}
