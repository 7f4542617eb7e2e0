/*
 * Parses the given XML into a namespace-aware DOM and signs it with the JDK's DOM
 * XMLSignatureFactory, using RSA-SHA256 with the private key of the pair. The signature is placed
 * inside the root element, and the document is then serialized back to a string. One reference
 * always covers the whole document. When properties is true, an extra ds:Object holding a props
 * element is added, along with a second reference that points to it by ID.
 */
package com.ixvolix.api.xml;

import java.io.StringReader;
import java.io.StringWriter;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/** Enveloped XML signatures made with the JDK's XML DSig (keys and certificates: testsupport.Pki). */
final class XmlTestSupport {

    /**
     * xml with an enveloped signature over the whole document (transforms enveloped-signature and
     * exclusive c14n) whose KeyInfo holds subjectName and the certificate.
     */
    static String sign(String xml, KeyPair keys, X509Certificate cert, String subjectName) throws Exception {
        return sign(xml, keys, cert, subjectName, false);
    }

    /** With properties, the signature also references "#props", an element in a ds:Object of the signature. */
    static String sign(String xml, KeyPair keys, X509Certificate cert, String subjectName, boolean properties) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // The DSig DOM code finds elements by namespace URI, so a parse that is not
        // namespace-aware would leave the elements without namespaces.
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        KeyInfoFactory kif = fac.getKeyInfoFactory();
        // URI "" selects the whole document that holds the signature, and the enveloped transform
        // removes the Signature element before digesting so the signature does not cover itself.
        // The list is mutable so the props reference can be added.
        List<Reference> refs = new ArrayList<>(List.of(fac.newReference("", fac.newDigestMethod(DigestMethod.SHA256, null),
                List.of(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                        fac.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
                null, null)));
        List<XMLObject> objects = new ArrayList<>();
        if (properties) {
            Element props = doc.createElementNS("urn:props", "p:props");
            // createElementNS does not add a declaration attribute by itself, so this one makes
            // the serialized and canonicalized output declare the p prefix.
            props.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:p", "urn:props");
            props.setAttribute("Id", "props");
            // Marking Id as an ID attribute lets "#props" be resolved by ID; without it,
            // dereferencing the reference would fail during signing.
            props.setIdAttribute("Id", true);
            props.setTextContent("signed at noon");
            objects.add(fac.newXMLObject(List.of(new DOMStructure(props)), null, null, null));
            refs.add(fac.newReference("#props", fac.newDigestMethod(DigestMethod.SHA256, null)));
        }
        // SignedInfo is canonicalized with inclusive c14n, while the document reference uses
        // exclusive c14n. The DOMSignContext parent makes the Signature the last child of the
        // root.
        fac.newXMLSignature(
                fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                        fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null), refs),
                kif.newKeyInfo(List.of(kif.newX509Data(List.of(subjectName, cert)))), objects, null, null)
                .sign(new DOMSignContext(keys.getPrivate(), doc.getDocumentElement()));
        StringWriter out = new StringWriter();
        // An identity Transformer serializes the signed DOM unchanged.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toString();
    }
}
