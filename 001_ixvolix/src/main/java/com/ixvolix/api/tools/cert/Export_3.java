/*
 * Copies the certificate chosen earlier in a wizard (CertDialog.certSelected) into a destination
 * picked from a combo box: a .cer file, a JKS file, a fixed per-user PKCS12 file, an FToken device
 * driven through native calls on CertDialog.dll, or a PC/SC card or token. The constructor builds
 * the destination list from CertDialog.activeStoreNames. The combo listener resolves the PIN for
 * the chosen store from CertDialog.listPw, asking for it when it is missing. actionNext shows a
 * summary dialog and then writes the certificate. Results go back through CertDialog.isExportOK
 * and the parent dialog, which setParent must supply before actionPrev or actionNext runs.
 */
package com.ixvolix.api.tools.cert;

import com.ixvolix.asn1.util.JCA;
import com.ixvolix.asn1.x509.X509Utils;
import com.ixvolix.security.pcsc.P11DSTU4145PublicKey;
import com.ixvolix.security.pcsc.P11GOST34310PublicKey;
import com.ixvolix.security.pcsc.P11TokenRSAPublicKey;
import com.ixvolix.security.pcsc.PCSC;
import com.ixvolix.util.ByteUtils;
import com.ixvolix.util.Dump;
import com.ixvolix.util.Hex;
import com.ixvolix.util.JKS;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ActionMap;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;

/**
 * Export to certificate store or file
 */

public class Export_3 extends JDialog {

    private static final long serialVersionUID = -7255154465213829322L;
    /**
     * Picks the directory layout for the per-user PKCS12 file in actionNext; the JKS branch
     * repeats the same test in a local variable of the same name.
     */
    boolean isWindows = System.getProperty("os.name").startsWith("Windows");
    /**
     * Previous wizard page. actionPrev shows it again and a completed actionNext casts it to
     * Export_1, so it must be set through setParent before either runs.
     */
    private JDialog parent = null;

    /**
     * Same bundle that initComponents loads; every error, prompt and summary text in this class
     * comes from it.
     */
    private final transient ResourceBundle resources = ResourceBundle.getBundle("com/ixvolix/api/tools/cert/resources/Export"); // NOI18N
    /**
     * Shared by all instances because it is static; each constructor points its parent at the
     * newest Export_3. In the JKS branch it is expected to leave the new store password in
     * CertDialog.listPw under the store's display name.
     */
    private static final PasswDialog passwDialog = new PasswDialog(new JFrame(), true);
    /**
     * Copied from the hidden chain check box in actionNext and read through the static isCertPath,
     * so the value outlives this dialog.
     */
    private static boolean bCertPath = false;
    /**
     * Copied from the delete check box in actionNext and read through the static
     * isDeleteCertificate after this dialog is gone.
     */
    private static boolean bDeleteCertificate = false;
    /**
     * Answer on dialog "Do you want destroy certificate after export
     * (Yes,No)."
     */
    protected static boolean deleteAfterExport = false;
    /**
     * Both the combo label for the file destination and the marker value: when selectedStore
     * equals it, actionNext writes a .cer file instead of a store.
     */
    private static final String sCER = "*.cer";
    /**
     * Placeholder list with only the file entry; the constructor replaces it with the filtered
     * store names.
     */
    private String[] storeItems = {sCER};
    /**
     * Store key (the text inside parentheses, or the whole name) whose PIN is known. It falls back
     * to sCER when no PIN is obtained, and the PC/SC branch passes it to PCSC.getInstance.
     */
    private String selectedTerminal = sCER;
    /**
     * Display text of the chosen destination. actionNext picks its branch from substrings of this
     * value ("JKS", "PKCS12", "FToken", "(").
     */
    private String selectedStore = sCER;
    /**
     * Installed by initComponents, then replaced by the constructor once the real store list is
     * known.
     */
    private DefaultComboBoxModel comboBoxModel = new DefaultComboBoxModel(storeItems);

    /**
     * Base for the JKS paths of the user-level stores and for the PKCS12 file path.
     */
    private static final String userHome = System.getProperty("user.home");
    /**
     * Base for the path of the system-level JKS store (the runtime's cacerts file).
     */
    private static final String javaHome = System.getProperty("java.home");
    /**
     * Modal file chooser for the .cer destination; actionNext reads its result through the static
     * CerDialog.getFileName.
     */
    private CerDialog cerDialog = null;

    /**
     * Creates new form Export
     */
    public Export_3(Frame parent, boolean modal) {
        super(parent, modal);
        // Must run before the combo is touched below, because it creates jComboBoxStores and
        // registers its listener.
        initComponents();
        this.setLocationRelativeTo(null);
        this.repaint();
        // passwDialog
        passwDialog.setParent(this);
        passwDialog.setLocationRelativeTo(null);
        //--------------------------------------------------------------------------
        // ***** Set new model for combobox jComboBoxStores *****
        Vector v = CertDialog.activeStoreNames;
        // The file entry is always first, so index 0 (selected below) is the .cer destination.
        Vector newV = new Vector();
        newV.add(sCER);
        if (v != null && v.size() > 0) {
            if (!v.contains("User-Level JKS")) {
                v.add("User-Level JKS");
            }
            if (!v.contains("User-Client JKS")) {
                v.add("User-Client JKS");
            }
            int size = v.size();
            String selektedStore = CertDialog.selectedStoreName;
            // With no source store name only the file entry is offered. Otherwise every name
            // except the source store and any name containing "PKCS12" is copied. Example: v = [A,
            // "PKCS12 x", C] with A selected becomes [A, "PKCS12 x", C, User-Level JKS,
            // User-Client JKS], and newV is [*.cer, C, User-Level JKS, User-Client JKS].
            if (selektedStore != null && !selektedStore.equals("")) {
                for (int i = 0; i < size; i++) {
                    String s = (String) v.get(i);
                    if (!s.equals(selektedStore) && s.indexOf("PKCS12") == -1) {
                        newV.add(s);
                    }
                }
            }
        }
        // CerDialog
        cerDialog = new CerDialog(new JFrame(), true);
        // Lets the file dialog return to this page; it is centred like the password dialog.
        cerDialog.setParent(this);
        cerDialog.setLocationRelativeTo(null);

        // setModel
        // For a certificate whose issuer differs from its subject, "System-Level JKS" is dropped.
        // When issuer equals subject, both user JKS names are dropped. The array is cut to the
        // entries kept, since a name to drop may be absent from newV (an inactive store, or the
        // source store itself).
        boolean isPersonal = CertDialog.certSelected.getIssuerDN().equals(CertDialog.certSelected.getSubjectDN());
        storeItems = new String[newV.size()];
        int l = 0;
        for (int k = 0; k < newV.size(); k++) {
            if (((String) newV.get(k)).equals("System-Level JKS") && !isPersonal) {
                continue;
            }
            if (((String) newV.get(k)).equals("User-Level JKS") && isPersonal) {
                continue;
            }
            if (((String) newV.get(k)).equals("User-Client JKS") && isPersonal) {
                continue;
            }
            storeItems[l] = (String) newV.get(k);
            l++;
        }
        // Example: newV = [*.cer, System-Level JKS, User-Level JKS, User-Client JKS] for a
        // certificate whose issuer differs from its subject keeps three names, so l = 3 and the
        // array becomes [*.cer, User-Level JKS, User-Client JKS]. Without the cut, the unused
        // trailing slots would show up as null entries in the combo.
        storeItems = java.util.Arrays.copyOf(storeItems, l);
        comboBoxModel = new DefaultComboBoxModel(storeItems);
        jComboBoxStores.setModel(comboBoxModel);
        // Starts every visit on the file destination, with no PIN needed.
        jComboBoxStores.setSelectedIndex(0);
        jComboBoxStores.repaint();
    }

    protected void setParent(JDialog parent) {
        this.parent = parent;
    } // end of setParent()

    /**
     * initComponents
     */
    private void initComponents() {

        // Widgets that are not fields exist only inside the layout; the three fields at the end of
        // the class are the only ones read later.
        JButton jButtonPrev = new JButton();
        JButton jButtonNext = new JButton();
        JButton jButton3 = new JButton();
        JSeparator jSeparator1 = new JSeparator();
        JLabel jLabel1 = new JLabel();
        JLabel jLabel2 = new JLabel();
        JSeparator jSeparator2 = new JSeparator();
        JLabel jLabel3 = new JLabel();
        jComboBoxStores = new JComboBox();
        JLabel jLabel4 = new JLabel();
        JSeparator jSeparator3 = new JSeparator();
        jCheckBoxPath = new JCheckBox();
        // The certificate chain option is never shown and nothing in this class selects it, so
        // actionNext records false for it and the summary reports its answer from this unchecked
        // box.
        jCheckBoxPath.setVisible(false);
        jCheckBoxDelete = new JCheckBox();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        ResourceBundle bundle = ResourceBundle.getBundle("com/ixvolix/api/tools/cert/resources/Export"); // NOI18N
        setTitle(bundle.getString("export.title"));
        setLocationByPlatform(true);
        // Forces modality whatever modal value the constructor received.
        setModal(true);
        // Binds buttons by name to the @Action methods closeWindow, actionPrev and actionNext.
        // Renaming those methods silently leaves the buttons without actions.
        ActionMap actionMap = Application.getInstance().getContext().getActionMap(Export_3.class, this);
        jButtonPrev.setAction(actionMap.get("actionPrev")); // NOI18N
        // Setting the text after the action replaces the action's own text with the localized
        // label.
        jButtonPrev.setText(bundle.getString("button.prev")); // NOI18N
        jButtonPrev.setName("jButtonPrev"); // NOI18N
        jButtonPrev.setMinimumSize(new Dimension(100, 23));
        jButtonNext.setAction(actionMap.get("actionNext")); // NOI18N
        jButtonNext.setText(bundle.getString("button.next")); // NOI18N
        jButtonNext.setName("jButtonNext"); // NOI18N
        jButton3.setAction(actionMap.get("closeWindow")); // NOI18N
        jButton3.setText(bundle.getString("button.cancel")); // NOI18N
        jButton3.setName("jButton3"); // NOI18N
        jSeparator1.setName("jSeparator1"); // NOI18N
        jLabel1.setFont(new Font("Tahoma", 1, 11));
        jLabel1.setText(bundle.getString("export.CertOnly")); // NOI18N
        jLabel1.setFocusable(false);
        jLabel1.setName("jLabel1"); // NOI18N
        jLabel2.setText(bundle.getString("export.CertStores")); // NOI18N
        jLabel2.setFocusable(false);
        jLabel2.setName("jLabel2"); // NOI18N
        jSeparator2.setName("jSeparator2"); // NOI18N
        jLabel3.setFont(new Font("Tahoma", 1, 11));
        jLabel3.setText(bundle.getString("export.selectStore")); // NOI18N
        jLabel3.setName("jLabel3"); // NOI18N
        // At this point the model holds only the file entry; the constructor swaps in the full
        // list afterwards.
        jComboBoxStores.setModel(comboBoxModel);
        jComboBoxStores.setName("jComboBoxStores"); // NOI18N
        // Every selection change, including the constructor's setModel and setSelectedIndex calls,
        // is routed to jComboBoxStoresActionPerformed, which looks up or asks for the PIN.
        jComboBoxStores.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                jComboBoxStoresActionPerformed(evt);
            }
        });
        jLabel4.setText(bundle.getString("cer.label")); // NOI18N
        jLabel4.setFocusable(false);
        jLabel4.setName("jLabel4"); // NOI18N
        jSeparator3.setName("jSeparator3"); // NOI18N
        jCheckBoxPath.setText(bundle.getString("pfx.certPath")); // NOI18N
        jCheckBoxPath.setToolTipText(bundle.getString("pfx.certPath")); // NOI18N
        jCheckBoxPath.setName("jCheckBoxPath"); // NOI18N
        jCheckBoxDelete.setText(bundle.getString("cer.delete")); // NOI18N
        jCheckBoxDelete.setToolTipText(bundle.getString("cer.delete")); // NOI18N
        jCheckBoxDelete.setName("jCheckBoxDelete"); // NOI18N
        // Generated GroupLayout: a vertical stack of labels, separators, the combo and the check
        // boxes, with the three buttons on one baseline row at the bottom right.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addComponent(jButtonPrev).addGap(18, 18, 18).addComponent(jButtonNext).addGap(18, 18, 18).addComponent(jButton3)).addComponent(jSeparator1, javax.swing.GroupLayout.DEFAULT_SIZE, 435, Short.MAX_VALUE).addComponent(jLabel1))).addGroup(layout.createSequentialGroup().addGap(35, 35, 35).addComponent(jLabel2)).addGroup(layout.createSequentialGroup().addContainerGap().addComponent(jLabel3)).addGroup(layout.createSequentialGroup().addContainerGap().addComponent(jSeparator2, javax.swing.GroupLayout.DEFAULT_SIZE, 435, Short.MAX_VALUE)).addGroup(layout.createSequentialGroup().addContainerGap().addComponent(jLabel4)).addGroup(layout.createSequentialGroup().addContainerGap().addComponent(jSeparator3, javax.swing.GroupLayout.DEFAULT_SIZE, 435, Short.MAX_VALUE)).addGroup(layout.createSequentialGroup().addGap(33, 33, 33).addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(jCheckBoxDelete).addComponent(jCheckBoxPath))).addGroup(layout.createSequentialGroup().addGap(49, 49, 49).addComponent(jComboBoxStores, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))).addContainerGap()));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addContainerGap().addComponent(jLabel1).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jLabel2).addGap(18, 18, 18).addComponent(jSeparator2, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE).addGap(11, 11, 11).addComponent(jLabel3).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(jComboBoxStores, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18).addComponent(jLabel4).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(jSeparator3, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(jCheckBoxPath).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(jCheckBoxDelete).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 102, Short.MAX_VALUE).addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jButton3).addComponent(jButtonNext).addComponent(jButtonPrev)).addContainerGap()));
        // Sizes the dialog from the layout; the constructor then centres it.
        pack();
    }

    /**
     * jComboBoxStoresActionPerformed
     *
     * @param evt java.awt.event.ActionEvent
     */
    private void jComboBoxStoresActionPerformed(java.awt.event.ActionEvent evt) {
        String password;
        int answer = 0;

        // Reset first, so a declined or empty PIN prompt ends with the combo back on the file
        // destination.
        selectedTerminal = sCER;
        selectedStore = (String) jComboBoxStores.getSelectedItem();
        // Display names such as "Card (R1)" carry the listPw key in parentheses: start = 5 and end
        // = 8, so sStore = "R1". Names without both brackets are used whole.
        int start = selectedStore.indexOf("(");
        int end = selectedStore.indexOf(")");
        String sStore;
        String st;

        if (start == -1 || end == -1) {
            sStore = selectedStore;
        } else {
            sStore = selectedStore.substring(start + 1, end);
        }
        // null means no PIN was ever entered for this store key.
        st = CertDialog.listPw.get(sStore);

        // An empty stored PIN counts as missing, except for User-Level JKS, where an empty string
        // is accepted as a known password.
        if (st == null || (st.equals("") && !sStore.equals("User-Level JKS"))) {
            // User-Client JKS is accepted without a PIN; the JKS branch of actionNext deals with
            // its password later.
            if (selectedStore.equals("User-Client JKS")) {  // User JKS without password
                selectedTerminal = sStore;
            } else if (!sStore.equals(sCER)) {  // Not CER. Card, token
                // Cards and tokens with no PIN get a Yes/No prompt. On No, selectedTerminal stays
                // sCER and the combo returns to the file entry.
                answer = JOptionPane.showConfirmDialog(null, resources.getString("error.noPIN.dialog"), selectedStore, JOptionPane.YES_NO_OPTION);
                if (answer == JOptionPane.YES_OPTION) {  // Ask user to provide password
                    // Shared login dialog from CertDialog; its PIN is read right after setVisible
                    // returns.
                    LoginDialog loginDialog = CertDialog.loginDialog;
                    loginDialog.setStoreName(selectedStore);
                    // Show login dialog
                    loginDialog.setVisible(true);
                    password = loginDialog.getPw();
                    // Remember the entered password
                    try {
                        // Only a non-empty PIN is remembered under the store key and keeps the
                        // store selected. A null or empty answer falls back to the file entry.
                        if (password != null && !password.equals("")) {
                            CertDialog.listPw.put(sStore, password);
                            selectedTerminal = sStore;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } else {    // Certificate store with password
            int pinFlag = 1;
            // A stored PIN exists, so the store stays selected without prompting.
            selectedTerminal = sStore;
        }
        // For names without parentheses the key equals the display text, so this keeps the choice.
        // When no usable PIN was obtained, selectedTerminal is sCER and the combo returns to the
        // file destination.
        jComboBoxStores.setSelectedItem(selectedTerminal);
        // Re-read so that actionNext branches on what the combo actually shows after the
        // reselection.
        selectedStore = (String) jComboBoxStores.getSelectedItem();
        this.repaint();
    } // end of jComboBoxStoresActionPerformed

    /**
     * CloseWindow
     */
    @Action
    public void closeWindow() {
        // Bound to the Cancel button. It leaves CertDialog.isExportOK and the parent's delete flag
        // as they were.
        this.dispose();
        setVisible(false);
    } // end of closeWindow

    /**
     * actionPrev
     */
    @Action
    public void actionPrev() {
        // Goes back one page: hides this dialog, clears the static deleteAfterExport answer and
        // shows the parent, which must already be set.
        setVisible(false);
        setLocationRelativeTo(null);
        this.repaint();
        deleteAfterExport = false;
        parent.setLocationRelativeTo(null);
        parent.setVisible(true);
        parent.repaint();
    } // end of actionPrev

    /**
     * actionNext
     */
    @Action
    public void actionNext() {
        File file = null;
        // Captured before the dialog hides so that the static getters reflect this run even if it
        // later returns early.
        bCertPath = jCheckBoxPath.isSelected();
        bDeleteCertificate = jCheckBoxDelete.isSelected();
        // Hidden while the file, summary and confirmation dialogs are up. Failure paths call
        // setVisible(true) to show the page again.
        setVisible(false);
        this.repaint();
        // Friendly name of the certificate. It becomes the new alias in JKS and PKCS12, the
        // "-fname" object on tokens, and the heading of error messages.
        String name = CertDialog.frindlyName;
        String fileName = null;

        // Get a certificate
        if (selectedStore.equals(sCER)) {
            // Modal file chooser; Cancel brings this page back without exporting.
            cerDialog.setVisible(true);
            if (cerDialog.isCanceled()) // CANCEL
            {
                setVisible(true);
                return;
            }
            setVisible(false);
            fileName = CerDialog.getFileName();
        }

        // Ending
        EndingDialog endingDialog = new EndingDialog(new JFrame(), true);
        endingDialog.setLocationRelativeTo(null);
        // The private key line always reads No, because every branch below writes only the
        // certificate.
        String infoText = resources.getString("res.exportPrivKey") + " " + resources.getString("res.No");  // Private Key

        infoText += ("\n" + resources.getString("res.deleteCert") + " ");  // Delete certificate
        if (jCheckBoxDelete.isSelected()) {
            infoText += resources.getString("res.Yes");
        } else {
            infoText += resources.getString("res.No");
        }
        infoText += ("\n" + resources.getString("res.certChain") + " ");  // Certificate chain
        if (jCheckBoxPath.isSelected()) {
            infoText += resources.getString("res.Yes");
        } else {
            infoText += resources.getString("res.No");
        }
        infoText += ("\n" + resources.getString("res.sourceStore") + " " + CertDialog.selectedStoreName);  // Source store
        infoText += ("\n" + resources.getString("res.destStore") + " ");  // Destination store
        if (selectedStore.equals(sCER)) {
            // The destination line shows the chosen file path for a .cer export and the store's
            // display name otherwise.
            infoText += fileName;
        } else {
            infoText += selectedStore;
        }
        endingDialog.setText(infoText);
        endingDialog.setVisible(true);
        // Cancelling the summary ends the run with the page hidden and CertDialog.isExportOK
        // unchanged.
        if (endingDialog.isCanceled()) {
            return;
        }

        // Destination store password
        String storeKey = selectedStore;
        // Same key extraction as the combo listener, plus trim: "eKey ( R1 )" gives "R1".
        if (storeKey.indexOf("(") != -1) {
            storeKey = storeKey.substring(storeKey.indexOf("(") + 1, storeKey.indexOf(")")).trim();
        }
        String pw = CertDialog.listPw.get(storeKey);
        // A missing PIN becomes "" so that the toCharArray calls below never see null.
        pw = (pw == null) ? "" : pw;
        X509Certificate certSelectedWork = CertDialog.certSelected;
        // Every store branch finds an existing entry for this certificate by comparing its public
        // key with this one, not by alias or serial number.
        PublicKey publicKeySelectedWork = certSelectedWork.getPublicKey();
        // Export to CER file
        if (selectedStore.equals(sCER)) {
            // Cleared only for the file case; the store branches leave the flag as it was.
            CertDialog.requiredRefresh = false;
            try {
                file = new File(fileName);
                // getEncoded returns the DER form of the certificate, so the file holds the binary
                // certificate.
                Dump.toFile(fileName, CertDialog.certSelected.getEncoded());
            } catch (Exception e) {
                // On a write failure the error is shown and the page reappears so another
                // destination can be chosen.
                JOptionPane.showMessageDialog(null, name + "\n\n" + resources.getString("export.error") + "\n" + e.getMessage() + "\n", resources.getString("export.title"), JOptionPane.ERROR_MESSAGE);
                setVisible(true);
                return;
            }
        } // ****************** Export to store ******************************
        else {
            // Export to JKS store
            if (selectedStore.indexOf("JKS") != -1) {
                // Any display name containing "JKS" enters here. Only the three known names map to
                // a path; any other name ends the run with no message.
                JKS jks = new JKS();
                boolean isWindows = System.getProperty("os.name").startsWith("Windows");
                // Non-Windows layout under the home directory: ~/.java/deployment/security/.
                String pathName = File.separator + ".java" + File.separator + "deployment" + File.separator + "security" + File.separator;
                String store_name = "";
                if (selectedStore.equals("User-Level JKS")) {
                    if (isWindows) {
                        // Windows layout of the same per-user security directory, under
                        // Application Data.
                        store_name = userHome + File.separator + "Application Data" + File.separator + "Sun" + File.separator + "Java" + File.separator + "Deployment" + File.separator + "security" + File.separator + "trusted.jssecerts";
                    } else {
                        store_name = userHome + pathName + "trusted.jssecerts";
                    }
                } else if (selectedStore.equals("System-Level JKS")) {
                    // The runtime's own cacerts file; it is offered only for certificates whose
                    // issuer equals their subject.
                    store_name = javaHome + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts";
                } else if (selectedStore.equals("User-Client JKS")) {
                    if (isWindows) {
                        store_name = userHome + File.separator + "Application Data" + File.separator + "Sun" + File.separator + "Java" + File.separator + "Deployment" + File.separator + "security" + File.separator + "trusted.clientcerts";
                    } else {
                        store_name = userHome + pathName + "trusted.clientcerts";
                    }
                } else {
                    return;
                }
                // JKS STORE ********************************************************************************************** JKS STORE
                String storePassword = pw;
                String p = CertDialog.listPw.get(selectedStore);
                // With no stored password, a missing store file prompts to create it. The file is
                // created before the password dialog, and the new password is then read back from
                // listPw. If the file exists, or the user answers No, the run goes on with the
                // empty password.
                if (p == null || p.equals("")) {    // Ask user to provide password
                    if ((file = new File(store_name)) != null && !file.exists()
                            && JOptionPane.showConfirmDialog(null, resources.getString("store.noExist"), selectedStore, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                        try {
                            file.createNewFile();
                            passwDialog.setStoreName(selectedStore);
                            // Show produce password dialog
                            passwDialog.setVisible(true);
                            // Cancelling the password dialog stops the export before anything is
                            // written.
                            if (PasswDialog.isCanceled()) // Canceled - return
                            {
                                return;
                            }
                            storePassword = CertDialog.listPw.get(selectedStore);
                        } catch (Exception e) {
                            System.out.println(e.toString());
                            return;
                        }
                    }

                } else {
                    storePassword = p;
                }
                // Rebuilt because the earlier check may not have run. A missing file is created
                // empty and then loaded through the fallback below.
                file = new File(store_name);
                try {
                    if (!file.exists()) {
                        // Create a new store file
                        file.createNewFile();
                    } // Read JKS store
                    FileInputStream stream = new FileInputStream(file);

                    try {
                        jks.engineLoad(stream, storePassword.toCharArray());
                    } catch (Exception e) {
                        // Only an empty file is followed by a load from a null stream with the
                        // same password; any other load failure is passed on.
                        if (file.length() > 0) {
                            throw e;
                        }
                        jks.engineLoad(null, storePassword.toCharArray());
                    } finally {
                        stream.close();
                    }

                    PrivateKey key = null;
                    String alias = "";
                    PublicKey publKey = null;
                    Certificate[] chain = new Certificate[1];
                    boolean certWithEqualsKeyfound = false;
                    // Finds the first alias whose certificate has the same public key.
                    // engineGetKey returns null when that alias holds only a certificate, which
                    // separates the two replace cases below.
                    for (Enumeration e = jks.engineAliases(); e.hasMoreElements();) {
                        alias = (String) e.nextElement();
                        Certificate cert = jks.engineGetCertificate(alias);
                        // Search for Is this certificate and Private Key here ?
                        if (cert != null) {
                            publKey = cert.getPublicKey();
                            if (publKey.equals(publicKeySelectedWork)) {
                                // Yes. Save it. Should be erase exists Private Key.
                                certWithEqualsKeyfound = true;
                                key = (PrivateKey) jks.engineGetKey(alias, storePassword.toCharArray());
                                break;
                            }
                        }
                    }
                    // Three cases. A matching key entry keeps its alias and key and gets the
                    // selected certificate as its one-element chain. A matching certificate-only
                    // entry is deleted and re-added under the same alias. With no match, a new
                    // alias is made from the friendly name. Answering No to a replace prompt
                    // returns with nothing written.
                    if (key != null) // If key exists
                    {
                        if (JOptionPane.showConfirmDialog(null, resources.getString("error.isCert") + "\n\n" + resources.getString("error.replace") + "\n", selectedStore, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                            return;
                        }
                        jks.engineDeleteEntry(alias);
                        chain[0] = CertDialog.certSelected;
                        // The private key is re-protected with the store password, the same
                        // password that was used to read it.
                        jks.engineSetKeyEntry(alias, key, storePassword.toCharArray(), chain);
                    } else {
                        if (certWithEqualsKeyfound) {
                            if (JOptionPane.showConfirmDialog(null, resources.getString("error.isCert") + "\n\n" + resources.getString("error.replace") + "\n", selectedStore, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                                return;
                            }
                            jks.engineDeleteEntry(alias);
                        } else {
                            // Check existing of FrindlyName
                            alias = name;
                            while (jks.engineContainsAlias(alias)) {
                                alias += "-1";
                            }
                        }
                        // Set new Certificates Entry
                        jks.engineSetCertificateEntry(alias, CertDialog.certSelected);
                    }

                    stream.close();
                    // Output the keystore to disk
                    FileOutputStream newstream = new FileOutputStream(file);
                    jks.engineStore(newstream, storePassword.toCharArray());
                    newstream.close();
                } catch (Exception e) {
                    // Any load, key or store error is logged and shown, and the page reappears.
                    String errMsg = resources.getString("export.error") + " " + selectedStore + ": " + e.toString();
                    System.out.println(errMsg);

                    JOptionPane.showMessageDialog(null, errMsg + "\n", resources.getString("export.title"), JOptionPane.ERROR_MESSAGE);
                    setVisible(true);
                    return;
                }
            } // Export to PKCS12 store
            else if (selectedStore.indexOf("PKCS12") != -1) {
                String name_pfx;
                // One fixed file per user: ~/.AMB/store/usercerts.p12 outside Windows,
                // ~/Application Data/AMB/store/usercerts.p12 on Windows.
                String pathUsername = userHome + File.separator;

                if (!isWindows) {
                    pathUsername += ".";
                } else {
                    pathUsername += "Application Data" + File.separator;
                }
                pathUsername += "AMB" + File.separator + "store" + File.separator;

                name_pfx = pathUsername + "usercerts.p12";
                try {
                    File f = new File(name_pfx);
                    if (!f.exists()) {
                        if (!f.isDirectory()) {
                            // mkdir creates only the last directory level. If a parent is missing,
                            // createNewFile throws and the error dialog below is shown.
                            new File(pathUsername).mkdir();
                        }
                        f.createNewFile();
                    }
                    // Requires a security provider registered under the name "AMB"; otherwise
                    // getInstance throws and the error path runs.
                    KeyStore keyPfxStore = KeyStore.getInstance("PKCS12", "AMB");
                    FileInputStream fis = new FileInputStream(f);
                    try {
                        // Loaded with the PIN found under storeKey. Unlike the JKS branch, no
                        // empty-file fallback is tried, so a load failure goes straight to the
                        // error dialog.
                        keyPfxStore.load(fis, pw.toCharArray());
                    } finally {
                        fis.close();
                    }
                    PrivateKey key = null;
                    String alias = "";
                    PublicKey publKey = null;
                    Certificate[] chain = new Certificate[1];
                    boolean certWithEqualsKeyfound = false;
                    // Same public-key search as in the JKS branch: the first match wins, and
                    // getKey returns null for a certificate-only entry.
                    for (Enumeration e = keyPfxStore.aliases(); e.hasMoreElements();) {
                        alias = (String) e.nextElement();
                        Certificate cert1 = keyPfxStore.getCertificate(alias);
                        // Search for Is this certificate and Private Key here ?
                        if (cert1 != null) {
                            publKey = cert1.getPublicKey();
                            if (publKey.equals(publicKeySelectedWork)) {
                                // Yes. Save it. Should be erase exists Private Key.
                                certWithEqualsKeyfound = true;
                                key = (PrivateKey) keyPfxStore.getKey(alias, pw.toCharArray());
                                break;
                            }
                        }
                    }
                    if (key != null) // If key exists
                    {
                        if (JOptionPane.showConfirmDialog(null, resources.getString("error.isCert") + "\n\n" + resources.getString("error.replace") + "\n", selectedStore, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                            return;
                        }
                        keyPfxStore.deleteEntry(alias);
                        chain[0] = CertDialog.certSelected;
                        keyPfxStore.setKeyEntry(alias, key, pw.toCharArray(), chain);
                    } else if (certWithEqualsKeyfound) {
                        if (JOptionPane.showConfirmDialog(null, resources.getString("error.isCert") + "\n\n" + resources.getString("error.replace") + "\n", selectedStore, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                            return;
                        }
                        keyPfxStore.deleteEntry(alias);
                    } else {
                        // Check existing of FrindlyName
                        alias = name;
                        while (keyPfxStore.containsAlias(alias)) {
                            alias += "-1";
                        }
                    }
                    // Set new Certificates Entry
                    keyPfxStore.setCertificateEntry(alias, CertDialog.certSelected);
                    fis.close();
                    // Output the keystore to disk
                    FileOutputStream newstream = new FileOutputStream(f);
                    keyPfxStore.store(newstream, pw.toCharArray());
                    newstream.close();
                } catch (Exception e) {
                    String errMsg = resources.getString("export.error") + " " + selectedStore + ": " + e.getMessage();
                    System.out.println(errMsg);

                    JOptionPane.showMessageDialog(null, errMsg + "\n", resources.getString("export.title"), JOptionPane.ERROR_MESSAGE);
                    setVisible(true);
                    return;
                }
            } // Export to FToken store
            // ******************************************** FTOKEN
            else if (selectedStore.indexOf("FToken") != -1) {
                // Without the native library handle the export stops. A message is printed only on
                // Windows.
                if (CertDialog.dll == null) {
                    if (System.getProperty("os.name").startsWith("Windows")) {
                        System.out.println("JNI Library JCSRNI.dll not loaded.");
                    }
                    return;
                }
                int[] slots;
                int session;
                int slot = -1;
                // After every native call on CertDialog.dll, a negative lastError or
                // lastWindowsError is treated as failure of that call.
                slots = CertDialog.dll.Pkcs11GetSlotList(true);
                if (CertDialog.dll.lastError < 0 || CertDialog.dll.lastWindowsError < 0) {
                    System.out.println("FToken GetSlotList: LastError = " + CertDialog.dll.lastError + "; WinError = " + CertDialog.dll.lastWindowsError);
                    return;
                }
                // Serial read/write session
                long flags = 6L;
                // An empty or null slot list skips the whole token block.
                if (slots != null && slots.length > 0) {
                    String item = "";
                    String container = "";
                    String foundContainer = "";
                    byte[] namebts = null;
                    boolean certFound = false;
                    boolean privKeyFound = false;
                    // loop on Slots
                    for (int j = 0; j < slots.length; j++) {
                        slot = slots[j];
                        session = 0;
                        session = CertDialog.dll.Pkcs11OpenSession(slot, Long.valueOf(flags).intValue());
                        if (CertDialog.dll.lastError < 0 || CertDialog.dll.lastWindowsError < 0) {
                            System.out.println("FToken OpenSession Slot " + slot + ": LastError = " + CertDialog.dll.lastError + "; WinError = " + CertDialog.dll.lastWindowsError);
                            continue;
                        }
                        if (session == -1) {
                            continue;
                        }
                        // FToken login as user
                        boolean bLogin = CertDialog.dll.Pkcs11Login(session, 1, pw);
                        if (CertDialog.dll.lastError < 0 || CertDialog.dll.lastWindowsError < 0) {
                            System.out.println("FToken Login Slot " + slot + ": LastError = " + CertDialog.dll.lastError + "; WinError = " + CertDialog.dll.lastWindowsError);
                            CertDialog.dll.Pkcs11CloseSession(session);
                            continue;
                        }
                        if (!bLogin) {
                            System.out.println("FToken error PIN. Slot = " + slot);
                            CertDialog.dll.Pkcs11CloseSession(session);
                            continue;
                        }
                        // FToken GetConteiners
                        String[] conteinerList = CertDialog.dll.Pkcs11GetConteiners(session);
                        if (CertDialog.dll.lastError < 0 || CertDialog.dll.lastWindowsError < 0) {
                            System.out.println("FToken GetConteiners Slot " + slot + ": LastError = " + CertDialog.dll.lastError + "; WinError = " + CertDialog.dll.lastWindowsError);
                            CertDialog.dll.Pkcs11CloseSession(session);
                            return;
                        }

                        // loop on Conteiners
                        for (int i = 0; i < conteinerList.length; i++) {
                            container = conteinerList[i];
                            namebts = CertDialog.dll.Pkcs11ExportObject(session, container, false);
                            if (CertDialog.dll.lastError < 0 || CertDialog.dll.lastWindowsError < 0) {
                                System.out.println("FToken ExportObject Slot " + slot + ", Container " + container + ": LastError = " + CertDialog.dll.lastError + "; WinError = " + CertDialog.dll.lastWindowsError);
                            } else {
                                int intcyph = container.indexOf("-cert");
                                if (intcyph != -1) {
                                    // A certificate object starts with a 2-byte length, which is
                                    // skipped; the rest is DER. This mirrors the certificate write
                                    // further down, which adds that prefix.
                                    byte certbtsyph[] = new byte[namebts.length - 2];
                                    System.arraycopy(namebts, 2, certbtsyph, 0, certbtsyph.length);
                                    X509Certificate cert = null;
                                    PublicKey pubKey;
                                    try {
                                        cert = X509Utils.loadCertFromBytes(certbtsyph);
                                        pubKey = cert.getPublicKey();
                                        if (pubKey.equals(publicKeySelectedWork)) {
                                            certFound = true;
                                            foundContainer = container;
                                            if (privKeyFound) // Certificate and Private Key both found
                                            {
                                                // Leaves the container loop once both the
                                                // certificate and the key of the selected
                                                // certificate are found.
                                                break;
                                            }
                                        }
                                    } catch (Exception e) {
                                        cert = null;
                                    }
                                } else {
                                    intcyph = container.indexOf("-pub");
                                    if (intcyph != -1) {
                                        // A public key object is a 2-byte length l, then l bytes
                                        // of library name, then two bytes that are skipped, then
                                        // the key data. Example: l = 5 gives the name in bytes
                                        // 2..6 and key data from byte 9 to the end, n − 9 bytes
                                        // long.
                                        byte len[] = new byte[2];
                                        len[0] = namebts[0];
                                        len[1] = namebts[1];
                                        short l = ByteUtils.byteToShort(len);
                                        byte libName[] = new byte[l];
                                        System.arraycopy(namebts, 2, libName, 0, libName.length);
                                        byte[] keyContainer = new byte[namebts.length - 4 - l];
                                        System.arraycopy(namebts, l + 4, keyContainer, 0, keyContainer.length);
                                        char[] cyphData = ByteUtils.toCharArray(keyContainer);
                                        PublicKey pubKeyX;
                                        pubKeyX = null;
                                        // The first four characters of the key data select the key
                                        // class. For any other tag pubKeyX stays null, and the
                                        // exception from the comparison is caught below, which
                                        // logs it and resets privKeyFound.
                                        String algorithmOID = String.valueOf(cyphData, 0, 4);
                                        try {
                                            if (algorithmOID.equals("LAG1")) {
                                                pubKeyX = new P11DSTU4145PublicKey(cyphData, libName).getPublicKey();
                                            } else {
                                                if (algorithmOID.equals("RSA1")) {
                                                    pubKeyX = new P11TokenRSAPublicKey(cyphData, libName).getPublicKey();
                                                } else {
                                                    if (algorithmOID.equals("MAG1")) {
                                                        pubKeyX = new P11GOST34310PublicKey(cyphData, libName).getPublicKey();
                                                    }
                                                }
                                            }
                                            if (pubKeyX.equals(publicKeySelectedWork)) {
                                                privKeyFound = true;
                                                if (!certFound) {
                                                    // The certificate container takes priority; a
                                                    // matching key container is remembered only while no
                                                    // certificate has matched.
                                                    foundContainer = container;
                                                }
                                                if (certFound) // Certificate and Private Key both found
                                                {
                                                    break;
                                                }
                                            }
                                        } catch (Exception e) {
                                            pubKeyX = null;
                                            privKeyFound = false;
                                            System.out.println("FToken " + container + ": " + e.getMessage());
                                        }
                                    }
                                }
                            }
                        }
                        // certFound and privKeyFound are not reset per slot; a slot that sets
                        // either one is handled and ends the slot loop.
                        if (!certFound && !privKeyFound) {
                            CertDialog.dll.Pkcs11CloseSession(session);
                            continue;
                        }
                        // The text after the last '-' is replaced, e.g. "abc-sign-805-pub" becomes
                        // "abc-sign-805-cert". foundContainer is the matching certificate
                        // container, or the matching key container when no certificate matched.
                        item = foundContainer.substring(0, foundContainer.lastIndexOf('-')) + "-cert";
                        // Certificate exists - delete it
                        if (certFound) {
                            // Answering No closes the session and ends the export with nothing
                            // written.
                            if (JOptionPane.showConfirmDialog(null, resources.getString("error.isCert") + "\n\n" + resources.getString("error.replace") + "\n", selectedStore, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                                CertDialog.dll.Pkcs11CloseSession(session);
                                return;
                            }
                            CertDialog.dll.Pkcs11ExportObject(session, item, true);
                        }
                        namebts = null;
                        try {
                            // Write certificate to token
                            namebts = certSelectedWork.getEncoded();
                            // Adds the 2-byte length prefix. The cast to short wraps for encodings
                            // longer than 32767 bytes.
                            byte[] certBts = new byte[namebts.length + 2];
                            byte[] bLen = ByteUtils.shortToByte((short) namebts.length);
                            certBts[0] = bLen[0];
                            certBts[1] = bLen[1];
                            System.arraycopy(namebts, 0, certBts, 2, namebts.length);
                            // Written to the "-cert" container beside the match, so a certificate
                            // found only through its key is stored in that key's container set.
                            CertDialog.dll.Pkcs11ImportObject(session, item, null, certBts);
                            if (CertDialog.dll.lastError < 0 || CertDialog.dll.lastWindowsError < 0) {
                                System.out.println("FToken ExportObject Slot " + slot + ", Container " + container + ": LastError = " + CertDialog.dll.lastError + "; WinError = " + CertDialog.dll.lastWindowsError);
                            }
                        } catch (Exception e) {
                            System.out.println("FToken ExportObject Slot " + slot + ", Container " + container + e.getMessage());
                        }
                        CertDialog.dll.Pkcs11CloseSession(session);
                        // Only the first slot with a match is written.
                        break;
                    }
                    // End loop on Slots
                    if (!certFound && !privKeyFound) // Neither Certificate nor Private Key found - write into new container
                    {
                        // With no match on any slot, a new container set is created on the first
                        // slot.
                        slot = slots[0];
                        session = 0;
                        session = CertDialog.dll.Pkcs11OpenSession(slot, Long.valueOf(flags).intValue());
                        if (CertDialog.dll.lastError < 0 || CertDialog.dll.lastWindowsError < 0) {
                            System.out.println("FToken OpenSession Slot " + slot + ": LastError = " + CertDialog.dll.lastError + "; WinError = " + CertDialog.dll.lastWindowsError);
                            return;
                        }
                        // FToken GetConteiners
                        String[] conteinerList = CertDialog.dll.Pkcs11GetConteiners(session);
                        if (CertDialog.dll.lastError < 0 || CertDialog.dll.lastWindowsError < 0) {
                            System.out.println("FToken GetConteiners Slot " + slot + ": LastError = " + CertDialog.dll.lastError + "; WinError = " + CertDialog.dll.lastWindowsError);
                            CertDialog.dll.Pkcs11CloseSession(session);
                            return;
                        }
                        // Generate NEW GUID
                        byte[] uuid = new byte[16];
                        int iPosition = -1;
                        boolean bUsed = false;
                        try {
                            String uuid_string;
                            String name_guid;
                            // Random source from the "AMB" provider, seeded with the current date
                            // text.
                            SecureRandom rnd = SecureRandom.getInstance("DSTU4145", "AMB");
                            rnd.setSeed(new Date().toString().getBytes());
                            do {
                                bUsed = false;
                                rnd.nextBytes(uuid);
                                uuid_string = Hex.encode(uuid);
                                name_guid = uuid_string.substring(0, 8) + "-"
                                        + uuid_string.substring(8, 12) + "-"
                                        + uuid_string.substring(12, 16) + "-"
                                        + uuid_string.substring(16, 20) + "-"
                                        + uuid_string.substring(20);
                                // Check presense on Card
                                for (int e = 0; e < conteinerList.length; e++) {
                                    iPosition = conteinerList[e].indexOf(name_guid);
                                    if (iPosition != -1) {
                                        bUsed = true;
                                        break;
                                    }
                                }
                                if (!bUsed) // If not exists
                                {
                                    // With the standard X.509 key usage order, "-keyx" is chosen
                                    // when there is no key usage extension or when keyEncipherment
                                    // (2), keyAgreement (4) or dataEncipherment (3) is set;
                                    // otherwise "-sign".
                                    boolean keyUsage[] = certSelectedWork.getKeyUsage();
                                    String container_name;
                                    if (keyUsage == null) {
                                        container_name = name_guid + "-keyx";
                                    } else {
                                        if (keyUsage[2] || keyUsage[4] || keyUsage[3]) {
                                            container_name = name_guid + "-keyx";
                                        } else {
                                            container_name = name_guid + "-sign";
                                        }
                                    }
                                    String algoritm;
                                    algoritm = JCA.getName(publicKeySelectedWork.getAlgorithm());
                                    // When JCA.getName has no mapping, the key's own algorithm
                                    // string is used for the checks below.
                                    algoritm = (algoritm == null) ? publicKeySelectedWork.getAlgorithm() : algoritm;
                                    // Check public key algorithm
                                    if (algoritm.indexOf("RSA") != -1) {
                                        // RSA key is supported only with this extended key usage
                                        List<String> extKeyUsageOIDs = certSelectedWork.getExtendedKeyUsage();
                                        // An RSA key is refused unless the certificate lists this
                                        // exact extended key usage OID; the message goes to the
                                        // console and a dialog.
                                        if (extKeyUsageOIDs == null || !extKeyUsageOIDs.contains("1.2.804.2.1.1.1.1.1")) {
                                            String errMsg = selectedStore + ": " + resources.getString("error.keyNotSupport") + " - " + algoritm;
                                            System.out.println(errMsg);
                                            JOptionPane.showMessageDialog(null, name + "\n" + errMsg, resources.getString("export.title"), JOptionPane.ERROR_MESSAGE);
                                            return;
                                        }
                                        // Check signature algorithm
                                        String sigAlgoritm = JCA.getName(certSelectedWork.getSigAlgName());
                                        sigAlgoritm = (sigAlgoritm == null) ? certSelectedWork.getSigAlgName() : sigAlgoritm;
                                        // For RSA keys the suffix comes from the signature
                                        // algorithm: GOST34310 gives -804, DSTU4145PB gives -805,
                                        // DSTU4145ONB gives -806. The PB check runs before the ONB
                                        // check.
                                        if (sigAlgoritm.indexOf("GOST34310") != -1) {
                                            container_name += "-804";
                                        } else {
                                            if (sigAlgoritm.indexOf("DSTU4145PB") != -1) {
                                                container_name += "-805";
                                            } else {
                                                if (sigAlgoritm.indexOf("DSTU4145ONB") != -1) {
                                                    container_name += "-806";
                                                } else {
                                                    // Display fault message
                                                    String errMsg = selectedStore + ": " + resources.getString("error.keyNotSupport") + " - " + algoritm;
                                                    System.out.println(errMsg);
                                                    JOptionPane.showMessageDialog(null, name + "\n" + errMsg, resources.getString("export.title"), JOptionPane.ERROR_MESSAGE);
                                                    return;
                                                }
                                            }
                                        }
                                    } else {// Check public key algorithm
                                        if (algoritm.indexOf("DSTU4145") != -1) {
                                            // DSTU4145 keys: PB gives -807 with keyAgreement and
                                            // -805 without; ONB gives -808 or -806 in the same
                                            // way. A DSTU4145 name matching neither gets no suffix
                                            // and is still written.
                                            if (algoritm.indexOf("DSTU4145PB") != -1) {
                                                if (keyUsage != null && keyUsage[4]) {
                                                    // Write Key Exchange Certificate
                                                    container_name += "-807";
                                                } else {
                                                    container_name += "-805";
                                                }
                                            } else {
                                                if (algoritm.indexOf("DSTU4145ONB") != -1) {
                                                    if (keyUsage != null && keyUsage[4]) {
                                                        // Write Key Exchange Certificate
                                                        container_name += "-808";
                                                    } else {
                                                        container_name += "-806";
                                                    }
                                                }
                                            }
                                        } else {
                                            if (algoritm.indexOf("GOST34310") != -1) {
                                                container_name += "-804";
                                            } else {
                                                // Display fault message
                                                String errMsg = selectedStore + ": " + resources.getString("error.keyNotSupport") + " - " + algoritm;
                                                System.out.println(errMsg);

                                                JOptionPane.showMessageDialog(null, name + "\n" + errMsg, resources.getString("export.title"), JOptionPane.ERROR_MESSAGE);
                                                return;
                                            }
                                        }
                                    }
                                    // **************************** Frindly name
                                    namebts = null;
                                    byte[] certBts;
                                    // The friendly name is stored as UTF-16LE with a 2-byte length
                                    // prefix: "AB" gives a length of 4 and 6 bytes in all. A null
                                    // or empty name sends null data.
                                    if (name != null && !name.equals("")) {
                                        byte[] str = name.getBytes("UTF-16LE");
                                        short lenght_name = (short) str.length;
                                        certBts = new byte[lenght_name + 2];
                                        byte[] bStrLen = ByteUtils.shortToByte(lenght_name);
                                        certBts[0] = bStrLen[0];
                                        certBts[1] = bStrLen[1];
                                        System.arraycopy(str, 0, certBts, 2, lenght_name);
                                    } else {
                                        certBts = null;
                                    }
                                    // Example object name: GUID g with a DSTU4145PB key and
                                    // keyAgreement gives "g-keyx-807-fname" here and
                                    // "g-keyx-807-cert" below.
                                    boolean bResult = CertDialog.dll.Pkcs11ImportObject(session, container_name + "-fname", null, certBts);
                                    // Error
                                    if (!bResult) {
                                        // A failed friendly-name write is only logged; the
                                        // certificate is still written.
                                        System.out.println("Export to " + selectedStore + ": error saving FrindlyName.");
                                        if (CertDialog.dll.lastError < 0 || CertDialog.dll.lastWindowsError < 0) {
                                            System.out.println(" LastError = " + CertDialog.dll.lastError + "; WinError = " + CertDialog.dll.lastWindowsError);
                                        }
                                    }
                                    // *************************** Certificate 
                                    // Write certificate to token
                                    namebts = certSelectedWork.getEncoded();
                                    short certLen = (short) namebts.length;
                                    byte[] certBts_short = new byte[certLen + 2];
                                    byte[] bLen = ByteUtils.shortToByte(certLen);
                                    certBts_short[0] = bLen[0];
                                    certBts_short[1] = bLen[1];
                                    System.arraycopy(namebts, 0, certBts_short, 2, certLen);
                                    CertDialog.dll.Pkcs11ImportObject(session, container_name + "-cert", null, certBts_short);
                                    if (CertDialog.dll.lastError < 0 || CertDialog.dll.lastWindowsError < 0) {
                                        System.out.println("FToken ExportObject Slot " + slot + ", Container " + container_name + "-cert" + ": LastError = " + CertDialog.dll.lastError + "; WinError = " + CertDialog.dll.lastWindowsError);
                                    }

                                    // Ends the retry loop after a successful write to the new
                                    // GUID.
                                    bUsed = false;
                                    break;
                                }
                            } while (bUsed);
                        } // Catch exeption
                        catch (Exception e) {
                            // Reported; the session is closed below
                            String errMsg = resources.getString("export.error") + " " + selectedStore + ": " + e.toString();
                            System.out.println(errMsg);
                            JOptionPane.showMessageDialog(null, errMsg + "\n", resources.getString("export.title"), JOptionPane.ERROR_MESSAGE);
                            return;
                        } finally {
                            // Runs on every exit from the try, including the unsupported-algorithm
                            // returns, so the session is always closed.
                            CertDialog.dll.Pkcs11CloseSession(session);
                        }
                    }
                } // end if (slots != null && slots.length > 0)
            } // ****************************** Export to PCSC store (card, token)
            else if (selectedStore.indexOf("(") != -1) {
                int start = selectedStore.indexOf("(");
                if (start == -1) {
                    System.out.println("Export to " + selectedStore + ": Not supported store.");
                    return;
                }
                // The text before "(" finds the library: the first cardParams row whose column 0
                // contains it supplies the library from column 1. Example: "eKey (R1)" looks up
                // "eKey".
                String sPCSC = selectedStore.substring(0, start).trim();
                String lib = null;
                for (int i = 0; i < CertDialog.cardParams.length; i++) {
                    if (CertDialog.cardParams[i][0].indexOf(sPCSC) != -1) {
                        lib = CertDialog.cardParams[i][1];
                        break;
                    }
                }
                if (lib == null) {
                    System.out.println("Export to " + selectedStore + ": Library not found.");
                    return;
                }
                PCSC pcsc = null;
                try {
                    // Opens the reader that the combo listener recorded in selectedTerminal, then
                    // loads it with the PIN. Load failures are rethrown as IOException and end up
                    // in the outer catch.
                    pcsc = PCSC.getInstance(lib, selectedTerminal, false, false);
                    try {
                        pcsc.load(pw.toCharArray());
                    } catch (Exception e) {
                        throw new IOException(e.getMessage());
                    }

                    // ************************************************************************** EXTRACT PUBLIC KEY ALGORITHM
                    PublicKey publicKey = publicKeySelectedWork;
                    // Same number mapping as the FToken branch, but RSA keys need no extended key
                    // usage here. A DSTU4145 name matching neither PB nor ONB leaves the number at
                    // 0.
                    int providerNumber = 0;
                    String algorithm = JCA.getName(publicKey.getAlgorithm());
                    algorithm = (algorithm == null) ? publicKey.getAlgorithm() : algorithm;
                    boolean[] keyUsage = certSelectedWork.getKeyUsage();

                    if (algorithm.indexOf("RSA") != -1) {
                        // Extract algorithm of sign
                        algorithm = JCA.getName(certSelectedWork.getSigAlgName());
                        algorithm = (algorithm == null) ? certSelectedWork.getSigAlgName() : algorithm;
                        if (algorithm.indexOf("GOST34310") != -1) {
                            providerNumber = 804;
                        } else if (algorithm.indexOf("DSTU4145PB") != -1) {
                            providerNumber = 805;
                        } else if (algorithm.indexOf("DSTU4145ONB") != -1) {
                            providerNumber = 806;
                        } else {
                            // Display fault message
                            String errMsg = selectedStore + ": " + resources.getString("error.keyNotSupport") + " - " + algorithm;
                            System.out.println(errMsg);

                            JOptionPane.showMessageDialog(null, name + "\n" + errMsg, resources.getString("export.title"), JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                    } else if (algorithm.indexOf("DSTU4145") != -1) {
                        if (algorithm.indexOf("DSTU4145PB") != -1) // DSTU4145PB
                        {
                            if (keyUsage != null && keyUsage[4]) // Key Exchange Certificate
                            {
                                providerNumber = 807;
                            } else {
                                providerNumber = 805;
                            }
                        } else if (algorithm.indexOf("DSTU4145ONB") != -1) // DSTU4145ONB
                        {
                            if (keyUsage != null && keyUsage[4]) // Key Exchange Certificate
                            {
                                providerNumber = 808;
                            } else {
                                providerNumber = 806;
                            }
                        }
                    } else if (algorithm.indexOf("GOST34310") != -1) {
                        providerNumber = 804;
                    } else {
                        // Display fault message
                        String errMsg = selectedStore + ": " + resources.getString("error.keyNotSupport") + " - " + algorithm;
                        System.out.println(errMsg);
                        JOptionPane.showMessageDialog(null, name + "\n" + errMsg, resources.getString("export.title"), JOptionPane.ERROR_MESSAGE);
                        return;
                    }

                    // ************************************************************************** CHECK CERTIFICATE EXISTING
                    Vector certificates = pcsc.getCertificates();
                    Vector publicKeys = pcsc.getPublicKeys();
                    boolean certificateExists = false;
                    boolean publicKeyExists = false;
                    String item = "";
                    String alias = "";

                    // ***************************** Search certificate on e-Key
                    for (int i = 0; i < certificates.size(); i++) {
                        X509Certificate cert = (X509Certificate) certificates.get(i);
                        if (cert == null) {
                            continue;
                        }
                        PublicKey pubKey = cert.getPublicKey();
                        if (pubKey.equals(publicKeySelectedWork)) {
                            certificateExists = true;
                            cert = (X509Certificate) certificates.get(i);
                            alias = pcsc.getAlias(cert);
                            item = pcsc.getCertContainer(alias); // Get container for Certificate
                            break;
                        }
                    }
                    // ***************************** Search public key on e-Key
                    for (int i = 0; i < publicKeys.size(); i++) {
                        PublicKey pubKey = (PublicKey) publicKeys.get(i);
                        if (pubKey == null) {
                            continue;
                        }
                        if (pubKey.equals(publicKeySelectedWork)) {
                            if (!certificateExists) // Get an alias for a PublicKey and Get public key container
                            {
                                alias = (String) pcsc.getAliases().get(i);
                                item = pcsc.getPublicKeyContainer(alias); // Get container for Certificate
                                if (item.indexOf("-pub") != -1) {
                                    item = item.substring(0, item.indexOf("-pub")) + "-cert";
                                }
                            }
                            publicKeyExists = true;

                        }
                    }
                    // ***************************** Not Found Certificate and PublicKey
                    if (!certificateExists && !publicKeyExists) {
                        try {
                            // ************************************** GENERATE RANDOM GUID FOR PRIVATE KEY
                            SecureRandom rnd = SecureRandom.getInstance("DSTU4145", "AMB");
                            rnd.setSeed(new Date().toString().getBytes());
                            byte[] data = new byte[16];
                            // Draws GUID aliases until getAliasesType reports -1 for the
                            // candidate.
                            do {
                                rnd.nextBytes(data);
                                alias = Hex.encode(data);
                                alias = alias.substring(0, 8) + "-"
                                        + alias.substring(8, 12) + "-"
                                        + alias.substring(12, 16) + "-"
                                        + alias.substring(16, 20) + "-"
                                        + alias.substring(20);
                            } while (pcsc.getAliasesType(alias) != -1);

                            // Choose a container for signature or key exchange
                            algorithm = JCA.getName(publicKey.getAlgorithm());
                            algorithm = (algorithm == null) ? publicKey.getAlgorithm() : algorithm;

                            // Here the container type depends only on the key algorithm: exactly
                            // "RSA" gives "-keyx" and anything else gives "-sign".
                            if (!algorithm.equals("RSA")) {
                                item = alias + "-sign";
                            } else {
                                item = alias + "-keyx";
                            }

                            // Identify type of private key 
                            algorithm = JCA.getName(publicKey.getAlgorithm());
                            algorithm = (algorithm == null) ? publicKey.getAlgorithm() : algorithm;
                            // The number suffix is added only when key algorithm and
                            // providerNumber agree, by name or dotted OID. Example: a DSTU4145PB
                            // key without keyAgreement has number 805 and gives "g-sign-805". Any
                            // other pairing throws, and the catch below absorbs it.
                            if ((algorithm.equals("DSTU4145PB") || algorithm.equals("1.2.804.2.1.1.1.1.3.1.1")) && providerNumber == 805) {
                                item = item + "-" + providerNumber;
                            } else if ((algorithm.equals("DSTU4145ONB") || algorithm.equals("1.2.804.2.1.1.1.1.3.1.2")) && providerNumber == 806) {
                                item = item + "-" + providerNumber;
                            } else if ((algorithm.equals("GOST34310") || algorithm.equals("1.2.804.2.1.1.1.1.3.2")) && providerNumber == 804) {
                                item = item + "-" + providerNumber;
                            } else {
                                throw new IOException("Unsupported providerNumber: " + providerNumber);
                            }
                        } // Catch exeptions
                        catch (Exception e) {
                        }
                        item = item + "-cert";
                    }

                    // ****************************************************************************************
                    if (certificateExists) // Certificate already on e-Key - replace it
                    {
                        // Answering No ends the export; the finally block still closes the
                        // session.
                        if (JOptionPane.showConfirmDialog(null, resources.getString("error.isCert") + "\n\n" + resources.getString("error.replace") + "\n", selectedStore, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                            return;
                        }
                        try {
                            // A failed delete is only printed; the new certificate is written
                            // anyway.
                            pcsc.delete(item);
                        } catch (Exception e) {
                            System.out.println(e.toString());
                        }
                        // ********************** Write Certificate 
                        pcsc.writeToCard(certSelectedWork, alias);
                    } else {
                        // ********************** Write Certificate 
                        String container = pcsc.writeToCard(certSelectedWork, alias);
                        // ********************** Write Friendly Name 

                        if (publicKeyExists) {
                            item = pcsc.getPublicKeyContainer(alias);
                            item = item.substring(0, item.indexOf("-pub")) + "-fname";
                        } else {
                            item = container.substring(0, container.indexOf("-cert")) + "-fname";
                        }
                        pcsc.writeToCard(name, item);
                    }
                } // end of try
                catch (Exception e) {
                    // PC/SC errors are only printed: no dialog, the page stays hidden and
                    // CertDialog.isExportOK is not set.
                    System.out.println("Export to " + selectedStore + ": " + e.toString());
                    return;
                } finally {
                    if (pcsc != null) {
                        try {
                            // Close errors are ignored so they cannot replace the export result.
                            pcsc.closeSession();
                        } catch (Exception e) {
                        }
                    }
                }

            }
        }	// Export to store

        // Reached by every branch that did not return early. It marks the export as done and
        // passes the delete choice to the parent, which must be an Export_1.
        CertDialog.isExportOK = true;
        if (jCheckBoxDelete.isSelected()) {
            ((Export_1) parent).setDeleteAfterExport(true);
        } else {
            ((Export_1) parent).setDeleteAfterExport(false);
        }
    } // End of next

    /**
     * Value from the last actionNext; since the chain box is hidden, it stays false unless
     * something else selects that box.
     */
    protected static boolean isCertPath() {
        return bCertPath;
    }

    /**
     * Delete choice captured at the start of the last actionNext, even when that run later stopped
     * early.
     */
    protected static boolean isDeleteCertificate() {
        return bDeleteCertificate;
    }
    
    /**
     * Created in initComponents and read in actionNext for both the summary and the final delete
     * flag.
     */
    private JCheckBox jCheckBoxDelete;
    private JCheckBox jCheckBoxPath;
    /**
     * Created in initComponents; its selection drives selectedStore and selectedTerminal.
     */
    private JComboBox jComboBoxStores;

} // End of Export_3.java
