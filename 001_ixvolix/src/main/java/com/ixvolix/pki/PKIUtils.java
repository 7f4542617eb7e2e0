/*
 * Static helpers for X.509 and PKCS#7 work: verifying a PKCS#7 signature against the signer with a
 * given subject key identifier, reading certificate fields and key usage, parsing certificates
 * from Base64 or DER, extracting e-mail addresses, key identifiers and directory attributes, and
 * fetching CRLs. The two verifyPkcs7Sign overloads share one table of integer result codes, and
 * the String overload decodes its inputs before delegating. Key identifiers are read by stripping
 * the DER wrappers from getExtensionValue and hex-encoding the rest, and the signature check,
 * getCertAttributeAsString and getCRL all match on these hex strings. CRLs are obtained two ways:
 * loadCRL fetches every URI distribution point synchronously through the JDK's internal extension
 * classes, while getCRL tries distribution point URLs one at a time under a timeout via TaskCRL
 * and reports a status code in a ReturnedCRLStructure. Both set JVM-wide proxy system properties
 * before connecting.
 */
package com.ixvolix.pki;

import com.ixvolix.asn1.ASN1OctetString;
import com.ixvolix.asn1.ASN1PrintableString;
import com.ixvolix.asn1.ASN1SequenceOf;
import com.ixvolix.asn1.ASN1Set;
import com.ixvolix.asn1.ASN1Tools;
import com.ixvolix.asn1.x509.Attribute;
import com.ixvolix.security.crypto.pkcs.pkcs7.PKCS7;
import com.ixvolix.security.crypto.pkcs.pkcs7.SignerInfo;
import com.ixvolix.security.provider.AMBProvider;
import com.ixvolix.util.Base64;
import com.ixvolix.util.Hex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.Principal;
import java.security.Security;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.crypto.spec.IvParameterSpec;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import sun.security.util.DerValue;
import sun.security.x509.CRLDistributionPointsExtension;
import sun.security.x509.DistributionPoint;
import sun.security.x509.GeneralName;
import sun.security.x509.GeneralNameInterface;
import sun.security.x509.GeneralNames;
import sun.security.x509.RFC822Name;
import sun.security.x509.SubjectAlternativeNameExtension;
import sun.security.x509.X509CRLImpl;
import sun.security.x509.X509CertImpl;

/**
* Class PKIUtils is utility class that's specialize for PKI extracting, converting
* and etc.
*/
public class PKIUtils
        implements Serializable {
    private static final long serialVersionUID = 1L;

    final static byte[] iv = { 0, 0, 0, 0, 0, 0, 0, 0 };
    final static byte[] PADDING = { (byte) 0x80, 0, 0, 0, 0, 0, 0, 0 };
    static IvParameterSpec ivSpec = new IvParameterSpec(iv);
    final static int TDES_KEY_LENGTH = 24;
    final static int TDES_BLOCK_SIZE = 8;

    public PKIUtils() {
    }

    /**
    * Verify pkcs7 sign.
    * @param data data for signing
    * @param signatureBase64 signature in Base64 Encoding
    * @param keyIdentifierHex subject key identifier of the signer certificate in Hex encoding
    * @return int return error code
    */
    public static int verifyPkcs7Sign(String data, String signatureBase64,
            String keyIdentifierHex) {
        // Checks run in order, so a call with both signature and key id null reports 1, not 2;
        // codes 1 and 2 mean the same here as in the byte-array overload.
        if (signatureBase64 == null) {
            return 1; // signature is null
        }

        if (keyIdentifierHex == null) {
            return 2; // key identifier is null
        }

        byte[] signature = null;

        // Decoding failures get codes 6 and 7, which the byte-array overload never returns, so a
        // caller can tell a malformed input string from a bad signature.
        try {
            signature = Base64.decode(signatureBase64);
        } catch (Exception e) {
            return 6; // base64 decoding error
        }

        byte[] keyIdentifier = null;

        try {
            keyIdentifier = Hex.decode(keyIdentifierHex);
        } catch (Exception e) {
            return 7; // hex decoding error
        }
        
        String datas = null;
        
        // The text is encoded as windows-1251 and round-tripped through ISO-8859-1, which maps
        // each byte to one char and back, so the bytes verified are exactly the windows-1251
        // encoding; for example "A" becomes the single byte 0x41. getBytes replaces characters the
        // charset cannot represent instead of failing, so 8 only arises when the charset itself is
        // unavailable.
        try{
            if (data != null) {
                datas = new String(data.getBytes("windows-1251"), Charset.forName("ISO-8859-1"));
            }
        }catch(Exception e){
            return 8; // data encoding error
        }

        if (data != null) {
            return verifyPkcs7Sign(datas.getBytes(Charset.forName("ISO-8859-1")), signature, keyIdentifier);
        } else {
            return verifyPkcs7Sign(null, signature, keyIdentifier);
        }
    }

    /**
    * Verify pkcs7 sign.
    * @param data signed data
    * @param signature pkcs7 signature
    * @param keyIdentifier subject key identifier of the signer certificate
    * @return int return error code
    */
    public static int verifyPkcs7Sign(byte[] data,
            byte[] signature,
            byte[] keyIdentifier) {
        // The provider is registered JVM-wide at the highest priority the first time through;
        // later calls find it by name and skip the insertion. A failure here returns 10 before the
        // arguments are checked, so 10 can hide a 1 or 2.
        try {
            if (Security.getProvider("AMB") == null) {
                Security.insertProviderAt(new AMBProvider(), 1);
            }
        } catch (Exception e) {
            return 10; // initialization error.
        }

        if (signature == null) {
            return 1; // signature is null
        }

        if (keyIdentifier == null) {
            return 2; // key identifier is null
        }

        PKCS7 p7 = null;
        SignerInfo[] signerInformation = null;

        // A signature blob that PKCS7 cannot parse reports 1, the same code as a null signature.
        try {
            p7 = new PKCS7(signature);
            signerInformation = p7.getSignerInfos();
        } catch (Exception e) {
            return 1; // signature can't be parsed
        }

        X509Certificate x509 = null;

        int indexInSignInf = -1;

        // Matching is done on hex text: the requested key id is encoded with the same Hex class
        // that getSubjectKeyIdentifier uses, so both sides have the same form before the string
        // comparison.
        String keyIdentifierInHex = Hex.encode(keyIdentifier);

        try {
            // The first signer whose certificate's subject key identifier equals the requested one
            // wins; a certificate without that extension yields null and never matches. An
            // exception from any signer stops the search with 3, even if a later signer would have
            // matched.
            for (int i = 0; i < signerInformation.length; i++) {
                x509 = signerInformation[i].getCertificate(p7);

                String subjectKeyIdentifier = getSubjectKeyIdentifier(x509);

                if (keyIdentifierInHex.equals(subjectKeyIdentifier)) {
                    indexInSignInf = i;

                    break;
                }
            }
        } catch (Exception e) {
            return 3; // certificate can't be parsed
        }

        if (indexInSignInf < 0) {
            return 4; // certificate absent
        }

        // A non-null result from verify is taken as success; a null result and any exception both
        // map to 5.
        try {
            if (p7.verify(signerInformation[indexInSignInf], data) != null) {
                return 0; // OK
            }

            return 5; // incompatible signature, or data
        } catch (Exception e) {
            return 5; // incompatible signature, or data
        }
    }

    /**
    * Get attributes from certificate as String.
    * @param cert certificate
    * @return String[7] Extracted attributes. The attributes are follow:
    * <ul>
    * <li> [0] - IssuerDN,
    * <li> [1] - SerialNumber,
    * <li> [2] - SubjectDN,
    * <li> [3] - SubjectKeyIdentifier (HEX)
    * <li> [4] - AuthorityKeyIdentifier (HEX),
    * <li> [5] - NotBefore (date string),
    * <li> [6] - NotAfter (date string)
    * </ul>
    * @throws Exception throws an exception when it's necessary
    * 
    */
    public static String[] getCertAttributeAsString(byte[] cert)
            throws Exception {
        // A null array returns null, and so does an empty one, because loadCertFromBytes yields no
        // certificate for it; bytes that fail to parse throw CertificateException instead.
        if (cert == null) {
            return null;
        }

        X509Certificate c = loadCertFromBytes(cert);

        if (c == null) {
            return null;
        }

        return getCertAttributeAsString(c);
    }

    /**
    * Get attributes from certificate as String.
    * @param cert certificate
    * @return String[7] Extracted attributes. The attributes are follow:
    * <ul>
    * <li> [0] - IssuerDN,
    * <li> [1] - SerialNumber,
    * <li> [2] - SubjectDN,
    * <li> [3] - SubjectKeyIdentifier (HEX)
    * <li> [4] - AuthorityKeyIdentifier (HEX),
    * <li> [5] - NotBefore (date string),
    * <li> [6] - NotAfter (date string)
    * </ul>
    */
    public static String[] getCertAttributeAsString(X509Certificate cert) {
        if (cert == null) {
            return null;
        }

        // Fields are filled in order and any missing one aborts with null, so a certificate
        // lacking either key identifier extension yields null rather than a partly filled array.
        String certAttr[] = new String[7];

        Principal pr = cert.getIssuerDN();

        if (pr == null) {
            return null;
        }

        certAttr[0] = pr.getName();

        BigInteger bigInt = cert.getSerialNumber();

        if (bigInt == null) {
            return null;
        }

        // The serial is rendered in decimal by BigInteger's toString, so serial 0x1F becomes "31".
        certAttr[1] = "" + bigInt;

        pr = cert.getSubjectDN();

        if (pr == null) {
            return null;
        }

        certAttr[2] = pr.getName();

        certAttr[3] = getSubjectKeyIdentifier(cert);

        if (certAttr[3] == null) {
            return null;
        }

        certAttr[4] = getAuthorityKeyIdentifier(cert);

        if (certAttr[4] == null) {
            return null;
        }

        // Dates use the default locale and time zone of DateFormat.getDateTimeInstance, so the
        // strings differ between machines and suit display rather than parsing.
        Date dt = cert.getNotBefore();

        certAttr[5] = DateFormat.getDateTimeInstance().format(dt);

        dt = cert.getNotAfter();

        certAttr[6] = DateFormat.getDateTimeInstance().format(dt);

        return certAttr;
    }

    /**
    * Is certificate to encrypting.
    * @param c certificate
    * @return boolean If true the certificate is to encrypting
    * is false <em>otherwise</em>.
    */
    public static boolean isCertToEncripting(X509Certificate c) {
        if (c == null) {
            return false;
        }

        // getKeyUsage returns the RFC 5280 bits in order: 0 digitalSignature, 1 nonRepudiation, 2
        // keyEncipherment, 3 dataEncipherment, 4 keyAgreement, 5 keyCertSign, 6 cRLSign, 7
        // encipherOnly, 8 decipherOnly; null means the extension is absent, which counts as not
        // for encryption.
        boolean[] k_u = c.getKeyUsage();

        if (k_u == null) {
            return false;
        }

        boolean wrong = false;

        // A certificate qualifies unless it carries a signing bit, a certificate or CRL signing
        // bit, or dataEncipherment without keyEncipherment. For example keyEncipherment alone
        // passes, dataEncipherment alone fails, and a key usage with every bit clear passes.
        if ((k_u[0] == true) || (k_u[1] == true)) {
            wrong = true;
        } else if ((k_u[5] == true) || (k_u[6] == true)) {
            wrong = true;
        } else if ((k_u[2] == false) && (k_u[3] == true)) {
            wrong = true;
        }

        return !wrong;
    }

    /**
    * Is certificate to signing.
    * @param c certificate
    * @return boolean If true the certificate is to signing
    * is false <em>otherwise</em>.
    */
    public static boolean isCertToSigning(X509Certificate c) {
        if (c == null) {
            return false;
        }

        boolean[] k_u = c.getKeyUsage();

        if (k_u == null) {
            return false;
        }

        boolean wrong = false;

        // Both digitalSignature and nonRepudiation must be set and every bit from 2 to 8 clear;
        // bits {0,1} give true, while {0,1,2} or {0} alone give false.
        if ((k_u[0] == true) && (k_u[1] == true)) {
            if ((k_u[2] == true) || (k_u[3] == true) || (k_u[4] == true)
                    || (k_u[5] == true) || (k_u[6] == true) || (k_u[7] == true)
                    || (k_u[8] == true)) {
                wrong = true;
            }
        } else {
            wrong = true;
        }

        return !wrong;
    }

    /**
    * Gets certificate type.
    * @param c certificate
    * @return int The method returns:<br>
    * 1 - if the certificate used only for encrypting files,<br>
    * 0 - if the certificate used only for signing hashes,<br>
    * 2 - if the certificate used for signing hashes and encrypting files,<br>
    * 3 - if the certificate used for key agreement,<br>
    * -1 - <em>otherwise</em>.
    */
    public static int getCertType(X509Certificate c) {
        int certType = -1;

        if (c == null) {
            return certType;
        }

        boolean[] k_u = c.getKeyUsage();

        if (k_u == null) {
            return certType;
        }

        // The three checks run in sequence and later ones overwrite earlier ones. Bits {0,1,2}
        // first give 0, then 2; bits {2,4} give 1, then 3; bits {0,4} give 2; bit {0} alone
        // matches nothing and stays -1.
        if ((k_u[0] == true) && (k_u[1] == true)) {
            certType = 0;
        }

        if ((k_u[2] == true) || (k_u[3] == true)) {
            if (k_u[0] == true) {
                certType = 2;
            } else {
                certType = 1;
            }
        }

        if (k_u[4] == true) {
            if (k_u[0] == true) {
                certType = 2;
            } else {
                certType = 3;
            }
        }

        return certType;
    }

    /**
    * Extract certificate from PEM format.
    * @param certString certificate in PEM format or simple base64 strung of certificate
    * @return X509Certificate the certificate or null
    */
    public static X509Certificate loadCertFromBase64(String certString) {
        X509Certificate cert = null;

        String beginPem = "-----BEGIN CERTIFICATE-----";
        String endPem = "-----END CERTIFICATE-----";

        String strCert = new String(certString);

        // When the header is present, it and the one character after it, normally the line break,
        // are dropped; without a header the whole string is treated as Base64.
        int i = strCert.indexOf(beginPem);

        if (i != -1) {
            // also skip the character following the header
            strCert = strCert.substring(i + beginPem.length() + 1);
        }

        // Everything from the footer onward is cut off; the search runs after header removal, so
        // it works whether or not a header existed.
        i = strCert.indexOf(endPem);
        if (i != -1) {
            strCert = strCert.substring(0, i);
        }

        // Any decode or parse failure, including a CertificateException from loadCertFromBytes,
        // becomes a null result, so callers cannot tell bad Base64 from a bad certificate.
        try {
            byte[] bytes = Base64.decode(strCert);
            if (bytes != null) {
                cert = loadCertFromBytes(bytes);
            }
        } catch (Exception ignore) {
        	cert = null;
        }

        return cert;
    }

    /**
    * Loads certificate from byte array.
    * @param certBytes certificate
    * @return X509Certificate the loaded certificate
    * @throws CertificateException throws an exception when it's necessary
    * 
    */
    public static X509Certificate loadCertFromBytes(byte[] certBytes)
            throws CertificateException {
    	// An empty array skips parsing and returns null; otherwise generateCertificate reads one
    	// certificate from the start of the stream.
    	X509Certificate cert = null;

        try {
            CertificateFactory cf = java.security.cert.CertificateFactory.getInstance(
                    "X.509");

            ByteArrayInputStream bais = new ByteArrayInputStream(certBytes);

            if (bais.available() > 0) {
                cert = (X509Certificate) cf.generateCertificate(bais);
            }
        } catch (Exception e) {
            // Every failure, including a null array, is rethrown as CertificateException carrying
            // only the message, so the original cause is not attached.
            throw new CertificateException(e.getMessage());
        }

        return cert;
    }

    /**
    * Get subject key identifier.
    * @param cert certificate
    * @return String Subject key identifier.
    */
    public static String getSubjectKeyIdentifier(X509Certificate cert) {
        String subjectKeyIdentifierHex = null;

        if (cert == null) {
            return null;
        }

        String SubjectKeyIdentifierOID = "2.5.29.14";

        // getExtensionValue returns the extension wrapped in an outer DER OCTET STRING, and the
        // key identifier is itself an inner OCTET STRING. Skipping four bytes drops both
        // tag-length pairs when they use short-form lengths: a 20-byte identifier arrives as 24
        // bytes and leaves 20, which Hex turns into 40 characters.
        byte[] subjectKeyIdentifierExt = cert.getExtensionValue(SubjectKeyIdentifierOID);

        if (subjectKeyIdentifierExt != null) {
            byte[] keyId = new byte[subjectKeyIdentifierExt.length - 4];

            System.arraycopy(subjectKeyIdentifierExt, 4, keyId, 0, keyId.length);

            subjectKeyIdentifierHex = Hex.encode(keyId);
        }

        return subjectKeyIdentifierHex == null ? null : subjectKeyIdentifierHex.trim();
    }

    /**
    * Get authority key identifier.
    * @param cert certificate
    * @return String authority key identifier.
    */
    public static String getAuthorityKeyIdentifier(X509Certificate cert) {
        String authorityKeyIdentifierHex = null;

        if (cert == null) {
            return null;
        }

        String AuthorityKeyIdentifierOID = "2.5.29.35";

        byte[] authorityKeyIdentifierExt = cert.getExtensionValue(AuthorityKeyIdentifierOID);

        if (authorityKeyIdentifierExt != null) {
            // The value is an outer OCTET STRING holding a SEQUENCE whose first element is the [0]
            // keyIdentifier, so six bytes are three short-form tag-length pairs; a 20-byte
            // identifier arrives as 26 bytes and leaves 20.
            byte[] keyId = new byte[authorityKeyIdentifierExt.length - 6];

            System.arraycopy(authorityKeyIdentifierExt, 6, keyId, 0, keyId.length);

            authorityKeyIdentifierHex = Hex.encode(keyId);
        }

        return authorityKeyIdentifierHex == null ? null : authorityKeyIdentifierHex.trim();
    }

    /**
    * Get e-mail address from certificate.
    * @param cert certificate
    * @return String e-mail address
    */
    public static String getEmailFromX509(X509Certificate cert) {
        String email = null;

        if (cert == null) {
            return null;
        }

        String SubAltNameExt = "2.5.29.17";

        byte[] altNameExt = cert.getExtensionValue(SubAltNameExt);

        if (altNameExt != null) {

            try {
                // DerValue strips the outer OCTET STRING that getExtensionValue adds; the inner
                // bytes are the GeneralNames sequence that SubjectAlternativeNameExtension parses,
                // with criticality set to false since only the names are read.
                DerValue dv = new DerValue(altNameExt);

                byte[] rawValue = dv.getOctetString();

                SubjectAlternativeNameExtension altName = new SubjectAlternativeNameExtension(
                        Boolean.FALSE, rawValue);

                GeneralNames names = null;

                List<Integer> list = new ArrayList<Integer>(2); 

                try {
                    names = (GeneralNames) altName.get(SubjectAlternativeNameExtension.SUBJECT_NAME);

                    // Each rfc822Name overwrites the previous one, so with several e-mail entries
                    // the last is returned; other name types are passed over. Any parsing error is
                    // swallowed and leaves email null, which falls through to the subject DN
                    // search.
                    for (Object o : names.names()) {
                        GeneralName gn = (GeneralName) o;

                        GeneralNameInterface gni = gn.getName();

                        int tag = gni.getType();

                        list.add(Integer.valueOf(tag));

                        switch (tag) {
                        case 0x00: // otherName

                            break;

                        case 0x01: // rfc822Name
                            RFC822Name rfc822name = (RFC822Name) gni;
                            email = rfc822name.getName();

                            break;

                        case 0x02: // dNSName

                            break;

                        case 0x03: // x400Address

                            break;

                        case 0x04: // directoryName

                            break;

                        case 0x05: // ediPartyName

                            break;

                        case 0x06: // uniformResourceIdentifier

                            break;

                        case 0x07: // iPAddress

                            break;

                        case 0x08: // registeredID

                            break;
                        }
                    }
                } catch (IOException e) {
                }
            } catch (Exception e) {
            }
        }

            if ((email == null) || email.equals("")) {
                String name = null;

                try {
                    name = ((X509Certificate) cert).getSubjectDN().getName();
                } catch (Exception e) {

                    return null;
                }

                String prefix = "EMAILADDRESS=";

                int emailAddrInd = name.indexOf(prefix);

                if (emailAddrInd >= 0) {
                    String sName;
                    sName = name.substring(emailAddrInd + prefix.length());

                    int commInd = sName.indexOf(",");

                    if (commInd > 0) {
                        email = sName.substring(0, commInd);
                    } else {
                        email = sName;
                    }
                }
            }

        return email;
    }

    /**
    * Load crl.
    * @param c certificate
    * @return Collection<CRL> Collection with containing exactly crls.
    * @throws CRLException throws an exception when it's necessary
    * 
    */
    public static Collection<CRL> loadCRL(X509Certificate c)
            throws CRLException {
        X509CRLImpl crl = null;
        Collection<CRL> tmpCrls = new ArrayList<CRL>();
        Map<String, X509CRLImpl> crls = new HashMap<String, X509CRLImpl>();
        // The cast requires the JDK's own certificate implementation, as produced by its X.509
        // CertificateFactory; it sits outside the try, so a mismatch surfaces as
        // ClassCastException rather than CRLException.
        X509CertImpl x509 = (X509CertImpl) c;
        CRLDistributionPointsExtension crlExt = x509.getCRLDistributionPointsExtension();

        if (crlExt != null) {
            try {
                // These properties are JVM-wide, so calling this method changes proxy behaviour
                // for the whole process.
                System.setProperty("java.net.useSystemProxies", "true");
                System.setProperty("http.proxySet", "true");
                Proxy proxy = null;

                // The selector is probed once with a fixed external URI only to decide whether a
                // proxy entry exists; the proxy for each CRL URL is then selected again for that
                // URL when connecting.
                ProxySelector proxySel = ProxySelector.getDefault();
                try {

                    List<Proxy> proxyList = proxySel.select(new URI("http://google.com.ua"));

                    if ((proxyList != null) && (proxyList.size() > 0)) {
                        proxy = proxyList.get(0);
                    }
                } catch (Exception ex) {
                    System.out.println(ex.toString());
                }

                CertificateFactory crlFactory = CertificateFactory.getInstance("X.509");

                List<DistributionPoint> point = crlExt.get(CRLDistributionPointsExtension.POINTS);

                for (Iterator<DistributionPoint> i = point.iterator(); i.hasNext();) {
                    DistributionPoint crlPoint = i.next();

                    GeneralNames name = crlPoint.getFullName();
                    String url;

                    for (Iterator<GeneralName> j = name.names().iterator(); j.hasNext();) {
                        GeneralName urls = j.next();
                        String temp = urls.toString();

                        // Only URI names are used, recognised by the text the JDK's GeneralName
                        // toString produces for them; directory names and other kinds are skipped.
                        if (temp.startsWith("URIName: ")) {
                            url = temp.substring("URIName: ".length());
                            InputStream inStr = null;

                            // The cache map is created for each call, so it only prevents fetching
                            // the same URL twice within one call; a cached CRL whose next update
                            // time has passed is dropped and fetched again.
                            synchronized (crls) {
                                crl = (X509CRLImpl) crls.get(url);
                                if ((crl != null)
                                        && (crl.getNextUpdate().before(new Date()))) {
                                    crls.remove(url);
                                    crl = null;
                                }

                                if (crl == null) {

                                    try {
                                        URL urlObj;
                                        URLConnection conn;
                                        if (proxy != null) {
                                            urlObj = new URL(url);
                                            conn = urlObj.openConnection(proxySel.select(new URI(url)).get(0));
                                        } else {
                                            urlObj = new URL(url);
                                            conn = urlObj.openConnection();
                                        }
                                        conn.connect();
                                        inStr = conn.getInputStream();
                                        // The stream is closed in finally even when parsing fails;
                                        // the CRL is cached under its URL and added once per URI
                                        // name, so a URL listed twice appears twice in the result.
                                        crl = (X509CRLImpl) crlFactory.generateCRL(inStr);
                                    } finally {
                                        if (inStr != null) {
                                            inStr.close();
                                        }
                                    }
                                    crls.put(url, crl);
                                }
                            }
                            tmpCrls.add(crl);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, whether network, parsing or proxy selection, aborts the whole load,
                // discards CRLs already fetched, and is rethrown as CRLException with the cause
                // attached.
                throw new CRLException(e);
            }
        }

        return tmpCrls;
    }

    /**
    * Gets IssuerDN field of certificate.
    * @param cert certificate
    * @param id - constant of name field (for example Rdn.COMMON_NAME)
    * @return String IssuerDN field value.
    * @throws InvalidNameException throws an exception when it's necessary
    * 
    */
    public static String getIssuerDNField(X509Certificate cert, String id)
            throws InvalidNameException {
        // cert must not be null; getPrincipalField decides which RDN is returned.
        return getPrincipalField(cert.getIssuerDN(), id);
    }

    /**
    * Gets SubjectDN field of certificate.
    * @param cert certificate
    * @param id - constant of name field (for example Rdn.COMMON_NAME)
    * @return String SubjectDN field value.
    * @throws InvalidNameException throws an exception when it's necessary
    * 
    */
    public static String getSubjectDNField(X509Certificate cert, String id)
            throws InvalidNameException {
        return getPrincipalField(cert.getSubjectDN(), id);
    }

    /**
    * Gets subject or issuer field of certificate.
    * @param principal principal
    * @param id - constant of name field (for example Rdn.COMMON_NAME)
    * @return String Subject field.
    */
    public static String getPrincipalField(Principal principal, String id) {
        // The DN text from getName is parsed as an LDAP name, whose RDN list runs right to left,
        // so the first match found is the rightmost one in the string. Type comparison is exact
        // and case-sensitive: id "CN" matches "CN=Test" but not "cn=Test". An unparseable name or
        // no match gives "", never null.
        String val = "";
        String name = principal.getName();

        try {
            LdapName ln = new LdapName(name);
            List<Rdn> l = ln.getRdns();
            
            for (Rdn rdn : l) {
                if (rdn.getType().equals(id)) {
                    val = rdn.getValue().toString();

                    break;
                }
            }
        } catch (Exception ignore) {
        }

        return val;
    }

    public static class ReturnedCRLStructure
            implements Serializable {

        private static final long serialVersionUID = -5379066003115884639L;
        /**
         * -1 survives only when getCRL receives a null certificate; every other path sets a code.
         */
        private int crlErrorCode = -1;
        /**
         * Transient, so a deserialized instance keeps the code but its CRL comes back null.
         */
        private transient X509CRL crl = null;

        public void setCrlErrorCode(int val) {
            crlErrorCode = val;
        }

        public int getCrlErrorCode() {
            return crlErrorCode;
        }

        public void setCrl(X509CRL val) {
            crl = val;
        }

        public X509CRL getCrl() {
            return crl;
        }
    }

    /**
    * Downloads the CRL of the certificate and checks the certificate against it.
    * @param cert certificate
    * @param time download timeout in seconds
    * @param bncfe if true, the Freshest CRL extension is used instead of CRL Distribution Points
    * @return ReturnedCRLStructure the CRL and the error code.
    */
    public static synchronized ReturnedCRLStructure getCRL(X509Certificate cert,
            int time, boolean bncfe) {
        // Codes: 0 checked and not revoked, or nothing matched when the CRL is null; 2 revoked; 3
        // no distribution extension; 4 fetch or decode error; 5 timeout; 6 CRL past its next
        // update; 7 CRL not yet valid. The method is synchronized on the class, so concurrent
        // checks run one at a time.
        ReturnedCRLStructure tmp = new ReturnedCRLStructure();

        if (cert == null) {
            return tmp;
        }

        X509CRL crl = null;
        int errCRL = 0;

        ASN1OctetString octD = new ASN1OctetString();
        ASN1SequenceOf seq = new ASN1SequenceOf(com.ixvolix.asn1.x509.extensions.DistributionPoint.class);
        byte[] crlDistExt = null;

        try {
            if (bncfe) {
                crlDistExt = cert.getExtensionValue("2.5.29.46");
            } else {
                crlDistExt = cert.getExtensionValue("2.5.29.31");
            }

            if (crlDistExt == null) {
                errCRL = 3;
                tmp.setCrlErrorCode(errCRL);
                tmp.setCrl(crl);

                return tmp;
            }
            
            CertificateFactory.getInstance("X.509");
 
            // The first decode strips the OCTET STRING wrapper from getExtensionValue; the second
            // reads the SEQUENCE OF DistributionPoint inside it.
            ASN1Tools.derDecode(crlDistExt, octD);
            ASN1Tools.derDecode(octD.getByteArray(), seq);

            Iterator<?> iter = seq.iterator();

            while (iter.hasNext()) {
                com.ixvolix.asn1.x509.extensions.DistributionPoint dp = (com.ixvolix.asn1.x509.extensions.DistributionPoint) iter.next();

                String[] urls = dp.getDPURLs();
                ExecutorService exec = null;

                if (urls != null) {
                    // URLs are tried in order, each with a fresh code and a fresh executor, so the
                    // code left at the end reflects only the last URL tried; the first URL that
                    // yields a matching CRL ends the method.
                    for (int i = 0; i < urls.length; i++) {
                        errCRL = 0;
                        crl = null;
                        exec = Executors.newCachedThreadPool();

                        try {
                            TaskCRL task = new TaskCRL(urls[i]);

                            // invokeAll waits at most time seconds and cancels the task if
                            // unfinished; get on a cancelled future throws CancellationException,
                            // which maps to 5. With time 10 and a server that hangs, the URL is
                            // abandoned after about 10 seconds and the next URL is tried. A
                            // failure inside the task arrives as ExecutionException and maps to 4.
                            for (Future<X509CRL> res : exec.invokeAll(Arrays.asList(task),
                                    time, TimeUnit.SECONDS)) {
                                crl = (X509CRL) res.get();

                                // A CRL from another issuer DN is discarded. If it carries an
                                // authority key identifier, its bytes after the six-byte wrapper
                                // are compared with the certificate's value from
                                // getAuthorityKeyIdentifier, so two CAs sharing a DN are told
                                // apart.
                                if (crl.getIssuerDN().equals(cert.getIssuerDN())) {
                                    byte[] crlAKI = crl.getExtensionValue("2.5.29.35");

                                    if (crlAKI != null) {
                                        byte[] keyId = new byte[crlAKI.length - 6];

                                        System.arraycopy(crlAKI, 6, keyId, 0,
                                                keyId.length);

                                        String crlAutKeyID = Hex.encode(keyId);

                                        if (!crlAutKeyID.equals(getAuthorityKeyIdentifier(
                                                cert))) {
                                            crl = null;

                                            continue;
                                        }
                                    }

                                    // Checks run revoked first, then stale, then not yet valid;
                                    // the CRL is kept in each case, so the caller gets it with
                                    // code 2, 6 or 7 as well as 0.
                                    if (crl.isRevoked(cert)) {
                                        errCRL = 2;

                                        break;
                                    } else {
                                        Date nextUD = crl.getNextUpdate();
                                        long ctm = new Date().getTime();

                                        if ((nextUD != null)
                                                && (nextUD.getTime() < ctm)) {
                                            errCRL = 6;

                                            break;
                                        } else {
                                            Date toWork = crl.getThisUpdate();

                                            if ((toWork != null)
                                                    && (toWork.getTime() > ctm)) {
                                                errCRL = 7;

                                                break;
                                            }
                                        }

                                        break;
                                    }
                                } else {
                                    crl = null;

                                    continue;
                                }
                            }

                            if (crl != null) {
                                break;
                            }
                        } catch (CancellationException ce) {
                            // get a timeout
                            errCRL = 5;
                        } catch (Exception e) {
                            System.out.println(e.toString());
                            errCRL = 4;
                        } finally {
                            exec.shutdown();
                        }

                        // A non-null CRL here has passed the issuer checks, so it is returned at
                        // once with the code set above.
                        if (crl != null) {
                            tmp.setCrlErrorCode(errCRL);
                            tmp.setCrl(crl);

                            return tmp;
                        }
                    }

                    if (crl == null) {
                        continue;
                        
                    } else {
                        break;
                    }
                }
            }
        } catch (Exception e1) {
            // A failure decoding the extension, or any error not caught per URL, leaves code 4
            // while crl keeps whatever it held.
            errCRL = 4;
        }

        tmp.setCrlErrorCode(errCRL);
        tmp.setCrl(crl);

        return tmp;
    }

    /**
     * Task for get and parse CRL.
     * <blockquote><pre>
     * TaskCRL task = new TaskCRL(urls[i]);
     *   crl = executor.submit(task).get();
     * </pre></blockquote>
     */
    static class TaskCRL
            implements Callable<X509CRL>, Serializable {

        private static final long serialVersionUID = -5551086012112261032L;
        private String url;

        public TaskCRL(String val) {
            url = val;
        }

        public synchronized X509CRL call() {
            try {
                // Same JVM-wide properties as in loadCRL; they are set again in each task.
                System.setProperty("java.net.useSystemProxies", "true");
                System.setProperty("http.proxySet", "true");

                Proxy proxy = null;
                ProxySelector proxySel = ProxySelector.getDefault();

                try {
                    // The selector is asked for this exact URL, and the first entry it lists is
                    // used; if selection fails the error is printed and a plain connection is
                    // opened.
                    List<Proxy> proxyList = proxySel.select(new URI(url));

                    if ((proxyList != null) && (proxyList.size() > 0)) {
                        proxy = proxyList.get(0);
                    }
                } catch (Exception ex) {
                    System.out.println(ex.toString());
                }

                InputStream in = null;

                try {
                if (proxy != null) {
                    in = new URL(url).openConnection(proxy).getInputStream();
                } else {
                    in = new URL(url).openConnection().getInputStream();
                }

                // The stream is closed and nulled after parsing so the finally block does not
                // close it a second time; on a parse error finally closes it instead.
                X509CRL tmpCRL = (X509CRL) CertificateFactory.getInstance(
                        "X.509").generateCRL(in);

                in.close();
                in = null;

                return tmpCRL;
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
            } catch (Exception e) {
            	// Every failure becomes a RuntimeException carrying only the original's text,
            	// which the executor hands to getCRL wrapped in ExecutionException.
            	throw new RuntimeException(e.toString());
            }
        }
    }
    
	/**
	 * @return hardware address of the local host's network interface, or null
	 * @throws UnknownHostException 
	 */
    public static byte[] getMACAddress() throws UnknownHostException { 
    	byte[] mac = null; 
    	try {
	    	// The interface is the one bound to the address the local host name resolves to; a
	    	// missing interface, or one without a hardware address, gives null. Any failure,
	    	// including an unresolvable host name, is rethrown as UnknownHostException carrying
	    	// only the message.
	    	NetworkInterface netInt = NetworkInterface.getByInetAddress(InetAddress.getLocalHost()); 
	        if (netInt != null) { 
	        	mac = netInt.getHardwareAddress(); 
	        } 
    	} catch (Exception e) {
    		throw new UnknownHostException(e.getMessage());
		} 
        return mac; 
 
    }

    public static Object getSubjectDirectoryAttributes(X509Certificate cert,
			String oid) {
        try {
    	    String subDirAttrsOID = "2.5.29.9";
			byte[] subDirAttrsExt = cert.getExtensionValue(subDirAttrsOID);

	        if (subDirAttrsExt != null) {
	            // DerValue removes the outer OCTET STRING from getExtensionValue; the inner bytes
	            // are decoded as a SEQUENCE OF Attribute.
	            DerValue dv = new DerValue(subDirAttrsExt);
	            byte[] rawValue = dv.getOctetString();
	    		ASN1SequenceOf subjectDirAttr = new ASN1SequenceOf(Attribute.class);
	    		ASN1Tools.derDecode(rawValue, subjectDirAttr);
	    		
	    		if (subjectDirAttr != null) {
		    		for (int i = 0; i < subjectDirAttr.size(); i++) {
			    		try {
			    			Attribute attr = (Attribute) subjectDirAttr.get(i);
	
			    			// The requested oid is compared with the string form of each
			    			// attribute's OID, and the first attribute that matches and has a
			    			// usable value decides the result.
			    			if (oid.equals(attr.getOID().toString())) {
			    				ASN1Set values = attr.getValues();
	
			    				// The loop returns on its first value, so an attribute with an
			    				// empty value set is passed over; a value that is not a
			    				// PrintableString throws inside the per-attribute try, and
			    				// scanning moves on to the next attribute.
			    				for (int j = 0; j < values.size(); j++) {
			    					return ((ASN1PrintableString) values.get(j)).getValue();
			    				}
			    			}
			    		} catch (Exception e1) {
			    			//Ignore
			    		}
		    		}
	    		}
	        }
        } catch (Exception e1) {
    		//Ignore
        	System.out.println(e1.toString());
        }
		// Reached when the extension is absent, no attribute matched, or an error outside the
		// loop, such as a null certificate, was printed.
		return null;
	}
}
