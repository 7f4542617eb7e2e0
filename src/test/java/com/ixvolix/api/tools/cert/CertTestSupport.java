package com.ixvolix.api.tools.cert;

import static com.ixvolix.testsupport.Ui.*;
import static org.junit.jupiter.api.Assertions.fail;

import com.ixvolix.security.provider.AMBProvider;
import com.ixvolix.testsupport.Pki;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DisplayText;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.UserNotice;

/**
 * Certificates of the shared test PKI (its CRLs served from 127.0.0.1) in the user stores of a
 * temporary home, made once per JVM (CertDialog and CertSelect read user.home once); and helpers that answer the
 * program's windows from the test thread.
 */
final class CertTestSupport {

    static final File HOME;
    /** The test CA ("CN=Test CA") and its CRLs on 127.0.0.1. */
    static final Pki PKI;
    static final KeyPair CAROL_KEYS;
    /** alice: key in the user PKCS12 (password "secret"); ca, dave (revoked, reason unspecified): user JKS (personal tab);
     *  bob (revoked), mallory (signed by a key that is not the CA's): user JKS trusted.certs;
     *  carol (with key) and erin (revoked, no reason code): files to import. */
    static final X509Certificate CA_CERT, ALICE, BOB, CAROL, ERIN;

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
            PKI = new Pki("RSA");
            CA_CERT = PKI.ca;
            KeyPair alice = Pki.keyPair("RSA");
            CAROL_KEYS = Pki.keyPair("RSA");
            ALICE = cert("CN=Alice,O=Test", alice.getPublic(), PKI.caKeys, Extension.create(Extension.certificatePolicies, false,
                    new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier("1.2.3.4"), new DERSequence(
                            new PolicyQualifierInfo(PolicyQualifierId.id_qt_unotice, new UserNotice(null, new DisplayText("Test notice"))))))));
            BOB = cert("CN=Bob,O=Test", Pki.keyPair("RSA").getPublic(), PKI.caKeys);
            X509Certificate mallory = cert("CN=Mallory,O=Test", Pki.keyPair("RSA").getPublic(), Pki.keyPair("RSA"));
            X509Certificate dave = cert("CN=Dave,O=Test", Pki.keyPair("RSA").getPublic(), PKI.caKeys);
            CAROL = cert("CN=Carol,O=Test", CAROL_KEYS.getPublic(), PKI.caKeys);
            ERIN = cert("CN=Erin,O=Test", Pki.keyPair("RSA").getPublic(), PKI.caKeys);
            PKI.revoke(BOB);
            PKI.revoke(dave, CRLReason.unspecified);
            PKI.revoke(ERIN, -1);
            String pkcs12 = HOME + "/.AMB/store/usercerts.p12";
            store(new File(pkcs12), "PKCS12", "secret", "alice", alice.getPrivate(), ALICE, CA_CERT);
            String jks = HOME + "/.java/deployment/security/";
            store(new File(jks + "trusted.jssecerts"), "JKS", "", "ca", null, CA_CERT);
            store(new File(jks + "trusted.jssecerts"), "JKS", "", "dave", null, dave);
            store(new File(jks + "trusted.certs"), "JKS", "", "bob", null, BOB);
            store(new File(jks + "trusted.certs"), "JKS", "", "mallory", null, mallory);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** A certificate from the test CA (signed with signer's key) for signing and key encipherment. */
    static X509Certificate cert(String subject, PublicKey key, KeyPair signer, Extension... more) throws Exception {
        Extension usage = Extension.create(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        return PKI.issue(subject, key, signer.getPrivate(), Stream.concat(Stream.of(usage), Stream.of(more)).toArray(Extension[]::new));
    }

    /** Adds an entry to a PKCS12 ("AMB", as the program reads it) or JKS store file. */
    static void store(File file, String type, String pw, String alias, PrivateKey key, X509Certificate... chain) throws Exception {
        Pki.store(file.toPath(), type.equals("JKS") ? type : type + "/AMB", pw, alias, key, chain);
    }

    static KeyStore load(File file, String type, String pw) throws Exception {
        return Pki.load(Files.readAllBytes(file.toPath()), type.equals("JKS") ? type : type + "/AMB", pw);
    }

    // ---- answering the windows ----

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
