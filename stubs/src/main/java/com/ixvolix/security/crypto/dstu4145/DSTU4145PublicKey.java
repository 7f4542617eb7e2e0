/*
 * Stand-in replacement of the maker's class DSTU4145PublicKey (DSTU 4145-2002, polynomial basis). It
 * is a Bouncy Castle BCDSTU4145PublicKey, so BC's DSTU 4145 signature takes it (with its DKE); the
 * "AMB" provider's key factory hands these out for certificates.
 */
package com.ixvolix.security.crypto.dstu4145;

import org.bouncycastle.jcajce.provider.asymmetric.dstu.BCDSTU4145PublicKey;

import com.ixvolix.security.crypto.params.ParametersWithSBox;

public class DSTU4145PublicKey extends BCDSTU4145PublicKey {

    private static final long serialVersionUID = 1L;

    public DSTU4145PublicKey(BCDSTU4145PublicKey key) {
        super(key);
    }

    /** The name the callers and JCA map to OID 1.2.804.2.1.1.1.1.3.1.1. */
    @Override
    public String getAlgorithm() {
        return "DSTU4145PB";
    }

    /** @return the curve parameters with the key's DKE (packed 64 bytes) as S-box */
    public ParametersWithSBox getParameterSpec() {
        return new ParametersWithSBox(getParameters(), getSbox());
    }

    public DSTU4145Point getPoint() {
        return new DSTU4145Point(getQ());
    }
}
