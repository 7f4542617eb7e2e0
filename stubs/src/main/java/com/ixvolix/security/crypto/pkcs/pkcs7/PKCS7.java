/*
 * Stand-in replacement of the maker's class PKCS7 (a CMS SignedData). It builds the structure from
 * Bouncy Castle cms.SignedData / cms.SignerInfo, parses with BC's CMSSignedData and verifies with
 * SignerInformation.verify (BC's JCA verifier, i.e. the JCA providers, "AMB"
 * first where it is installed). Certificates and CRLs come out of the JDK's X.509 factory.
 */
package com.ixvolix.security.crypto.pkcs.pkcs7;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.CMSSignatureAlgorithmNameGenerator;
import org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.SignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.operator.OperatorCreationException;

import sun.security.x509.AlgorithmId;

public class PKCS7 {

    private final SignedData signedData;
    private final X509Certificate[] certificates;
    private final X509CRL[] crls;

    /** Parses a DER/BER ContentInfo holding a SignedData. */
    public PKCS7(byte[] encoded) throws IOException {
        try {
            signedData = SignedData.getInstance(new CMSSignedData(encoded).toASN1Structure().getContent());
            certificates = toCertificates(signedData.getCertificates());
            crls = toCRLs(signedData.getCRLs());
        } catch (CMSException | CertificateException | CRLException | RuntimeException e) {
            throw new IOException("not a PKCS #7 SignedData: " + e.getMessage(), e);
        }
    }

    public PKCS7(AlgorithmId[] digestAlgorithmIds, ContentInfo contentInfo, X509Certificate[] certificates,
            SignerInfo[] signerInfos) throws IOException {
        this(digestAlgorithmIds, contentInfo, certificates, signerInfos, null);
    }

    /** Note the order: the CRLs (or null) come last. */
    public PKCS7(AlgorithmId[] digestAlgorithmIds, ContentInfo contentInfo, X509Certificate[] certificates,
            SignerInfo[] signerInfos, X509CRL[] crls) throws IOException {
        ASN1EncodableVector digests = new ASN1EncodableVector();
        for (AlgorithmId id : digestAlgorithmIds) {
            digests.add(AlgorithmIdentifier.getInstance(id.encode()));
        }
        ASN1EncodableVector certs = new ASN1EncodableVector();
        try {
            for (X509Certificate cert : (certificates == null) ? new X509Certificate[0] : certificates) {
                certs.add(ASN1Primitive.fromByteArray(cert.getEncoded()));
            }
        } catch (java.security.cert.CertificateEncodingException e) {
            throw new IOException(e.getMessage(), e);
        }
        ASN1EncodableVector crlVector = new ASN1EncodableVector();
        try {
            for (X509CRL crl : (crls == null) ? new X509CRL[0] : crls) {
                if (crl != null) {
                    crlVector.add(ASN1Primitive.fromByteArray(crl.getEncoded()));
                }
            }
        } catch (CRLException e) {
            throw new IOException(e.getMessage(), e);
        }
        ASN1EncodableVector signers = new ASN1EncodableVector();
        for (SignerInfo signer : signerInfos) {
            signers.add(signer.toASN1());
        }
        signedData = new SignedData(new DLSet(digests), contentInfo.toASN1(),
                (certs.size() == 0) ? null : new DLSet(certs),
                (crlVector.size() == 0) ? null : new DLSet(crlVector), new DLSet(signers));
        try {
            this.certificates = toCertificates(signedData.getCertificates());
            this.crls = toCRLs(signedData.getCRLs());
        } catch (CertificateException | CRLException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private static X509Certificate[] toCertificates(ASN1Set set) throws IOException, CertificateException {
        List<X509Certificate> out = new ArrayList<>();
        if (set != null) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (ASN1Encodable e : set.toArray()) {
                if (e.toASN1Primitive() instanceof org.bouncycastle.asn1.ASN1Sequence) {
                    out.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(e.toASN1Primitive().getEncoded())));
                }
            }
        }
        return out.toArray(new X509Certificate[0]);
    }

    private static X509CRL[] toCRLs(ASN1Set set) throws IOException, CertificateException, CRLException {
        if (set == null) {
            return null;
        }
        List<X509CRL> out = new ArrayList<>();
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        for (ASN1Encodable e : set.toArray()) {
            if (e.toASN1Primitive() instanceof org.bouncycastle.asn1.ASN1Sequence) {
                out.add((X509CRL) cf.generateCRL(new ByteArrayInputStream(e.toASN1Primitive().getEncoded())));
            }
        }
        return out.toArray(new X509CRL[0]);
    }

    /** Writes the ContentInfo (signedData) holding this SignedData. */
    public void encodeSignedData(OutputStream out) throws IOException {
        out.write(new org.bouncycastle.asn1.cms.ContentInfo(CMSObjectIdentifiers.signedData, signedData)
                .getEncoded(ASN1Encoding.DL));
    }

    public SignerInfo[] getSignerInfos() {
        ASN1Set set = signedData.getSignerInfos();
        SignerInfo[] out = new SignerInfo[set.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = new SignerInfo(org.bouncycastle.asn1.cms.SignerInfo.getInstance(set.getObjectAt(i)));
        }
        return out;
    }

    X509Certificate[] getCertificates() {
        return certificates.clone();
    }

    /** @return the CRLs carried in the SignedData, or null when there are none */
    public X509CRL[] getCRLs() {
        return (crls == null) ? null : crls.clone();
    }

    ContentInfo getContentInfo() {
        return new ContentInfo(signedData.getEncapContentInfo());
    }

    int getVersion() {
        return signedData.getVersion().intValueExact();
    }

    /**
     * Verifies one signer over data (null: the embedded content).
     *
     * @return the signer when the signature and the message digest are good, null otherwise
     */
    public SignerInfo verify(SignerInfo info, byte[] data) throws NoSuchAlgorithmException, SignatureException {
        try {
            X509Certificate cert = info.getCertificate(this);
            if (cert == null) {
                return null;
            }
            return signerInformation(info, data).verify(verifier(cert)) ? info : null;
        } catch (CMSSignerDigestMismatchException e) {
            return null;
        } catch (OperatorCreationException e) {
            throw new NoSuchAlgorithmException(e.getMessage(), e);
        } catch (CMSException | IOException e) {
            throw new SignatureException(e.getMessage(), e);
        }
    }

    /**
     * BC's verifier, told the Ukrainian signatures (OIDs 1.2.804.2.1.1.1.1.3.*, e.g. DSTU 4145 with
     * GOST 34.311), which BC's CMS name tables lack: they are asked of the providers by their OID.
     * Also used by the TimeStampToken stand-in.
     */
    public static SignerInformationVerifier verifier(X509Certificate cert) throws OperatorCreationException {
        CMSSignatureAlgorithmNameGenerator names = new DefaultCMSSignatureAlgorithmNameGenerator();
        SignatureAlgorithmIdentifierFinder finder = new DefaultSignatureAlgorithmIdentifierFinder();
        return new SignerInformationVerifier(
                (digest, encryption) -> encryption.getAlgorithm().getId().startsWith(UA_SIGNATURES)
                        ? encryption.getAlgorithm().getId() : names.getSignatureName(digest, encryption),
                name -> name.startsWith(UA_SIGNATURES) ? new AlgorithmIdentifier(new ASN1ObjectIdentifier(name)) : finder.find(name),
                new JcaContentVerifierProviderBuilder().build(cert), new JcaDigestCalculatorProviderBuilder().build());
    }

    private static final String UA_SIGNATURES = "1.2.804.2.1.1.1.1.3.";

    /**
     * Verifies every signer over data (null: the embedded content).
     *
     * @throws SignatureException when a signature does not verify
     */
    public SignerInfo[] verify(byte[] data) throws NoSuchAlgorithmException, SignatureException {
        SignerInfo[] signers = getSignerInfos();
        if (signers.length == 0) {
            throw new SignatureException("no signers");
        }
        for (SignerInfo signer : signers) {
            if (verify(signer, data) == null) {
                throw new SignatureException("signature does not verify");
            }
        }
        return signers;
    }

    private SignerInformation signerInformation(SignerInfo info, byte[] data) throws CMSException, SignatureException {
        byte[] content = (data != null) ? data : getContentInfo().getData();
        if (content == null) {
            throw new SignatureException("detached signature: the signed data is missing");
        }
        CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(content),
                new org.bouncycastle.asn1.cms.ContentInfo(CMSObjectIdentifiers.signedData, signedData));
        for (SignerInformation signer : cms.getSignerInfos().getSigners()) {
            if (signer.toASN1Structure().equals(info.toASN1())) {
                return signer;
            }
        }
        throw new SignatureException("the signer is not part of this SignedData");
    }
}
