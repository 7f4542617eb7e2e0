package com.ixvolix.pki.jcsr.csp;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.KeyException;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;

/**
 * Turns an RSA public key exported by a Microsoft CSP (PUBLICKEYBLOB) into a JCE key.
 */
public class MSRSAKeytoJKey {

	private static final int PUBLICKEYBLOB = 0x06;
	/** "RSA1" read as a little-endian int. */
	private static final int RSA1 = 0x31415352;

	/**
	 * The blob is BLOBHEADER (type, version, 2 reserved bytes, 4-byte key algorithm), RSAPUBKEY
	 * (magic "RSA1", bit length, public exponent) and the modulus, all little-endian.
	 */
	public static java.security.PublicKey getPublicKey(byte[] msBlob) throws KeyException {
		if (msBlob == null || msBlob.length < 20 || msBlob[0] != PUBLICKEYBLOB)
			throw new KeyException("Not a PUBLICKEYBLOB");
		ByteBuffer blob = ByteBuffer.wrap(msBlob).order(ByteOrder.LITTLE_ENDIAN);
		if (blob.getInt(8) != RSA1)
			throw new KeyException("Not an RSA public key blob");
		int modulusLength = blob.getInt(12) / 8;
		if (msBlob.length < 20 + modulusLength)
			throw new KeyException("PUBLICKEYBLOB too short");
		BigInteger exponent = BigInteger.valueOf(blob.getInt(16) & 0xFFFFFFFFL);
		byte[] modulus = new byte[modulusLength];
		for (int i = 0; i < modulusLength; i++)
			modulus[i] = msBlob[20 + modulusLength - 1 - i];
		try {
			return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(1, modulus), exponent));
		} catch (GeneralSecurityException e) {
			throw new KeyException(e);
		}
	}
}
