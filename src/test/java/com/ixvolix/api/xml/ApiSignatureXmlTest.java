/*
 * Checks the XML signature helper: loading signing keys from a pfx or from the user-level store,
 * canonicalizing, normalizing and serializing text, and verifying an enveloped signature. The
 * signature test signs a normalized document, recomputes its SignatureValue over the canonical
 * SignedInfo, and then corrupts a copy to cover a valid, an altered and a broken signature, plus
 * documents with no signature or no second one.
 */
package com.ixvolix.api.xml;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvolix.api.ApiConstants;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.XMLSignature;

import com.ixvolix.testsupport.Pki;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

class ApiSignatureXmlTest {

    static {
        try {
            System.setProperty("user.home", Files.createTempDirectory("xml").toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void keysLoadFromAPfxAndFromTheUserLevelStore() throws Exception {
        KeyPair keys = Pki.keyPair("RSA");
        X509Certificate cert = Pki.selfSigned("SHA256withRSA", "CN=XML Signer", keys, -1);
        byte[] pfx = Pki.store(null, "PKCS12", "pass", "signer", keys.getPrivate(), cert);

        // The right password loads the key, so signing can start.
        new ApiSignatureXml(new ByteArrayInputStream(pfx), "pass").initSign("SHA256withRSA");
        // A wrong password already fails in the constructor.
        assertThrows(SignatureException.class, () -> new ApiSignatureXml(new ByteArrayInputStream(pfx), "wrong"));

        // the user-level store is <home>/.AMB/store/usercerts.p12 (home is a temporary folder here)
        Path store = Path.of(ApiConstants.STORE_USER_LEVEL_PKCS12);
        assertTrue(store.startsWith(System.getProperty("java.io.tmpdir")));
        Files.createDirectories(store.getParent());
        Files.write(store, pfx);
        // With only a password, the key comes from the user-level store file written just above.
        ApiSignatureXml userLevel = new ApiSignatureXml("pass");
        userLevel.initSign(cert, "SHA256withRSA");
        X509Certificate other = Pki.selfSigned("SHA256withRSA", "CN=Other", keys, -1);
        // Same key but another subject: the store has no matching certificate, so initSign throws.
        SignatureException e = assertThrows(SignatureException.class, () -> userLevel.initSign(other, "SHA256withRSA"));
        assertEquals("The specified certificate is not in the store.", e.getMessage());
    }

    @Test
    void canonicalizeNormalizeAndSerialize() throws Exception {
        Document doc = ApiSignatureXml.getDocument("<a xmlns:x=\"urn:x\" b=\"2\"   a=\"1\"><!--note--><x:y/></a>");
        // Inclusive canonicalization (null method) sorts the attributes, keeps the comment and the
        // namespace on the root, and writes the empty element out in full.
        assertEquals("<a xmlns:x=\"urn:x\" a=\"1\" b=\"2\"><!--note--><x:y></x:y></a>",
                ApiSignatureXml.canonicalize(doc.getDocumentElement(), null));
        // Exclusive canonicalization drops the comment and moves the namespace declaration onto
        // the element that uses it.
        assertEquals("<a a=\"1\" b=\"2\"><x:y xmlns:x=\"urn:x\"></x:y></a>",
                ApiSignatureXml.canonicalize(doc.getDocumentElement(), "http://www.w3.org/2001/10/xml-exc-c14n#"));
        // The byte form gives the same result, with single quotes turned into double ones.
        assertEquals("<a xmlns:x=\"urn:x\" a=\"1\" b=\"2\"><!--note--><x:y></x:y></a>", new String(ApiSignatureXml.canonicalize(
                "<a xmlns:x='urn:x' b='2' a='1'><!--note--><x:y/></a>".getBytes(StandardCharsets.US_ASCII), null), StandardCharsets.US_ASCII));

        String normalized = ApiSignatureXml.normalize("<a><b>t</b>\n\n<c/></a>");
        // Normalizing adds a windows-1251 declaration, indents by two spaces and drops the blank
        // lines.
        assertEquals("<?xml version=\"1.0\" encoding=\"windows-1251\"?>\n<a>\n  <b>t</b>\n  <c/>\n</a>\n", normalized);
        // Parsing and reserializing normalized text gives it back unchanged.
        assertEquals(normalized, ApiSignatureXml.getXmlFromDocument(ApiSignatureXml.getDocument(normalized)));
        // a text that declares UTF-8
        assertEquals("Київ", ApiSignatureXml.getDocument("<?xml version=\"1.0\" encoding=\"UTF-8\"?><a>Київ</a>").getDocumentElement().getTextContent());
    }

    @Test
    void envelopedVerifyOfASignedDocument() throws Exception {
        KeyPair keys = Pki.keyPair("RSA");
        X509Certificate cert = Pki.selfSigned("SHA256withRSA", "CN=XML Signer", keys, -1);
        // the verifier reads documents normalized: signed in that form, as XmlSignClient signs (content, then SignedInfo);
        // the signature also references signed properties by their Id, as XmlSignClient's do
        Document doc = ApiSignatureXml.getDocument(ApiSignatureXml.normalize(XmlTestSupport.sign(
                ApiSignatureXml.normalize("<doc><item>1</item></doc>"), keys, cert, cert.getSubjectX500Principal().getName(), true)));
        // Re-signs the canonical SignedInfo with the private key and writes the new value in, so
        // the document's SignatureValue matches SignedInfo exactly.
        Signature rsa = Signature.getInstance("SHA256withRSA");
        rsa.initSign(keys.getPrivate());
        rsa.update(ApiSignatureXml.canonicalize(doc.getElementsByTagNameNS(XMLSignature.XMLNS, "SignedInfo").item(0), CanonicalizationMethod.INCLUSIVE).getBytes(StandardCharsets.UTF_8));
        byte[] value = rsa.sign();
        Node signatureValue = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(0);
        signatureValue.setTextContent(Base64.getEncoder().encodeToString(value));
        String signed = ApiSignatureXml.getXmlFromDocument(doc);
        // Flips the low bit of the first byte, and the broken value is written back into the
        // document only after the good text has been saved.
        value[0] ^= 1;
        signatureValue.setTextContent(Base64.getEncoder().encodeToString(value));

        ApiSignatureXml verifier = new ApiSignatureXml();
        verifier.initVerify(signed, null);
        // 0 for a valid document, both with no index and for signature 1.
        assertEquals(0, verifier.envelopedVerify());
        assertEquals(0, verifier.envelopedVerify(1));
        // a changed signed element: its digest differs; a corrupted SignatureValue
        verifier.initVerify(signed.replace("<item>1</item>", "<item>2</item>"), null);
        // Changed content and changed signed text both give 8.
        assertEquals(8, verifier.envelopedVerify());
        verifier.initVerify(signed.replace("signed at noon", "signed at one"), null);
        assertEquals(8, verifier.envelopedVerify());
        verifier.initVerify(ApiSignatureXml.getXmlFromDocument(doc), null);
        // The corrupted SignatureValue gives -1.
        assertEquals(-1, verifier.envelopedVerify());
        // rules: there is no second signature; a document without one
        assertEquals(2, verifier.envelopedVerify(2));
        verifier.initVerify("<doc><item>1</item></doc>", null);
        // A document with no signature at all gives 1.
        assertEquals(1, verifier.envelopedVerify());
    }
}
