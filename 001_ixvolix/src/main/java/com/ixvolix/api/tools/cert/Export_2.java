/*
 * Exports the certificate selected in CertDialog, together with its private key, to a destination
 * the user picks in a combo box. The destination can be a new PKCS#12 file, a per-user PKCS#12
 * file under the home directory, a token driven through CertDialog.dll, or a card reached through
 * PCSC. The constructor fills the combo from CertDialog.activeStoreNames. The combo listener turns
 * each choice into a PIN key in CertDialog.listPw and may prompt for a login. actionNext reads
 * that PIN, shows a summary in EndingDialog and writes the objects. The selection, key and PINs
 * all come from static CertDialog fields, so CertDialog must fill them before Next is pressed; on
 * success CertDialog.isExportOK is set and the delete-key choice goes to the parent, which must be
 * an Export_1 given through setParent.
 */
package com.ixvolix.api.tools.cert;

import com.ixvolix.asn1.util.JCA;
import com.ixvolix.security.crypto.dstu4145.DSTU4145PrivateKey;
import com.ixvolix.security.crypto.dstu4145.DSTU4145PublicKey;
import com.ixvolix.security.crypto.gost34310.GOST34310PrivateKey;
import com.ixvolix.security.crypto.gost34310.GOST34310PublicKey;
import com.ixvolix.security.pcsc.P11DSTU4145PrivateKey;
import com.ixvolix.security.pcsc.P11DSTU4145PublicKey;
import com.ixvolix.security.pcsc.P11GOST34310PrivateKey;
import com.ixvolix.security.pcsc.P11GOST34310PublicKey;
import com.ixvolix.security.pcsc.P11TokenRSAPrivateKey;
import com.ixvolix.security.pcsc.P11TokenRSAPublicKey;
import com.ixvolix.security.pcsc.PCSC;
import com.ixvolix.util.ByteUtils;
import com.ixvolix.util.CharUtils;
import com.ixvolix.util.Hex;

import java.awt.Color;
import java.awt.Font;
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
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ActionMap;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;

/**
 * Checkbox choices are kept in static fields so isCertPath and isDeletePrivKey can be read without
 * a reference to this dialog. The shared PasswDialog is static too, so every instance re-targets
 * it in its constructor.
 */
public class Export_2 extends JDialog {

    /**
     * bCertPath and deletePrivKey are written only in actionNext, from the two checkboxes, before
     * any password or confirmation dialog. They therefore keep the user's last choice even when
     * the export is later canceled or fails.
     */
    private static boolean bCertPath = false;
    private static boolean deletePrivKey = false;
    /**
     * Only actionBack writes this flag, and it only ever sets false. The delete choice that counts
     * after a finished export goes to the parent through setDeleteAfterExport.
     */
    protected static boolean deleteAfterExport = false;
    private static final long serialVersionUID = -7776192668291073525L;
    /**
     * Picks the per-user PKCS#12 directory layout in actionNext: "Application Data" under the home
     * directory when the os.name property starts with "Windows", a dot-prefixed directory
     * otherwise.
     */
    boolean isWindows = (System.getProperty("os.name").startsWith("Windows"));
    private JDialog parent = null;
    /**
     * One password dialog is shared by all instances and is created with its own frame when the
     * class loads; each constructor makes the current dialog its parent. actionNext shows it only
     * for file export or for a per-user store the user cannot open.
     */
    private static final PasswDialog passwDialog = new PasswDialog(new JFrame(), true);
    private static final ResourceBundle resources =
            ResourceBundle.getBundle("com/ixvolix/api/tools/cert/resources/Export");
    private static final String sPFX = "*.pfx";
    private static final String sULPKCS12 = "User-Level PKCS12";
    /**
     * Stays true unless the constructor had to append the per-user PKCS#12 entry itself. When
     * false, the combo listener uses the store name as the PIN key, actionNext asks for a
     * password, and a missing store file is created instead of loaded.
     */
    boolean isULPKCS12 = true;
    private String[] storeItems = {sPFX};
    /**
     * selectedTerminal holds the key whose PIN was found (the text inside parentheses, or the
     * whole name), or sPFX when there is none. selectedStore holds the display name read from the
     * combo. PCSC export passes selectedTerminal as the second argument of getInstance.
     */
    private String selectedTerminal = sPFX;
    private String selectedStore = "";
    private DefaultComboBoxModel comboBoxModel = new DefaultComboBoxModel(storeItems);
    private static final String userHome = System.getProperty("user.home");

    /**
     * Builds the destination list. "*.pfx" always comes first. When a source store name is set, it
     * is followed by every active store except the source and any name containing "JKS", plus the
     * per-user PKCS#12 entry only if it was already active. Example: active ["A (R1)"] with source
     * "A (R1)" yields only ["*.pfx"] from the loop; if CertDialog.booleanParams[3] is true, the
     * per-user entry is then appended and isULPKCS12 becomes false.
     */
    public Export_2(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        setLocationRelativeTo(null);
        passwDialog.setParent(this);
        passwDialog.setLocationRelativeTo(null);

        // This is CertDialog's own vector, not a copy, so adding the per-user entry below also
        // adds it to CertDialog.activeStoreNames for every later reader.
        Vector<String> listStores = CertDialog.activeStoreNames;
        Vector listNames = new Vector();
        listNames.add(sPFX);

        if (listStores != null && listStores.size() > 0) {
            boolean hasULPKCS12 = listStores.contains(sULPKCS12);
            if (!hasULPKCS12) {
                listStores.add(sULPKCS12);
            }
            int iSize = listStores.size();
            String sName = CertDialog.selectedStoreName;
            if (sName == null || sName.equals("")) {
            } else {
                // hasULPKCS12 is captured before the add, and it decides whether the per-user
                // entry passes this filter. If the entry was active from the start, it is listed
                // here and isULPKCS12 stays true. If it was just added, it is skipped here, and
                // only the check below can append it.
                for (int i = 0; i < iSize; i++) {
                    String selectedStore = listStores.get(i);
                    if (!selectedStore.equals(sName)) {
                        if (selectedStore.indexOf("JKS") == -1 && (hasULPKCS12 || !selectedStore.equals(sULPKCS12))) {
                            listNames.add(selectedStore);
                        }
                    }
                }
                int ind = listNames.indexOf(sULPKCS12);
                // The per-user entry is never appended when it is itself the source, so the list
                // never offers exporting a store into itself.
                if (ind == -1 && CertDialog.booleanParams[3] && !sName.equals(sULPKCS12)) {
                    // пользователь не имеет доступ к store "User-Level PKCS12",
                    // но экспорт ключа и сертификата в этот store должен выполняться
                    isULPKCS12 = false;
                    listNames.add(sULPKCS12);
                }
            }
            // Copies the Vector into the array the combo model needs. When CertDialog has no
            // active stores, this block is skipped and the combo keeps the one-item model built
            // with the fields.
            int iPos = listNames.size();
            storeItems = new String[iPos];
            for (int j = 0; j < iPos; j++) {
                storeItems[j] = (String) listNames.get(j);
            }

            comboBoxModel = new DefaultComboBoxModel(storeItems);
            jComboBoxStores.setModel(comboBoxModel);
            jComboBoxStores.setSelectedIndex(0);
        }
        repaint();
    }

    /**
     * Builds the dialog and binds Next, Cancel and Back to actionNext, closeWindow and actionBack
     * through the application framework's ActionMap, so those method names must match the strings
     * given to actionMap.get. It also creates jComboBoxStores and the checkboxes, so it must run
     * before the constructor touches them.
     */
    private void initComponents() {

        JLabel jLabel1 = new JLabel();
        JScrollPane jScrollPane1 = new JScrollPane();
        JTextArea jTextArea1 = new JTextArea();
        JButton jButtonNext = new JButton();
        JButton jButtonCancel = new JButton();
        JButton jButtonPrev = new JButton();
        JSeparator jSeparator1 = new JSeparator();
        JLabel jLabel2 = new JLabel();
        jComboBoxStores = new javax.swing.JComboBox();
        JSeparator jSeparator2 = new JSeparator();
        JLabel jLabel3 = new JLabel();
        jCheckBoxAddPath = new javax.swing.JCheckBox();
        jCheckBoxDelPrivKey = new javax.swing.JCheckBox();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        ResourceBundle bundle = ResourceBundle.getBundle("com/ixvolix/api/tools/cert/resources/Export");
        setTitle(bundle.getString("export.title"));
        setModal(true);

        jLabel1.setFont(new Font("Tahoma", 1, 11));
        jLabel1.setText(bundle.getString("export.CertAndPrivate"));
        jLabel1.setName("jLabel1");

        jScrollPane1.setBorder(null);
        jScrollPane1.setName("jScrollPane1");

        jTextArea1.setBackground(new Color(236, 233, 216));
        jTextArea1.setColumns(20);
        jTextArea1.setFont(new Font("Tahoma", 0, 11));
        jTextArea1.setLineWrap(true);
        jTextArea1.setRows(2);
        jTextArea1.setText(bundle.getString("export.CertAndPrivate.detail"));
        jTextArea1.setWrapStyleWord(true);
        jTextArea1.setBorder(null);
        jTextArea1.setName("jTextArea1");
        jScrollPane1.setViewportView(jTextArea1);

        ActionMap actionMap = Application.getInstance().getContext().getActionMap(Export_2.class, this);
        jButtonNext.setAction(actionMap.get("actionNext"));
        jButtonNext.setText(bundle.getString("button.next"));
        jButtonNext.setName("jButtonNext");

        jButtonCancel.setAction(actionMap.get("closeWindow"));
        jButtonCancel.setText(bundle.getString("button.cancel"));
        jButtonCancel.setName("jButtonCancel");

        jButtonPrev.setAction(actionMap.get("actionBack"));
        jButtonPrev.setText(bundle.getString("button.prev"));
        jButtonPrev.setName("jButtonPrev");
        jButtonPrev.setMinimumSize(new java.awt.Dimension(100, 23));

        jSeparator1.setName("jSeparator1");

        jLabel2.setFont(new Font("Tahoma", 1, 11));
        jLabel2.setText(bundle.getString("export.selectStore"));
        jLabel2.setName("jLabel2");

        // The model set here holds only "*.pfx"; the constructor may replace it. Every selection
        // change is routed to jComboBoxStoresActionPerformed.
        jComboBoxStores.setModel(comboBoxModel);
        jComboBoxStores.setName("jComboBoxStores");
        jComboBoxStores.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionEvent) {
                jComboBoxStoresActionPerformed(actionEvent);
            }
        });

        jSeparator2.setName("jSeparator2");

        jLabel3.setText(bundle.getString("pfx.label"));
        jLabel3.setName("jLabel3");

        jCheckBoxAddPath.setText(bundle.getString("pfx.certPath"));
        jCheckBoxAddPath.setToolTipText(bundle.getString("pfx.certPath"));
        jCheckBoxAddPath.setName("jCheckBoxAddPath");
        // The certificate-path checkbox is hidden, so the user cannot tick it and isCertPath
        // reports its default false unless code selects it.
        jCheckBoxAddPath.setVisible(false);

        jCheckBoxDelPrivKey.setText(bundle.getString("pfx.delete"));
        jCheckBoxDelPrivKey.setToolTipText(bundle.getString("pfx.delete"));
        jCheckBoxDelPrivKey.setName("jCheckBoxDelPrivKey");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addGap(66, 66, 66).addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 365, Short.MAX_VALUE)).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(jSeparator1, GroupLayout.DEFAULT_SIZE, 421, Short.MAX_VALUE).addGroup(layout.createSequentialGroup().addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING).addGroup(layout.createSequentialGroup().addComponent(jLabel1).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 38, Short.MAX_VALUE)).addGroup(layout.createSequentialGroup().addComponent(jButtonPrev).addGap(18, 18, 18))).addComponent(jButtonNext).addGap(18, 18, 18).addComponent(jButtonCancel)))).addGroup(layout.createSequentialGroup().addContainerGap().addComponent(jLabel2)).addGroup(layout.createSequentialGroup().addContainerGap().addComponent(jLabel3)).addGroup(layout.createSequentialGroup().addGap(34, 34, 34).addComponent(jCheckBoxDelPrivKey).addGap(14, 14, 14)).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addGap(10, 10, 10).addComponent(jCheckBoxAddPath)).addComponent(jSeparator2, GroupLayout.DEFAULT_SIZE, 421, Short.MAX_VALUE))).addGroup(layout.createSequentialGroup().addGap(47, 47, 47).addComponent(jComboBoxStores, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))).addContainerGap()));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addComponent(jLabel1).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(8, 8, 8).addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jLabel2).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(jComboBoxStores, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(15, 15, 15).addComponent(jLabel3).addGap(17, 17, 17).addComponent(jSeparator2, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(jCheckBoxAddPath).addGap(3, 3, 3).addComponent(jCheckBoxDelPrivKey).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 113, Short.MAX_VALUE).addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jButtonCancel).addComponent(jButtonNext).addComponent(jButtonPrev)).addContainerGap()));

        pack();
    }

    /**
     * Turns the chosen store into its key in CertDialog.listPw. An inaccessible per-user store
     * uses its own name; other stores use the text between the first "(" and the first ")", or the
     * whole name when either bracket is missing. Example: "Card (Reader 1)" gives "Reader 1". With
     * a stored PIN, selectedTerminal becomes that key. Without one, any non-file store brings up a
     * yes/no prompt and then LoginDialog, and a non-empty password is saved under the key.
     */
    @SuppressWarnings("unchecked")
    private void jComboBoxStoresActionPerformed(ActionEvent evt) {

        boolean isPIN = false;
        selectedTerminal = sPFX;
        selectedStore = (String) jComboBoxStores.getSelectedItem();
        String sKey = null;
        if (selectedStore.equals(sULPKCS12) && !isULPKCS12) {
            sKey = sULPKCS12;
        } else {
            int iStart = selectedStore.indexOf("(");
            int iEnd = selectedStore.indexOf(")");
            if (iStart == -1 || iEnd == -1) {
                sKey = selectedStore;
            } else {
                sKey = selectedStore.substring(iStart + 1, iEnd);
            }
        }

        // An empty stored string counts the same as no PIN.
        String sPin = CertDialog.listPw.get(sKey);
        if (sPin == null || sPin.equals("")) {
        } else {
            isPIN = true;
            selectedTerminal = sKey;
        }
        // "*.pfx" never triggers a login prompt here; its password is asked later by PasswDialog
        // in actionNext.
        if (!isPIN && !sKey.equals(sPFX)) {
            int res = JOptionPane.showConfirmDialog(null, resources.getString("error.noPIN.dialog"), selectedStore, JOptionPane.YES_NO_OPTION);
            if (res == JOptionPane.YES_OPTION) {
                LoginDialog loginDialog = CertDialog.loginDialog;
                loginDialog.setStoreName(selectedStore);
                loginDialog.setVisible(true);
                String sPW = loginDialog.getPw();

                try {
                    if (sPW == null || sPW.equals("")) {
                    } else {
                        CertDialog.listPw.put(sKey, sPW);
                        selectedTerminal = sKey;
                    }
                } catch (Exception ex) {
                }
            }
        }
        // A non-editable JComboBox ignores setSelectedItem for an object that is not in its list,
        // so a key such as "Reader 1" leaves the chosen entry in place. sPFX is always listed, so
        // declining the login, or giving an empty password, switches the combo back to "*.pfx".
        // selectedStore is then read back from whatever is selected.
        jComboBoxStores.setSelectedItem(selectedTerminal);
        selectedStore = (String) jComboBoxStores.getSelectedItem();
        repaint();
    }

    /**
     * Bound to Cancel. It closes only this page and leaves the parent dialog and the CertDialog
     * state as they are.
     */
    @Action
    public void closeWindow() {
        dispose();
        setVisible(false);
    }

    /**
     * Runs the export. Checkbox states are saved and this page is hidden first, so every early
     * return below leaves the wizard hidden, with no message unless a dialog is shown explicitly.
     * The steps are: an optional password dialog, a summary and confirmation, key checks, then one
     * of four writers chosen by selectedStore (file, per-user PKCS#12, token matched by name, or a
     * parenthesised card name). Only a path that reaches the end sets CertDialog.isExportOK.
     */
    @Action
    public void actionNext() {

        bCertPath = jCheckBoxAddPath.isSelected();
        deletePrivKey = jCheckBoxDelPrivKey.isSelected();
        setVisible(false);
        repaint();

        if (selectedTerminal.equals(sPFX) || (!isULPKCS12 && selectedStore.equals(sULPKCS12))) {
            // если экспорт ключа и сертификата в файл или
            // store "User-Level PKCS12" пользователю не доступен,
            // то надо запросить имя и пароль
            passwDialog.setStoreName(selectedTerminal);
            passwDialog.setVisible(true);
            // isCanceled is static, so it reports the outcome of the shared dialog's most recent
            // showing.
            if (PasswDialog.isCanceled()) {
                return;
            }
        }

        EndingDialog endingDialog = new EndingDialog(new JFrame(), true);
        endingDialog.setLocationRelativeTo(null);
        // The summary always reports the private key as exported. The next two lines mirror the
        // checkboxes, and the destination line ends with the file name or store name appended
        // below.
        String s = resources.getString("res.exportPrivKey") + " " + resources.getString("res.Yes");
        s += "\n" + resources.getString("res.deletePrivKey") + " ";
        if (jCheckBoxDelPrivKey.isSelected()) {
            s += resources.getString("res.Yes");
        } else {
            s += resources.getString("res.No");
        }
        s += "\n" + resources.getString("res.certChain") + " ";
        if (jCheckBoxAddPath.isSelected()) {
            s += resources.getString("res.Yes");
        } else {
            s += resources.getString("res.No");
        }
        s += "\n" + resources.getString("res.sourceStore") + " " + CertDialog.selectedStoreName;
        s += "\n" + resources.getString("res.destStore") + " ";

        // bNone stops the export silently, before the summary is shown. It is set when no
        // non-empty PIN is stored under sKey, which also applies to the "*.pfx" key. For file
        // export it is also set when the password dialog was canceled or PfxDialog returned no
        // file name. Example: "Card (Reader 1)" gives the key "Reader 1".
        boolean bNone = false;
        String sKey = selectedStore;
        String sPFXFile = null;
        int iStart = selectedStore.indexOf("(");
        if (iStart != -1) {
            sKey = selectedStore.substring(iStart + 1, selectedStore.indexOf(")"));
            sKey = sKey.trim();
        }
        String sPin = CertDialog.listPw.get(sKey);
        if (sPin == null || sPin.equals("")) {
            bNone = true;
        }
        if (sKey.equals(sPFX)) {
            if (passwDialog == null || PasswDialog.isCanceled()) {
                bNone = true;
            } else {
                sPFXFile = PfxDialog.getPfxFileName();
                if (sPFXFile == null || sPFXFile.equals("")) {
                    bNone = true;
                }
                s += sPFXFile;
            }
        } else {
            s += selectedStore;
        }

        if (bNone) {
            return;
        } else {
            endingDialog.setText(s);
            endingDialog.setVisible(true);
        }

        // Nothing is written before the user confirms the summary, so canceling here leaves every
        // destination unchanged.
        if (endingDialog.isCanceled()) {
            return;
        }

        // The alias comes from column 3 of the row selected in CertDialog's table, so a row must
        // be selected. The same alias names the PKCS#12 entry, the token friendly name and the
        // card object.
        JTable table = CertDialog.selectedTable;
        String alias = (String) table.getValueAt(table.getSelectedRow(), 3);
        X509Certificate cert = CertDialog.certSelected;
        PublicKey publicKey = cert.getPublicKey();
        PrivateKey privateKey = CertDialog.selectedPrivKey;

        // These checks run only after confirmation. isPrivKey false means the certificate has no
        // key, and a null selectedPrivKey means the key could not be obtained; either case shows
        // an error and stops.
        if (!CertDialog.isPrivKey) {
            JOptionPane.showMessageDialog(null, resources.getString("error.keyNot"), resources.getString("error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (CertDialog.selectedPrivKey == null) {
            JOptionPane.showMessageDialog(null, resources.getString("error.keyNotExportable"), resources.getString("error"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Every destination receives a chain holding only the selected certificate.
        X509Certificate[] certChain = new X509Certificate[1];
        certChain[0] = cert;

        // File export builds a new empty PKCS#12 store from the provider named in getInstance and
        // puts one key entry in it. The same PIN protects both the entry and the file. Any
        // failure, including an unwritable path, shows the not-exportable error. requiredRefresh
        // is cleared before the write, whether or not the write succeeds.
        if (selectedStore.equals(sPFX)) {
            CertDialog.requiredRefresh = false;
            try {
                KeyStore trustStore = KeyStore.getInstance("PKCS12", "AMB");
                trustStore.load(null, null);
                trustStore.setKeyEntry(alias, privateKey, sPin.toCharArray(), certChain);
                FileOutputStream trustFos = new FileOutputStream(sPFXFile);
                try {
                    trustStore.store(trustFos, sPin.toCharArray());
                } finally {
                    trustFos.close();
                }
                // After a successful write, the "*.pfx" PIN is dropped from listPw, so bNone stops
                // a later file export until a PIN is stored under that key again.
                CertDialog.listPw.remove(selectedStore);
            } catch (Exception e) {
                JOptionPane.showMessageDialog(null, resources.getString("error.keyNotExportable"), resources.getString("error"), JOptionPane.ERROR_MESSAGE);
                return;
            }
        } else if (selectedStore.equals(sULPKCS12)) {
            // The per-user store is usercerts.p12 in a store directory under the home directory:
            // inside "Application Data" on Windows, inside a dot-prefixed directory elsewhere.
            // Example on a non-Windows system with home "/home/u": sDir is "/home/u/.", so the
            // next path segment becomes a hidden directory.
            try {
                String sDir = null;
                if (isWindows) {
                    sDir = userHome + File.separator + "Application Data" + File.separator;
                } else {
                    sDir = userHome + File.separator + ".";
                }

                String sFile = sDir + "AMB" + File.separator + "store" + File.separator + "usercerts.p12";
                File file = new File(sFile);
                KeyStore trustStore = KeyStore.getInstance("PKCS12", "AMB");
                // When isULPKCS12 is false and the file is missing, the store starts empty and its
                // directory and file are created. Otherwise the existing file is loaded with the
                // PIN, and a wrong PIN ends the export in the catch.
                if (!isULPKCS12 && !file.exists()) {
                    trustStore.load(null, null);
                    sDir = userHome + File.separator;
                    if (!isWindows) {
                        sDir += ".";
                    } else {
                        sDir += "Application Data" + File.separator;
                    }
                    // Rebuilds the parent directory of sFile, so mkdirs creates exactly the
                    // directories the file needs before createNewFile runs.
                    sDir = sDir + "AMB" + File.separator + "store" + File.separator;
                    File fDir = new File(sDir);
                    if (!fDir.isDirectory()) {
                        fDir.mkdirs();
                    }
                    file.createNewFile();
                } else {
                    FileInputStream fis = new FileInputStream(file);
                    try {
                        trustStore.load(fis, sPin.toCharArray());
                    } finally {
                        fis.close();
                    }
                }

                // An existing chain under the alias means its entry would be replaced, so the user
                // must confirm; answering No stops without writing.
                Certificate[] chain = trustStore.getCertificateChain(alias);
                if (chain != null) {
                    int result = JOptionPane.showConfirmDialog(null,
                            resources.getString("error.isCert") + "\n\n" + resources.getString("error.replace") + "\n", selectedStore, JOptionPane.YES_NO_OPTION);
                    if (result != JOptionPane.YES_OPTION) {
                        return;
                    }
                }
                // Both the entry password and the store password are the PIN from listPw, and the
                // whole store is rewritten to the same file.
                trustStore.setKeyEntry(alias, privateKey, sPin.toCharArray(), certChain);
                FileOutputStream trustFos = new FileOutputStream(file);
                try {
                    trustStore.store(trustFos, sPin.toCharArray());
                } finally {
                    trustFos.close();
                }
            } catch (Exception e) {
                // Errors in the per-user branch go only to standard output; the user sees no
                // dialog and isExportOK stays unset.
                System.out.println(selectedStore + ": " + e.toString());
                return;
            }

        } else if (selectedStore.indexOf("FToken") != -1) {
            // iSession stays -1 until a session is opened, so the finally block closes only a
            // session that exists. After each CertDialog.dll call, a negative lastError or
            // lastWindowsError counts as failure, is printed, and ends the export.
            int iSession = -1;
            try {
                if (CertDialog.dll == null) {
                    System.out.println(selectedStore + ": not loaded Library.");
                    return;
                }

                // Only the first slot in the returned list is used, even when several are present.
                int[] slots = CertDialog.dll.Pkcs11GetSlotList(true);
                if (CertDialog.dll.lastError < 0 || CertDialog.dll.lastWindowsError < 0) {
                    System.out.println("FToken GetSlotList: LastError = " + CertDialog.dll.lastError + "; WinError = " + CertDialog.dll.lastWindowsError);
                    return;
                } else if (slots == null || (slots.length < 1)) {
                    System.out.println(selectedStore + ": slots not exists.");
                    return;
                } else {
                    iSession = CertDialog.dll.Pkcs11OpenSession(slots[0], Long.valueOf(6).intValue());
                    if (CertDialog.dll.lastError < 0 || CertDialog.dll.lastWindowsError < 0) {
                        System.out.println("FToken OpenSession Slot " + slots[0] + ": LastError = " + CertDialog.dll.lastError + "; WinError = " + CertDialog.dll.lastWindowsError);
                        return;
                    } else {
                        // Pkcs11Login returning false with no negative error code is reported as a
                        // wrong PIN.
                        boolean b = CertDialog.dll.Pkcs11Login(iSession, 1, sPin);
                        if (CertDialog.dll.lastError < 0 || CertDialog.dll.lastWindowsError < 0) {
                            System.out.println("FToken Login Slot " + slots[0] + ": LastError = " + CertDialog.dll.lastError + "; WinError = " + CertDialog.dll.lastWindowsError);
                            return;
                        } else if (!b) {
                            System.out.println("FToken error PIN. Slot = " + slots[0]);
                            return;
                        } else {
                            String[] conts = CertDialog.dll.Pkcs11GetConteiners(iSession);
                            if (CertDialog.dll.lastError < 0 || CertDialog.dll.lastWindowsError < 0) {
                                System.out.println("FToken GetConteiners Slot " + slots[0] + ": LastError = " + CertDialog.dll.lastError + "; WinError = " + CertDialog.dll.lastWindowsError);
                                return;
                            }

                            // Containers whose export fails are logged and left out of vecData,
                            // and the loop carries on with the rest.
                            Vector<byte[]> vecData = new Vector<byte[]>();
                            for (int i = 0; i < conts.length; i++) {
                                byte[] data = CertDialog.dll.Pkcs11ExportObject(iSession, conts[i], false);
                                if (CertDialog.dll.lastError >= 0 && CertDialog.dll.lastWindowsError >= 0) {
                                    vecData.add(data);
                                } else {
                                    System.out.println("FToken ExportObject Slot " + slots[0] + ", Container " + conts[i] + ": LastError = " + CertDialog.dll.lastError + "; WinError = " + CertDialog.dll.lastWindowsError);
                                }
                            }

                            // готовим AdditionalObject для FrindlyName
                            byte[] publicAppl = null;
                            // The friendly-name object is two bytes from ByteUtils.shortToByte
                            // holding the byte length, followed by the alias in UTF-16LE. Example:
                            // alias "AB" encodes to 4 bytes, so publicAppl is 6 bytes long. An
                            // empty alias leaves publicAppl null.
                            if (alias != null && !alias.equals("")) {
                                byte[] data = alias.getBytes("UTF-16LE");
                                short len = (short) data.length;
                                publicAppl = new byte[len + 2];
                                byte[] slen = ByteUtils.shortToByte(len);
                                publicAppl[0] = slen[0];
                                publicAppl[1] = slen[1];
                                System.arraycopy(data, 0, publicAppl, 2, len);
                            }

                            // готовим AdditionalObject для Certificate
                            byte[] publicVal = null;
                            // The certificate object uses the same two-byte length prefix,
                            // followed by the encoding from getEncoded.
                            if (cert != null) {
                                byte[] data = cert.getEncoded();
                                short len = (short) data.length;
                                publicVal = new byte[len + 2];
                                byte[] slen = ByteUtils.shortToByte(len);
                                publicVal[0] = slen[0];
                                publicVal[1] = slen[1];
                                System.arraycopy(data, 0, publicVal, 2, len);
                            }

                            String handle = "";
                            String sNum = "";
                            Date date = new Date();
                            // The generator comes from the provider named in getInstance and is
                            // seeded with the current date's text before any bytes are drawn.
                            SecureRandom random = SecureRandom.getInstance("DSTU4145", "AMB");
                            random.setSeed(date.toString().getBytes());
                            byte[] data = new byte[16];

                            // случайное имя контейнера, не совпадающее с уже существующими
                            while (true) {
                                // Draws 16 random bytes, hex-encodes them, and splits the text
                                // into groups of 8, 4, 4 and 4 characters plus the rest. With 32
                                // hex characters, this gives the 8-4-4-4-12 shape.
                                random.nextBytes(data);
                                handle = Hex.encode(data);
                                sNum = handle.substring(0, 8) + "-" + handle.substring(8, 12) + "-" + handle.substring(12, 16) + "-" + handle.substring(16, 20) + "-" + handle.substring(20);
                                // A candidate name is retried while any existing container name
                                // contains it as a substring.
                                boolean empty = true;
                                for (int i = 0; i < conts.length; i++) {
                                    if (conts[i].indexOf(sNum) != -1) {
                                        empty = false;
                                        break;
                                    }
                                }
                                if (empty) {
                                    break;
                                }
                            }

                            // расчитываем suffix контейнера в зависимости от KeyUsage
                            boolean[] boolUses = cert.getKeyUsage();
                            String sCont;
                            // getKeyUsage returns the X.509 keyUsage bits by index, where 2, 3 and
                            // 4 are keyEncipherment, dataEncipherment and keyAgreement. A
                            // certificate with no keyUsage extension, or with any of these bits
                            // set, gets "-keyx"; otherwise it gets "-sign".
                            if (boolUses == null) {
                                sCont = sNum + "-keyx";
                            } else if (boolUses[2] || boolUses[4] || boolUses[3]) {
                                sCont = sNum + "-keyx";
                            } else {
                                sCont = sNum + "-sign";
                            }

                            // JCA.getName maps the key algorithm name to the name tested below.
                            // When it has no mapping, the raw algorithm name is kept, so the
                            // substring tests still run on it.
                            String sPubKey = publicKey.getAlgorithm();
                            String sOID = JCA.getName(sPubKey);
                            if (sOID == null) {
                                sOID = sPubKey;
                            }

                            byte[] publicObj = null;
                            byte[] publicVal2 = null;
                            byte[] privateObj = null;
                            byte[] privateVal = null;

                            if (sOID.indexOf("RSA") != -1) {
                                // RSA keys are accepted only when the certificate's extended key
                                // usage list contains this exact OID string.
                                List list = cert.getExtendedKeyUsage();
                                if (list == null || !list.contains("1.2.804.2.1.1.1.1.1")) {
                                    String sMess = selectedStore + ": " + resources.getString("error.keyNotSupport") + " - " + sOID;
                                    System.out.println(sMess);
                                    JOptionPane.showMessageDialog(null, alias + "\n" + sMess, resources.getString("export.title"), JOptionPane.ERROR_MESSAGE);
                                    return;
                                }

                                // для RSA ключей к suffix добавляем, в зависимости от алгоритма подписи сертификата, код используемого ЭЦП алгоритма
                                String sSigAlg = cert.getSigAlgName();
                                // For RSA, the code suffix comes from the certificate's signature
                                // algorithm, not from the key: GOST34310 adds -804, DSTU4145PB
                                // adds -805 and DSTU4145ONB adds -806. Any other algorithm is
                                // refused with an error dialog.
                                String sSigOID = JCA.getName(sSigAlg);
                                if (sSigOID == null) {
                                    sSigOID = sSigAlg;
                                }
                                if (sSigOID.indexOf("GOST34310") != -1) {
                                    sCont += "-804";
                                } else if (sSigOID.indexOf("DSTU4145PB") != -1) {
                                    sCont += "-805";
                                } else if (sSigOID.indexOf("DSTU4145ONB") != -1) {
                                    sCont += "-806";
                                } else {
                                    String sMess = selectedStore + ": " + resources.getString("error.keyNotSupport") + " - " + sOID;
                                    System.out.println(sMess);
                                    JOptionPane.showMessageDialog(null, alias + "\n" + sMess, resources.getString("export.title"), JOptionPane.ERROR_MESSAGE);
                                    return;
                                }
                                P11TokenRSAPublicKey publicKey1 = null;
                                P11TokenRSAPrivateKey privateKey1 = null;
                                // The private key is cast to the same family as the public key,
                                // either the JDK RSA interfaces or the library's PKCS#1 classes. A
                                // mismatch throws ClassCastException, which the outer catch
                                // prints.
                                if (publicKey instanceof RSAPublicKey) {
                                    publicKey1 = new P11TokenRSAPublicKey((RSAPublicKey) publicKey);
                                    privateKey1 = new P11TokenRSAPrivateKey((RSAPrivateKey) privateKey, ((RSAPublicKey) publicKey).getPublicExponent());
                                } else {
                                    publicKey1 = new P11TokenRSAPublicKey((com.ixvolix.security.crypto.pkcs.pkcs1.RSAPublicKey) publicKey);
                                    privateKey1 = new P11TokenRSAPrivateKey((com.ixvolix.security.crypto.pkcs.pkcs1.RSAPrivateKey) privateKey, ((com.ixvolix.security.crypto.pkcs.pkcs1.RSAPublicKey) publicKey).getPublicExponent());
                                }
                                publicObj = CharUtils.toByteArray(publicKey1.getCKA_APPLICATION());
                                publicVal2 = publicKey1.getCKA_VALUE();
                                privateObj = CharUtils.toByteArray(privateKey1.getCKA_APPLICATION());
                                privateVal = privateKey1.getCKA_VALUE();

                            } else if (sOID.indexOf("DSTU4145") != -1) {
                                // DSTU4145 keys pick their code from the variant and the
                                // keyAgreement bit at index 4. Without that bit, PB gives -805 and
                                // ONB gives -806; with it, PB gives -807 and ONB gives -808. A
                                // name matching neither variant gets no code suffix.
                                if (sOID.indexOf("DSTU4145PB") != -1) {
                                    if (boolUses == null || !boolUses[4]) {
                                        sCont += "-805";
                                    } else {
                                        sCont += "-807";
                                    }
                                } else if (sOID.indexOf("DSTU4145ONB") != -1) {
                                    if (boolUses == null || !boolUses[4]) {
                                        sCont += "-806";
                                    } else {
                                        sCont += "-808";
                                    }
                                }

                                // These casts need the library's own DSTU4145 key classes; any
                                // other key class throws and ends in the outer catch.
                                DSTU4145PublicKey publicKey1 = (DSTU4145PublicKey) publicKey;
                                P11DSTU4145PublicKey p11Public = new P11DSTU4145PublicKey(publicKey1);
                                publicObj = CharUtils.toByteArray(p11Public.getCKA_APPLICATION());
                                publicVal2 = p11Public.getCKA_VALUE();

                                DSTU4145PrivateKey privateKey1 = (DSTU4145PrivateKey) privateKey;
                                P11DSTU4145PrivateKey p11Private = new P11DSTU4145PrivateKey(privateKey1);
                                privateObj = CharUtils.toByteArray(p11Private.getCKA_APPLICATION());
                                privateVal = p11Private.getCKA_VALUE();
                            } else if (sOID.indexOf("GOST34310") != -1) {
                                // GOST34310 keys always get -804, whatever their key usage.
                                sCont += "-804";
                                GOST34310PublicKey publicKey1 = (GOST34310PublicKey) publicKey;
                                P11GOST34310PublicKey p11Public = new P11GOST34310PublicKey(publicKey1);
                                publicObj = CharUtils.toByteArray(p11Public.getCKA_APPLICATION());
                                publicVal2 = p11Public.getCKA_VALUE();

                                GOST34310PrivateKey privateKey1 = (GOST34310PrivateKey) privateKey;
                                P11GOST34310PrivateKey p11Private = new P11GOST34310PrivateKey(privateKey1);
                                privateObj = CharUtils.toByteArray(p11Private.getCKA_APPLICATION());
                                privateVal = p11Private.getCKA_VALUE();
                            } else {
                                String sMess = selectedStore + ": " + resources.getString("error.keyNotSupport") + " - " + sOID;
                                System.out.println(sMess);
                                JOptionPane.showMessageDialog(null, alias + "\n" + sMess, resources.getString("export.title"), JOptionPane.ERROR_MESSAGE);
                                return;
                            }

                            // Token objects are named from the container base plus "-fname",
                            // "-cert", "-pub" and "-pri". A failed certificate, public key or
                            // private key import stops the export. A failure on the friendly
                            // name is logged, and the export is still reported as finished.
                            boolean result = CertDialog.dll.Pkcs11ImportObject(iSession, sCont + "-fname", null, publicAppl);
                            if (!result) {
                                System.out.println("Export to " + selectedStore + ": error saving FrindlyName.");
                                if (CertDialog.dll.lastError < 0 || CertDialog.dll.lastWindowsError < 0) {
                                    System.out.println(" LastError = " + CertDialog.dll.lastError + "; WinError = " + CertDialog.dll.lastWindowsError);
                                }
                            }

                            // The certificate object is imported with a null attribute block and
                            // only the length-prefixed encoding built above.
                            result = CertDialog.dll.Pkcs11ImportObject(iSession, sCont + "-cert", null, publicVal);
                            if (!result) {
                                System.out.println("Export to " + selectedStore + ": error saving Certificate.");
                                if (CertDialog.dll.lastError < 0 || CertDialog.dll.lastWindowsError < 0) {
                                    System.out.println(" LastError = " + CertDialog.dll.lastError + "; WinError = " + CertDialog.dll.lastWindowsError);
                                }
                                return;
                            }

                            // The public and private key objects are written only when both their
                            // attribute data from getCKA_APPLICATION and their value are present.
                            // Each part gets the same two-byte length prefix. Example: a 10-byte
                            // attribute array becomes a 12-byte publicOBJ2.
                            if (publicObj != null && publicVal2 != null) {
                                short len = (short) publicObj.length;
                                byte[] slen = ByteUtils.shortToByte(len);
                                byte[] publicOBJ2 = new byte[len + 2];
                                publicOBJ2[0] = slen[0];
                                publicOBJ2[1] = slen[1];
                                System.arraycopy(publicObj, 0, publicOBJ2, 2, len);

                                len = (short) publicVal2.length;
                                slen = ByteUtils.shortToByte(len);
                                byte[] publicVal3 = new byte[len + 2];
                                publicVal3[0] = slen[0];
                                publicVal3[1] = slen[1];
                                System.arraycopy(publicVal2, 0, publicVal3, 2, len);

                                result = CertDialog.dll.Pkcs11ImportObject(iSession, sCont + "-pub", publicOBJ2, publicVal3);
                                if (!result) {
                                    System.out.println("Export to " + selectedStore + ": error saving PublicKey.");
                                    if (CertDialog.dll.lastError < 0 || CertDialog.dll.lastWindowsError < 0) {
                                        System.out.println(" LastError = " + CertDialog.dll.lastError + "; WinError = " + CertDialog.dll.lastWindowsError);
                                    }
                                    return;
                                }
                            }
                            // The private key is written last. A failure here returns with the
                            // friendly name, certificate and public key already written to the
                            // token.
                            if (privateObj != null && privateVal != null) {
                                short len = (short) privateObj.length;
                                byte[] slen = ByteUtils.shortToByte(len);
                                byte[] privateObj2 = new byte[len + 2];
                                privateObj2[0] = slen[0];
                                privateObj2[1] = slen[1];
                                System.arraycopy(privateObj, 0, privateObj2, 2, len);

                                len = (short) privateVal.length;
                                slen = ByteUtils.shortToByte(len);
                                byte[] privateVal2 = new byte[len + 2];
                                privateVal2[0] = slen[0];
                                privateVal2[1] = slen[1];
                                System.arraycopy(privateVal, 0, privateVal2, 2, len);

                                result = CertDialog.dll.Pkcs11ImportObject(iSession, sCont + "-pri", privateObj2, privateVal2);
                                if (!result) {
                                    System.out.println("Export to " + selectedStore + ": error saving PrivateKey.");
                                    if (CertDialog.dll.lastError < 0 || CertDialog.dll.lastWindowsError < 0) {
                                        System.out.println(" LastError = " + CertDialog.dll.lastError + "; WinError = " + CertDialog.dll.lastWindowsError);
                                    }
                                    return;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                System.out.println(selectedStore + ": " + e.toString());
                return;
            } finally {
                // This runs on every return inside the try, including the error returns, so an
                // opened session is closed; an iSession of -1 means none was opened.
                if (iSession != -1) {
                    CertDialog.dll.Pkcs11CloseSession(iSession);
                }
            }
        } else {
            // другие терминалы от другой реализации
            iStart = selectedStore.indexOf("(");
            // The remaining stores must be named in the form "name (terminal)". The part before
            // "(" chooses the library, and selectedTerminal names the terminal; a name without "("
            // is reported as unsupported.
            if (iStart == -1) {
                System.out.println("Export to " + selectedStore + ": Not supported store.");
                return;
            }
            sKey = selectedStore.substring(0, iStart).trim();
            String sLibrary = null;
            // The first cardParams row whose column 0 contains the name prefix supplies the
            // library from column 1. The match is by substring, so row order decides between
            // overlapping names.
            for (int i = 0; i < CertDialog.cardParams.length; i++) {
                if (CertDialog.cardParams[i][0].indexOf(sKey) != -1) {
                    sLibrary = CertDialog.cardParams[i][1];
                    break;
                }
            }
            if (sLibrary == null) {
                System.out.println("Export to " + selectedStore + ": Library not found.");
                return;
            }

            PCSC tokenSession = null;
            try {
                tokenSession = PCSC.getInstance(sLibrary, selectedTerminal, false, false);
                try {
                    // Failures while loading with the PIN are rethrown as IOException carrying
                    // only the message, which the catch below prints.
                    tokenSession.load(sPin.toCharArray());
                } catch (Exception e) {
                    throw new IOException(e.getMessage());
                }
                
                int keyType = 0;
                String sPubKey = publicKey.getAlgorithm();
                String sOID = JCA.getName(sPubKey);
                if (sOID == null) {
                    sOID = sPubKey;
                }

                boolean[] boolUses = cert.getKeyUsage();
                // keyType uses the same codes as the token suffixes. RSA takes its code from the
                // signature algorithm (804, 805 or 806), DSTU4145 from its variant and
                // keyAgreement bit (805 to 808), and GOST34310 always gets 804. A DSTU4145 name
                // matching neither variant leaves keyType at 0.
                if (sOID.indexOf("RSA") != -1) {
                    // для RSA ключей получаем алгоритм ЭЦП
                    sPubKey = cert.getSigAlgName();
                    sOID = JCA.getName(sPubKey);
                    if (sOID == null) {
                        sOID = sPubKey;
                    }
                    if (sOID.indexOf("GOST34310") != -1) {
                        keyType = 804;
                    } else if (sOID.indexOf("DSTU4145PB") != -1) {
                        keyType = 805;
                    } else if (sOID.indexOf("DSTU4145ONB") != -1) {
                        keyType = 806;
                    } else {
                        String sMess = selectedStore + ": " + resources.getString("error.keyNotSupport") + " - " + sOID;
                        System.out.println(sMess);
                        JOptionPane.showMessageDialog(null, alias + "\n" + sMess, resources.getString("export.title"), JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                } else if (sOID.indexOf("DSTU4145") != -1) {
                    if (sOID.indexOf("DSTU4145PB") != -1) {
                        if (boolUses == null || !boolUses[4]) {
                            keyType = 805;
                        } else {
                            keyType = 807;
                        }
                    } else if (sOID.indexOf("DSTU4145ONB") != -1) {
                        if (boolUses == null || !boolUses[4]) {
                            keyType = 806;
                        } else {
                            keyType = 808;
                        }
                    }
                } else if (sOID.indexOf("GOST34310") != -1) {
                    keyType = 804;
                } else {
                    String sMess = selectedStore + ": " + resources.getString("error.keyNotSupport") + " - " + sOID;
                    System.out.println(sMess);
                    JOptionPane.showMessageDialog(null, alias + "\n" + sMess, resources.getString("export.title"), JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // The key pair, certificate, alias and code are written in a single call; any
                // exception ends the export through the catch below.
                tokenSession.writeToCard(publicKey, privateKey, cert, alias, keyType);
            } catch (Exception e) {
                System.out.println("Export to " + selectedStore + ": " + e.toString());
                return;
            } finally {
                if (tokenSession != null) {
                    try {
                        tokenSession.closeSession();
                    } catch (Exception ex) {
                    }
                }
            }
        }

        // export объектов из store завершен
        CertDialog.isExportOK = true;
        // Reached only when the chosen writer finished without returning early. The parent must be
        // an Export_1 set through setParent, or the cast fails; the delete choice is handed to the
        // parent and not acted on here.
        if (jCheckBoxDelPrivKey.isSelected()) {
            ((Export_1) parent).setDeleteAfterExport(true);
        } else {
            ((Export_1) parent).setDeleteAfterExport(false);
        }
    }

    /**
     * Returns to the previous page: hides this dialog, clears the static deleteAfterExport flag
     * and shows the parent again. parent must have been set through setParent before Back is
     * pressed.
     */
    @Action
    public void actionBack() {
        setVisible(false);
        setLocationRelativeTo(null);
        repaint();
        deleteAfterExport = false;
        parent.setLocationRelativeTo(null);
        parent.setVisible(true);
        parent.repaint();
    }
    private javax.swing.JCheckBox jCheckBoxAddPath;
    private javax.swing.JCheckBox jCheckBoxDelPrivKey;
    private javax.swing.JComboBox jComboBoxStores;

    /**
     * Must be called with the Export_1 page before Next or Back is used, because both of them
     * dereference parent.
     */
    protected void setParent(JDialog parent) {
        this.parent = parent;
    }

    /**
     * Returns the static value last written by actionNext from any instance, and false before the
     * first Next.
     */
    protected static boolean isCertPath() {
        return bCertPath;
    }

    protected static boolean isDeletePrivKey() {
        return deletePrivKey;
    }
}
