/*
 * Imports a certificate or PFX file into a user key store in one pass: the dialog collects a file
 * path and a store, and actionNext reads the file, then runs the login, friendly-name,
 * store-password and summary dialogs before writeStore loads, updates and rewrites the store file.
 * setVisible(true) resets the cancelled flag and rebuilds the store list, so callers show the
 * dialog and, once it hides, read isCanceled and getFileName. Store passwords are shared with
 * CertDialog through its listPw map, and the login dialog is the one kept in
 * CertDialog.loginDialog.
 */
package com.ixvolix.api.tools.cert;

import java.awt.Font;
import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ActionMap;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;

/**
 * Import wizard: takes a certificate file (.cer, .crt, .der, DER or PEM) or a PFX file (.pfx,
 * .p12), a destination store and a friendly name, and writes the certificate, with the private
 * key of a PFX, into that store under the friendly name. The stores offered are those of the
 * user that the configuration enables: the user PKCS12 store and the user JKS stores.
 */
public class Import_1 extends JDialog {

    private static final long serialVersionUID = -6829373525447917224L;
    /**
     * Store names shown in the list; getStoreFile, getStorePassword and writeStore compare against
     * these same strings, and they are also the keys under which passwords sit in
     * CertDialog.listPw.
     */
    private static final String sULPKCS12 = "User-Level PKCS12";
    private static final String sULJKS = "User-Level JKS";
    private static final String sUCJKS = "User-Client JKS";
    private final transient ResourceBundle resources = ResourceBundle.getBundle("com/ixvolix/api/tools/cert/resources/Export"); // NOI18N
    /**
     * Chooses between the Windows and the other folder layouts in getStoreFile.
     */
    private final boolean isWindows = System.getProperty("os.name").startsWith("Windows");
    private final String userHome = System.getProperty("user.home");
    /**
     * One password dialog for the wizard's whole life, owned by a hidden frame; the constructor
     * passes this dialog to its setParent.
     */
    private final PasswDialog passwDialog = new PasswDialog(new JFrame(), true);
    /**
     * Starts true for every showing; only a completed import clears it.
     */
    private boolean isCancel = true;
    /**
     * Empty until an import completes; a later showing that is cancelled keeps the previous value.
     */
    private String fileName = "";

    public Import_1(final Frame parent, final boolean modal) {
        super(parent, modal);
        initComponents();
        setLocationRelativeTo(null);
        passwDialog.setParent(this);
        passwDialog.setLocationRelativeTo(null);
    }

    private void initComponents() {
        final JLabel jLabel1 = new JLabel();
        final JLabel jLabel2 = new JLabel();
        final JSeparator jSeparator1 = new JSeparator();
        final JLabel jLabel3 = new JLabel();
        jTextFieldFileName = new JTextField();
        final JButton jButtonSelect = new JButton();
        final JLabel jLabel4 = new JLabel();
        jComboBoxStores = new JComboBox();
        final JSeparator jSeparator2 = new JSeparator();
        final JButton jButtonNext = new JButton();
        final JButton jButtonCancel = new JButton();

        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        setTitle(resources.getString("import.title")); // NOI18N

        jLabel1.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        jLabel1.setText(resources.getString("import.file")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N
        jLabel2.setText(resources.getString("import.txt")); // NOI18N
        jLabel2.setName("jLabel2"); // NOI18N
        jLabel3.setText(resources.getString("import.filename")); // NOI18N
        jLabel3.setName("jLabel3"); // NOI18N

        jTextFieldFileName.setColumns(30);
        jTextFieldFileName.setName("jTextFieldFileName"); // NOI18N

        final ActionMap actionMap = Application.getInstance().getContext().getActionMap(Import_1.class, this);
        jButtonSelect.setAction(actionMap.get("JFileChoiser")); // NOI18N
        jButtonSelect.setText(resources.getString("button.select")); // NOI18N
        jButtonSelect.setName("jButtonSelect"); // NOI18N

        jLabel4.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        jLabel4.setText(resources.getString("import.store")); // NOI18N
        jLabel4.setName("jLabel4"); // NOI18N
        jComboBoxStores.setName("jComboBoxStores"); // NOI18N

        jButtonNext.setAction(actionMap.get("actionNext")); // NOI18N
        jButtonNext.setText(resources.getString("button.next")); // NOI18N
        jButtonNext.setName("jButtonNext"); // NOI18N

        jButtonCancel.setAction(actionMap.get("closeWindow")); // NOI18N
        jButtonCancel.setText(resources.getString("button.cancel")); // NOI18N
        jButtonCancel.setName("jButtonCancel"); // NOI18N

        final GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel1)
                    .addComponent(jLabel2)
                    .addComponent(jSeparator1, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)
                    .addComponent(jLabel3)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jTextFieldFileName, GroupLayout.DEFAULT_SIZE, 347, Short.MAX_VALUE)
                        .addGap(18, 18, 18)
                        .addComponent(jButtonSelect))
                    .addComponent(jLabel4)
                    .addComponent(jComboBoxStores, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jSeparator2, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jButtonNext)
                        .addGap(18, 18, 18)
                        .addComponent(jButtonCancel)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabel2)
                .addGap(18, 18, 18)
                .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addComponent(jLabel3)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextFieldFileName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonSelect))
                .addGap(18, 18, 18)
                .addComponent(jLabel4)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jComboBoxStores, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(jSeparator2, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonNext)
                    .addComponent(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }

    /**
     * Every showing starts cancelled and offers the user stores that the configuration enables.
     */
    @Override
    public void setVisible(final boolean b) {
        if (b) {
            isCancel = true;
            // Configuration flags 3, 1 and 4 enable the user PKCS12, user JKS and client JKS
            // stores; with none set the list is empty and actionNext returns at once.
            final Boolean[] params = CertDialog.getBooleanParams();
            final Vector<String> names = new Vector<String>();
            if (params[3]) {
                names.add(sULPKCS12);
            }
            if (params[1]) {
                names.add(sULJKS);
            }
            if (params[4]) {
                names.add(sUCJKS);
            }
            // A new model on each showing drops the earlier selection; DefaultComboBoxModel built
            // from a non-empty vector selects its first item.
            jComboBoxStores.setModel(new DefaultComboBoxModel(names));
        }
        super.setVisible(b);
    }

    public boolean isCanceled() {
        return isCancel;
    }

    /**
     * Returns the file of the last completed import.
     */
    public String getFileName() {
        return fileName;
    }

    @Action
    public void JFileChoiser() {
        // Only single files passing ImportFileFilter are offered; the chosen path is copied into
        // the text field, where the user may still edit it before pressing Next.
        final JFileChooser fChooser = new JFileChooser();
        fChooser.setMultiSelectionEnabled(false);
        fChooser.setFileFilter(new ImportFileFilter());
        fChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        if (JFileChooser.APPROVE_OPTION == fChooser.showOpenDialog(null)) {
            jTextFieldFileName.setText(fChooser.getSelectedFile().getAbsolutePath());
        }
    }

    @Action
    public void closeWindow() {
        // Callers read isCanceled after the dialog hides, so the cancel button leaves the flag
        // true.
        isCancel = true;
        setVisible(false);
    }

    /**
     * Reads the file, asks the friendly name and the store password, shows the summary and writes
     * the store. Any failure is reported and leaves the wizard open.
     */
    @Action
    public void actionNext() {
        final String name = jTextFieldFileName.getText().trim();
        final String store = (String) jComboBoxStores.getSelectedItem();
        // An empty path or no enabled store makes Next do nothing, without a message.
        if (name.equals("") || store == null) {
            return;
        }
        String alias = null;
        PrivateKey key = null;
        Certificate[] chain = null;
        try {
            final String lower = name.toLowerCase();
            // The extension alone decides the format: .pfx or .p12 is read as a PKCS12 store, any
            // other file as one X.509 certificate, which CertificateFactory accepts in DER or PEM
            // form.
            if (lower.endsWith(".pfx") || lower.endsWith(".p12")) {
                final LoginDialog loginDialog = getLoginDialog();
                loginDialog.setStoreName(new File(name).getName());
                loginDialog.setVisible(true);
                final String pw = loginDialog.getPw();
                // A null password means the login was cancelled; the wizard stays open with no
                // message.
                if (pw == null) {
                    return;
                }
                // Any exception from opening or loading the PFX ends in the catch below, which
                // reports it and leaves the wizard open.
                final KeyStore pfx = KeyStore.getInstance("PKCS12", "AMB");
                final FileInputStream in = new FileInputStream(name);
                try {
                    pfx.load(in, pw.toCharArray());
                } finally {
                    in.close();
                }
                // The first entry with a private key is taken, else the first certificate.
                for (final String a : Collections.list(pfx.aliases())) {
                    // Example: aliases a (certificate), b (key), c (key) in that order; a is taken
                    // first, b replaces it because b has a key and a has not, and c does not
                    // replace b, so b is imported.
                    if (alias == null || (pfx.isKeyEntry(a) && !pfx.isKeyEntry(alias))) {
                        alias = a;
                    }
                }
                // alias stays null for a PFX with no entries, leaving chain null for the check
                // below.
                if (alias != null && pfx.isKeyEntry(alias)) {
                    key = (PrivateKey) pfx.getKey(alias, pw.toCharArray());
                    chain = pfx.getCertificateChain(alias);
                } else if (alias != null) {
                    chain = new Certificate[] {pfx.getCertificate(alias)};
                }
            } else {
                final FileInputStream in = new FileInputStream(name);
                try {
                    chain = new Certificate[] {CertificateFactory.getInstance("X.509").generateCertificate(in)};
                } finally {
                    in.close();
                }
                // The subject name becomes the suggested friendly name.
                alias = CertDialog.getPrincipalName(((X509Certificate) chain[0]).getSubjectDN());
            }
        } catch (final Exception e) {
            showError(resources.getString("import.error") + "\n" + e.getMessage());
            return;
        }
        // Rejects an empty PFX, a key entry whose chain is null or empty, and a missing
        // certificate.
        if (chain == null || chain.length == 0 || chain[0] == null) {
            showError(resources.getString("import.noCert"));
            return;
        }

        final FriendlyNameDialog friendlyNameDialog = new FriendlyNameDialog(new JFrame(), true);
        friendlyNameDialog.setFriendlyName(alias);
        friendlyNameDialog.setVisible(true);
        // A blank answer keeps the suggested alias.
        if (!friendlyNameDialog.getFriendlyName().trim().equals("")) {
            alias = friendlyNameDialog.getFriendlyName().trim();
        }

        // Asked after the friendly name and before the summary; null means the user gave up, and
        // the wizard stays open.
        final String pw = getStorePassword(store);
        if (pw == null) {
            return;
        }

        final EndingDialog endingDialog = new EndingDialog(new JFrame(), true);
        endingDialog.setLocationRelativeTo(null);
        endingDialog.setLabel(resources.getString("import.title"));
        // The summary lists the file, the destination store, the friendly name and whether a
        // private key goes in; cancelling it leaves the store untouched.
        endingDialog.setText(resources.getString("import.filename") + " " + name
            + "\n" + resources.getString("res.destStore") + " " + store
            + "\n" + resources.getString("import.friendlyName") + " " + alias
            + "\n" + resources.getString("import.privKey") + " " + resources.getString(key != null ? "res.Yes" : "res.No"));
        endingDialog.setVisible(true);
        if (endingDialog.isCanceled()) {
            return;
        }

        try {
            // false means the user declined to replace an existing entry; the wizard stays open
            // without a message.
            if (!writeStore(store, alias, key, chain, pw.toCharArray())) {
                return;
            }
        } catch (final Exception e) {
            showError(resources.getString("import.error") + "\n" + store + ": " + e.getMessage());
            return;
        }
        // The store password is kept, so the refresh that follows lists the new entry.
        CertDialog.listPw.put(store, pw);
        fileName = name;
        isCancel = false;
        setVisible(false);
    }

    private LoginDialog getLoginDialog() {
        // Created on first use and kept in CertDialog's static field, so the PFX login and the
        // store login share one instance.
        if (CertDialog.loginDialog == null) {
            CertDialog.loginDialog = new LoginDialog(new JFrame(), true);
        }
        return CertDialog.loginDialog;
    }

    /**
     * Returns the password of the store, or null when none was given. The user PKCS12 store asks
     * for its password when none is known, or for a new one when the file does not exist yet; the
     * JKS stores use the known one or none.
     */
    private String getStorePassword(final String store) {
        String pw = CertDialog.listPw.get(store);
        // A known non-empty password is returned without asking. Only the user PKCS12 store
        // prompts: for an existing file the login dialog asks, and a cancelled or blank answer
        // gives null; for a missing file passwDialog runs, and the new password is then read back
        // from listPw rather than from the dialog.
        if (store.equals(sULPKCS12) && (pw == null || pw.equals(""))) {
            if (getStoreFile(store).length() > 0) {
                final LoginDialog loginDialog = getLoginDialog();
                loginDialog.setStoreName(store);
                loginDialog.setVisible(true);
                pw = loginDialog.getPw();
                if (pw == null || pw.equals("")) {
                    return null;
                }
            } else {
                passwDialog.setStoreName(store);
                passwDialog.setVisible(true);
                if (PasswDialog.isCanceled()) {
                    return null;
                }
                pw = CertDialog.listPw.get(store);
            }
        }
        // The JKS stores fall back to an empty password, which writeStore turns into a load
        // without an integrity check.
        return pw == null ? "" : pw;
    }

    /**
     * The file behind a store name, at the paths CertDialog reads: usercerts.p12 for the user
     * PKCS12 store, trusted.jssecerts for the user JKS store, trusted.clientcerts for the client
     * JKS store.
     */
    private File getStoreFile(final String store) {
        final String fs = File.separator;
        if (store.equals(sULPKCS12)) {
            return new File(userHome + fs + (isWindows ? "Application Data" + fs : ".") + "AMB" + fs + "store" + fs + "usercerts.p12");
        }
        // Example on Windows: home\Application
        // Data\Sun\Java\Deployment\security\trusted.jssecerts; elsewhere
        // home/.java/deployment/security/trusted.jssecerts, or trusted.clientcerts for the client
        // store.
        final String js = isWindows ? "Application Data" + fs + "Sun" + fs + "Java" + fs + "Deployment" : ".java" + fs + "deployment";
        return new File(userHome + fs + js + fs + "security" + fs + (store.equals(sULJKS) ? "trusted.jssecerts" : "trusted.clientcerts"));
    }

    /**
     * Adds the entry to the store file, creating the file when missing. An entry already under
     * the alias is replaced only when the user agrees; false means nothing was written.
     */
    private boolean writeStore(final String store, final String alias, final PrivateKey key, final Certificate[] chain, final char[] pw) throws Exception {
        final File file = getStoreFile(store);
        // The PKCS12 store goes through the "AMB" provider, the JKS stores through the platform
        // default.
        final KeyStore keyStore = store.equals(sULPKCS12) ? KeyStore.getInstance("PKCS12", "AMB") : KeyStore.getInstance("JKS");
        // length() is 0 both for a missing and for an empty file, so either is started as a new
        // store.
        if (file.length() > 0) {
            final FileInputStream in = new FileInputStream(file);
            try {
                // As CertDialog reads them, a JKS store with an empty password is loaded without
                // an integrity check.
                keyStore.load(in, pw.length == 0 ? null : pw);
            } finally {
                in.close();
            }
        } else {
            // load(null, null) gives an empty store; mkdirs creates the folder chain so the file
            // can be opened for writing below.
            keyStore.load(null, null);
            file.getParentFile().mkdirs();
        }
        // Declining the replacement returns before anything is written.
        if (keyStore.containsAlias(alias) && JOptionPane.showConfirmDialog(null,
            resources.getString("error.isCert") + "\n\n" + resources.getString("error.replace") + "\n", store,
            JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return false;
        }
        // A key entry is protected with the store password and keeps the whole chain; without a
        // key only the first certificate is stored, as a trusted-certificate entry.
        if (key != null) {
            keyStore.setKeyEntry(alias, key, pw, chain);
        } else {
            keyStore.setCertificateEntry(alias, chain[0]);
        }
        // The whole store is written back with the same password it was loaded with.
        final FileOutputStream out = new FileOutputStream(file);
        try {
            keyStore.store(out, pw);
        } finally {
            out.close();
        }
        return true;
    }

    private void showError(final String message) {
        // No owner, so the message is centred on the screen; the title is the import title.
        JOptionPane.showMessageDialog(null, message, resources.getString("import.title"), JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Shows directories and certificate or PFX files.
     */
    public class ImportFileFilter extends FileFilter {

        @Override
        public boolean accept(final File file) {
            // Matching ignores case; directories pass so the user can move between folders.
            final String s = file.getName().toLowerCase();
            return file.isDirectory() || s.endsWith(".cer") || s.endsWith(".crt") || s.endsWith(".der")
                || s.endsWith(".pfx") || s.endsWith(".p12");
        }

        @Override
        public String getDescription() {
            // The label shown in the chooser's file-type list.
            return resources.getString("import.fileType");
        }
    }

    /**
     * Created in initComponents and read by actionNext.
     */
    private JTextField jTextFieldFileName;
    private JComboBox jComboBoxStores;
}
