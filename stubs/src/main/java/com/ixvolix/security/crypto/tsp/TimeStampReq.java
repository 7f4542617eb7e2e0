/*
 * Stand-in replacement of the maker's class TimeStampReq (an RFC 3161 request). It is built with
 * Bouncy Castle's TimeStampRequestGenerator and sent by HTTP POST (application/timestamp-query)
 * through the JDK's HttpURLConnection.
 */
package com.ixvolix.security.crypto.tsp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;

import com.ixvolix.asn1.x509.X509Extension;

public class TimeStampReq {

    /** GOST 34.311-95 (UAObjectIdentifiers.gost3411_id). */
    private static final String GOST34311_OID = "1.2.804.2.1.1.1.1.2.1";

    private final TimeStampRequest request;

    /**
     * @param hashAlgorithm "SHA1", "SHA224", "SHA256", "SHA384", "SHA512" or "GOST34311"
     * @param policyId the requested TSA policy OID, or null
     * @param extensions request extensions, or null
     */
    public TimeStampReq(String hashAlgorithm, byte[] hash, String policyId, BigInteger nonce, boolean certReq,
            X509Extension[] extensions) throws IOException {
        TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
        generator.setCertReq(certReq);
        if (policyId != null) {
            generator.setReqPolicy(new ASN1ObjectIdentifier(policyId));
        }
        if (extensions != null) {
            for (X509Extension ext : extensions) {
                Extension e = Extension.getInstance(ext.toASN1Primitive());
                generator.addExtension(e.getExtnId(), e.isCritical(), e.getParsedValue());
            }
        }
        request = generator.generate(digestOid(hashAlgorithm), hash, nonce);
    }

    private static ASN1ObjectIdentifier digestOid(String name) {
        switch (name.toUpperCase().replace("-", "")) {
            case "SHA1":
                return TSPAlgorithms.SHA1;
            case "SHA224":
                return TSPAlgorithms.SHA224;
            case "SHA256":
                return TSPAlgorithms.SHA256;
            case "SHA384":
                return TSPAlgorithms.SHA384;
            case "SHA512":
                return TSPAlgorithms.SHA512;
            case "GOST34311":
                return new ASN1ObjectIdentifier(GOST34311_OID);
            default:
                throw new IllegalArgumentException("unknown hash algorithm: " + name);
        }
    }

    public byte[] getEncoded() throws IOException {
        return request.getEncoded();
    }

    /**
     * POSTs the request to the TSA and returns its response body.
     *
     * @param proxy the proxy to go through, or null for the default
     * @param timeoutMillis connect and read timeout, or null for none
     */
    public static byte[] sendRequest(byte[] request, String url, Proxy proxy, Integer timeoutMillis) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) ((proxy == null) ? new URL(url).openConnection()
                : new URL(url).openConnection(proxy));
        if (timeoutMillis != null) {
            conn.setConnectTimeout(timeoutMillis);
            conn.setReadTimeout(timeoutMillis);
        }
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/timestamp-query");
        conn.setRequestProperty("Content-Length", String.valueOf(request.length));
        try (OutputStream out = conn.getOutputStream()) {
            out.write(request);
        }
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("TSA answered HTTP " + conn.getResponseCode() + " " + conn.getResponseMessage());
        }
        try (InputStream in = conn.getInputStream()) {
            return in.readAllBytes();
        } finally {
            conn.disconnect();
        }
    }

    /**
     * The TSA policy to ask for with a signature algorithm: for the Ukrainian DSTU 4145 / GOST 34.310
     * signatures (OIDs under 1.2.804.2.1.1.1.1.3.) the Ukrainian TSP policy 1.2.804.2.1.1.1.2.3.1,
     * otherwise "" (no policy).
     */
    public static String getUAPolicyId(String signatureAlgorithmOid) {
        return (signatureAlgorithmOid != null && signatureAlgorithmOid.startsWith("1.2.804.2.1.1.1.1.3."))
                ? "1.2.804.2.1.1.1.2.3.1" : "";
    }
}
