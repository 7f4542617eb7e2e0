package com.ixvolix.api.tools.cert;

import static org.junit.jupiter.api.Assertions.fail;

import com.ixvolix.security.provider.AMBProvider;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DisplayText;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Keys, certificates, a CRL served from 127.0.0.1 and the user stores of a temporary home, made
 * once per JVM (CertDialog and CertSelect read user.home once); and helpers that answer the
 * program's windows from the test thread.
 */
final class CertTestSupport {

    static final File HOME;
    static final String CA = "CN=Test CA,O=Test";
    static final KeyPair CA_KEYS, ALICE_KEYS, CAROL_KEYS;
    /** alice: key in the user PKCS12 (password "secret"); ca, dave: user JKS (personal tab);
     *  bob (revoked), mallory (signed by a key that is not the CA's): user JKS trusted.certs;
     *  carol (with key) and erin: files to import. */
    static final X509Certificate CA_CERT, ALICE, BOB, MALLORY, DAVE, CAROL, ERIN;

    static {
        try {
            HOME = Files.createTempDirectory("certtool").toFile();
            System.setProperty("user.home", HOME.getPath());
            if (Security.getProvider("AMB") == null) {
                Security.insertProviderAt(new AMBProvider(), 1);
            }
            // the stand-in card reader (chosen by the surefire argLine) holds a card
            File card = new File(HOME, "card");
            Files.writeString(card.toPath(), "3B 02 14 50");
            System.setProperty("smartcardio.stub.card", card.getPath());
            CA_KEYS = rsa();
            ALICE_KEYS = rsa();
            CAROL_KEYS = rsa();
            KeyPair other = rsa();
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            String crlUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/ca.crl";
            CA_CERT = cert(CA, CA_KEYS.getPublic(), CA, CA_KEYS.getPrivate(), 1, null, null);
            ALICE = cert("CN=Alice,O=Test", ALICE_KEYS.getPublic(), CA, CA_KEYS.getPrivate(), 2, crlUrl, "Test notice");
            BOB = cert("CN=Bob,O=Test", rsa().getPublic(), CA, CA_KEYS.getPrivate(), 3, crlUrl, null);
            MALLORY = cert("CN=Mallory,O=Test", rsa().getPublic(), CA, other.getPrivate(), 4, crlUrl, null);
            DAVE = cert("CN=Dave,O=Test", rsa().getPublic(), CA, CA_KEYS.getPrivate(), 5, crlUrl, null);
            CAROL = cert("CN=Carol,O=Test", CAROL_KEYS.getPublic(), CA, CA_KEYS.getPrivate(), 6, crlUrl, null);
            ERIN = cert("CN=Erin,O=Test", rsa().getPublic(), CA, CA_KEYS.getPrivate(), 7, crlUrl, null);
            X509v2CRLBuilder crl = new X509v2CRLBuilder(new X500Name(CA), new Date());
            crl.setNextUpdate(new Date(System.currentTimeMillis() + 86400000L));
            crl.addCRLEntry(BOB.getSerialNumber(), new Date(), CRLReason.keyCompromise);
            crl.addExtension(Extension.cRLNumber, false, new org.bouncycastle.asn1.x509.CRLNumber(BigInteger.ONE));
            byte[] crlBytes = crl.build(new JcaContentSignerBuilder("SHA256withRSA").build(CA_KEYS.getPrivate())).getEncoded();
            server.createContext("/ca.crl", exchange -> {
                exchange.sendResponseHeaders(200, crlBytes.length);
                exchange.getResponseBody().write(crlBytes);
                exchange.close();
            });
            server.start();
            String pkcs12 = HOME + "/.AMB/store/usercerts.p12";
            store(new File(pkcs12), "PKCS12", "secret", "alice", ALICE_KEYS.getPrivate(), ALICE, CA_CERT);
            String jks = HOME + "/.java/deployment/security/";
            store(new File(jks + "trusted.jssecerts"), "JKS", "", "ca", null, CA_CERT);
            store(new File(jks + "trusted.jssecerts"), "JKS", "", "dave", null, DAVE);
            store(new File(jks + "trusted.certs"), "JKS", "", "bob", null, BOB);
            store(new File(jks + "trusted.certs"), "JKS", "", "mallory", null, MALLORY);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static KeyPair rsa() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        g.initialize(2048);
        return g.generateKeyPair();
    }

    static X509Certificate cert(String subject, PublicKey key, String issuer, PrivateKey signer, long serial,
            String crlUrl, String notice) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(serial),
                new Date(now - 86400000L), new Date(now + 365 * 86400000L), new X500Name(subject), key);
        boolean ca = subject.equals(issuer);
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        b.addExtension(Extension.keyUsage, true, new KeyUsage(ca ? KeyUsage.keyCertSign | KeyUsage.cRLSign
                : KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        if (crlUrl != null) {
            GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl));
            b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
                new DistributionPoint(new DistributionPointName(names), null, null)}));
        }
        if (notice != null) {
            b.addExtension(Extension.certificatePolicies, false, new CertificatePolicies(new PolicyInformation(
                    new ASN1ObjectIdentifier("1.2.3.4"), new DERSequence(new PolicyQualifierInfo(PolicyQualifierId.id_qt_unotice,
                            new UserNotice(null, new DisplayText(notice)))))));
        }
        return new JcaX509CertificateConverter().setProvider("SUN")
                .getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
    }

    /** Adds an entry to a PKCS12 ("AMB", as the program reads it) or JKS store file. */
    static void store(File file, String type, String pw, String alias, PrivateKey key, X509Certificate... chain) throws Exception {
        KeyStore ks = type.equals("JKS") ? KeyStore.getInstance(type) : KeyStore.getInstance(type, "AMB");
        if (file.exists()) {
            ks.load(new java.io.FileInputStream(file), pw.toCharArray());
        } else {
            ks.load(null, null);
            file.getParentFile().mkdirs();
        }
        if (key != null) {
            ks.setKeyEntry(alias, key, pw.toCharArray(), chain);
        } else {
            ks.setCertificateEntry(alias, chain[0]);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            ks.store(out, pw.toCharArray());
        }
    }

    static KeyStore load(File file, String type, String pw) throws Exception {
        KeyStore ks = type.equals("JKS") ? KeyStore.getInstance(type) : KeyStore.getInstance(type, "AMB");
        ks.load(new java.io.FileInputStream(file), pw.toCharArray());
        return ks;
    }

    // ---- answering the windows ----

    static <T> T await(Callable<T> c) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            T v = c.call();
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
        }
        return fail("timed out");
    }

    static <T extends Window> T window(Class<T> type) throws Exception {
        return await(() -> {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    return type.cast(w);
                }
            }
            return null;
        });
    }

    /** The option pane showing now and not yet answered. */
    static JOptionPane pane() throws Exception {
        return await(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    JOptionPane p = find((JDialog) w, JOptionPane.class, null);
                    if (p != null && p.getValue() == JOptionPane.UNINITIALIZED_VALUE) {
                        return p;
                    }
                }
            }
            return null;
        });
    }

    /** Answers the pending option pane and returns its message. */
    static String answer(int option) throws Exception {
        JOptionPane p = pane();
        SwingUtilities.invokeAndWait(() -> p.setValue(option));
        return String.valueOf(p.getMessage());
    }

    static <T extends Component> T find(Container root, Class<T> type, String name) {
        Component[] children = root instanceof JMenu ? ((JMenu) root).getMenuComponents() : root.getComponents();
        if (root instanceof JFrame && ((JFrame) root).getJMenuBar() != null) {
            T t = find(((JFrame) root).getJMenuBar(), type, name);
            if (t != null) {
                return t;
            }
        }
        for (Component c : children) {
            if (type.isInstance(c) && (name == null || name.equals(c.getName()))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T t = find((Container) c, type, name);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Presses a button or menu item the way the user does; a modal dialog it opens is answered next. */
    static void click(Container root, String name) {
        AbstractButton b = find(root, AbstractButton.class, name);
        if (b == null) {
            fail("no button " + name);
        }
        SwingUtilities.invokeLater(b::doClick);
    }

    /** Clicks a button of a dialog and waits until that dialog is gone. */
    static void close(Window w, String name) throws Exception {
        click(w, name);
        await(() -> !w.isShowing());
    }

    static void type(Container root, String name, String text) throws Exception {
        JTextComponent t = find(root, JTextComponent.class, name);
        SwingUtilities.invokeAndWait(() -> t.setText(text));
    }

    /** Answers the store password prompt. */
    static void login(String pw) throws Exception {
        LoginDialog d = window(LoginDialog.class);
        type(d, "jPasswordField", pw);
        close(d, "jButtonOK");
    }

    static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }
}
