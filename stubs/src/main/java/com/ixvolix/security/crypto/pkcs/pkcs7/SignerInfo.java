/*
 * Stand-in replacement of the maker's class SignerInfo (a CMS SignerInfo). It holds a Bouncy Castle
 * cms.SignerInfo; the callers pass and receive the JDK's sun.security.x509 X500Name and AlgorithmId.
 */
package com.ixvolix.security.crypto.pkcs.pkcs7;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;

import com.ixvolix.security.crypto.pkcs.pkcs9.PKCS9Attributes;

import sun.security.util.DerValue;
import sun.security.x509.AlgorithmId;
import sun.security.x509.X500Name;

public class SignerInfo {

    private final org.bouncycastle.asn1.cms.SignerInfo info;

    /**
     * A SignerInfo around a signature made elsewhere over authenticatedAttributes.getDerEncoding().
     * unauthenticatedAttributes may be null or empty.
     */
    public SignerInfo(X500Name issuerName, BigInteger serial, AlgorithmId digestAlgorithmId,
            PKCS9Attributes authenticatedAttributes, AlgorithmId digestEncryptionAlgorithmId,
            byte[] encryptedDigest, PKCS9Attributes unauthenticatedAttributes) throws IOException {
        ASN1Set unauth = (unauthenticatedAttributes == null) ? null
                : (ASN1Set) unauthenticatedAttributes.toASN1Primitive();
        info = new org.bouncycastle.asn1.cms.SignerInfo(
                new SignerIdentifier(new IssuerAndSerialNumber(
                        org.bouncycastle.asn1.x500.X500Name.getInstance(issuerName.getEncoded()), serial)),
                AlgorithmIdentifier.getInstance(digestAlgorithmId.encode()),
                (authenticatedAttributes == null) ? null : (ASN1Set) authenticatedAttributes.toASN1Primitive(),
                AlgorithmIdentifier.getInstance(digestEncryptionAlgorithmId.encode()),
                new DEROctetString(encryptedDigest),
                (unauth == null || unauth.size() == 0) ? null : unauth);
    }

    /** A parsed signer (used by the tsp stand-in). */
    public SignerInfo(SignerInformation signer) {
        info = signer.toASN1Structure();
    }

    SignerInfo(org.bouncycastle.asn1.cms.SignerInfo info) {
        this.info = info;
    }

    org.bouncycastle.asn1.cms.SignerInfo toASN1() {
        return info;
    }

    SignerId getSignerId() {
        SignerIdentifier sid = info.getSID();
        if (sid.isTagged()) {
            return new SignerId(ASN1OctetString.getInstance(sid.getId()).getOctets());
        }
        IssuerAndSerialNumber iasn = IssuerAndSerialNumber.getInstance(sid.getId());
        return new SignerId(iasn.getName(), iasn.getSerialNumber().getValue());
    }

    /** @return the signer's certificate among those of the PKCS7, or null */
    public X509Certificate getCertificate(PKCS7 block) throws IOException {
        SignerId sid = getSignerId();
        for (X509Certificate cert : block.getCertificates()) {
            try {
                if (sid.match(new JcaX509CertificateHolder(cert))) {
                    return cert;
                }
            } catch (java.security.cert.CertificateEncodingException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
        return null;
    }

    /** @return the signer's certificate followed by its issuers found in the PKCS7 */
    public ArrayList<X509Certificate> getCertificateChain(PKCS7 block) throws IOException {
        X509Certificate cert = getCertificate(block);
        if (cert == null) {
            return null;
        }
        ArrayList<X509Certificate> chain = new ArrayList<>();
        chain.add(cert);
        X509Certificate[] certs = block.getCertificates();
        while (!cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal())) {
            X509Certificate issuer = null;
            for (X509Certificate c : certs) {
                if (c.getSubjectX500Principal().equals(cert.getIssuerX500Principal()) && !chain.contains(c)) {
                    issuer = c;
                    break;
                }
            }
            if (issuer == null) {
                break;
            }
            chain.add(issuer);
            cert = issuer;
        }
        return chain;
    }

    public AlgorithmId getDigestAlgorithmId() throws IOException {
        return AlgorithmId.parse(new DerValue(info.getDigestAlgorithm().getEncoded()));
    }

    public AlgorithmId getDigestEncryptionAlgorithmId() throws IOException {
        return AlgorithmId.parse(new DerValue(info.getDigestEncryptionAlgorithm().getEncoded()));
    }

    /** @return the issuer of the signer's certificate (null when the signer is named by key identifier) */
    public X500Name getIssuerName() throws IOException {
        if (info.getSID().isTagged()) {
            return null;
        }
        return new X500Name(IssuerAndSerialNumber.getInstance(info.getSID().getId()).getName().getEncoded());
    }

    public PKCS9Attributes getAuthenticatedAttributes() {
        return (info.getAuthenticatedAttributes() == null) ? null : new PKCS9Attributes(info.getAuthenticatedAttributes());
    }

    public PKCS9Attributes getUnauthenticatedAttributes() {
        return (info.getUnauthenticatedAttributes() == null) ? null : new PKCS9Attributes(info.getUnauthenticatedAttributes());
    }
}
