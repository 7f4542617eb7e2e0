/*
 * Stand-in replacement of the maker's PdfPKCS7 (a modified iText). It builds and reads the CMS
 * SignedData of a PDF signature with Bouncy Castle: signatures and digests go through the JCA
 * (the "AMB" provider for DSTU 4145 and GOST 34.311), the RFC 3161 time stamp is fetched by
 * OpenPDF's TSAClientBouncyCastle, the CRLs travel as Adobe's revocationInfoArchival signed
 * attribute, and names, certificate checks and subject fields come from OpenPDF's PdfPKCS7.
 */
package com.ixvolix.api.pdf.text.pdf;

import com.ixvolix.asn1.cms.RevocationInfoArchival;
import com.ixvolix.security.crypto.blockciphers.GOST28147Cipher;
import com.ixvolix.security.crypto.digests.GOST34311Digest;
import com.ixvolix.security.crypto.dstu4145.DSTU4145PublicKey;
import com.ixvolix.security.crypto.params.ParametersWithSBox;
import com.ixvolix.security.crypto.tsp.TimeStampToken;
import com.lowagie.text.pdf.TSAClientBouncyCastle;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Proxy;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

public class PdfPKCS7 {

    private static final String GOST34311_OID = "1.2.804.2.1.1.1.1.2.1";
    private static final String DSTU4145_OID = "1.2.804.2.1.1.1.1.3.1.1";
    private static final ASN1ObjectIdentifier REVOCATION_INFO_ARCHIVAL = new ASN1ObjectIdentifier("1.2.840.113583.1.1.8");

    private String digestOid;
    private String encryptionOid;
    private Certificate[] certs;
    private X509Certificate signCert;
    private Signature sig;
    private byte[] signatureValue;
    private MessageDigest contentDigest;
    private GOST34311Digest gostDigest;
    private AttributeTable signedAttributes;
    private byte[] signedAttributeBytes;
    private byte[] timeStampToken;
    private String tstInfoImprintOid;
    private boolean itIsSignature = true;
    private final List<CRL> crls = new ArrayList<CRL>();
    private String signName;
    private String reason;
    private String location;
    private Calendar signDate;

    /**
     * Prepares a signature with the key (null when an outside library signs, see setExternalDigest).
     * The key algorithm picks the signature: RSA, DSA, ECDSA with hashAlg, or DSTU 4145 with GOST 34.311.
     */
    public PdfPKCS7(PrivateKey privKey, Certificate[] certChain, String hashAlg, String provider, boolean isXadesT)
        throws GeneralSecurityException
    {
        if (isXadesT) {
            throw new NoSuchAlgorithmException("The CAdES-T form is not supported.");
        }
        this.certs = certChain.clone();
        this.signCert = (X509Certificate) certChain[0];
        this.digestOid = "GOST34311".equals(hashAlg) ? GOST34311_OID : com.lowagie.text.pdf.PdfPKCS7.getDigestOid(hashAlg);
        if (this.digestOid == null) {
            throw new NoSuchAlgorithmException("Unknown hash algorithm: " + hashAlg);
        }
        // With a null key this stub takes the key algorithm from the certificate, whereas iText
        // leaves it unset until setExternalDigest names it.
        String keyAlg = (privKey != null) ? privKey.getAlgorithm() : this.signCert.getPublicKey().getAlgorithm();
        this.encryptionOid = encryptionOid(keyAlg);
        if (privKey != null) {
            this.sig = Signature.getInstance(signatureName(), provider);
            this.sig.initSign(privKey);
        }
    }

    /** Reads a signature (the /Contents of a signature field); the signed bytes follow through update. */
    PdfPKCS7(byte[] contents) throws IOException, GeneralSecurityException {
        CMSSignedData cms;
        try {
            cms = new CMSSignedData(new ASN1InputStream(contents).readObject().getEncoded());
        } catch (CMSException ex) {
            throw new IOException(ex.getMessage());
        }
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        SignerInformation si = cms.getSignerInfos().getSigners().iterator().next();
        List<Certificate> list = new ArrayList<Certificate>();
        for (X509CertificateHolder holder : cms.getCertificates().getMatches(null)) {
            X509Certificate cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(holder.getEncoded()));
            list.add(cert);
            if (si.getSID().match(holder)) {
                this.signCert = cert;
            }
        }
        if (signCert == null) {
            throw new GeneralSecurityException("The signature does not carry its signer's certificate.");
        }
        this.certs = list.toArray(new Certificate[0]);
        for (X509CRLHolder holder : cms.getCRLs().getMatches(null)) {
            crls.add(factory.generateCRL(new ByteArrayInputStream(holder.getEncoded())));
        }
        this.digestOid = si.getDigestAlgOID();
        this.encryptionOid = si.getEncryptionAlgOID();
        this.signatureValue = si.getSignature();
        this.signedAttributes = si.getSignedAttributes();
        this.signedAttributeBytes = si.getEncodedSignedAttributes();
        Attribute ria = (signedAttributes == null) ? null : signedAttributes.get(REVOCATION_INFO_ARCHIVAL);
        if (ria != null) {
            for (ASN1Encodable item : ASN1Sequence.getInstance(ria.getAttrValues().getObjectAt(0))) {
                ASN1TaggedObject tagged = ASN1TaggedObject.getInstance(item);
                if (tagged.getTagNo() == 0) {
                    for (ASN1Encodable crl : ASN1Sequence.getInstance(tagged, true)) {
                        crls.add(factory.generateCRL(new ByteArrayInputStream(crl.toASN1Primitive().getEncoded())));
                    }
                }
            }
        }
        if (PKCSObjectIdentifiers.id_ct_TSTInfo.getId().equals(cms.getSignedContentTypeOID())) {
            // A document time stamp: the token itself signs the imprint of the signed bytes.
            this.itIsSignature = false;
            this.timeStampToken = cms.getEncoded();
            try {
                this.tstInfoImprintOid = new org.bouncycastle.tsp.TimeStampToken(cms).getTimeStampInfo().getMessageImprintAlgOID().getId();
            } catch (Exception ex) {
                throw new GeneralSecurityException(ex.getMessage());
            }
        } else if (si.getUnsignedAttributes() != null) {
            Attribute ts = si.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
            if (ts != null) {
                this.timeStampToken = ts.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded(ASN1Encoding.DER);
            }
        }
        String contentOid = itIsSignature ? digestOid : tstInfoImprintOid;
        if (GOST34311_OID.equals(contentOid)) {
            this.gostDigest = new GOST34311Digest(sBox(signCert.getPublicKey()));
        } else {
            this.contentDigest = MessageDigest.getInstance(contentOid);
        }
    }

    private static byte[] sBox(PublicKey key) {
        if (key instanceof DSTU4145PublicKey) {
            return ((ParametersWithSBox) ((DSTU4145PublicKey) key).getParameterSpec()).getSBox();
        }
        return GOST28147Cipher.getSBox("SBOX-1");
    }

    private static String encryptionOid(String keyAlg) throws NoSuchAlgorithmException {
        if (keyAlg.indexOf("DSTU4145") != -1) {
            return DSTU4145_OID;
        } else if (keyAlg.indexOf("RSA") != -1) {
            return "1.2.840.113549.1.1.1";
        } else if (keyAlg.indexOf("ECDSA") != -1 || keyAlg.equals("EC")) {
            return "1.2.840.10045.2.1";
        } else if (keyAlg.indexOf("DSA") != -1) {
            return "1.2.840.10040.4.1";
        }
        throw new NoSuchAlgorithmException("Unknown key algorithm: " + keyAlg);
    }

    /** The JCA name of the signature over the signed attributes. */
    private String signatureName() {
        return DSTU4145_OID.equals(encryptionOid) ? "DSTU4145" : getDigestAlgorithm();
    }

    /** Signing: feeds the signed attributes to the signature; reading: feeds the signed bytes of the PDF. */
    public void update(byte[] buf, int off, int len) throws SignatureException {
        if (gostDigest != null) {
            gostDigest.update(buf, off, len);
        } else if (contentDigest != null) {
            contentDigest.update(buf, off, len);
        } else {
            sig.update(buf, off, len);
        }
    }

    /** After the signed bytes were read: true when the digest and the signature (or the time stamp) match them. */
    boolean verifyContent() throws GeneralSecurityException, IOException {
        byte[] digest = (gostDigest != null) ? gostDigest.digest() : contentDigest.digest();
        if (!itIsSignature) {
            try {
                org.bouncycastle.tsp.TimeStampToken token = new org.bouncycastle.tsp.TimeStampToken(new CMSSignedData(timeStampToken));
                return Arrays.equals(digest, token.getTimeStampInfo().getMessageImprintDigest())
                    && token.isSignatureValid(new JcaSimpleSignerInfoVerifierBuilder().build(signCert));
            } catch (Exception ex) {
                throw new GeneralSecurityException(ex.getMessage());
            }
        }
        Attribute md = (signedAttributes == null) ? null : signedAttributes.get(PKCSObjectIdentifiers.pkcs_9_at_messageDigest);
        if (md == null) {
            return false;
        }
        byte[] expected = ASN1OctetString.getInstance(md.getAttrValues().getObjectAt(0)).getOctets();
        if (!Arrays.equals(digest, expected)) {
            return false;
        }
        Signature verifier = Signature.getInstance(signatureName());
        verifier.initVerify(signCert.getPublicKey());
        verifier.update(signedAttributeBytes);
        return verifier.verify(signatureValue);
    }

    /** An outside library's signature value of the signed attributes; signAlg names its key algorithm. */
    public void setExternalDigest(byte[] digest, byte[] rsaData, String signAlg) {
        // Here rsaData is ignored, though iText stores it. A null signAlg throws
        // NullPointerException, where iText keeps the earlier algorithm. Any name containing RSA,
        // DSA or DSTU4145, or exactly EC, is accepted, where iText takes only RSA and DSA.
        this.signatureValue = digest;
        try {
            this.encryptionOid = encryptionOid(signAlg);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalArgumentException(ex.getMessage());
        }
    }

    private DERSet signedAttributes(byte[] hash, Calendar signingTime, RevocationInfoArchival ria) throws IOException {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_contentType, new DERSet(PKCSObjectIdentifiers.data)));
        if (signingTime != null) {
            v.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_signingTime, new DERSet(new Time(signingTime.getTime()))));
        }
        v.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_messageDigest, new DERSet(new DEROctetString(hash))));
        if (ria != null) {
            v.add(new Attribute(REVOCATION_INFO_ARCHIVAL, new DERSet(ASN1Primitive.fromByteArray(ria.getEncoded()))));
        }
        return new DERSet(v);
    }

    /** The DER signed attributes (content type, signing time, message digest, revocation information) that get signed. */
    public byte[] getAuthenticatedAttributeBytes(byte[] hash, Calendar signingTime, RevocationInfoArchival ria)
        throws IOException
    {
        return signedAttributes(hash, signingTime, ria).getEncoded(ASN1Encoding.DER);
    }

    public byte[] getEncodedPKCS7(byte[] hash, Calendar signingTime, String tsaUrl, RevocationInfoArchival ria)
        throws Exception
    {
        return getEncodedPKCS7(hash, signingTime, tsaUrl, ria, null);
    }

    /** The CMS SignedData; with tsaUrl a time stamp of the signature value from that server (through proxy). */
    public byte[] getEncodedPKCS7(byte[] hash, Calendar signingTime, String tsaUrl, RevocationInfoArchival ria,
        Proxy proxy) throws Exception
    {
        if (sig != null) {
            signatureValue = sig.sign();
        }
        ASN1Set unsigned = null;
        if (tsaUrl != null && tsaUrl.length() > 0) {
            TSAClientBouncyCastle tsa = new TSAClientBouncyCastle(tsaUrl);
            tsa.setDigestName("SHA-256");
            if (proxy != null) {
                tsa.setProxy(proxy);
            }
            byte[] token = tsa.getTimeStampToken(null, tsa.getMessageDigest().digest(signatureValue));
            unsigned = new DERSet(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                new DERSet(ASN1Primitive.fromByteArray(token))));
        }
        AlgorithmIdentifier digestAlg = new AlgorithmIdentifier(new ASN1ObjectIdentifier(digestOid), DERNull.INSTANCE);
        AlgorithmIdentifier encAlg = DSTU4145_OID.equals(encryptionOid) ? new AlgorithmIdentifier(new ASN1ObjectIdentifier(encryptionOid))
            : new AlgorithmIdentifier(new ASN1ObjectIdentifier(encryptionOid), DERNull.INSTANCE);
        SignerInfo si = new SignerInfo(new SignerIdentifier(new IssuerAndSerialNumber(
            X500Name.getInstance(signCert.getIssuerX500Principal().getEncoded()), signCert.getSerialNumber())),
            digestAlg, signedAttributes(hash, signingTime, ria), encAlg, new DEROctetString(signatureValue), unsigned);
        ASN1EncodableVector certv = new ASN1EncodableVector();
        for (Certificate c : certs) {
            certv.add(ASN1Primitive.fromByteArray(c.getEncoded()));
        }
        SignedData data = new SignedData(new DERSet(digestAlg), new ContentInfo(CMSObjectIdentifiers.data, null),
            new DERSet(certv), null, new DERSet(si));
        return new ContentInfo(CMSObjectIdentifiers.signedData, data).getEncoded(ASN1Encoding.DER);
    }

    /** False for a document time stamp (a time-stamp token in place of a signature). */
    public boolean itIsSignature() {
        return itIsSignature;
    }

    public TimeStampToken getTimeStampToken() throws Exception {
        return timeStampToken == null ? null : new TimeStampToken(timeStampToken);
    }

    /** True when the time stamp's imprint is the digest of this signature's value. */
    public boolean verifyTimestampImprint() throws NoSuchAlgorithmException {
        if (timeStampToken == null) {
            return false;
        }
        try {
            org.bouncycastle.tsp.TimeStampTokenInfo info =
                new org.bouncycastle.tsp.TimeStampToken(new CMSSignedData(timeStampToken)).getTimeStampInfo();
            byte[] digest = MessageDigest.getInstance(info.getMessageImprintAlgOID().getId()).digest(signatureValue);
            return Arrays.equals(digest, info.getMessageImprintDigest());
        } catch (NoSuchAlgorithmException ex) {
            throw ex;
        } catch (Exception ex) {
            return false;
        }
    }

    /** The signing certificate, then its issuers as far as the signature carries them. */
    public Certificate[] getSignCertificateChain() {
        List<Certificate> chain = new ArrayList<Certificate>();
        X509Certificate current = signCert;
        while (current != null && !chain.contains(current)) {
            chain.add(current);
            X509Certificate next = null;
            for (Certificate c : certs) {
                X509Certificate x = (X509Certificate) c;
                if (!x.equals(current) && x.getSubjectX500Principal().equals(current.getIssuerX500Principal())) {
                    next = x;
                }
            }
            current = next;
        }
        return chain.toArray(new Certificate[0]);
    }

    public X509Certificate getSigningCertificate() {
        return signCert;
    }

    public Collection<CRL> getCRLs() {
        return crls;
    }

    public String getHashAlgorithm() {
        return com.lowagie.text.pdf.PdfPKCS7.getDigest(digestOid);
    }

    public String getDigestAlgorithm() {
        String enc = DSTU4145_OID.equals(encryptionOid) ? "DSTU4145" : com.lowagie.text.pdf.PdfPKCS7.getAlgorithm(encryptionOid);
        return getHashAlgorithm() + "with" + enc;
    }

    public static String verifyCertificate(X509Certificate cert, Collection<CRL> crls, Calendar calendar) {
        return com.lowagie.text.pdf.PdfPKCS7.verifyCertificate(cert, crls, calendar);
    }

    public static com.lowagie.text.pdf.PdfPKCS7.X509Name getSubjectFields(X509Certificate cert) {
        return com.lowagie.text.pdf.PdfPKCS7.getSubjectFields(cert);
    }

    public String getSignName() {
        return signName;
    }

    public void setSignName(String signName) {
        this.signName = signName;
    }

    public String getReason() {
        return reason;
    }

    void setReason(String reason) {
        this.reason = reason;
    }

    public String getLocation() {
        return location;
    }

    void setLocation(String location) {
        this.location = location;
    }

    public Calendar getSignDate() {
        return signDate;
    }

    void setSignDate(Calendar signDate) {
        this.signDate = signDate;
    }
}
