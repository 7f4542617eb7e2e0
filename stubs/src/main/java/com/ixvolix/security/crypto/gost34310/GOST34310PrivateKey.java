/*
 * Stand-in replacement of the maker's class GOST34310PrivateKey (GOST 34.310-95, OID
 * 1.2.804.2.1.1.1.1.3.2). Read and written like Bouncy Castle's GOST R 34.10-94 key under the
 * Ukrainian OID; it implements BC's GOST3410PrivateKey, so BC's GOST3410 signature takes it.
 */
package com.ixvolix.security.crypto.gost34310;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jce.interfaces.GOST3410PrivateKey;

public class GOST34310PrivateKey implements GOST3410PrivateKey {

    private static final long serialVersionUID = 1L;

    private final BigInteger x;
    private final GOST34310Parameters params;
    private final byte[] encoded;

    /** @param key a BC GOST R 34.10-94 private key */
    public GOST34310PrivateKey(GOST3410PrivateKey key) throws IOException {
        x = key.getX();
        params = new GOST34310Parameters(key.getParameters());
        PrivateKeyInfo info = PrivateKeyInfo.getInstance(key.getEncoded());
        encoded = new PrivateKeyInfo(new AlgorithmIdentifier(
                new ASN1ObjectIdentifier("1.2.804.2.1.1.1.1.3.2"), info.getPrivateKeyAlgorithm().getParameters()),
                info.parsePrivateKey()).getEncoded("DER");
    }

    public String getAlgorithm() {
        return "GOST34310";
    }

    public String getFormat() {
        return "PKCS#8";
    }

    public byte[] getEncoded() {
        return encoded.clone();
    }

    public BigInteger getX() {
        return x;
    }

    public GOST34310Parameters getParameters() {
        return params;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof GOST34310PrivateKey) && Arrays.equals(encoded, ((GOST34310PrivateKey) o).encoded);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(encoded);
    }
}
