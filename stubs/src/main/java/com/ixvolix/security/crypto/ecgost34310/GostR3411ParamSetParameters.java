/*
 * Stand-in replacement of the maker's class GostR3411ParamSetParameters: the GOST R 34.11-94 hash
 * parameter sets of RFC 4357. The S-boxes (hUZ) come from Bouncy Castle's GOST28147Engine.
 */
package com.ixvolix.security.crypto.ecgost34310;

import org.bouncycastle.crypto.engines.GOST28147Engine;

public class GostR3411ParamSetParameters {

    private final String sBoxName;

    /** @param digestParamSetOid 1.2.643.2.2.30.1 (CryptoPro) or 1.2.643.2.2.30.0 (test) */
    public GostR3411ParamSetParameters(String digestParamSetOid) {
        if ("1.2.643.2.2.30.1".equals(digestParamSetOid)) {
            sBoxName = "D-A";
        } else if ("1.2.643.2.2.30.0".equals(digestParamSetOid)) {
            sBoxName = "D-TEST";
        } else {
            throw new IllegalArgumentException("unknown GOST R 34.11-94 parameter set: " + digestParamSetOid);
        }
    }

    /** @return the S-box in the 128-byte form that GOST34311Digest takes */
    public byte[] getHUZ() {
        return GOST28147Engine.getSBox(sBoxName);
    }
}
