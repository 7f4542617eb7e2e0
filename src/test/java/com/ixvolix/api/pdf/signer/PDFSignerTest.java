/*
 * Drives the PDF signer window end to end, as a user would, on PDFs signed during setup. start
 * redirects user.home and java.io.tmpdir into one temporary folder, builds the Pki and four PDFs
 * (good with two signatures, changed, revoked, unsigned), and seeds the trusted store. It then
 * launches PDFSigner.main on good.pdf and accepts the licence before taking the view. The ordered
 * tests share that one window, so each relies on the open file, selection and config left by
 * earlier ones. Helpers read private view fields by reflection, and click polls to answer the
 * dialogs a click opens.
 */
package com.ixvolix.api.pdf.signer;

import static com.ixvolix.testsupport.Ui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import javax.swing.*;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import com.ixvolix.api.pdf.PdfTestKit;
import com.ixvolix.api.pdf.text.Rectangle;
import com.ixvolix.api.pdf.text.api.ApiSignaturePdf;
import com.ixvolix.asn1.cms.RevocationInfoArchival;
import com.ixvolix.testsupport.Pki;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import org.junit.jupiter.api.*;

/**
 * The PDF signer's jobs from its start (PDFSigner.main, licence accepted in its dialog), driven
 * through the window's menus and buttons, on PDFs signed with the library.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PDFSignerTest {
    /**
     * The same bundle the application reads, so the expected texts follow its resolved locale.
     */
    static final ResourceBundle API = ResourceBundle.getBundle("com/ixvolix/api/resources/ApiResources");
    /**
     * Saved so that stop can restore them for classes that run later in the same JVM.
     */
    static String oldHome, oldTmp;
    static Locale oldLocale = Locale.getDefault();
    static Path dir, good, changed, revoked, unsigned;
    static Pki kit;
    static X509Certificate alice;
    static PDFSignerView view;

    @BeforeAll
    static void start() throws Exception {
        oldHome = System.getProperty("user.home");
        dir = Files.createTempDirectory("pdfsigner");
        System.setProperty("user.home", dir.toString());
        oldTmp = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", Files.createDirectory(dir.resolve("tmp")).toString());
        kit = new Pki("RSA");
        // Alice's single PFX makes every signature in good.pdf and changed.pdf; Bob's PFX, issued
        // revoked, is used only for revoked.pdf.
        byte[] pfx = kit.pfx("RSA", "CN=Alice Signer", false, "pass"), doc = PdfTestKit.pdf("Contract", null);
        alice = (X509Certificate) Pki.load(pfx, "PKCS12/BC", "pass").getCertificate("user");
        // once carries Sign_1 with a time stamp and CRLs. good adds Sign_2 without them, while
        // changed appends a drawing revision to once.
        byte[] once = sign(doc, pfx, 1, true);
        good = write("good.pdf", sign(once, pfx, 2, false));
        changed = write("changed.pdf", change(once));
        revoked = write("revoked.pdf", sign(doc, kit.pfx("RSA", "CN=Bob Revoked", true, "pass"), 1, false));
        unsigned = write("unsigned.pdf", doc);

        // the certificate manager's personal store
        Pki.store(dir.resolve(".java/deployment/security/trusted.jssecerts"), "JKS", "", "alice", null, alice);
        // The program opens good.pdf from its argument, and its licence box must be accepted
        // before the main view is found.
        PDFSigner.main(new String[] {good.toString()});
        LicenseViewBox box = window(LicenseViewBox.class);
        // The check box and default button are clicked on the event thread, as Swing components
        // require.
        edt(() -> {
            box.getCheckBox().doClick();
            box.getRootPane().getDefaultButton().doClick();
        });
        view = window(PDFSignerView.class);
    }

    /** Signs as a user of the library does (ApiSignaturePdf with the PFX) into field Sign_n; with a
     *  time stamp and the CA's current CRLs embedded, or with neither. */
    static byte[] sign(byte[] pdf, byte[] pfx, int n, boolean stampAndCrls) throws Exception {
        ApiSignaturePdf api = new ApiSignaturePdf(new java.io.ByteArrayInputStream(pfx), "pass");
        // The SHA256 digest is paired with the key algorithm read from the PFX that was just
        // loaded.
        api.initSign(ApiSignaturePdf.getSignAlgorithm("SHA256", api.getKeyAlgorithm()));
        RevocationInfoArchival ria = null;
        if (stampAndCrls) {
            // Base and delta CRLs are downloaded from the Pki's server at signing time, so they
            // are the CA's current lists.
            ria = new RevocationInfoArchival(new X509CRL[] {download("/base.crl"), download("/delta.crl")}, null, null);
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Field n gets a 125-by-35 box shifted right by 130 for each n: Sign_1 spans x 30 to 155
        // and Sign_2 spans 160 to 285, so the boxes never overlap. Without a stamp, the TSA URL is
        // null.
        api.sign(new java.io.ByteArrayInputStream(pdf), new Date(), stampAndCrls ? kit.url("/tsa") : null, ria,
                new Rectangle(30 + 130 * (n - 1), 10, 155 + 130 * (n - 1), 45), 1, "Sign_" + n, out);
        return out.toByteArray();
    }

    static X509CRL download(String path) throws Exception {
        try (java.io.InputStream in = new java.net.URL(kit.url(path)).openStream()) {
            return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
        }
    }

    /** Appends a revision that draws on the first page: the signed content is changed. */
    static byte[] change(byte[] pdf) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // With append true, PdfStamper writes an incremental update, so the signed bytes stay
        // intact while the square changes the page; '\0' keeps the PDF version.
        PdfStamper st = new PdfStamper(new PdfReader(pdf), out, '\0', true);
        st.getOverContent(1).rectangle(100, 100, 50, 50);
        // rectangle only defines the path; fill is the call that paints it.
        st.getOverContent(1).fill();
        st.close();
        return out.toByteArray();
    }

    @AfterAll
    static void stop() {
        kit.close();
        // Restoring these settings and the locale keeps the language change from the last test out
        // of other classes.
        System.setProperty("user.home", oldHome);
        System.setProperty("java.io.tmpdir", oldTmp);
        Locale.setDefault(oldLocale);
    }

    static Path write(String name, byte[] data) throws Exception {
        return Files.write(dir.resolve(name), data);
    }

    static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    @SuppressWarnings("unchecked")
    static <T> T get(String field) throws Exception {
        // Reads a private field of the single view by name; the cast to T is unchecked, so a wrong
        // expected type fails only where the value is used.
        java.lang.reflect.Field f = PDFSignerView.class.getDeclaredField(field);
        f.setAccessible(true);
        return (T) f.get(view);
    }

    static String text(String field) throws Exception {
        Object c = get(field);
        // Labels and text components are read the same way; a field of any other type throws
        // ClassCastException.
        return c instanceof JLabel ? ((JLabel) c).getText() : ((JTextComponent) c).getText();
    }

    /** Clicks the view's item or button and answers the dialogs it opens; returns the messages shown. */
    static String click(String name, Consumer<Window> answer) throws Exception {
        // The named button must exist and be enabled; otherwise the test fails before anything is
        // clicked.
        AbstractButton b = find(view.getRootPane(), AbstractButton.class, name);
        assertTrue(b != null && b.isEnabled(), name);
        StringBuilder messages = new StringBuilder();
        CountDownLatch done = new CountDownLatch(1);
        // doClick is posted to the event thread, and the latch is released when it returns, even
        // if it throws; meanwhile this thread keeps polling for dialogs.
        SwingUtilities.invokeLater(() -> {
            try {
                b.doClick();
            } finally {
                done.countDown();
            }
        });
        // 1200 polls of 50 ms give about one minute before the click counts as hung.
        for (int i = 0; !done.await(50, TimeUnit.MILLISECONDS); i++) {
            assertTrue(i < 1200, "still busy: " + name);
            for (Window w : Window.getWindows()) {
                // Each visible option pane is recorded and answered YES, and any other visible
                // dialog goes to answer; a dialog still visible on the next poll is handled again.
                JOptionPane pane = w.isVisible() ? find(w, JOptionPane.class, null) : null;
                if (pane != null) {
                    messages.append(pane.getMessage()).append('\n');
                    // Setting the value on the event thread closes the modal pane, which lets the
                    // blocked doClick return.
                    edt(() -> pane.setValue(JOptionPane.YES_OPTION));
                } else if (w.isVisible() && w instanceof JDialog) {
                    answer.accept(w);
                }
            }
        }
        return messages.toString();
    }

    static String click(String name) throws Exception {
        // The default answer fails the test on any dialog that is not an option pane.
        return click(name, w -> fail("unexpected " + w));
    }

    /** Answers the dialog on the event thread. */
    static Consumer<Window> onEdt(Consumer<Window> answer) {
        // Runs the answer on the event thread and rethrows any failure as an AssertionError in the
        // polling thread.
        return w -> {
            try {
                edt(() -> answer.accept(w));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
    }

    static Consumer<Window> choose(Path file) {
        return onEdt(w -> {
            // The file is set and approved directly on the chooser instead of being typed.
            JFileChooser fc = find(w, JFileChooser.class, null);
            fc.setSelectedFile(file.toFile());
            fc.approveSelection();
        });
    }

    static String open(Path file) throws Exception {
        return click("openMenuItem", choose(file));
    }

    static DefaultMutableTreeNode select(int... path) throws Exception {
        JTree tree = get("jTree1");
        // The path is a list of child indexes from the root: select(1, 0) takes child 1, then its
        // child 0.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getModel().getRoot();
        for (int i : path) {
            node = (DefaultMutableTreeNode) node.getChildAt(i);
        }
        TreePath tp = new TreePath(node.getPath());
        // invokeAndWait returns only after the selection listeners have run, so the detail fields
        // are filled before the next text read.
        edt(() -> tree.setSelectionPath(tp));
        return node;
    }

    static SignedByRow row(int... path) throws Exception {
        return (SignedByRow) select(path).getUserObject();
    }

    /** A view action wrote this temp file and handed it to the desktop (which may have no viewer). */
    static byte[] shown(String name, String messages) throws Exception {
        // The view writes into java.io.tmpdir, which start redirected into dir.
        File f = new File(System.getProperty("java.io.tmpdir"), name);
        // If the desktop could not show the file, the message must name it; any other message
        // fails.
        assertTrue(messages.isEmpty() || messages.contains(f.getName()), messages);
        return Files.readAllBytes(f.toPath());
    }

    static Properties cfg() throws Exception {
        Properties p = new Properties();
        // The view keeps pdfsigner.cfg under user.home, which is inside dir.
        try (java.io.InputStream in = Files.newInputStream(dir.resolve(".AMB/PDFSigner/pdfsigner.cfg"))) {
            p.load(in);
        }
        return p;
    }

    static X509CRL crl(byte[] der) throws Exception {
        return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new java.io.ByteArrayInputStream(der));
    }

    @Test
    @Order(1)
    void job1OpenVerifiesSignaturesChainsAndCrls() throws Exception {
        assertEquals(good.toString(), text("jTextInputFile")); // opened at start, Sign enabled
        assertTrue(((JButton) get("jButtonSign")).isEnabled());
        // start already opened good.pdf; opening it again through the menu must show no message.
        assertEquals("", open(good));
        assertEquals("2", text("jTextSignNumbers"));
        assertTrue(text("jLabelVerify").contains("All signatures are valid"), text("jLabelVerify"));
        for (int i = 0; i < 2; i++) {
            assertEquals("iconTreeOK", row(i).getIconName()); // needs the CRLs from 127.0.0.1
            assertEquals("Signed by: Alice Signer", row(i).getName());
            assertEquals("Test CA", row(i, 0).getName());
        }
        // the file filter takes an extension in any case
        assertEquals("", open(Files.copy(good, dir.resolve("UPPER.PDF"))));
        assertEquals("2", text("jTextSignNumbers"));
        assertEquals("", open(good));
    }

    @Test
    @Order(2)
    void job2DetailsOfSignatureAndCertificates() throws Exception {
        // Sign_1 has the time stamp and embedded CRLs and covers revision 1 of 2.
        select(0);
        assertEquals("Alice Signer", text("jTextFieldSubjectCN"));
        assertTrue(text("jTextAreaSignOK").startsWith("The signature is valid. It is a signature."), text("jTextAreaSignOK"));
        assertEquals(API.getString("cert.isAllOK"), text("jTextAreaCertOK"));
        assertTrue(text("jTextAreaTimeStamp").contains("The time stamp is valid. The time stamp belongs to this signature."));
        assertEquals("Test TSA", text("jTextFieldTsaCN"));
        assertEquals("1", text("jTextFieldDocCurrVersion"));
        assertEquals("2", text("jTextFieldDocTotalVersion"));
        assertEquals("Alice Signer", text("jTextFieldCNSelectedCert"));
        assertEquals("The certificate is valid. It is not revoked.", text("jTextAreaSelectedCert"));
        assertEquals("Test CA", text("jTextFieldSignCRLIssuer"));
        // Sign_2 has neither CRLs nor a stamp and covers the latest revision, 2; its first chain
        // node is the root CA.
        select(1);
        assertEquals(API.getString("crl.notPresent"), text("jTextAreaCRL"));
        assertTrue(text("jTextAreaTimeStamp").contains("no time stamp"));
        assertEquals("2", text("jTextFieldDocCurrVersion"));
        select(1, 0);
        assertEquals("Test CA", text("jTextFieldCNSelectedCert"));
        assertTrue(text("jTextAreaSelectedCert").endsWith("It is a root certificate."), text("jTextAreaSelectedCert"));
    }

    @Test
    @Order(3)
    void job3ViewPrintAndSaveCopy() throws Exception {
        byte[] data = Files.readAllBytes(good);
        // Both actions hand the file to the desktop. An empty message means the desktop accepted
        // it; otherwise the message names the file or the missing desktop support.
        String viewed = click("jButtonView") + click("printMenuItem");
        // the desktop opens/prints it, names it in its error, or has no such action
        assertTrue(viewed.isEmpty() || viewed.contains(good.toString()) || viewed.contains("desktop"), viewed);
        Path copies = Files.createDirectory(dir.resolve("copies")); // the chooser offers folders only
        assertEquals("", click("saveAsMenuItem", choose(copies)));
        // The copy keeps the file name and the bytes, and the original file is left unchanged.
        assertArrayEquals(data, Files.readAllBytes(copies.resolve("good.pdf")));
        assertArrayEquals(data, Files.readAllBytes(good));
    }

    @Test
    @Order(4)
    void job4ViewRevisionCertificatesAndEmbeddedCrls() throws Exception {
        select(0);
        byte[] revision = shown("temp.pdf", click("jButtonViewRevision"));
        byte[] all = Files.readAllBytes(good);
        // Sign_1's revision must be a strict prefix of the whole file, because Sign_2 was appended
        // after it.
        assertTrue(revision.length < all.length && Arrays.equals(revision, Arrays.copyOf(all, revision.length)));
        assertArrayEquals(alice.getEncoded(), shown("cert.cer", click("jButtonTabSummaryViewCert")));
        byte[] tsa = shown("cert.cer", click("jButtonViewCertTimestamp"));
        assertEquals("CN=Test TSA", ((X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.ByteArrayInputStream(tsa))).getSubjectX500Principal().getName());
        assertArrayEquals(alice.getEncoded(), shown("cert.cer", click("jButtonViewSelectedCert")));
        assertNull(crl(shown("crl.crl", click("jButtonViewBaseSignCRL"))).getExtensionValue("2.5.29.27"));
        assertNotNull(crl(shown("crl.crl", click("jButtonViewBaseDeltaCRL"))).getExtensionValue("2.5.29.27"));
    }

    @Test
    @Order(5)
    void job5CheckSelectedCertificateAgainstCurrentCrls() throws Exception {
        select(0);
        // Fetches the CA's current lists for the selected certificate, separately from the lists
        // embedded at signing time.
        assertEquals("", click("jButtonVerifyOnCRL"));
        assertTrue(text("jTextAreaCurrCRL").startsWith("The certificate is not revoked."), text("jTextAreaCurrCRL"));
        assertEquals("Test CA", text("jTextFieldCurrCRLIssuer"));
        assertNull(crl(shown("crl.crl", click("jButtonViewBaseCurrCRL"))).getExtensionValue("2.5.29.27"));
        assertNotNull(crl(shown("crl.crl", click("jButtonViewDeltaCurrCRL"))).getExtensionValue("2.5.29.27"));
    }

    @Test
    @Order(6)
    void job6SecurityAndStoreConfiguration() throws Exception {
        String tsa = kit.url("/tsa");
        // After the dialog is saved, the config must hold tsa.default 1 and tsa.1 set to the Pki's
        // TSA URL.
        assertEquals("", click("secureMenuItem", onEdt(w -> {
            find(w, JRadioButton.class, "jRadioButton2").doClick();
            find(w, JTextField.class, "jTextFieldTsa1").setText(tsa);
            find(w, JButton.class, "jButtonSave").doClick();
        })));
        Properties cfg = cfg();
        assertEquals("1", cfg.getProperty("tsa.default"));
        assertEquals(tsa, cfg.getProperty("tsa.1"));
        assertTrue(SecurityDialog.certSignNames.length > 0, "personal certificates through CertTool");
        // The saved signing subject DN must match the name at the view's current certSignIndex.
        assertEquals(SecurityDialog.certSignNames[PDFSignerView.certSignIndex], cfg.getProperty("cert.sign.SubjectDN"));
        // A one-element array lets the lambda hand out the dialog; disposing it lets the click
        // finish.
        Window[] store = new Window[1];
        assertEquals("", click("storeMenuItem", w -> {
            store[0] = w;
            w.dispose();
        }));
        assertEquals("com.ixvolix.api.tools.cert.StoreConfigBox", store[0].getClass().getName());
    }

    @Test
    @Order(7)
    void job8SignRefusedWithoutWindowsCryptoApi() throws Exception {
        // The button is enabled, but signing is refused with a message, and no signed copy may
        // appear beside good.pdf.
        String msg = click("jButtonSign");
        assertTrue(msg.startsWith("The document could not be signed."), msg);
        assertFalse(Files.exists(Path.of(good + ".sign.pdf")));
    }

    @Test
    @Order(8)
    void documentChangedAfterSigningShowsAsChanged() throws Exception {
        // The appended drawing comes after Sign_1, so the view reports the document as changed
        // after signing.
        assertEquals("", open(changed));
        assertTrue(text("jLabelVerify").contains("The document has been changed after signing."), text("jLabelVerify"));
        select(0);
        assertEquals("The revision signed has been changed.", text("jLabelDocRevIsOK"));
    }

    @Test
    @Order(9)
    void revokedSignerShowsAsRevoked() throws Exception {
        assertEquals("", open(revoked));
        // Bob's certificate was issued revoked, so both the embedded check and the current CRLs
        // report it as revoked.
        assertEquals("iconTreeBad", row(0).getIconName());
        assertEquals(API.getString("cert.isRevoked"), text("jTextAreaSelectedCert"));
        click("jButtonVerifyOnCRL");
        assertTrue(text("jTextAreaCurrCRL").startsWith("The certificate is revoked since"), text("jTextAreaCurrCRL"));
    }

    @Test
    @Order(10)
    void unsignedDocumentShowsNotSigned() throws Exception {
        assertEquals("", open(unsigned));
        // With no signatures, the count is 0 and the signature area shows the not-signed text.
        assertEquals("0", text("jTextSignNumbers"));
        assertEquals(API.getString("sign.notSigned"), text("jTextAreaSignOK"));
    }

    @Test
    @Order(11)
    void job7LanguageLicenceAboutAndExit() throws Exception {
        assertEquals("", click("langMenuItem", onEdt(w -> {
            // Index 2 of the language combo gives Ukrainian, as the checks after it show; the
            // window is rebuilt and the choice is saved.
            find(w, JComboBox.class, "jComboBoxLanguage").setSelectedIndex(2);
            find(w, JButton.class, "jButtonOK").doClick();
        })));
        assertEquals(new Locale("uk", "UA"), view.getLocale());
        assertNotNull(find(view.getRootPane(), JTree.class, null), "window rebuilt");
        assertEquals("uk", cfg().getProperty("language"));
        assertEquals("true", cfg().getProperty("license.accept"));

        LicenseViewBox[] licence = new LicenseViewBox[1];
        // The licence box is only hidden, not disposed, so its approved state can still be read
        // afterwards.
        click("lcensejMenuItem", w -> {
            licence[0] = (LicenseViewBox) w;
            w.setVisible(false);
        });
        assertTrue(licence[0].isApproved() && licence[0].getCheckBox().isSelected());
        String[] about = new String[1];
        click("aboutMenuItem", w -> {
            about[0] = find(w, JLabel.class, "appTitleLabel").getText();
            w.dispose();
        });
        assertEquals("PDF Signer", about[0]);

        // exitStatus returns the status the exit item ends with, which must be 0; afterwards the
        // view is gone and its window state is saved under user.home.
        assertEquals(0, exitStatus(() -> click("exitMenuItem")));
        assertFalse(view.isDisplayable());
        assertTrue(Files.exists(dir.resolve(".AMB/PDFSigner/mainPanel.WindowState.xml")));
    }
}
