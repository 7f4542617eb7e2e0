/*
 * Stand-in replacement of the maker's class TimeStampToken (RFC 3161), handed on to Bouncy Castle's
 * tsp.TimeStampToken; the TSA's signature is checked with the verifier of the PKCS7 stand-in.
 */
package com.ixvolix.security.crypto.tsp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;

import com.ixvolix.security.crypto.pkcs.pkcs7.PKCS7;
import com.ixvolix.security.crypto.pkcs.pkcs7.SignerInfo;

public class TimeStampToken {

    private final org.bouncycastle.tsp.TimeStampToken token;

    public TimeStampToken(byte[] encoded) throws IOException, TSPException, CMSException {
        token = new org.bouncycastle.tsp.TimeStampToken(new CMSSignedData(encoded));
    }

    /** The DER ContentInfo of the token; PKCS9Attribute encodes a ContentTimeStamp value through it. */
    public byte[] getEncoded() throws IOException {
        return token.getEncoded();
    }

    /**
     * Checks the TSA's signature and certificate (the one in the token that matches the signer).
     *
     * @return the TSA's SignerInfo
     * @throws TSPException when the token does not verify or carries no TSA certificate
     */
    @SuppressWarnings("unchecked")
    public SignerInfo verify() throws TSPException, OperatorCreationException, CertificateException, IOException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        for (X509CertificateHolder holder : (java.util.Collection<X509CertificateHolder>) token.getCertificates()
                .getMatches(token.getSID())) {
            token.validate(PKCS7.verifier((X509Certificate) cf.generateCertificate(
                    new ByteArrayInputStream(holder.getEncoded()))));
            return new SignerInfo(token.toCMSSignedData().getSignerInfos().getSigners().iterator().next());
        }
        throw new TSPException("the time-stamp token carries no TSA certificate");
    }

    public TSTInfo getTSTInfo() {
        return new TSTInfo(token.getTimeStampInfo());
    }

    @SuppressWarnings("unchecked")
    public X509Certificate[] getCertificates() throws CertificateException, IOException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        List<X509Certificate> out = new ArrayList<>();
        // the TSA's own certificate first: callers take element 0 as the TSA's
        java.util.Collection<X509CertificateHolder> tsa = token.getCertificates().getMatches(token.getSID());
        List<X509CertificateHolder> all = new ArrayList<>(tsa);
        for (X509CertificateHolder holder : (java.util.Collection<X509CertificateHolder>) token.getCertificates().getMatches(null)) {
            if (!tsa.contains(holder)) {
                all.add(holder);
            }
        }
        for (X509CertificateHolder holder : all) {
            out.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(holder.getEncoded())));
        }
        return out.toArray(new X509Certificate[0]);
    }
}
