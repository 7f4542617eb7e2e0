/*
 * Stand-in replacement of the maker's class ECGostR3410PrivateKey (GOST R 34.10-2001 private key). It
 * is a Bouncy Castle BCECGOST3410PrivateKey, so BC's ECGOST3410 signature takes it; the "AMB"
 * provider's key factory and PKCS12 key store hand these out.
 */
package com.ixvolix.security.crypto.ecgost34310;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jcajce.provider.asymmetric.ecgost.BCECGOST3410PrivateKey;

public class ECGostR3410PrivateKey extends BCECGOST3410PrivateKey {

    private static final long serialVersionUID = 1L;

    private final transient ECGostR3410ParameterSpec params;

    public ECGostR3410PrivateKey(BCECGOST3410PrivateKey key) {
        super(key);
        params = new ECGostR3410ParameterSpec(key.getParams(),
                PrivateKeyInfo.getInstance(key.getEncoded()).getPrivateKeyAlgorithm().getParameters());
    }

    @Override
    public String getAlgorithm() {
        return "ECGost34310";
    }

    @Override
    public ECGostR3410ParameterSpec getParams() {
        return params;
    }
}
