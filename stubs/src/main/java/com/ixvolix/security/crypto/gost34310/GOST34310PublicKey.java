/*
 * Stand-in replacement of the maker's class GOST34310PublicKey (GOST 34.310-95, OID
 * 1.2.804.2.1.1.1.1.3.2). Bouncy Castle has nothing for that OID; the key is read and written like
 * BC's GOST R 34.10-94 key (the same scheme) under the Ukrainian OID, and it implements BC's
 * GOST3410PublicKey, so BC's GOST3410 signature takes it.
 */
package com.ixvolix.security.crypto.gost34310;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.interfaces.GOST3410PublicKey;

public class GOST34310PublicKey implements GOST3410PublicKey {

    private static final long serialVersionUID = 1L;

    private final BigInteger y;
    private final GOST34310Parameters params;
    private final byte[] encoded;

    /** @param key a BC GOST R 34.10-94 public key */
    public GOST34310PublicKey(GOST3410PublicKey key) throws IOException {
        y = key.getY();
        params = new GOST34310Parameters(key.getParameters());
        SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(key.getEncoded());
        encoded = new SubjectPublicKeyInfo(new AlgorithmIdentifier(
                new ASN1ObjectIdentifier("1.2.804.2.1.1.1.1.3.2"), info.getAlgorithm().getParameters()),
                info.parsePublicKey()).getEncoded("DER");
    }

    public String getAlgorithm() {
        return "GOST34310";
    }

    public String getFormat() {
        return "X.509";
    }

    public byte[] getEncoded() {
        return encoded.clone();
    }

    public BigInteger getY() {
        return y;
    }

    public GOST34310Parameters getParameters() {
        return params;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof GOST34310PublicKey) && Arrays.equals(encoded, ((GOST34310PublicKey) o).encoded);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(encoded);
    }
}
