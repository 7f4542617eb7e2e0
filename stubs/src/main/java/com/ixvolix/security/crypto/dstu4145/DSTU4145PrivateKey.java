/*
 * Stand-in replacement of the maker's class DSTU4145PrivateKey (DSTU 4145-2002, polynomial basis). It
 * is a Bouncy Castle BCDSTU4145PrivateKey, so BC's DSTU 4145 signature takes it; the "AMB" provider's
 * key factory and PKCS12 key store hand these out.
 */
package com.ixvolix.security.crypto.dstu4145;

import org.bouncycastle.asn1.ua.DSTU4145Params;
import org.bouncycastle.jcajce.provider.asymmetric.dstu.BCDSTU4145PrivateKey;

import com.ixvolix.security.crypto.params.ParametersWithSBox;

public class DSTU4145PrivateKey extends BCDSTU4145PrivateKey {

    private static final long serialVersionUID = 1L;

    private final byte[] dke;

    /** @param dke the packed DKE from the key's encoding, or null for the default DKE */
    public DSTU4145PrivateKey(BCDSTU4145PrivateKey key, byte[] dke) {
        super(key);
        this.dke = (dke != null) ? dke.clone() : DSTU4145Params.getDefaultDKE();
    }

    @Override
    public String getAlgorithm() {
        return "DSTU4145PB";
    }

    /** @return the curve parameters with the key's DKE (packed 64 bytes) as S-box */
    @Override
    public ParametersWithSBox getParameters() {
        org.bouncycastle.jce.spec.ECParameterSpec spec = super.getParameters();
        return (spec == null) ? null : new ParametersWithSBox(spec, dke);
    }
}
