package com.ixvolix.pki.jcsr.csp;

/**
 * One certificate of a Windows certificate store, as JCSRJNI.getListCertStructures returns it.
 */
public class Cert {

	private final byte[] thumbprint;
	private final String commonName;
	private final byte[] subjectKeyIdentifier;

	/**
	 * Called by the native library.
	 *
	 * @param thumbprint SHA-1 of the certificate's DER encoding
	 * @param commonName the subject's CN
	 * @param subjectKeyIdentifier the key identifier, or null when the certificate has none
	 */
	public Cert(byte[] thumbprint, String commonName, byte[] subjectKeyIdentifier) {
		this.thumbprint = thumbprint;
		this.commonName = commonName;
		this.subjectKeyIdentifier = subjectKeyIdentifier;
	}

	public byte[] getThumbprint() {
		return thumbprint;
	}

	public String getCommonName() {
		return commonName;
	}

	public byte[] getSubjectKeyIdentifier() {
		return subjectKeyIdentifier;
	}
}
