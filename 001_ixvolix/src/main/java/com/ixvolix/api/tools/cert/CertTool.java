package com.ixvolix.api.tools.cert;

import com.ixvolix.security.provider.AMBProvider;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.jdesktop.application.SingleFrameApplication;

/**
 * CertTool base class
 */
public class CertTool extends SingleFrameApplication {

    /**
     * Select user type enum
     */
    public enum CertType {

        /**
         * Only PERSONAL, OTHER and ROOT_CA are handled by getCertificates; SUB_CA makes it throw.
         */
        PERSONAL, OTHER, ROOT_CA, SUB_CA
    };
    /**
     * Static, so one dialog is shared by all CertTool instances; the no-argument constructor
     * always replaces it, the boolean one reuses it.
     */
    private static com.ixvolix.api.tools.cert.CertDialog dialog;
    private boolean isClient = false;
    private boolean useWindows = true;
    private HashMap<Integer, Integer> listCertHash;
    private HashMap<Integer, X509Certificate> listCerts;
    private HashMap<Integer, Boolean> listPriv;
    private HashMap<Integer, PrivateKey> listPrivKey;
    private String[][] certTable;
    /**
     * Set only by main; makes close and select exit the JVM.
     */
    static boolean main = false;

    /**
     * Creates "certTool" object with default parameters:
     *  - isClient=true;
     *  - uiLook = Windows.
     */
    public CertTool() {
        isClient = true;
        try {
            // The AMB provider is put at the first position only if absent, so repeated
            // construction does not add it twice.
            if (Security.getProvider("AMB") == null) {
                Security.insertProviderAt(new AMBProvider(), 1);
            }
            dialog = new com.ixvolix.api.tools.cert.CertDialog(isClient, useWindows);
        } catch (final Exception ex) {
            // Only the exception text is kept; the original exception is not attached as the
            // cause.
            throw new RuntimeException(ex.toString());
        }
    }

    /**
     * Creates "certTool" object with default uiLook = Windows.
     * 
     * @param isClient if "true" the user can select certificate from dialog, else certificates are chosen automatically.
     */
    public CertTool(final boolean isClient) {
        this.isClient = isClient;
        try {
            if (Security.getProvider("AMB") == null) {
                Security.insertProviderAt(new AMBProvider(), 1);
            }
        } catch (final Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        try {
            // A reused dialog keeps the isClient value it was created with, not this call's.
            if (dialog == null) {
                dialog = new com.ixvolix.api.tools.cert.CertDialog(isClient, useWindows);
            }
            // The dialog is shown at once only in client mode.
            dialog.setVisible(isClient);
        } catch (final Exception ex) {
            throw new RuntimeException(ex.toString());
        }
    }

    /**
     * Close tool.
     */
    public void close() {
        try {
            if (main) {
                System.exit(0);
            } else {
                this.end();
            }
        } catch (final Throwable ex) {
        }
    }

    /**
     * Returns certificates of chosen type.
     * 
     * @param certType certificates must be returned
     * @return certificates vector
     * @throws java.security.cert.CertificateException
     */
    public Vector<X509Certificate> getCertificates(final CertType certType) throws CertificateException {
        // Besides returning the certificates, this sets the instance fields that getIndex,
        // isPrivateKey, getCertificate and getAliases read, so it must run first. The result order
        // follows the map's key iteration.
        listCerts = null;
        switch (certType) {
            case PERSONAL:
                listCertHash = com.ixvolix.api.tools.cert.CertDialog.listCertHashPersonal;
                listCerts = com.ixvolix.api.tools.cert.CertDialog.listCertsPersonal;
                listPriv = com.ixvolix.api.tools.cert.CertDialog.listPrivPersonal;
                listPrivKey = com.ixvolix.api.tools.cert.CertDialog.listPrivKeyPersonal;
                certTable = dialog.certPersonal;
                break;
            case OTHER:
                listCertHash = com.ixvolix.api.tools.cert.CertDialog.listCertHashOtherUsers;
                listCerts = com.ixvolix.api.tools.cert.CertDialog.listCertsOtherUsers;
                listPriv = com.ixvolix.api.tools.cert.CertDialog.listPrivOtherUsers;
                listPrivKey = com.ixvolix.api.tools.cert.CertDialog.listPrivKeyOtherUsers;
                certTable = dialog.certOtherUsers;
                break;
            case ROOT_CA:
                listCertHash = com.ixvolix.api.tools.cert.CertDialog.listCertHashRootCA;
                listCerts = com.ixvolix.api.tools.cert.CertDialog.listCertsRootCA;
                listPriv = com.ixvolix.api.tools.cert.CertDialog.listPrivRootCA;
                listPrivKey = com.ixvolix.api.tools.cert.CertDialog.listPrivKeyRootCA;
                certTable = dialog.certRootCA;
                break;
            default:
                throw new CertificateException("Not supported cert type: " + certType);
        }
        final Vector<X509Certificate> res = new Vector<X509Certificate>();
        for (Object key : listCerts.keySet().toArray()) {
            res.add(listCerts.get(key));
        }
        return res;
    }

    /**
     * Returns certificate which user selected in GUI stage.
     * 
     * @return X509Certificate
     * @throws java.io.IOException
     */
    public X509Certificate select() throws IOException {
        // In non-client mode no dialog is shown and null is returned.
        if (!this.isClient) {
            return null;
        }
        dialog.setVisible(true);
        // Waits with a pause, as main does, until the dialog is hidden.
        while (dialog.isVisible()) {
            try { Thread.sleep(100); } catch (InterruptedException ex) { return null; }
        }
        try {
            if (main) {
                System.exit(0);
                return null;
            } else {
                // Any Throwable while reading the selection yields null.
                return dialog.getSelectedCertificate();
            }
        } catch (final Throwable ex) {
            return null;
        }
    }

    /**
     * Main function. 
     * Creates new instance of CertTool as a standalone application.
     *
     * @param args not used
     */
    public static void main(final String[] args) {
        main = true;
        try {
            new CertTool();
            dialog.setVisible(true);
            // Waits with a pause: a bare spin burns the CPU and may never see the window close.
            while (dialog.isVisible()) {
                Thread.sleep(100);
            }
        } catch (final Exception ex) {
            System.out.println(ex.toString());
        } finally {
            System.exit(0);
        }
    }

    /**
     * Create new instance of "com.ixvolix.api.tools.cert.CertDialog" as JDialog.
     */
    @Override
    protected void startup() {
        // Shows a new dialog, separate from the static one the constructors create.
        show(new com.ixvolix.api.tools.cert.CertDialog(isClient, useWindows));
    }

    /**
     * Returns list of names of active stores.
     * 
     * @return active stores
     */
    public Vector<String> getActiveStores() {
        // Returns CertDialog's static vector itself, not a copy.
        return com.ixvolix.api.tools.cert.CertDialog.activeStoreNames;
    }

    /**
     * Returns name of card terminal, which was selected in GUI stage.
     * 
     * @return card terminal name
     */
    public Vector<String> getActiveCardTerminal() {
        if (this.isClient) {
            return com.ixvolix.api.tools.cert.CertDialog.terminalsVector;
        } else {
            return new Vector<String>();
        }
    }

    /**
     * Return list of Card terminals, which was selected as enabled in settings.
     * 
     * @return enabled card terminals names
     */
    public Vector<String> getEnableCardTerminals() {
        // Each row holds an enabled flag in column 0 and the terminal name in column 1. Only the
        // exact string "true" enables a row, e.g. {"true", "Reader 1"} adds "Reader 1".
        final String[][] terminalArr = com.ixvolix.api.tools.cert.CertDialog.terminalParams;
        final int terminals = terminalArr.length;
        final Vector<String> enableTerminals = new Vector<String>();
        for (int i = 0; i < terminals; i++) {
            if (terminalArr[i][0].equals("true")) {
                enableTerminals.add(terminalArr[i][1]);
            }
        }
        return enableTerminals;
    }

    /**
     * Check if previously selected certificate has Private key.
     * 
     * @param cert certificate for searching
     * @return true if private key present, else - false
     */
    public boolean isPrivateKey(final X509Certificate cert) {
        // Uses the lists from the last getCertificates call. The position found by getIndex is
        // then used as the key into listPriv.
        final int index = getIndex(cert);
        if (index == -1) {
            return false;
        }
        return listPriv.get(index);
    }

    /**
     * Returns the position of the first certificate equal to cert in the values iteration order,
     * or -1 if none matches.
     */
    private int getIndex(final X509Certificate cert) {
        int index = 0;
        boolean fined = false;
        for (final Object item : listCerts.values().toArray()) {
            if (item.equals(cert)) {
                fined = true;
                break;
            }
            index++;
        }
        if (fined) {
            return index;
        }
        return -1;
    }

    /**
     * Set password for PKC12 store.
     * 
     * @param pw PKCS12 store password
     * @throws java.io.IOException
     */
    public void setPKCS12Password(final String pw) throws IOException {
        // The password is stored under the store name, then the dialog refreshes so the stores
        // reload with it.
        if (com.ixvolix.api.tools.cert.CertDialog.listPw.containsKey("User-Level PKCS12")) {
            com.ixvolix.api.tools.cert.CertDialog.listPw.remove("User-Level PKCS12");
        }
        com.ixvolix.api.tools.cert.CertDialog.listPw.put("User-Level PKCS12", pw);
        dialog.actionRefresh();
    }

    /**
     * Set password for FToken store.
     * 
     * @param pw FToken store password
     * @throws java.io.IOException
     */
    public void setFTokenPassword(final char[] pw) throws IOException {
        if (com.ixvolix.api.tools.cert.CertDialog.listPw.containsKey("FToken")) {
            com.ixvolix.api.tools.cert.CertDialog.listPw.remove("FToken");
        }
        // The char array is copied into a String, because the password map holds strings.
        com.ixvolix.api.tools.cert.CertDialog.listPw.put("FToken", new String(pw));
        dialog.actionRefresh();
    }

    /**
     * Set passwords for the stores which requires authentication.
     * 
     * @param storesPw <storeName, storePsw> pairs
     * @throws java.io.IOException
     */
    public void setStoresPassword(final HashMap<String, String> storesPw) throws IOException {
        // Replaces the whole password map with the caller's map itself, so later changes to it by
        // the caller are seen.
        com.ixvolix.api.tools.cert.CertDialog.listPw = storesPw;
        dialog.actionRefresh();
    }

    /**
     * Get specified certificate from specified listType list of certificates.
     * 
     * @param certType list type
     * @param alias selected alias
     * @return X509Certificate selected certificate
     * @throws java.security.cert.CertificateException
     */
    public X509Certificate getCertificate(final CertType certType, final String alias) throws CertificateException {
        // The alias's position in certTable column 3 is used as the key into listCerts. Example:
        // aliases ["a", "b"] and alias "b" give listCerts.get(1). An unknown alias gives a
        // position equal to the alias count.
        final Vector<String> aliases = this.getAliases(certType);
        int n = 0;
        final Iterator<String> i = aliases.iterator();
        while (i.hasNext()) {
            if (i.next().equals(alias)) {
                break;
            }
            n++;
        }
        return listCerts.get(n);
    }

    /**
     * Returns all aliases of certificates for specified listType list of certificates.
     * 
     * @param certType list type
     * @return list of aliases
     * @throws java.security.cert.CertificateException
     */
    public Vector<String> getAliases(final CertType certType) throws CertificateException {
        // Called for its side effect of setting certTable for this type; column 3 of each row
        // holds the alias.
        this.getCertificates(certType);
        final Vector<String> aliases = new Vector<String>();
        final int items = certTable.length;
        for (int i = 0; i < items; i++) {
            aliases.add(certTable[i][3]);
        }
        return aliases;
    }
}
