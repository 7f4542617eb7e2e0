package com.ixvolix.api.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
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
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * Test keys and servers for the PDF signing tests: an RSA CA, users with RSA or DSTU 4145 keys in
 * PFX files, a CRL distribution point (base and delta CRL) and an RFC 3161 time-stamp server, both
 * on 127.0.0.1, and small PDFs made with OpenPDF.
 */
public final class PdfTestKit implements AutoCloseable {

    private static final long DAY = 86400000L;
    private final KeyPair caKeys;
    private final X509Certificate ca;
    private final KeyPair tsaKeys;
    private final X509Certificate tsa;
    private final HttpServer server;
    private final Set<BigInteger> revoked = new HashSet<BigInteger>();
    private long serial = 1;

    public PdfTestKit() throws Exception {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        caKeys = rsa();
        ca = certificate("CN=Test CA", caKeys.getPublic(), true, null);
        tsaKeys = rsa();
        tsa = certificate("CN=Test TSA", tsaKeys.getPublic(), false, KeyPurposeId.id_kp_timeStamping);
        server.createContext("/ca.crl", ex -> reply(ex, "application/pkix-crl", crl(false)));
        server.createContext("/ca-delta.crl", ex -> reply(ex, "application/pkix-crl", crl(true)));
        server.createContext("/tsa", ex -> reply(ex, "application/timestamp-reply", timeStamp(ex.getRequestBody().readAllBytes())));
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public String tsaUrl() {
        return url("/tsa");
    }

    public X509Certificate ca() {
        return ca;
    }

    /** A PFX with a new user key ("RSA" or "DSTU4145") under alias "user", chain user then CA. */
    public byte[] pfx(String keyAlg, String cn, boolean revokedCert, String password) throws Exception {
        KeyPair keys;
        if (keyAlg.equals("RSA")) {
            keys = rsa();
        } else {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("DSTU4145", "BC");
            gen.initialize(new ECGenParameterSpec("1.2.804.2.1.1.1.1.3.1.1.2.3"));
            keys = gen.generateKeyPair();
        }
        X509Certificate user = certificate("CN=" + cn, keys.getPublic(), false, null);
        if (revokedCert) {
            revoked.add(user.getSerialNumber());
        }
        KeyStore store = KeyStore.getInstance("PKCS12", "BC");
        store.load(null, null);
        store.setKeyEntry("user", keys.getPrivate(), password.toCharArray(), new Certificate[] {user, ca});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, password.toCharArray());
        return out.toByteArray();
    }

    /** A one-page PDF with the text, and the script as document JavaScript when not null. */
    public static byte[] pdf(String text, String javaScript) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document doc = new Document();
        PdfWriter writer = PdfWriter.getInstance(doc, out);
        doc.open();
        doc.add(new Paragraph(text));
        if (javaScript != null) {
            writer.addJavaScript(javaScript);
        }
        doc.close();
        return out.toByteArray();
    }

    private static KeyPair rsa() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        return gen.generateKeyPair();
    }

    private synchronized X509Certificate certificate(String dn, PublicKey key, boolean isCa, KeyPurposeId purpose)
        throws Exception
    {
        X500Name issuer = new X500Name("CN=Test CA");
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(serial++),
            new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + 365 * DAY), new X500Name(dn), key);
        JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
        b.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(key));
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCa));
        if (isCa) {
            b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        } else {
            b.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(caKeys.getPublic()));
            b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
            b.addExtension(Extension.cRLDistributionPoints, false, distributionPoint("/ca.crl"));
            b.addExtension(Extension.freshestCRL, false, distributionPoint("/ca-delta.crl"));
        }
        if (purpose != null) {
            b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(purpose));
        }
        byte[] der = b.build(signer()).getEncoded();
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    private CRLDistPoint distributionPoint(String path) {
        GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, url(path)));
        return new CRLDistPoint(new DistributionPoint[] {new DistributionPoint(new DistributionPointName(names), null, null)});
    }

    private ContentSigner signer() throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate());
    }

    private synchronized byte[] crl(boolean delta) throws IOException {
        try {
            Date now = new Date();
            X509v2CRLBuilder b = new X509v2CRLBuilder(new X500Name("CN=Test CA"), new Date(now.getTime() - 60000));
            b.setNextUpdate(new Date(now.getTime() + DAY));
            for (BigInteger s : revoked) {
                b.addCRLEntry(s, new Date(now.getTime() - 60000), CRLReason.keyCompromise);
            }
            b.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(delta ? 2 : 1)));
            b.addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(ca));
            if (delta) {
                b.addExtension(Extension.deltaCRLIndicator, true, new CRLNumber(BigInteger.ONE));
            }
            return b.build(signer()).getEncoded();
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }

    private byte[] timeStamp(byte[] request) throws IOException {
        try {
            TimeStampTokenGenerator gen = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", tsaKeys.getPrivate(), tsa),
                new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
                new ASN1ObjectIdentifier("1.2.3.4.1"));
            gen.addCertificates(new JcaCertStore(List.of(tsa, ca)));
            TimeStampResponseGenerator resp = new TimeStampResponseGenerator(gen, TSPAlgorithms.ALLOWED);
            return resp.generate(new TimeStampRequest(request), BigInteger.valueOf(System.nanoTime()), new Date()).getEncoded();
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }

    private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
