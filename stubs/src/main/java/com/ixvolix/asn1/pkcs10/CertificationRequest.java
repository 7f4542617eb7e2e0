/*
 * Stand-in replacement of the maker's PKCS#10 request builder. It hands the structures on to
 * Bouncy Castle's pkcs.CertificationRequestInfo and pkcs.CertificationRequest; the signature is
 * made outside (by the CSP) and set afterwards.
 */
package com.ixvolix.asn1.pkcs10;

import java.io.IOException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import com.ixvolix.asn1.pkcs12.FriendlyName;
import com.ixvolix.asn1.x501.Name;
import com.ixvolix.asn1.x509.AlgorithmIdentifier;
import com.ixvolix.asn1.x509.X509Extension;

public class CertificationRequest {

    private final X500Name subject;
    private final SubjectPublicKeyInfo publicKeyInfo;
    private final List<ASN1Encodable> attributes = new ArrayList<>();
    private final ASN1EncodableVector extensions = new ASN1EncodableVector();
    private byte[] signature;
    private org.bouncycastle.asn1.x509.AlgorithmIdentifier signatureAlgorithm;

    public CertificationRequest(PublicKey publicKey, Name subject) {
        this.subject = X500Name.getInstance(subject.toASN1Primitive());
        this.publicKeyInfo = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());
    }

    public void addAttribute(FriendlyName attribute) {
        attributes.add(attribute.toASN1Primitive());
    }

    public void addExtensionRequest(X509Extension extension) {
        extensions.add(extension.toASN1Primitive());
    }

    /** The DER CertificationRequestInfo: the bytes to be signed. */
    public byte[] getTBS() throws IOException {
        return info().getEncoded(ASN1Encoding.DER);
    }

    public void setSignature(byte[] signature, AlgorithmIdentifier algorithm) {
        this.signature = signature;
        this.signatureAlgorithm = org.bouncycastle.asn1.x509.AlgorithmIdentifier.getInstance(algorithm.toASN1Primitive());
    }

    public byte[] getEncoded() throws IOException {
        return new org.bouncycastle.asn1.pkcs.CertificationRequest(info(), signatureAlgorithm,
                new DERBitString(signature)).getEncoded(ASN1Encoding.DER);
    }

    private CertificationRequestInfo info() {
        ASN1EncodableVector all = new ASN1EncodableVector();
        for (ASN1Encodable attribute : attributes) {
            all.add(attribute);
        }
        if (extensions.size() > 0) {
            all.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
                    new DERSet(new DERSequence(extensions))));
        }
        return new CertificationRequestInfo(subject, publicKeyInfo, new DERSet(all));
    }
}
