package com.ixvolix.testsupport;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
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
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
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
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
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
 * The tests' PKI, made with Bouncy Castle: key pairs (RSA, DSTU 4145), certificates, key stores and
 * PFX files; a CA with an RSA or a DSTU 4145 key whose end-entity certificates name a base and a
 * delta CRL; and an HTTP server on 127.0.0.1 (com.sun.net.httpserver) serving the CRLs (/base.crl,
 * /delta.crl) and an RFC 3161 time-stamp authority (/tsa, RSA key). The CRLs carry the extensions a
 * Windows CA writes: the base CRL names the delta (freshest CRL) and both name their own location
 * (1.3.6.1.4.1.311.21.14).
 */
public final class Pki implements AutoCloseable {
    public static final long DAY = 86400000L;
    /** Microsoft's "published CRL locations" CRL extension. */
    private static final ASN1ObjectIdentifier CRL_SELF_CDP = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.21.14");
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());
    public final KeyPair caKeys;
    private final KeyPair tsaKeys = keyPair("RSA");
    public final X509Certificate ca, tsa;
    private final String caDn;
    private final HttpServer server;
    private final Map<BigInteger, Integer> revoked = new ConcurrentHashMap<>();

    static {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /** What a path of {@link #serve} answers. */
    public interface Body {
        byte[] answer(HttpExchange request) throws Exception;
    }

    /** @param caKeyAlg "RSA" (CA "CN=Test CA") or "DSTU4145" (CA "CN=Test CA DSTU4145") */
    public Pki(String caKeyAlg) throws Exception {
        caKeys = keyPair(caKeyAlg);
        caDn = "CN=Test CA" + (caKeyAlg.equals("RSA") ? "" : " " + caKeyAlg);
        server = serve(Map.of("/base.crl", x -> crl(false), "/delta.crl", x -> crl(true),
                "/tsa", x -> timeStampResponse(x.getRequestBody().readAllBytes())));
        ca = issue(caDn, caKeys.getPublic(), (PrivateKey) null);
        tsa = issue("CN=Test TSA", tsaKeys.getPublic(),
                Extension.create(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping)));
    }

    /** A started HTTP server on 127.0.0.1 (a free port) answering each path with its body. */
    public static HttpServer serve(Map<String, Body> paths) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        paths.forEach((path, body) -> s.createContext(path, x -> {
            byte[] b;
            try {
                b = body.answer(x);
            } catch (Exception e) {
                throw new IOException(e);
            }
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        }));
        s.start();
        return s;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A new key pair: "RSA" (2048) or "DSTU4145" (curve M257, polynomial basis). */
    public static KeyPair keyPair(String alg) {
        try {
            if (alg.equals("RSA")) {
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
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

    /**
     * A certificate for key, signed with signKey (sigAlg; when null SHA256withRSA, or DSTU 4145 for a
     * DSTU key), valid from fromDays days from now for a year, with the extensions (a later one of
     * the same kind replaces an earlier one).
     */
    public static X509Certificate certificate(String sigAlg, String dn, PublicKey key, String issuer, PrivateKey signKey,
            int fromDays, Extension... extensions) throws Exception {
        long from = System.currentTimeMillis() + fromDays * DAY;
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(SERIAL.getAndIncrement()),
                new Date(from), new Date(from + 365 * DAY), new X500Name(dn), key);
        for (Extension e : extensions) {
            if (b.hasExtension(e.getExtnId())) {
                b.replaceExtension(e);
            } else {
                b.addExtension(e);
            }
        }
        return new JcaX509CertificateConverter().getCertificate(b.build(contentSigner(sigAlg, signKey)));
    }

    public static X509Certificate selfSigned(String sigAlg, String dn, KeyPair keys, int fromDays, Extension... extensions)
            throws Exception {
        return certificate(sigAlg, dn, keys.getPublic(), dn, keys.getPrivate(), fromDays, extensions);
    }

    /** A signing certificate issued by the CA. */
    public X509Certificate issue(String dn, PublicKey key, Extension... extensions) throws Exception {
        return issue(dn, key, caKeys.getPrivate(), extensions);
    }

    /**
     * A certificate naming the CA as issuer (with its key identifier), signed with signKey: the CA's
     * key normally, another key for a certificate the CA did not issue; the CA itself when signKey is
     * null. The extensions replace or add to the defaults (key usage: signing); end entities without
     * an extended key usage get the CRL points.
     */
    public X509Certificate issue(String dn, PublicKey key, PrivateKey signKey, Extension... extensions) throws Exception {
        boolean root = signKey == null;
        JcaX509ExtensionUtils u = new JcaX509ExtensionUtils();
        List<Extension> all = new ArrayList<>(List.of(
                Extension.create(Extension.subjectKeyIdentifier, false, u.createSubjectKeyIdentifier(key)),
                Extension.create(Extension.authorityKeyIdentifier, false, u.createAuthorityKeyIdentifier(caKeys.getPublic())),
                Extension.create(Extension.basicConstraints, true, new BasicConstraints(root)),
                Extension.create(Extension.keyUsage, true, new KeyUsage(root ? KeyUsage.keyCertSign | KeyUsage.cRLSign
                        : KeyUsage.digitalSignature | KeyUsage.nonRepudiation))));
        all.addAll(List.of(extensions));
        if (!root && all.stream().noneMatch(e -> e.getExtnId().equals(Extension.extendedKeyUsage))) {
            all.add(Extension.create(Extension.cRLDistributionPoints, false, points("/base.crl")));
            all.add(Extension.create(Extension.freshestCRL, false, points("/delta.crl")));
        }
        return certificate(null, dn, key, caDn, root ? caKeys.getPrivate() : signKey, -1, all.toArray(new Extension[0]));
    }

    /** sigAlg, or when null SHA256withRSA, or DSTU 4145 with GOST 34.311 (OID 1.2.804.2.1.1.1.1.3.1.1) for DSTU keys. */
    private static ContentSigner contentSigner(String sigAlg, PrivateKey key) throws Exception {
        if (sigAlg != null || !key.getAlgorithm().startsWith("DSTU")) {
            return new JcaContentSignerBuilder(sigAlg == null ? "SHA256withRSA" : sigAlg).setProvider("BC").build(key);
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
        revoke(cert, CRLReason.keyCompromise);
    }

    /** From now on the base and delta CRLs list this certificate with this CRLReason code, or with none when negative. */
    public void revoke(X509Certificate cert, int reason) {
        revoked.put(cert.getSerialNumber(), reason);
    }

    /** The current base or delta CRL (DER) of the CA, valid from a minute ago for a day. */
    private byte[] crl(boolean delta) throws Exception {
        long now = System.currentTimeMillis();
        X509v2CRLBuilder b = new X509v2CRLBuilder(new X500Name(caDn), new Date(now - 60000));
        b.setNextUpdate(new Date(now + DAY));
        for (Map.Entry<BigInteger, Integer> r : revoked.entrySet()) {
            b.addCRLEntry(r.getKey(), new Date(now - 60000), r.getValue() < 0 ? null
                    : new Extensions(Extension.create(Extension.reasonCode, false, CRLReason.lookup(r.getValue()))));
        }
        b.addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(ca));
        b.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(delta ? 2 : 1)));
        if (delta) {
            b.addExtension(Extension.deltaCRLIndicator, true, new CRLNumber(BigInteger.ONE));
        } else {
            b.addExtension(Extension.freshestCRL, false, points("/delta.crl"));
        }
        b.addExtension(CRL_SELF_CDP, false, points(delta ? "/delta.crl" : "/base.crl"));
        return b.build(contentSigner(null, caKeys.getPrivate())).getEncoded();
    }

    /** A key store of type "JKS", "PKCS12" (the JDK's) or type/provider ("PKCS12/BC") read from data, or new when null. */
    public static KeyStore load(byte[] data, String type, String password) throws Exception {
        String[] t = type.split("/");
        KeyStore ks = t.length == 1 ? KeyStore.getInstance(t[0]) : KeyStore.getInstance(t[0], t[1]);
        ks.load(data == null ? null : new ByteArrayInputStream(data), password.toCharArray());
        return ks;
    }

    /**
     * Adds the key under alias with its chain (or chain[0] alone when key is null) to the key store
     * file, made when missing (no file when null), and returns the store's bytes: a PFX for PKCS12.
     */
    public static byte[] store(Path file, String type, String password, String alias, PrivateKey key, Certificate... chain)
            throws Exception {
        KeyStore ks = load(file != null && Files.exists(file) ? Files.readAllBytes(file) : null, type, password);
        if (key != null) {
            ks.setKeyEntry(alias, key, password.toCharArray(), chain);
        } else {
            ks.setCertificateEntry(alias, chain[0]);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, password.toCharArray());
        if (file != null) {
            Files.createDirectories(file.getParent());
            Files.write(file, out.toByteArray());
        }
        return out.toByteArray();
    }

    /** A PFX (Bouncy Castle): a new keyAlg key under alias "user" with its certificate for dn (revoked if asked) and the CA. */
    public byte[] pfx(String keyAlg, String dn, boolean revoke, String password) throws Exception {
        KeyPair keys = keyPair(keyAlg);
        X509Certificate cert = issue(dn, keys.getPublic());
        if (revoke) {
            revoke(cert);
        }
        return store(null, "PKCS12/BC", password, "user", keys.getPrivate(), cert, ca);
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

    private byte[] timeStampResponse(byte[] request) throws Exception {
        TimeStampTokenGenerator g = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
                .build("SHA256withRSA", tsaKeys.getPrivate(), tsa),
                new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
                new ASN1ObjectIdentifier("1.2.3.4.1"));
        g.addCertificates(new JcaCertStore(List.of(tsa, ca)));
        return new TimeStampResponseGenerator(g, TSPAlgorithms.ALLOWED)
                .generate(new TimeStampRequest(request), BigInteger.valueOf(System.nanoTime()), new Date()).getEncoded();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
