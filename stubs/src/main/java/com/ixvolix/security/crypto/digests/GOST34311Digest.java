/*
 * Stand-in replacement of the maker's class GOST34311Digest (GOST 34.311-95 hash). It hands the
 * work to Bouncy Castle's GOST3411Digest with the given S-box; it is also a BC Digest, so the
 * "AMB" provider serves it as MessageDigest "GOST34311".
 */
package com.ixvolix.security.crypto.digests;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.GOST3411Digest;

public class GOST34311Digest implements Digest {

    private final GOST3411Digest digest;

    /**
     * @param sbox the S-box: 128 bytes, one nibble a byte (BC's form), or the packed 64-byte DKE of
     *             DSTU 4145 keys, which is unpacked high nibble first as BC's DSTU 4145 code does
     */
    public GOST34311Digest(byte[] sbox) {
        if (sbox.length == 64) {
            byte[] expanded = new byte[128];
            for (int i = 0; i < 64; i++) {
                expanded[2 * i] = (byte) ((sbox[i] >> 4) & 0xf);
                expanded[2 * i + 1] = (byte) (sbox[i] & 0xf);
            }
            sbox = expanded;
        }
        digest = new GOST3411Digest(sbox);
    }

    public String getAlgorithmName() {
        return "GOST34311";
    }

    public int getDigestSize() {
        return digest.getDigestSize();
    }

    public void update(byte in) {
        digest.update(in);
    }

    public void update(byte[] in, int off, int len) {
        digest.update(in, off, len);
    }

    public int doFinal(byte[] out, int off) {
        return digest.doFinal(out, off);
    }

    public void reset() {
        digest.reset();
    }

    /** Finishes the hash (32 bytes) and resets for the next message. */
    public byte[] digest() {
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }

    public byte[] digest(byte[] data) {
        digest.update(data, 0, data.length);
        return digest();
    }
}
