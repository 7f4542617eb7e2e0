/*
 * Stand-in replacement of the maker's class P11DSTU4145PrivateKey
 * (a DSTU 4145 private key object of a token). Device stand-in: the object layout is the stand-in's
 * own (see PCSC); the key itself is read by the "AMB" provider's KeyFactory "DSTU4145".
 */
package com.ixvolix.security.pcsc;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import com.ixvolix.security.crypto.dstu4145.DSTU4145PrivateKey;

public class P11DSTU4145PrivateKey {

    private final char[] application;
    private final byte[] value;

    /** @param application the key object's data, starting with the tag "LAG2" */
    public P11DSTU4145PrivateKey(char[] application, byte[] value) {
        this.application = application.clone();
        this.value = (value == null) ? null : value.clone();
    }

    public P11DSTU4145PrivateKey(DSTU4145PrivateKey key) {
        byte[] encoded = key.getEncoded();
        this.application = PCSC.application("LAG2", encoded);
        this.value = encoded;
    }

    public PrivateKey getPrivateKey() throws IOException, GeneralSecurityException {
        return KeyFactory.getInstance("DSTU4145", PCSC.provider())
                .generatePrivate(new PKCS8EncodedKeySpec(PCSC.encoding(application, "LAG2")));
    }

    public char[] getCKA_APPLICATION() {
        return application.clone();
    }

    public byte[] getCKA_VALUE() {
        return (value == null) ? null : value.clone();
    }
}
