/*
 * Stand-in replacement of the maker's class ParametersWithSBox: the curve parameters of a DSTU 4145
 * key together with the S-box of its GOST 34.311 hash. It is a Bouncy Castle
 * org.bouncycastle.jce.spec.ECParameterSpec, so BC's DSTU 4145 code keeps working on it.
 */
package com.ixvolix.security.crypto.params;

import org.bouncycastle.jce.spec.ECParameterSpec;

public class ParametersWithSBox extends ECParameterSpec {

    private final byte[] sBox;

    /** @param sBox the S-box: the packed 64-byte DKE or the 128-byte form; GOST34311Digest takes either */
    public ParametersWithSBox(ECParameterSpec spec, byte[] sBox) {
        super(spec.getCurve(), spec.getG(), spec.getN(), spec.getH(), spec.getSeed());
        this.sBox = sBox.clone();
    }

    public byte[] getSBox() {
        return sBox.clone();
    }
}
