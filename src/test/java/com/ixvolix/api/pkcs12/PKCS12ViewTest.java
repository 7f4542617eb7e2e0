/*
 * Drives the key-store manager's main window through user jobs that share one state. The store.p12
 * created by the first ordered test is read, extended and rewritten by later ones. Every file the
 * tests pick, such as requests, certificates and exports, stays in the same temp folder. Clicks go
 * to the event thread without waiting. The dialogs they open are found among the showing windows
 * and answered with choose, type and answer. Results are checked by polling the file on disk with
 * waitFor. Skipping or reordering a test breaks those after it. certTypeFollowsKeyUsage needs no
 * window and, having no order, runs after the ordered ones.
 */
package com.ixvolix.api.pkcs12;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvolix.pki.PKIUtils;
import com.ixvolix.testsupport.Pki;
import com.ixvolix.testsupport.Ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.jdesktop.application.Application;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Drives the store manager's window under a display: one test per job, in the order a user takes
 * them, on a store the program creates. Dialogs are answered from the test thread.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PKCS12ViewTest {

    /**
     * The temp folder used as both user.home and java.io.tmpdir; every file the tests choose or
     * read lives here.
     */
    static File dir;
    static Container frame;
    static KeyPair caKeys;
    static X509Certificate ca;

    /**
     * Copied at class load, before start changes user.home and java.io.tmpdir; the clone keeps
     * later setProperty calls out of the copy that stop restores.
     */
    static final Properties saved = (Properties) System.getProperties().clone();
    /**
     * Kept because the language test switches the program's locale.
     */
    static final Locale locale = Locale.getDefault();

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("pkcs12").toFile();
        // With both properties at dir, the files test 6 waits for (cert0.cer, cert1.cer) and the
        // settings file test 10 reads are expected here.
        System.setProperty("user.home", dir.getPath());
        System.setProperty("java.io.tmpdir", dir.getPath());
        PKCS12App.main(new String[0]);
        frame = Ui.window(JFrame.class);
        caKeys = Pki.keyPair("RSA");
        // This CA issues the certificates installed in test 5 and the key entry of test 11's mixed
        // store.
        ca = Pki.selfSigned(null, "CN=Test CA", caKeys, 0);
    }

    /** Closes the program's windows (its exit would end the JVM) and puts back what start changed. */
    @AfterAll
    static void stop() throws Exception {
        onEdt(() -> { Arrays.stream(Window.getWindows()).forEach(Window::dispose); return null; });
        System.setProperties(saved);
        Locale.setDefault(locale);
    }

    @Test @Order(1)
    void createStoreRefusesMismatchThenWrites() throws Exception {
        click("createStorage");
        type("password", "secret");
        type("retypePassword", "other");
        click("saveTo");
        // The pause gives the click's handler time to act: a file chooser showing afterwards would
        // mean mismatched passwords were accepted.
        Thread.sleep(500);
        assertNull(dialog(JFileChooser.class), "a mismatched retype must not go on");
        type("retypePassword", "secret");
        click("saveTo");
        // The test expects the program to add .p12, since store() reads store.p12; waitFor retries
        // until that file loads with password secret, and it starts empty.
        choose("store");
        assertEquals(0, waitFor(() -> store()).size());
    }

    @Test @Order(2)
    void createCertificateIntoStore() throws Exception {
        click("jMenuItem1");
        // Usage index 0, shown as "signing" in test 4.
        fillForm(CreateCertFrame.class, "signer", "Signer", 0);
        waitFor(() -> store().containsAlias("signer"));
        assertTrue(answer().contains("signer"));
    }

    @Test @Order(3)
    void generateKeyAndRequest() throws Exception {
        click("jMenuItemGenerate");
        // Usage index 1, shown as "encryption" in test 4.
        fillForm(CreateP10Frame.class, "req", "Requester", 1);
        choose("req.p10");
        assertTrue(answer().contains("req.p10"));
        KeyStore store = store();
        X509Certificate placeholder = (X509Certificate) store.getCertificate("req");
        // Until a certificate is installed, the key sits under a placeholder certificate whose
        // validity starts and ends at the same instant and whose key matches the saved request.
        assertEquals(placeholder.getNotBefore(), placeholder.getNotAfter());
        assertEquals(placeholder.getPublicKey(), request().getPublicKey());
    }

    @Test @Order(4)
    void loadStoreShowsEntries() throws Exception {
        click("loadStorage");
        choose("store.p12");
        type("password1", "secret");
        click("saveTo1");
        JTable table = find("jTable1");
        waitFor(() -> table.getRowCount() == 2);
        assertEquals("[false, signer, Signer, 1 certificate(s), RSA, signing]", row(table, "signer"));
        // Holding only its placeholder, req shows a blank where signer shows its chain length.
        assertEquals("[false, req, Requester,  , RSA, encryption]", row(table, "req"));
    }

    @Test @Order(5)
    void installOntoMatchingKeyOnly() throws Exception {
        File other = new File(dir, "other.cer");
        // Issued by the test CA for a freshly made key, so no store key matches it and the install
        // is refused with notKeyToCert.
        Files.write(other.toPath(), Pki.certificate(null, "CN=Other", Pki.keyPair("RSA").getPublic(), "CN=Test CA", caKeys.getPrivate(), 0).getEncoded());
        click("jMenuItemInstall");
        choose("other.cer");
        assertEquals(PKCS12View.resourceMap.getString("error.store.notKeyToCert"), answer());

        // An empty file fails while being read; the message starts with the readFile text.
        Files.write(new File(dir, "empty.cer").toPath(), new byte[0]);
        click("jMenuItemInstall");
        choose("empty.cer");
        assertTrue(answer().startsWith(PKCS12View.resourceMap.getString("error.install.readFile")));

        X509Certificate issued = Pki.certificate(null, "CN=Requester", request().getPublicKey(), "CN=Test CA", caKeys.getPrivate(), 0);
        File p7b = new File(dir, "req.p7b");
        CMSSignedDataGenerator chain = new CMSSignedDataGenerator();
        chain.addCertificates(new JcaCertStore(Arrays.asList(issued, ca)));
        // The issued certificate and the CA go into a content-less PKCS#7, DL-encoded, as a .p7b
        // chain file.
        Files.write(p7b.toPath(), chain.generate(new CMSAbsentContent()).getEncoded(ASN1Encoding.DL));
        click("jMenuItemInstall");
        choose("req.p7b");
        // Installing replaces the placeholder: req's chain becomes the issued certificate plus the
        // CA, while the store keeps two entries.
        waitFor(() -> store().getCertificateChain("req").length == 2);
        assertEquals(issued, store().getCertificate("req"));
        assertEquals(2, store().size());
    }

    @Test @Order(6)
    void viewCertificateAndChain() throws Exception {
        select("req");
        assertTrue(((AbstractButton) find("chainButton")).isEnabled());
        click("viewCert");
        // The test expects viewing to write the selected certificate to cert0.cer and the chain
        // button to write the next one, the CA, to cert1.cer.
        File cer0 = new File(dir, "cert0.cer"), cer1 = new File(dir, "cert1.cer");
        waitFor(() -> cer0.exists());
        click("chainButton");
        waitFor(() -> cer1.exists());
        assertArrayEquals(ca.getEncoded(), Files.readAllBytes(cer1.toPath()));
    }

    @Test @Order(7)
    void exportWithAndWithoutChain() throws Exception {
        select("signer");
        click("export");
        type("password", "exported");
        click("saveTo");
        choose("signer.pfx");
        // load throws while the file is missing or half-written, so waitFor keeps retrying.
        KeyStore pfx = waitFor(() -> load(new File(dir, "signer.pfx"), "exported"));
        assertTrue(pfx.isKeyEntry("signer"));
        assertNotNull(pfx.getKey("signer", "exported".toCharArray()));

        // With includeChain unticked, the second export must hold no key entry under signer.
        onEdt(() -> { ((AbstractButton) find("includeChain")).setSelected(false); return null; });
        click("export");
        type("password", "exported");
        click("saveTo");
        choose("signer-cert.pfx");
        assertFalse(waitFor(() -> load(new File(dir, "signer-cert.pfx"), "exported")).isKeyEntry("signer"));
    }

    @Test @Order(8)
    void deleteRewritesStore() throws Exception {
        select("signer");
        click("delete");
        // Deleting rewrites store.p12; the table then holds only req.
        waitFor(() -> !store().containsAlias("signer"));
        assertEquals(1, ((JTable) find("jTable1")).getRowCount());
    }

    @Test @Order(9)
    void importAddsNewAndSkipsPresentAliases() throws Exception {
        importFrom("signer.pfx", "exported");
        waitFor(() -> store().containsAlias("signer"));
        // The imported key opens with the store's password secret, not the PFX's exported, so the
        // import protects it anew.
        assertNotNull(store().getKey("signer", "secret".toCharArray()));

        importFrom("signer.pfx", "exported");
        // Importing the same alias again is refused with the store.isAlias message.
        assertTrue(answer().startsWith(PKCS12View.resourceMap.getString("store.isAlias")));
        // the store may still be being rewritten: read it once it loads
        assertEquals(2, waitFor(() -> store()).size());
    }

    @Test @Order(10)
    void languageAboutAndExitKeepSettings() throws Exception {
        click("lang_uk");
        waitFor(() -> ((AbstractButton) find("lang_uk")).isSelected());
        click("aboutMenuItem");
        JDialog about = Ui.window(PKCS12AboutBox.class);
        assertTrue(about.getTitle().contains("PKCS#12"));
        onEdt(() -> { Ui.find(about, AbstractButton.class, "closeButton").doClick(); return null; });

        // An array so the anonymous listener can set the flag; canExit returning false keeps the
        // JVM running after the exit menu item.
        boolean[] asked = {false};
        Application.getInstance().addExitListener(new Application.ExitListener() {
            public boolean canExit(EventObject event) { asked[0] = true; return false; }
            public void willExit(EventObject event) { }
        });
        click("exitMenuItem");
        waitFor(() -> asked[0]);
        Properties properties = new Properties();
        // The exit path is expected to have saved the chosen locale to this settings file under
        // the temp home.
        properties.load(new FileReader(new File(dir, ".AMB/PKCS12Manager/system.properties")));
        assertEquals("uk", properties.getProperty("Application.locale"));
    }

    @Test @Order(11)
    void certificateOnlyEntriesArePassedOverAndCreateAsksBeforeReplacing() throws Exception {
        // a store as keytool leaves it: a key entry, and its CA as an entry of its own
        File mixed = new File(dir, "mixed.p12");
        KeyPair keys = Pki.keyPair("RSA");
        Pki.store(mixed.toPath(), "PKCS12/AMB", "secret", "extra", keys.getPrivate(), Pki.certificate(null, "CN=Extra", keys.getPublic(), "CN=Test CA", caKeys.getPrivate(), 0), ca);
        Pki.store(mixed.toPath(), "PKCS12/AMB", "secret", "ca", null, ca);
        JTable table = find("jTable1");

        importFrom("mixed.p12", "secret");
        // Importing into store.p12 (req, signer) adds only extra: three rows, and no ca alias.
        waitFor(() -> table.getRowCount() == 3);
        assertFalse(store().containsAlias("ca"));

        click("loadStorage");
        choose("mixed.p12");
        type("password1", "secret");
        click("saveTo1");
        waitFor(() -> table.getRowCount() == 1);
        // Loaded directly, the mixed store lists only extra, with a two-certificate chain and an
        // empty usage column.
        assertEquals("[false, extra, Extra, 2 certificate(s), RSA, ]", row(table, "extra"));
        // This import writes into mixed.p12, so its bytes are taken only afterwards.
        importFrom("signer.pfx", "exported");
        waitFor(() -> table.getRowCount() == 2);

        byte[] before = Files.readAllBytes(mixed.toPath());
        click("createStorage");
        type("password", "secret");
        type("retypePassword", "secret");
        click("saveTo");
        // the chooser stays shown while the question is asked, so it is answered here, not by choose
        JFileChooser chooser = waitFor(() -> dialog(JFileChooser.class));
        onEdt(() -> { chooser.setSelectedFile(new File(dir, "mixed")); chooser.approveSelection(); return null; });
        JOptionPane ask = waitFor(() -> dialog(JOptionPane.class));
        assertEquals(PKCS12View.resourceMap.getString("genkey.file.isExist"), ask.getMessage());
        onEdt(() -> { ask.setValue(JOptionPane.NO_OPTION); return null; });
        waitFor(() -> dialog(JOptionPane.class) == null);
        Thread.sleep(500);
        // Answering No must leave mixed.p12 byte-for-byte unchanged; the pause gives any write
        // time to land first.
        assertArrayEquals(before, Files.readAllBytes(mixed.toPath()));
    }

    @Test
    void certTypeFollowsKeyUsage() throws Exception {
        // Each pair is a keyUsage bit set and the type getCertType must return: signature with
        // non-repudiation 0, key encipherment 1, signature with data encipherment 2, key agreement
        // 3, certificate signing -1; a usage of -1 builds a certificate with no extension, which
        // also gives -1, as does null.
        int[][] cases = {{KeyUsage.digitalSignature | KeyUsage.nonRepudiation, 0}, {KeyUsage.keyEncipherment, 1},
            {KeyUsage.digitalSignature | KeyUsage.dataEncipherment, 2}, {KeyUsage.keyAgreement, 3},
            {KeyUsage.keyCertSign, -1}, {-1, -1}};
        for (int[] c : cases) {
            X509Certificate cert = Pki.selfSigned(null, "CN=T", caKeys, 0, c[0] < 0 ? new Extension[0]
                : new Extension[] {Extension.create(Extension.keyUsage, true, new KeyUsage(c[0]))});
            assertEquals(c[1], PKIUtils.getCertType(cert), "key usage " + c[0]);
        }
        assertEquals(-1, PKIUtils.getCertType(null));
    }

    // helpers

    static JcaPKCS10CertificationRequest request() throws Exception {
        // Reads the PEM request saved in test 3; PEMParser returns it as a
        // PKCS10CertificationRequest, hence the cast.
        try (PEMParser parser = new PEMParser(new FileReader(new File(dir, "req.p10")))) {
            return new JcaPKCS10CertificationRequest((org.bouncycastle.pkcs.PKCS10CertificationRequest) parser.readObject());
        }
    }

    static KeyStore load(File file, String password) throws Exception {
        return Pki.load(Files.readAllBytes(file.toPath()), "PKCS12/AMB", password);
    }

    /** The store the program created, as it is on disk now. */
    static KeyStore store() throws Exception {
        return load(new File(dir, "store.p12"), "secret");
    }

    /** Imports the entries of a PFX of the test folder through the Import dialog. */
    static void importFrom(String name, String password) throws Exception {
        click("importButton");
        choose(name);
        type("password2", password);
        click("importButton1");
    }

    /** Waits up to 30 s for a value other than null and false; a condition that throws is not met yet. */
    static <T> T waitFor(Callable<T> condition) throws Exception {
        // 300 tries with 100 ms pauses make the 30 s limit.
        for (int i = 0; i < 300; i++) {
            T value = null;
            try {
                value = condition.call();
            } catch (Exception ignore) {
            }
            // Boolean.FALSE counts like null so boolean conditions can be polled; any other value,
            // such as a found dialog or a loaded store, ends the wait and is returned.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(100);
        }
        // The message of any showing dialog goes into the error, to show what the program
        // reported.
        JOptionPane pane = dialog(JOptionPane.class);
        throw new AssertionError("timed out" + (pane == null ? "" : ", message shown: " + pane.getMessage()));
    }

    static <T> T onEdt(Callable<T> task) throws Exception {
        // Carries the task's result out of the Runnable; a checked exception is wrapped, and
        // invokeAndWait rethrows it as InvocationTargetException.
        Object[] result = new Object[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = task.call();
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        @SuppressWarnings("unchecked") T value = (T) result[0];
        return value;
    }

    @SuppressWarnings("unchecked")
    static <T extends Component> T find(String name) {
        // The unchecked cast lets callers assign to any component type; a wrong type fails with
        // ClassCastException where the result is used.
        return (T) Ui.find(frame, Component.class, name);
    }

    /** Clicks as a user does, without waiting, since the click may open a modal dialog. */
    static void click(String name) throws Exception {
        // Retries until the named component exists, since a menu item or dialog may appear only
        // after the previous step.
        AbstractButton button = waitFor(() -> find(name));
        // invokeLater returns at once, so a modal dialog the click opens cannot block the test
        // thread; the pause lets it start.
        SwingUtilities.invokeLater(button::doClick);
        Thread.sleep(200);
    }

    static void type(String name, String text) throws Exception {
        onEdt(() -> { ((JTextComponent) find(name)).setText(text); return null; });
    }

    static String row(JTable table, String alias) throws Exception {
        return onEdt(() -> {
            for (int i = 0; i < table.getRowCount(); i++) {
                // The alias is matched in view column 1, then the row's leading model columns are
                // formatted with Arrays.toString; null when no row has the alias.
                if (alias.equals(table.getValueAt(i, 1))) {
                    Object[] row = new Object[5];
                    for (int j = 0; j < 5; j++) {
                        row[j] = table.getModel().getValueAt(i, j);
                    }
                    return Arrays.toString(row);
                }
            }
            return null;
        });
    }

    /** Ticks the entry's check box in the table, as a click in column 0 does. */
    static void select(String alias) throws Exception {
        JTable table = find("jTable1");
        onEdt(() -> {
            for (int i = 0; i < table.getRowCount(); i++) {
                if (alias.equals(table.getValueAt(i, 1))) {
                    // Every row with this alias is ticked, as a click on its check box would.
                    table.setValueAt(true, i, 0);
                }
            }
            return null;
        });
    }

    static <T extends Component> T dialog(Class<T> type) {
        // Only direct children of a showing dialog's content pane are checked; the first match
        // wins, and null means none is showing.
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && window.isShowing()) {
                for (Component c : ((JDialog) window).getContentPane().getComponents()) {
                    if (type.isInstance(c)) {
                        return type.cast(c);
                    }
                }
            }
        }
        return null;
    }

    /** Picks a file of the test folder in the open chooser. */
    static void choose(String name) throws Exception {
        JFileChooser chooser = waitFor(() -> dialog(JFileChooser.class));
        onEdt(() -> { chooser.setSelectedFile(new File(dir, name)); chooser.approveSelection(); return null; });
        // Waiting for the chooser to hide stops the next step from finding this same chooser.
        waitFor(() -> !chooser.isShowing());
    }

    /** Closes the open message dialog and returns its message. */
    static String answer() throws Exception {
        JOptionPane pane = waitFor(() -> dialog(JOptionPane.class));
        // The message is read before OK_OPTION is set, since setting the value closes the dialog.
        return onEdt(() -> { String message = String.valueOf(pane.getMessage()); pane.setValue(JOptionPane.OK_OPTION); return message; });
    }

    /** Fills the key form of CreateP10Frame or CreateCertFrame and presses its OK button. */
    static void fillForm(Class<? extends JDialog> type, String alias, String commonName, int usage) throws Exception {
        JDialog form = Ui.window(type);
        onEdt(() -> {
            Ui.find(form, JTextComponent.class, "aliasField").setText(alias);
            Ui.find(form, JTextComponent.class, "commonNameField").setText(commonName);
            Ui.find(form, javax.swing.JComboBox.class, "usageBox").setSelectedIndex(usage);
            return null;
        });
        // Clicked later on the event thread, since OK may open a modal message that answer then
        // closes.
        SwingUtilities.invokeLater(Ui.find(form, AbstractButton.class, "okButton")::doClick);
    }
}
