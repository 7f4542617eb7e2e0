/*
 * Stand-in replacement of the maker's class ECGostR3410CurveParameterSpec: a named GOST R 34.10-2001
 * curve, looked up in Bouncy Castle's ECGOST3410NamedCurves.
 */
package com.ixvolix.security.crypto.ecgost34310;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cryptopro.ECGOST3410NamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;

public class ECGostR3410CurveParameterSpec {

    private final X9ECParameters curve;

    public ECGostR3410CurveParameterSpec(String publicKeyParamSetOid) {
        curve = ECGOST3410NamedCurves.getByOIDX9(new ASN1ObjectIdentifier(publicKeyParamSetOid));
        if (curve == null) {
            throw new IllegalArgumentException("unknown GOST R 34.10-2001 curve: " + publicKeyParamSetOid);
        }
    }

    /** @return the prime of the curve's field */
    public BigInteger getP() {
        return curve.getCurve().getField().getCharacteristic();
    }
}
