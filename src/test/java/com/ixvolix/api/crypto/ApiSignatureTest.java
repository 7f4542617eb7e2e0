/*
 * Tests raw signatures made by ApiSignature with keys read from an in-memory PFX and from the
 * user-level PKCS12 store, for RSA and DSTU 4145 keys. Before anything else, user.home is pointed
 * at a fresh temp folder, and a shared Pki with an RSA CA issues every certificate. Each check of
 * a signature is preceded by its own initVerify, and checks with one changed byte must fail.
 */
package com.ixvolix.api.crypto;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvolix.api.ApiConstants;
import com.ixvolix.testsupport.Pki;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Job 1: raw signatures with ApiSignature, from a PFX and from the user-level PKCS12 store. */
class ApiSignatureTest {
    /**
     * ApiSignedDataTest reuses the algorithm helper below.
     */
    static final byte[] DATA = "Data signed by ApiSignature.".getBytes();
    static Pki pki;

    @BeforeAll
    static void start() throws Exception {
        // The user-level store path must fall under this folder, and
        // findsAndUsesKeysOfUserLevelStore asserts that before writing a store there.
        System.setProperty("user.home", Files.createTempDirectory("crypto-home").toString());
        pki = new Pki("RSA");
    }

    @AfterAll
    static void stop() {
        pki.close();
    }

    static String algorithm(String kind) {
        // "RSA" maps to SHA256withRSA and any other kind to DSTU4145; ApiSignedDataTest uses this
        // mapping too.
        return kind.equals("RSA") ? "SHA256withRSA" : "DSTU4145";
    }

    @ParameterizedTest
    @ValueSource(strings = {"RSA", "DSTU4145"})
    void signsAndVerifiesWithPfxKey(String kind) throws Exception {
        KeyPair keys = Pki.keyPair(kind);
        X509Certificate cert = pki.issue("CN=Signer " + kind, keys.getPublic());
        // The PFX is built in memory with alias "signer" and password "pass", and holds the
        // certificate and the CA.
        ApiSignature api = new ApiSignature(new ByteArrayInputStream(Pki.store(null, "PKCS12/BC", "pass", "signer", keys.getPrivate(), cert, pki.ca)), "pass");
        api.initSign(algorithm(kind));
        byte[] signature = api.sign(new ByteArrayInputStream(DATA));

        assertEquals(cert, api.getCertificate());
        assertEquals("signer", api.getAlias());
        assertTrue(api.isCertInStore(cert) && api.isPrivateKeyInStore(cert));
        // The actual key algorithm name is the failure message, so a mismatch shows what was
        // found.
        assertTrue(api.getKeyAlgorithm().startsWith(kind), api.getKeyAlgorithm());
        api.initVerify(api.getCertificate().getPublicKey(), algorithm(kind));
        assertTrue(api.verify(new ByteArrayInputStream(DATA), signature));
        byte[] changed = DATA.clone();
        // Flipping the lowest bit of the first byte turns 'D' (0x44) into 'E' (0x45).
        changed[0] ^= 1;
        api.initVerify(api.getCertificate().getPublicKey(), algorithm(kind));
        assertFalse(api.verify(new ByteArrayInputStream(changed), signature));
    }

    /** Rule: an object made from a PFX that has not signed verifies with the Java Signature. */
    @Test
    void verifiesOnPfxObject() throws Exception {
        KeyPair keys = Pki.keyPair("RSA");
        X509Certificate cert = pki.issue("CN=Verifier", keys.getPublic());
        byte[] pfx = Pki.store(null, "PKCS12/BC", "pass", "signer", keys.getPrivate(), cert, pki.ca);
        ApiSignature signer = new ApiSignature(new ByteArrayInputStream(pfx), "pass");
        signer.initSign("SHA256withRSA");
        byte[] signature = signer.sign(new ByteArrayInputStream(DATA));
        // A second object from the same PFX never calls initSign and only verifies.
        ApiSignature verifier = new ApiSignature(new ByteArrayInputStream(pfx), "pass");
        verifier.initVerify(cert.getPublicKey(), "SHA256withRSA");
        assertTrue(verifier.verify(new ByteArrayInputStream(DATA), signature));
        verifier.initVerify(cert.getPublicKey(), "SHA256withRSA");
        // This text differs from DATA only in its last character, '!' instead of '.'.
        assertFalse(verifier.verify(new ByteArrayInputStream("Data signed by ApiSignature!".getBytes()), signature));
    }

    @Test
    void findsAndUsesKeysOfUserLevelStore() throws Exception {
        // The store path comes from the constant, so the test uses the same file the no-stream
        // constructor reads.
        Path store = Path.of(ApiConstants.STORE_USER_LEVEL_PKCS12);
        assertTrue(store.startsWith(Path.of(System.getProperty("java.io.tmpdir"))), "user.home must be a temp folder");
        KeyPair rsa = Pki.keyPair("RSA"), dstu = Pki.keyPair("DSTU4145");
        X509Certificate rsaCert = pki.issue("CN=User RSA", rsa.getPublic()), dstuCert = pki.issue("CN=User DSTU", dstu.getPublic());
        X509Certificate other = pki.issue("CN=Elsewhere", Pki.keyPair("RSA").getPublic());
        // Both entries go into the same store file under password "1234", with aliases "rsa" and
        // "dstu".
        Pki.store(store, "PKCS12/BC", "1234", "rsa", rsa.getPrivate(), rsaCert, pki.ca);
        Pki.store(store, "PKCS12/BC", "1234", "dstu", dstu.getPrivate(), dstuCert, pki.ca);
        try {
            ApiSignature api = new ApiSignature("1234");
            assertTrue(api.isCertInStore(rsaCert) && api.isPrivateKeyInStore(rsaCert));
            assertTrue(api.isCertInStore(dstuCert) && api.isPrivateKeyInStore(dstuCert));
            // This certificate comes from the same CA, but its key is not in the store.
            assertFalse(api.isCertInStore(other) || api.isPrivateKeyInStore(other));
            // getExtensionValue returns an OCTET STRING that wraps the extension's DER, so that
            // wrapper is taken off first and the key identifier is then parsed from the inner
            // octets.
            byte[] ski = SubjectKeyIdentifier.getInstance(ASN1OctetString.getInstance(dstuCert.getExtensionValue("2.5.29.14"))
                    .getOctets()).getKeyIdentifier();
            assertEquals(dstuCert, api.getCertificate(ski));
            // Looking up a certificate by key identifier also sets the current alias to the entry
            // it found.
            assertEquals("dstu", api.getAlias());

            for (X509Certificate cert : new X509Certificate[] {rsaCert, dstuCert}) {
                String alg = algorithm(cert == rsaCert ? "RSA" : "DSTU4145");
                // initSign with a certificate picks the store key that belongs to that certificate
                // and records the algorithm.
                api.initSign(cert, alg);
                assertEquals(alg, api.getSignatureAlgorithm());
                byte[] signature = api.sign(new ByteArrayInputStream(DATA));
                api.initVerify(cert.getPublicKey(), alg);
                assertTrue(api.verify(new ByteArrayInputStream(DATA), signature));
            }
            // Signing with a certificate whose key is not in the store throws SignatureException.
            assertThrows(java.security.SignatureException.class, () -> api.initSign(other, "SHA256withRSA"));
        } finally {
            // The store is deleted in finally, so a failed assertion does not leave it behind.
            Files.delete(store);
        }
    }
}
