/*
 * Stand-in replacement of the maker's class ECGostR3410PublicKey (GOST R 34.10-2001 public key). It
 * is a Bouncy Castle BCECGOST3410PublicKey, so BC's ECGOST3410 signature takes it; the "AMB"
 * provider's key factory hands these out.
 */
package com.ixvolix.security.crypto.ecgost34310;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jcajce.provider.asymmetric.ecgost.BCECGOST3410PublicKey;

public class ECGostR3410PublicKey extends BCECGOST3410PublicKey {

    private static final long serialVersionUID = 1L;

    private final transient ECGostR3410ParameterSpec params;

    public ECGostR3410PublicKey(BCECGOST3410PublicKey key) {
        super(key);
        params = new ECGostR3410ParameterSpec(key.getParams(),
                SubjectPublicKeyInfo.getInstance(key.getEncoded()).getAlgorithm().getParameters());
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
