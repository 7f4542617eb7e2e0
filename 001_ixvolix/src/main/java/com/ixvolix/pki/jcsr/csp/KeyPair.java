package com.ixvolix.pki.jcsr.csp;

/**
 * A key pair generated in a CSP key container by JCSRJNI.generateKeyPair. The private key never
 * leaves the CSP; the public half carries the handles that reach it.
 */
public class KeyPair {

	private final PublicKey publicKey;

	/** Called by the native library. */
	public KeyPair(PublicKey publicKey) {
		this.publicKey = publicKey;
	}

	public PublicKey getPublic() {
		return publicKey;
	}

	/**
	 * The public key as the CSP exports it (a Microsoft PUBLICKEYBLOB, see MSRSAKeytoJKey) with
	 * the CSP handles of its container (HCRYPTPROV) and key (HCRYPTKEY).
	 */
	public static class PublicKey {

		private final byte[] encoded;
		private final long hCryptProvider;
		private final long hCryptKey;

		/** Called by the native library. */
		public PublicKey(byte[] encoded, long hCryptProvider, long hCryptKey) {
			this.encoded = encoded;
			this.hCryptProvider = hCryptProvider;
			this.hCryptKey = hCryptKey;
		}

		public byte[] getEncoded() {
			return encoded;
		}

		public long getHCryptProvider() {
			return hCryptProvider;
		}

		public long getHCryptKey() {
			return hCryptKey;
		}
	}
}
