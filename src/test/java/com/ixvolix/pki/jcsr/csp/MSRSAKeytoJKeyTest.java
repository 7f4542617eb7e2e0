/*
 * Builds the PUBLICKEYBLOB bytes for a new RSA key and checks that MSRSAKeytoJKey.getPublicKey
 * returns an equal key. It also checks that a changed magic or blob type byte leads to a
 * KeyException.
 */
package com.ixvolix.pki.jcsr.csp;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyException;
import java.security.interfaces.RSAPublicKey;

import com.ixvolix.testsupport.Pki;

import org.junit.jupiter.api.Test;

class MSRSAKeytoJKeyTest {

    /** The PUBLICKEYBLOB a CSP exports for key (CALG_RSA_KEYX, little-endian modulus). */
    private static byte[] blob(RSAPublicKey key) {
        // Rounds the bit length up to whole bytes, so a 2048-bit modulus gives 256.
        int length = (key.getModulus().bitLength() + 7) / 8;
        // The 20 bytes are an 8-byte header plus 12 bytes of magic, bit length and exponent.
        ByteBuffer b = ByteBuffer.allocate(20 + length).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 6).put((byte) 2).putShort((short) 0).putInt(0xA400);
        b.put("RSA1".getBytes()).putInt(length * 8).putInt(key.getPublicExponent().intValue());
        byte[] modulus = key.getModulus().toByteArray();
        // toByteArray is big-endian and may carry a leading sign byte, so reading from the end
        // takes exactly length low-order bytes in little-endian order.
        for (int i = 0; i < length; i++) {
            b.put(modulus[modulus.length - 1 - i]);
        }
        return b.array();
    }

    @Test
    void microsoftPublicKeyBlobBecomesTheSameRsaKey() throws Exception {
        RSAPublicKey key = (RSAPublicKey) Pki.keyPair("RSA").getPublic();
        assertEquals(key, MSRSAKeytoJKey.getPublicKey(blob(key)));

        byte[] notRsa = blob(key);
        // Offset 8 is the first magic byte.
        notRsa[8] = 'D';
        assertThrows(KeyException.class, () -> MSRSAKeytoJKey.getPublicKey(notRsa));
        byte[] privateBlob = blob(key);
        // Byte 0 is the blob type, which is 6 here.
        privateBlob[0] = 7;
        assertThrows(KeyException.class, () -> MSRSAKeytoJKey.getPublicKey(privateBlob));
    }
}
