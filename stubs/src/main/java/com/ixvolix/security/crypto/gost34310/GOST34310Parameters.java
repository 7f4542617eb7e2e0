/*
 * Stand-in for the parameter object the maker's GOST 34.310-95 keys return from getParameters(): a
 * Bouncy Castle GOST3410ParameterSpec (GOST 34.310-95 is the Ukrainian adoption of GOST R 34.10-94)
 * plus the S-box of the GOST 34.311 hash, taken from the digest parameter set.
 */
package com.ixvolix.security.crypto.gost34310;

import java.math.BigInteger;

import org.bouncycastle.jce.interfaces.GOST3410Params;
import org.bouncycastle.jce.spec.GOST3410ParameterSpec;

import com.ixvolix.security.crypto.blockciphers.GOST28147Cipher;
import com.ixvolix.security.crypto.ecgost34310.GostR3411ParamSetParameters;

public class GOST34310Parameters extends GOST3410ParameterSpec {

    GOST34310Parameters(GOST3410Params params) {
        super(params.getPublicKeyParamSetOID(), params.getDigestParamSetOID(),
                params.getEncryptionParamSetOID());
    }

    /** @return the hash S-box (128-byte form): the digest parameter set's, else "SBOX-1" */
    public byte[] getSBox() {
        try {
            return new GostR3411ParamSetParameters(getDigestParamSetOID()).getHUZ();
        } catch (IllegalArgumentException e) {
            return GOST28147Cipher.getSBox("SBOX-1");
        }
    }

    public BigInteger getP() {
        return getPublicKeyParameters().getP();
    }
}
