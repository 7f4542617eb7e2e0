/*
 * Checks PDF signing and verification through ApiSignaturePdf, with signers whose certificates
 * come from a test PKI made once for the class. Most tests take their input from signTwice. It
 * signs a generated PDF first with a time stamp and an archived CRL, then signs the result again
 * with neither. open loads a PDF for verifying only. The tests read back signature names, chains,
 * time stamps, CRLs, revisions, changes appended after signing, an invisible signature beside the
 * document's JavaScript, signing from the user-level PKCS12 store, and the refusal of a wrong PFX
 * password.
 */
package com.ixvolix.api.pdf.text.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvolix.api.pdf.PdfTestKit;
import com.ixvolix.api.pdf.text.Rectangle;
import com.ixvolix.api.pdf.text.pdf.PdfPKCS7;
import com.ixvolix.asn1.cms.RevocationInfoArchival;
import com.ixvolix.testsupport.Pki;
import com.ixvolix.security.crypto.crl.CRLRequestor;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.Phrase;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.SignatureException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The PDF signing library's jobs through ApiSignaturePdf, with RSA and DSTU 4145 keys. */
class ApiSignaturePdfTest {

    /**
     * Shared by every test and closed in stop; kit.ca is the expected last link of each signer's
     * chain, and kit.url gives the time-stamp address.
     */
    private static Pki kit;

    @BeforeAll
    static void start() throws Exception {
        // Set before the kit or any ApiSignaturePdf exists, so whatever the code keeps under the
        // user's home goes to an empty temp folder.
        System.setProperty("user.home", Files.createTempDirectory("pdf-home").toString());
        kit = new Pki("RSA");
    }

    @AfterAll
    static void stop() {
        kit.close();
    }

    /** Signs with a key from a PFX: first with a time stamp and the CRLs, then plainly. */
    static byte[] signTwice(String keyAlg) throws Exception {
        ApiSignaturePdf api = new ApiSignaturePdf(new ByteArrayInputStream(kit.pfx(keyAlg, "CN=Signer " + keyAlg, false, "pass")), "pass");
        // Deriving the algorithm from SHA256 and the key's own algorithm lets one call serve both
        // RSA and DSTU4145 keys.
        api.initSign(ApiSignaturePdf.getSignAlgorithm("SHA256", api.getKeyAlgorithm()));
        CRLRequestor requestor = new CRLRequestor();
        // This CRL is archived in Sign_1, where signsAndVerifiesEverySignature expects exactly one
        // CRL.
        X509CRL crl = requestor.getCRL(api.getCertificate(), 20, false);
        ByteArrayOutputStream once = new ByteArrayOutputStream();
        api.sign(new ByteArrayInputStream(PdfTestKit.pdf("Hello " + keyAlg, null)), new Date(), kit.url("/tsa"),
            new RevocationInfoArchival(new X509CRL[] {crl}, null, null), new Rectangle(30, 10, 155, 45), 1, "Sign_1", once);
        ByteArrayOutputStream twice = new ByteArrayOutputStream();
        // Signing the first output's bytes adds Sign_2 as a second revision; given no time-stamp
        // address or CRLs, Sign_2 verifies with a null time stamp and an empty CRL list.
        api.sign(new ByteArrayInputStream(once.toByteArray()), null, new Rectangle(160, 10, 285, 45), -1, "Sign_2", twice);
        return twice.toByteArray();
    }

    static ApiSignaturePdf open(byte[] pdf) throws Exception {
        ApiSignaturePdf api = new ApiSignaturePdf();
        api.initVerify(new ByteArrayInputStream(pdf));
        return api;
    }

    @ParameterizedTest
    @ValueSource(strings = {"RSA", "DSTU4145"})
    void signsAndVerifiesEverySignature(String keyAlg) throws Exception {
        ApiSignaturePdf api = open(signTwice(keyAlg));
        assertEquals(List.of("Sign_1", "Sign_2"), api.getSignatureNames());
        // One result per signature, in signing order, which is why all[1] below is Sign_2.
        PdfPKCS7[] all = api.verify();
        assertEquals(2, all.length);
        PdfPKCS7 first = api.verify("Sign_1");
        X509Certificate signer = first.getSigningCertificate();
        assertTrue(signer.getSubjectX500Principal().getName().contains("Signer " + keyAlg));
        assertEquals(List.of(signer, kit.ca), List.of(first.getSignCertificateChain()));
        assertTrue(first.itIsSignature());
        assertNotNull(first.getTimeStampToken().verify());
        assertTrue(first.verifyTimestampImprint());
        assertEquals(1, first.getCRLs().size());
        assertNull(PdfPKCS7.verifyCertificate(signer, first.getCRLs(), first.getSignDate()));
        // The reported hash name differs by key: "SHA256" for RSA, the given OID string for
        // DSTU4145.
        assertEquals(keyAlg.equals("RSA") ? "SHA256" : "1.2.804.2.1.1.1.1.2.1", first.getHashAlgorithm());
        PdfPKCS7 second = all[1];
        assertEquals("Sign_2", second.getSignName());
        assertNull(second.getTimeStampToken());
        assertTrue(second.getCRLs().isEmpty());
    }

    @Test
    void findsChangesAndRevisions() throws Exception {
        byte[] signed = signTwice("RSA");
        ApiSignaturePdf api = open(signed);
        assertFalse(api.isChangedRevision());
        // Each signature covers its own revision: Sign_1 the first, Sign_2 the second.
        assertEquals(1, api.getDocumentRevisions("Sign_1"));
        assertEquals(2, api.getDocumentRevisions("Sign_2"));
        // extractRev yields the bytes up to the end of Sign_1's revision, so reopening them shows
        // only Sign_1.
        ApiSignaturePdf firstRevision = open(api.extractRev("Sign_1").readAllBytes());
        assertEquals(List.of("Sign_1"), firstRevision.getSignatureNames());
    }

    @Test
    void reportsTextAddedAfterSigning() throws Exception {
        PdfReader reader = new PdfReader(signTwice("RSA"));
        ByteArrayOutputStream changed = new ByteArrayOutputStream();
        // The last argument true opens the stamper in append mode, so the text is an incremental
        // update: both signatures still verify, but the revisions are reported as changed.
        PdfStamper stamper = new PdfStamper(reader, changed, '\0', true);
        ColumnText.showTextAligned(stamper.getOverContent(1), 0, new Phrase("Added later"), 100, 500, 0);
        stamper.close();
        ApiSignaturePdf api = open(changed.toByteArray());
        assertEquals(2, api.verify().length);
        assertTrue(api.isChangedRevision("Sign_1"));
        assertTrue(api.isChangedRevision());
    }

    @Test
    void keepsInvisibleSignatureScriptAndContextHash() throws Exception {
        byte[] pfx = kit.pfx("RSA", "CN=Look Up", false, "pass");
        ApiSignaturePdf signer = new ApiSignaturePdf(new ByteArrayInputStream(pfx), "pass");
        signer.initSign("SHA256withRSA");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        signer.sign(new ByteArrayInputStream(PdfTestKit.pdf("Script", "app.alert('hi');")), null,
            new Rectangle(0, 0, 0, 0), 1, "Hidden", out);
        ApiSignaturePdf api = open(out.toByteArray());
        assertTrue(api.signatureIsInvisible("Hidden"));
        assertTrue(api.getJavaScript().contains("app.alert('hi');"));
        assertArrayEquals(signer.getContextHash(), api.getContextHash());
    }

    /** Job: signing with a key of the user-level PKCS12 store; the signed PDF verifies. */
    @Test
    void signsWithKeyOfUserLevelStore() throws Exception {
        KeyPair keys = Pki.keyPair("RSA");
        X509Certificate cert = kit.issue("CN=Store Signer", keys.getPublic());
        // The key is written with the chain cert then kit.ca, under password 1234, to the path the
        // library uses as its user-level PKCS12 store; the verified chain below must match it.
        Pki.store(Path.of(ApiSignaturePdf.STORE_USER_LEVEL_PKCS12), "PKCS12/BC", "1234", "signer", keys.getPrivate(), cert, kit.ca);
        ApiSignaturePdf signer = new ApiSignaturePdf("1234");
        signer.initSign(cert, "SHA256withRSA");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        signer.sign(new ByteArrayInputStream(PdfTestKit.pdf("Store", null)), null, new Rectangle(30, 10, 155, 45), 1, "Store", out);
        PdfPKCS7 verified = open(out.toByteArray()).verify("Store");
        assertEquals(List.of(cert, kit.ca), List.of(verified.getSignCertificateChain()));
    }

    @Test
    void refusesWrongPfxPassword() throws Exception {
        byte[] pfx = kit.pfx("RSA", "CN=Password", false, "right");
        // The constructor opens the PFX itself, so a wrong password fails there, before any
        // signing.
        assertThrows(SignatureException.class, () -> new ApiSignaturePdf(new ByteArrayInputStream(pfx), "wrong"));
    }
}
