/*
 * Stand-in replacement of the maker's class P11TokenRSAPublicKey
 * (an RSA public key object of a token). Device stand-in: the object layout is the stand-in's
 * own (see PCSC); the key itself is read by the "AMB" provider's KeyFactory "RSA".
 */
package com.ixvolix.security.pcsc;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

public class P11TokenRSAPublicKey {

    private final char[] application;
    private final byte[] value;

    /** @param application the key object's data, starting with the tag "RSA1" */
    public P11TokenRSAPublicKey(char[] application, byte[] value) {
        this.application = application.clone();
        this.value = (value == null) ? null : value.clone();
    }

    public P11TokenRSAPublicKey(java.security.interfaces.RSAPublicKey key) {
        this(PCSC.application("RSA1", key.getEncoded()), key.getEncoded());
    }

    public P11TokenRSAPublicKey(com.ixvolix.security.crypto.pkcs.pkcs1.RSAPublicKey key) {
        this(PCSC.application("RSA1", key.getEncoded()), key.getEncoded());
    }

    public PublicKey getPublicKey() throws IOException, GeneralSecurityException {
        return KeyFactory.getInstance("RSA", PCSC.provider())
                .generatePublic(new X509EncodedKeySpec(PCSC.encoding(application, "RSA1")));
    }

    public char[] getCKA_APPLICATION() {
        return application.clone();
    }

    public byte[] getCKA_VALUE() {
        return (value == null) ? null : value.clone();
    }
}
