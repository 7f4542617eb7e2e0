/*
 * Stand-in replacement of the maker's class GOST28147Cipher. The named S-boxes come from Bouncy
 * Castle's GOST28147Engine; "SBOX-1" is taken to be the Ukrainian default (DSTU 4145 default DKE,
 * org.bouncycastle.asn1.ua.DSTU4145Params.getDefaultDKE()), which BC names nowhere.
 */
package com.ixvolix.security.crypto.blockciphers;

import org.bouncycastle.asn1.ua.DSTU4145Params;
import org.bouncycastle.crypto.engines.GOST28147Engine;

public class GOST28147Cipher {

    /**
     * @return the S-box in the 128-byte form (one nibble a byte) that GOST34311Digest takes
     */
    public static byte[] getSBox(String name) {
        if ("SBOX-1".equalsIgnoreCase(name)) {
            return expand(DSTU4145Params.getDefaultDKE());
        }
        return GOST28147Engine.getSBox(name);
    }

    /** Unpacks a 64-byte DKE high nibble first, as BC's DSTU 4145 signature does. */
    private static byte[] expand(byte[] packed) {
        byte[] out = new byte[packed.length * 2];
        for (int i = 0; i < packed.length; i++) {
            out[2 * i] = (byte) ((packed[i] >> 4) & 0xf);
            out[2 * i + 1] = (byte) (packed[i] & 0xf);
        }
        return out;
    }
}
