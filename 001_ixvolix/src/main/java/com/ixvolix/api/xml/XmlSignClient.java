/*
 * Signs XML documents with enveloped XML-DSig signatures that carry XAdES QualifyingProperties,
 * and checks such signatures; all hashing, signing and verifying goes through a JCSRJNI object.
 * Signing parses the input, may trim and re-verify earlier signatures behind Swing confirm
 * dialogs, hashes the canonical document with every signature removed, and then lets the JSR-105
 * API write a signature template using a throwaway DSA key. It then patches the digests, algorithm
 * URIs and SignatureValue in a reparsed copy. Verification strips all signatures, canonicalizes
 * the rest once, and checks one or every signature against it, returning numeric codes. Documents
 * move between steps as windows-1251 strings through getDocument, normalize and
 * stringFromDocument; messages pile up in the static textResult, which all instances share.
 */
package com.ixvolix.api.xml;

import com.ixvolix.pki.PKIUtils;
import com.ixvolix.pki.jcsr.csp.JCSRJNI;
import com.ixvolix.pki.jcsr.error.JcsrErrorMessage;
import com.ixvolix.util.Base64;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.IdResolver;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlSignClient {
  /**
   * Shared by every instance; envelopedSign empties it on entry, the verify methods append one
   * line per finding, and normalize appends a line for each blank row it removes, so callers read
   * it with getTextResult right after a call.
   */
  public static String textResult = "";
  private static final String CR = "\n";
  /**
   * Static, so each constructor call replaces the bundle for all instances; envelopedSign calls
   * resources.getString directly, so it needs a bundle loaded here, while getRecource falls back
   * to an empty string.
   */
  private static ResourceBundle resources	= null;
  private static Locale locale = new Locale("en");
  private JcsrErrorMessage jcsrError = null;

  /**
   * Values that envelopedVerify accepts for its number argument; any positive k selects the k-th
   * signature in document order.
   */
  public static final int VERIRY_ALL = 0; // Проверить все подписи;
  public static final int VERIRY_FIRST = 1; // Проверить первую подпись;
  public static final int VERIRY_LAST = -1; // Проверить последнюю подпись;

  public XmlSignClient(Locale locale_param) throws Exception {
    
    // A null argument keeps whatever locale an earlier constructor call left in the static field.
    if (locale_param != null) locale =  locale_param;
    
    try {
      resources = ResourceBundle.getBundle("com.ixvolix.pki.jcsr.client.resources.AppletResource", locale);
      // jcsrError is created only when the first bundle loads; the MissingResourceException
      // fallback below leaves it null.
      jcsrError  = new JcsrErrorMessage(locale);
      // This is a JVM-wide system property, so it chooses the DocumentBuilderFactory for every
      // later JAXP lookup in the process, not only for this class.
      System.setProperty( "javax.xml.parsers.DocumentBuilderFactory"
          ,"com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl" );

    } catch (MissingResourceException e) {
      // The fallback forces English and loads a different bundle name; if that fails too, the
      // constructor throws.
      locale = new Locale("en");
      try {
        resources = ResourceBundle.getBundle("com.ixvolix.xml.resources.Resource", locale);
      } catch (Exception e1) {
        throw new Exception("SignDocument: " + e1.getMessage());
      }
    } catch (Exception e) {
      throw new Exception("SignDocument: " + e.getMessage());
    } catch (Error e) {
      throw new Exception("SignDocument: " + e.getMessage());
    }

  }
  
  public String getTextResult(){
    return textResult;
  }
  
  public void resetTextResult(){
    textResult = "";
  }

  /**
   * Returns an empty string when no bundle is loaded; ResourceBundle.getString still throws
   * MissingResourceException for an unknown key.
   */
  private String getRecource(String resource_name) {
    String sName = "";
    if (resources != null) {
      sName = resources.getString(resource_name);
    }
    return sName;
  }

  /**
   * Подпись первой подписи;
   * @param xml - исходный документ (string)
   * @param certificate - сертификат (byte[])
   * @param jcsr - JCSRJNI 
   * @param role - атрибут Роль
   */
  public String envelopedSign(
      String xml,
      byte[] certificate, 
      JCSRJNI jcsr,
      String role) throws SignatureException{
    String sDoc = "";
    
    try {
      // With VERIRY_FIRST, any existing signatures meet the trimming condition, so after the
      // dialog all of them are removed and the new one becomes signature 1.
      sDoc = envelopedSign( xml, certificate, jcsr, 
          Integer.valueOf(XmlSignClient.VERIRY_FIRST), role);
    } catch (Exception e) {
      throw new SignatureException(e.getMessage());
    }

    return sDoc;
  }
  
/**
 * Подпись определенной подписи;
 * @param xml - исходный документ (string)
 * @param certificate - сертификат (byte[])
 * @param jcsr - JCSRJNI 
 * @throws SignatureException
 */
  public String envelopedSign(
      String xml,
      byte[] certificate, 
      JCSRJNI jcsr,
      Integer numberSign,
      String role) throws SignatureException{
    String sDoc = "";
    
    try {
      // Any parse failure, like every other failure here, reaches the caller only as a
      // SignatureException carrying the original message.
      X509Certificate cert = PKIUtils.loadCertFromBytes(certificate);
      sDoc = envelopedSign( xml, cert, jcsr, numberSign, role);
    } catch (Exception e) {
      throw new SignatureException(e.getMessage());
    }

    return sDoc;
  }
  
  /**
   * Подпись определенной подписи
   * @param xml - исходный документ (string)
   * @param certificate - сертификат (X509Certificate)
   * @param jcsr - JCSRJNI 
   * @param role - роль
   * 
   * @return подписанный документ (string)
   * 
   * @throws SignatureException
   */
  public String envelopedSign(
      String xml,
      X509Certificate certificate, 
      JCSRJNI jcsr,
      Integer numberSign,
      String role) throws SignatureException{
    Document docMaker = null;
    
    String sDoc = "";
    
    // Both ids get the new signature's number appended later, e.g. two kept signatures give
    // "Sign3" and "SignP3", so ids stay unique across the signatures in one document.
    String templateId = "Sign";
    String signPropertyId = "SignP";
    
    textResult = "";
    String alg = "";
    
    try {
      // Проверяем сертификат на принадлежность к ПОДПИСАНИЮ
      PKIUtils.isCertToSigning(certificate);
      
      // docORG is the tree that receives the new signature; docSIG is a separate parse of the same
      // text, used to count, trim and hash without touching docORG.
      Document docORG = getDocument( xml );
      if (docORG == null) throw new Exception("Document=null");

      // 
      // проверяем подписи
      //
      Document docSIG = getDocument( xml );
      NodeList sigList = 
        docSIG.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
      
      int n = sigList.getLength();
      // Trims only when numberSign is within the existing count; e.g. n=3 and numberSign=2 removes
      // signatures 3 and 2 and keeps 1, while numberSign=5 with n=3 keeps all three and the new
      // one becomes the 4th.
      if( numberSign <= n && n > 0){ // Уже есть хоть одна подпись
        int result = JOptionPane.showConfirmDialog( null,
            getRecource("signXml.alreadySign") + "\n\r" +
            getRecource("signXml.numberSigns") + n + "\n\r" +
            getRecource("signXml.alreadySign1") + "\n\r" +
            getRecource("signXml.alreadySign2") + "\n\r" + " \n\r" +
            getRecource("signXml.continue"),
            getRecource("window.warning"),
            JOptionPane.YES_NO_OPTION);
       // If the user declines, the method returns null instead of throwing, so callers must handle
       // a null document.
       if(result != JOptionPane.YES_OPTION ) return null; // Отказ подписи.
       
       // удаляем лишние подписи
       Node root = docSIG.getChildNodes().item(0);
       // Removes from the end backwards so the live NodeList keeps the lower indices valid;
       // removeChild on the root requires each Signature to be a direct child of the document's
       // first child node.
       for(int i=n; i > numberSign - 1; i--){
         root.removeChild(sigList.item(i-1));
       }
       n = numberSign - 1; // кол-во подписей
       
       // проверяем подписи
       String sss = normalize(stringFromDocument( docSIG ));
       docSIG = getDocument(sss); // протоколирующий документ 
       docORG = getDocument(sss); // контрольная ЭД
       
       // The default is kept only when no signatures remain after trimming.
       int[] verifyResult = {-1, 0}; 
       String s1 = resources.getString("info.verifySign");
       if(n > 0){
         
         try{
           // Passing n checks only the last kept signature, e.g. with one kept signature only
           // signature 1 is verified.
           verifyResult = envelopedVerify(sss, n, jcsr); 
         }catch(Exception e){
           throw new Exception(s1 + "\n" + e.getMessage());
         }
         
         // A nonzero code selects a message key by suffix, e.g. code 8 reads "error.verifySign8";
         // the failing signature number is added when one is reported.
         if (verifyResult[0] != 0) {
           String s2 = resources.getString("error.verifySign") + CR + 
           textResult + " " + 
           resources.getString("error.verifySign" + verifyResult[0]) + "\n";
           resetTextResult();
           
           if(verifyResult[1] > 0){
             s2 += resources.getString("signXml.numberOfSign") + verifyResult[1] + " - " 
             + CR;
           }
           throw new Exception(s2);
         } 
         s1 += resources.getString("info.OK") + CR + textResult;
         resetTextResult();
         // Unlike the first dialog, declining here throws, so the caller gets a SignatureException
         // rather than null.
         result = JOptionPane.showConfirmDialog(null, 
             s1 + " " + CR + 
             resources.getString("info.dialogSigning"),
             resources.getString("info.verifySign"),
             JOptionPane.YES_NO_OPTION);
         
         if (result != JOptionPane.YES_OPTION) {
           throw new Exception(resources.getString("signXml.notSigned"));
         }
       }
       
      }
      
//    удаляем все подписи из docSIG для вычисления хеша документа.
      if(n > 0){
        NodeList sigList1 = 
          docSIG.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        Node root = docSIG.getChildNodes().item(0);
        for(int i=n; i>0; i--){
          root.removeChild(sigList1.item(i-1));
        }
        String sss = stringFromDocument( docSIG );
        sss = normalize(sss);
        docSIG = getDocument(sss);
      }

      // n now holds the 1-based number of the signature being added.
      n += 1; // номер подписи
      
      templateId += n;
      signPropertyId += n;
      
      // The certificate's signature algorithm OID selects the digest and signature URIs written
      // into SignedInfo; any OID not listed aborts with a localized message.
      String sigOID = certificate.getSigAlgOID();
      String digestAlg = null, signatureAlg = null;
      
      if (sigOID == null || sigOID.equals("")) throw new Exception("OID = null");
      
      DateFormat outputFormat_local = null;
      DateFormat outputFormat_UTC = null; 

      ///////////////////////////////////////////////////////////////////////////////////////
      // ---- RSA алгоритмы -------------
      //
      if (sigOID.equals("1.2.840.113549.1.1.5")) { //RSA
        digestAlg = "http://www.w3.org/2000/09/xmldsig#sha1";
        signatureAlg = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
        
      } else if (sigOID.equals("1.2.804.2.1.1.1.1.3.2")) { // ГОСТ34311_DSTU
        
        digestAlg = "http://www.w3.org/2001/04/xmldsig-more#gost34311";
        signatureAlg = "http://www.w3.org/2001/04/xmldsig-more#gost34310-gost34311";
        
      // DSTU PB
      } else if (sigOID.equals("1.2.804.2.1.1.1.1.3.1.1")) {
        
        digestAlg = "http://www.w3.org/2001/04/xmldsig-more#gost34311";
        signatureAlg = "http://www.w3.org/2001/04/xmldsig-more#dstu4145pb-gost34311";
        
      // DSTU ONB
      } else if (sigOID.equals("1.2.804.2.1.1.1.1.3.1.2")) { 
        
        digestAlg = "http://www.w3.org/2001/04/xmldsig-more#gost34311";
        signatureAlg = "http://www.w3.org/2001/04/xmldsig-more#dstu4145onb-gost34311";
        
      } else {
        throw new Exception(getRecource("signXml.notSupportedAlg"));
      }
      
      byte[] in, out;

      //Получаем С14N для всего документа
      in = canonicalize(docSIG.getDocumentElement());
      // Digest of the C14N-with-comments bytes of the signature-free document; the encoded
      // certificate goes to jcsr.hash with the data.
      out = jcsr.hash(certificate.getEncoded(), in);

      // Only negative error codes count as a failure here, while envelopedVerifyOne treats any
      // nonzero code as failure.
      if (jcsr.lastError < 0 || jcsr.lastWindowsError < 0 ) 
        throw new Exception("Hash: " + 
          jcsrError.getErrorString(jcsr.lastError, jcsr.lastWindowsError));
      
      // The XAdES 1.3.2 namespace; envelopedVerifyOne looks up SignedProperties under the same
      // URI.
      String namespaceURI = "http://uri.etsi.org/01903/v1.3.2#";
      
      //Формируем Qualifing Propertys блок
      Element selement = createElement(docORG, "QualifyingProperties", "xades", namespaceURI);
      // Declares the prefix explicitly so the serialized output keeps the xades binding.
      selement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", namespaceURI);
      // Points at the Id that the XMLSignature below receives, e.g. "#Sign3".
      selement.setAttributeNS(null, "Target", "#" + templateId);
   
      Element signpelement = createElement(docORG, "SignedProperties", "xades", namespaceURI);
      signpelement.setAttributeNS(
          null, "Id", signPropertyId
      );
      // Registers the Id so the same-document reference "#" + signPropertyId can be found by Id
      // lookup.
      IdResolver.registerElementById(signpelement, signPropertyId);
      selement.appendChild(signpelement);

      Element signpselementp = createElement(docORG, "SignedSignatureProperties", "xades", namespaceURI);
      signpelement.appendChild(signpselementp);
      
      Element signpselement = createElement(docORG, "SigningTime", "xades", namespaceURI);
      signpselementp.appendChild(signpselement);

      Date now = new Date();
      // Local wall-clock time with milliseconds and no zone offset.
      String isoNow = (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")).format(now);
      signpselement.appendChild(docORG.createTextNode(isoNow));
      
      // SignerRole is added only for a non-empty role, after SigningTime inside
      // SignedSignatureProperties.
      if(role != null && !role.equals("")){
        // роль
        Element roleElement = createElement(docORG, "SignerRole", "xades", namespaceURI);
        signpselementp.appendChild(roleElement);
        roleElement.appendChild(docORG.createTextNode(role));
      }

      //Формируем DOM представление подписи
      // Create a DOM XMLSignatureFactory that will be used to generate the
      // enveloped signature
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        
      // Create a Reference to the enveloped document (in this case we are
      // signing the whole document, so a URI of "" signifies that) and
      // also specify the SHA1 digest algorithm and the ENVELOPED Transform.
        List refs = new ArrayList();
        
        // The whole-document reference (URI "") passes the JCSRJNI hash as a pre-calculated digest
        // value; its SHA-1 method URI is a placeholder that the DigestMethod rewrite later
        // replaces with digestAlg.
        Reference ref = fac.newReference("", 
                                         fac.newDigestMethod("http://www.w3.org/2000/09/xmldsig#sha1", null), 
                                         Collections.singletonList
                                         (
                                          fac.newTransform
                                          ("http://www.w3.org/2000/09/xmldsig#enveloped-signature", (TransformParameterSpec)null)), 
                                         null, 
                                         null,
                                         out);
        refs.add(ref);
        
        
        // The SignedProperties reference uses the document hash as a placeholder digest; its
        // DigestValue is overwritten below with the real hash of the canonicalized
        // SignedProperties.
        Reference ref1 = fac.newReference("#" + signPropertyId, 
                                         fac.newDigestMethod("http://www.w3.org/2000/09/xmldsig#sha1", null), 
                                         null, 
                                         namespaceURI + "SignedProperties", 
                                         null, 
                                         out);
        refs.add(ref1);
          
      // Create the SignedInfo
      SignedInfo si = fac.newSignedInfo
                     (fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE,(C14NMethodParameterSpec)null), 
                      fac.newSignatureMethod("http://www.w3.org/2000/09/xmldsig#rsa-sha1", null), 
                      refs);
      
       // Create a KeyInfo and add the X509Data to it
        KeyInfoFactory kif = fac.getKeyInfoFactory();
        // X509Data holds the subject name string and the certificate; envelopedVerifyOne reads
        // both back and requires the name to match the embedded certificate.
        List x509Content = new ArrayList();
        x509Content.add(certificate.getSubjectDN().getName());
        x509Content.add(certificate);
        X509Data xd = kif.newX509Data(x509Content);
        KeyInfo ki = kif.newKeyInfo(Collections.singletonList(xd));

      // QualifyingProperties as the content of ds:Object
      DOMStructure xmlContent = new DOMStructure(selement);
      
      List list1 = new ArrayList();
      list1.add(xmlContent);

      XMLObject obj1 = fac.newXMLObject(list1, null, null, null);
      // Create the XMLSignature (but don't sign it yet)
      XMLSignature signature = fac.newXMLSignature(si, ki, 
        Collections.singletonList(obj1), templateId, null);

      //Получаем Transformation для следующей подписи
      
      Transforms trsfrms = new Transforms(docORG);
      trsfrms.addTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature");
      trsfrms.addTransform("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");
     
      //ПОДПИСЫВАЕМ DOM ДЕРЕВО временным ключом DSA, чтобы получить шаблон подписи
      try
      {
      // The 512-bit DSA key exists only to make JSR-105 marshal a ds:Signature element into
      // docORG; any exception from this block is discarded, and the steps below work only on that
      // marshaled element.
      KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("DSA");
      keyPairGen.initialize(512);
      KeyPair keyPair = keyPairGen.generateKeyPair();
       
      DOMSignContext dsc = new DOMSignContext
        (keyPair.getPrivate(), docORG.getDocumentElement());
      String s = "http://www.w3.org/2000/09/xmldsig#";
      // Forces the "ds" prefix on the marshaled signature elements.
      dsc.putNamespacePrefix(s, "ds");
      signature.sign(dsc);
      
      } catch(Exception e) {}
      
      //Подписываем SignedInfo блок
      
      sDoc = stringFromDocument(docORG);
      // docSIG now becomes the output tree; the new signature is taken as item(n-1), e.g. item(2)
      // for signature 3, which requires signatures to appear in number order.
      sDoc = normalize(sDoc);
      docSIG = getDocument(sDoc);
      
      String namespaceDSIGURI = "http://www.w3.org/2000/09/xmldsig#";
      Element signature0 = (Element) docSIG.getElementsByTagNameNS(
          namespaceDSIGURI, 
          "Signature" 
      ).item(n -1);
      NodeList signNodes = signature0.getElementsByTagNameNS(
          "http://uri.etsi.org/01903/v1.3.2#", 
          "SignedProperties" 
      );

      byte [] digest=null, signature1=null;
      
      // SignedProperties is canonicalized from the reparsed tree, inside its Signature, so
      // inclusive C14N sees the same ancestor namespaces that envelopedVerifyOne sees when it
      // canonicalizes the saved document.
      byte [] signedXML = canonicalize((Element) signNodes.item(0));
      digest = jcsr.hash(certificate.getEncoded(), signedXML );
      if (jcsr.lastError < 0 || jcsr.lastWindowsError < 0 ) 
        throw new Exception("Hash: " + 
          jcsrError.getErrorString(jcsr.lastError, jcsr.lastWindowsError));
      
      // Written into the DigestValue of the second Reference (the SignedProperties one), replacing
      // the placeholder.
      String digest1 = Base64.encodeBytes(digest); 
            
      ((Element) signature0.getElementsByTagNameNS(
          namespaceDSIGURI, 
          "Reference"
      ).item(1)).getElementsByTagNameNS(
          namespaceDSIGURI, 
          "DigestValue" 
       ).item(0).getChildNodes().item(0).setNodeValue(digest1);
      
      Node root = signature0.getElementsByTagNameNS(
          namespaceDSIGURI, 
          "SignedInfo" 
       ).item(0);
      Element root1 = (Element) root;
      
      // правим алгоритмы
      signNodes =  root1.getElementsByTagNameNS(namespaceDSIGURI, "DigestMethod");
      // Rewrites the Algorithm attribute text of every DigestMethod in SignedInfo, covering both
      // references.
      int len = signNodes.getLength();
      for (int i = 0; i < len; i++) {
        Node node1 = (signNodes.item(i)).getAttributes().getNamedItem("Algorithm");
        node1.getChildNodes().item(0).setNodeValue(digestAlg);
      } 
       
      signNodes =  root1.getElementsByTagNameNS(namespaceDSIGURI, "SignatureMethod");
      // Only the first SignatureMethod is rewritten; there is one per SignedInfo.
      Node node1 = (signNodes.item(0)).getAttributes().getNamedItem("Algorithm");
      node1.getChildNodes().item(0).setNodeValue(signatureAlg);

      
      // SignedInfo is canonicalized only after every digest and algorithm patch, because the
      // signature covers those values; changing SignedInfo after this step would break
      // verification.
      byte [] signedInfo1 = canonicalize(root);
      signature1 = jcsr.sign(certificate.getEncoded(), signedInfo1);
      
      // A signing failure is detected only by a null result, not by the error fields.
      if( signature1 == null ) 
        throw new Exception("Sign: " + 
            jcsrError.getErrorString(jcsr.lastError, jcsr.lastWindowsError));
      
      String sc = Base64.encodeBytes(signature1);
      
      // SignatureValue is found under the parent of SignedInfo, i.e. inside the same Signature.
      Element format = (Element) (root1.getParentNode());
      Node root2 = format.getElementsByTagNameNS(namespaceDSIGURI, "SignatureValue").item(0);
      
      root2.appendChild(docSIG.createTextNode(sc));
     
      // The result is serialized without a further normalize pass.
      sDoc = stringFromDocument(docSIG);
      
    } catch (Exception e) {
      throw new SignatureException(e.getMessage());
    }
 
    return sDoc; 
  }
  
  
  /**
   * Formats with the default locale's date-time style in the default time zone; null gives null.
   * Used in the certificate validity messages.
   */
  public String getLocalDateTime(Date d){
    if(d == null) return null;   
    DateFormat dateFormat = 
      DateFormat.getDateTimeInstance();
      
    dateFormat.setCalendar(Calendar.getInstance());
    String isoNow = dateFormat.format(d);

    return isoNow;
  }


  /**
   * Returns {code, signatureNumber}. number is 0 for all, -1 for the last, or k for the k-th. Code
   * 1 means there are no signatures and code 2 means number is out of range; every other code
   * comes from envelopedVerifyOne. document keeps the signatures to be read, and doc is stripped
   * for hashing.
   */
  public int[] envelopedVerify(String xml, int number, JCSRJNI jcsr) throws Exception {
    int[] res={0, number};
    
    int i1 = 0;
    
    Document document = getDocument(xml);
    
    Document doc = getDocument(xml);
    
    String namespaceDSIGURI = "http://www.w3.org/2000/09/xmldsig#";
    NodeList signNodes = doc.getElementsByTagNameNS(
        namespaceDSIGURI, 
        "Signature"
    );
    if(signNodes == null ) {
      res[0] = 1;
      return res;
    }
    int n = signNodes.getLength(); // кол-во подписей
    if (n == 0) {
      res[0] = 1;
      return res;
    }
    
    // e.g. two signatures with number 3 return {2, 3}; number -1 passes because it is resolved
    // below.
    if (n < number || number < -1) { // проверяем интервал
      res[0] = 2; 
      return res;
    }
    
    textResult += getRecource("signXml.numberSigns") + n + CR;
    
    // Strips every signature, which must be a direct child of the document's first child node.
    Node root = doc.getChildNodes().item(0);
    for(int i=n; i>0; i--){
      root.removeChild(signNodes.item(i-1));
    }
    // The signed content is computed once and shared by every check, since each enveloped
    // signature covered the document with all signatures removed.
    byte[] signedXML = canonicalize( getDocument( normalize( stringFromDocument(doc) ) ).getDocumentElement() );
    
    // Stops at the first failure and reports its 1-based number; if all pass, the result stays {0,
    // 0}.
    if(number == 0){ // все подписи
      for(int i = 0; i < n; i++){
        i1 = i + 1;
        res[0] = envelopedVerifyOne( document, signedXML, i1, jcsr);
        if( res[0] != 0 ) {
          res[1] = i1;
          return res;
        }
      }
    }else{
      // -1 is resolved to the count, so res[1] reports the actual signature number checked.
      if (number == -1) number = n; // последняя подпись
      res[1] = number;
      res[0] = envelopedVerifyOne( document, signedXML, number, jcsr);
    }
    
    return res;
  }
  
  /**
   * Returns 0 when valid, 2 when there is no such signature, 3 when X509Data is missing, 4 for a
   * missing or mismatched subject name, 5 for a missing or unreadable certificate, 6 when
   * SignedInfo is missing, 7 for a bad first reference, 8 for a document digest mismatch, 10 for a
   * SignedProperties digest mismatch, 12 for a hash error and -1 when the signature check fails;
   * expired or not-yet-valid certificates throw instead.
   */
  public int envelopedVerifyOne(Document doc, byte[] signedXML, int numberSign, JCSRJNI jcsr) throws Exception {
    //Находим блок подписи с dereference на SignedProperties
    String namespaceDSIGURI = "http://www.w3.org/2000/09/xmldsig#";
    
    byte[] signature1=null;
    X509Certificate sigCert = null;
    
    int i1 = 0, i2 = 0;
    
    // numberSign is 1-based; 0 or a value past the count yields null and code 2.
    Node signature = doc.getElementsByTagNameNS(
          namespaceDSIGURI, 
          "Signature"
      ).item(numberSign - 1);
    if ( signature == null ) return 2;
      
    //Получаем сертификат ключа подписи из сообщения
    Node x509Data = ((Element) signature).getElementsByTagNameNS(
        namespaceDSIGURI, 
        "X509Data"
        ).item(0);
    if ( x509Data == null ) return 3;
   
    Node X509SN = ((Element) x509Data).getElementsByTagNameNS(
        namespaceDSIGURI, 
        "X509SubjectName"
    ).item(0);
    if ( X509SN == null ) return 4;
    
    String x509SN = X509SN.getChildNodes().item(0).getNodeValue();
 
    // Shows the name from "CN=" onward, e.g. "OU=Dept, CN=Test" shows "CN=Test"; without CN the
    // whole name is shown.
    int cnIndex = x509SN.indexOf("CN=");
    String s1 = cnIndex != -1 ? x509SN.substring(cnIndex) : "";
    if(s1 == null || s1.equals("")) s1 = x509SN;
    textResult += getRecource("signXml.X509SubjectDN") + s1 + CR;

    Node cn = ((Element) x509Data).getElementsByTagNameNS(
        namespaceDSIGURI, 
        "X509Certificate"
    ).item(0);
    if ( cn == null ) return 5;
    
    String certBase64 = cn.getChildNodes().item(0).getNodeValue();
    if(certBase64 == null) return 5;
    byte[] certData;
    try{
      certData = Base64.decode(certBase64);
      sigCert = PKIUtils.loadCertFromBytes(certData);
    } catch (Exception e) {
      return 5;
    }
    

    // сравниваем X509SN с SN из сертификата из сообщения
    if (!(x509SN.equals(sigCert.getSubjectX500Principal().getName()) || 
     x509SN.equals(sigCert.getSubjectDN().getName()))) {
      return 4;
    }
    
    // Проверяем срок действия сертификата
    try {
      // Validity is checked against the current time.
      sigCert.checkValidity();
    } catch (CertificateExpiredException e) {
      throw new Exception(getRecource("error.X509") + 
          CR + getRecource("error.X509CertificateExpired") + ": " + getLocalDateTime(sigCert.getNotAfter()));
    } catch (CertificateNotYetValidException e) {
      throw new Exception(getRecource("error.X509") + 
          CR + getRecource("error.X509CertificateNotYetValid") + ": " + getLocalDateTime(sigCert.getNotBefore()));
    } catch (CertificateException e) {
      throw new Exception( e.getMessage());
    }
    
    byte [] in, out;
    String hashData = null;
    //Вычисляем хеш-значение документа
    out = jcsr.hash(sigCert.getEncoded(), signedXML);
    if (out == null || jcsr.lastError != 0 || jcsr.lastWindowsError != 0) {
      textResult += 
          jcsrError.getErrorString(jcsr.lastError, jcsr.lastWindowsError) + CR;
      return 12;
    }
    hashData = Base64.encodeBytes(out);
    
    //Сверяем хеш-значение с записью в блоке ds:SignedInfo 
    Node signedInfoElement = ((Element) signature).getElementsByTagNameNS
      (namespaceDSIGURI, "SignedInfo").item(0);
    if (signedInfoElement == null) return 6;
    
    NodeList signNodes = ((Element) signedInfoElement).getElementsByTagNameNS
    (namespaceDSIGURI, "Reference");
    
    // The first Reference must cover the whole document, i.e. have URI="".
    Node uri0 = signNodes.item(0);
    String uri1 = uri0.getAttributes().getNamedItem("URI").getChildNodes().item(0).getNodeValue();
    if (!uri1.equals("")) return 7;
    
    NodeList dvElement = ((Element) uri0).getElementsByTagNameNS
      (namespaceDSIGURI, "DigestValue");
    if (dvElement == null) return 7; 
    Node digValue = dvElement.item(0).getChildNodes().item(0);
    
    if (digValue == null) return 8;
    String digestValue = digValue.getNodeValue();
    
    // Compares Base64 strings exactly, so signing and verifying must produce identical encodings.
    if(!digestValue.equals(hashData)) return 8;
    
    // The SignedProperties digest is checked only when SignedInfo holds exactly two references.
    if (signNodes.getLength() == 2) { // если есть SignedProperties
    
    //Сверяем хеш-значение свойств сигнатуры с записью в блоке ds:SignedInfo
      NodeList signNodesPr = ((Element) signNodes.item(1)).getElementsByTagNameNS
      (namespaceDSIGURI, "DigestValue");
  
      if (signNodesPr == null) return 8;
      Node signNodesPrH = signNodesPr.item(0).getChildNodes().item(0);
      if (signNodesPrH == null) return 10;
    
      String SignedPropertyHashStored = signNodesPrH.getNodeValue();
    
      Node sigProps = ((Element) signature).getElementsByTagNameNS(
          "http://uri.etsi.org/01903/v1.3.2#", 
          "SignedProperties" 
       ).item(0);
  
    
      // Canonicalized in place inside the signed document, mirroring how signing hashed it.
      byte [] inPr = canonicalize((Element) sigProps);
      byte [] outPr = jcsr.hash(sigCert.getEncoded(), inPr);
      if (outPr == null || jcsr.lastError != 0 || jcsr.lastWindowsError != 0) {
        textResult +=
            jcsrError.getErrorString(jcsr.lastError, jcsr.lastWindowsError) + CR;
        return 12;
      }
    
      String hashPr = Base64.encodeBytes(outPr);
    
      if(!SignedPropertyHashStored.equals(hashPr)) return 10;
    }

      //Проверить на соответсвие открытого ключа и ЭЦП, 
      //хранимое значение сравнить с хэш-информацией SignedInfo

      Node signature1Node = ((Element) signature).getElementsByTagNameNS
        (namespaceDSIGURI, "SignatureValue").item(0).getChildNodes().item(0);
      String ss = signature1Node.getNodeValue();
      
      signature1 = Base64.decode(ss);
      
      // для DSTU убираем нули перед подписью
      if(sigCert.getSigAlgOID().equals("1.2.804.2.1.1.1.1.3.2")){ 
        // For this OID, up to two leading zero bytes are stripped, e.g. 00 00 AB… becomes AB… and
        // 00 AB… becomes AB….
        int ii = 0;
        Byte B0 = Byte.decode("0");
        for(int i =0; i<2; i++){
          if(B0.compareTo(Byte.valueOf(signature1[i]))==0) ii++;
          else break;
        }
        if(ii > 0) {
          byte[] signature0 = new byte[signature1.length - ii];
          System.arraycopy(signature1, ii, signature0, 0, signature0.length);
          signature1 = signature0;
        }
      }
      
      in = canonicalize((Element) signedInfoElement);
      // Verifies the signature value over the canonical SignedInfo; a false result or any nonzero
      // error code gives -1.
      if(!jcsr.verify(sigCert.getEncoded(), in, signature1) || 
          jcsr.lastError != 0 || jcsr.lastWindowsError != 0){
        textResult += 
            jcsrError.getErrorString(jcsr.lastError, jcsr.lastWindowsError) + CR;
        return -1;
      }

    return 0;
  }
  
  private Element createElement(Document document, String localName, String nsPrefix, String namespaceURI)
  {
    // A null prefix creates an unprefixed element in the given namespace.
    Element e1 = document.createElementNS(namespaceURI, nsPrefix == null ? localName : nsPrefix + ":" + localName);
    return e1;
  }
  

  public byte[] canonicalize(Node node) throws Exception {
    String str = "";
    try {
      // Apache XML Security needs Init.init() once per JVM before a Canonicalizer is requested.
      if(Init.isInitialized() == false)
      {
        Init.init();
      }
    
      Canonicalizer canon = 
          Canonicalizer.getInstance("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");
  
      byte[] bytes = canon.canonicalizeSubtree(node);    
      // Decodes and re-encodes with the platform default charset, so the returned bytes depend on
      // it; signing and verifying must run with the same default charset to get equal hashes.
      str = new String(bytes);
      
      // Drops everything from a "</#document>" marker onward when the canonical text contains one.
      int idx = str.indexOf("</#document>");
      if(idx != -1) {
        str = str.substring(0, idx);

      }
    } catch(NoClassDefFoundError e) {
      throw new Exception("Canonicalizer error: NoClassDefFoundError " + e.getMessage());
    } catch(Exception e) {
      throw new Exception("Canonicalizer error: " + e.getMessage());
    } catch(Error e) {
      throw new Exception("Canonicalizer error: " + e.getMessage());
    }
   
    return str.getBytes();
  }

  public String stringFromDocument(Document doc) throws TransformerException {
    StringWriter sw = null;
    try {
      // Indented by two with no line wrapping and windows-1251 declared; the output is a Java
      // String, not encoded bytes.
      OutputFormat format  = new OutputFormat(doc);
      format.setLineWidth(0);
      format.setIndenting(true);
      format.setIndent(2);
      format.setEncoding("windows-1251");
      sw  = new StringWriter();
      XMLSerializer serial = new XMLSerializer(sw,format);
      serial.serialize(doc);
      return sw.toString();
    } catch (Exception e) {
      throw new TransformerException(e.getMessage());
    }
  }

  public Document getDocument(String sXml) throws Exception{
    // Null or empty input throws with a localized prefix.
    if(sXml == null || sXml.equals("")) throw new Exception(getRecource("error.Xml") + "XML = null");

    String sDocumentInCP1251 = sXml;
    InputSource in = null;
    ByteArrayInputStream byteIs = null;

    // A windows-1251 declaration is prepended only when the text has no "<?xml" at all.
    if(sXml.indexOf("<?xml") == -1)
      sDocumentInCP1251 = "<?xml version=\"1.0\" encoding=\"windows-1251\"?>\n" + sXml;

    try {
      // Encoding to windows-1251 turns characters it cannot represent into '?', which the parser
      // then reads as plain text.
      byteIs = new ByteArrayInputStream (sDocumentInCP1251.getBytes("windows-1251"));
      in = new InputSource(byteIs);
      in.setEncoding("windows-1251");
      DOMParser parser = new DOMParser();
      // внешние сущности и DTD не загружаем
      parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
      parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      parser.parse(in);
      // Every call returns a new, independent tree, which is why callers parse the same string
      // twice to get separate copies.
      return parser.getDocument();
    } catch (Exception e) {
      throw new Exception("getDocumet: " + e.getMessage());
    } finally {
      if(byteIs!=null) byteIs.close();
    }
  }
  
  public String normalize(String xml) throws Exception{
    StringWriter sw = null;
    String sXml = "";
    ByteArrayInputStream byteIs = null;

    // Empty or null input returns null instead of throwing.
    if(xml == null || xml.equals("")) return null;

    try {
      Document doc = getDocument(xml);
      OutputFormat format  = new OutputFormat(doc);
      format.setLineWidth(0);
      format.setIndenting(true);
      format.setIndent(2);
      format.setEncoding("windows-1251");
      sw  = new StringWriter();
      XMLSerializer serial = new XMLSerializer(sw,format);
      serial.serialize(doc);
      sXml = sw.toString();
      // The pattern is a newline, one space per indent step, then another newline, i.e. "\n  \n"
      // for indent 2: a line holding exactly the indentation.
      String sN = "\n";
      for(int i = 0; i < format.getIndent(); i++) {
        sN += " ";
      }
      sN += "\n";
      int n = sXml.indexOf(sN);
      while (n != -1){
        // Cuts the first newline plus the indent spaces and keeps the second newline, e.g. "a\n
        // \nb" becomes "a\nb"; lines with any other amount of whitespace stay.
        sXml = sXml.substring(0,n) + sXml.substring(n + 1 + format.getIndent());
        n = sXml.indexOf(sN);
        textResult += "delete row" + CR;
      }
    } catch (SAXException e) {
      // Also prints a notice to standard output before wrapping the parse error.
      System.out.println("document is not well-formed.");
      throw new Exception("printXml: " + e.toString());
    } catch (FactoryConfigurationError e) {
      throw new Exception("printXml: " + e.toString());
    } catch (NullPointerException e) {
      throw new Exception("printXml: " + e.toString());
    } catch (Exception e) {
      throw new Exception("printXml: " + e.getMessage());
    } finally {
      if(byteIs!=null) byteIs.close();
    }
    return sXml;
  }
}
