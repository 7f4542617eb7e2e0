/*
 * Stand-in replacement of the maker's class PKCS9Attributes: a SET OF PKCS #9 / CMS attributes. It
 * is encoded as a Bouncy Castle DERSet of cms.Attribute, the form that is signed and embedded in a
 * SignerInfo. Null entries are left out.
 */
package com.ixvolix.security.crypto.pkcs.pkcs9;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.tsp.TSPException;

import com.ixvolix.asn1.pkcs9.PKCS9Attribute;
import com.ixvolix.security.crypto.tsp.TimeStampToken;

public class PKCS9Attributes implements ASN1Encodable {

    private final ASN1Set set;

    public PKCS9Attributes(PKCS9Attribute[] attributes) {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (PKCS9Attribute attribute : attributes) {
            if (attribute != null) {
                v.add(attribute);
            }
        }
        set = new DERSet(v);
    }

    /** The attributes of a parsed SignerInfo (used by the pkcs7 stand-ins). */
    public PKCS9Attributes(ASN1Set set) {
        this.set = set;
    }

    /** @return the DER SET OF (tag 0x31) */
    public byte[] getDerEncoding() throws IOException {
        return set.getEncoded(ASN1Encoding.DER);
    }

    public byte[] getEncoded() throws IOException {
        return getDerEncoding();
    }

    /** Time-stamp token values come back as TimeStampToken, the others as PKCS9Attribute decodes them. */
    public PKCS9Attribute[] getAttributes() throws IOException {
        PKCS9Attribute[] out = new PKCS9Attribute[set.size()];
        for (int i = 0; i < out.length; i++) {
            Attribute a = Attribute.getInstance(set.getObjectAt(i));
            ASN1Encodable value = a.getAttrValues().size() > 0 ? a.getAttrValues().getObjectAt(0) : null;
            String oid = a.getAttrType().getId();
            if (value != null && (a.getAttrType().equals(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken)
                    || a.getAttrType().equals(PKCSObjectIdentifiers.id_aa_ets_contentTimestamp)
                    || a.getAttrType().equals(PKCSObjectIdentifiers.id_aa_ets_escTimeStamp))) {
                try {
                    out[i] = new PKCS9Attribute(oid, new TimeStampToken(value.toASN1Primitive().getEncoded()));
                } catch (TSPException | CMSException e) {
                    throw new IOException("bad time-stamp token in attribute " + oid + ": " + e.getMessage(), e);
                }
            } else {
                out[i] = new PKCS9Attribute(oid, value);
            }
        }
        return out;
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        return set;
    }
}
