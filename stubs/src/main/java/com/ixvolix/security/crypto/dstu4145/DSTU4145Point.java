/*
 * Stand-in for the point object the maker's DSTU4145PublicKey returns from getPoint(): a Bouncy
 * Castle EC point whose curve (getE()) is the binary curve, with getM() the field degree.
 */
package com.ixvolix.security.crypto.dstu4145;

import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

public class DSTU4145Point {

    private final ECPoint point;

    DSTU4145Point(ECPoint point) {
        this.point = point;
    }

    /** @return the curve over GF(2^m) the point lies on */
    public ECCurve.F2m getE() {
        return (ECCurve.F2m) point.getCurve();
    }
}
