/*
 * Stand-in replacement of the maker's class P11TokenRSAPrivateKey
 * (an RSA private key object of a token). Device stand-in: the object layout is the stand-in's own
 * (see PCSC); the key itself is read by the "AMB" provider's KeyFactory "RSA".
 */
package com.ixvolix.security.pcsc;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

public class P11TokenRSAPrivateKey {

    private final char[] application;
    private final byte[] value;

    /** @param application the key object's data, starting with the tag "RSA2" */
    public P11TokenRSAPrivateKey(char[] application, byte[] value) {
        this.application = application.clone();
        this.value = (value == null) ? null : value.clone();
    }

    /** @param publicExponent not stored apart: the PKCS #8 encoding of a CRT key carries it */
    public P11TokenRSAPrivateKey(java.security.interfaces.RSAPrivateKey key, BigInteger publicExponent) {
        this(PCSC.application("RSA2", key.getEncoded()), key.getEncoded());
    }

    /** @param publicExponent not stored apart: the PKCS #8 encoding of a CRT key carries it */
    public P11TokenRSAPrivateKey(com.ixvolix.security.crypto.pkcs.pkcs1.RSAPrivateKey key, BigInteger publicExponent) {
        this(PCSC.application("RSA2", key.getEncoded()), key.getEncoded());
    }

    public PrivateKey getPrivateKey() throws IOException, GeneralSecurityException {
        return KeyFactory.getInstance("RSA", PCSC.provider())
                .generatePrivate(new PKCS8EncodedKeySpec(PCSC.encoding(application, "RSA2")));
    }

    public char[] getCKA_APPLICATION() {
        return application.clone();
    }

    public byte[] getCKA_VALUE() {
        return (value == null) ? null : value.clone();
    }
}
