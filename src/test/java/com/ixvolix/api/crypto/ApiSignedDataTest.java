/*
 * Tests ApiSignedData, the CMS SignedData (CAdES-BES) layer: attached and detached signing,
 * co-signing, streaming verification, reading a signer's certificate fields, and validating
 * chains, CRLs and time stamps. A shared Pki with an RSA CA issues the certificates and time
 * stamps, and its certificates carry the URLs the CRLs are downloaded from. The helper signer
 * builds a ready-to-sign object from a fresh PFX and sign makes a plain signature.
 * withChainCrlsAndStamp adds, through Bouncy Castle, the CA chain, the CRLs and a time stamp, so
 * validation is checked both without and with them. Results come back as int codes: 0 is success
 * in every assertion, and the other codes are checked as the rules name them.
 */
package com.ixvolix.api.crypto;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvolix.asn1.cms.SignaturePolicyId;
import com.ixvolix.asn1.pkcs9.PKCS9Attribute;
import com.ixvolix.security.crypto.gost34310.GOST34310PrivateKey;
import com.ixvolix.security.crypto.gost34310.GOST34310PublicKey;
import com.ixvolix.security.crypto.pkcs.pkcs7.SignerInfo;
import com.ixvolix.testsupport.Pki;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaCRLStore;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jce.interfaces.GOST3410PrivateKey;
import org.bouncycastle.jce.interfaces.GOST3410PublicKey;
import org.bouncycastle.jce.spec.GOST3410ParameterSpec;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Jobs 2-5: CAdES-BES signing, co-signing, verification and certificate validation with ApiSignedData. */
class ApiSignedDataTest {
    static final byte[] DATA = "Data signed by ApiSignedData.".getBytes();
    static Pki pki;

    @BeforeAll
    static void start() throws Exception {
        // Each test class gets its own temp user.home, as ApiSignatureTest does.
        System.setProperty("user.home", Files.createTempDirectory("crypto-home").toString());
        pki = new Pki("RSA");
    }

    @AfterAll
    static void stop() {
        pki.close();
    }

    /** A signer of the given key kind with a certificate of the PKI's CA, ready to sign. */
    static ApiSignedData signer(Pki pki, String kind, String cn) throws Exception {
        // The subject carries CN, SERIALNUMBER and O, which verifiesByStreamAndReadsSigner reads
        // back as fields 0, 1 and 2.
        ApiSignedData api = new ApiSignedData(new ByteArrayInputStream(pki.pfx(kind, "CN=" + cn + ", O=Test Org, SERIALNUMBER=42", false, "pass")), "pass");
        api.initSign(ApiSignatureTest.algorithm(kind));
        return api;
    }

    /** A plain signature (no signing time, content time stamp or policy) of data, attached or detached. */
    static byte[] sign(ApiSignedData api, byte[] data, boolean attached) throws Exception {
        // The three nulls leave out the signing time, the content time stamp and the policy.
        return api.signBES(new ByteArrayInputStream(data), null, null, null, attached);
    }

    static byte[] changed(byte[] data) {
        byte[] out = data.clone();
        // For the 29-byte DATA the index is 29 / 2 = 14, a space (0x20), which becomes '!' (0x21).
        out[out.length / 2] ^= 1;
        return out;
    }

    /**
     * What the P7 signer adds to a signature: the CA chain, the base and delta CRLs downloaded from
     * the URLs in the signer's certificate, and an RFC 3161 token over the signature value.
     */
    static byte[] withChainCrlsAndStamp(Pki pki, byte[] cms) throws Exception {
        CMSSignedData sd = new CMSSignedData(cms);
        // The signer's certificate is read back through ApiSignedData itself.
        X509Certificate signerCert = signerCertificate(cms);
        List<X509CRL> crls = new ArrayList<>();
        for (String extension : new String[] {"2.5.29.31", "2.5.29.46"}) {
            for (DistributionPoint point : CRLDistPoint.getInstance(JcaX509ExtensionUtils.parseExtensionValue(
                    signerCert.getExtensionValue(extension))).getDistributionPoints()) {
                // The string of each general name in a distribution point is opened as a URL, and
                // its body is parsed as one X.509 CRL.
                for (GeneralName name : GeneralNames.getInstance(point.getDistributionPoint().getName()).getNames()) {
                    try (InputStream in = new URL(name.getName().toString()).openStream()) {
                        crls.add((X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in));
                    }
                }
            }
        }
        // Replaces the certificate set with the signer and the CA, and the CRL set with the
        // downloaded CRLs; the null leaves out attribute certificates.
        sd = CMSSignedData.replaceCertificatesAndCRLs(sd, new JcaCertStore(List.of(signerCert, pki.ca)), null, new JcaCRLStore(crls));
        List<SignerInformation> signers = new ArrayList<>();
        for (SignerInformation s : sd.getSignerInfos().getSigners()) {
            // The RFC 3161 token is taken over the signer's signature value and goes in as an
            // unsigned attribute, so the signature itself still verifies.
            Attribute stamp = new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                    new DERSet(org.bouncycastle.asn1.cms.ContentInfo.getInstance(pki.timeStamp(s.getSignature()))));
            // Any unsigned attributes already on the signer are replaced by this single stamp.
            signers.add(SignerInformation.replaceUnsignedAttributes(s, new AttributeTable(stamp)));
        }
        // Signers are replaced after the certificates and CRLs, so the result keeps both changes.
        return CMSSignedData.replaceSigners(sd, new SignerInformationStore(signers)).getEncoded();
    }

    static X509Certificate signerCertificate(byte[] cms) throws Exception {
        ApiSignedData reader = new ApiSignedData();
        // Neither detached content nor a content sink is passed, and the first certificate of the
        // SignedData is taken as the signer's.
        reader.initVerify(new ByteArrayInputStream(cms), null, null);
        return reader.getCertificates()[0];
    }

    /**
     * Maps each signed attribute's name to its value; if a name repeats, its last value is kept.
     */
    static Map<String, Object> signedAttributes(SignerInfo info) throws Exception {
        Map<String, Object> out = new HashMap<>();
        for (PKCS9Attribute a : info.getAuthenticatedAttributes().getAttributes()) {
            out.put(a.getName(), a.getValue());
        }
        return out;
    }

    /** Job 2: attached with content time stamp and policy, and detached; both verify. */
    @ParameterizedTest
    @ValueSource(strings = {"RSA", "DSTU4145"})
    void signsBesAttachedAndDetached(String kind) throws Exception {
        ApiSignedData api = signer(pki, kind, "Signer " + kind);
        // The time is cut to whole seconds so it equals the decoded signing time; for example,
        // 12345 ms becomes 12000 ms.
        Date time = new Date(System.currentTimeMillis() / 1000 * 1000);
        // The policy hash is never checked; only the policy identifier is read back below.
        SignaturePolicyId policy = new SignaturePolicyId(new org.bouncycastle.asn1.esf.SignaturePolicyId(
                new ASN1ObjectIdentifier("1.2.804.2.1.1.1.2.1"),
                new OtherHashAlgAndValue(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), new DEROctetString(new byte[32]))));
        // The attached signature carries a signing time, a time stamp over DATA and the policy.
        byte[] attached = api.signBES(new ByteArrayInputStream(DATA), time, pki.timeStamp(DATA), policy, true);
        byte[] detached = sign(api, DATA, false);
        // content joined from parts, the first empty: the stream reports nothing available at first
        byte[] joined = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> api.signBES(new SequenceInputStream(
                new ByteArrayInputStream(new byte[0]), new ByteArrayInputStream(DATA)), null, null, null, false));

        // verify returns 0 for attached, detached and joined-stream signatures alike.
        ApiSignedData verifier = new ApiSignedData();
        assertEquals(0, verifier.verify(DATA, attached));
        assertEquals(0, verifier.verify(DATA, detached));
        assertEquals(0, verifier.verify(DATA, joined));
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        // For an attached signature initVerify writes the content to the stream, while the
        // detached one writes nothing.
        verifier.initVerify(new ByteArrayInputStream(attached), null, content);
        assertArrayEquals(DATA, content.toByteArray());
        Map<String, Object> attributes = signedAttributes(verifier.getSignerInfos()[0]);
        // These attributes are read from the attached signature, the only one given a time, a
        // stamp and a policy.
        assertEquals(time, attributes.get("SigningTime"));
        assertNotNull(attributes.get("ContentTimeStamp"));
        assertEquals("1.2.804.2.1.1.1.2.1", ((SignaturePolicyId) attributes.get("SignaturePolicyIdentifier")).getSigPolicyId().toString());
        content.reset();
        verifier.initVerify(new ByteArrayInputStream(detached), null, content);
        assertEquals(0, content.size());
    }

    /** Rule: a changed byte of the content fails verification with 100. */
    @Test
    void changedContentFailsVerification() throws Exception {
        byte[] detached = sign(signer(pki, "RSA", "Signer"), DATA, false);
        // Changed content gives 100; passing bytes that are not a SignedData, here DATA itself,
        // gives 3.
        assertEquals(100, new ApiSignedData().verify(changed(DATA), detached));
        assertEquals(3, new ApiSignedData().verify(DATA, DATA));
    }

    /** Rule: a GOST 34.310 key signs with the GOST 34.311 hash. */
    @Test
    void signsWithGost34310Key() throws Exception {
        // The key comes from Bouncy Castle's GOST3410 generator and is wrapped in the GOST34310
        // key classes for the certificate and the PFX.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("GOST3410", "BC");
        generator.initialize(new GOST3410ParameterSpec("1.2.643.2.2.32.2"));
        KeyPair keys = generator.generateKeyPair();
        X509Certificate cert = pki.issue("CN=Signer GOST", new GOST34310PublicKey((GOST3410PublicKey) keys.getPublic()));
        ApiSignedData api = new ApiSignedData(new ByteArrayInputStream(Pki.store(null, "PKCS12/BC", "pass", "signer",
                new GOST34310PrivateKey((GOST3410PrivateKey) keys.getPrivate()), cert, pki.ca)), "pass");
        api.initSign("GOST34310");
        SignerInformation signer = new CMSSignedData(sign(api, DATA, true)).getSignerInfos().getSigners().iterator().next();
        // The SignerInfo must record these digest and signature algorithm identifiers.
        assertEquals("1.2.804.2.1.1.1.1.2.1", signer.getDigestAlgOID());
        assertEquals("1.2.804.2.1.1.1.1.3.2", signer.getEncryptionAlgOID());
    }

    /** Job 3: a DSTU 4145 signer is added to an RSA signature over 8 KB, attached and detached. */
    @Test
    void coSignsExistingSignedData() throws Exception {
        ApiSignedData first = signer(pki, "RSA", "First"), second = signer(pki, "DSTU4145", "Second");
        // 1000 copies of the 29-byte text give 29,000 bytes of content.
        byte[] content = new String(DATA).repeat(1000).getBytes();
        // The null is cast to InputStream to pick this overload; an attached SignedData already
        // holds its content, while the detached case passes the content as a stream.
        byte[] attached = second.signBES(new ByteArrayInputStream(sign(first, content, true)),
                null, null, null, (InputStream) null);
        byte[] detached = second.signBES(new ByteArrayInputStream(sign(first, content, false)),
                null, null, null, new ByteArrayInputStream(content));
        ApiSignedData verifier = new ApiSignedData();
        for (byte[] cms : new byte[][] {attached, detached}) {
            assertEquals(0, verifier.verify(content, cms));
            assertEquals(2, verifier.getSignerInfos().length);
            // Signer indexes start at 1, and the first signer keeps its place ahead of the added
            // one.
            assertEquals("First", verifier.getSignCertFields(cms, 1)[0]);
            assertEquals("Second", verifier.getSignCertFields(cms, 2)[0]);
        }
    }

    /** Rule: co-signing refuses a SignedData whose existing signature does not verify. */
    @Test
    void coSignRefusesBadExistingSignature() throws Exception {
        byte[] cms = sign(signer(pki, "RSA", "First"), DATA, true);
        // ISO-8859-1 maps each byte to one char, so the index of the text equals the byte offset
        // of the content in the encoding; flipping a content byte breaks the first signature.
        int at = new String(cms, "ISO-8859-1").indexOf(new String(DATA, "ISO-8859-1"));
        cms[at + 3] ^= 1;
        ApiSignedData second = signer(pki, "DSTU4145", "Second");
        assertThrows(SignatureException.class, () -> second.signBES(new ByteArrayInputStream(cms), null, null, null, (InputStream) null));
    }

    /** Job 4: streaming verification; the certificate fields of a signer. */
    @ParameterizedTest
    @ValueSource(strings = {"RSA", "DSTU4145"})
    void verifiesByStreamAndReadsSigner(String kind) throws Exception {
        byte[] cms = sign(signer(pki, kind, "Reader " + kind), DATA, true);
        ApiSignedData verifier = new ApiSignedData();
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        verifier.initVerify(new ByteArrayInputStream(cms), null, content);
        // verify() returns the SignerInfos, and each one is then checked against the content;
        // changed content throws instead of returning false.
        SignerInfo[] signers = verifier.verify();
        assertEquals(1, signers.length);
        assertTrue(verifier.verify(signers[0], new ByteArrayInputStream(DATA)));
        assertThrows(SignatureException.class, () -> verifier.verify(signers[0], new ByteArrayInputStream(changed(DATA))));
        assertEquals(1, verifier.getCertificates().length);

        String[] fields = verifier.getSignCertFields(cms, 1);
        // A signer certificate yields 12 fields, and a signer index past the last one gives an
        // empty array.
        assertEquals(12, fields.length);
        assertEquals("Reader " + kind, fields[0]);
        assertEquals("42", fields[1]);
        assertEquals("Test Org", fields[2]);
        assertFalse(fields[10].isEmpty() || fields[11].isEmpty());
        assertEquals(0, verifier.getSignCertFields(cms, 2).length);
    }

    /** Job 5: chain, CRLs and time stamp check out, with a CA of either key kind. */
    @ParameterizedTest
    @ValueSource(strings = {"RSA", "DSTU4145"})
    void validatesChainCrlsAndTimeStamp(String kind) throws Exception {
        // A CA of the tested key kind is created and then closed by try-with-resources.
        try (Pki own = new Pki(kind)) {
            byte[] cms = sign(signer(own, kind, "Valid " + kind), DATA, true);
            ApiSignedData verifier = new ApiSignedData();
            // A plain signature without chain, CRLs or time stamp gives 250; once they are added,
            // validation returns 0.
            assertEquals(250, verifier.validationCertificates(cms, 1));
            assertEquals(0, verifier.validationCertificates(withChainCrlsAndStamp(own, cms), 1));
        }
    }

    /** Rules: a certificate the named CA did not sign gives 101, a revoked signer 110. */
    @Test
    void wrongIssuerAndRevokedSignerFailValidation() throws Exception {
        KeyPair keys = Pki.keyPair("RSA");
        // The certificate is signed with an unrelated key, so the CA's signature on it does not
        // verify; the PFX holds no CA certificate.
        X509Certificate forged = pki.issue("CN=Forged", keys.getPublic(), Pki.keyPair("RSA").getPrivate());
        ApiSignedData api = new ApiSignedData(new ByteArrayInputStream(Pki.store(null, "PKCS12/BC", "pass", "signer", keys.getPrivate(), forged)), "pass");
        api.initSign("SHA256withRSA");
        // withChainCrlsAndStamp adds the real CA, so the chain names an issuer whose key did not
        // sign the certificate.
        byte[] cms = withChainCrlsAndStamp(pki, sign(api, DATA, true));
        assertEquals(101, new ApiSignedData().validationCertificates(cms, 1));

        ApiSignedData revoked = signer(pki, "RSA", "Revoked");
        byte[] signed = sign(revoked, DATA, true);
        // The revocation happens before withChainCrlsAndStamp downloads the CRLs, so they list the
        // signer's certificate.
        pki.revoke(signerCertificate(signed));
        assertEquals(110, new ApiSignedData().validationCertificates(withChainCrlsAndStamp(pki, signed), 1));
    }
}
