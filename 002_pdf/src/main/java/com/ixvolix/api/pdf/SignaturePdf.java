package com.ixvolix.api.pdf;

import com.ixvolix.api.pdf.text.Rectangle;
import com.ixvolix.api.pdf.text.api.ApiSignaturePdf;
import com.ixvolix.api.pdf.text.pdf.AcroFields;
import com.ixvolix.api.pdf.text.pdf.PdfArray;
import com.ixvolix.api.pdf.text.pdf.PdfDate;
import com.ixvolix.api.pdf.text.pdf.PdfDictionary;
import com.ixvolix.api.pdf.text.pdf.PdfFormField;
import com.ixvolix.api.pdf.text.pdf.PdfName;
import com.ixvolix.api.pdf.text.pdf.PdfObject;
import com.ixvolix.api.pdf.text.pdf.PdfPKCS7;
import com.ixvolix.api.pdf.text.pdf.PdfReader;
import com.ixvolix.api.pdf.text.pdf.PdfSignature;
import com.ixvolix.api.pdf.text.pdf.PdfSignatureAppearance;
import com.ixvolix.api.pdf.text.pdf.PdfStamper;
import com.ixvolix.api.pdf.text.pdf.PdfString;
import com.ixvolix.api.pdf.text.pdf.RandomAccessFileOrArray;
import com.ixvolix.asn1.cms.RevocationInfoArchival;
import com.ixvolix.asn1.util.JCA;
import com.ixvolix.asn1.x509.X509Utils;
import com.ixvolix.security.crypto.blockciphers.GOST28147Cipher;
import com.ixvolix.security.crypto.crl.CRLRequestor;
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
import com.ixvolix.util.Base64;
import com.ixvolix.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.Proxy;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class SignaturePdf implements Serializable {

	private static final long serialVersionUID = -3774108746349723379L;

	private byte[] originalHash = null;

	private transient Proxy proxy;

	public InputStream extractRev(String name) throws IOException {
		if (!initializedPdf)
			throw new IOException("PDF file is not initialized.");
		return acroFieldsVerify.extractRevision(name);
	}

	/**
	 * Set proxy.
	 */
	public void setProxy(Proxy proxy) {
		this.proxy = proxy;
	}

	/*
	 * Coordinates of rectangles that contain
	 * visible signatures:
	 *
	 * (x_left_down, y_left_down, x_right_up, y_right_up).
	 *
	 */
	private static final int arrayRestangles[][] = {
		{30, 10, 155, 45},     /* first signature */
		{160, 10, 285, 45},    /* second signature */
		{290, 10, 415, 45},    /* third signature */
		{420, 10, 545, 45}     /* fourth signature */
	};

	/**
	 * Maximum number of signatures in a document.
	 */

	private static final int MAX_SIGNATURES = 4;
	/**
	 * A list with the aliases from the storage file.
	 */
	private List<String> listAliases = new ArrayList<String>();
	/**
	 * List with certificates from the storage file.
	 */
	private List<X509Certificate> listCerts = new ArrayList<X509Certificate>();
	/**
	 * List with the private keys from the storage file.
	 */
	private List<PrivateKey> listPrivKeyValue = new ArrayList<PrivateKey>();
	/**
	 * List with chains of certificates from the storage file.
	 */
	private List<Certificate[]> listCertChain = new ArrayList<Certificate[]>();
	/**
	 * Flag indicates the readiness of the loaded storage file.
	 */
	private boolean initializedPKCS12 = false;
	/**
	 * The flag indicating the readiness of the loaded <code>PDF</code> file.
	 */
	private boolean initializedPdf = false;
	/**
	 * The flag indicating the readiness of the signer.
	 */
	private boolean initializedSign = false;
	/**
	 * The vector containing the names of the signers.
	 */
	private Vector<String> names = new Vector<String>();
	/**
	 * The result of reading a file to sign.
	 */
	private PdfReader readerSign = null;
	/**
	 * The result of the reading a file to verify.
	 */
	private PdfReader readerVerify = null;
	/**
	 * The form fields of the document to verify.
	 */
	private AcroFields acroFieldsVerify = null;
	/**
	 * The public key certificate of the signer.
	 */
	private X509Certificate cert = null;
	/**
	 * The chain of certificates of the signer.
	 */
	private java.security.cert.Certificate[] certChain = null;
	/**
	 * The private key is used for signing.
	 */
	private PrivateKey privKey = null;
	/**
	 * The result of creating an object for assigning a signature.
	 */
	private transient Signature signature = null;
	/**
	 * GOST 34.311 digest calculator.
	 */
	private GOST34311Digest gost34311 = null;
	/**
	 * The object for calculation of digest.
	 */
	private transient MessageDigest digest = null;
	/**
	 * The SHA-256 object for calculation of the document content digest.
	 */
	private transient MessageDigest digest256;

	private static final String ca_new =
			"MIIHUDCCBTqgAwIBAgIDAp99MAsGCSqGSIb3DQEBBTCBkzEZMBcGA1UEBRMQVUEt\n"
			+
			"MjUyNzk0NDAtMjAxMzELMAkGA1UEBhMCVUExDTALBgNVBAcTBEt5aXYxEjAQBgNV\n"
			+
			"BAoTCUFNQiBHcm91cDEpMCcGA1UECxMgQ2VydGlmaWNhdGUgQXV0aG9yaXR5IERl\n"
			+
			"cGFydG1lbnQxGzAZBgNVBAMTEkFNQiBHcm91cC4gUm9vdCBDQTAeFw0xMjA5MjQw\n"
			+
			"OTAwMDBaFw0xNzA5MjMwOTAwMDBaMIGbMSMwIQYDVQQDExpDQSBJbnRlci1NZXRs\n"
			+
			"IENFU0FSSVMuIFJTQTENMAsGA1UECBMES2lldjENMAsGA1UEBxMES2lldjEYMBYG\n"
			+
			"A1UEChMPSW50ZXItTWV0bCBMdGQuMQswCQYDVQQGEwJVQTEUMBIGA1UECxMLTWFp\n"
			+
			"biBvZmZpY2UxGTAXBgNVBAUTEFVBLTI1Mjc5NDQwLTIwMDkwgZ8wDQYJKoZIhvcN\n"
			+
			"AQEBBQADgY0AMIGJAoGBAKGnVldBqClqrk94s0cee1Tb+3baU6d+kRFyjuq2HPht\n"
			+
			"Y4WD9M636Lt9pJoOl1Po04BZzg+ZxjaWgAeaa7WFQQcylOSJf7sVsorcrni/Flto\n"
			+
			"jBAO/evv5yZeQY/iQ9qHJAX5bmY7WwVxTnuieOXzupNCU3Ivv80KK+I+e1+qAKBn\n"
			+
			"AgMBAAGjggMpMIIDJTAdBgNVHQ4EFgQUEK9UwcjgduDsxR43PZUD51jhtegwHwYD\n"
			+
			"VR0jBBgwFoAUBLJGhqj+FkfdXPcX763dFzcq9T0wDgYDVR0PAQH/BAQDAgHGMB4G\n"
			+
			"A1UdEQQXMBWBE3RlY2hAaXRzd2F5LmtpZXYudWEwRQYDVR0fBD4wPDA6oDigNoY0\n"
			+
			"aHR0cDovL2Nlc2FyaXMuaXRzd2F5LmtpZXYudWEvY3JsL3Jvb3QuY2EucnNhKDIp\n"
			+
			"LmNybDBGBgNVHS4EPzA9MDugOaA3hjVodHRwOi8vY2VzYXJpcy5pdHN3YXkua2ll\n"
			+
			"di51YS9jcmwvcm9vdC5jYS5yc2EoMikrLmNybDASBgNVHRMBAf8ECDAGAQH/AgEA\n"
			+
			"MIIB3QYDVR0gBIIB1DCCAdAwCwYJKoYkAgEBAQICMIIBtQYQKoYkAgEBAQuPreBR\n"
			+
			"AAcAATCCAZ8wPwYIKwYBBQUHAgEWM2h0dHA6Ly9jZXNhcmlzLml0c3dheS5raWV2\n"
			+
			"LnVhL3B1YmxpYy9TdGF0ZW1lbnQuYXNweDCCAVoGCCsGAQUFBwICMIIBTB6CAUgA\n"
			+
			"VABoAGUAIABDAGUAcgB0AGkAZgBpAGMAYQB0AGUAIABpAHMAIABpAHMAcwB1AGUA\n"
			+
			"ZAAgAGIAeQAgAHQAaABlACAAYQBjAGMAcgBlAGQAaQB0AGUAZAAgAEMAZQByAHQA\n"
			+
			"aQBmAGkAYwBhAHQAZQAgAEEAdQB0AGgAbwByAGkAdAB5AAoACgQhBDUEQARCBDgE\n"
			+
			"RAQ4BDoEMARCACAEMgRLBDQEMAQ9ACAEMAQ6BDoEQAQ1BDQEOARCBD4EMgQwBD0E\n"
			+
			"PQRLBDwAIARGBDUEPQRCBEAEPgQ8ACAEQQQ1BEAEQgQ4BEQEOAQ6BDAERgQ4BDgA\n"
			+
			"CgAKADwAaAB0AHQAcAA6AC8ALwB3AHcAdwAuAGMAegBvAC4AZwBvAHYALgB1AGEA\n"
			+
			"LwBjAGEALQByAGUAZwBpAHMAdAByAHkAPwB0AHkAcABlAD0ANAA+MAgGBgQAizAB\n"
			+
			"ATAvBggrBgEFBQcBAwQjMCEwCwYJKoYkAgEBAQIBMAgGBgQAjkYBBDAIBgYEAI5G\n"
			+
			"AQEwCwYJKoZIhvcNAQEFA4ICAQA875aLbpVbq7bf0812GcC2JHWFeHuamcEG/3YK\n"
			+
			"DJ5+JlI+Pzqq0qY49zoo5OD86PiA2qGW3eOVSsGy4MWLqA3lPWTJtvHl9WoAwGOw\n"
			+
			"o4juGK4yvXZPxSITzdlk4QNV0pEezto+Mis68/leNIYnsApTSiYXBnA/Uzav5WiM\n"
			+
			"8S19HHpIczFsly7i9aNU26gs03Mb2obuCY364s+OZTw00uWXSxQN3RTaKnFc11XV\n"
			+
			"d+lQ95mtGE/Cs8n276b1NikjaZyFtAznAEPd9Hp/leIcU9BWQzktQQf5Rc/9d1jx\n"
			+
			"/PWhEC4l2z4sAcXer80Qvq4urUbojHx6t4dROUv1aGoHu6GOYnMddwanJtYZgjmN\n"
			+
			"lZVaLa5xx497QKD7Rmx6cH+Y5+tdYmWBlhKe6eR09H+1YHrBJVhL50IRiEFQumdN\n"
			+
			"tKT0enP044TYCMfSUuWhQklzQZrI46wJgaO9FFQ8hG5n7c3t2r//PuNS5jpEnNA5\n"
			+
			"qAa2d8cAbCeBg+UUVuGWBo+Fzhc+P93mQcgXVc9MkQEjTLVQjk5tQifpsXnNIxvh\n"
			+
			"4zcD56UKkRmiYCZQnyVET0TnPwliTFJzqz3VSMK1miaQn0C5M+AIlhPrOn7l9UtH\n"
			+
			"iSwVGpBkrkQaGr2kt2wngKFLsCTEq28D/f4XwaLtbiNpwabhkIeUnvAkMoV8aq+s\n"
			+
			"Fqv99Q==";

	public SignaturePdf() throws SignatureException {
		if (Security.getProvider("AMB") == null) {
			try {
				Security.addProvider(new AMBProvider());
			} catch (Exception e) {
				throw new SignatureException(e.getMessage());
			}
		}
		try {
			digest256 = java.security.MessageDigest.getInstance("SHA256", "AMB");
		} catch (Exception e) {
			throw new SignatureException(e.getMessage());
		}
	}


	/**
	 * Performs the initial loading PKCS#12 file storage of keys and public
	 * key certificates.
	 * @param storeFile The storage file.
	 * @param storePass Password.
	 * @throws SignatureException .
	 */
	public SignaturePdf(InputStream storeFile, String storePass)
			throws SignatureException {
		if (Security.getProvider("AMB") == null) {
			try {
				Security.addProvider(new AMBProvider());
			} catch (Exception e) {
				throw new SignatureException(e.getMessage());
			}
		}
		try {
			digest256 = java.security.MessageDigest.getInstance("SHA256", "AMB");
			KeyStore ks = KeyStore.getInstance("PKCS12", "AMB");
			ks.load(storeFile, storePass.toCharArray());
			Enumeration e = ks.aliases();
			while (e.hasMoreElements()) {
				String alias = (String) e.nextElement();
				listAliases.add(alias);
				listCerts.add((X509Certificate) ks.getCertificate(alias));
				listPrivKeyValue.add((PrivateKey) ks.getKey(alias,
						storePass.toCharArray()));
				Certificate[] chain = ks.getCertificateChain(alias);
				if (chain.length > 1) {
					X509Certificate tstCert = (X509Certificate) chain[1];
					try {
						tstCert.checkValidity();
					} catch (Exception ce) {
						// Replace an expired issuer certificate with the bundled one if it issued the signer's certificate.
						X509Certificate caCert = (X509Certificate) X509Utils.loadCertFromBytes(Base64.decode(ca_new));
						try {
							((X509Certificate) chain[0]).verify(caCert.getPublicKey());
							chain[1] = caCert;
						} catch (Exception ve) {
						}
					}
				}
				listCertChain.add(chain);
			}
			if (listAliases.size() > 0)
				initializedPKCS12 = true;
		} catch (Exception e) {
			throw new SignatureException(e.toString());
		}
	}

	/**
	 * Gets the corresponding part of digital signature algorithm.
	 * @param hashAlg String the representation of the algorithm of calculating digest (eg SHA1).
	 * @param keyAlg String representation of the algorithm used to form a digital signature.
	 * @return
	 * @throws SignatureException
	 */
	public static String getSignAlgorithm(String hashAlg, String keyAlg)
			throws SignatureException {
		String result;
		if (hashAlg == null || hashAlg.equals(""))
			hashAlg = "SHA1";
		if (keyAlg.indexOf("RSA") != -1)
			result = hashAlg + "withRSA";
		else if (keyAlg.indexOf("DSTU4145") != -1)
			result = "DSTU4145";
		else if (keyAlg.indexOf("ECGost") != -1)
			result = "ECGost34310";
		else if (keyAlg.indexOf("EC") != -1)
			result = hashAlg + "withECDSA";
		else if (keyAlg.indexOf("GOST34310") != -1)
			result = "GOST34310";
		else if (keyAlg.indexOf("DSA") != -1)
			result = hashAlg + "withDSA";
		else
			throw new SignatureException("Unsupported key algorithm: " + keyAlg);
		return result;
	}

	/**
	 * Initializes the digest calculation depending on the signature algorithm.
	 * @param signAlg The signature algorithm.
	 * @return String the hash algorithm name.
	 * @throws SignatureException
	 */
	private String getHashAlg(String signAlg) throws SignatureException {
		// Defines the algorithm calculation of digest
		String hashAlg = null; // The result.
		String jRes = null; // General result of the transformation.
		try {
			// Bring the algorithm signature to the canonical form.
			jRes = JCA.getName(signAlg);
		} catch (Exception e) {}
		if (jRes != null)
			signAlg = jRes;
		try {
			if (signAlg.indexOf("GOST34310")!= -1 ||
					signAlg.indexOf("ECGost") != -1 ||
					signAlg.indexOf("DSTU4145") != -1) {
				byte[] sBox = null;
				if (cert != null) {
					PublicKey pKey = cert.getPublicKey();
					if (signAlg.indexOf("DSTU4145") != -1)
						sBox = ((ParametersWithSBox)
								((DSTU4145PublicKey)
										pKey).getParameterSpec()).getSBox();
					else if (signAlg.indexOf("GOST34310") != -1)
						sBox = ((GOST34310PublicKey)
								pKey).getParameters().getSBox();
					else if (signAlg.indexOf("ECGost") != -1) {
						String digestParamSet =
								((ECGostR3410PublicKey)
										pKey).getParams().getDigestParamSet();
						GostR3411ParamSetParameters digestParams =
								new GostR3411ParamSetParameters(digestParamSet);
						sBox = digestParams.getHUZ();
					}
				} else if (privKey != null) {
					if (signAlg.indexOf("DSTU4145") != -1)
						sBox = ((DSTU4145PrivateKey)
								privKey).getParameters().getSBox();
					else if (signAlg.indexOf("GOST34310") != -1)
						sBox = ((GOST34310PrivateKey)
								privKey).getParameters().getSBox();
					else if (signAlg.indexOf("ECGost") != -1) {
						String digestParamSet =
								((ECGostR3410PrivateKey)
										privKey).getParams().getDigestParamSet();
						GostR3411ParamSetParameters digestParams =
								new GostR3411ParamSetParameters(digestParamSet);
						sBox = digestParams.getHUZ();
					}
				}
				if (sBox == null)
					sBox = GOST28147Cipher.getSBox("SBOX-1");
				gost34311 = new GOST34311Digest(sBox);
				digest = null;
				hashAlg = "GOST34311";
			} else {
				if (signAlg.indexOf("SHA1") != -1)
					hashAlg = "SHA1";
				else if (signAlg.indexOf("SHA224") != -1)
					hashAlg = "SHA224";
				else if (signAlg.indexOf("SHA256") != -1)
					hashAlg = "SHA256";
				else if (signAlg.indexOf("SHA384") != -1)
					hashAlg = "SHA384";
				else if (signAlg.indexOf("SHA512") != -1)
					hashAlg = "SHA512";
				else
					throw new SignatureException(
							"Unsupported hash algorithm in signature algorithm: " +
									signAlg);
				digest = java.security.MessageDigest.getInstance(hashAlg, "AMB");
				gost34311 = null;
			}
		} catch (Exception e) {
			throw new SignatureException(e.getMessage());
		}
		return hashAlg;
	}

	/**
	 * Initializes the private signatures.
	 * @param cert The public key certificate.
	 * @throws SignatureException .
	 */
	public void initSign(java.security.cert.X509Certificate cert)
			throws SignatureException {
		initSign(cert, cert.getSigAlgName());
	}

	/**
	 * Initializing a signer.
	 * @param cert The public key certificate.
	 * @param sigAlgName The signature algorithm.
	 * @throws SignatureException .
	 */
	public void initSign(java.security.cert.X509Certificate cert,
			String sigAlgName) throws SignatureException {
		if (!initializedPKCS12)
			throw new SignatureException("PKCS12 is not initialized.");
		if (cert == null)
			throw new SignatureException("NULL-X509Certificate is not allowed.");
		this.cert = cert;
		if (sigAlgName.contains("NONE"))
			throw new SignatureException("NONE-hash algorithm is not allowed.");
		int idx = listCerts.indexOf(cert);
		if (idx == -1) {
			throw new SignatureException("The specified certificate is not in the store.");
		}
		readerVerify = null;
		privKey = (PrivateKey) listPrivKeyValue.get(idx);
		certChain = (Certificate[]) listCertChain.get(idx);
		try {
			signature = java.security.Signature.getInstance(sigAlgName);
			signature.initSign(privKey);
		} catch (Exception e) {
			throw new SignatureException(e.getMessage());
		}
		getHashAlg(sigAlgName);
		initializedSign = true;
	}

	/**
	 * Get the certificates from chain.
	 * @param cert The public key certificate. If <code> null </code> -returned
	 * 				chain of certificates of the current signer, or obtained
	 * 				according to a certificate is in the storage.
	 * @return
	 */
	public java.security.cert.Certificate[]
			getCertificates(java.security.cert.X509Certificate cert) {
		if (cert == null)
			return certChain;
		else {
			if (cert.equals(this.cert))
				return certChain;
			else {
				int idx = listCerts.indexOf(cert);
				if (idx > -1)
					return (Certificate[]) listCertChain.get(idx);
			}
		}
		return null;
	}


	/**
	 * Opens the document to verify, reads it and searches for the signature fields.
	 * @param file the input stream of the PDF document.
	 * @throws IOException .
	 */
	public void initVerify(InputStream file) throws IOException {
		if (file == null) {
			throw new IOException("InputStream of PDF-document is null");
		}
		readerSign = null;
		readerVerify = new PdfReader(file);
		acroFieldsVerify = readerVerify.getAcroFields();
		names = (Vector) acroFieldsVerify.getSignatureNames();
		RandomAccessFileOrArray raf = readerVerify.getSafeFile();
		PdfReader rd = new PdfReader(raf, null);
		AcroFields acroFields = rd.getAcroFields();
		if (acroFields != null) {
			Vector<String> list = acroFields.getSignatureNames();
			if (list != null) {
				for (int i = 0; i < list.size(); i++)
					acroFields.removeField(list.get(i));
			}
		}
		digest256.reset();
		for (int i = 0; i < rd.getNumberOfPages(); i++) {
			digest256.update(rd.getPageContent(i + 1));
			PdfArray list = rd.getPageN(i + 1).getAsArray(PdfName.ANNOTS);
			if (list != null) {
				for (Iterator iterator = list.listIterator(); iterator.hasNext();) {
					PdfDictionary ap = (PdfDictionary) PdfReader.getPdfObject((PdfObject) iterator.next());
					if (ap == null) continue;
					if (ap.get(PdfName.FT) == null) {

						Iterator keys = ap.getKeys().iterator();
						for (int n = 0; n < ap.size(); n++) {
							byte[] buf = ap.get((PdfName) keys.next()).toString().getBytes();
							if (buf == null || buf.length == 0)
								continue;
							digest256.update(buf);
						}
					}
				}
			}
			initializedPdf = true;
		}
		originalHash = digest256.digest();
		rd.close();
		raf.close();
		readerVerify.close();
	}

	/**
	 * Returns a vector with the participants names.
	 * @return Vector <String> vector containing the names of the signers.
	 */
	public Vector<String> getSignatureNames() {
		return names;
	}

	/**
	 * Add a signature in the specified position in the <code>PDF</code> file.
	 * @param in
	 * 		The input stream.
	 * @param tsaServer
	 * 		Time Stamp Authority server address.
	 * @param embedCrl
	 * 		Embed the CRLs of the certificate chain into the signature.
	 * @param out
	 * 		The output stream.
	 * @throws SignatureException
	 * 		if some errors are occured
	 */
	public void sign(InputStream in, String tsaServer, boolean embedCrl,
			OutputStream out) throws SignatureException {
		if (in == null)
			throw new SignatureException("PDF input stream is null.");
		if (!initializedSign)
			throw new SignatureException("Signature operation is not initialized.");
		try {
			initVerify(in);
		} catch (Exception e) {
			throw new SignatureException(e.getMessage());
		}
		int i = getSignatureNames().size();
		if (i >= MAX_SIGNATURES)
			throw new SignatureException("Number of signatures can not be more than " + MAX_SIGNATURES + ".");
		Rectangle rectVisibleSign = new Rectangle(arrayRestangles[i][0],
				arrayRestangles[i][1],
				arrayRestangles[i][2],
				arrayRestangles[i][3]);
		i += 1;
		RevocationInfoArchival ria = null;
		CRLRequestor requestor;
		if (embedCrl) {
			ArrayList crlList = new ArrayList();
			requestor = new CRLRequestor();
			int sz = certChain.length;
			if (sz > 1)
				sz -= 1;
			for (int j = 0; j < sz; j++) {
				X509CRL crl = requestor.getCRL((X509Certificate)certChain[j], 20, false);
				if (crl != null && requestor.getErrorCode() == 0) {
					crlList.add(crl);
					crl = requestor.getCRL((X509Certificate)certChain[j], 20, true);
					if (crl != null && requestor.getErrorCode() == 0) {
						crlList.add(crl);
						continue;
					}
					if (crl == null)
						throw new SignatureException("CRL Error: error getting DeltaCRL");
					throw new SignatureException("CRL Error: error getting DeltaCRL; code = " + requestor.getErrorCode());
				}
				if (crl == null)
					throw new SignatureException("CRL Error: error getting BaseCRL");
				throw new SignatureException("CRL Error: error getting BaseCRL; code = " + requestor.getErrorCode());
			}
			X509CRL[] xcrl = new X509CRL[crlList.size()];
			for (int j = 0; j < crlList.size(); j++)
				xcrl[j] = (X509CRL)crlList.get(j);
			try {
				ria = new RevocationInfoArchival(xcrl, null, null);
			} catch (Exception e) {
				throw new SignatureException("CRL Error: " + e.toString());
			}
		}
		sign(in, new Date(), tsaServer, ria, rectVisibleSign, -1, "Sign_" + i, out);
	}

	/**
	 * Perform the signing.
	 * @param in
	 * 		The input stream.
	 * @param date
	 * 		The date signing.
	 * @param tsaServer
	 * 		The TSA server address.
	 * @param ria
	 * 		The object containing the revocation data.
	 * @param rectVisibleSign
	 * 		The visible signature rectangle coordinates.
	 * @param pageNum
	 * 		The number of pages to place the signature field on; below 1 means all pages.
	 * @param fieldName
	 * 		The filed name.
	 * @param out The output stream.
	 * @throws SignatureException
	 */
	private void sign(InputStream in, Date date, String tsaServer, RevocationInfoArchival ria,
			Rectangle rectVisibleSign, int pageNum, String fieldName, OutputStream out) throws SignatureException {
		if (in == null)
			throw new SignatureException("The input stream is null.");
		if (gost34311 == null && digest == null)
			throw new SignatureException("Digest algorithm is unknown.");
		Calendar cal = Calendar.getInstance();
		if (date == null)
			date = new Date();
		cal.setTime(date);
		byte[] buf = null;
		String hashAlg = "";
		try {
			if (readerVerify != null) {
				RandomAccessFileOrArray raf = readerVerify.getSafeFile();
				readerSign = new PdfReader(raf, null);
			} else if (readerSign == null) {
				readerSign = new PdfReader(in);
			}
			if (pageNum < 1)
				pageNum = readerSign.getNumberOfPages();

			RandomAccessFileOrArray raf = readerSign.getSafeFile();
			PdfReader rd = new PdfReader(raf, null);
			AcroFields acroFields = rd.getAcroFields();
			if (acroFields != null) {
				Vector<String> list = acroFields.getSignatureNames();
				if (list != null) {
					for (int i = 0; i < list.size(); i++)
						acroFields.removeField(list.get(i));
				}
			}
			digest256.reset();
			for (int i = 0; i < rd.getNumberOfPages(); i++) {
				digest256.update(rd.getPageContent(i + 1));
				PdfArray list = rd.getPageN(i + 1).getAsArray(PdfName.ANNOTS);
				if (list == null) continue;
				for (Iterator iterator = list.listIterator(); iterator.hasNext();) {
					PdfObject obj = (PdfObject) iterator.next();
					if (obj == null) continue;
					PdfDictionary ap = (PdfDictionary) PdfReader.getPdfObject(obj);
					if (ap == null) continue;
					if (ap.get(PdfName.FT) == null) {

						Iterator keys = ap.getKeys().iterator();
						for (int n = 0; n < ap.size(); n++) {
							buf = ap.get((PdfName) keys.next()).toString().getBytes();
							if (buf == null || buf.length == 0)
								continue;
							digest256.update(buf);
						}
					}
				}
			}
			originalHash = digest256.digest();
			rd.close();
			raf.close();
			names = (Vector) readerSign.getAcroFields().getSignatureNames();
			if (names == null) names = new Vector<String>();
			raf = readerSign.getSafeFile();
			rd = new PdfReader(raf, null);
			OutputStream baos = new ByteArrayOutputStream();
			PdfStamper stamper = new PdfStamper(rd, baos, '\u0007', true);
			PdfFormField sig = PdfFormField.createSignature(stamper.getWriter());
			PdfSignatureAppearance appearance;
			sig.setWidget(rectVisibleSign, null);
			sig.setFlags(4);
			sig.put(PdfName.DA, new PdfString("/Helv 0 Tf 0 g"));
			sig.setFieldName(fieldName);
			for (int i = 0; i < pageNum; i++)
				stamper.addAnnotation(sig, i + 1);
			stamper.close();
			baos.close();
			stamper = PdfStamper.createSignature(new PdfReader(
					((ByteArrayOutputStream)baos).toByteArray()), out, '7', null, true);
			appearance = stamper.getSignatureAppearance();
			if (certChain == null || certChain.length == 0)
				certChain = getCertificates(cert);
			appearance.setCrypto(privKey, certChain, null, PdfSignatureAppearance.WINCER_SIGNED);

			// The text associated with the signature appearance.
			StringBuilder text = new StringBuilder();
			text.append("SignedBy: ");
			text.append(PdfPKCS7.getSubjectFields((X509Certificate)certChain[0]).getField("CN")).append('\n');
			text.append("Date: ");
			if (cal != null)
				text.append(cal.getTime().toString()); // The Date
			appearance.setLayer2Text(text.toString());

			PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE,
					new PdfName("adbe.pkcs7.detached"));
			dic.setReason(appearance.getReason());
			dic.setLocation(appearance.getLocation());
			dic.setContact(appearance.getContact());
			dic.setDate(new PdfDate(appearance.getSignDate()));
			appearance.setCryptoDictionary(dic);
			appearance.setVisibleSignature(fieldName);
			appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.DESCRIPTION);
			int csize = 32;
			if (digest != null)
				digest.getDigestLength();
			// Additional length.
			long extLen = 15000;
			// Add the length of the revocation objects if they present.
			if (ria != null)
				extLen += 2 + ria.getEncoded().length;
			csize = (int) extLen;
			HashMap exc = new HashMap();
			exc.put(PdfName.CONTENTS, new Integer(csize * 2 + 2)); // The maximum length of PKCS#7 is specified.
			appearance.preClose(exc);
			InputStream data = appearance.getRangeStream();
			buf = new byte[8192];
			int n;
			while ((n = data.read(buf)) > 0) {
				if (gost34311 != null) {
					hashAlg = gost34311.getAlgorithmName();
					gost34311.update(buf, 0, n);
					continue;
				}
				if (digest != null) {
					hashAlg = digest.getAlgorithm();
					digest.update(buf, 0, n);
				}
			}
			if (gost34311 != null)
				buf = gost34311.digest();
			else
				buf = digest.digest();
			PdfPKCS7 sgn = new PdfPKCS7(privKey, certChain, hashAlg, "AMB", false);
			byte[] hash = sgn.getAuthenticatedAttributeBytes(buf, cal, ria);
			sgn.update(hash, 0, hash.length);
			byte[] sh = sgn.getEncodedPKCS7(buf, cal, tsaServer, ria, proxy);
			buf = new byte[csize];
			System.arraycopy(sh, 0, buf, 0, sh.length);
			PdfString contents = new PdfString(buf);
			contents.setHexWriting(true);
			PdfDictionary dic2 = new PdfDictionary();
			dic2.put(PdfName.CONTENTS, contents);
			appearance.close(dic2);
			stamper.getReader().close();
			names.add(fieldName);
		} catch (Exception e) {
			throw new SignatureException(e.getMessage());
		}
	}

	/**
	 * Checking validity of signatures in the document.
	 * @return An array of signatures.
	 * @throws SignatureException
	 */
	public PdfPKCS7[] verify() throws SignatureException {
		if (acroFieldsVerify == null)
			throw new SignatureException("Signature verify is not initialized.");
		PdfPKCS7[] result  = new PdfPKCS7[names.size()];
		for (int i = 0 ; i < names.size() ; ++i) {
			try {
				result[i] = acroFieldsVerify.verifySignature((String) names.get(i));
				if (result[i] != null) {
					result[i].setSignName((String) names.get(i));
					continue;
				}
				return null;
			} catch (Exception e) {
				throw new SignatureException(e.getMessage());
			}
		}
		return result;
	}

	/**
	 * Checking validity of signatures in the document.
	 * @param signName
	 * 		The signature name.
	 * @return
	 * 		The signature.
	 * @throws SignatureException
	 */
	public PdfPKCS7 verify(String signName) throws SignatureException {
		if (acroFieldsVerify == null)
			throw new SignatureException("Signature verify is not initialized.");
		for (int i = 0 ; i < names.size() ; ++i) {
			if (((String) names.get(i)).equals(signName)) {
				try {
					PdfPKCS7 result = acroFieldsVerify.verifySignature((String) names.get(i));
					if (result != null) {
						result.setSignName((String) names.get(i));
						return result;
					}
					return result;
				} catch (Exception e) {
					return null;
				}
			}
		}
		throw new SignatureException("Signature with given name not exists: " + signName);
	}

	/**
	 * Checks whether the document has been changed after signing by other participants.
	 * @param d String the signature name of the revision.
	 * @return boolean Result of check. <br >
	 * 				true - the revision content differs from the document content.
	 */
	public boolean isChangedRevision( String d ) throws IOException {
		if (originalHash == null)
			return true;
		InputStream rev  = extractRev( d );
		PdfReader rd = new PdfReader(rev);
		AcroFields acroFields = rd.getAcroFields();
		if (acroFields != null) {
			Vector<String> list = acroFields.getSignatureNames();
			if (list != null) {
				for (int i = 0; i < list.size(); i++)
					acroFields.removeField(list.get(i));
			}
		}
		digest256.reset();
		for (int i = 0; i < rd.getNumberOfPages(); i++) {
			digest256.update(rd.getPageContent(i+1));
			PdfArray list = rd.getPageN(i + 1).getAsArray(PdfName.ANNOTS);
			if (list == null) continue;
			for (Iterator iterator = list.listIterator(); iterator.hasNext();) {
				PdfDictionary ap = (PdfDictionary) PdfReader.getPdfObject((PdfObject) iterator.next());
				if (ap == null) continue;
				if (ap.get(PdfName.FT) == null) {

					Iterator keys = ap.getKeys().iterator();
					for (int n = 0; n < ap.size(); n++) {
						byte[] buf = ap.get((PdfName) keys.next()).toString().getBytes();
						if (buf == null || buf.length == 0)
							continue;
						digest256.update(buf);
					}
				}
			}
		}
		rd.close();
		byte[] hash = digest256.digest();
		return !ByteUtils.equals(originalHash, hash);
	}

	/**
	 * Perform a comparison of the content of two documents (without signatures).
	 * @param original
	 * 		The first <code>PDF</code> document for comparing.
	 * @param other
	 * 		The second <code>PDF</code> document for comparing.
	 * @return Result of comparison:<br>
	 * 			<code>true</code> - The documents contents are the same.
	 * @throws IOException
	 */
	public static boolean compareContent(InputStream original, InputStream other) throws IOException {
		if (original == null || other == null)
			return false;
		if (Security.getProvider("AMB") == null) {
			try {
				Security.addProvider(new AMBProvider());
			} catch (Exception e) {
				throw new IOException(e.getMessage());
			}
		}
		try {
			ApiSignaturePdf pdf = new ApiSignaturePdf();
			pdf.initVerify(original);
			byte[] hash1 = pdf.getContextHash();
			pdf = new ApiSignaturePdf();
			pdf.initVerify(other);
			byte[] hash2 = pdf.getContextHash();
			if (!ByteUtils.equals(hash1, hash2))
				return false;
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
		return true;
	}

	/**
	 * @return the listAliases
	 */
	public List<String> getListAliases() {
		return listAliases;
	}

	/**
	 * Return the object of a public certificate (<code>X509Certificate</code>) with a value of a alias
	 * @param alias
	 * @return
	 */
	public X509Certificate getCertificateFromStore(String alias) {
		int idx = listAliases.indexOf(alias);
		if (idx == -1)
			return null;
		return listCerts.get(idx);
	}
}
