/*
 * Stand-in replacement of the maker's class P11DSTU4145PublicKey
 * (a DSTU 4145 public key object of a token). Device stand-in: the object layout is the stand-in's
 * own (see PCSC); the key itself is read by the "AMB" provider's KeyFactory "DSTU4145".
 */
package com.ixvolix.security.pcsc;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import com.ixvolix.security.crypto.dstu4145.DSTU4145PublicKey;

public class P11DSTU4145PublicKey {

    private final char[] application;
    private final byte[] value;

    /** @param application the key object's data, starting with the tag "LAG1" */
    public P11DSTU4145PublicKey(char[] application, byte[] value) {
        this.application = application.clone();
        this.value = (value == null) ? null : value.clone();
    }

    public P11DSTU4145PublicKey(DSTU4145PublicKey key) {
        byte[] encoded = key.getEncoded();
        this.application = PCSC.application("LAG1", encoded);
        this.value = encoded;
    }

    public PublicKey getPublicKey() throws IOException, GeneralSecurityException {
        return KeyFactory.getInstance("DSTU4145", PCSC.provider())
                .generatePublic(new X509EncodedKeySpec(PCSC.encoding(application, "LAG1")));
    }

    public char[] getCKA_APPLICATION() {
        return application.clone();
    }

    public byte[] getCKA_VALUE() {
        return (value == null) ? null : value.clone();
    }
}
