package com.ixvolix.example;

import com.ixvolix.api.ProxySelector;
import com.ixvolix.api.crypto.ApiSignedData;
import com.ixvolix.api.pdf.PdfTestKit;
import com.ixvolix.api.pdf.text.Rectangle;
import com.ixvolix.api.pdf.text.api.ApiSignaturePdf;
import com.ixvolix.api.pdf.text.pdf.PdfPKCS7;
import com.ixvolix.api.xml.ApiSignatureXml;
import com.ixvolix.testsupport.Pki;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.Signature;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Constants;
import org.w3c.dom.Document;

/**
 * The libraries' example. Signs a file as CAdES-BES (ApiSignedData.signBES) and a PDF with a visible
 * signature and a time stamp (ApiSignaturePdf) and verifies both; canonicalizes an XML document and
 * verifies an enveloped XML signature (ApiSignatureXml); shows the proxy a PAC file chooses
 * (ProxySelector). Arguments: [pfx password [file [in.pdf]]]. The test PKI (testsupport.Pki) serves
 * the time stamps from 127.0.0.1 and, without arguments, gives the key; example files go to a temp folder.
 */
public class LibraryExample {

    public static void main(String[] args) throws Exception {
        Path dir = Files.createTempDirectory("library-example");
        try (Pki pki = new Pki("RSA")) {
            byte[] pfx = args.length > 1 ? Files.readAllBytes(Path.of(args[0])) : pki.pfx("RSA", "CN=Example Signer", false, "pass");
            String password = args.length > 1 ? args[1] : "pass";

            // CMS: sign a file (content embedded), write <file>.p7s, verify it against the file
            Path file = args.length > 2 ? Path.of(args[2]) : Files.writeString(dir.resolve("example.txt"), "Signed by the example.\n");
            ApiSignedData signer = new ApiSignedData(new ByteArrayInputStream(pfx), password);
            signer.initSign(ApiSignaturePdf.getSignAlgorithm("SHA256", signer.getKeyAlgorithm()));
            byte[] content = Files.readAllBytes(file);
            byte[] cms = signer.signBES(new ByteArrayInputStream(content), new Date(), null, null, true);
            Path p7s = Files.write(Path.of(file + ".p7s"), cms);
            ApiSignedData verifier = new ApiSignedData();
            int result = verifier.verify(content, cms);
            System.out.println("CMS " + p7s + ": verify = " + result + (result == 0 ? " (valid)" : " (not valid)")
                    + ", signer CN = " + verifier.getSignCertFields(cms, 1)[0]);

            // PDF: a visible signature with a time stamp from the local TSA, next to those already there; verify all
            byte[] in = args.length > 3 ? Files.readAllBytes(Path.of(args[3])) : PdfTestKit.pdf("Signed by the example.", null);
            ApiSignaturePdf pdf = new ApiSignaturePdf();
            pdf.initVerify(new ByteArrayInputStream(in));
            int n = pdf.getSignatureNames().size();
            pdf = new ApiSignaturePdf(new ByteArrayInputStream(pfx), password);
            pdf.initSign(ApiSignaturePdf.getSignAlgorithm("SHA256", pdf.getKeyAlgorithm()));
            ByteArrayOutputStream signed = new ByteArrayOutputStream();
            pdf.sign(new ByteArrayInputStream(in), new Date(), pki.url("/tsa"), null,
                    new Rectangle(30 + 130 * n, 10, 155 + 130 * n, 45), 1, "Sign_" + (n + 1), signed);
            Path out = Files.write(dir.resolve("signed-example.pdf"), signed.toByteArray());
            pdf = new ApiSignaturePdf();
            pdf.initVerify(new ByteArrayInputStream(signed.toByteArray()));
            PdfPKCS7[] all = pdf.verify();
            for (PdfPKCS7 p : all == null ? new PdfPKCS7[0] : all) {
                System.out.println("PDF " + out + ": " + p.getSignName() + " valid, signed by "
                        + PdfPKCS7.getSubjectFields(p.getSigningCertificate()).getField("CN") + ", time stamp "
                        + (p.getTimeStampToken() == null ? "none" : p.getTimeStampToken().getTSTInfo().getGenTime()));
            }
            System.out.println("PDF " + out + ": " + (all == null ? "a signature does not verify" : "changed after signing: " + pdf.isChangedRevision()));

            // XML: the canonical form of a document; an enveloped signature verified
            String xml = "<doc b='2' a='1'><!--note--><item/></doc>";
            System.out.println("XML c14n: " + ApiSignatureXml.canonicalize(ApiSignatureXml.getDocument(xml).getDocumentElement(), null));
            // (signed with xmlsec's own API: exec:java's class loader mixes xmlsec's javax.xml.crypto with the JDK's)
            Document doc = ApiSignatureXml.getDocument(ApiSignatureXml.normalize(xml));
            XMLSignature signature = new XMLSignature(doc, "", XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256);
            doc.getDocumentElement().appendChild(signature.getElement());
            Transforms transforms = new Transforms(doc);
            transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
            signature.addDocument("", transforms, MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256);
            KeyPair keys = Pki.keyPair("RSA");
            signature.addKeyInfo(pki.issue("CN=XML Signer", keys.getPublic()));
            signature.getSignedInfo().generateDigestValues();
            // the verifier reads the document normalized (ApiSignatureXml.normalize): SignedInfo is signed in that form, as XmlSignClient signs
            doc = ApiSignatureXml.getDocument(ApiSignatureXml.normalize(ApiSignatureXml.getXmlFromDocument(doc)));
            Signature rsa = Signature.getInstance("SHA256withRSA");
            rsa.initSign(keys.getPrivate());
            rsa.update(ApiSignatureXml.canonicalize(doc.getElementsByTagNameNS(Constants.SignatureSpecNS, "SignedInfo").item(0), Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS).getBytes(StandardCharsets.UTF_8));
            doc.getElementsByTagNameNS(Constants.SignatureSpecNS, "SignatureValue").item(0).setTextContent(Base64.getEncoder().encodeToString(rsa.sign()));
            ApiSignatureXml xmlVerifier = new ApiSignatureXml();
            xmlVerifier.initVerify(ApiSignatureXml.getXmlFromDocument(doc), null);
            System.out.println("XML signature: envelopedVerify = " + xmlVerifier.envelopedVerify());
        }

        // proxy: the PAC file named by the registry value AutoConfigURL (stand-in: a system property), from 127.0.0.1
        byte[] pac = "function FindProxyForURL(url, host) { return dnsDomainIs(host, '.ua') ? 'PROXY proxy.example:3128' : 'DIRECT'; }".getBytes();
        HttpServer server = Pki.serve(Map.of("/proxy.pac", x -> pac));
        System.setProperty("com.ixvolix.util.WindowsRegistry.AutoConfigURL", "http://127.0.0.1:" + server.getAddress().getPort() + "/proxy.pac");
        System.out.println("Proxy chosen: " + new ProxySelector().getProxy());
        server.stop(0);
    }
}
