/*
 * Stand-in replacement of the maker's OCTET STRING. It hands the work on to Bouncy Castle's
 * ASN1OctetString / DEROctetString.
 */
package com.ixvolix.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;

public class ASN1OctetString extends ASN1Type {

    private byte[] octets;

    /** An empty value, to be filled by ASN1Tools.derDecode. */
    public ASN1OctetString() {
    }

    public ASN1OctetString(byte[] octets) {
        this.octets = octets;
    }

    /** The content octets, or null when nothing was decoded. */
    public byte[] getByteArray() {
        return octets;
    }

    @Override
    void set(ASN1Primitive p) {
        octets = org.bouncycastle.asn1.ASN1OctetString.getInstance(p).getOctets();
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        return new DEROctetString(octets == null ? new byte[0] : octets);
    }
}
