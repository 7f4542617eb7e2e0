/*
 * Signs and verifies data streams with a private key from one of three sources: a PKCS12 stream
 * given by the caller, a user-level PKCS12 file at a fixed path, or a file token reached through
 * the native JCSRJNI library on Windows. Each constructor first registers the AMB provider if it
 * is absent. It then fills either the single cert/privKey pair or the parallel lists of aliases,
 * hash codes, certificates, key flags and keys. initSign picks the key, either the loaded one or
 * the one matching a given certificate. sign then feeds the stream into a Java Signature or, when
 * none exists, passes the whole content and the current certificate to the native library, and
 * initVerify and verify follow the same split.
 */
package com.ixvolix.api.crypto;

import com.ixvolix.api.ApiConstants;
import com.ixvolix.asn1.x509.X509Utils;
import com.ixvolix.pki.jcsr.csp.JCSRJNI;
import com.ixvolix.security.pcsc.P11DSTU4145PrivateKey;
import com.ixvolix.security.pcsc.P11GOST34310PrivateKey;
import com.ixvolix.security.pcsc.P11TokenRSAPrivateKey;
import com.ixvolix.security.provider.AMBProvider;
import com.ixvolix.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class ApiSignature {
	/**
	 * Evaluated once per class load; the file-token constructor refuses to run when it is false.
	 */
	private static boolean isWindows = ((System.getProperty("os.name")).startsWith("Windows"));
	
	/**
	 * Java signer or verifier; while it is null, sign and verify take the native-library path
	 * instead.
	 */
	private Signature                 signature = null;
	private JCSRJNI dll;
	private String                    signatureAlg;
	private boolean                   isFToken = false;
	/**
	 * The five list fields end up parallel: index i in each refers to the same store entry, so
	 * entries must be appended to all of them in the same order.
	 */
	private List<Integer>             listHashCodes = new ArrayList<Integer>();
	private List<String>              listAliases = new ArrayList<String>();
	private List<X509Certificate>     listCerts   = new ArrayList<X509Certificate>();
	private List<Boolean>             listPrivKey = new ArrayList<Boolean>();
	private List<PrivateKey>          listPrivKeyValue = new ArrayList<PrivateKey>();
	/**
	 * initializedPfx is set by initSign(String), initializedPKCS12 by initSign with a certificate,
	 * and initializedVerify by initVerify.
	 */
	private boolean                   initializedPKCS12 = false;
	private boolean                   initializedPfx = false;
	private boolean                   initializedVerify = false;
	private InputStream               istream = null;
	private X509Certificate           cert = null;
	PrivateKey                        privKey = null;
	private String                    alias = null;
	/**
	 * The token PIN is kept after construction because the native sign call needs it again.
	 */
	private String                    passFToken = null;	
	
	
	public ApiSignature(InputStream is, String pfxPassword) throws SignatureException {
		try {
			if (Security.getProvider("AMB")==null)
				Security.insertProviderAt(new AMBProvider(), 1);
		} catch(Exception e) {
			throw new SignatureException(e.toString());
		}
		if (is==null)
			throw new SignatureException("InputStream of PFX file must be not null.");
		if (pfxPassword==null)
			throw new SignatureException("Password must be not null.");
		this.istream = is;
		char[] pass = pfxPassword.toCharArray();
		try {
			// Create instance of the PKCS12
			KeyStore ks = KeyStore.getInstance("PKCS12");
			// load PKCS12 content to KeyStore instance
			ks.load(istream, pass);

			// Extract the alias from the key store
			alias = (String) ks.aliases().nextElement();

			// Extract the certificate from the alias
			cert = (X509Certificate) ks.getCertificate(alias);

			// The same password unlocks both the store and the key.
			privKey = (PrivateKey) ks.getKey(alias, pass);
			return;
		} catch(Exception e) {
			throw new SignatureException(e.toString());
		}
	}
	
	public ApiSignature(String pin) throws SignatureException {
		try {
			if (Security.getProvider("AMB")==null)
				Security.insertProviderAt(new AMBProvider(), 1);
		} catch(Exception e) {
			throw new SignatureException(e.toString());
		}
		if (pin==null)
			throw new SignatureException("Password of PKCS12 must be not null.");
		
		String pfxFileName = null;
		
		if (pin!=null) {
			char[] pass = pin.toCharArray();
			// The store location is fixed; only its password comes from the caller.
			pfxFileName = ApiConstants.STORE_USER_LEVEL_PKCS12;
			
			
			try {
				File f = new File(pfxFileName);
				if (!f.exists())
					throw new SignatureException("User-Level PKCS12 is not exist.");
				
				// Create instance of the PKCS12
				KeyStore ks = KeyStore.getInstance("PKCS12");
				// load PKCS12 content to KeyStore instance
				InputStream is = new FileInputStream(f);
				try {
					ks.load(is, pass);
				} finally {
					is.close();
				}
				
				Enumeration<String> aliases = ks.aliases();
				while(aliases.hasMoreElements()) {
					String a = aliases.nextElement();
					X509Certificate c = (X509Certificate)ks.getCertificate(a);
					PrivateKey key = null;
					// A key that cannot be recovered is recorded as absent rather than failing the
					// whole load.
					try {
						key = (PrivateKey) ks.getKey(a, pass);
					} catch(Exception e) {
						key = null;
					}

					// Aliases without a certificate are skipped entirely, so every list index
					// refers to a certificate entry.
					if (c!=null) {
						listAliases.add(a);
						listHashCodes.add(c.hashCode());
						listCerts.add(c);
						if (key==null)
							listPrivKey.add(false);
						else 
							listPrivKey.add(true); 
						listPrivKeyValue.add(key);
					}	
				}
			} catch(Exception e) {
				System.out.println("User-Level PKCS12: "+e.toString());
			}
		}	
	}
	
	/*
	 * User-Level File Token	
	 */
	
	public ApiSignature(char[] fToken) throws SignatureException {
    	isFToken = true;
		try {
			if (Security.getProvider("AMB")==null)
				Security.insertProviderAt(new AMBProvider(), 1);
		} catch(Exception e) {
			throw new SignatureException(e.toString());
		}
		// These checks run after the provider is registered, so a call on another system still
		// inserts the provider before throwing.
		if (!isWindows)
			throw new SignatureException("File Token (token1.dat) use for Windows only.");
		if (fToken==null)
			throw new SignatureException("Password of FToken must be not null.");
		passFToken = new String(fToken);

		if (isWindows) {
			if (dll==null)
				dll = new JCSRJNI();
			if (dll==null)
				System.out.println("Library JCSRJNI.dll is not loaded.");
			
			int slotId = -1;
			// Get list of slots which contains tokens
			int[] slots = dll.Pkcs11GetSlotList(true);
			// if an occurred errors, return
			if (dll.lastError < 0 || dll.lastWindowsError < 0) {
				System.out.println("FToken GetSlotList: LastError = " + dll.lastError + "; WinError = " + dll.lastWindowsError);
				return;
			}
			long USER_LEVEL = 6;
			
			int idSession;

			if (slots!=null && slots.length>0) {
				Vector<String> fTokenContainers = new Vector<String>();
				Vector<byte[]> exportObject = new Vector<byte[]>();
				Vector<String> keyTypeArgs = new Vector<String>();
				
				// Each slot is handled independently: an error in one slot closes its session if
				// open and moves on to the next.
				for(int i=0; i<slots.length; i++) {
					// --------------------------------------------------
	    			// Access to these methods by using of slot with tokens.
	    			// --------------------------------------------------
					boolean login = false;
					// Clearing the per-slot vectors keeps containers from an earlier slot out of
					// this one.
					fTokenContainers.clear();
					exportObject.clear();
					keyTypeArgs.clear();
					// Open a session to token in the given slot
					idSession = dll.Pkcs11OpenSession(slots[i], new Long(USER_LEVEL).intValue());
					if (dll.lastError < 0 || dll.lastWindowsError < 0) {
						System.out.println("FToken OpenSession Slot " + slots[i] + ": LastError = " + dll.lastError + "; WinError = " + dll.lastWindowsError);
						continue;
					}
					if (idSession != -1) {
						// If session id is not -1 then open session is successful.
						// Login with user password of the FToken
						login = dll.Pkcs11Login(idSession, 1, passFToken);
						if (dll.lastError < 0 || dll.lastWindowsError < 0) {
							System.out.println("FToken Login Slot " + slots[i] + ": LastError = " + dll.lastError + "; WinError = " + dll.lastWindowsError);
							dll.Pkcs11CloseSession(idSession);
							continue;
						}
						if (!login) {
							System.out.println("FToken error PIN. Slot = "+slots[i]);
							dll.Pkcs11CloseSession(idSession);
							continue;
						}
						// Get list of containers
						String[] fTCont = null;
						fTCont = dll.Pkcs11GetConteiners(idSession);
						for (int j = 0; j < fTCont.length; j++) {
							// Get exported object
							byte[] data = dll.Pkcs11ExportObject(idSession, fTCont[j], false);
							// Only containers whose export reported no error are kept, so
							// fTokenContainers and exportObject stay index-aligned.
							if (dll.lastError >= 0 && dll.lastWindowsError >= 0) {
								fTokenContainers.add(fTCont[j]);
								exportObject.add(data);
							} else {
								System.out.println("FToken ExportObject Slot " + slots[i] + ", Container " + fTCont[j] + ": LastError = " + dll.lastError + "; WinError = " + dll.lastWindowsError);
							}
						}
						// Collects distinct base names in first-seen order; for example
						// "abc-sign-cert" and "abc-sign-pri" both yield the single entry "abc".
						for (int j = 0; j < fTokenContainers.size(); j++) {
							String val = baseName((String) fTokenContainers.get(j));
							if (!keyTypeArgs.contains(val))
								keyTypeArgs.add(val);
						}
						X509Certificate x509 = null;
						X509Certificate cert = null;

						// -------------------------------------------------------------------------
						// Get certificates
						// -------------------------------------------------------------------------
						for (int n = 0; n < keyTypeArgs.size(); n++) {
							String val = (String)keyTypeArgs.get(n);
							cert = null;
							for (int j = 0; j < fTokenContainers.size(); j++) {
								String val_ = (String)fTokenContainers.get(j);
								// Containers are matched to a base by the base of their own
								// name.
								if (baseName(val_).equals(val)) {
									// The first two bytes of the exported object are dropped
									// before parsing; if several matching "-cert" containers
									// exist, the last one decides, and a failing parse resets cert
									// to null.
									if (val_.indexOf("-cert") != -1) {
										byte[] data = new byte[exportObject.get(j).length - 2];
										System.arraycopy(exportObject.get(j), 2, data, 0, data.length);
										try {
											x509 = X509Utils.loadCertFromBytes(data);
											cert = x509;
										} catch(Exception e) {
											cert = null;
										}
									}
								}
							}
							// A base with no parsable certificate is blanked to "", which makes
							// the key loop skip it and keeps the key lists aligned with the
							// certificate lists.
							if (cert==null) {
								keyTypeArgs.set(n, "");
							} else {
								// add certificate to the collection.
								listCerts.add(cert);
								// add the container name as alias.
								listAliases.add(val);
								// add the hashCode of certificate.
								listHashCodes.add(cert.hashCode());
							}
						}
						// -------------------------------------------------------------------------
						// Get private key
						// -------------------------------------------------------------------------
						byte[] data = null;
						String keyType  = "";
						Object privateKey   = null;
						boolean hasKey = false;
						String label = null;
						for (int n = 0; n < keyTypeArgs.size(); n++) {
							String val = (String)keyTypeArgs.get(n);
							if (val.equals(""))
								continue;
							label = null;
							hasKey = false;
							for (int j = 0; j < fTokenContainers.size(); j++) {
								String val_ = (String)fTokenContainers.get(j);
								if (baseName(val_).equals(val)) {
									// An "-fname" container holds a label, read as UTF-16LE after
									// its two-byte prefix, which later replaces the base name as
									// alias.
									if (val_.indexOf("-fname") != -1) {
										try {
											data = new byte[exportObject.get(j).length - 2];
											System.arraycopy(exportObject.get(j), 2, data, 0, data.length);
											label = new String(data, "UTF-16LE").trim();
										} catch(Exception e) {
											label = null;
										}
									} else if (val_.indexOf("-pri") != -1) {
										// Layout read here: a two-byte length n, then n subject
										// bytes, then key data from offset 4+n; for n = 10 the
										// subject is bytes 2 to 11 and key data starts at offset
										// 14, with its first four characters naming the key type.
										data = exportObject.get(j);
										
										byte[] subjectBytes = new byte[2];
										subjectBytes[0] = data[0];
										subjectBytes[1] = data[1];
										

										short shortVal = ByteUtils.byteToShort(subjectBytes);
										int dateLen = (int)shortVal;
										subjectBytes = new byte[dateLen];
										System.arraycopy(data, 2, subjectBytes, 0, subjectBytes.length);
										
										byte[] data1 = new byte[data.length - 4 - dateLen];
										System.arraycopy(data, 4+dateLen, data1, 0, data1.length);
										char[] chars = ByteUtils.toCharArray(data1);
										keyType = String.valueOf(chars, 0, 4);
										try {
											hasKey = true;
											// Only these three type strings produce a key object.
											if (keyType.equals("LAG2")){
												privateKey = (new P11DSTU4145PrivateKey(chars, subjectBytes)).getPrivateKey();
											} else if (keyType.equals("RSA2"))
												privateKey = (new P11TokenRSAPrivateKey(chars, subjectBytes)).getPrivateKey();
											else if (keyType.equals("MAG2"))
												privateKey = (new P11GOST34310PrivateKey(chars, subjectBytes)).getPrivateKey();
										} catch (Exception ex) {
											hasKey = false;
											privateKey = null;
											System.out.println("FToken private key "+val_+": " + ex.getMessage());
										} 
									}
								}
							}
							// The label replaces the first alias equal to the base name.
							if (label!=null) {
								int pos = listAliases.indexOf(val);
								if (pos!=-1) {
									listAliases.set(pos, label);
								}	
							}	
							// One flag and one key are added for each base that kept a
							// certificate, matching the certificate entries added above.
							listPrivKey.add(hasKey);
							((List) listPrivKeyValue).add(privateKey);
						}
						// Logout happens only after a successful login; the session is then closed
						// on every path reaching here.
						if (login) {
							dll.Pkcs11Logout(idSession);
						}
						dll.Pkcs11CloseSession(idSession);
					}
				}
			}	
		}
	}
	
	/**
	 * Uses the key loaded from a PFX stream; a null privKey makes initSign fail, and any failure
	 * is rethrown as SignatureException.
	 */
	public void initSign(String signAlg) throws SignatureException {
		initializedPfx = false;
		initializedPKCS12 = false;
		signatureAlg = signAlg;
		try {
			signature = Signature.getInstance(signAlg);
			signature.initSign(privKey);
		} catch(Exception e) {
			throw new SignatureException(e.getMessage());
		}
		initializedPfx = true;
	}
	
	/**
	 * A null certificate falls back to the loaded key. Otherwise the certificate must equal a
	 * listed one that has a key, and it becomes the current cert and key. For a file token no Java
	 * Signature is created here, so sign uses the native path with this certificate.
	 */
	public void initSign(X509Certificate x509Cert, String signAlg) throws SignatureException {
		initializedPKCS12 = false;
		if (x509Cert==null) {
			initSign(signAlg);
			return;
		}
		initializedPfx = false;
		cert = x509Cert;
		alias = null;
		signatureAlg = signAlg;
		int pos = listCerts.indexOf(cert);
		
		if (pos == -1) 
			throw new SignatureException("The specified certificate is not in the store.");
		if ((boolean)listPrivKey.get(pos) == false) 
			throw new SignatureException("The specified certificate has no private key in the store.");
		privKey = (PrivateKey)listPrivKeyValue.get(pos);
    	
    	if (!isFToken ) {
			try {
				signature = Signature.getInstance(signatureAlg);
				signature.initSign(privKey);
			} catch(Exception e) {
				throw new SignatureException(e.getMessage());
			}
			initializedPKCS12 = true;
    	}
	}	
	
	public byte[] sign(InputStream is) throws SignatureException{
		if (is==null)
			throw new SignatureException("The input stream is null.");
		// A file-token instance may sign without any initSign call.
		if (!initializedPKCS12 && !initializedPfx && !isFToken)
			throw new SignatureException("Signature is not initialize.");
    	try {
	    	if (signature!=null) {
				int length = is.available();
				// The buffer size is the available byte count when that is between 1 and 16384,
				// else 16384; with 100 bytes available, a 100-byte buffer is read repeatedly until
				// end of stream.
				int blockSize = 16384;
				if (length<=blockSize && length>0)
					blockSize = length;
					
				byte[ ] blockData = new byte[blockSize];
				int len;
				
				while((len = is.read(blockData, 0, blockSize)) != -1) {
					signature.update( blockData, 0, len );
				}
				is.close();
				is = null;
				return signature.sign();
	    	} else {
	    		// signing
	    		// The native path reads the whole stream and passes the
	    		// whole content at once.
	    		byte[ ] blockData = readAll(is);
	    		is.close();
	    		is = null;
	    		// Native signing uses the current certificate and the token PIN; any negative
	    		// error code becomes an exception.
	    		byte[] result = dll.sign(cert.getEncoded(), blockData, passFToken);
	    		if (dll.lastError < 0 || dll.lastWindowsError < 0) {
	    			throw new SignatureException("Sign error: LastError = "+dll.lastError + "; WinError = " + dll.lastWindowsError);
	    		}
	    		return result;
	    	}
	    } catch(Exception e) {
	    	// The stream is closed on failure as well; close errors are dropped so the original
	    	// message is kept.
	    	try {
	    		if (is!=null)
	    			is.close();
	    	} catch(Exception ex) {
	    	}
	    	throw new SignatureException(e.getMessage());
	    }
	}
		
	/**
	 * signKey is used with a Java Signature, unless the native library is loaded and no Java
	 * Signature exists; then verification goes through the native library using cert.
	 */
	public void initVerify(PublicKey signKey, String signAlg) throws SignatureException{
		if (signKey==null) {
			throw new SignatureException("PublicKey must be not null.");
		} 
		initializedVerify = false;
		// The native path is chosen only when a library is loaded and no Java Signature exists;
		// signKey is then only checked for null.
		if (signature!=null || dll==null) {
    		// signature verifying 
			try {
				signature = Signature.getInstance(signAlg);
				signature.initVerify(signKey);
			} catch(Exception e) {
				throw new SignatureException(e.getMessage());
			}    		
    	}
		signatureAlg = signAlg;
		initializedVerify = true;
	}
	
	public boolean verify(InputStream is, byte[] signatureBytes) throws SignatureException {
		if (is==null)
			throw new SignatureException("The input stream of data is null.");
		if (!initializedVerify)
			throw new SignatureException("Signature verify is not initialized.");
		
    	try {
    		// Same branch as in sign: an existing Java Signature takes precedence over the native
    		// library.
    		if (signature!=null) {
    			int length = is.available();
    			int blockSize = 16384;
				if (length<=blockSize && length>0)
					blockSize = length;
				
    			byte[ ] blockData = new byte[blockSize];
    			int len;
    			
    			while((len = is.read(blockData, 0, blockSize)) != -1) {
    				signature.update( blockData, 0, len );
    			}
    			is.close();
    			is = null;
    			return signature.verify(signatureBytes);
    		} else {
    			// verifying
    			boolean verify = false;
	    		byte[ ] blockData = readAll(is);
	    		is.close();
	    		is = null;
	    		// Needs cert set earlier by a constructor, initSign or getCertificate(byte[]).
	    		verify = dll.verify(cert.getEncoded(), blockData, signatureBytes);
	    		// Native errors are printed, not thrown, and the library's result is returned as
	    		// is.
	    		if (dll.lastError < 0 || dll.lastWindowsError < 0 || !verify) {
	    			System.out.println("Verify error: LastError = "+dll.lastError + "; WinError = " + dll.lastWindowsError);
	    		}
	    		return verify;
    		}
	    } catch(Exception e) {
	    	throw new SignatureException(e.getMessage());
	    }
	}

	public boolean isCertInStore(X509Certificate x509) {
		// After initSign(String) the argument is not examined; only whether a certificate was
		// loaded counts.
		if (initializedPfx)
			return (cert!=null);
		else 
			return listCerts.contains(x509);
	}

	public boolean isPrivateKeyInStore(X509Certificate x509) {
		if (initializedPfx)
			return (privKey!=null);
		int pos = listCerts.indexOf(x509);
		if (pos == -1)
			return false;
		return listPrivKey.get(pos);		
	}
	
	/**
	 * Prefers the private key's algorithm, then the certificate's public key algorithm, else null.
	 */
	public String getKeyAlgorithm() {
		String keyAlg = null;
		if (privKey!=null)
			return privKey.getAlgorithm();
		if (cert!=null)
			return cert.getPublicKey().getAlgorithm();
		return keyAlg;
	}
	
	public String getSignatureAlgorithm() {
		return signatureAlg;
	}

	/**
	 * Reduces a container name to its base by cutting at "-sign-" or "-keyx-". For example,
	 * "abc-sign-cert" becomes "abc".
	 */
	private static String baseName(String name) {
		int k = name.indexOf("-sign-");
		if (k == -1) k = name.indexOf("-keyx-");
		return (k != -1) ? name.substring(0, k) : name;
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buf = new byte[16384];
		int len;
		while ((len = is.read(buf)) != -1)
			bout.write(buf, 0, len);
		return bout.toByteArray();
	}

	public X509Certificate getCertificate() {
		if (cert!=null) 
			return cert;

		// For example "abc-1" qualifies, while "abc-" and "abc" do not.
		for (int k = 0; k < listAliases.size(); k++) {
			// take the first alias that has text after its last '-'
			String a = (String)listAliases.get(k);
			int pos = a.lastIndexOf("-");
			if (pos!=-1 && pos+1 != a.length())
				return (X509Certificate)listCerts.get(k);
		}
		return null; 
	}
	
	
	/**
	 * Compares subject key identifiers, current certificate first; a match in the lists also makes
	 * that entry the current cert and alias, which later native sign and verify calls and getAlias
	 * use.
	 */
	public X509Certificate getCertificate(byte[] alias) {
		byte[] ai = X509Utils.getSubjectKeyIdentifier(cert);
		if (ByteUtils.equals(ai, alias)) {
			return cert;
		}
		for(int i=0; i<listCerts.size(); i++) {
			X509Certificate x = listCerts.get(i);
			ai = X509Utils.getSubjectKeyIdentifier(x);
			if (ByteUtils.equals(ai, alias)) {
				cert = x;
				this.alias = listAliases.get(i);
				return cert;
			}
		}
		return null;
	}
	
	
	/**
	 * Without a stored alias, the alias is found from the position of cert in listCerts.
	 */
	public String getAlias() {
		if (alias!=null)
			return alias;
		if (cert!=null) {
			Iterator iter = listCerts.iterator();
			int i = -1;
			while(iter.hasNext()) {
				i++;
				X509Certificate x = (X509Certificate)iter.next();
				if (x.equals(cert))
					return (String)listAliases.get(i);
			}
		}
		return null; 
	}


}
