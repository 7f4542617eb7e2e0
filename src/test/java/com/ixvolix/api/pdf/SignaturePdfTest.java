/*
 * Signs a PDF from PdfTestKit with a PKCS#12 key issued by the shared Pki, then verifies the
 * result through a second SignaturePdf set up with initVerify. One RSA Pki is made before all
 * tests and closed after them. signer builds a SignaturePdf from a fresh PFX and initialises
 * signing with the certificate of its first alias. The second test expects signing to be refused
 * with a CRL error when that certificate is revoked.
 */
package com.ixvolix.api.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvolix.api.pdf.text.pdf.PdfPKCS7;
import com.ixvolix.testsupport.Pki;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.SignatureException;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Signing and verifying through SignaturePdf (time stamp and embedded CRLs), and its CRL rule. */
class SignaturePdfTest {

    /**
     * Shared by both tests; its url() serves the time-stamp authority used while signing.
     */
    private static Pki kit;

    @BeforeAll
    static void start() throws Exception {
        kit = new Pki("RSA");
    }

    @AfterAll
    static void stop() {
        kit.close();
    }

    /**
     * revoked decides whether the Pki issues the CN=Signer certificate as revoked; initSign has to
     * run before sign.
     */
    private static SignaturePdf signer(boolean revoked) throws Exception {
        SignaturePdf pdf = new SignaturePdf(new ByteArrayInputStream(kit.pfx("RSA", "CN=Signer", revoked, "pass")), "pass");
        pdf.initSign(pdf.getCertificateFromStore(pdf.getListAliases().get(0)));
        return pdf;
    }

    @Test
    void signsWithTimeStampAndCrlsThenVerifies() throws Exception {
        byte[] original = PdfTestKit.pdf("Through SignaturePdf", null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // true, together with the TSA URL, makes the signed output carry a time stamp and embedded
        // CRLs, which the assertions below check.
        signer(false).sign(new ByteArrayInputStream(original), kit.url("/tsa"), true, out);
        SignaturePdf pdf = new SignaturePdf();
        pdf.initVerify(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(List.of("Sign_1"), pdf.getSignatureNames());
        PdfPKCS7 pkcs7 = pdf.verify("Sign_1");
        assertNotNull(pkcs7.getTimeStampToken().verify());
        assertEquals(2, pkcs7.getCRLs().size());
        // The single signature covers the whole output, so no later revision exists, and
        // compareContent still finds the original content in the signed file.
        assertFalse(pdf.isChangedRevision("Sign_1"));
        assertTrue(SignaturePdf.compareContent(new ByteArrayInputStream(original), new ByteArrayInputStream(out.toByteArray())));
    }

    @Test
    void refusesToEmbedTheCrlOfARevokedCertificate() throws Exception {
        SignaturePdf pdf = signer(true);
        SignatureException ex = assertThrows(SignatureException.class, () ->
            pdf.sign(new ByteArrayInputStream(PdfTestKit.pdf("Revoked", null)), kit.url("/tsa"), true, new ByteArrayOutputStream()));
        // The refusal is recognised by its message prefix as well as by the exception type.
        assertTrue(ex.getMessage().startsWith("CRL Error"));
    }
}
