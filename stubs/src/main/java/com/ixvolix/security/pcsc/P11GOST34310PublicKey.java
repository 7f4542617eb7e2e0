/*
 * Stand-in replacement of the maker's class P11GOST34310PublicKey
 * (a GOST 34.310 public key object of a token). Device stand-in: the object layout is the stand-in's
 * own (see PCSC); the key itself is read by the "AMB" provider's KeyFactory "GOST34310".
 */
package com.ixvolix.security.pcsc;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import com.ixvolix.security.crypto.gost34310.GOST34310PublicKey;

public class P11GOST34310PublicKey {

    private final char[] application;
    private final byte[] value;

    /** @param application the key object's data, starting with the tag "MAG1" */
    public P11GOST34310PublicKey(char[] application, byte[] value) {
        this.application = application.clone();
        this.value = (value == null) ? null : value.clone();
    }

    public P11GOST34310PublicKey(GOST34310PublicKey key) {
        byte[] encoded = key.getEncoded();
        this.application = PCSC.application("MAG1", encoded);
        this.value = encoded;
    }

    public PublicKey getPublicKey() throws IOException, GeneralSecurityException {
        return KeyFactory.getInstance("GOST34310", PCSC.provider())
                .generatePublic(new X509EncodedKeySpec(PCSC.encoding(application, "MAG1")));
    }

    public char[] getCKA_APPLICATION() {
        return application.clone();
    }

    public byte[] getCKA_VALUE() {
        return (value == null) ? null : value.clone();
    }
}
