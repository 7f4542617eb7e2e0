/*
 * Drives the certificate manager window through a user's jobs, in a fixed order, against key
 * stores prepared under HOME before the class starts. One window is opened in the setup, and the
 * static frame field is shared by every test. Later tests rely on what earlier ones left behind:
 * the imported Carol entry is deleted in test 4, dave is moved to the other-users tab before test
 * 6 verifies him, and the token entry added in test 7 is deleted in test 8. Test 9 closes the
 * window, so test 10 builds a new tool and looks up the frame again. Helper methods read table
 * columns by tab index, select rows on the event thread, and run the view-and-verify dialog
 * sequence.
 */
package com.ixvolix.api.tools.cert;

import static com.ixvolix.api.tools.cert.CertTestSupport.*;
import static com.ixvolix.testsupport.Ui.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ixvolix.api.state.State;
import com.ixvolix.api.state.WindowState;
import com.ixvolix.security.pcsc.PCSC;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The certificate manager's jobs, run in order on one window started as a user starts it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CertToolTest {

    /**
     * Table component names in tab order, so a tab index picks both the tab to select and the
     * table to read.
     */
    static final String[] TABLES = {"tablePersonal", "tableOtherUsers", "tableSubCA", "tableRootCA"};
    /**
     * Set once in the setup and replaced in the last test after the first window has been closed;
     * every helper reads it.
     */
    static CertDialog frame;

    @BeforeAll
    static void start() throws Exception {
        assertTrue(HOME.isDirectory()); // the stores exist before the program starts
        // The constructor runs on the event thread, so this thread stays free to answer the
        // password prompt the window raises while loading.
        SwingUtilities.invokeLater(() -> new CertTool(true));
        login("secret"); // the user PKCS12 store asks for its password at the first refresh
        // Only found after the login, because the store refresh waits on that prompt.
        frame = window(CertDialog.class);
    }

    /**
     * Copies one column of the tab's table as strings, from row 0 down; column 3 holds the entry
     * name and column 4 its store.
     */
    static List<String> column(int tab, int column) {
        JTable t = find(frame, JTable.class, TABLES[tab]);
        List<String> values = new ArrayList<>();
        for (int r = 0; r < t.getRowCount(); r++) {
            values.add((String) t.getValueAt(r, column));
        }
        return values;
    }

    /**
     * Uses the row of the first match in the name column; if the name is absent, the assertion
     * fails and lists the names the tab does hold.
     */
    static String storeOf(int tab, String name) {
        int row = column(tab, 3).indexOf(name);
        assertTrue(row >= 0, name + " not in " + column(tab, 3));
        return column(tab, 4).get(row);
    }

    /**
     * Switches the tab and selects the row in one event-thread task, so the row index is looked up
     * against the table as it stands when the selection is made.
     */
    static void select(int tab, String name) throws Exception {
        JTable t = find(frame, JTable.class, TABLES[tab]);
        onEdt(() -> {
            find(frame, JTabbedPane.class, null).setSelectedIndex(tab);
            int row = column(tab, 3).indexOf(name);
            t.setRowSelectionInterval(row, row);
        });
    }

    /**
     * Opens the viewer for the selected entry, presses Verify, and returns the message of the OK
     * dialog that follows; the viewer is closed before returning, so the main window is ready for
     * the next call.
     */
    static String verify(String name, int tab) throws Exception {
        select(tab, name);
        click(frame, "buttonView");
        CertViewDialog view = window(CertViewDialog.class);
        click(view, "jButtonVerify");
        String message = answer(JOptionPane.OK_OPTION);
        close(view, "buttonOK");
        return message;
    }

    @Test
    @Order(1)
    void listsTheStoresOnTheTabsAndRefreshReloads() throws Exception {
        assertTrue(column(0, 3).containsAll(List.of("ca", "dave", "alice", "alice-1")), column(0, 3) + "");
        assertEquals("User-Level PKCS12", storeOf(0, "alice"));
        assertEquals("User-Level JKS", storeOf(0, "dave"));
        assertTrue(column(1, 3).containsAll(List.of("bob", "mallory")));
        // The root tab lists at least one row here; the store-settings test later expects that
        // first row's name to be null once the system store is turned off.
        assertNotNull(column(3, 3).get(0)); // the JDK's trusted certificates, read only
        select(0, "alice");
        assertEquals("Digital signature\nKey encipherment", find(frame, JTextArea.class, "detailText").getText());

        // Writes erin into the other-users store file behind the program's back; only Refresh
        // makes her appear, and the verification test relies on her being there.
        store(new File(HOME, ".java/deployment/security/trusted.certs"), "JKS", "", "erin", null, ERIN);
        click(frame, "buttonRefresh");
        await(() -> column(1, 3).contains("erin"));
    }

    @Test
    @Order(2)
    void importsAPfxIntoTheUserPkcs12AndACertificateIntoTheClientJks() throws Exception {
        File pfx = new File(HOME, "carol.pfx");
        // The pfx holds carol's key, her certificate and the CA certificate as the chain, under
        // the password the next login answers.
        store(pfx, "PKCS12", "pfxpw", "carol", CAROL_KEYS.getPrivate(), CAROL, CA_CERT);
        click(frame, "buttonImport");
        Import_1 wizard = window(Import_1.class);
        type(wizard, "jTextFieldFileName", pfx.getPath());
        click(wizard, "jButtonNext");
        // The program asks for the pfx file's password before it shows the friendly-name dialog.
        login("pfxpw");
        FriendlyNameDialog name = window(FriendlyNameDialog.class);
        // The suggested friendly name is the alias stored in the pfx; the test renames it to
        // Carol, and later tests select it by that name.
        assertEquals("carol", find(name, JTextComponent.class, "jTextField1").getText());
        type(name, "jTextField1", "Carol");
        close(name, "jButton1");
        close(window(EndingDialog.class), "jButtonOK");
        assertTrue(answer(JOptionPane.OK_OPTION).contains(pfx.getPath()));
        // a key entry lands in the user PKCS12 store, on the personal tab, with its key
        assertEquals("User-Level PKCS12", storeOf(0, "Carol"));
        // The static list runs parallel to the personal tab's rows, so the row index of Carol
        // tells whether her entry carries a private key.
        assertTrue(CertDialog.listPrivPersonal.get(column(0, 3).indexOf("Carol")));

        File cer = new File(HOME, "ca.cer");
        Files.write(cer.toPath(), CA_CERT.getEncoded());
        click(frame, "buttonImport");
        type(wizard = window(Import_1.class), "jTextFieldFileName", cer.getPath());
        JComboBox<?> stores = find(wizard, JComboBox.class, "jComboBoxStores");
        // The store choice decides which tab the imported certificate lands on, here other users
        // rather than personal.
        onEdt(() -> stores.setSelectedItem("User-Client JKS"));
        click(wizard, "jButtonNext");
        close(window(FriendlyNameDialog.class), "jButton1"); // keeps the subject's name
        close(window(EndingDialog.class), "jButtonOK");
        answer(JOptionPane.OK_OPTION);
        // a certificate in the client JKS store is listed under other users (JKS aliases are lower case)
        assertEquals("User-Client JKS", storeOf(1, "test ca"));
    }

    @Test
    @Order(3)
    void exportsWithKeyToAPfxAndCertificatesToACerFileAndAJksStore() throws Exception {
        select(0, "alice");
        click(frame, "buttonExport");
        Export_1 step1 = window(Export_1.class);
        // Choosing to export the key sends the wizard through Export_2 and the password dialog;
        // without it, Export_1 leads straight to Export_3.
        click(step1, "jRadioButtonYes");
        click(step1, "jButtonNext");
        click(window(Export_2.class), "jButtonNext");
        PasswDialog passw = window(PasswDialog.class);
        type(passw, "jPasswordField", "out");
        type(passw, "jPasswordFieldConfirm", "out");
        click(passw, "jButtonOK");
        File pfx = new File(HOME, "alice.pfx");
        PfxDialog file = window(PfxDialog.class);
        type(file, "jTextFieldFileName", pfx.getPath());
        close(file, "jButtonNext");
        close(window(EndingDialog.class), "jButtonOK");
        answer(JOptionPane.OK_OPTION);
        // Reopens the written file with the export password, proving both the certificate and the
        // key were saved under it.
        KeyStore out = load(pfx, "PKCS12", "out");
        assertEquals(ALICE, out.getCertificate("alice"));
        assertNotNull(out.getKey("alice", "out".toCharArray()));

        select(1, "bob");
        click(frame, "buttonExport");
        click(window(Export_1.class), "jButtonNext");
        click(window(Export_3.class), "jButtonNext");
        File cer = new File(HOME, "bob.cer");
        CerDialog cerDialog = window(CerDialog.class);
        type(cerDialog, "jTextFieldFileName", cer.getPath());
        close(cerDialog, "jButtonNext");
        close(window(EndingDialog.class), "jButtonOK");
        answer(JOptionPane.OK_OPTION);
        // The .cer file holds bob's certificate alone, and it parses back equal to the original.
        assertEquals(BOB, CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream(cer)));

        // dave moves from the user JKS store (personal) to the client JKS store, deleting the source
        select(0, "dave");
        click(frame, "buttonExport");
        click(window(Export_1.class), "jButtonNext");
        Export_3 step3 = window(Export_3.class);
        JComboBox<?> stores = find(step3, JComboBox.class, "jComboBoxStores");
        onEdt(() -> stores.setSelectedItem("User-Client JKS"));
        // With this box ticked, the entry is removed from its source store after it has been
        // copied.
        click(step3, "jCheckBoxDelete");
        click(step3, "jButtonNext");
        close(window(EndingDialog.class), "jButtonOK");
        // Two OK dialogs follow in order: the first reports the deletion, the second is
        // acknowledged without checking its text.
        assertTrue(answer(JOptionPane.OK_OPTION).contains("deleted"));
        answer(JOptionPane.OK_OPTION);
        assertFalse(column(0, 3).contains("dave"));
        assertEquals("User-Client JKS", storeOf(1, "dave"));
    }

    @Test
    @Order(4)
    void deletesACertificateFromItsStore() throws Exception {
        select(0, "Carol");
        click(frame, "buttonDelete");
        // The confirmation names the entry; YES goes ahead with the deletion.
        assertTrue(answer(JOptionPane.YES_OPTION).contains("Carol"));
        assertTrue(answer(JOptionPane.OK_OPTION).contains("deleted"));
        assertFalse(column(0, 3).contains("Carol"));
        // Reopens the user PKCS12 file with the password given at start, so the deletion is
        // checked on disk and not only in the table.
        assertFalse(load(new File(HOME, ".AMB/store/usercerts.p12"), "PKCS12", "secret").containsAlias("Carol"));
    }

    @Test
    @Order(5)
    void viewsACertificateWithItsDetailsUserNoticeAndVerification() throws Exception {
        select(0, "alice");
        click(frame, "buttonView");
        CertViewDialog view = window(CertViewDialog.class);
        assertTrue(find(view, JTextComponent.class, "jTextFieldSubject").getText().contains("Alice"));
        JTable details = find(view, JTable.class, "jTableStructure");
        // Keeps the last row whose first cell is the CRL heading, or -1 if there is none.
        int row = -1;
        for (int r = 0; r < details.getRowCount(); r++) {
            row = "CRL distribution points".equals(details.getValueAt(r, 0)) ? r : row;
        }
        // Copied into a final local, since the lambda cannot capture the loop variable.
        int crlRow = row;
        onEdt(() -> details.setRowSelectionInterval(crlRow, crlRow));
        // The details pane shows the distribution point, a URL on the local host.
        assertTrue(find(view, JTextComponent.class, "jTextPaneDetail").getText().contains("http://127.0.0.1:"));

        click(view, "buttonUserNotice");
        QualifierStatementView notice = window(QualifierStatementView.class);
        assertTrue(find(notice, JTextComponent.class, "jTextPane1").getText().contains("Test notice"));
        close(notice, "buttonClose");

        click(view, "jButtonVerify");
        String result = answer(JOptionPane.OK_OPTION);
        // alice passes both the signature check and the CRL check.
        assertTrue(result.contains("Signature: OK") && result.contains("CRL: OK"), result);
        close(view, "buttonOK");
    }

    @Test
    @Order(6)
    void verificationFailsOnARevokedCertificateAndOnAWrongIssuerSignature() throws Exception {
        // bob is listed as revoked with reason code 1, while his signature still checks out.
        String revoked = verify("bob", 1);
        assertTrue(revoked.contains("CRL: Error") && revoked.contains("ReasonCode: 1"), revoked);
        assertTrue(revoked.contains("Signature: OK"), revoked);
        // dave was moved to the other-users tab in test 3, so he is looked up there.
        String unspecified = verify("dave", 1);
        assertTrue(unspecified.contains("CRL: Error") && unspecified.contains("ReasonCode: 0"), unspecified);
        // erin's revocation entry gives no reason code, so the message carries none.
        String noReason = verify("erin", 1);
        assertTrue(noReason.contains("CRL: Error") && !noReason.contains("ReasonCode"), noReason);
        // mallory fails on the signature, as the test name says, rather than on the CRL.
        String forged = verify("mallory", 1);
        assertTrue(forged.contains("Signature: Error"), forged);
    }

    @Test
    @Order(7)
    void storeSettingsAreSavedAndAppliedOnRefresh() throws Exception {
        // Puts a token with PIN 1234 in the reader and writes carol's certificate to it, so the
        // token store has an entry once the settings enable it.
        PCSC.insertToken("1234".toCharArray()); // a token holding carol's certificate
        PCSC token = PCSC.getInstance("libpkcs11.so", "Reader", false, false);
        token.load("1234".toCharArray());
        token.writeToCard(CAROL, "carol");
        click(frame, "store");
        StoreConfigBox box = window(StoreConfigBox.class);
        // Together with the checks on the saved file, this click leaves the system-level JKS store
        // disabled and the user-level JKS store enabled.
        click(box, "jCheckBoxSLJKS");
        onEdt(() -> {
            // Ticks the first smart card row and the first terminal row, so the token from above
            // is read on refresh.
            find(box, JTable.class, "jTableSCards").setValueAt(true, 0, 0);
            find(box, JTable.class, "jTableTerminals").setValueAt(true, 0, 0);
        });
        close(box, "jButtonOK");
        close(window(LoginDialog.class), "jButtonCancel"); // no PIN: the token is read without it
        // Polls because the refresh runs after the dialogs close; an empty root tab still has a
        // first row, whose name is null.
        await(() -> column(3, 3).get(0) == null); // no system store: the root tab is empty
        assertEquals("Token (Reader)", storeOf(0, "carol"));
        // The settings are written to this file under HOME, not just applied to the window.
        String cfg = Files.readString(new File(HOME, ".AMB/CertTool/certtool.cfg").toPath());
        assertTrue(cfg.contains("systemlevel.jks.enable=false") && cfg.contains("userlevel.jks.enable=true"));
    }

    @Test
    @Order(8)
    void deletesFromASmartCardAfterAskingItsPin() throws Exception {
        select(0, "carol");
        click(frame, "buttonDelete");
        answer(JOptionPane.YES_OPTION);
        // The second question says the token's password is unknown; answering YES brings up the
        // PIN prompt that the next login answers.
        assertTrue(answer(JOptionPane.YES_OPTION).contains("password of the store is not known"));
        login("1234");
        assertTrue(answer(JOptionPane.OK_OPTION).contains("deleted"));
        assertFalse(column(0, 3).contains("carol"));
    }

    @Test
    @Order(9)
    void aboutBoxAndExitSavingTheWindowState() throws Exception {
        click(frame, "about");
        close(window(AboutBox.class), "jButtonClose");

        // Bounds differ from the window's own, so a match after restore shows they were saved.
        Rectangle bounds = new Rectangle(30, 40, 700, 500);
        onEdt(() -> frame.setBounds(bounds));
        click(frame, "exit");
        // Exit disposes the window; the state is read only after that, once it has been saved.
        await(() -> !frame.isDisplayable());
        // Restored under the application and vendor ids CertTool and AMB, with the key
        // WindowState.
        WindowState state = (WindowState) new State(frame, "CertTool", "AMB").restore("WindowState");
        assertEquals(bounds, state.getBounds());
    }

    @Test
    @Order(10)
    void publicApiListsCertificatesAndTakesStorePasswords() throws Exception {
        // A one-element array lets the event-thread lambda hand back the tool it builds.
        CertTool[] tool = new CertTool[1];
        onEdt(() -> tool[0] = new CertTool());
        CertTool t = tool[0];
        assertTrue(t.getCertificates(CertTool.CertType.PERSONAL).contains(ALICE));
        assertTrue(t.isPrivateKey(ALICE));
        assertFalse(t.isPrivateKey(CA_CERT));
        assertTrue(t.getAliases(CertTool.CertType.PERSONAL).contains("alice"));
        assertEquals(ALICE, t.getCertificate(CertTool.CertType.PERSONAL, "alice"));
        assertTrue(t.getActiveStores().contains("User-Level PKCS12"));

        // the password prompt path: an unknown password is asked, a cancelled prompt skips the store
        HashMap<String, String> passwords = new HashMap<>();
        // The user PKCS12 store has no password in this map, so it is the store that prompts.
        passwords.put("User-Level JKS", "");
        passwords.put("Reader", "1234");
        // Run on the event thread, apart from this test thread, which must stay free to find the
        // prompt and cancel it.
        SwingUtilities.invokeLater(() -> {
            try {
                t.setStoresPassword(passwords);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        LoginDialog login = window(LoginDialog.class);
        close(login, "jButtonCancel");
        // With the prompt cancelled, the PKCS12 store is skipped, so alice is no longer among the
        // personal certificates.
        await(() -> !t.getCertificates(CertTool.CertType.PERSONAL).contains(ALICE));
        // A wrong PKCS12 password leaves alice out, and the right one brings her back.
        onEdt(() -> {
            try {
                t.setPKCS12Password("wrong");
                assertFalse(t.getCertificates(CertTool.CertType.PERSONAL).contains(ALICE));
                t.setPKCS12Password("secret");
                assertTrue(t.getCertificates(CertTool.CertType.PERSONAL).contains(ALICE));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        // a caller's select() shows the window and returns what the user chose when it closes
        CompletableFuture<X509Certificate> chosen = CompletableFuture.supplyAsync(() -> {
            try {
                return t.select();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // The frame closed in test 9 is gone, so the window opened by select() is found again.
        frame = window(CertDialog.class);
        select(0, "alice");
        click(frame, "exit");
        // Exit closes the window, and select() returns the certificate on the row that was
        // selected; the wait is capped at 30 seconds.
        assertEquals(ALICE, chosen.get(30, TimeUnit.SECONDS));
    }
}
