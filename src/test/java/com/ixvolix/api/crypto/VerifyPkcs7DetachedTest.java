/*
 * Checks the text entry points of VerifyPkcs7Detached for both RSA and DSTU4145 keys. A detached
 * signature made with the ApiSignedDataTest helpers is passed in Base64, the content in hex, and
 * the integer codes or arrays returned are compared. Each run gets a fresh user.home. It then
 * verifies good, changed and malformed input, reads the signer's certificate fields, validates an
 * attached signature that carries a chain, CRLs and a time stamp, and finally calls finalization.
 */
package com.ixvolix.api.crypto;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvolix.testsupport.Pki;
import java.nio.file.Files;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Job 6: the String entry points for an outside caller (hex content, Base64 signature). */
class VerifyPkcs7DetachedTest {

    @ParameterizedTest
    @ValueSource(strings = {"RSA", "DSTU4145"})
    void verifiesReadsAndValidatesFromText(String kind) throws Exception {
        // Each parameter run points user.home at a new temporary folder, so anything written under
        // the home lands there.
        System.setProperty("user.home", Files.createTempDirectory("crypto-home").toString());
        byte[] data = ApiSignedDataTest.DATA;
        try (Pki pki = new Pki(kind)) {
            ApiSignedData signer = ApiSignedDataTest.signer(pki, kind, "Outside " + kind);
            // false makes the helper produce a detached signature, and its Base64 form is the
            // second argument of every verify call below.
            String detached = Base64.toBase64String(ApiSignedDataTest.sign(signer, data, false));
            String hex = Hex.toHexString(data);

            assertEquals(0, VerifyPkcs7Detached.verifyDetachedSign(new String[] {hex, detached}));
            // Changed content under the same signature gives 100. The parse errors have their own
            // codes: 1 for content that is not hex, 3 for a signature that is not Base64.
            assertEquals(100, VerifyPkcs7Detached.verifyDetachedSign(new String[] {Hex.toHexString(ApiSignedDataTest.changed(data)), detached}));
            assertEquals(1, VerifyPkcs7Detached.verifyDetachedSign(new String[] {"not hex", detached}));
            assertEquals(3, VerifyPkcs7Detached.verifyDetachedSign(new String[] {hex, "not*base64"}));

            // Index 0 of the returned fields is the common name given to the signer above; an
            // unreadable signature yields an empty array instead.
            assertEquals("Outside " + kind, VerifyPkcs7Detached.getSignCertFields(new String[] {detached, "1"})[0]);
            assertEquals(0, VerifyPkcs7Detached.getSignCertFields(new String[] {"not*base64", "1"}).length);

            byte[] attached = ApiSignedDataTest.sign(signer, data, true);
            // validationCertificates is given the attached form, enriched with the chain, CRLs and
            // time stamp from the Pki.
            String full = Base64.toBase64String(ApiSignedDataTest.withChainCrlsAndStamp(pki, attached));
            assertEquals(0, VerifyPkcs7Detached.validationCertificates(new String[] {full, "1"}));
            assertEquals(3, VerifyPkcs7Detached.validationCertificates(new String[] {"not*base64", "1"}));
            assertEquals(0, VerifyPkcs7Detached.finalization());
        }
    }
}
