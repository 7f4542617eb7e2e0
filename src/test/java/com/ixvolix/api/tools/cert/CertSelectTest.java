/*
 * Runs the certificate picker as a user would. Refreshing it asks once for the user PKCS12
 * password, then the alice row is picked, viewed and confirmed. Data signed with the selected key
 * must verify with alice's public key. The stores come from CertTestSupport, whose static set-up
 * runs on first use of HOME.
 */
package com.ixvolix.api.tools.cert;

import static com.ixvolix.api.tools.cert.CertTestSupport.*;
import static com.ixvolix.testsupport.Ui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.security.Signature;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class CertSelectTest {

    @Test
    void picksACertificateAfterThePasswordPromptAndSignsWithItsKey() throws Exception {
        assertTrue(HOME.isDirectory()); // the stores exist before the program starts
        CertSelect[] dialog = new CertSelect[1];
        onEdt(() -> dialog[0] = new CertSelect(new JFrame(), true));
        CertSelect select = dialog[0];
        // Refresh and the modal setVisible run later on the event thread, leaving the test thread
        // free to answer the password prompt and the dialog.
        SwingUtilities.invokeLater(() -> {
            try {
                select.actionRefresh(); // the user PKCS12 store asks for its password once
                select.setVisible(true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        login("secret");
        window(CertSelect.class);
        JTable table = find(select, JTable.class, "tablePersonal");
        int row = -1;
        for (int r = 0; r < table.getRowCount(); r++) {
            // Column 3 holds the alias; the last match is kept, and -1 stays if none.
            row = "alice".equals(table.getValueAt(r, 3)) ? r : row;
        }
        int aliceRow = row;
        onEdt(() -> table.setRowSelectionInterval(aliceRow, aliceRow));

        click(select, "jButtonView");
        CertViewDialog view = window(CertViewDialog.class);
        assertFalse(find(view, javax.swing.JButton.class, "jButtonVerify").isVisible());
        close(view, "buttonOK");

        close(select, "jButtonSelect");
        assertEquals(ALICE, select.getSelectedCertificate());
        assertTrue(select.isSelectedPrivKey());
        assertEquals("User-Level PKCS12", select.getSelectedStoreName());
        // Checking this signature with ALICE's public key proves the picker supplied the matching
        // private key.
        Signature signature = select.initSignature("SHA256withRSA", ALICE);
        signature.update("data".getBytes());
        byte[] signed = signature.sign();
        Signature check = Signature.getInstance("SHA256withRSA");
        check.initVerify(ALICE);
        check.update("data".getBytes());
        assertTrue(check.verify(signed));
    }
}
