/*
 * Declares the native library's certificate-store, signing, PKCS#7 and Diffie-Hellman encryption,
 * PKCS#11 token and key-container functions as Java native methods, and loads that library when an
 * instance is constructed. Each constructor reads the library file from a per-user lib directory
 * and compares its SHA-1 hex digest with crc. If the file is missing or differs, the constructor
 * moves it aside, has JCSRLibrary write the copy bundled in the jar, and deletes sixteen numbered
 * copies. The file is hashed again before System.load, so a file whose digest differs from crc is
 * not loaded. When loading fails, the no-argument constructor falls back to numbered copies 2
 * through 16. Most natives are synchronized on the instance, so calls through one object run one
 * at a time; some, such as sign2, verify2 and the Pkcs11 methods, are not.
 */
package com.ixvolix.pki.jcsr.csp;

import com.ixvolix.util.Hex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.PrivilegedAction;

public final class JCSRJNI {
	public static final int CRYPTUI_SELECT_ISSUEDTO_COLUMN = 0x00000001;
	public static final int CRYPTUI_SELECT_ISSUEDBY_COLUMN = 0x00000002;
	public static final int CRYPTUI_SELECT_INTENDEDUSE_COLUMN = 0x00000004;
	public static final int CRYPTUI_SELECT_FRIENDLYNAME_COLUMN = 0x00000008;
	public static final int CRYPTUI_SELECT_LOCATION_COLUMN = 0x00000010;
	public static final int CRYPTUI_SELECT_EXPIRATION_COLUMN = 0x00000020;
	public static final String STORE_MY_NAME = "MY";
	public static final String STORE_ROOT_NAME = "ROOT";
	public static final String STORE_CA_NAME = "CA";
	public static final int CERT_SYSTEM_STORE_CURRENT_USER = (1 << 16);
	public static final int CERT_SYSTEM_STORE_LOCAL_MACHINE = (2 << 16);
	public static final int CERT_SYSTEM_STORE_CURRENT_SERVICE = (4 << 16);
	public static final int CERT_SYSTEM_STORE_SERVICE = (5 << 16);
	public static final int CERT_SYSTEM_STORE_USERS = (6 << 16);
	public static final int CERT_SYSTEM_CURRENT_USER_GROUP_POLICY = (7 << 16);
	public static final int CERT_SYSTEM_LOCAL_MACHINE_GROUP_POLICY = (8 << 16);
	public static final int CERT_SYSTEM_STORE_LOCAL_MACHINE_ENTERPRISE = (9 << 16);
	public static final int CRYPT_EXPORTABLE = 0x00000001;
	public static final int CRYPT_USER_PROTECTED = 0x00000002;
	public static final int CRYPT_MACHINE_KEYSET = 0x00000020;
	public static final int CRYPT_USER_KEYSET = 0x00001000;
	public static final int AT_SIGNATURE = 0x00000002;
	public static final int AT_KEYEXCHANGE = 0x00000001;
	public int lastError = 0;
	public int lastWindowsError = 0;
	/**
	 * Expected SHA-1 digest of the library file as hex text. It is compared with equalsIgnoreCase,
	 * so the letter case Hex.encode produces does not matter.
	 */
	private static final String crc = "B6B5E595459496ECC1EC297B50267D0E4139DC42";
	/**
	 * Hash - ГОСТ Р 34.11
	 */
	public static final int HASH_TYPE_G34311 = 32850;
	/**
	 * Hash - SHA1
	 */
	public static final int HASH_TYPE_SHA1 = 32772;
	/**
	 * Hash - SHA_256
	 */
	public static final int HASH_TYPE_SHA_256 = 32780;
	/**
	 * Hash - SHA_384
	 */
	public static final int HASH_TYPE_SHA_384 = 32781;
	/**
	 * Hash - SHA_512
	 */
	public static final int HASH_TYPE_SHA_512 = 32782;
	/**
	 * Per-user library directory. It ends with a separator so file names can be appended directly,
	 * while JCSRLibrary builds the same directory without the trailing separator.
	 */
	private static final String pathLib = System.getProperty("user.home") + File.separator + "Application Data" + File.separator + "AMB" + File.separator + "lib" + File.separator;

	synchronized public native byte[] getListCert(final String str, final String str2, final String str3, final int i) throws IllegalArgumentException, NullPointerException;

	synchronized public native byte[] getCertByThumbprint(final String str, final String str2);

	synchronized public native byte[] getCertByKeyIdentifier(final String str, final byte[] bArr);

	native public byte[] getCertByKeyIdentifier2(final String str, final int dc, final byte[] bArr);

	synchronized public native byte[] hash(byte[] b1, byte[] b2);

	synchronized public native byte[] sign(byte[] id, byte[] hash, String container) throws IllegalArgumentException, NullPointerException;

	native public byte[] sign2(byte[] id, byte[] hash, int keySpec, String container);

	native public boolean verify2(byte[] id, byte[] hash, byte[] cert, int hashAlgorithm);

	/**
	 * Passes null as the container to the native three-argument sign.
	 */
	synchronized public byte[] sign(byte[] id, byte[] cert) throws IllegalArgumentException, NullPointerException {
		return sign(id, cert, null);
	}

	synchronized public native boolean verify(byte[] id, byte[] hash, byte[] cert) throws IllegalArgumentException, NullPointerException;

	synchronized public native byte[] signPKCS7(byte[] b1, byte[] b2, String str) throws IllegalArgumentException, NullPointerException;

	/**
	 * Forwards to the private native signPKCS7H. The public overloads differ only by argument
	 * list, and the native entry points carry distinct names.
	 */
	synchronized public byte[] signPKCS7(byte[] b1, byte[] b2, int CryptGetProvParam, String str) {
		return signPKCS7H(b1, b2, CryptGetProvParam, str);
	}

	synchronized private native byte[] signPKCS7H(byte[] b1, byte[] b2, int CryptGetProvParam, String str);

	synchronized public byte[] signPKCS7(byte[] b1, byte[] b2, String str, boolean b3) {
		return signPKCS7AD(b1, b2, str, b3);
	}

	synchronized public byte[] signPKCS7(byte[] b1, byte[] b2, String str, boolean b3, int CryptGetProvParam) {
		return signPKCS7ADH(b1, b2, str, b3, CryptGetProvParam);
	}

	synchronized private native byte[] signPKCS7AD(byte[] b1, byte[] b2, String str, boolean b3);

	synchronized private native byte[] signPKCS7ADH(byte[] b1, byte[] b2, String str, boolean b3, int CryptGetProvParam);

	/**
	 * Passes an empty string, not null, as the third argument, unlike sign(id, cert), which passes
	 * null.
	 */
	synchronized public byte[] signPKCS7(byte[] id, byte[] cert) throws IllegalArgumentException, NullPointerException {
		return signPKCS7(id, cert, "");
	}

	synchronized public native boolean verifyPKCS7(byte[] id, byte[] hash) throws IllegalArgumentException, NullPointerException;

	synchronized public native boolean importPFX(String str, byte[] in, String str2, int iPIN) throws IllegalArgumentException, NullPointerException;

	synchronized public native byte[] encryptPkcs7(byte[] in, byte[] cert);

	synchronized public native byte[] decryptPkcs7(byte[] in, byte[] cert, String container);

	synchronized public native byte[] encryptDH(byte[] in, byte[] cert, byte[] prv, String container);

	synchronized public native byte[] decryptDH(byte[] in, byte[] cert, byte[] prv, String container);

	synchronized public native String ngetMSProviders();

	synchronized public native String getSCCspProviders();

	synchronized public native String createRequest(String subject, int keySpec, String container, String szProviderName, String hashAlg, boolean bProtected, boolean bMachine);

	synchronized public native boolean installCertificate(String certPath);

	native public boolean installCertificate2(byte[] in, int storeProvider, String storeName);

	/**
	 * Creates the key container and generates a key pair in it (used by GenP10CryptoAPI).
	 */
	native public KeyPair generateKeyPair(int provType, String providerName, int keyLength, String container, int keyType, boolean exportable);

	/**
	 * Signs a digest with the private key of the container that publicKey came from (flag is
	 * handed to the library as it is). The signature comes back in the CSP's little-endian byte
	 * order.
	 */
	native public byte[] signHash(boolean flag, byte[] digest, int digestLength, String hashAlgorithm, KeyPair.PublicKey publicKey);

	/**
	 * Puts the certificate into the store, bound to the key held by the two CSP handles.
	 */
	native public boolean installCertificate3(String storeName, String friendlyName, byte[] cert, int certLength, long hCryptProvider, long hCryptKey);

	/**
	 * Releases the CSP handles of a key container.
	 */
	native public static void cleanUp(long hCryptProvider, long hCryptKey);

	native public int[] Pkcs11GetSlotList(boolean present);

	native public String[] Pkcs11GetConteiners(int slot);

	native public int Pkcs11OpenSession(int slot, int pin);

	native public boolean Pkcs11CloseSession(int session);

	native public boolean Pkcs11Login(int session, int userType, String pin);

	native public boolean Pkcs11Logout(int session);

	native public byte[] Pkcs11ExportObject(int session, String objectName, boolean privateKey);

	native public boolean Pkcs11ImportObject(int session, String keyName, byte[] key, byte[] cert);

	native public boolean deleteCertificate(String storeName, byte[] thumbprint);

	native public Cert[] getListCertStructures(String store, int dwFindFlags);

	native public String createRequest2(String title, int err, int g, int rsg, String hash, String hsh2, String szProviderName, boolean bExportable, boolean bProtected, boolean bMachine, boolean debug);
	 
	 native private int ExportPFX(String store,int dwFlags,String store1,String store2 );
	 /**
	  * Public pass-through to the private native ExportPFX. Unlike most wrappers in this class it
	  * is not synchronized.
	  */
	 public  int allExportPFX(String  store,int dwFlags,String  store1,String  store2 ){
		 
		 return	ExportPFX( store, dwFlags, store1, store2 ) ; 
	 }
	 
	 native private int ImportPFX(String store,int dwFlags,String store1,String store2 );
	 /**
	  * Public, unsynchronized pass-through to the private native ImportPFX.
	  */
	 public  int allImportPFX(String  store,int dwFlags,String  store1,String  store2 ){
		 
		 return	ImportPFX( store, dwFlags, store1, store2 ) ; 
	 }
	 
	 native public boolean deleteCert(byte[] thumbprint);
	 
	 native public boolean closesession(byte[] thumbprint);
	 
	/**
	 * Reads the whole file into memory, hashes it with SHA-1 and compares the hex text with crc.
	 * Any exception, such as a missing file or an unavailable algorithm, yields false instead of
	 * propagating.
	 */
	private static boolean matchesChecksum(File file) {
		try {
			FileInputStream in = new FileInputStream(file);
			try {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				byte buf[] = new byte[32 * 1024];
				int c;
				while ((c = in.read(buf)) != -1) {
					os.write(buf, 0, c);
				}
				MessageDigest messagedigest = MessageDigest.getInstance("SHA1");
				return Hex.encode(messagedigest.digest(os.toByteArray())).equalsIgnoreCase(crc);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return false;
		}
	}
	 
		/**
		 * Checks, refreshes if needed and loads JCSRJNI<index>.dll; for example, index 3 names
		 * JCSRJNI3.dll in pathLib. Failures after the checksum step reach the caller as a
		 * RuntimeException carrying only the message text.
		 */
		public JCSRJNI(final int index) throws RuntimeException{
			String jni = pathLib + "JCSRJNI" + index + ".dll";
			boolean initializingJNI = false;
			boolean correctJNI=false;
			try{
				File file = new File(jni);
				if(file.exists()){
					FileInputStream fileinputstream = new FileInputStream(file);
					// available() may report 0, so 32 KB is used instead. The buffer size only
					// sets the chunk length, because the loop reads until -1.
					int tmp_Cnt = fileinputstream.available();
					if (tmp_Cnt < 1) {
						tmp_Cnt = 32 * 1024;
					}
					byte buf[] = new byte[tmp_Cnt];
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					int c = 0;
					while ((c = fileinputstream.read(buf)) != -1) {
						os.write(buf, 0, c);
					}
					byte[] fc = os.toByteArray();
					os.close();
					fileinputstream.close();
					MessageDigest messagedigest = MessageDigest.getInstance("SHA1");
					String key = Hex.encode(messagedigest.digest(fc));
					if(key.equalsIgnoreCase(crc)){
						correctJNI=true;
					}
				}
				
			} catch (Exception exception) {
				// An error while reading or hashing counts as a mismatch, which forces
				// re-extraction below.
				correctJNI=false;
				System.out.println(""+index+" "+ exception.toString());
				
			}
			try{
			
			
				if(!correctJNI){
					File file = new File(jni);
					File bak = new File(jni + ".bak");
					if(file.exists()){
						// If a backup already exists, the target gains one more suffix; for
						// example, JCSRJNI3.dll.bak.bak.
						if(bak.exists()){//cannot rename existing
							
							bak = new File(bak.getAbsolutePath() + ".bak");
						}
						file.renameTo(bak);
			
					}
				
					synchronized (this) {
					
						// Writes the jar's bundled library to the file held by the JCSRLibrary
						// instance. If this throws, initializingJNI stays false and the outer
						// catch rethrows.
						JCSRLibrary.getInstance(index).extractFromJar();
						initializingJNI = true;
						
					}
					
					try{
						
						// Removes the backup once extraction has succeeded. Failure to delete is
						// ignored.
						bak.delete();
					}catch (Exception e){
						
					}
					// Strips ".dll" and appends 0 to 15. For index 3 this deletes JCSRJNI30.dll
					// through JCSRJNI315.dll if they exist, and errors are ignored per file.
					String temp = jni.substring(0, jni.length() - 4);
					for(int i = 0; i < 16; i++){
						File bad = new File(temp + i + ".dll");
						try{
							if(bad.exists()){
								bad.delete();

							}
						}catch (Exception e){
						}
					}
					
				}else{
					initializingJNI = true;
				}
				if(initializingJNI == true){
		
					final String path =jni;
					// Hashes the file again after any extraction, so the load happens only when
					// the bytes on disk match crc. The exception thrown here is rewrapped by the
					// outer catch.
					if(!matchesChecksum(new File(path))){
						throw new RuntimeException("JCSRJNI library checksum mismatch: " + path);
					}
                   // Loads by absolute path inside a privileged block. UnsatisfiedLinkError is an
                   // Error that catch (Exception) would not see, so it is turned into a
                   // RuntimeException to reach the outer handler.
                   AccessController.doPrivileged(
                     new PrivilegedAction<Object>() {
                       public synchronized Object run() {
                         try {
                           System.load(path);
                         } catch (UnsatisfiedLinkError ule) {
                           throw new RuntimeException(ule.toString(), ule);
                         }
                         
                         return null;
                       }
                     }
                   );
			       
				}
			}catch (Exception e) {
				// Rethrows with the message only; the original exception is not attached as the
				// cause.
				throw new RuntimeException(e.getMessage());
		}
		
		
	}
	
	/**
	 * Same check, refresh and load sequence as the indexed constructor, for JCSRJNI.dll. It
	 * differs in three ways: an existing backup is deleted before the rename, extraction errors
	 * are rethrown at once, and load failures fall back to the numbered copies.
	 */
	public JCSRJNI() throws RuntimeException{
		String jni = pathLib + "JCSRJNI" + ".dll";
		boolean initializingJNI = false;
		boolean correctJNI=false;
		File file=null;
		try{
			
			file = new File(jni);
			if(file.exists()){
				FileInputStream fileinputstream = new FileInputStream(file);
				int tmp_Cnt = fileinputstream.available();
				if (tmp_Cnt < 1) {
					tmp_Cnt = 32 * 1024;
				}
				byte buf[] = new byte[tmp_Cnt];
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				int c = 0;
				while ((c = fileinputstream.read(buf)) != -1) {
					os.write(buf, 0, c);
				}
				byte[] fc = os.toByteArray();
				os.close();
				
				fileinputstream.close();
				MessageDigest messagedigest = MessageDigest.getInstance("SHA1");
				String key = Hex.encode(messagedigest.digest(fc));
				if(key.equalsIgnoreCase(crc)){
					correctJNI=true;
				}
			}
			
		} catch (Exception exception) {
			correctJNI=false;
			// A read or hash error is only printed and counts as a mismatch, so the file is
			// re-extracted.
			System.out.println(""+ exception.toString());
			
		}
		
		if(correctJNI==false){
			try{
				if(file==null){
					file = new File(jni);
				}
				File bak = new File(jni + ".bak");
				if(file.exists()){
					// The old backup is deleted so that renameTo targets the same .bak name, not a
					// longer one.
					if(bak.exists()){//cannot rename existing
						
						bak.delete();
						bak = new File(jni + ".bak");
					}
					
					file.renameTo(bak);
		
				}
			
				synchronized (this) {
				
						// Uses the no-argument instance, whose file is JCSRJNI.dll when this call
						// is the first to create it.
						JCSRLibrary.getInstance().extractFromJar();	
					
					initializingJNI = true;
					
				}
				
				try{
					
					bak.delete();
				}catch (Exception e){
					
				}
				
				// temp ends in "JCSRJNI", so this deletes JCSRJNI0.dll through JCSRJNI15.dll, the
				// numbered copies the fallback below loads, whenever the main file is refreshed.
				String temp = jni.substring(0, jni.length() - 4);
				for(int i = 0; i < 16; i++){
					File bad = new File(temp + i + ".dll");
					try{
						if(bad.exists()){
							bad.delete();

						}
					}catch (Exception e){
						
					}
				}
			}catch (Exception e) {
				throw new RuntimeException(e.getMessage());
			}
			
		}else{
			initializingJNI = true;
		}
		// Any exception here, including a checksum mismatch or a wrapped link error, triggers the
		// fallback instead of reaching the caller directly.
		try{
			if(initializingJNI == true){
	
				final String path =jni;
				if(!matchesChecksum(new File(path))){
					throw new RuntimeException("JCSRJNI library checksum mismatch: " + path);
				}
              AccessController.doPrivileged(
                new PrivilegedAction<Object>() {
                  public synchronized Object run() {
                    try {
                      System.load(path);
                    } catch (UnsatisfiedLinkError ule) {
                      throw new RuntimeException(ule.toString(), ule);
                    }
                    
                    return null;
                  }
                }
              );
		       
			}
		}catch (Exception e) {
			 
			// fall back to the numbered library copies
			boolean corr=false;
			String msg="";
			// Tries indexes 2 to 16 inclusive, 15 attempts, and stops at the first constructor
			// that completes. The constructed object itself is discarded.
			for(int i=2;i<=16;i++){
				try{
					
					new JCSRJNI(i);
					corr=true;
					break;
				}catch (Exception e1){
					// msg is reassigned, not appended, so only the last failed index is reported.
					msg="\n i="+i+" "+e1.toString();
				}
				
				
			}
			// Throws only when every index from 2 to 16 failed.
			if(corr==false){
				String err="JCSJNI library not loaded: "+msg;
				throw new RuntimeException(err);
			}
			
		}
	}
	
}
