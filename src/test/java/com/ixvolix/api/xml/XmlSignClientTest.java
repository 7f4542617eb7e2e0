/*
 * Exercises the XML signing client up to the point where it hands work to JCSRJNI: parsing,
 * canonicalizing and serializing, then the certificate and signature checks in envelopedSign and
 * envelopedVerify. Calls that pass these checks are expected to fail with a message naming
 * JCSRJNI.hash, which marks how far they got.
 */
package com.ixvolix.api.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyPair;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import com.ixvolix.testsupport.Pki;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * XmlSignClient signs and verifies through Windows CryptoAPI (JCSRJNI), which cannot be loaded
 * here: these tests run its helpers and the checks it makes before it calls the library.
 */
class XmlSignClientTest {

    @Test
    void helpersParseCanonicalizeAndSerialize() throws Exception {
        // English locale, so the error messages compare against English text.
        XmlSignClient client = new XmlSignClient(Locale.ENGLISH);
        Document doc = client.getDocument("<a z=\"1\" y=\"2\"><!--c--><b>Київ</b></a>");
        assertEquals("Київ", doc.getElementsByTagName("b").item(0).getTextContent());
        // Canonical form sorts the attributes and keeps the comment and the Cyrillic text.
        assertEquals("<a y=\"2\" z=\"1\"><!--c--><b>Київ</b></a>", new String(client.canonicalize(doc.getDocumentElement())));
        String text = client.stringFromDocument(doc);
        // Serializing adds a windows-1251 declaration and indents by two spaces.
        assertEquals("<?xml version=\"1.0\" encoding=\"windows-1251\"?>\n<a y=\"2\" z=\"1\">\n  <!--c-->\n  <b>Київ</b>\n</a>\n", text);
        // Normalizing drops the blank line and gives the same text as serializing the parsed
        // document.
        assertEquals(text, client.normalize("<a z=\"1\" y=\"2\">\n\n<!--c--><b>Київ</b></a>"));
        // Empty input is rejected with this exact message.
        Exception e = assertThrows(Exception.class, () -> client.getDocument(""));
        assertEquals("XML error: XML = null", e.getMessage());
    }

    @Test
    void envelopedSignTakesOnlySha1RsaOrUkrainianCertificatesAndHashesThroughTheLibrary() throws Exception {
        XmlSignClient client = new XmlSignClient(Locale.ENGLISH);
        KeyPair keys = Pki.keyPair("RSA");
        X509Certificate sha256 = Pki.selfSigned("SHA256withRSA", "CN=Signer", keys, -1);
        SignatureException e = assertThrows(SignatureException.class,
                () -> client.envelopedSign("<doc/>", sha256, null, Integer.valueOf(1), "director"));
        assertEquals("The signature algorithm of the certificate is not supported.", e.getMessage());

        // an accepted certificate gets as far as the document hash, which JCSRJNI computes
        X509Certificate sha1 = Pki.selfSigned("SHA1withRSA", "CN=Signer", keys, -1);
        // A SHA1withRSA certificate passes that check, and the failure that follows names the hash
        // call.
        e = assertThrows(SignatureException.class, () -> client.envelopedSign("<doc/>", sha1, null, Integer.valueOf(1), "director"));
        assertTrue(e.getMessage().contains("JCSRJNI.hash"), e.getMessage());
    }

    @Test
    void envelopedVerifyChecksTheSignaturesAndTheSignerBeforeTheLibrary() throws Exception {
        XmlSignClient client = new XmlSignClient(Locale.ENGLISH);
        KeyPair keys = Pki.keyPair("RSA");
        X509Certificate cert = Pki.selfSigned("SHA1withRSA", "CN=Signer", keys, -1);
        String name = cert.getSubjectX500Principal().getName();
        String signed = XmlTestSupport.sign("<doc><item>1</item></doc>", keys, cert, name);

        // In each of these calls, the second element equals the index passed in; the first is 1
        // for an unsigned document, 2 when there is no second signature, and 4 for a wrong subject
        // name.
        assertArrayEquals(new int[] {1, 0}, client.envelopedVerify("<doc/>", 0, null));
        assertArrayEquals(new int[] {2, 2}, client.envelopedVerify(signed, 2, null));
        // the subject name in X509Data must be the certificate's
        assertArrayEquals(new int[] {4, 1}, client.envelopedVerify(XmlTestSupport.sign("<doc/>", keys, cert, "CN=Someone Else"), 1, null));
        // the certificate must be valid now
        X509Certificate future = Pki.selfSigned("SHA1withRSA", "CN=Signer", keys, 2);
        // The message shows this certificate's validity starts later than now.
        Exception e = assertThrows(Exception.class, () -> client.envelopedVerify(XmlTestSupport.sign("<doc/>", keys, future, name), 1, null));
        assertTrue(e.getMessage().startsWith("Certificate error.\nThe certificate is not yet valid: "), e.getMessage());
        // a signature that passes these checks is hashed by JCSRJNI
        e = assertThrows(NullPointerException.class, () -> client.envelopedVerify(signed, 1, null));
        assertTrue(e.getMessage().contains("JCSRJNI.hash"), e.getMessage());
        // The signer's name is recorded in the text result before that call is reached.
        assertTrue(client.getTextResult().contains("Signer: CN=Signer"));
    }
}
