package com.ixvolix.testsupport;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.ua.UAObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * A small test PKI made with Bouncy Castle: a CA with an RSA or a DSTU 4145 key, end-entity
 * certificates naming a base and a delta CRL on 127.0.0.1, PFX files, and an HTTP server on
 * 127.0.0.1 (com.sun.net.httpserver) serving the CRLs (/base.crl, /delta.crl) and an RFC 3161
 * time-stamp authority (/tsa, RSA key). The CRLs carry the extensions a Windows CA writes: the base
 * CRL names the delta (freshest CRL) and both name their own location (1.3.6.1.4.1.311.21.14).
 */
public final class Pki implements AutoCloseable {
    public static final long DAY = 86400000L;
    /** Microsoft's "published CRL locations" CRL extension. */
    public static final ASN1ObjectIdentifier CRL_SELF_CDP = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.21.14");
    public final KeyPair caKeys, tsaKeys = keyPair("RSA");
    public final X509Certificate ca, tsa;
    private final HttpServer server;
    private final Set<BigInteger> revoked = ConcurrentHashMap.newKeySet();
    private long serial = System.currentTimeMillis();

    static {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /** @param caKeyAlg "RSA" or "DSTU4145" */
    public Pki(String caKeyAlg) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        caKeys = keyPair(caKeyAlg);
        ca = issue("CN=Test CA " + caKeyAlg + ", O=Test", caKeys.getPublic(), null, null);
        tsa = issue("CN=Test TSA, O=Test", tsaKeys.getPublic(), KeyPurposeId.id_kp_timeStamping, caKeys.getPrivate());
        server.createContext("/base.crl", x -> reply(x, encoded(false)));
        server.createContext("/delta.crl", x -> reply(x, encoded(true)));
        server.createContext("/tsa", x -> reply(x, timeStampResponse(x.getRequestBody().readAllBytes())));
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A new key pair: "RSA" (2048) or "DSTU4145" (curve M257, polynomial basis). */
    public static KeyPair keyPair(String alg) {
        try {
            if (alg.equals("RSA")) {
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
                g.initialize(2048);
                return g.generateKeyPair();
            }
            KeyPairGenerator g = KeyPairGenerator.getInstance("DSTU4145", "BC");
            g.initialize(new ECGenParameterSpec("1.2.804.2.1.1.1.1.3.1.1.2.6"));
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** An end-entity (signing) certificate issued by the CA. */
    public X509Certificate issue(String dn, PublicKey key) throws Exception {
        return issue(dn, key, null, caKeys.getPrivate());
    }

    /**
     * A certificate naming the CA as issuer (with its key identifier), signed with signKey: the CA's
     * key normally, another key for a certificate the CA did not issue. The CA itself when
     * signKey is null (self-signed). End entities without a purpose get the CRL points.
     */
    public synchronized X509Certificate issue(String dn, PublicKey key, KeyPurposeId purpose, PrivateKey signKey)
            throws Exception {
        boolean root = signKey == null;
        X500Name issuer = root ? new X500Name(dn) : X500Name.getInstance(ca.getSubjectX500Principal().getEncoded());
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(serial++),
                new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + 365 * DAY), new X500Name(dn), key);
        JcaX509ExtensionUtils u = new JcaX509ExtensionUtils();
        b.addExtension(Extension.subjectKeyIdentifier, false, u.createSubjectKeyIdentifier(key));
        b.addExtension(Extension.authorityKeyIdentifier, false, u.createAuthorityKeyIdentifier(caKeys.getPublic()));
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(root));
        b.addExtension(Extension.keyUsage, true, new KeyUsage(root ? KeyUsage.keyCertSign | KeyUsage.cRLSign
                : KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        if (purpose != null) {
            b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(purpose));
        } else if (!root) {
            b.addExtension(Extension.cRLDistributionPoints, false, points("/base.crl"));
            b.addExtension(Extension.freshestCRL, false, points("/delta.crl"));
        }
        PrivateKey signer = root ? caKeys.getPrivate() : signKey;
        return new JcaX509CertificateConverter().getCertificate(b.build(contentSigner(signer)));
    }

    /** SHA256withRSA, or DSTU 4145 with GOST 34.311 (OID 1.2.804.2.1.1.1.1.3.1.1) for DSTU keys. */
    private static ContentSigner contentSigner(PrivateKey key) throws Exception {
        if (!key.getAlgorithm().startsWith("DSTU")) {
            return new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(key);
        }
        Signature signature = Signature.getInstance("GOST3411WITHDSTU4145LE", "BC");
        signature.initSign(key);
        ByteArrayOutputStream tbs = new ByteArrayOutputStream();
        return new ContentSigner() {
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return new AlgorithmIdentifier(UAObjectIdentifiers.dstu4145le);
            }

            public OutputStream getOutputStream() {
                return tbs;
            }

            public byte[] getSignature() {
                try {
                    signature.update(tbs.toByteArray());
                    return signature.sign();
                } catch (SignatureException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    private CRLDistPoint points(String path) {
        GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, url(path)));
        return new CRLDistPoint(new DistributionPoint[] {new DistributionPoint(new DistributionPointName(names), null, null)});
    }

    /** From now on the base and delta CRLs list this certificate (key compromise). */
    public void revoke(X509Certificate cert) {
        revoked.add(cert.getSerialNumber());
    }

    /** The current base or delta CRL of the CA, valid from a minute ago for a day. */
    public X509CRL crl(boolean delta) {
        try {
            long now = System.currentTimeMillis();
            X509v2CRLBuilder b = new X509v2CRLBuilder(X500Name.getInstance(ca.getSubjectX500Principal().getEncoded()), new Date(now - 60000));
            b.setNextUpdate(new Date(now + DAY));
            for (BigInteger s : revoked) {
                b.addCRLEntry(s, new Date(now - 60000), CRLReason.keyCompromise);
            }
            b.addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(ca));
            b.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(delta ? 2 : 1)));
            if (delta) {
                b.addExtension(Extension.deltaCRLIndicator, true, new CRLNumber(BigInteger.ONE));
            } else {
                b.addExtension(Extension.freshestCRL, false, points("/delta.crl"));
            }
            b.addExtension(CRL_SELF_CDP, false, points(delta ? "/delta.crl" : "/base.crl"));
            return new JcaX509CRLConverter().getCRL(b.build(contentSigner(caKeys.getPrivate())));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] encoded(boolean delta) throws IOException {
        try {
            return crl(delta).getEncoded();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** A PFX (PKCS#12, Bouncy Castle) holding the key under alias "signer" with the chain. */
    public static byte[] pfx(PrivateKey key, String password, Certificate... chain) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
        ks.load(null, null);
        ks.setKeyEntry("signer", key, password.toCharArray(), chain);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, password.toCharArray());
        return out.toByteArray();
    }

    /** A time-stamp token (DER) over SHA-256 of data, fetched from the TSA over HTTP. */
    public byte[] timeStamp(byte[] data) throws Exception {
        TimeStampRequestGenerator g = new TimeStampRequestGenerator();
        g.setCertReq(true);
        TimeStampRequest request = g.generate(TSPAlgorithms.SHA256, MessageDigest.getInstance("SHA-256").digest(data),
                BigInteger.valueOf(System.nanoTime()));
        HttpURLConnection c = (HttpURLConnection) new URL(url("/tsa")).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/timestamp-query");
        try (OutputStream out = c.getOutputStream()) {
            out.write(request.getEncoded());
        }
        TimeStampResponse response = new TimeStampResponse(c.getInputStream().readAllBytes());
        response.validate(request);
        return response.getTimeStampToken().getEncoded();
    }

    private byte[] timeStampResponse(byte[] request) throws IOException {
        try {
            TimeStampTokenGenerator g = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
                    .build("SHA256withRSA", tsaKeys.getPrivate(), tsa),
                    new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
                    new ASN1ObjectIdentifier("1.2.3.4.1"));
            g.addCertificates(new JcaCertStore(List.of(tsa, ca)));
            return new TimeStampResponseGenerator(g, TSPAlgorithms.ALLOWED)
                    .generate(new TimeStampRequest(request), BigInteger.valueOf(System.nanoTime()), new Date()).getEncoded();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static void reply(HttpExchange x, byte[] body) throws IOException {
        x.sendResponseHeaders(200, body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
