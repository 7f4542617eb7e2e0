/*
 * Stand-in replacement of the maker's class P7tool: reads a SignedData from a stream, gives out its
 * parts and verifies it. It hands the work on to the PKCS7 stand-in (Bouncy Castle CMS).
 */
package com.ixvolix.security.crypto.pkcs.pkcs7;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

public class P7tool {

    private PKCS7 pkcs7;
    private byte[] content;

    /** @param flag kept for the callers' form; it changes nothing here */
    public P7tool(boolean flag) {
    }

    /**
     * Reads the SignedData. The signed content is the detached stream when one is given, otherwise
     * the embedded content; it is written to extractedContent (co-signing hashes what it finds there).
     */
    public void initVerify(InputStream signed, InputStream detached, OutputStream extractedContent) throws IOException {
        pkcs7 = new PKCS7(signed.readAllBytes());
        content = (detached != null) ? detached.readAllBytes() : pkcs7.getContentInfo().getData();
        if (content != null && extractedContent != null) {
            extractedContent.write(content);
        }
    }

    /** @throws SignatureException when any signer does not verify */
    public void verify() throws NoSuchAlgorithmException, SignatureException {
        check();
        pkcs7.verify(content);
    }

    /** @throws SignatureException when this signer does not verify over data */
    public void verify(SignerInfo signer, InputStream data) throws IOException, NoSuchAlgorithmException, SignatureException {
        check();
        if (pkcs7.verify(signer, (data != null) ? data.readAllBytes() : content) == null) {
            throw new SignatureException("signature does not verify");
        }
    }

    private void check() throws SignatureException {
        if (pkcs7 == null) {
            throw new SignatureException("initVerify has not been called");
        }
    }

    public SignerInfo[] getSignerInfos() throws SignatureException {
        check();
        return pkcs7.getSignerInfos();
    }

    public X509Certificate[] getCertificates() throws SignatureException {
        check();
        return pkcs7.getCertificates();
    }

    public X509CRL[] getCRLs() throws SignatureException {
        check();
        return pkcs7.getCRLs();
    }

    public ContentInfo getContentInfo() throws SignatureException {
        check();
        return pkcs7.getContentInfo();
    }

    public int getVersion() throws SignatureException {
        check();
        return pkcs7.getVersion();
    }
}
