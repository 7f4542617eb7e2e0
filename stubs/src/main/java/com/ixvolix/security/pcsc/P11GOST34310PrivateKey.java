/*
 * Stand-in replacement of the maker's class P11GOST34310PrivateKey
 * (a GOST 34.310 private key object of a token). Device stand-in: the object layout is the stand-in's
 * own (see PCSC); the key itself is read by the "AMB" provider's KeyFactory "GOST34310".
 */
package com.ixvolix.security.pcsc;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import com.ixvolix.security.crypto.gost34310.GOST34310PrivateKey;

public class P11GOST34310PrivateKey {

    private final char[] application;
    private final byte[] value;

    /** @param application the key object's data, starting with the tag "MAG2" */
    public P11GOST34310PrivateKey(char[] application, byte[] value) {
        this.application = application.clone();
        this.value = (value == null) ? null : value.clone();
    }

    public P11GOST34310PrivateKey(GOST34310PrivateKey key) {
        byte[] encoded = key.getEncoded();
        this.application = PCSC.application("MAG2", encoded);
        this.value = encoded;
    }

    public PrivateKey getPrivateKey() throws IOException, GeneralSecurityException {
        return KeyFactory.getInstance("GOST34310", PCSC.provider())
                .generatePrivate(new PKCS8EncodedKeySpec(PCSC.encoding(application, "MAG2")));
    }

    public char[] getCKA_APPLICATION() {
        return application.clone();
    }

    public byte[] getCKA_VALUE() {
        return (value == null) ? null : value.clone();
    }
}
