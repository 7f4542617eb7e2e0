/*
 * Signs and checks XML-DSig signatures with GOST, DSTU 4145 and SHA-based algorithms, taking keys
 * from a PKCS12 stream, from the user-level PKCS12 store file, or from a native certificate store
 * reached through the JNI wrapper. The constructor that is used decides the key source, and
 * initSign then picks the matching Signature plus a hash object through getHashAlg. Verification
 * needs initVerify first, which stores normalized XML. envelopedVerify then reparses that text,
 * strips every Signature element, recomputes each Reference digest and checks SignatureValue
 * against the certificate found in KeyInfo. certSign, privKey, digest and gost34311 are instance
 * state that these calls overwrite, so each call sees what earlier calls left behind.
 */
package com.ixvolix.api.xml;

import com.ixvolix.api.ApiConstants;
import com.ixvolix.asn1.util.JCA;
import com.ixvolix.pki.jcsr.csp.Cert;
import com.ixvolix.pki.jcsr.csp.JCSRJNI;
import com.ixvolix.pki.jcsr.error.JcsrErrorMessage;
import com.ixvolix.security.crypto.blockciphers.GOST28147Cipher;
import com.ixvolix.security.crypto.digests.GOST34311Digest;
import com.ixvolix.security.crypto.dstu4145.DSTU4145PrivateKey;
import com.ixvolix.security.crypto.dstu4145.DSTU4145PublicKey;
import com.ixvolix.security.crypto.ecgost34310.ECGostR3410PrivateKey;
import com.ixvolix.security.crypto.ecgost34310.ECGostR3410PublicKey;
import com.ixvolix.security.crypto.ecgost34310.GostR3411ParamSetParameters;
import com.ixvolix.security.crypto.gost34310.GOST34310PrivateKey;
import com.ixvolix.security.crypto.gost34310.GOST34310PublicKey;
import com.ixvolix.security.crypto.params.ParametersWithSBox;
import com.ixvolix.security.provider.AMBProvider;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.TransformerException;

import org.w3._2000._09.xmldsig_.ReferenceType;
import org.w3._2000._09.xmldsig_.SignatureType;
import org.w3._2000._09.xmldsig_.SignedInfoType;
import org.w3._2000._09.xmldsig_.TransformType;
import org.w3._2000._09.xmldsig_.X509DataType;
import org.w3._2001._10.xml_exc_c14n_.InclusiveNamespaces;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Every field is set or replaced by the constructors and the init and verify calls, so calls on
 * one instance depend on each other's order.
 */
public class ApiSignatureXml {
	//password pkcs12
	private String password = null;

	//signature
	private Signature signature = null;

	//objects of hash calculation
	private GOST34311Digest gost34311 = null;
	/**
	 * After getHashAlg succeeds, exactly one of digest and gost34311 is non-null, and the verify
	 * code picks whichever one is set.
	 */
	private MessageDigest digest = null;

	//Names of algorithms of signing
	private String signatureAlgorithm = null;

	//Data of pfx-file
	private String alias = null;
	private X509Certificate certSign = null;
	private PrivateKey privKey = null;
	private Certificate[] certChain = null;


	//JNI wrapper of the native library
	private JCSRJNI dll = null;

	//native library errors
	private static final JcsrErrorMessage jcsrError = new JcsrErrorMessage();
	//Thumbprints of certificates from certificate-store
	private Vector<byte[]> thumbprint = null;

	//check init.verify/sign second time
	private boolean initializedPfx = false;

	/**
	 * The lists are filled in the same order by the user-level store constructor, one entry per
	 * alias that has a certificate, so an index found in listCerts also selects the alias, hash
	 * code, key flag and key. listCertChain is appended for every alias, including aliases without
	 * a certificate.
	 */
	private List<Integer> listHashCodes = new ArrayList<Integer>();
	private List<String> listAliases=new ArrayList<String>();
	private List<X509Certificate> listCerts=new ArrayList<X509Certificate>();
	private List<Boolean> listPrivKey=new ArrayList<Boolean>();
	private List<PrivateKey> listPrivKeyValue=new ArrayList<PrivateKey>();
	private List<Certificate[]> listCertChain=new ArrayList<Certificate[]>();

	/**
	 * Used as the prefix of error messages from the user-level store constructor.
	 */
	public static final String USER_LEVEL_PKCS12 = "User-Level PKCS12";
	public static final String STORE_USER_LEVEL_PKCS12 = ApiConstants.STORE_USER_LEVEL_PKCS12;


	//XMLDocument-verify
	private String signatureInputXml = null;//for ECP
	private String detachedInputXml = null;//for detached signature

	//Constructors
	public ApiSignatureXml() throws SignatureException {
		// Inserting the provider at position 1 gives it precedence over the other installed
		// providers, so the plain getInstance calls resolve GOST names through it. An already
		// registered provider is left in place.
		try {
			if (Security.getProvider("AMB") == null) {
				Security.insertProviderAt(new AMBProvider(), 1);
			}
		} catch (Exception E) {
			throw new SignatureException(E.getMessage());
		}

		// Apache XML Security must be initialized before any Canonicalizer instance is requested.
		if (!Init.isInitialized())
			Init.init();
	}

	/**
	 * Only the first alias of the keystore is used. An empty keystore makes nextElement throw, and
	 * that is reported as a SignatureException. The stream is read but not closed here.
	 */
	public ApiSignatureXml(InputStream pfx, String password) throws SignatureException {
		this();

		if (pfx == null)
			throw new SignatureException("InputStream of PFX file must be not null.");
		if (password == null)
			throw new SignatureException("Password must be not null.");

		this.password = password;

		try {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(pfx, password.toCharArray());

			String tmpalias = (String)keyStore.aliases().nextElement();
			this.alias = tmpalias;
			this.certSign = (X509Certificate)keyStore.getCertificate(tmpalias);
			this.privKey = (PrivateKey)keyStore.getKey(tmpalias,password.toCharArray());
			this.certChain = keyStore.getCertificateChain(tmpalias);
		} catch (Exception E) {
			throw new SignatureException(E.toString());
		}
	}

	/**
	 * The password is stored unchecked and may be null on this path. Signing through this wrapper
	 * only records the certificate and hash setup; no Signature object is created here.
	 */
	public ApiSignatureXml(JCSRJNI dll, String password) throws SignatureException {
		this();
		this.password = password;

		if (dll == null)
			throw new SignatureException(jcsrError.getErrorString("error.jniNull"));

		this.dll = dll;

		try {
			// The native call reports failure through lastError and lastWindowsError rather than
			// by throwing, so both are checked right after it. Any nonzero value aborts
			// construction.
			Cert[] ks = this.dll.getListCertStructures("MY", 65536);
			if ((this.dll.lastError != 0) || (this.dll.lastWindowsError != 0))
				throw new SignatureException(jcsrError.getErrorString("error.getCertList") + jcsrError.getErrorString(this.dll.lastError, this.dll.lastWindowsError));

			// A null result leaves thumbprint null rather than empty.
			if (ks != null) {
				this.thumbprint = new Vector<byte[]>();
				for (int i = 0; i < ks.length; i++)
					this.thumbprint.add(ks[i].getThumbprint());
			}

		} catch (Exception E) {
			// The SignatureException thrown above is caught here as well and rethrown with the
			// same message.
			throw new SignatureException(E.getMessage());
		}
	}

	/**
	 * Reads every entry of the PKCS12 file at STORE_USER_LEVEL_PKCS12 into the parallel lists, so
	 * that initSign(X509Certificate, String) can pick an entry later. A missing file throws inside
	 * the try block and is therefore reported with the USER_LEVEL_PKCS12 prefix.
	 */
	public ApiSignatureXml(String password) throws SignatureException {
		this();

		if (password == null)
			throw new SignatureException("Password must be not null.");

		this.password = password;

		try {
			File file = new File(STORE_USER_LEVEL_PKCS12);
			if (!file.exists())
				throw new SignatureException("User-Level PKCS12 is not exist.");

			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			FileInputStream fis = new FileInputStream(file);
			try {
				keyStore.load(fis, password.toCharArray());
			} finally {
				fis.close();
			}

			Enumeration<String> keyStoreAliases = keyStore.aliases();

			String ks_alias = null;
			X509Certificate ks_cert = null;
			PrivateKey ks_key = null;

			while (keyStoreAliases.hasMoreElements()) {
				ks_alias = keyStoreAliases.nextElement();
				ks_cert = (X509Certificate)keyStore.getCertificate(ks_alias);

				// A key that cannot be recovered with the store password does not abort loading.
				// The entry is kept with the flag false and a null key.
				try {
					ks_key = (PrivateKey)keyStore.getKey(ks_alias,password.toCharArray());
				} catch (Exception E) {
					ks_key = null;
				}

				if (ks_cert != null) {
					listAliases.add(ks_alias);
					listHashCodes.add(ks_cert.hashCode());
					listCerts.add(ks_cert);
					if (ks_key == null)
						listPrivKey.add(false);
					else
						listPrivKey.add(true);
					listPrivKeyValue.add(ks_key);
				}

				listCertChain.add(keyStore.getCertificateChain(ks_alias));
			}

		} catch (Exception E) {
			throw new SignatureException(USER_LEVEL_PKCS12 + ": " + E.toString());
		}
	}

	//initializing sign/verify
	public void initSign(String sigAlgName) throws SignatureException {
		// Rejects raw-signature names, for example "NONEwithRSA", because getHashAlg needs a hash
		// it can derive from the name.
		if (sigAlgName.indexOf("NONE") != -1)
			throw new SignatureException("NONE-hash algorithm is not allowed.");

		this.signatureAlgorithm = sigAlgName;

		try {
			this.signature = Signature.getInstance(sigAlgName);
			// Uses privKey, which the PFX constructor sets. If no key was loaded, initSign fails
			// and the error is rethrown as a SignatureException.
			this.signature.initSign(privKey);
		} catch (Exception E) {
			throw new SignatureException(E.getMessage());
		}

		getHashAlg(sigAlgName);

		initializedPfx = true;
	}

	/**
	 * A null certificate with no native wrapper falls back to the PFX private key. A non-null
	 * certificate is looked up in the user-level store lists. On the native path the certificate
	 * is only recorded, and getHashAlg sets up the hash from its public key.
	 */
	public void initSign(X509Certificate certSign, String sigAlgName) throws SignatureException {
		if (sigAlgName.indexOf("NONE") != -1)
			throw new SignatureException("NONE-hash algorithm is not allowed.");

		this.signatureAlgorithm = sigAlgName;
		initializedPfx = false;

		if (this.dll != null) {
			//using native library
			if (certSign == null)
				throw new SignatureException("NULL-X509Certificate is not allowed.");

			this.certSign = certSign;

			getHashAlg(sigAlgName);
		} else {
			if (certSign == null) {
				//init with privKey of pfx
				initSign(sigAlgName);
				return;
			}

			//init with certSign+privKey of certificate-store of user-level
			this.certSign = certSign;
			// indexOf compares with X509Certificate.equals, so a certificate decoded separately
			// still matches a store entry when the encoded forms are equal.
			int idx = listCerts.indexOf(certSign);
			if (idx == -1)
				throw new SignatureException("The specified certificate is not in the store.");

			if (!listPrivKey.get(idx))
				throw new SignatureException("The specified certificate has no private key in the store.");

			privKey = (PrivateKey)listPrivKeyValue.get(idx);

			try {
				this.signature = Signature.getInstance(sigAlgName);
				this.signature.initSign(privKey);
			} catch (Exception E) {
				throw new SignatureException(E.getMessage());
			}

			getHashAlg(sigAlgName);
		}
	}

	//param of constructor MessageDigest/GOST34311Digest
	private String getHashAlg(String sigAlgName) throws SignatureException {
		// The GOST family gets a GOST34311Digest whose S-box comes from the certificate's public
		// key first, then from privKey, then from the "SBOX-1" default. Every other name is mapped
		// to a SHA variant taken from the AMB provider. The returned name is not used by the
		// callers in this class; they rely on the fields set here.
		String hashName = null;

		try {
			// These are substring checks, so "GOST34310", "ECGostR3410" or "DSTU4145withGOST34311"
			// all take this branch. DSTU4145 is tested first when a name contains several of these
			// markers.
			if ((sigAlgName.indexOf("GOST34310")!=-1)||(sigAlgName.indexOf("ECGost")!=-1)||(sigAlgName.indexOf("DSTU4145")!=-1)) {
				//hash-algs of AMB-provider
				byte[] digestParams = null;

				if (this.certSign != null) {
					//init with certificate
					PublicKey pubKey = certSign.getPublicKey();

					if (sigAlgName.indexOf("DSTU4145")!=-1)
						digestParams = ((ParametersWithSBox)(((DSTU4145PublicKey)pubKey).getParameterSpec())).getSBox();
					else if (sigAlgName.indexOf("GOST34310")!=-1)
						digestParams = ((GOST34310PublicKey)pubKey).getParameters().getSBox();
					else if (sigAlgName.indexOf("ECGost")!=-1) {
						// EC GOST keys carry a digest parameter-set name instead of an S-box, so
						// the S-box is looked up from that set.
						String digestParamSetGOST34311 = ((ECGostR3410PublicKey)pubKey).getParams().getDigestParamSet();

						digestParams = new GostR3411ParamSetParameters(digestParamSetGOST34311).getHUZ();
					}

				} else {
					if (privKey != null) {
						//init with privKey
						PrivateKey tmpKey = privKey;

						if (sigAlgName.indexOf("DSTU4145")!=-1)
							digestParams = ((DSTU4145PrivateKey)tmpKey).getParameters().getSBox();
						else if (sigAlgName.indexOf("GOST34310")!=-1)
							digestParams = ((GOST34310PrivateKey)tmpKey).getParameters().getSBox();
						else if (sigAlgName.indexOf("ECGost")!=-1) {
							String digestParamSetGOST34311 = ((ECGostR3410PrivateKey)tmpKey).getParams().getDigestParamSet();

							digestParams = new GostR3411ParamSetParameters(digestParamSetGOST34311).getHUZ();
						}
					}
				}

				if (digestParams == null)
					digestParams = GOST28147Cipher.getSBox("SBOX-1");

				//gost34311 hash calculation (with SBOX)
				hashName = "GOST34311";
				this.gost34311 = new GOST34311Digest(digestParams);
				this.digest = null;
			} else {
				//SHA hash-algs
				String tmpName = sigAlgName;

				try {
					// JCA.getName may translate an identifier such as an OID into an algorithm
					// name. A null result or an exception leaves the input unchanged.
					tmpName = JCA.getName(sigAlgName);
					if (tmpName != null)
						sigAlgName = tmpName;
				} catch (Exception E) {
					//no action, default settings
				}

				//digest
				if (sigAlgName.indexOf("SHA1") != -1) {
					// The first match wins. For example, "SHA256withRSA" contains neither "SHA1"
					// nor "SHA224", so it selects SHA256.
					hashName = "SHA1";
				} else if (sigAlgName.indexOf("SHA224") != -1) {
					hashName = "SHA224";
				} else if (sigAlgName.indexOf("SHA256") != -1) {
					hashName = "SHA256";
				} else if (sigAlgName.indexOf("SHA384") != -1) {
					hashName = "SHA384";
				} else if (sigAlgName.indexOf("SHA512") != -1) {
					hashName = "SHA512";
				} else {
					throw new SignatureException("Unsupported hash algorithm in signature algorithm: " + sigAlgName);
				}

				this.digest = MessageDigest.getInstance(hashName, "AMB");
				this.gost34311 = null;
			}

		} catch (Exception e) {
			throw new SignatureException(e.getMessage());
		}

		return hashName;
	}


	/**
	 * Get parsed org.w3c.Document from <code>String xml</code>
	 * @param xml
	 * @return Document
	 * @throws IOException
	 */
	public static Document getDocument(String xml) throws IOException {
		// Parses the text as windows-1251. Text without an XML declaration gets one naming that
		// encoding, so the parser decodes the bytes the same way they were encoded.
		if ((xml == null) || (xml.equals("")))
			throw new IOException("XML is null");

		String tmpXml = xml;
		InputSource is = null;
		ByteArrayInputStream bais = null;

		if (tmpXml.indexOf("<?xml") == -1)
			tmpXml = "<?xml version=\"1.0\" encoding=\"windows-1251\"?>\n" + tmpXml;

		try {
			bais = new ByteArrayInputStream(tmpXml.getBytes("windows-1251"));
			is = new InputSource(bais);
			is.setEncoding("windows-1251");

			DOMParser parser = new DOMParser();
			//no external entities or DTDs
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser.parse(is);

			return parser.getDocument();
		} catch (Exception E) {
			throw new IOException(E.getMessage());
		} finally {
			if (bais != null) {
				bais.close();
				bais = null;
			}

			is = null;
		}
	}



	/**
	 * Normalization of well-formed XML-document
	 * @param xml
	 * @return normalized XML
	 * @throws IOException
	 */
	public static String normalize(String xml) throws IOException {
		// Null or empty input returns null instead of throwing, which initVerify passes on
		// unchanged. Otherwise the text is reparsed and reserialized with a two-space indent and
		// no line wrapping, so equal documents produce equal text.
		String res = "";

		if ((xml == null) || (xml.equals("")))
			return null;

		ByteArrayInputStream bais = null;

		try {
			Document doc = getDocument(xml);

			OutputFormat format = new OutputFormat(doc);
			format.setLineWidth(0);
			format.setIndenting(true);
			format.setIndent(2);
			format.setEncoding("windows-1251");

			StringWriter outText = new StringWriter();

			XMLSerializer serializer = new XMLSerializer(outText, format);
			serializer.serialize(doc);

			res = outText.toString();

			//remove lines containing only indentation
			String pattern = "\n";
			// With an indent of 2 the pattern is "\n  \n". Each match drops the spaces and the
			// second newline, so "a\n  \nb" becomes "a\nb". The search restarts after each cut
			// because a removal can join new matches.
			for (int q = 0; q < format.getIndent(); q++)
				pattern = pattern + " ";
			pattern = pattern + "\n";

			int pos = res.indexOf(pattern);
			while (pos != -1) {
				res = res.substring(0, pos) + res.substring(pos + 1 + format.getIndent());
				pos = res.indexOf(pattern);
			}

		} catch (Exception E) {
			throw new IOException(E.toString());
		} finally {
			if (bais != null) {
				bais.close();
				bais = null;
			}
		}

		return res;
	}


	/**
	 * A null algorithm selects inclusive C14N with comments. The result is decoded as UTF-8, which
	 * is the encoding the canonicalizer outputs.
	 */
	public static String canonicalize(Node node, String algorithmCanonicalization) throws IOException {
		String res = "";

		try {
			if (!Init.isInitialized())
				Init.init();

			String tmpName = algorithmCanonicalization;

			if (algorithmCanonicalization == null)
				tmpName = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments";

			Canonicalizer C14N = Canonicalizer.getInstance(tmpName);
			byte[] b = C14N.canonicalizeSubtree(node);
			res = new String(b, "UTF-8");

			//cut off trailing document end tag
			int pos = res.indexOf("</#document>");
			// Anything from the first "</#document>" onward is dropped.
			if (pos != -1)
				res = res.substring(0, pos);

		} catch (NoClassDefFoundError E) {
			throw new IOException("Canonicalizer error: " + E.getMessage());
		} catch (Exception E) {
			throw new IOException("Canonicalizer error: " + E.getMessage());
		} catch (Error E) {
			throw new IOException("Canonicalizer error: " + E.getMessage());
		}

		return res;
	}

	/**
	 * Same as the Node variant but for serialized input. After trimming at "</#document>" the text
	 * is re-encoded as UTF-8, so the returned bytes are UTF-8.
	 */
	public static byte[] canonicalize(byte[] content, String algorithmCanonicalization) throws IOException {
		String res = null;
		byte[] b = null;

		try {
			if (!Init.isInitialized())
				Init.init();

			String tmpName = algorithmCanonicalization;

			if (algorithmCanonicalization == null)
				tmpName = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments";

			Canonicalizer C14N = Canonicalizer.getInstance(tmpName);
			b = C14N.canonicalize(content);
			res = new String(b, "UTF-8");

			//cut off trailing document end tag
			int pos = res.indexOf("</#document>");
			if (pos != -1)
				res = res.substring(0, pos);

			b = res.getBytes("UTF-8");

		} catch (NoClassDefFoundError E) {
			throw new IOException("Canonicalizer error: " + E.getMessage());
		} catch (Exception E) {
			throw new IOException("Canonicalizer error: " + E.getMessage());
		} catch (Error E) {
			throw new IOException("Canonicalizer error: " + E.getMessage());
		}

		return b;
	}

	/**
	 * Normalizes both inputs so later reparsing works on consistent whitespace. An empty
	 * signatureXml normalizes to null, so envelopedVerify then throws "not initialized".
	 */
	public void initVerify(String signatureXml, String detachedXml) throws IOException {
		if (signatureXml == null)
			throw new IOException("The signature of XML-document must be not null.");

		signatureInputXml = normalize(signatureXml);
		if (detachedXml != null)
			detachedInputXml = normalize(detachedXml);

	}

	/**
	 * A non-null prefix gives a qualified name such as "ds:Signature"; a null prefix leaves the
	 * name unqualified in the namespace.
	 */
	private Element createElement(Document doc, String name, String prefix, String namespace) {
		String nsName = name;
		if (prefix != null)
			nsName = prefix + ":" + name;

		return doc.createElementNS(namespace, nsName);
	}

	/**
	 * Get XML <code>String</code> from parsed org.w3c.Document.
	 * @param doc org.w3c.Document
	 * @return xml
	 * @throws TransformerException
	 */
	public static String getXmlFromDocument(Document doc) throws TransformerException {
		OutputFormat format = null;
		StringWriter outText = null;

		try {
			format = new OutputFormat(doc);
			format.setLineWidth(0);
			format.setIndenting(true);
			format.setIndent(2);
			format.setEncoding("windows-1251");

			outText = new StringWriter();

			XMLSerializer serializer = new XMLSerializer(outText, format);
			serializer.serialize(doc);

			return outText.toString();
		} catch (Exception E) {
			throw new TransformerException(E.getMessage());
		}
	}


	/**
	 * Returns 1 when there is no Signature element. Otherwise it checks each signature in document
	 * order, numbered from 1, and returns the first nonzero code, or 0 when all pass. Each check
	 * reparses the stored XML.
	 */
	public int envelopedVerify() throws SignatureException {
		if (this.signatureInputXml == null)
			throw new SignatureException("Verify signature not initialized.");

		int res = -1;
		Document document = null;

		try {
			document = getDocument(this.signatureInputXml);
		} catch (Exception E) {
			throw new SignatureException(E.getMessage());
		}

		NodeList nodes = document.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
		if (nodes == null)
			return 1;

		int siglistSize = nodes.getLength();
		if (siglistSize == 0)
			return 1;

		res = 0;
		for (int i = 0; i < siglistSize; i++) {
			res = envelopedVerify(i + 1);
			if (res != 0)
				break;
		}

		return res;
	}

	/**
	 * sequenceNumber is 1-based. Values below 1 or above the signature count return 2. If
	 * initVerify was never called, getDocument throws on the null text, and that surfaces as a
	 * SignatureException.
	 */
	public int envelopedVerify(int sequenceNumber) throws SignatureException {
		int res = -1;
		Document document = null;

		try {
			document = getDocument(this.signatureInputXml);
		} catch (Exception E) {
			throw new SignatureException(E.getMessage());
		}

		NodeList nodes = document.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
		if (nodes == null)
			return 1;

		int siglistSize = nodes.getLength();
		if ((siglistSize < sequenceNumber) || (sequenceNumber < 1))
			return 2;

		res = envelopedVerifyOne(document, siglistSize, sequenceNumber);

		return res;
	}

	/**
	 * Return codes are 0 valid, 14 no Reference, 8 digest mismatch or unresolved "#Id", 15
	 * transform or canonicalization failure, and -1 for certificate, URI or SignatureValue
	 * failure. document keeps its signatures so the chosen Signature and "#Id" targets can be read
	 * from it. tmpDoc is a second parse of the same text, from which every signature is removed to
	 * rebuild the enveloped content.
	 */
	private int envelopedVerifyOne(Document document, int siglistSize, int sequenceNumber) throws SignatureException {
		NodeList nodes = document.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");

		Document tmpDoc = null;
		try {
			tmpDoc = getDocument(this.signatureInputXml);
		} catch (Exception E) {
			throw new SignatureException(E.getMessage());
		}

		// Both parses come from the same text, so tmpNodes has siglistSize entries.
		NodeList tmpNodes = tmpDoc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");

		//remove signatures
		for (int s = siglistSize; s > 0; s--)
			tmpNodes.item(s - 1).getParentNode().removeChild(tmpNodes.item(s - 1));

		//re-parse normalized document
		try {
			String tmpXml = getXmlFromDocument(tmpDoc);
			tmpXml = normalize(tmpXml);
			tmpDoc = getDocument(tmpXml);
		} catch (Exception E) {
			throw new SignatureException(E.getMessage());
		}

		//One signature
		SignatureType se = null;

		try {
			// The exc-c14n package must be in the context so InclusiveNamespaces children of
			// Transform unmarshal as typed objects rather than raw DOM elements.
			JAXBContext context = JAXBContext.newInstance("org.w3._2000._09.xmldsig_:org.w3._2001._10.xml_exc_c14n_");
			Unmarshaller um = context.createUnmarshaller();
			se = um.unmarshal(nodes.item(sequenceNumber-1), SignatureType.class).getValue();
		} catch (Exception E) {
			throw new SignatureException(E.getMessage());
		}

		se.getId();

		SignedInfoType si = se.getSignedInfo();
		List<ReferenceType> lsr = si.getReference();

		if ((lsr == null) || (lsr.size() < 1))
			return 14;

		//signature algorithm (e.g. rsa-sha256 -> SHA256withRSA, gost34310-gost34311 -> GOST34310) and certificate of KeyInfo
		String[] alg = si.getSignatureMethod().getAlgorithm().substring(si.getSignatureMethod().getAlgorithm().indexOf('#') + 1).toUpperCase().split("-");
		String sigAlg = alg[1].startsWith("GOST") ? alg[0] : alg[1] + "with" + alg[0];
		try {
			// The last X509Certificate element in X509Data wins and replaces certSign on the
			// instance, so getHashAlg below takes the GOST S-box from this certificate. A missing
			// KeyInfo or an undecodable certificate ends in -1.
			for (Object ki : se.getKeyInfo().getContent())
				if ((ki instanceof JAXBElement) && (((JAXBElement<?>)ki).getValue() instanceof X509DataType))
					for (Object x : ((X509DataType)((JAXBElement<?>)ki).getValue()).getX509IssuerSerialOrX509SKIOrX509SubjectName())
						if ((x instanceof JAXBElement) && ((JAXBElement<?>)x).getName().getLocalPart().equals("X509Certificate"))
							this.certSign = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream((byte[])((JAXBElement<?>)x).getValue()));
		} catch (Exception E) {
			return -1;
		}

		ReferenceType r = null;
		String uri;

		for (int k = 0; k < lsr.size(); k++) {
			r = (ReferenceType)lsr.get(k);

			uri = r.getURI();
			byte[] contentUri = null;

			// An empty URI means the whole document minus its signatures. It is canonicalized once
			// without comments, and each transform then runs on the previous output.
			if ((uri == null) || (uri.equals(""))) {
				//data+transforms
				List<TransformType> transf = r.getTransforms().getTransform();

				try {
					//the document without comments, canonical (also when no transform canonicalizes it)
					contentUri = canonicalize(getXmlFromDocument(tmpDoc).getBytes(tmpDoc.getInputEncoding()), "http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
				} catch (Exception E) {
					throw new SignatureException(E.getMessage());
				}

				if ((transf != null) && (transf.size() > 0)) {
					//transforms
					TransformType tt = null;
					for (int p = 0; p < transf.size(); p++) {
						tt = transf.get(p);
						//the signatures were removed above
						if (tt.getAlgorithm().equals("http://www.w3.org/2000/09/xmldsig#enveloped-signature"))
							continue;

						try {
							//exc-c14n inclusive namespaces
							List<Object> lsInclNamespaces = new ArrayList<Object>();
							for (Object o : tt.getContent()) {
								Object c = (o instanceof JAXBElement) ? ((JAXBElement<?>)o).getValue() : o;
								if (c instanceof InclusiveNamespaces)
									lsInclNamespaces.add(c);
							}
							if ((lsInclNamespaces != null) && (lsInclNamespaces.size() > 0)) {
								InclusiveNamespaces iN = null;
								for (int h = 0; h < lsInclNamespaces.size(); h++) {
									iN = (InclusiveNamespaces)lsInclNamespaces.get(h);
									String prefixes = "";
									// The prefix list is joined with spaces, so ["ds", "xsi"]
									// gives "ds xsi" after trim, the form the exclusive
									// canonicalizer expects.
									for (String px : iN.getPrefixList())
										prefixes = prefixes + px + " ";
									contentUri = Canonicalizer.getInstance(tt.getAlgorithm()).canonicalizeSubtree(getDocument(new String(contentUri, "UTF-8")), prefixes.trim());
								}
							} else {
								contentUri = canonicalize(contentUri, tt.getAlgorithm());
							}
						} catch (Exception E) {
							return 15;
						}
					}
				}
			} else if (uri.startsWith("#")) {
				//same-document reference (e.g. SignedProperties): the element with that Id, canonical
				Element target = null;
				// Only an attribute named exactly "Id" is matched. The search runs on document,
				// which still contains the signatures, so elements inside a Signature can be
				// found.
				NodeList all = document.getElementsByTagName("*");
				for (int n = 0; (target == null) && (n < all.getLength()); n++)
					if (uri.substring(1).equals(((Element)all.item(n)).getAttribute("Id")))
						target = (Element)all.item(n);
				if (target == null)
					return 8;
				try {
					contentUri = canonicalize(target, "http://www.w3.org/TR/2001/REC-xml-c14n-20010315").getBytes("UTF-8");
				} catch (IOException E) {
					return 15;
				}
			} else {
				return -1;
			}

			//digest of the content against DigestValue (GOST 34.311 set up by the signature algorithm)
			String digestAlg = r.getDigestMethod().getAlgorithm().substring(r.getDigestMethod().getAlgorithm().indexOf('#') + 1);
			getHashAlg(digestAlg.equals("gost34311") ? sigAlg : digestAlg);
			// MessageDigest.digest resets the object after each call, and getHashAlg recreates the
			// hash object for each reference anyway, so one reference's data never leaks into the
			// next.
			if (!MessageDigest.isEqual((this.digest != null) ? this.digest.digest(contentUri) : this.gost34311.digest(contentUri), r.getDigestValue()))
				return 8;
		}

		//SignatureValue over the canonical SignedInfo
		try {
			Signature sig = Signature.getInstance(sigAlg);
			sig.initVerify(this.certSign);
			// The SignedInfo of the chosen signature is taken from document, not tmpDoc, and is
			// canonicalized with the method named in SignedInfo itself. Any failure in building,
			// updating or verifying the signature returns -1.
			sig.update(canonicalize(((Element)nodes.item(sequenceNumber - 1)).getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "SignedInfo").item(0), si.getCanonicalizationMethod().getAlgorithm()).getBytes("UTF-8"));
			if (!sig.verify(se.getSignatureValue().getValue()))
				return -1;
		} catch (Exception E) {
			return -1;
		}

		return 0;
	}



}
