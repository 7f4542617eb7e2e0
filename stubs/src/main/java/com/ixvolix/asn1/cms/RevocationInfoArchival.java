/*
 * Stand-in replacement of the maker's RevocationInfoArchival: Adobe's adbe-revocationInfoArchival
 * attribute value (1.2.840.113583.1.1.8), SEQUENCE { crl [0] EXPLICIT SEQUENCE OF CertificateList
 * OPTIONAL, ocsp [1] EXPLICIT SEQUENCE OF OCSPResponse OPTIONAL, otherRevInfo [2] EXPLICIT SEQUENCE
 * OF OtherRevInfo OPTIONAL }. It hands the encoding on to Bouncy Castle.
 */
package com.ixvolix.asn1.cms;

import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.CertificateList;

import com.ixvolix.asn1.ASN1Type;

public class RevocationInfoArchival extends ASN1Type {

    private final DERSequence value;

    /** From CRLs, DER OCSP responses and DER OtherRevInfo values; each may be null. */
    public RevocationInfoArchival(X509CRL[] crls, byte[][] ocspResponses, byte[][] otherRevInfo)
            throws CRLException, IOException {
        ASN1EncodableVector v = new ASN1EncodableVector();
        if (crls != null) {
            ASN1EncodableVector list = new ASN1EncodableVector();
            for (X509CRL crl : crls) {
                list.add(CertificateList.getInstance(crl.getEncoded()));
            }
            v.add(new DERTaggedObject(true, 0, new DERSequence(list)));
        }
        addAll(v, 1, ocspResponses);
        addAll(v, 2, otherRevInfo);
        value = new DERSequence(v);
    }

    private static void addAll(ASN1EncodableVector v, int tag, byte[][] items) throws IOException {
        if (items != null) {
            ASN1EncodableVector list = new ASN1EncodableVector();
            for (byte[] item : items) {
                list.add(ASN1Primitive.fromByteArray(item));
            }
            v.add(new DERTaggedObject(true, tag, new DERSequence(list)));
        }
    }

    public byte[] getEncoded() throws IOException {
        return value.getEncoded(ASN1Encoding.DER);
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        return value;
    }
}
