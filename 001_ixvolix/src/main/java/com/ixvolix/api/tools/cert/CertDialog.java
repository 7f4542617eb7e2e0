/*
 * Shows X.509 certificates from smart cards, a file token, JKS and PKCS12 files and Windows stores
 * in four tabbed tables, and lets the user view, import, export and delete them. A configuration
 * file is copied from a bundled resource on first run and parsed into static card, terminal and
 * flag arrays. actionRefresh rereads that file, empties the static per-tab maps and runs the store
 * loaders in a fixed order; each loader appends rows and row-keyed map entries. Row selection
 * fills static fields that the actions read. Passwords are cached statically, and an inner thread
 * polls card readers about once a second and offers a refresh when a card is inserted or removed.
 */
package com.ixvolix.api.tools.cert;

import com.ixvolix.api.ApiTableColumnModel;
import com.ixvolix.api.ApiTableModel;
import com.ixvolix.api.state.SplitPaneState;
import com.ixvolix.api.state.State;
import com.ixvolix.api.state.WindowState;
import com.ixvolix.asn1.ASN1AbstractString;
import com.ixvolix.asn1.ASN1Sequence;
import com.ixvolix.asn1.ASN1Set;
import com.ixvolix.asn1.x501.Name;
import com.ixvolix.asn1.x509.X509Utils;
import com.ixvolix.pki.jcsr.csp.Cert;
import com.ixvolix.pki.jcsr.csp.JCSRJNI;
import com.ixvolix.security.pcsc.P11DSTU4145PrivateKey;
import com.ixvolix.security.pcsc.P11GOST34310PrivateKey;
import com.ixvolix.security.pcsc.P11TokenRSAPrivateKey;
import com.ixvolix.security.pcsc.PCSC;
import com.ixvolix.util.ByteUtils;
import com.ixvolix.util.Dump;
import com.ixvolix.util.Hex;
import com.ixvolix.util.JKS;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringBufferInputStream;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableRowSorter;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;

/**
 * Most state is static, so all instances and the package's other dialogs share one selection, one
 * password cache, one set of configuration arrays and one set of per-tab maps. The tables, row
 * sorters and child dialogs belong to the instance.
 */
public class CertDialog extends JFrame {
    private static final long serialVersionUID = 727856094796726541L;

    /**
     * Cleared by actionExport before the export dialog opens and tested after the dialog closes.
     * The success message and the optional delete after export follow only when it is true at that
     * point.
     */
    protected static boolean isExportOK = false;
    /**
     * Set by deleteCertificate when a delete succeeds. actionExport sets it again after a
     * requested delete and then skips its own refresh, because deleteCertificate refreshes on
     * success.
     */
    protected static boolean isDeleteOK = false;
    /**
     * Forced true by actionExport before the export dialog opens. If it is still true when the
     * dialog closes and no delete was requested, actionExport reloads all stores.
     */
    protected static boolean requiredRefresh = true;


    /**
     * Divider between the tab area and the key-usage text. Its location is saved under
     * "SplitPaneState" and restored in initComponents.
     */
    private final JSplitPane jSplitPane1 = new JSplitPane();
    /**
     * Sentinel that getDirectory compares by identity; assigning it to directory makes the next
     * call recompute the path.
     */
    private static final File unspecifiedFile = new File("unspecified");
    /**
     * Cached result of getDirectory; null until the first call.
     */
    private File directory = null;
    private static final String javaHome = System.getProperty("java.home");
    private static final String userHome = System.getProperty("user.home");
    /**
     * Upper-cased OS name that getDirectory searches for "WINDOWS" and "OSX". isWindows instead
     * tests the unmodified name with startsWith.
     */
    private static final String osid = System.getProperty("os.name").toUpperCase();

    /**
     * Certificate of the current row. It is written by the table selection listeners and by
     * getSelectedCertificateAttribute, and read by the export, view and delete paths and by
     * getSelectedCertificate.
     */
    protected static X509Certificate certSelected = null;

    /**
     * Column 3 of the selected row, which holds the alias, container or friendly name. It is used
     * in confirmation and result messages and becomes null when that cell is empty.
     */
    protected static String frindlyName = "";


    /**
     * Decides between the lib.win and lib.unix library keys and which Java deployment directory
     * layout is used. It also decides whether the Windows stores and the native wrapper may be
     * used at all.
     */
    protected static boolean isWindows = System.getProperty("os.name").startsWith("Windows");

    /**
     * Native wrapper used by the file token loader, the file token branch of deleteCertificate and
     * the sub CA part of getCertsWindows. It is created by loadLibrary or set through
     * setLibraryDLL, and stays null otherwise.
     */
    protected static JCSRJNI dll = null;


    /**
     * Messages and table titles for this frame; the terminal poller also reads its prompt texts
     * from here.
     */
    private static final ResourceBundle resources = java.util.ResourceBundle.getBundle("com/ixvolix/api/tools/cert/resources/CertDialog");

    /**
     * Supplies the key usage texts under "usages.all" and "usages.<bit>" for getKeyUsages.
     */
    private static final ResourceBundle resourcesView = java.util.ResourceBundle.getBundle("com/ixvolix/api/tools/cert/resources/CertViewDialog");

    /**
     * Placeholder of four rows with five null cells, shown when a tab has no data. addToCertsTable
     * recognises it and replaces it instead of appending. A null in column 3 makes
     * getSelectedCertificateAttribute return false.
     */
    private final String[][] certEmpty =
        {
            {null, null, null, null, null},
            {null, null, null, null, null},
            {null, null, null, null, null},
            {null, null, null, null, null}
        };

    /**
     * Row data of the four tabs; each row is {subject, issuer, expiry, name, store}. The arrays
     * start as the placeholder and actionRefresh resets them to it before the loaders append.
     */
    protected String[][] certPersonal = certEmpty;
    protected String[][] certOtherUsers = certEmpty;
    protected String[][] certSubCA = certEmpty;
    protected String[][] certRootCA = certEmpty;

    /**
     * Column headers, in the order of the row cells the loaders fill: subject name, issuer name,
     * expiry date, entry name and store label.
     */
    protected final String[] certTableTitles =
        {
            resources.getString("certTable.title1"),
            resources.getString("certTable.title2"),
            resources.getString("certTable.title3"),
            resources.getString("certTable.title4"),
            resources.getString("certTable.title5")
        };

    /**
     * Path of the configuration file. openInputFile assigns it as a side effect, even when the
     * file does not exist yet.
     */
    protected static File configFile = null;
    /**
     * One row per [Card_n] section: {name, library path, terminal, enable}.
     */
    protected static String[][] cardParams = null;
    /**
     * One row per [Terminal_n] section, stored as {enable, name, type}, which differs from the
     * order in which the keys are read.
     */
    protected static String[][] terminalParams = null;

    /**
     * Enabled configured terminal names that matched a system reader accepting a connection during
     * the last actionRefresh. getCertsSmartCards reads one store per entry.
     */
    protected static Vector<String> terminalsVector = null;

    /**
     * Store switches by index: 0 windows.enable, 1 userlevel.jks.enable, 2 systemlevel.jks.enable,
     * 3 userlevel.pkcs12.enable, 4 clientcerts.jks.enable, 5 filetoken.enable, 6 PIN.
     * getBooleanParams updates this same array, so a key missing from the file keeps its previous
     * value.
     */
    protected static Boolean[] booleanParams =
        {false, false, false, false, false, false, false};

    /**
     * Labels of the stores opened during the last refresh. The poller thread removes labels that
     * name a reader whose card was pulled.
     */
    protected static Vector<String> activeStoreNames = null;

    /**
     * Path taken from filetoken.path. getCertsFileToken clears it when the native wrapper exists
     * but the token is not enabled.
     */
    protected static String fileTokenName = null;

    /**
     * Personal tab maps, keyed by model row: certificate hash, certificate, has-private-key flag
     * and key. Each loader adds keys starting at the current size of the hash map, in the same
     * order in which it appends rows, so key k describes row k of certPersonal. The groups for the
     * other tabs follow the same rule.
     */
    protected static HashMap<Integer, Integer> listCertHashPersonal = new HashMap<Integer, Integer>();
    protected static HashMap<Integer, X509Certificate> listCertsPersonal = new HashMap<Integer, X509Certificate>();
    protected static HashMap<Integer, Boolean> listPrivPersonal = new HashMap<Integer, Boolean>();
    protected static HashMap<Integer, PrivateKey> listPrivKeyPersonal = new HashMap<Integer, PrivateKey>();

    protected static HashMap<Integer, Integer> listCertHashOtherUsers = new HashMap<Integer, Integer>();
    protected static HashMap<Integer, X509Certificate> listCertsOtherUsers = new HashMap<Integer, X509Certificate>();
    protected static HashMap<Integer, Boolean> listPrivOtherUsers = new HashMap<Integer, Boolean>();
    protected static HashMap<Integer, PrivateKey> listPrivKeyOtherUsers = new HashMap<Integer, PrivateKey>();

    protected static HashMap<Integer, Integer> listCertHashSubCA = new HashMap<Integer, Integer>();
    protected static HashMap<Integer, X509Certificate> listCertsSubCA = new HashMap<Integer, X509Certificate>();
    protected static HashMap<Integer, Boolean> listPrivSubCA = new HashMap<Integer, Boolean>();
    protected static HashMap<Integer, PrivateKey> listPrivKeySubCA = new HashMap<Integer, PrivateKey>();

    protected static HashMap<Integer, Integer> listCertHashRootCA = new HashMap<Integer, Integer>();
    protected static HashMap<Integer, X509Certificate> listCertsRootCA = new HashMap<Integer, X509Certificate>();
    protected static HashMap<Integer, Boolean> listPrivRootCA = new HashMap<Integer, Boolean>();
    protected static HashMap<Integer, PrivateKey> listPrivKeyRootCA = new HashMap<Integer, PrivateKey>();

    /**
     * Password cache keyed by store label, or by terminal name for smart cards. An empty value
     * records that the user was asked and gave nothing; the loaders test containsKey so they do
     * not ask again. A failed PKCS12 load or a card removal deletes the entry, so the next refresh
     * asks again.
     */
    protected static HashMap<String, String> listPw = new HashMap<String, String>();

    /**
     * Key flag and key of the selected row, copied from the per-tab maps by
     * getSelectedCertificateAttribute. actionExport decides from them whether to offer the key.
     */
    protected static boolean isPrivKey = false;
    protected static PrivateKey selectedPrivKey = null;

    /**
     * Table inside the selected tab, reached through its scroll pane's viewport.
     */
    protected static JTable selectedTable = null;

    /**
     * Column 4 of the selected row. actionView and deleteCertificate choose their behaviour by
     * substrings of it, such as "Windows", "FToken", "JKS", "PKCS12" or a bracketed terminal name.
     */
    protected static String selectedStoreName = "";

    /**
     * Windows-MY and Windows-ROOT key stores from the SunMSCAPI provider. They are created once,
     * when windows.enable is set on Windows, and reloaded on each getCertsWindows call.
     */
    private static KeyStore keyStoreWindowsMY = null;
    private static KeyStore keyStoreWindowsRoot = null;

    /**
     * Password prompt, created by the constructor only in client mode; every prompt path below
     * checks isClient before showing it.
     */
    protected static LoginDialog loginDialog = null;

    private CertViewDialog certViewDialog = null;
    private Export_1 exportDialog = null;
    private Import_1 importDialog = null;

    /**
     * Sorters installed by the constructor. getSelectedCertificateAttribute uses them to turn the
     * selected view row into the model row, which is the map key.
     */
    private transient TableRowSorter rowSorterPersonal = null;
    private transient TableRowSorter rowSorterOtherUsers = null;
    private transient TableRowSorter rowSorterSubCA = null;
    private transient TableRowSorter rowSorterRootCA = null;
    /**
     * When false, actionRefresh clears windows.enable after every configuration reload, so the
     * Windows stores are not read.
     */
    private boolean useWindows = false;

    /**
     * Client mode creates the login and view dialogs, reads smart cards, allows password prompts
     * and polls readers.
     */
    protected static boolean isClient = true;


    // initialize Windows look and feel
    static {
        // Setting the Windows look and feel throws on other platforms; the exception is ignored,
        // so the default look and feel stays.
        try {
            UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
        } catch (Exception e) {}
    }


    /**
     * Steps run in a fixed order. The UI is built first because the listeners and loaders use its
     * tables. The configuration is loaded before the native library is chosen, and the first
     * refresh fills the tables before the selection is resolved.
     */
    public CertDialog(boolean isCl, boolean useWin) {
        useWindows = useWin;
        isClient = isCl;

        // With these entries preseeded, the JKS loaders find a cached password for both stores and
        // do not prompt. The user-level value is empty, so that store is opened with an empty
        // password.
        listPw.put("User-Level JKS", "");
        listPw.put("System-Level JKS", "changeit");

        // Outside client mode loginDialog stays null, and actionView creates the view dialog when
        // it is first needed.
        if (isClient) {
            loginDialog = new LoginDialog(new JFrame(), true);
            certViewDialog = new CertViewDialog(new JFrame(), true);
        }

        try {
            initComponents();
        } catch (Exception ex) {
            // Only the cause's toString text survives in the unchecked exception.
            throw new RuntimeException(ex.toString());
        }


        try {
            loadConfiguration();

            // useWin false disables the Windows stores; true loads the native wrapper.
            // actionRefresh repeats the override because it rereads the configuration.
            if (!useWin) {
                booleanParams[0] = false;
            } else {
                loadLibrary();
            }

            // Ignores events while the selection is still adjusting. It converts the lowest
            // selected view row to a model row, takes that key from the tab's certificate map and
            // shows its key usages. It changes only certSelected and the detail text;
            // getSelectedCertificateAttribute resolves the store name, key flag and key later.
            tableRootCA.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    if (e.getValueIsAdjusting()) return;
                    ListSelectionModel lsm = (ListSelectionModel)e.getSource();
                    if (!lsm.isSelectionEmpty()) {
                        int selectedRow = tableRootCA.convertRowIndexToModel(lsm.getMinSelectionIndex());
                        if (listCertsRootCA != null) {
                            certSelected = listCertsRootCA.get(selectedRow);
                            detailText.setText(getKeyUsages(certSelected));
                            detailText.repaint();
                        }
                    }
                }
            });
            // Replaces the automatically created sorter with one kept in a field, so selection
            // lookups convert indexes with the sorter that is actually on the table.
            rowSorterRootCA = new TableRowSorter<ApiTableModel>((ApiTableModel) tableRootCA.getModel());
            tableRootCA.setRowSorter(rowSorterRootCA);


            // The personal, other users and sub CA tables get the same listener and sorter wiring
            // as the root CA table.
            tablePersonal.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    if (e.getValueIsAdjusting()) return;
                    ListSelectionModel lsm = (ListSelectionModel)e.getSource();
                    if (!lsm.isSelectionEmpty()) {
                        int selectedRow = tablePersonal.convertRowIndexToModel(lsm.getMinSelectionIndex());
                        if (listCertsPersonal != null) {
                            certSelected = listCertsPersonal.get(selectedRow);
                            detailText.setText(getKeyUsages(certSelected));
                            detailText.repaint();
                        }
                    }
                }
            });
            rowSorterPersonal = new TableRowSorter<ApiTableModel>((ApiTableModel) tablePersonal.getModel());
            tablePersonal.setRowSorter(rowSorterPersonal);

            tableOtherUsers.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    if (e.getValueIsAdjusting()) return;
                    ListSelectionModel lsm = (ListSelectionModel)e.getSource();
                    if (!lsm.isSelectionEmpty()) {
                        int selectedRow = tableOtherUsers.convertRowIndexToModel(lsm.getMinSelectionIndex());
                        if (listCertsOtherUsers != null) {
                            certSelected = listCertsOtherUsers.get(selectedRow);
                            detailText.setText(getKeyUsages(certSelected));
                            detailText.repaint();
                        }
                    }
                }
            });
            rowSorterOtherUsers = new TableRowSorter<ApiTableModel>((ApiTableModel) tableOtherUsers.getModel());
            tableOtherUsers.setRowSorter(rowSorterOtherUsers);

            tableSubCA.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    if (e.getValueIsAdjusting()) return;
                    ListSelectionModel lsm = (ListSelectionModel)e.getSource();
                    if (!lsm.isSelectionEmpty()) {
                        int selectedRow = tableSubCA.convertRowIndexToModel(lsm.getMinSelectionIndex());
                        if (listCertsSubCA != null) {
                            certSelected = listCertsSubCA.get(selectedRow);
                            detailText.setText(getKeyUsages(certSelected));
                            detailText.repaint();
                        }
                    }
                }
            });
            rowSorterSubCA = new TableRowSorter<ApiTableModel>((ApiTableModel) tableSubCA.getModel());
            tableSubCA.setRowSorter(rowSorterSubCA);

            // The first refresh fills all tables. Then the first tab is selected and its first row
            // resolved, so the detail text and selection fields are set before the frame is shown.
            actionRefresh();
            jTabbedPanel.setSelectedIndex(0);
            getSelectedCertificateAttribute();

            // open new thread for communication with terminals
            if (isClient) {
                // A failure to set up reader polling is ignored; the tool then runs without insert
                // or remove notifications.
                try {
                    TerminalInteraction terminalInteraction = new TerminalInteraction();
                    terminalInteraction.startCommunication();
                } catch (Exception e) {}
                repaint();
            }
        } catch (Exception e) {
            // Any configuration or loading error aborts construction with this prefix.
            throw new RuntimeException("Configuration file error: " + e.toString());
        }

    }

    /**
     * getConfigFileStream returns the whole file as a resettable stream, creating and parsing a
     * default file on first run. This method then parses it into cardParams, terminalParams and
     * booleanParams. Every getParam call rescans the stream from its start.
     */
    private void loadConfiguration() throws IOException {
        // read configFile
        StringBufferInputStream inFile = getConfigFileStream("certtool.cfg");

        // Counts the lines containing "[Card_". Sections are expected to be numbered 1 to n,
        // because row i is read from the section named with i + 1.
        int index = getCardCount(inFile);
        if (index < 0) index = 0;

        cardParams = new String[index][4];
        if (index > 0) {
            int i;
            String key1;
            for (i = 0; i < index; i++) {
                // Header prefix without the closing bracket; getParam finds the section by
                // substring containment.
                key1 = "[Card_" + (i + 1);

                cardParams[i][0] = getParam(inFile, key1, "name");
                if (isWindows) {
                    cardParams[i][1] = getParam(inFile, key1, "lib.win");
                } else {
                    cardParams[i][1] = getParam(inFile, key1, "lib.unix");
                }
                // Terminal name the card belongs to. getCertsSmartCards compares it with equals,
                // and an empty value makes the card a candidate for any terminal of type "card".
                cardParams[i][2] = getParam(inFile, key1, "terminal");
                cardParams[i][3] = getParam(inFile, key1, "enable");
            }
        }

        index = getTerminalCount(inFile);
        if (index < 0) index = 0;
        terminalParams = new String[index][3];
        if (index > 0) {
            int i;
            String key1;
            for (i = 0; i < index; i++) {
                key1 = "[Terminal_" + (i + 1);

                // Values are stored as {enable, name, type}. getCertsSmartCards and actionRefresh
                // read column 0 as the enable flag and column 1 as the name.
                terminalParams[i][2] = getParam(inFile, key1, "type");
                terminalParams[i][1] = getParam(inFile, key1, "name");
                terminalParams[i][0] = getParam(inFile, key1, "enable");
            }
        }

        // Overwrites the flags present in the file. Boolean.valueOf yields true only for the text
        // "true", in any letter case.
        booleanParams = getBooleanParams(inFile);

        // The SunMSCAPI key stores are created once and reused. A provider failure becomes an
        // IOException, which aborts the constructor or the refresh.
        if (isWindows && booleanParams[0]) {
            // initialize KeyStore for Windows
            try {
                if (keyStoreWindowsMY == null) keyStoreWindowsMY = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
                if (keyStoreWindowsRoot == null) keyStoreWindowsRoot = KeyStore.getInstance("Windows-ROOT", "SunMSCAPI");
            } catch (Exception exc) {
                throw new IOException(exc.getMessage());
            }
        }
    }

    /**
     * Joins the texts of the asserted key usage bits with newlines, looking each up as
     * "usages.<bit index>". Example: bits {true, false, true} give the texts of usages.0 and
     * usages.2 on two lines. A null certificate yields an empty string. A certificate without the
     * KeyUsage extension, for which getKeyUsage returns null, yields the "usages.all" text.
     */
    private String getKeyUsages(X509Certificate cert) {
        String result = "";
        if (cert == null) return result;

        boolean[] usages = cert.getKeyUsage();
        if (usages == null) {
            return resourcesView.getString("usages.all");
        }
        for (int i = 0; i < usages.length; i++) {
            if (usages[i]) {
                if (!result.equals("")) {
                    result += "\n";
                }
                result += resourcesView.getString("usages." + i);
            }
        }
        return result;
    }

    /**
     * Reads Windows-MY into the personal tab, Windows-ROOT into the root CA tab and the native
     * "CA" list into the sub CA tab, in that order. An exception not caught inside a step ends the
     * method silently and skips the later steps.
     */
    private void getCertsWindows() {
        try {
            // A key store must be loaded before its aliases can be listed.
            keyStoreWindowsMY.load(null, "".toCharArray());
            Enumeration<String> aliases = keyStoreWindowsMY.aliases();
            List<Integer> tempHashList = new ArrayList<Integer>();
            List<String> tempNameList = new ArrayList<String>();
            List<X509Certificate> tempCertList = new ArrayList<X509Certificate>();
            List<Boolean> tempPrivList = new ArrayList<Boolean>();
            List<PrivateKey> tempKeyList = new ArrayList<PrivateKey>();

            while(aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                X509Certificate certificate = null;
                try {
                    certificate = (X509Certificate) keyStoreWindowsMY.getCertificate(alias);
                } catch (Exception ex) {}

                if (certificate != null) {
                    tempHashList.add(certificate.hashCode());
                    tempCertList.add(certificate);
                    // Each alias character is turned into one ISO-8859-1 byte, and the bytes are
                    // decoded as windows-1251. Characters above 255 become '?' in the first step.
                    tempNameList.add(new String(alias.getBytes("ISO-8859-1"), "windows-1251"));
                    // isKeyEntry sets the key flag even if the getKey call below fails and leaves
                    // the key null.
                    tempPrivList.add(keyStoreWindowsMY.isKeyEntry(alias));

                    PrivateKey privKey = null;
                    try {
                        privKey = (PrivateKey) keyStoreWindowsMY.getKey(alias, null);
                    } catch (Exception ex) {}
                    tempKeyList.add(privKey);
                }
            }

            // New map keys start at the size the personal maps already have, so they continue
            // after rows from earlier loaders, and addToCertsTable appends the rows in the same
            // order. Example: with 3 personal rows present, two Windows certificates get keys 3
            // and 4 and become rows 3 and 4.
            if (tempNameList.size() > 0) {
                String[][] list = new String[tempHashList.size()][5];
                int hashSize = listCertHashPersonal.size();

                for (int i = 0; i < tempHashList.size(); i++) {
                    X509Certificate cert = tempCertList.get(i);
                    listCertHashPersonal.put(hashSize + i, tempHashList.get(i));
                    listCertsPersonal.put(hashSize + i, cert);
                    listPrivPersonal.put(hashSize + i, tempPrivList.get(i));
                    listPrivKeyPersonal.put(hashSize + i, tempKeyList.get(i));

                    list[i][0] = getPrincipalName(cert.getSubjectDN());
                    list[i][1] = getPrincipalName(cert.getIssuerDN());
                    Date expDate = cert.getNotAfter();
                    // The expiry date is shown with the deprecated Date.toLocaleString, in the
                    // default locale.
                    list[i][2] = expDate.toLocaleString();
                    list[i][3] = tempNameList.get(i);
                    // The "Windows" label is what actionView and deleteCertificate look for in
                    // column 4.
                    list[i][4] = "Windows";
                }
                certPersonal = addToCertsTable(certPersonal, list);
            }

            // The personal model is updated here and again at the end of actionRefresh.
            ApiTableModel model1 = (ApiTableModel) tablePersonal.getModel();
            if (certPersonal.length == 0) {
                model1.setDataVector(certEmpty, certTableTitles);
            } else {
                model1.setDataVector(certPersonal, certTableTitles);
            }

            keyStoreWindowsRoot.load(null, null);
            aliases = keyStoreWindowsRoot.aliases();
            tempHashList = new ArrayList<Integer>();
            tempNameList = new ArrayList<String>();
            tempCertList = new ArrayList<X509Certificate>();
            tempPrivList = new ArrayList<Boolean>();
            tempKeyList = new ArrayList<PrivateKey>();

            while(aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                X509Certificate certificate = null;
                try {
                    certificate = (X509Certificate) keyStoreWindowsRoot.getCertificate(alias);
                } catch (Exception e) {}

                if (certificate != null) {
                    int hashCode = certificate.hashCode();
                    // A root certificate is skipped when its hash is already in the root CA tab
                    // (for example from the system JKS read earlier) or earlier in this batch.
                    // Certificate.hashCode is computed from the encoded form, so the same
                    // certificate found in two stores appears once.
                    if (!listCertHashRootCA.containsValue(hashCode) && !tempHashList.contains(hashCode)) {
                        tempHashList.add(hashCode);
                        tempCertList.add(certificate);
                        tempNameList.add(new String(alias.getBytes("ISO-8859-1"), "cp1251"));
                        tempPrivList.add(keyStoreWindowsRoot.isKeyEntry(alias));

                        PrivateKey privKey = null;
                        try {
                            privKey = (PrivateKey)keyStoreWindowsRoot.getKey(alias, null);
                        } catch (Exception e) {}
                        tempKeyList.add(privKey);
                    }
                }
            }
            if (tempNameList.size() > 0) {
                String[][] list = new String[tempNameList.size()][5];
                int hashSize = listCertHashRootCA.size();

                for (int i = 0; i < tempNameList.size(); i++) {
                    X509Certificate cert = tempCertList.get(i);
                    listCertHashRootCA.put(hashSize + i, tempHashList.get(i));
                    listCertsRootCA.put(hashSize + i, cert);
                    listPrivRootCA.put(hashSize + i, tempPrivList.get(i));
                    listPrivKeyRootCA.put(hashSize + i, tempKeyList.get(i));

                    list[i][0] = getPrincipalName(cert.getSubjectDN());
                    list[i][1] = getPrincipalName(cert.getIssuerDN());
                    Date expDate = cert.getNotAfter();
                    list[i][2] = expDate.toLocaleString();
                    list[i][3] = tempNameList.get(i);
                    list[i][4] = "Windows";
                }
                certRootCA = addToCertsTable(certRootCA, list);
            }

            ApiTableModel model = (ApiTableModel) tableRootCA.getModel();
            if (certRootCA.length == 0) {
                try {
                    model.setDataVector(certEmpty, certTableTitles);
                } catch (Throwable e) {}
            } else {
                try {
                    model.setDataVector(certRootCA, certTableTitles);
                } catch (Throwable e) {}
                // Selects the first row so the tab shows a selection.
                tableRootCA.setRowSelectionInterval(0, 0);
            }

            tempHashList = new ArrayList<Integer>();
            tempNameList = new ArrayList<String>();
            tempCertList = new ArrayList<X509Certificate>();
            tempPrivList = new ArrayList<Boolean>();
            tempKeyList = new ArrayList<PrivateKey>();

            // When dll is null this call throws, and the outer catch ends the method; the sub CA
            // tab then stays as the earlier loaders left it.
            Cert[] certArr = dll.getListCertStructures("CA", 65536);
            if (certArr != null) {
                for (int i = 0; i < certArr.length; i++) {
                    byte[] bArr = null;
                    // Each returned structure's thumbprint is hex-encoded and used to fetch the
                    // certificate bytes. Bytes that are null or fail to parse leave cert null, and
                    // the entry is skipped.
                    String thumbprint = Hex.encode(certArr[i].getThumbprint());
                    bArr = dll.getCertByThumbprint("CA", thumbprint);
                    X509Certificate cert = null;
                    try { cert = loadCertFromBytes(bArr); } catch (Exception e) {}
                    if (cert != null) {
                        int hashCode = cert.hashCode();
                        if (!listCertHashSubCA.containsValue(hashCode) && !tempHashList.contains(hashCode)) {
                            tempHashList.add(hashCode);
                            tempCertList.add(cert);
                            tempNameList.add(certArr[i].getCommonName());
                            // Certificates from the native list carry no key.
                            tempPrivList.add(false);
                            tempKeyList.add(null);
                        }
                    }
                }
                if (tempNameList.size() > 0) {
                    String[][] list = new String[tempNameList.size()][5];
                    int hashSize = listCertHashSubCA.size();

                    for (int i = 0; i < tempNameList.size(); i++) {
                        X509Certificate cert = tempCertList.get(i);
                        listCertHashSubCA.put(hashSize + i, tempHashList.get(i));
                        listCertsSubCA.put(hashSize + i, cert);
                        listPrivSubCA.put(hashSize + i, tempPrivList.get(i));
                        listPrivKeySubCA.put(hashSize + i, tempKeyList.get(i));

                        list[i][0] = getPrincipalName(cert.getSubjectDN());
                        list[i][1] = getPrincipalName(cert.getIssuerDN());
                        Date expDate = cert.getNotAfter();
                        list[i][2] = expDate.toLocaleString();
                        list[i][3] = tempNameList.get(i);
                        list[i][4] = "Windows";
                    }
                    certSubCA = addToCertsTable(certSubCA, list);
                }

                model = (ApiTableModel) tableSubCA.getModel();
                if (certSubCA.length == 0) {
                    try {
                        model.setDataVector(certEmpty, certTableTitles);
                    } catch (Throwable e) {}
                } else {
                    try {
                        model.setDataVector(certSubCA, certTableTitles);
                    } catch (Throwable e) {}
                    tableSubCA.setRowSelectionInterval(0, 0);
                }
            }

        } catch (Exception e) {}
    }

    /**
     * Joins two row arrays. If list1 equals the placeholder, the result is list2 itself;
     * Arrays.equals compares rows with equals, which for arrays means identity, so only certEmpty
     * or an array holding its own row objects matches. If list2 is null, the result is list1.
     * Otherwise a new array holds list1's rows followed by list2's, sharing the row arrays.
     * Example: 2 rows plus 3 rows give 5 rows, with list2's first row at index 2.
     */
    private String[][] addToCertsTable(String[][] list1, String[][] list2) {
        String[][] result = null;
        if (Arrays.equals(list1, certEmpty)) {
            result = list2;
        } else if (list2 == null) {
            result = list1;
        } else {
            int len = list1.length;
            result = new String[len + list2.length][5];
            System.arraycopy(list1, 0, result, 0, len);
            System.arraycopy(list2, 0, result, len, list2.length);
        }
        return result;
    }

    /**
     * Returns the file content as a StringBufferInputStream, so the parsers can reset it to the
     * start and rescan. When the file is missing, the bundled resources/ct.properties is copied
     * into the application directory, parsed, rewritten with platform adjustments and fixed
     * defaults, and reopened. Returns null if the file still cannot be opened.
     */
    private StringBufferInputStream getConfigFileStream(String fileName) throws IOException {
        StringBufferInputStream inFile = null;

        // load configFile;
        BufferedInputStream inF = null;

        try {
            inF = openInputFile(fileName);
        } catch (Exception el) {
            // Only an error whose text mentions ClassNotFoundException is rethrown. Any other
            // failure to open leaves inF null and takes the default-file path below.
            if (el.toString().indexOf("ClassNotFoundException") != -1) {
                throw new IOException(el.getMessage());
            }
        }

        if (inF == null) {
            // create certtool.cfg file
            byte[] buffer = null;
            try {
                InputStream ins = CertDialog.class.getResourceAsStream("resources/ct.properties");
                // The resource is read with a single read of available() bytes.
                buffer = new byte[ins.available()];
                ins.read(buffer);
                ins.close();
                File fout = new File(getDirectory(), fileName);
                // The new file is not a directory, so the application directory is created first
                // when needed.
                if (!fout.isDirectory()) getDirectory().mkdirs();
                fout.createNewFile();
                FileOutputStream fos = new FileOutputStream(fout);
                fos.write(buffer);
                fos.close();
                // StringBufferInputStream supplies the low 8 bits of each character. Its reset
                // returns to the start, which every parser below relies on.
                inFile = new StringBufferInputStream(new String(buffer));

                // Parsing the copy here fills cardParams and terminalParams so the rewrite below
                // can write the adjusted names. loadConfiguration later parses the rewritten file
                // again.
                int index = getCardCount(inFile);
                if (index < 0) index = 0;

                cardParams = new String[index][4];
                if (index > 0) {
                    int i;
                    String key1;
                    for (i = 0; i < index; i++) {
                        key1 = "[Card_" + (i + 1);

                        cardParams[i][0] = getParam(inFile, key1, "name");
                        if (isWindows) {
                            cardParams[i][1] = getParam(inFile, key1, "lib.win");
                            cardParams[i][2] = getParam(inFile, key1, "terminal");
                        } else {
                            cardParams[i][1] = getParam(inFile, key1, "lib.unix");
                            cardParams[i][2] = getParam(inFile, key1, "terminal");
                            // Outside Windows, a card terminal containing this reader family name
                            // is mapped to one of two fixed reader names: "00 00" when the text
                            // contains any '0', otherwise "00 01" when it contains a '1'. Example:
                            // a value ending in "10" holds a '0' and becomes the "00 00" name.
                            if (cardParams[i][2].indexOf("AKS ifdh") != -1) {
                                if (cardParams[i][2].lastIndexOf("0") != -1) {
                                    cardParams[i][2] = "AKS ifdh [Main Interface] 00 00";
                                } else if (cardParams[i][2].lastIndexOf("1") != -1) {
                                    cardParams[i][2] = "AKS ifdh [Main Interface] 00 01";
                                }
                            }
                        }
                        cardParams[i][3] = getParam(inFile, key1, "enable");
                    }
                }

                index = getTerminalCount(inFile);
                if (index < 0) index = 0;
                terminalParams = new String[index][3];
                if (index > 0) {
                    int i;
                    String key1;
                    for (i = 0; i < index; i++) {
                        key1 = "[Terminal_" + (i + 1);

                        terminalParams[i][2] = getParam(inFile, key1, "type");
                        terminalParams[i][1] = getParam(inFile, key1, "name");

                        // Terminal names outside Windows get the same mapping for two reader
                        // families, using the same test for '0' first and then '1'.
                        if (!isWindows) {
                            if (terminalParams[i][1].indexOf("AKS ifdh") != -1) {
                                if (terminalParams[i][1].lastIndexOf("0") != -1) {
                                    terminalParams[i][1] = "AKS ifdh [Main Interface] 00 00";
                                } else if (terminalParams[i][1].lastIndexOf("1") != -1) {
                                    terminalParams[i][1] = "AKS ifdh [Main Interface] 00 01";
                                }
                            } else if (terminalParams[i][1].indexOf("OMNIKEY") != -1) {
                                if (terminalParams[i][1].lastIndexOf("0") != -1) {
                                    terminalParams[i][1] = "OMNIKEY CardMan 3x21 00 00";
                                } else if (terminalParams[i][1].lastIndexOf("1") != -1) {
                                    terminalParams[i][1] = "OMNIKEY CardMan 3x21 00 01";
                                }
                            }
                        }
                        terminalParams[i][0] = getParam(inFile, key1, "enable");
                    }
                }

                // These flags come from the bundled resource. loadConfiguration then parses the
                // rewritten file returned below and overwrites them with the forced defaults.
                booleanParams = getBooleanParams(inFile);

                if (isWindows && booleanParams[0]) {
                    // initialize KeyStore for Windows
                    try {
                        if (keyStoreWindowsMY == null) keyStoreWindowsMY = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
                        if (keyStoreWindowsRoot == null) keyStoreWindowsRoot = KeyStore.getInstance("Windows-ROOT", "SunMSCAPI");
                    } catch (Exception exc) {
                        throw new IOException(exc.getMessage());
                    }
                }


                BufferedReader inFil = null;
                BufferedWriter outFil = null;
                try {
                    // configFile was set by openInputFile at the start of this method, so this is
                    // the file just copied.
                    File file1 = getConfigFile();
                    if (file1 != null) {
                        BufferedInputStream bin = new BufferedInputStream(new FileInputStream(file1));
                        inFil = new BufferedReader(new InputStreamReader(bin));

                        String fName = file1.getAbsolutePath() + ".tmp";
                        File tempFile = new File(fName);
                        OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(tempFile));
                        outFil = new BufferedWriter(out);

                        String readLine;
                        while(true) {
                            try {
                                // readLine returns null at the end of input, so trim throws and
                                // the catch ends the loop; every reading loop in this class ends
                                // this way.
                                readLine = inFil.readLine().trim();
                            } catch (Exception ee) {
                                break;
                            }
                            if (readLine.startsWith("#") || readLine.equals("")) {
                                outFil.write(readLine);
                                outFil.newLine();
                                continue;
                            }
                            if (readLine.indexOf("[Card_") != -1) {
                                outFil.write(readLine);
                                outFil.newLine();

                                // The section number sits between '_' and ']': "[Card_3]" gives 3
                                // and row 2 of cardParams. A header without ']' throws here, and
                                // the outer catch stops the rewrite with only a printed message.
                                int num = Integer.valueOf(readLine.substring(readLine.indexOf("_") + 1, readLine.indexOf("]")));
                                while(true) {
                                    try {
                                        readLine = inFil.readLine().trim();
                                    } catch (Exception eee) {
                                        break;
                                    }

                                    if (readLine.isEmpty()) {
                                        outFil.newLine();
                                        break;
                                    }
                                    // Any line containing "terminal", not only one starting with
                                    // it, is replaced.
                                    if (readLine.indexOf("terminal") != -1) {
                                        readLine = "terminal=" + cardParams[num - 1][2];
                                    }

                                    outFil.write(readLine);
                                    outFil.newLine();
                                }
                            } else if (readLine.indexOf("[Terminal_") != -1) {
                                outFil.write(readLine);
                                outFil.newLine();

                                int num = Integer.valueOf(readLine.substring(readLine.indexOf("_") + 1, readLine.indexOf("]")));
                                while(true) {
                                    try {
                                        readLine = inFil.readLine().trim();
                                    } catch (Exception eee) {
                                        break;
                                    }

                                    if (readLine.isEmpty()) {
                                        outFil.newLine();
                                        break;
                                    }
                                    // Any line containing "name" in a terminal section is replaced
                                    // with the adjusted name.
                                    if (readLine.indexOf("name") != -1) {
                                        readLine = "name=" + terminalParams[num - 1][1];
                                    }

                                    outFil.write(readLine);
                                    outFil.newLine();
                                }
                            } else {
                                // Top-level keys matched at the start of the line are forced:
                                // Windows stores and file token off with an empty path; JKS,
                                // PKCS12 and client JKS on; PIN on.
                                if (readLine.indexOf("windows.enable") == 0) {
                                    readLine = "windows.enable=false";
                                } else if (readLine.indexOf("userlevel.jks.enable") == 0) {
                                    readLine = "userlevel.jks.enable=true";
                                } else if (readLine.indexOf("userlevel.pkcs12.enable") == 0) {
                                    readLine = "userlevel.pkcs12.enable=true";
                                } else if (readLine.indexOf("systemlevel.jks.enable") == 0) {
                                    readLine = "systemlevel.jks.enable=true";
                                } else if (readLine.indexOf("clientcerts.jks.enable") == 0) {
                                    readLine = "clientcerts.jks.enable=true";
                                } else if (readLine.indexOf("filetoken.enable") == 0) {
                                    readLine = "filetoken.enable=false";
                                } else if (readLine.indexOf("filetoken.path") == 0) {
                                    readLine = "filetoken.path=";
                                } else if (readLine.indexOf("PIN") == 0) {
                                    readLine = "PIN=true";
                                }
                                outFil.write(readLine);
                                outFil.newLine();
                            }
                        }
                        try {
                            inFil.close();
                            outFil.close();
                        } catch (Exception ex) {}

                        File tmpF = new File(file1.getAbsolutePath() + ".bak");
                        if (tmpF.exists()) {
                            tmpF.delete();
                        }
                        // save old file;
                        FileInputStream fi = new FileInputStream(file1);
                        byte[] buf = new byte[fi.available()];
                        fi.read(buf);
                        fi.close();
                        Dump.toFile(file1.getAbsolutePath() + ".bak", buf);
                        // save new file;
                        fi = new FileInputStream(tempFile);
                        buf = new byte[fi.available()];
                        fi.read(buf);
                        fi.close();
                        Dump.toFile(file1.getAbsolutePath(), buf);
                        tempFile.delete();
                    }

                } catch (Exception e) {
                    // A failed rewrite is only printed; the copied default file remains and is
                    // opened below.
                    System.out.println(resources.getString("error.save") + "\n" + e.getMessage());
                } finally {
                    try {
                        if (inFil != null) inFil.close();
                        if (outFil != null) outFil.close();
                    } catch (Exception eeee) {}
                }
                // Reopening also sets configFile again.
                inF = openInputFile(fileName);
            } catch (Exception eee) {
                throw new IOException("Copy certtool.cfg file error: " + eee.getMessage());
            }
        }
        if (inF == null) return null;

        try {
            // The file is read with one read of available() bytes and decoded with the platform
            // default charset.
            byte[] buffer = new byte[inF.available()];
            inF.read(buffer);
            inF.close();
            inFile = new StringBufferInputStream(new String(buffer));
        } catch (Exception eeee) {
            throw new IOException("Copy certtool.cfg file error: " + eeee.getMessage());
        }

        return inFile;
    }

    /**
     * Counts every line that contains "[Card_", comment lines included. Closing the reader also
     * closes the StringBufferInputStream, whose close does nothing, so later reset calls still
     * work.
     */
    private int getCardCount(StringBufferInputStream stream) throws IOException {
        int result = 0;
        stream.reset();
        BufferedReader inFil = new BufferedReader(new InputStreamReader(stream));

        while(true) {
            String readLine;
            try {
                readLine = inFil.readLine().trim();
            } catch (Exception ee) {
                break;
            }
            if (readLine.indexOf("[Card_") != -1) result++;
        }
        inFil.close();
        return result;
    }

    /**
     * Same counting, for "[Terminal_" headers.
     */
    private int getTerminalCount(StringBufferInputStream stream) throws IOException {
        int result = 0;
        stream.reset();
        BufferedReader inFil = new BufferedReader(new InputStreamReader(stream));

        while(true) {
            String readLine;
            try {
                readLine = inFil.readLine().trim();
            } catch (Exception ee) {
                break;
            }
            if (readLine.indexOf("[Terminal_") != -1) result++;
        }
        inFil.close();
        return result;
    }

    /**
     * Returns the shared array itself, not a copy.
     */
    protected static String[][] getCardParams() {
        return cardParams;
    }

    protected static Boolean[] getBooleanParams() {
        return booleanParams;
    }

    protected static String getFileTokenName() {
        return fileTokenName;
    }

    /**
     * Reads the top-level flags: a line starting with a known key sets its slot to Boolean.valueOf
     * of the text after the first '='. Example: "PIN=yes" sets slot 6 to false, and
     * "filetoken.path=/t/f" sets fileTokenName to "/t/f". Lines inside card and terminal sections
     * start with other keys and are ignored. The static array is changed in place and returned.
     */
    private Boolean[] getBooleanParams(StringBufferInputStream stream) {
        stream.reset();
        BufferedReader inFil = new BufferedReader(new InputStreamReader(stream));

        String readLine;
        while(true) {
            try {
                readLine = inFil.readLine().trim();
            } catch (Exception ee) {
                break;
            }
            if (readLine.equals("") || readLine.startsWith("#")) continue;

            if (readLine.indexOf("windows.enable") == 0) {
                int index = readLine.indexOf('=');
                if (index != -1) {
                    booleanParams[0] = Boolean.valueOf(readLine.substring(index + 1));
                }
            } else if (readLine.indexOf("userlevel.jks.enable") == 0) {
                int index = readLine.indexOf('=');
                if (index != -1) {
                    booleanParams[1] = Boolean.valueOf(readLine.substring(index + 1));
                }
            } else if (readLine.indexOf("userlevel.pkcs12.enable") == 0) {
                int index = readLine.indexOf('=');
                if (index != -1) {
                    booleanParams[3] = Boolean.valueOf(readLine.substring(index + 1));
                }
            } else if (readLine.indexOf("systemlevel.jks.enable") == 0) {
                int index = readLine.indexOf('=');
                if (index != -1) {
                    booleanParams[2] = Boolean.valueOf(readLine.substring(index + 1));
                }
            } else if (readLine.indexOf("clientcerts.jks.enable") == 0) {
                int index = readLine.indexOf('=');
                if (index != -1) {
                    booleanParams[4] = Boolean.valueOf(readLine.substring(index + 1));
                }
            } else if (readLine.indexOf("filetoken.enable") == 0) {
                int index = readLine.indexOf('=');
                if (index != -1) {
                    booleanParams[5] = Boolean.valueOf(readLine.substring(index + 1));
                }
            } else if (readLine.indexOf("filetoken.path") == 0) {
                int index = readLine.indexOf('=');
                if (index != -1) {
                    fileTokenName = readLine.substring(index + 1);
                }
            } else if (readLine.indexOf("PIN") == 0) {
                int index = readLine.indexOf('=');
                if (index != -1) {
                    booleanParams[6] = Boolean.valueOf(readLine.substring(index + 1));
                }
            }
        }
        return booleanParams;
    }

    protected static String[][] getTerminalParams() {
        return terminalParams;
    }

    /**
     * With a section value, lines are skipped until one contains value; the first later line
     * starting with key gives the text after its first '=', or null if there is none, and the
     * search stops. Section ends are not detected, so a key absent from its section is taken from
     * a later section. Without a value, the first line starting with key is used. Only the whole
     * line is trimmed, so "name = X" yields " X". Returns null when no line matches.
     */
    private String getParam(StringBufferInputStream stream, String value, String key) throws IOException {
        stream.reset();
        BufferedReader inFil = new BufferedReader(new InputStreamReader(stream));
        boolean isOk = false;
        String readLine;
        String result = null;

        while(true) {
            try {
                readLine = inFil.readLine().trim();
            } catch (Exception ee) {
                break;
            }
            if (readLine.equals("") || readLine.startsWith("#")) continue;

            if (value != null && !value.equals("")) {
                if (!isOk) {
                    if (readLine.indexOf(value) != -1) {
                        // section header found
                        isOk = true;
                    }
                } else if (readLine.indexOf(key) == 0) {
                    int index = readLine.indexOf('=');
                    if (index != -1) {
                        result = readLine.substring(index + 1);
                    }
                    break;
                }
            } else if (readLine.indexOf(key) == 0) {
                int index = readLine.indexOf('=');
                if (index != -1) {
                    result = readLine.substring(index + 1);
                }
                break;
            }
        }
        return result;
    }

    private void initComponents() {
        setMinimumSize(new Dimension(400, 300));
        setLocationByPlatform(true);

        JLabel purposeLabel = new JLabel();
        JPanel statusPanel = new JPanel();
        JProgressBar progressBar = new JProgressBar();
        JButton buttonClose = new JButton();
        JPanel jPanel1 = new JPanel();
        jTabbedPanel = new JTabbedPane();
        JScrollPane scrollPanePersonal = new JScrollPane();
        tablePersonal = new JTable();
        JScrollPane scrollPaneOther = new JScrollPane();
        tableOtherUsers = new JTable();
        JScrollPane scrollPaneSubCA = new JScrollPane();
        tableSubCA = new JTable();
        JScrollPane scrollPaneRootCA = new JScrollPane();
        tableRootCA = new JTable();
        JButton buttonImport = new JButton();
        JButton buttonExport = new JButton();
        JButton buttonView = new JButton();
        JButton buttonRefresh = new JButton();
        JButton buttonDelete = new JButton();
        JPanel jPanel2 = new JPanel();
        JScrollPane jScrollPane2 = new JScrollPane();
        detailText = new JTextArea();
        JMenuBar menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu();
        JMenuItem exitMenuItem = new JMenuItem();
        JMenu configMenu = new JMenu();
        JMenuItem storeMenu = new JMenuItem();
        JMenu helpMenu = new JMenu();
        JMenuItem aboutMenuItem = new JMenuItem();

        ResourceBundle bundle = ResourceBundle.getBundle("com/ixvolix/api/tools/cert/resources/CertDialog"); // NOI18N
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(bundle.getString("Application.title")); // NOI18N
        setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        setLocationByPlatform(true);
        setName("Form"); // NOI18N

        purposeLabel.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        purposeLabel.setText(bundle.getString("purpose.label")); // NOI18N
        purposeLabel.setName("purposeLabel"); // NOI18N

        statusPanel.setName("statusPanel"); // NOI18N
        statusPanel.setPreferredSize(new Dimension(400, 41));

        progressBar.setName("progressBar"); // NOI18N
        progressBar.setString(bundle.getString("CertDialog.progressBar.string")); // NOI18N

        GroupLayout statusPanelLayout = new GroupLayout(statusPanel);
        statusPanel.setLayout(statusPanelLayout);
        statusPanelLayout.setHorizontalGroup(
            statusPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, statusPanelLayout.createSequentialGroup()
                .addContainerGap(691, Short.MAX_VALUE)
                .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, 146, GroupLayout.PREFERRED_SIZE))
        );
        statusPanelLayout.setVerticalGroup(
            statusPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, statusPanelLayout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        // The action map holds one action per @Action method, looked up by method name. Setting
        // text and tooltip after setAction replaces the action's own.
        ActionMap actionMap = Application.getInstance().getContext().getActionMap(CertDialog.class, this);

        buttonClose.setAction(actionMap.get("closeWindow")); // NOI18N
        buttonClose.setText(bundle.getString("button.close")); // NOI18N
        buttonClose.setToolTipText(bundle.getString("exit.tipText")); // NOI18N
        buttonClose.setName("buttonClose"); // NOI18N

        jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);
        jSplitPane1.setMinimumSize(new Dimension(3, 9));
        jSplitPane1.setName("jSplitPane1"); // NOI18N
        jSplitPane1.setPreferredSize(new Dimension(0, 0));
        jSplitPane1.setDividerLocation(400);

        jPanel1.setMinimumSize(new Dimension(0, 0));
        jPanel1.setName("jPanel1"); // NOI18N
        jPanel1.setPreferredSize(new Dimension(800, 400));

        jTabbedPanel.setMinimumSize(new Dimension(0, 0));
        jTabbedPanel.setName(bundle.getString("tab1.text")); // NOI18N
        jTabbedPanel.setNextFocusableComponent(buttonView);
        jTabbedPanel.setPreferredSize(new Dimension(0, 0));
        // Showing the tabs or switching between them re-resolves the selection, so the static
        // fields follow the visible tab.
        jTabbedPanel.addComponentListener(new ComponentAdapter() {
            public void componentShown(ComponentEvent evt) {
                jTabbedPanelComponentShown(evt);
            }
        });
        jTabbedPanel.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                getSelectedCertificateAttribute();
            }
        });

        scrollPanePersonal.setName("scrollPanePersonal"); // NOI18N
        scrollPanePersonal.setNextFocusableComponent(buttonView);

        // Each table's model is built from its placeholder array; the constructor later replaces
        // the sorters.
        tablePersonal.setAutoCreateColumnsFromModel(true);
        tablePersonal.setAutoCreateRowSorter(true);
        tablePersonal.setModel(new ApiTableModel(certPersonal, certTableTitles));
        tablePersonal.setColumnModel(new ApiTableColumnModel());
        tablePersonal.setName("tablePersonal"); // NOI18N
        tablePersonal.setNextFocusableComponent(buttonView);
        tablePersonal.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                tablePersonalMousePressed(evt);
            }
        });
        scrollPanePersonal.setViewportView(tablePersonal);

        jTabbedPanel.addTab(bundle.getString("tab1.text"), scrollPanePersonal); // NOI18N

        scrollPaneOther.setName("scrollPaneOther"); // NOI18N
        scrollPaneOther.setNextFocusableComponent(buttonView);

        tableOtherUsers.setModel(new ApiTableModel(certOtherUsers, certTableTitles));
        tableOtherUsers.setName("tableOtherUsers"); // NOI18N
        tableOtherUsers.setNextFocusableComponent(buttonView);
        tableOtherUsers.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                tableOtherUsersMousePressed(evt);
            }
        });
        scrollPaneOther.setViewportView(tableOtherUsers);

        jTabbedPanel.addTab(bundle.getString("tab2.text"), scrollPaneOther); // NOI18N

        scrollPaneSubCA.setName("scrollPaneSubCA"); // NOI18N
        scrollPaneSubCA.setNextFocusableComponent(buttonView);

        tableSubCA.setModel(new ApiTableModel(certSubCA, certTableTitles));
        tableSubCA.setName("tableSubCA"); // NOI18N
        tableSubCA.setNextFocusableComponent(buttonView);
        tableSubCA.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                tableSubCAMousePressed(evt);
            }
        });
        scrollPaneSubCA.setViewportView(tableSubCA);

        jTabbedPanel.addTab(bundle.getString("tab3.text"), scrollPaneSubCA); // NOI18N

        scrollPaneRootCA.setName("scrollPaneRootCA"); // NOI18N
        scrollPaneRootCA.setNextFocusableComponent(buttonView);

        tableRootCA.setAutoCreateRowSorter(true);
        tableRootCA.setModel(new ApiTableModel(certRootCA, certTableTitles));
        tableRootCA.setName("tableRootCA"); // NOI18N
        tableRootCA.setNextFocusableComponent(buttonView);
        tableRootCA.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                tableRootCAMousePressed(evt);
            }
        });
        scrollPaneRootCA.setViewportView(tableRootCA);

        jTabbedPanel.addTab(bundle.getString("tab4.text"), scrollPaneRootCA); // NOI18N

        buttonImport.setAction(actionMap.get("actionImport")); // NOI18N
        buttonImport.setText(bundle.getString("button.import")); // NOI18N
        buttonImport.setToolTipText(bundle.getString("button.import.tipText")); // NOI18N
        buttonImport.setName("buttonImport"); // NOI18N

        buttonExport.setAction(actionMap.get("actionExport")); // NOI18N
        buttonExport.setText(bundle.getString("button.export")); // NOI18N
        buttonExport.setToolTipText(bundle.getString("button.export.tipText")); // NOI18N
        buttonExport.setName("buttonExport"); // NOI18N

        buttonView.setAction(actionMap.get("actionView")); // NOI18N
        buttonView.setText(bundle.getString("button.view")); // NOI18N
        buttonView.setToolTipText(bundle.getString("button.view.tipText")); // NOI18N
        buttonView.setName("buttonView"); // NOI18N
        buttonView.setNextFocusableComponent(buttonClose);

        buttonRefresh.setAction(actionMap.get("actionRefresh")); // NOI18N
        buttonRefresh.setText(bundle.getString("button.refresh")); // NOI18N
        buttonRefresh.setToolTipText(bundle.getString("button.refresh.tipText")); // NOI18N
        buttonRefresh.setName("buttonRefresh"); // NOI18N

        buttonDelete.setAction(actionMap.get("actionDelete")); // NOI18N
        buttonDelete.setText(bundle.getString("button.delete")); // NOI18N
        buttonDelete.setToolTipText(bundle.getString("button.delete.tipText")); // NOI18N
        buttonDelete.setName("buttonDelete"); // NOI18N

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(buttonImport)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(buttonExport)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(buttonDelete)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(buttonView)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 242, Short.MAX_VALUE)
                .addComponent(buttonRefresh)
                .addContainerGap())
            .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jTabbedPanel, GroupLayout.DEFAULT_SIZE, 815, Short.MAX_VALUE)
                    .addContainerGap()))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap(366, Short.MAX_VALUE)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(buttonRefresh)
                    .addComponent(buttonExport)
                    .addComponent(buttonImport)
                    .addComponent(buttonDelete)
                    .addComponent(buttonView))
                .addContainerGap())
            .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jTabbedPanel, GroupLayout.DEFAULT_SIZE, 342, Short.MAX_VALUE)
                    .addGap(47, 47, 47)))
        );

        jTabbedPanel.getAccessibleContext().setAccessibleName(bundle.getString("tab1.text")); // NOI18N

        jSplitPane1.setTopComponent(jPanel1);
        jPanel1.getAccessibleContext().setAccessibleParent(jSplitPane1);

        jPanel2.setName("jPanel2"); // NOI18N
        jPanel2.setPreferredSize(new Dimension(0, 0));

        jScrollPane2.setBorder(BorderFactory.createTitledBorder(bundle.getString("border.title"))); // NOI18N
        jScrollPane2.setMinimumSize(new Dimension(0, 0));
        jScrollPane2.setName("jScrollPane2"); // NOI18N
        jScrollPane2.setPreferredSize(new Dimension(0, 0));

        detailText.setColumns(20);
        detailText.setFont(new Font("Tahoma", 0, 11)); // NOI18N
        detailText.setRows(5);
        detailText.setName("detailText"); // NOI18N
        jScrollPane2.setViewportView(detailText);

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 635, Short.MAX_VALUE)
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 107, Short.MAX_VALUE)
        );

        jSplitPane1.setBottomComponent(jPanel2);

        menuBar.setName("menuBar"); // NOI18N

        fileMenu.setText(bundle.getString("fileMenu.text")); // NOI18N
        fileMenu.setName("fileMenu"); // NOI18N

        exitMenuItem.setAction(actionMap.get("closeWindow")); // NOI18N
        exitMenuItem.setText(bundle.getString("exit.text")); // NOI18N
        exitMenuItem.setToolTipText(bundle.getString("exit.tipText")); // NOI18N
        exitMenuItem.setName("exit"); // NOI18N
        exitMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_MASK, false));
        fileMenu.add(exitMenuItem);

        menuBar.add(fileMenu);

        configMenu.setText(bundle.getString("configMenu.text")); // NOI18N
        configMenu.setName("configMenu"); // NOI18N

        storeMenu.setAction(actionMap.get("openStoreConfBox")); // NOI18N
        storeMenu.setText(bundle.getString("storeMenu.text")); // NOI18N
        storeMenu.setToolTipText(bundle.getString("storeMenu.tipText")); // NOI18N
        storeMenu.setName("store"); // NOI18N
        // The store item has both the openStoreConfBox action and this listener, so a click runs
        // both.
        storeMenu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                storeActionPerformed(evt);
            }
        });
        configMenu.add(storeMenu);

        menuBar.add(configMenu);

        helpMenu.setText(bundle.getString("helpMenu.text")); // NOI18N
        helpMenu.setName("helpMenu"); // NOI18N

        aboutMenuItem.setAction(actionMap.get("OpenAboutBox")); // NOI18N
        aboutMenuItem.setText(bundle.getString("about.text")); // NOI18N
        aboutMenuItem.setToolTipText(bundle.getString("about.tipText")); // NOI18N
        aboutMenuItem.setName("about"); // NOI18N
        aboutMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, InputEvent.CTRL_MASK, false));
        helpMenu.add(aboutMenuItem);

        menuBar.add(helpMenu);

        setJMenuBar(menuBar);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jSplitPane1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 837, Short.MAX_VALUE)
                    .addComponent(statusPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(8, 8, 8)
                        .addComponent(purposeLabel))
                    .addComponent(buttonClose, GroupLayout.Alignment.TRAILING))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(purposeLabel)
                .addGap(22, 22, 22)
                .addComponent(jSplitPane1, GroupLayout.DEFAULT_SIZE, 514, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(buttonClose)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(statusPanel, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE))
        );
        // pack sets the default size first; restored bounds then override it.
        pack();

        // restore saved window bounds and divider location
        try {
            // Restores the bounds and divider that saveState stored under the same keys. Any
            // failure, such as no saved state, keeps the packed layout.
            State state = new State(this, getApplicationId(), getVendorId());
            WindowState wstate = (WindowState) state.restore("WindowState");
            setBounds(wstate.getBounds());
            setMaximizedBounds(wstate.getGraphicsConfigurationBounds());

            SplitPaneState sstate = (SplitPaneState) state.restore("SplitPaneState");
            jSplitPane1.setDividerLocation(sstate.getDividerLocation());
        } catch (Exception e) {
        }
    }

    private void storeActionPerformed(ActionEvent evt) {
        getSelectedCertificateAttribute();
    }

    /**
     * A double click opens the viewer; its first press has already selected the row.
     */
    private void tablePersonalMousePressed(MouseEvent evt) {
        if (evt.getClickCount() == 2) {
            actionView();
        }
    }

    private void tableOtherUsersMousePressed(MouseEvent evt) {
        if (evt.getClickCount() == 2) {
            actionView();
        }
    }

    private void tableSubCAMousePressed(MouseEvent evt) {
        if (evt.getClickCount() == 2) {
            actionView();
        }
    }

    private void tableRootCAMousePressed(MouseEvent evt) {
        if (evt.getClickCount() == 2) {
            actionView();
        }
    }

    private void jTabbedPanelComponentShown(ComponentEvent evt) {
        getSelectedCertificateAttribute();
    }

    /**
     * Saves state, then disposes the child dialogs and the frame. One try covers all disposals, so
     * an exception stops the remaining ones. super.dispose is used because dispose is overridden
     * to call this method.
     */
    @Action
    public void closeWindow() {
        try {
            saveState();
        } catch (Exception e) {}

        try {
            if (exportDialog != null) exportDialog.dispose();
            if (importDialog != null) importDialog.dispose();
            if (aboutBox != null) aboutBox.dispose();
            if (storeBox != null) storeBox.dispose();
            if (certViewDialog != null) certViewDialog.dispose();
            if (loginDialog != null) loginDialog.dispose();

            super.dispose();
        } catch (Exception e) {}
    }

    /**
     * Opens the store configuration box and refreshes after it returns, so the stores are reread
     * with any new settings.
     */
    @Action
    public void openStoreConfBox() throws IOException {
        storeBox = new StoreConfigBox(null, true);
        storeBox.setVisible(true);
        actionRefresh();
    }

    public X509Certificate getSelectedCertificate() {
        return certSelected;
    }

    /**
     * The about box is created on first use and reused.
     */
    @Action
    public void OpenAboutBox() {
        if (aboutBox == null) {
            aboutBox = new AboutBox(null);
        }
       aboutBox.setVisible(true);
    }

    /**
     * The import dialog is created once and reused, and the selection is resolved before it opens.
     * After an import that was not canceled, all stores are reloaded (refresh errors are ignored)
     * and the imported file name is reported.
     */
    @Action
    public void actionImport() {
        if (importDialog == null) {
            importDialog = new Import_1(new JFrame(), true);
        }

        getSelectedCertificateAttribute();
        importDialog.setVisible(true);

        if (!importDialog.isCanceled()) {
            try {
                actionRefresh();
            } catch (Exception ex) {}

            JOptionPane.showMessageDialog(null,
                importDialog.getFileName() + "\n\n" + resources.getString("import.success") + "\n",
                resources.getString("import.title"),
                JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Exports the selected certificate through the reused export dialog. The private key is
     * offered only when one exists and getEncoded returns an encoding. After a confirmed export
     * the certificate may be deleted, the stores reloaded and a message shown, using the name
     * captured before any delete.
     */
    @Action
    public void actionExport() {
        isExportOK = false;

        if (exportDialog == null) {
            exportDialog = new Export_1(new JFrame(), true);
        }

        getSelectedCertificateAttribute();

        // Nothing is exported when no certificate could be resolved.
        if (certSelected == null) {
            return;
        }

        byte[] enc = null;

        // getEncoded returns null for a key without an encoded form, and a thrown exception is
        // treated the same way.
        if (isPrivKey) {
            try {
                enc = selectedPrivKey.getEncoded();
            } catch (Exception e) {
                enc = null;
            }
        }
        requiredRefresh = true;

        exportDialog.setPrivateKeyBool((isPrivKey && enc != null));
        exportDialog.setVisible(true);

        if (isExportOK) {
            // Captured first because a delete refresh re-resolves the selection and changes
            // frindlyName.
            String exportedName = frindlyName;
            isDeleteOK = false;
            // isDeleteOK is set after the call whatever deleteCertificate did, so the refresh
            // below is skipped whenever a delete was requested.
            if (exportDialog.getDeleteCertificate()) {
                deleteCertificate();
                isDeleteOK = true;
            }

            if (requiredRefresh && !isDeleteOK) {
                try {
                    actionRefresh();
                } catch (Exception ex) {}
            }
            JOptionPane.showMessageDialog(null,
                exportedName + "\n\n" + resources.getString("export.success") + "\n",
                resources.getString("export.title"),
                JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Deletes only after the selection resolves to a certificate and the user confirms.
     */
    @Action
    public void actionDelete() {
        if (!getSelectedCertificateAttribute()) {
            return;
        }
        if (JOptionPane.showConfirmDialog(null,
            resources.getString("delete.title") + ": " + frindlyName + "\n" + resources.getString("delete.confirm"),
            resources.getString("delete.title"),
            JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {

            deleteCertificate();
        }
    }

    /**
     * Turns the selected tab and row into the static selection fields and shows the key usages;
     * row 0 is selected when none is. The store name comes from column 4, and the certificate, key
     * flag and key from the tab's maps at the model row. Returns true only when a certificate was
     * found; otherwise the detail text is cleared. Example: on a sorted tab, view row 0 may be
     * model row 5, and map key 5 is used.
     */
    private boolean getSelectedCertificateAttribute() {
        certSelected = null;
        int tabPane = jTabbedPanel.getSelectedIndex();
        if (tabPane < 0) {
            detailText.setText("");
            detailText.repaint();
            return false;
        }
        // Each tab holds a scroll pane whose viewport child is the table, as built in
        // initComponents.
        selectedTable = (JTable)((JScrollPane) jTabbedPanel.getSelectedComponent()).getViewport().getComponent(0);

        int selectedRow = selectedTable.getSelectedRow();
        if (selectedRow == -1) {
            selectedRow = 0;
            selectedTable.setRowSelectionInterval(0, 0);
        }

        // A null name marks a placeholder row, so empty tabs stop here.
        frindlyName = (String) selectedTable.getValueAt(selectedRow, 3);
        if (frindlyName == null) {
            detailText.setText("");
            detailText.repaint();
            return false;
        }

        selectedStoreName = (String) selectedTable.getValueAt(selectedRow, 4);
        if (selectedStoreName == null) {
            detailText.setText("");
            detailText.repaint();
            return false;
        }

        try {
            X509Certificate cert = null;
            if (tabPane == 0) {
                // The row sorter converts the view row into the model row, which is the map key.
                // The key maps are filled together with the certificate map, so their entries
                // exist whenever the certificate does.
                int i = rowSorterPersonal.convertRowIndexToModel(selectedRow);
                cert = listCertsPersonal.get(i);
                if (cert != null) {
                    isPrivKey = listPrivPersonal.get(i);
                    selectedPrivKey = listPrivKeyPersonal.get(i);
                }
            } else if (tabPane == 1) {
                int i = rowSorterOtherUsers.convertRowIndexToModel(selectedRow);
                cert = listCertsOtherUsers.get(i);
                if (cert != null) {
                    isPrivKey = listPrivOtherUsers.get(i);
                    selectedPrivKey = listPrivKeyOtherUsers.get(i);
                }
            } else if (tabPane == 2) {
                int i = rowSorterSubCA.convertRowIndexToModel(selectedRow);
                cert = listCertsSubCA.get(i);
                if (cert != null) {
                    isPrivKey = listPrivSubCA.get(i);
                    selectedPrivKey = listPrivKeySubCA.get(i);
                }
            } else if (tabPane == 3) {
                int i = rowSorterRootCA.convertRowIndexToModel(selectedRow);
                cert = listCertsRootCA.get(i);
                if (cert != null) {
                    isPrivKey = listPrivRootCA.get(i);
                    selectedPrivKey = listPrivKeyRootCA.get(i);
                }
            }
            if (cert != null) {
                certSelected = cert;
                detailText.setText(getKeyUsages(certSelected));
                repaint();
            } else {
                detailText.setText("");
                detailText.repaint();
                return false;
            }
        } catch (Exception ex) {
            detailText.setText("");
            detailText.repaint();
            return false;
        }
        return true;
    }

    /**
     * Opens the viewer for the resolved certificate. Stores whose label contains "Windows" or
     * "JKS" are passed as export stores. The certificate may be null when nothing resolved, and
     * exceptions from the dialog are ignored.
     */
    @Action
    public void actionView() {
        boolean isExportStore = false;
        if (certViewDialog == null) {
            certViewDialog = new CertViewDialog(null, true);
        }
        
        getSelectedCertificateAttribute();
        if (selectedStoreName == null) return;

        if (selectedStoreName.indexOf("Windows") != -1 ||
            selectedStoreName.indexOf("JKS") != -1) {
            isExportStore = true;
        }

        try {
            certViewDialog.setCertificate(certSelected, isPrivKey, isExportStore);
            certViewDialog.setVisible(true);
        } catch (Exception e) {

        }
    }

    /**
     * Reloads everything: the configuration, the platform overrides and the reachable terminals,
     * then empty tables filled by the loaders in the order smart cards (client only), file token,
     * JKS files, PKCS12, Windows. Because the loaders append, the personal tab lists rows in that
     * order. Root CA rows from Windows are dropped when the system JKS already supplied the same
     * certificate. Finally the models are set and the selection re-resolved.
     */
    @Action
    public void actionRefresh() throws IOException {
        loadConfiguration();
        
        if (!useWindows) {
            booleanParams[0] = false;
        }

        // Off Windows, the Windows stores and the file token are disabled whatever the file says.
        if (!isWindows) {
            booleanParams[0] = false;
            booleanParams[5] = false;
        }

        // A configured terminal whose enable value is exactly "true" is kept when the first system
        // reader whose name contains its name accepts connect("*"), which allows any protocol.
        // Example: a configured "Reader A" matches a reader named "Reader A 00 00". Errors while
        // listing readers, such as none being attached, leave the vector empty.
        terminalsVector = new Vector<String>();
        try {
            List<CardTerminal> terminalsList = TerminalFactory.getDefault().terminals().list();
            if (terminalsList != null) {
                for (int i = 0; i < terminalParams.length; i++) {
                    if (terminalParams[i][0].equals("true")) {
                        boolean isOk = false;
                        String termName = terminalParams[i][1];
                        for (int j = 0; j < terminalsList.size(); j++) {
                            CardTerminal term = terminalsList.get(j);
                            if (term.getName().indexOf(termName) != -1) {
                                isOk = true;
                                try {
                                    term.connect("*");
                                } catch (Exception e) {
                                    isOk = false;
                                }
                                break;
                            }
                        }
                        if (isOk) {
                            terminalsVector.add(termName);
                        }
                    }
                }
            }
        } catch (Exception e) {}

        // Fresh maps and placeholder arrays make each loader's keys start again at zero.
        listCertHashPersonal = new HashMap<Integer, Integer>();
        certPersonal = certEmpty;
        listCertsPersonal = new HashMap<Integer, X509Certificate>();
        listPrivPersonal = new HashMap<Integer, Boolean>();
        listPrivKeyPersonal = new HashMap<Integer, PrivateKey>();

        listCertHashRootCA = new HashMap<Integer, Integer>();
        certRootCA = certEmpty;
        listCertsRootCA = new HashMap<Integer, X509Certificate>();
        listPrivRootCA = new HashMap<Integer, Boolean>();
        listPrivKeyRootCA = new HashMap<Integer, PrivateKey>();

        certSubCA = certEmpty;
        listCertsSubCA = new HashMap<Integer, X509Certificate>();
        listPrivKeySubCA = new HashMap<Integer, PrivateKey>();
        listPrivSubCA = new HashMap<Integer, Boolean>();

        listCertHashOtherUsers = new HashMap<Integer, Integer>();
        certOtherUsers = certEmpty;
        listCertsOtherUsers = new HashMap<Integer, X509Certificate>();
        listPrivOtherUsers = new HashMap<Integer, Boolean>();
        listPrivKeyOtherUsers = new HashMap<Integer, PrivateKey>();

        // The loaders fill this again as each store opens.
        activeStoreNames = new Vector<String>();

        if (isClient) getCertsSmartCards();

        if (booleanParams[5]) {
            getCertsFileToken();
        }

        getCertsJKS();
        getCertsPKCS12();

        if (booleanParams[0]) {
            getCertsWindows();
        }

        // A fresh export dialog replaces the one actionExport reuses.
        exportDialog = new Export_1(new JFrame(), true);

        // Final push of the four arrays into the table models; model errors are ignored.
        try {
            ((ApiTableModel) tablePersonal.getModel()).setDataVector(certPersonal, certTableTitles);
            ((ApiTableModel) tableOtherUsers.getModel()).setDataVector(certOtherUsers, certTableTitles);
            ((ApiTableModel) tableSubCA.getModel()).setDataVector(certSubCA, certTableTitles);
            ((ApiTableModel) tableRootCA.getModel()).setDataVector(certRootCA, certTableTitles);
        } catch (Throwable e) {}

        getSelectedCertificateAttribute();

        repaint();
    }

    
    /**
     * Creates the native wrapper once, and only on Windows; a wrapper set through setLibraryDLL is
     * kept.
     */
    private void loadLibrary() {
        // load DLL
        if (isWindows && dll == null) {
            dll = new JCSRJNI();
        }
    }

    /**
     * Reads certificates and keys from every slot of the file token through the native wrapper
     * into the personal tab, labelled "FToken". Without the wrapper the token is skipped, and off
     * Windows it is also disabled. With the wrapper but no enabled path, fileTokenName is cleared.
     * A missing token file is skipped without a message.
     */
    private void getCertsFileToken() {
        // certs on fToken
        if (dll == null) {
            if (isWindows) return;
            else {
                booleanParams[5] = false;
                return;
            }
        } else if (fileTokenName != null && booleanParams[5]) {
            if (fileTokenName != null) {
                File tokenFile = new File(fileTokenName);
                if (!tokenFile.exists()) {
                    return;
                } else {
                    // The store counts as active as soon as the file exists, before any slot is
                    // read.
                    activeStoreNames.add("FToken");
                    String pw = "";
                    String sName = "FToken";
                    // With PIN enabled, a cached non-empty password is used. With no cache entry,
                    // client mode prompts once and caches the answer, an empty one included, so
                    // later refreshes do not ask. A cached empty value means no login. Without
                    // PIN, no login is made.
                    if (booleanParams[6]) {
                        String tempPw = listPw.get(sName);
                        if (tempPw != null && !tempPw.equals("")) {
                            pw = tempPw;
                        } else if (!listPw.containsKey(sName) && isClient) {
                            loginDialog.setStoreName(sName);
                            loginDialog.repaint();
                            loginDialog.setVisible(true);
                            tempPw = loginDialog.getPw();
                            if (tempPw != null && !tempPw.equals("")) {
                                pw = tempPw;
                                listPw.put(sName, pw);
                            } else {
                                listPw.put(sName, "");
                            }
                        }
                    }
                    List<Integer> tempHashList = new ArrayList<Integer>();
                    List<String> tempNameList = new ArrayList<String>();
                    List<X509Certificate> tempCertList = new ArrayList<X509Certificate>();
                    List<Boolean> tempPrivList = new ArrayList<Boolean>();
                    List<PrivateKey> tempKeyList = new ArrayList<PrivateKey>();

                    // After each native call, a negative lastError or lastWindowsError counts as
                    // failure; here it stops the whole token read.
                    int[] fTokenSlotList = dll.Pkcs11GetSlotList(true);
                    if (dll.lastError < 0 || dll.lastWindowsError < 0) {
                        System.out.println("FToken GetSlotList: LastError = " + dll.lastError + "; WinError = " + dll.lastWindowsError);
                        return;
                    }
                    String[][] list = null;
                    if (fTokenSlotList != null && fTokenSlotList.length > 0) {
                        long sessionFlags = 6L;

                        List<String> objects = new Vector<String>();
                        List<byte[]> objectData = new Vector<byte[]>();
                        List<String> containers = new Vector<String>();

                        // The lists are cleared per slot, so each slot's objects are matched only
                        // with that slot's containers.
                        for (int i = 0; i < fTokenSlotList.length; i++) {
                            boolean isLogin = false;
                            objects.clear();
                            objectData.clear();
                            containers.clear();
                            int session = -1;
                            session = dll.Pkcs11OpenSession(fTokenSlotList[i], Long.valueOf(sessionFlags).intValue());
                            if (dll.lastError < 0 || dll.lastWindowsError < 0) {
                                System.out.println("FToken OpenSession Slot " + fTokenSlotList[i] + ": LastError = " + dll.lastError + "; WinError = " + dll.lastWindowsError);
                                continue;
                            }
                            if (session != -1) {
                                // Login happens only with a non-empty password. A native error or
                                // a false result closes the session and skips the slot.
                                if (!pw.equals("")) {
                                    isLogin = dll.Pkcs11Login(session, 1, pw);
                                    if (dll.lastError < 0 || dll.lastWindowsError < 0) {
                                        System.out.println("FToken Login Slot " + fTokenSlotList[i] + ": LastError = " + dll.lastError + "; WinError = " + dll.lastWindowsError);
                                        dll.Pkcs11CloseSession(session);
                                        continue;
                                    }
                                    if (!isLogin && !pw.equals("")) {
                                        System.out.println("FToken error PIN. Slot = " + fTokenSlotList[i]);
                                        dll.Pkcs11CloseSession(session);
                                        continue;
                                    }
                                }
                                // Every container object is exported and kept unless the native
                                // call reports an error. deleteCertificate passes true as the
                                // third argument for the objects it removes; false is used here.
                                String[] tempArray = dll.Pkcs11GetConteiners(session);
                                for (int j = 0; j < tempArray.length; j++) {
                                    byte[] bArr = dll.Pkcs11ExportObject(session, tempArray[j], false);
                                    if (dll.lastError < 0 || dll.lastWindowsError < 0) {
                                        System.out.println("FToken ExportObject Slot " + fTokenSlotList[i] + ", Container " + tempArray[j] + ": LastError = " + dll.lastError + "; WinError = " + dll.lastWindowsError);
                                    } else {
                                        objects.add(tempArray[j]);
                                        objectData.add(bArr);
                                    }
                                }
                                // Container base names come from object names cut before "-sign-",
                                // or else before "-keyx-"; names with neither are kept whole.
                                // Example: "c1-sign-cert" and "c1-keyx-pri" both give "c1", which
                                // is kept once.
                                for (int j = 0; j < objects.size(); j++) {
                                    String name = objects.get(j);
                                    int index = -1;
                                    index = name.indexOf("-sign-");
                                    if (index == -1) {
                                        int index1 = index;
                                        index = name.indexOf("-keyx-");
                                        index = (index != -1) ? index : index1;
                                    }
                                    if (index != -1) {
                                        name = name.substring(0, index);
                                    }
                                    if (!containers.contains(name)) {
                                        containers.add(name);
                                    }
                                }

                                // read certificates
                                for (int j = 0; j < containers.size(); j++) {
                                    String container = (String) containers.get(j);
                                    X509Certificate certificate = null;
                                    for (int k = 0; k < objects.size(); k++) {
                                        String objName = objects.get(k);
                                        if (objName.indexOf(container) == -1) continue;
                                        if (objName.indexOf("-cert") != -1) {
                                            // deleteCertificate drops the same two leading bytes
                                            // before comparing against a certificate's DER
                                            // encoding.
                                            byte[] tempArr = new byte[objectData.get(k).length - 2];
                                            System.arraycopy(objectData.get(k), 2, tempArr, 0, tempArr.length);
                                            try { certificate = X509Utils.loadCertFromBytes(tempArr); } catch (Exception e) {certificate = null;}
                                        }
                                    }

                                    if (certificate == null) {
                                        containers.set(j, "");
                                    } else {
                                        tempCertList.add(certificate);
                                        tempNameList.add(container);
                                        tempHashList.add(certificate.hashCode());
                                    }
                                }

                                // read private keys
                                PrivateKey privateKey = null;
                                boolean privFlag = false;
                                for (int j = 0; j < containers.size(); j++) {
                                    String container = (String) containers.get(j);
                                    privateKey = null;
                                    privFlag = false;
                                    if (container.equals("")) continue;

                                    String newContainer = null;
                                    for (int k = 0; k < objects.size(); k++) {
                                        String objName = objects.get(k);
                                        if (objName.indexOf(container) == -1) continue;
                                        // After its two leading bytes, an "-fname" object holds a
                                        // UTF-16LE display name that later replaces the container
                                        // name in the table.
                                        if (objName.indexOf("-fname") != -1) {
                                            try {
                                                byte[] tempArr = new byte[objectData.get(k).length - 2];
                                                System.arraycopy(objectData.get(k), 2, tempArr, 0, tempArr.length);
                                                newContainer = new String(tempArr, "UTF-16LE").trim();
                                            } catch (Exception e) {newContainer = null;}
                                        } else if (objName.indexOf("-pri") != -1) {
                                            // The "-pri" object as read here: bytes 0 and 1 give a
                                            // length L through ByteUtils.byteToShort, bytes 2 to
                                            // L+1 form tempArr, and everything from offset L+4 is
                                            // turned into chars whose first four form the tag.
                                            // Example: a 40-byte object with L = 10 gives tempArr
                                            // from bytes 2 to 11, and 26 bytes from offset 14 for
                                            // the chars.
                                            byte[] bArr = objectData.get(k);
                                            byte[] tempArr = new byte[2];
                                            tempArr[0] = bArr[0];
                                            tempArr[1] = bArr[1];

                                            short len = ByteUtils.byteToShort(tempArr);
                                            tempArr = new byte[len];
                                            System.arraycopy(bArr, 2, tempArr, 0, tempArr.length);

                                            byte[] tempArr1 = new byte[bArr.length - 4 - tempArr.length];
                                            System.arraycopy(bArr, tempArr.length + 4, tempArr1, 0, tempArr1.length);
                                            char[] keyVal = ByteUtils.toCharArray(tempArr1);
                                            String keyTag = String.valueOf(keyVal, 0, 4);

                                            // The tag picks the key class. privFlag is set before
                                            // the attempt, so an unknown tag leaves the flag true
                                            // with a null key, while an exception clears both.
                                            try {
                                                privFlag = true;
                                                if (keyTag.equals("LAG2")) {
                                                    privateKey = new P11DSTU4145PrivateKey(keyVal, tempArr).getPrivateKey();
                                                } else if (keyTag.equals("RSA2")) {
                                                    privateKey = new P11TokenRSAPrivateKey(keyVal, tempArr).getPrivateKey();
                                                } else if (keyTag.equals("MAG2")) {
                                                    privateKey = new P11GOST34310PrivateKey(keyVal, tempArr).getPrivateKey();
                                                }

                                            } catch (Exception eeee) {
                                                privateKey = null;
                                                privFlag = false;
                                                System.out.println("FToken private key " + objName + ": " + eeee.getMessage());
                                            }
                                        }
                                    }
                                    // A display name, if one was found, replaces the container
                                    // name in the row.
                                    if (newContainer != null) {
                                        int tempInt = tempNameList.indexOf(container);
                                        if (tempInt != -1) {
                                            tempNameList.set(tempInt, newContainer);
                                        }
                                    }
                                    tempPrivList.add(privFlag);
                                    tempKeyList.add(privateKey);
                                }
                                // Logout happens only after a successful login; the session is
                                // closed in both cases.
                                if (isLogin) dll.Pkcs11Logout(session);
                                dll.Pkcs11CloseSession(session);
                            }
                        }

                        // Appends to the personal maps and rows at the current size, labelled
                        // "FToken".
                        if (tempNameList.size() > 0) {
                            list = new String[tempHashList.size()][5];
                            int size = listCertHashPersonal.size();
                            for (int i = 0; i < tempHashList.size(); i++) {
                                X509Certificate cert = tempCertList.get(i);
                                listCertHashPersonal.put(size + i, tempHashList.get(i));
                                listCertsPersonal.put(size + i, cert);
                                listPrivPersonal.put(size + i, tempPrivList.get(i));
                                listPrivKeyPersonal.put(size + i, tempKeyList.get(i));

                                list[i][0] = getPrincipalName(cert.getSubjectDN());
                                list[i][1] = getPrincipalName(cert.getIssuerDN());
                                Date expDate = cert.getNotAfter();
                                list[i][2] = expDate.toLocaleString();
                                list[i][3] = tempNameList.get(i);
                                list[i][4] = "FToken";
                            }
                            certPersonal = addToCertsTable(certPersonal, list);
                        }
                    }
                    // list is set only when a slot list existed and at least one certificate was
                    // found.
                    if (list != null) {
                        ApiTableModel model1 = (ApiTableModel) tablePersonal.getModel();
                        if (certPersonal.length == 0) {
                            try {
                                for (int i = 0; i < model1.getRowCount(); i++) {
                                    model1.removeRow(i);
                                }
                                model1.setDataVector(certEmpty, certTableTitles);
                            } catch (Throwable e) {}
                        } else {
                            try {
                                model1.setDataVector(certPersonal, certTableTitles);
                            } catch (Throwable e) {}
                            tablePersonal.setRowSelectionInterval(0, 0);
                        }
                    }
                }
            }
        } else {
            fileTokenName = null;
        }
    }

    /**
     * Reads the JKS files, each guarded by its flag: the user-level deployment files
     * trusted.jssecerts into the personal tab and trusted.certs into the other users tab, the
     * client file trusted.clientcerts into the other users tab, and the runtime's
     * lib/security/cacerts into the root CA tab. The deployment directory is "Application
     * Data/Sun/Java/Deployment/security" under the user home on Windows,
     * ".java/deployment/security" elsewhere. Errors inside one file's step skip that file
     * silently.
     */
    private void getCertsJKS() throws IOException {
        List<Integer> tempHashList = new ArrayList<Integer>();
        List<String> tempNameList = new ArrayList<String>();
        List<X509Certificate> tempCertList = new ArrayList<X509Certificate>();
        List<Boolean> tempPrivList = new ArrayList<Boolean>();
        List<String> tempStoreNameList = new ArrayList<String>();
        List<PrivateKey> tempKeyList = new ArrayList<PrivateKey>();

        ApiTableModel model1 = (ApiTableModel) tableOtherUsers.getModel();
        ApiTableModel model2 = (ApiTableModel) tablePersonal.getModel();

        // user level JKS
        if (booleanParams[1]) {
            String sName = "User-Level JKS";
            String js = File.separator + "Application Data" + File.separator + "Sun" + File.separator +
                "Java" + File.separator + "Deployment" + File.separator + "security" + File.separator;
            if (!isWindows) {
                js = File.separator + ".java" + File.separator + "deployment" + File.separator + "security" + File.separator;
            }
            String fName = userHome + js;

            JKS jks = new JKS();
            X509Certificate certificate = null;
            String alias;

            try {
                File inFile = new File(fName + "trusted.jssecerts");
                InputStream in = new FileInputStream(inFile);
                try {
                    // Opened with the cached password, which is the preseeded empty value. A
                    // missing file throws, and the catch moves on to the personal model update.
                    jks.engineLoad(in, listPw.get(sName).toCharArray());
                } finally {
                    in.close();
                }
                if (!activeStoreNames.contains(sName)) {
                    activeStoreNames.add(sName);
                }
                Enumeration<String> aliases = jks.engineAliases();
                PrivateKey privKey = null;
                while(aliases.hasMoreElements()) {
                    alias = (String) aliases.nextElement();
                    certificate = (X509Certificate) jks.engineGetCertificate(alias);
                    try {
                        // Keys are read with an empty password; any failure means no key.
                        privKey = (PrivateKey) jks.engineGetKey(alias, new char[0]);
                    } catch (Exception e) {
                        privKey = null;
                    }

                    // Personal entries from this file are not checked for duplicates.
                    if (certificate != null) {
                        tempNameList.add(alias);
                        tempHashList.add(certificate.hashCode());
                        tempCertList.add(certificate);
                        tempStoreNameList.add(sName);
                        if (privKey == null) {
                            tempPrivList.add(false);
                        } else {
                            tempPrivList.add(true);
                        }
                        tempKeyList.add(privKey);
                    }
                }

            } catch (Exception e) {}

            try {
                if (tempNameList.size() > 0) {
                    String[][] list = new String[tempHashList.size()][5];
                    int size = listCertHashPersonal.size();

                    for (int i = 0; i < tempHashList.size(); i++) {
                        X509Certificate cert = tempCertList.get(i);
                        listCertHashPersonal.put(size + i, tempHashList.get(i));
                        listCertsPersonal.put(size + i, cert);
                        listPrivPersonal.put(size + i, tempPrivList.get(i));
                        listPrivKeyPersonal.put(size + i, tempKeyList.get(i));

                        list[i][0] = getPrincipalName(cert.getSubjectDN());
                        list[i][1] = getPrincipalName(cert.getIssuerDN());
                        Date expDate = cert.getNotAfter();
                        list[i][2] = expDate.toLocaleString();
                        list[i][3] = tempNameList.get(i);
                        list[i][4] = tempStoreNameList.get(i);
                    }
                    certPersonal = addToCertsTable(certPersonal, list);
                }
            } catch (Exception e) {}

            if (certPersonal.length == 0) {
                try {
                    model2.setDataVector(certEmpty, certTableTitles);
                } catch (Throwable e) {}
            } else {
                try {
                    model2.setDataVector(certPersonal, certTableTitles);
                } catch (Throwable e) {}
                tablePersonal.setRowSelectionInterval(0, 0);
            }
            
            // The same JKS instance is loaded again from trusted.certs, whose entries go to the
            // other users tab.
            try {
                File inFile = new File(fName + "trusted.certs");
                InputStream in = new FileInputStream(inFile);
                try {
                    jks.engineLoad(in, listPw.get(sName).toCharArray());
                } finally {
                    in.close();
                }
                if (!activeStoreNames.contains(sName)) {
                    activeStoreNames.add(sName);
                }
                Enumeration<String> aliases = jks.engineAliases();

                // Cleared so the personal batch is not added again.
                tempHashList.clear();
                tempNameList.clear();
                tempCertList.clear();
                tempStoreNameList.clear();
                tempPrivList.clear();
                tempKeyList.clear();

                PrivateKey privKey = null;
                while(aliases.hasMoreElements()) {
                    alias = (String) aliases.nextElement();
                    certificate = (X509Certificate) jks.engineGetCertificate(alias);
                    try {
                        privKey = (PrivateKey) jks.engineGetKey(alias, new char[0]);
                    } catch (Exception e) {
                        privKey = null;
                    }

                    if (certificate != null) {
                        int certHash = certificate.hashCode();
                        // Skipped when the hash is already in the other users tab or earlier in
                        // this batch.
                        if (!listCertHashOtherUsers.containsValue(certHash) && !tempHashList.contains(certHash)) {
                            tempNameList.add(alias);
                            tempHashList.add(certificate.hashCode());
                            tempCertList.add(certificate);
                            tempStoreNameList.add(sName);
                            if (privKey == null) {
                                tempPrivList.add(false);
                            } else {
                                tempPrivList.add(true);
                            }
                            tempKeyList.add(privKey);
                        }
                    }
                }
                if (tempNameList.size() > 0) {
                    String[][] list = new String[tempHashList.size()][5];
                    int size = listCertHashOtherUsers.size();

                    for (int i = 0; i < tempHashList.size(); i++) {
                        X509Certificate cert = tempCertList.get(i);
                        listCertHashOtherUsers.put(size + i, tempHashList.get(i));
                        listCertsOtherUsers.put(size + i, cert);
                        listPrivOtherUsers.put(size + i, tempPrivList.get(i));
                        listPrivKeyOtherUsers.put(size + i, tempKeyList.get(i));

                        list[i][0] = getPrincipalName(cert.getSubjectDN());
                        list[i][1] = getPrincipalName(cert.getIssuerDN());
                        Date expDate = cert.getNotAfter();
                        list[i][2] = expDate.toLocaleString();
                        list[i][3] = tempNameList.get(i);
                        list[i][4] = tempStoreNameList.get(i);
                    }
                    certOtherUsers = addToCertsTable(certOtherUsers, list);
                }
            } catch (Exception e) {}
        }

        // Cleared before the client file, whose entries are also checked against the other users
        // tab.
        tempHashList.clear();
        tempNameList.clear();
        tempCertList.clear();
        tempStoreNameList.clear();
        tempPrivList.clear();
        tempKeyList.clear();

        if (booleanParams[4]) {
            // User-Client JKS
            String js = File.separator + "Application Data" + File.separator + "Sun" + File.separator +
                "Java" + File.separator + "Deployment" + File.separator + "security" + File.separator;
            if (!isWindows) {
                js = File.separator + ".java" + File.separator + "deployment" + File.separator + "security" + File.separator;
            }
            String fName = userHome + js;

            String alias;
            String sName = "User-Client JKS";
            X509Certificate certificate = null;

            try {
                JKS jks = new JKS();
                File inFile = new File(fName + "trusted.clientcerts");
                // Read only if present. The password is the cached non-empty value or empty, with
                // no prompt. A failed load is ignored and the store is not marked active, but the
                // aliases are still listed.
                if (inFile.exists()) {
                    InputStream in = new FileInputStream(inFile);

                    String pw = "";
                    String tempPw = listPw.get(sName);
                    if (tempPw != null && !tempPw.equals("")) {
                        pw = tempPw;
                    }

                    try {
                        jks.engineLoad(in, pw.toCharArray());
                        activeStoreNames.add(sName);
                    } catch (Exception e) {}
                    in.close();
                    Enumeration<String> aliases = jks.engineAliases();
                    PrivateKey privKey = null;

                    while(aliases.hasMoreElements()) {
                        alias = (String) aliases.nextElement();
                        certificate = (X509Certificate) jks.engineGetCertificate(alias);
                        try {
                            privKey = (PrivateKey) jks.engineGetKey(alias, pw.toCharArray());
                        } catch (Exception e) {
                            privKey = null;
                        }

                        if (certificate != null) {
                            int certHash = certificate.hashCode();
                            if (!listCertHashOtherUsers.containsValue(certHash) && !tempHashList.contains(certHash)) {
                                tempNameList.add(alias);
                                tempHashList.add(certificate.hashCode());
                                tempCertList.add(certificate);
                                tempStoreNameList.add(sName);
                                if (privKey == null) {
                                    tempPrivList.add(false);
                                } else {
                                    tempPrivList.add(true);
                                }
                                tempKeyList.add(privKey);
                            }
                        }
                    }
                    if (tempNameList.size() > 0) {
                        String[][] list = new String[tempHashList.size()][5];
                        int size = listCertHashOtherUsers.size();

                        for (int i = 0; i < tempHashList.size(); i++) {
                            X509Certificate cert = tempCertList.get(i);
                            listCertHashOtherUsers.put(size + i, tempHashList.get(i));
                            listCertsOtherUsers.put(size + i, cert);
                            listPrivOtherUsers.put(size + i, tempPrivList.get(i));
                            listPrivKeyOtherUsers.put(size + i, tempKeyList.get(i));

                            // Builds the subject cell from the DN text instead of
                            // getPrincipalName. It starts after "CN=", or after "OU=" when indexOf
                            // gave -1 (which makes index 2), skips an opening quote, and stops at
                            // the first comma, dropping a quote just before it. Example:
                            // CN="Alice", O=Org gives Alice.
                            String temp = cert.getSubjectDN().getName();
                            int index = temp.indexOf("CN=") + 3;
                            if (index == 2) {
                                index = temp.indexOf("OU=") + 3;
                            }
                            if (temp.charAt(index) == '\"') {
                                index++;
                            }

                            temp = temp.substring(index);

                            index = temp.indexOf(",");
                            if (index > 0) {
                                if (temp.charAt(index - 1) == '\"') index = index - 1;
                                list[i][0] = temp.substring(0, index);
                            } else {
                                if (temp.charAt(temp.length() - 1) == '\"') {
                                    list[i][0] = temp.substring(0, temp.length() - 1);
                                } else {
                                    list[i][0] = temp;
                                }
                            }
                            
                            // The issuer cell uses the same rule, with "O=" as a third choice.
                            temp = cert.getIssuerDN().getName();
                            index = temp.indexOf("CN=") + 3;
                            if (index == 2) {
                                index = temp.indexOf("OU=") + 3;
                            }
                            if (index == 2) {
                                index = temp.indexOf("O=") + 2;
                            }

                            if (temp.charAt(index) == '\"') {
                                index++;
                            }

                            temp = temp.substring(index);
                            index = temp.indexOf(",");

                            if (index > 0) {
                                if (temp.charAt(index - 1) == '\"') index = index - 1;
                                list[i][1] = temp.substring(0, index);
                            } else {
                                if (temp.charAt(temp.length() - 1) == '\"') {
                                    list[i][1] = temp.substring(0, temp.length() - 1);
                                } else {
                                    list[i][1] = temp;
                                }
                            }

                            Date expDate = cert.getNotAfter();
                            list[i][2] = expDate.toLocaleString();
                            list[i][3] = tempNameList.get(i);
                            list[i][4] = tempStoreNameList.get(i);
                        }
                        certOtherUsers = addToCertsTable(certOtherUsers, list);
                    }
                }
            } catch (Exception e) {}

        }

        // The other users model is set whichever flags were enabled.
        if (certOtherUsers.length == 0) {
            try {
                model1.setDataVector(certEmpty, certTableTitles);
            } catch (Throwable e) {}
        } else {
            try {
                model1.setDataVector(certOtherUsers, certTableTitles);
            } catch (Throwable e) {}
            tableOtherUsers.setRowSelectionInterval(0, 0);
        }

        ApiTableModel model3 = (ApiTableModel) tableRootCA.getModel();

        // System store: the password comes from the cache only when PIN is enabled and is empty
        // otherwise. A failed load is printed and the aliases are still listed. These entries
        // carry no key and no key map entries are written, so key lookups for these rows return
        // null.
        if (booleanParams[2]) {
            tempHashList.clear();
            tempNameList.clear();
            tempCertList.clear();
            tempPrivList.clear();
            tempStoreNameList.clear();

            // cacerts file of the running Java runtime.
            String fName = javaHome + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts";
            String pw = "";
            String sName = "System-Level JKS";

            try {
                JKS jks = new JKS();
                File inFile = new File(fName);
                InputStream in = new FileInputStream(inFile);

                if (booleanParams[6]) {
                    String tempPw = listPw.get(sName);
                    if (tempPw != null && !tempPw.equals("")) {
                        pw = tempPw;
                    }
                }

                try {
                    jks.engineLoad(in, pw.toCharArray());
                    activeStoreNames.add(sName);
                } catch (Exception e) { System.out.println(e.toString()); }
                in.close();

                Enumeration<String> aliases = jks.engineAliases();
                String alias;
                X509Certificate certificate = null;

                while(aliases.hasMoreElements()) {
                    alias = (String) aliases.nextElement();
                    certificate = (X509Certificate) jks.engineGetCertificate(alias);
                    if (certificate != null) {
                        int certHash = certificate.hashCode();
                        // Skipped when already in the root CA tab or earlier in this batch.
                        if (!listCertHashRootCA.containsValue(certHash) && !tempHashList.contains(certHash)) {
                            tempNameList.add(alias);
                            tempHashList.add(certificate.hashCode());
                            tempCertList.add(certificate);
                            tempPrivList.add(false);
                            tempStoreNameList.add(sName);
                        }
                    }
                }
                if (tempNameList.size() > 0) {
                    String[][] list = new String[tempHashList.size()][5];
                    int size = listCertHashRootCA.size();

                    for (int i = 0; i < tempHashList.size(); i++) {
                        X509Certificate cert = tempCertList.get(i);
                        listCertHashRootCA.put(size + i, tempHashList.get(i));
                        listCertsRootCA.put(size + i, cert);
                        listPrivRootCA.put(size + i, tempPrivList.get(i));

                        String temp = cert.getSubjectDN().getName();
                        int index = temp.indexOf("CN=") + 3;
                        if (index == 2) {
                            index = temp.indexOf("OU=") + 3;
                        }
                        if (temp.charAt(index) == '\"') {
                            index++;
                        }

                        temp = temp.substring(index);

                        index = temp.indexOf(",");
                        if (index > 0) {
                            if (temp.charAt(index - 1) == '\"') index = index - 1;
                            list[i][0] = temp.substring(0, index);
                        } else {
                            if (temp.charAt(temp.length() - 1) == '\"') {
                                list[i][0] = temp.substring(0, temp.length() - 1);
                            } else {
                                list[i][0] = temp;
                            }
                        }
                            
                        temp = cert.getIssuerDN().getName();
                        index = temp.indexOf("CN=") + 3;
                        if (index == 2) {
                            index = temp.indexOf("OU=") + 3;
                        }
                        if (index == 2) {
                            index = temp.indexOf("O=") + 2;
                        }

                        if (temp.charAt(index) == '\"') {
                            index++;
                        }

                        temp = temp.substring(index);
                        index = temp.indexOf(",");

                        if (index > 0) {
                            if (temp.charAt(index - 1) == '\"') index = index - 1;
                            list[i][1] = temp.substring(0, index);
                        } else {
                            if (temp.charAt(temp.length() - 1) == '\"') {
                                list[i][1] = temp.substring(0, temp.length() - 1);
                            } else {
                                list[i][1] = temp;
                            }
                        }

                        Date expDate = cert.getNotAfter();
                        list[i][2] = expDate.toLocaleString();
                        list[i][3] = tempNameList.get(i);
                        list[i][4] = tempStoreNameList.get(i);
                    }
                    certRootCA = addToCertsTable(certRootCA, list);
                }
            } catch (Exception e) {}
        }

        if (certRootCA.length == 0) {
            try {
                model3.setDataVector(certEmpty, certTableTitles);
            } catch (Throwable e) {}
        } else {
            try {
                model3.setDataVector(certRootCA, certTableTitles);
            } catch (Throwable e) {}
            tableRootCA.setRowSelectionInterval(0, 0);
        }
    }

    /**
     * Reads each reachable terminal found by actionRefresh into the personal tab. A first stage
     * picks the card library and opens and closes a probe instance. A second stage gets the PIN,
     * opens the card with it and collects each alias's certificate, key and extra chain
     * certificates. Rows are labelled "card name (terminal name)".
     */
    private void getCertsSmartCards() {
        // certs on smartcards
        if (terminalsVector.size() == 0) return;
        
        List<Integer> tempHashList = new ArrayList<Integer>();
        List<String> tempNameList = new ArrayList<String>();
        List<X509Certificate> tempCertList = new ArrayList<X509Certificate>();
        List<Boolean> tempPrivList = new ArrayList<Boolean>();
        List<String> tempStoreNameList = new ArrayList<String>();
        List<PrivateKey> tempKeyList = new ArrayList<PrivateKey>();

        PCSC pcsc = null;
        String sName = "";
        String termName = "";
        String temp = "";
        String alias;
        for (int i = 0; i < terminalsVector.size(); i++) {
            try {
                termName = terminalsVector.get(i);
                pcsc = null;
                sName = "";
                temp = "";
                boolean isOk = false;
                String key = "";
                // The first terminal row whose name equals termName supplies its type and enable
                // flag; a disabled or unknown terminal is skipped.
                for (int j = 0; j < terminalParams.length; j++) {
                    if (terminalParams[j][1].equals(termName)) {
                        key = terminalParams[j][2];
                        isOk = Boolean.valueOf(terminalParams[j][0]);
                        break;
                    }
                }
                if (!isOk) continue;

                isOk = false;
                // The first card whose terminal column equals termName gives the label, library
                // path and enable flag.
                for (int j = 0; j < cardParams.length; j++) {
                    if (cardParams[j][2].equals(termName)) {
                        sName = cardParams[j][0] + " (" + termName + ")";
                        temp = cardParams[j][1];
                        isOk = Boolean.valueOf(cardParams[j][3]);
                        break;
                    }
                }

                // Library choice: the card configured for exactly this terminal, if enabled.
                // Otherwise, for a terminal of type "card", the first enabled card with no
                // terminal assigned. If neither applies, pcsc stays null and the terminal is skipped.
                if (isOk) {
                    pcsc = PCSC.getInstance(temp, termName, isClient, true);
                } else if (key.equals("card")) {
                    for (int j = 0; j < cardParams.length; j++) {
                        if (cardParams[j][3].equals("true")) {
                            if (cardParams[j][2].equals("")) {
                                try {
                                    sName = cardParams[j][0] + " (" + termName + ")";
                                    temp = cardParams[j][1];
                                    pcsc = PCSC.getInstance(temp, termName, isClient, true);
                                    break;
                                } catch (Throwable ex) {
                                    pcsc = null;
                                }
                            }
                        }
                    }
                }
                // Without an instance the terminal is skipped. An exception in this stage is
                // caught, and the second stage still runs with the library and label set so far.
                if (pcsc == null) continue;

                // The probe instance is closed at once; the second stage opens another one with
                // the PIN.
                pcsc.closeSession();
            } catch (Throwable ex) {
            }

            try {
                String pw = "";
                // The PIN is cached under the terminal name, the key deleteCertificate and the
                // reader poller use, while the prompt shows the store label.
                if (booleanParams[6]) {
                    String tempPw = listPw.get(termName);

                    if (tempPw != null && !tempPw.equals("")) {
                        pw = tempPw;
                    } else if (!listPw.containsKey(termName) && isClient) {
                        loginDialog.setStoreName(sName);
                        loginDialog.repaint();
                        loginDialog.setVisible(true);
                        tempPw = loginDialog.getPw();
                        if (tempPw != null && !tempPw.equals("")) {
                            pw = tempPw;
                            listPw.put(termName, pw);
                        } else {
                            listPw.put(termName, "");
                        }
                    }
                }
                // The last argument is true when no PIN was given. A failed load closes the
                // session and skips the terminal.
                pcsc = PCSC.getInstance(temp, termName, false, pw.equals(""));
                if (pcsc != null) {
                    try {
                        pcsc.load(pw.toCharArray());
                    } catch (Exception exc) {
                        pcsc.closeSession();
                        continue;
                    }
                    activeStoreNames.add(sName);

                    X509Certificate certificate = null;
                    X509Certificate[] certificates = null;
                    // Aliases, certificates and keys are parallel vectors read at the same index.
                    Vector aliases = pcsc.getAliases();
                    Vector certs = pcsc.getCertificates();
                    Vector privKeys = pcsc.getPrivateKeys();

                    for (int j = 0; j < aliases.size(); j++) {
                        alias = (String) aliases.get(j);
                        certificate = (X509Certificate) certs.get(j);
                        PrivateKey key1 = (PrivateKey) privKeys.get(j);

                        // Chain entries after the first become extra rows with the alias's name,
                        // key and key flag. Example: an alias with a three-certificate chain adds
                        // three rows sharing one name and key.
                        certificates = pcsc.getCertChain(alias);
                        if (certificate != null) {
                            tempHashList.add(certificate.hashCode());
                            tempCertList.add(certificate);
                            String friendlyName = pcsc.getFriendlyName(alias);
                            if (friendlyName != null && !friendlyName.equals("")) {
                                tempNameList.add(friendlyName);
                            } else {
                                tempNameList.add(alias);
                            }
                            tempPrivList.add((key1 != null));
                            tempKeyList.add(key1);
                            tempStoreNameList.add(sName);
                        }
                        if (certificates != null && certificates.length > 1) {
                            for (int k = 1; k < certificates.length; k++) {
                                tempHashList.add(certificates[k].hashCode());
                                tempCertList.add((X509Certificate) certificates[k]);
                                String friendlyName = pcsc.getFriendlyName(alias);
                                if (friendlyName != null && !friendlyName.equals("")) {
                                    tempNameList.add(friendlyName);
                                } else {
                                    tempNameList.add(alias);
                                }
                                tempPrivList.add((key1 != null));
                                tempKeyList.add(key1);
                                tempStoreNameList.add(sName);
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
            // Closes the session after each terminal; a null instance throws and is ignored.
            try {
                pcsc.closeSession();
            } catch (Exception e) {
            }
        }
        if (tempNameList != null && tempNameList.size() > 0) {
            String[][] list = new String[tempHashList.size()][5];
            int size = listCertHashPersonal.size();
            for (int i = 0; i < tempHashList.size(); i++) {
                X509Certificate cert = tempCertList.get(i);
                listCertHashPersonal.put(size + i, tempHashList.get(i));
                listCertsPersonal.put(size + i, cert);
                listPrivPersonal.put(size + i, tempPrivList.get(i));
                listPrivKeyPersonal.put(size + i, tempKeyList.get(i));

                list[i][0] = getPrincipalName(cert.getSubjectDN());
                list[i][1] = getPrincipalName(cert.getIssuerDN());
                Date expDate = cert.getNotAfter();
                list[i][2] = expDate.toLocaleString();
                list[i][3] = tempNameList.get(i);
                list[i][4] = tempStoreNameList.get(i);
            }
            certPersonal = addToCertsTable(certPersonal, list);
        }

        ApiTableModel model2 = (ApiTableModel) tablePersonal.getModel();
        if (certPersonal.length == 0) {
            try {
                for (int i = 0; i <  model2.getRowCount(); i++) {
                    model2.removeRow(i);
                }
                model2.setDataVector(certEmpty, certTableTitles);
            } catch (Throwable e) {}
        } else {
            try {
                model2.setDataVector(certPersonal, certTableTitles);
            } catch (Throwable e) {}
            tablePersonal.setRowSelectionInterval(0, 0);
        }
    }

    /**
     * Saves the bounds and divider under the keys initComponents restores; errors are ignored.
     */
    private void saveState() {
        try {
            State state = new State(this, getApplicationId(), getVendorId());
            state.setComponent(this);
            state.save("WindowState");
            
            state.setComponent(jSplitPane1);
            state.save("SplitPaneState");
        } catch (Throwable t) {}
    }

    /**
     * Saves the window state, disposes of the open dialogs and of this frame.
     */
    @Override
    public void dispose() {
        // closeWindow already disposes the frame through super.dispose.
        closeWindow();
        
        super.dispose();
    }

    /**
     * Open named BufferedInputStream relative to {@code getDirectory()}.
     */
    public BufferedInputStream openInputFile(String name) throws IOException {
        // Sets configFile even when the file is missing, and creates the application directory.
        // getConfigFileStream reads a null return as a first run.
        if (name == null) {
            throw new IllegalArgumentException("null fileName");
        }
        configFile = new File(getDirectory(), name);
        if (!configFile.isDirectory()) getDirectory().mkdirs();

        if (!configFile.exists()) {
            return null;
        }
        return new BufferedInputStream(new FileInputStream(configFile));
    }

    /**
     * Open named OutputStream relative to {@code getDirectory()}.
     */
    public OutputStream openOutputFile(String name) throws IOException {
        // An existing file is deleted and an empty one created, so the returned stream starts a
        // new file. The caller closes it to flush the buffer.
        if (name == null) {
            throw new IllegalArgumentException("null fileName");
        }
        File of = new File(getDirectory(), name);
        if (!of.isDirectory()) getDirectory().mkdirs();
        if (of.exists()) of.delete();
        of.createNewFile();
        return new BufferedOutputStream(new FileOutputStream(of));
    }

    protected static File getConfigFile() {
        return configFile;
    }

    /**
     * Return the directory in which application data is stored.
     * <ul>
     * <li> Windows: &lt;user.home&gt;\Application Data\&lt;vendor id&gt;\&lt;application id&gt;\
     * <li> OSX:     &lt;user.home&gt;/Library/Application Support/&lt;application id&gt;/
     * <li> others:  &lt;user.home&gt;/.AMB/&lt;application id&gt;/
     * </ul>
     *
     * @return a File that specifies the directory used to store application data
     */
    public File getDirectory() {
        // Computed once and cached until directory is set to null or to the unspecifiedFile
        // sentinel. Returns null when user.home is not set. In the Windows branch f is null, so
        // the Application Data path is used.
        if ((directory == null) || (directory == unspecifiedFile)) {
            directory = null;
            String dir = userHome;
            if (dir != null) {
                String fs = File.separator;
                String id = getApplicationId();
                if (osid.indexOf("WINDOWS") != -1) {
                    File f = null;
                    String vendorId = getVendorId();
                    if ((f != null) && f.isDirectory()) {
                        dir = vendorId + fs + (id + fs);
                        directory = new File(f, dir);
                    } else {
                        dir = "Application Data" + fs + (vendorId + fs) + (id + fs);
                        directory = new File(userHome, dir);
                    }
                } else if (osid.indexOf("OSX") != -1) {
                    dir = "Library/Application Support/" + id + "/";
                    directory = new File(userHome, dir);
                } else {
                    dir = "." + "AMB" + "/" + id + "/";
                    directory = new File(userHome, dir);
                }
            }
        }
        return directory;
    }

    /**
     * Returns the application id, used in the construction of the
     * directory where application data lives.
     *
     * @return the id that identifies this application
     */
    public String getApplicationId() {
        return "CertTool";
    }

    /**
     * The vendor Id is used as the name of the directory in which all
     * resources are stored (Windows only).
     *
     * @return a vendor id
     */
    public String getVendorId() {
        return "AMB";
    }

    /**
     * Replaces the shared native wrapper for all instances; loadLibrary keeps a wrapper set here.
     */
    protected void setLibraryDLL(JCSRJNI dll) {
        CertDialog.dll = dll;
    }

    /**
     * Deletes the selected certificate from the store named by selectedStoreName. The store type
     * is tested by substring in the order Windows, FToken, JKS, PKCS12, then smart card. On
     * success the stores are reloaded and a success message shown; otherwise the error text is
     * printed and shown.
     */
    private void deleteCertificate() {
        isDeleteOK = false;
        String str1 = CertDialog.selectedStoreName;
        // The text in brackets is the password key. For "Card (Reader 1)" it is "Reader 1", taken
        // up to the character before the last; a label without brackets is used whole.
        int index = CertDialog.selectedStoreName.indexOf("(");
        if (index != -1) {
            str1 = CertDialog.selectedStoreName.substring(index + 1, str1.length() - 1);
        }
        String password = listPw.get(str1);

        // Stores other than Windows and JKS need a password. In client mode with none cached, the
        // user may enter one, which is cached even when empty. If there is still none, the delete
        // ends with an error.
        if (CertDialog.selectedStoreName.indexOf("Windows") == -1 &&
            CertDialog.selectedStoreName.indexOf("JKS") == -1 &&
            (password == null || password.equals("")) && isClient) {

            if (JOptionPane.showConfirmDialog(null,
                resources.getString("delete.title") + ": " + CertDialog.frindlyName + "\n " +
                resources.getString("error.noPIN") + "\n\n     " +
                resources.getString("delete.enterPIN") + "\n",
                resources.getString("delete.title"),
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {

                loginDialog.setStoreName(str1);
                loginDialog.repaint();
                loginDialog.setVisible(true);
                String tempPw = loginDialog.getPw();
                if (tempPw != null && !tempPw.equals("")) {
                    password = tempPw;
                    listPw.put(str1, password);
                } else {
                    listPw.put(str1, "");
                }
            }
            if ((password == null || password.equals("")) && isClient) {
                JOptionPane.showMessageDialog(null,
                    resources.getString("error.notAllowed") + "\n" + resources.getString("error.noPIN"),
                    resources.getString("error.delete"),
                    JOptionPane.ERROR_MESSAGE);
                return;
            }
        }

        boolean isError = false;
        KeyStore keyStore = null;
        String temp = "";

        if (CertDialog.selectedStoreName.indexOf("Windows") != -1) {
            int tabPane = jTabbedPanel.getSelectedIndex();
            // Personal rows come from Windows-MY and are deleted by the alias that store gives for
            // the certificate. Root rows are found in Windows-ROOT by comparing encodings. Tabs 1
            // and 2 delete nothing and leave isError false.
            if (tabPane == 0) {
                // personal certificates;
                try {
                    String certAlias = keyStoreWindowsMY.getCertificateAlias(certSelected);
                    keyStoreWindowsMY.deleteEntry(certAlias);
                } catch (Exception e) {
                    temp = e.toString();
                    isError = true;
                }
            } else if (tabPane == 1) {
                //other users
                // not supported
            } else if (tabPane == 2) {
                // SubCA
                // not supported
            } else if (tabPane == 3) {
                // RootCA
                try {
                    byte[] certEnc = certSelected.getEncoded();
                    Enumeration<String> enumer = keyStoreWindowsRoot.aliases();
                    String tAlias = null;
                    while(enumer.hasMoreElements()) {
                        String str = enumer.nextElement();
                        Certificate cert = keyStoreWindowsRoot.getCertificate(str);
                        if (cert != null) {
                            if (ByteUtils.equals(certEnc, cert.getEncoded())) {
                                tAlias = str;
                                break;
                            }
                        }
                    }
                    if (tAlias == null) {
                        isError = true;
                        temp = "Windows-ROOT: " + tAlias + " - " + resources.getString("error.noObject");
                    } else {
                        keyStoreWindowsRoot.deleteEntry(tAlias);
                    }
                } catch (Exception e) {
                    try {
                        // The message bytes are re-decoded as in getCertsWindows.
                        temp = resources.getString("error.delete") + "\n" + CertDialog.frindlyName + "\n" + new String(e.getMessage().getBytes("ISO-8859-1"), "Windows-1251");
                    } catch (Exception ex) {}
                    isError = true;
                }
            }
        } else if (CertDialog.selectedStoreName.indexOf("FToken") != -1) {
            // Certs on fToken
            String mask = "";
            // Works in two passes. The first finds the container base name by matching the
            // certificate's DER encoding against each exported object after its two leading bytes,
            // cutting the object name before "-keyx" or else "-sign", and stops once found. The
            // second logs in to each slot with the password and passes true to Pkcs11ExportObject
            // for every container whose name contains that base.
            int index1 = -1;

            try {
                int[] fTokenSlotList = dll.Pkcs11GetSlotList(true);
                if (fTokenSlotList != null && fTokenSlotList.length > 0) {
                    long sessionFlags = 6L;

                    byte[] certEnc = certSelected.getEncoded();
                    for (int i = 0; i < fTokenSlotList.length; i++) {
                        int session = -1;
                        if (!mask.equals("")) break;

                        session = dll.Pkcs11OpenSession(fTokenSlotList[i], Long.valueOf(sessionFlags).intValue());
                        if (dll.lastError < 0 || dll.lastWindowsError < 0) {
                            temp = "FToken OpenSession Slot " + fTokenSlotList[i] + ": LastError = " + dll.lastError + "; WinError = " + dll.lastWindowsError;
                            System.err.println(temp);
                            isError = true;
                            continue;
                        }
                        if (session != -1) {
                            String[] tempArray = dll.Pkcs11GetConteiners(session);
                            for (int j = 0; j < tempArray.length; j++) {
                                byte[] bArr = dll.Pkcs11ExportObject(session, tempArray[j], false);
                                if (dll.lastError < 0 || dll.lastWindowsError < 0) {
                                    temp = "\nFToken delete Slot " + fTokenSlotList[i] + ", Container " + tempArray[j] + ": LastError = " + dll.lastError + "; WinError = " + dll.lastWindowsError;
                                    System.err.println(temp);
                                    isError = true;
                                    continue;
                                }

                                byte[] tempArr = new byte[bArr.length - 2];
                                System.arraycopy(bArr, 2, tempArr, 0, tempArr.length);

                                if (ByteUtils.equals(certEnc, tempArr)) {
                                    index1 = tempArray[j].indexOf("-keyx");
                                    if (index1 != -1) {
                                        mask = tempArray[j].substring(0, index1);
                                        break;
                                    } else {
                                        index1 = tempArray[j].indexOf("-sign");
                                        if (index1 != -1) {
                                            mask = tempArray[j].substring(0, index1);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        dll.Pkcs11CloseSession(session);
                    }
                    if (mask.equals("")) {
                        isError = true;
                        temp = CertDialog.frindlyName + " " + resources.getString("error.noObject");
                    } else {
                        temp = "";

                        for (int i = 0; i < fTokenSlotList.length; i++) {
                            boolean isLogin = false;
                            int session = -1;
                            session = dll.Pkcs11OpenSession(fTokenSlotList[i], Long.valueOf(sessionFlags).intValue());
                            if (dll.lastError < 0 || dll.lastWindowsError < 0) {
                                temp += "\nFToken OpenSession Slot " + fTokenSlotList[i] + ": LastError = " + dll.lastError + "; WinError = " + dll.lastWindowsError;
                                isError = true;
                                continue;
                            }
                            if (session != -1) {
                                isLogin = dll.Pkcs11Login(session, 1, password);
                                if (!isLogin) {
                                    isError = true;
                                    temp += resources.getString("error.noPIN");
                                } else {
                                    String[] tempArray = dll.Pkcs11GetConteiners(session);
                                    for (int j = 0; j < tempArray.length; j++) {
                                        if (tempArray[j].indexOf(mask) != -1) {
                                            dll.Pkcs11ExportObject(session, tempArray[j], true);
                                            if (dll.lastError < 0 || dll.lastWindowsError < 0) {
                                                temp += "\nFToken delete Slot " + fTokenSlotList[i] + ", Container " + tempArray[j] + ": LastError = " + dll.lastError + "; WinError = " + dll.lastWindowsError;
                                                isError = true;
                                            }
                                        }
                                    }
                                }
                            }
                            if (isLogin) {
                                dll.Pkcs11Logout(session);
                            }
                            dll.Pkcs11CloseSession(session);
                        }
                    }
                }
                // Native errors are collected in temp and printed; isError decides the final
                // dialog.
                if (isError) {
                    System.out.println(temp);
                }
            } catch (Exception e) {
                isError = true;
                temp = "FToken: " + e.toString();
                System.out.println(temp);
            }
        } else if (CertDialog.selectedStoreName.indexOf("JKS") != -1) {
            // Uses the same deployment directory and cacerts paths as getCertsJKS; a user-level
            // entry is looked up in trusted.jssecerts, then in trusted.certs. An alias still
            // present after the delete counts as failure. Otherwise the store is written back to
            // the file it was read from.
            String fName = userHome + File.separator + "Application Data" + File.separator + "Sun" +
                File.separator + "Java" + File.separator + "Deployment" + File.separator + "security" + File.separator;

            if (!isWindows) {
                fName = userHome + File.separator + ".java" + File.separator + "deployment" + File.separator + "security" + File.separator;
            }
            File fin = null;
            FileInputStream fis = null;
            FileOutputStream fos = null;
            String alias = "";

            try {
                JKS jks = new JKS();
                if (CertDialog.selectedStoreName.indexOf("User-Level JKS") != -1) {
                    // User-Level JKS
                    fin = new File(fName + "trusted.jssecerts");
                    fis = new FileInputStream(fin);
                    jks.engineLoad(fis, password.toCharArray());
                    alias = jks.engineGetCertificateAlias(certSelected);

                    if (!jks.engineContainsAlias(alias)) {
                        fis.close();
                        fin = new File(fName + "trusted.certs");
                        fis = new FileInputStream(fin);
                        jks.engineLoad(fis, password.toCharArray());
                        alias = jks.engineGetCertificateAlias(certSelected);
                        if (!jks.engineContainsAlias(alias)) {
                            isError = true;
                            temp = "Alias not found in " + CertDialog.selectedStoreName;
                        }
                    }

                } else if (CertDialog.selectedStoreName.indexOf("System-Level JKS") != -1) {
                    // System-Level JKS
                    fName = javaHome + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts";
                    fin = new File(fName);
                    fis = new FileInputStream(fin);
                    jks.engineLoad(fis, password.toCharArray());
                    alias = jks.engineGetCertificateAlias(certSelected);
                    if (!jks.engineContainsAlias(alias)) {
                        isError = true;
                        temp = alias + " not found in " + CertDialog.selectedStoreName;
                    }
                } else if (CertDialog.selectedStoreName.indexOf("User-Client JKS") != -1) {
                    // User-Client JKS
                    fin = new File(fName + "trusted.clientcerts");
                    fis = new FileInputStream(fin);
                    jks.engineLoad(fis, (password == null ? "" : password).toCharArray());
                    alias = jks.engineGetCertificateAlias(certSelected);
                    if (!jks.engineContainsAlias(alias)) {
                        isError = true;
                        temp = alias + " not found in " + CertDialog.selectedStoreName;
                    }
                }
                if (!isError) {
                    jks.engineDeleteEntry(alias);
                }

                isError = jks.engineContainsAlias(alias);

                fis.close();
                if (isError) {
                    temp = resources.getString("error.delete") + "\n" +
                        resources.getString("login.store") + CertDialog.selectedStoreName + "\n" +
                        alias;
                } else {
                    fos = new FileOutputStream(fin);
                    // Written back with an empty password, whatever password opened the store.
                    jks.engineStore(fos, new char[0]);
                    fos.close();
                }

            } catch (Exception eeee) {
                isError = true;
                temp = CertDialog.selectedStoreName + ": " + eeee.toString();
                try {
                    if (fis != null) fis.close();
                    if (fos != null) fos.close();
                } catch (Exception e) {}
            }
        } else if (CertDialog.selectedStoreName.indexOf("PKCS12") != -1) {
            // Uses the PKCS12 file under the vendor directory in the user home, the same path
            // getCertsPKCS12 reads. The store is opened, the entry deleted and checked, and the
            // store saved with the same password. If the file is missing, only its directory is
            // created and isError stays false.
            try {
                String home = userHome + File.separator;
                if (!isWindows) {
                    home += ".";
                } else {
                    home += "Application Data" + File.separator;
                }
                String fName = home + "AMB" + File.separator + "store" + File.separator;
                File file = new File(fName + "usercerts.p12");
                if (file.exists()) {
                    keyStore = KeyStore.getInstance("PKCS12", "AMB");

                    InputStream in = new FileInputStream(file);
                    keyStore.load(in, password.toCharArray());
                    String certAlias = keyStore.getCertificateAlias(certSelected);
                    keyStore.deleteEntry(certAlias);
                    isError = keyStore.containsAlias(certAlias);
                    in.close();

                    if (isError) {
                        temp = resources.getString("error.delete") + "\n" +
                            resources.getString("login.store") + CertDialog.selectedStoreName + "\n" +
                            certAlias;
                    } else {
                        OutputStream out = new FileOutputStream(file);
                        keyStore.store(out, password.toCharArray());
                        out.close();
                    }
                } else if (!file.isDirectory()) {
                    new File(fName).mkdirs();
                }
            } catch (Exception eeee) {
                isError = true;
                temp = CertDialog.selectedStoreName + ": " + eeee.toString();
            }
        } else {
            // Client-Certs (smartCards)
            int index1 = CertDialog.selectedStoreName.indexOf("(");
            if (index1 == -1) {
                System.out.println("Not supported store.");
                return;
            }
            String sName = CertDialog.selectedStoreName.substring(0, index1).trim();

            index1 = CertDialog.selectedStoreName.indexOf("(");
            if (index1 == -1) {
                System.out.println("Terminal not found.");
                return;
            }
            String termName = CertDialog.selectedStoreName.substring(index1 + 1, CertDialog.selectedStoreName.indexOf(")")).trim();
 
            String libName = null;

            for (int i = 0; i < cardParams.length; i++) {
                if (cardParams[i][0].indexOf(sName) != -1) {
                    libName = cardParams[i][1];
                    break;
                }
            }
            if (libName == null) {
                System.out.println("Library not found.");
                return;
            }
            String pin = listPw.get(termName);
            if (pin == null || pin.equals("")) {
                System.out.println("Password not entered.");
                return;
            }
            PCSC pcsc = null;
            try {
                // A false result from pcsc.delete is an error with an empty message.
                pcsc = PCSC.getInstance(libName, termName, false, (pin.length() == 0));
                pcsc.load(pin.toCharArray());
                if (!pcsc.delete(certSelected)) {
                    isError = true;
                }
                pcsc.closeSession();
            } catch (Exception eee) {
                isError = true;
                temp = "Delete object in " + CertDialog.selectedStoreName + " error: " + eee.toString();
                System.out.println(temp);
            }
        }

        // temp is set before the refresh, which re-resolves the selection and changes frindlyName.
        if (!isError) {
            isDeleteOK = true;
            temp = CertDialog.frindlyName;
            try {
                actionRefresh();
            } catch (Exception ex) {
                System.out.println(ex.getMessage());
            }
            JOptionPane.showMessageDialog(null,
                temp + "\n\n  " + resources.getString("delete.success") + "\n",
                resources.getString("delete.title"),
                JOptionPane.INFORMATION_MESSAGE);
        } else {
            System.out.println(temp);
            JOptionPane.showMessageDialog(null,
                temp + "\n",
                resources.getString("error.delete"),
                JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Reads the user-level PKCS12 file in the vendor directory into the personal tab. A cached
     * password is used as it is. With none, client mode prompts once, and an empty answer is
     * cached and ends the read. An empty password ends the read before loading. Any error prints a
     * message and removes the cached password, so the next refresh asks again; a missing file only
     * gets its directory created.
     */
    private void getCertsPKCS12() throws IOException {
        if (!booleanParams[3]) return;

        List<Integer> tempHashList = new ArrayList<Integer>();
        List<String> tempNameList = new ArrayList<String>();
        List<X509Certificate> tempCertList = new ArrayList<X509Certificate>();
        List<Boolean> tempPrivList = new ArrayList<Boolean>();
        List<String> tempStoreNameList = new ArrayList<String>();
        List<PrivateKey> tempKeyList = new ArrayList<PrivateKey>();

        // User-Level PKCS12
        KeyStore keyStore = null;
        String home = userHome + File.separator;
        if (!isWindows) {
            home += ".";
        } else {
            home += "Application Data" + File.separator;
        }
        String fName = home + "AMB" + File.separator + "store" + File.separator;
        String fileName = fName + "usercerts.p12";
        String alias;
        String sName = "User-Level PKCS12";
        String pw = listPw.get(sName);

        try {
            File file = new File(fileName);
            if (file.exists()) {
                if (pw == null) {
                    pw = "";
                    if (!listPw.containsKey(sName) && isClient) {
                        loginDialog.setStoreName(sName);
                        loginDialog.repaint();
                        loginDialog.setVisible(true);
                        String tempPw = loginDialog.getPw();
                        if (tempPw != null && !tempPw.equals("")) {
                            pw = tempPw;
                            listPw.put(sName, pw);
                        } else {
                            listPw.put(sName, "");
                            return;
                        }
                    }
                }
                // A cached empty value, or non-client mode with nothing cached, stops here.
                if (pw == null || pw.equals("")) return;

                // KeyStore from the provider registered under the same name getVendorId returns.
                keyStore = KeyStore.getInstance("PKCS12", "AMB");
                InputStream in = new FileInputStream(file);
                try {
                    keyStore.load(in, pw.toCharArray());
                } finally {
                    in.close();
                }
                activeStoreNames.add(sName);

                Enumeration<String> aliases = keyStore.aliases();
                X509Certificate certificate = null;
                PrivateKey privKey = null;
                while(aliases.hasMoreElements()) {
                    alias = (String) aliases.nextElement();
                    certificate = (X509Certificate) keyStore.getCertificate(alias);
                    Certificate[] certificates = keyStore.getCertificateChain(alias);

                    try {
                        privKey = (PrivateKey) keyStore.getKey(alias, pw.toCharArray());
                    } catch (Exception e) {
                        privKey = null;
                    }

                    if (certificate != null) {
                        tempNameList.add(alias);
                        tempHashList.add(certificate.hashCode());
                        tempCertList.add(certificate);
                        tempStoreNameList.add(sName);
                        if (privKey == null) {
                            tempPrivList.add(false);
                        } else {
                            tempPrivList.add(true);
                        }
                        tempKeyList.add(privKey);
                        // Chain entries after the first become rows named "<alias>-<i>" without a
                        // key. Example: alias "me" with three chain entries gives rows "me",
                        // "me-1" and "me-2".
                        if (certificates != null && certificates.length > 1) {
                            for (int i = 1; i < certificates.length; i++) {
                                tempNameList.add(alias + "-" + i);
                                tempHashList.add(certificates[i].hashCode());
                                tempCertList.add((X509Certificate) certificates[i]);
                                tempStoreNameList.add(sName);
                                tempPrivList.add(false);
                                tempKeyList.add(null);
                            }
                        }
                    }
                }
                if (tempNameList.size() > 0) {
                    String[][] list = new String[tempHashList.size()][5];
                    int size = listCertHashPersonal.size();

                    for (int i = 0; i < tempHashList.size(); i++) {
                        X509Certificate cert = tempCertList.get(i);
                        listCertHashPersonal.put(size + i, tempHashList.get(i));
                        listCertsPersonal.put(size + i, cert);
                        listPrivPersonal.put(size + i, tempPrivList.get(i));
                        listPrivKeyPersonal.put(size + i, tempKeyList.get(i));

                        list[i][0] = getPrincipalName(cert.getSubjectDN());
                        list[i][1] = getPrincipalName(cert.getIssuerDN());
                        Date expDate = cert.getNotAfter();
                        list[i][2] = expDate.toLocaleString();
                        list[i][3] = tempNameList.get(i);
                        list[i][4] = tempStoreNameList.get(i);
                    }
                    certPersonal = addToCertsTable(certPersonal, list);

                }
                // The selection is cleared before the model changes, then row 0 is selected again
                // when rows exist.
                tablePersonal.clearSelection();
                ApiTableModel model = (ApiTableModel) tablePersonal.getModel();
                if (certPersonal.length == 0) {
                    try {
                        for (int i = 0; i <  model.getRowCount(); i++) {
                            model.removeRow(i);
                        }
                        model.setDataVector(certEmpty, certTableTitles);
                    } catch (Throwable e) {}
                } else {
                    try {
                        model.setDataVector(certPersonal, certTableTitles);
                    } catch (Throwable e) {}
                    tablePersonal.setRowSelectionInterval(0, 0);
                }
            } else if (!file.isDirectory()) {
                new File(fName).mkdirs();
            }
        } catch (Exception eeee) {
            System.out.println("User-Level PKCS12: " + eeee.toString());
            listPw.remove(sName);
        }
    }

    /**
     * Components created in initComponents; the constructor's listeners and the loaders use them,
     * so initComponents runs first. aboutBox is created once by OpenAboutBox, and storeBox anew on
     * each openStoreConfBox.
     */
    private JTable tablePersonal;
    private JDialog aboutBox;
    private JTable tableOtherUsers;
    private JTable tableSubCA;
    private JTable tableRootCA;
    private JTabbedPane jTabbedPanel;
    private JTextArea detailText;
    private JDialog storeBox;
    
    /**
     * The configured terminal name that a reader's name contains and a store label carries in
     * brackets, or null.
     */
    static String getConfiguredTerminalName(String[][] terminals, String label, String readerName) {
        // Example: with a terminal named "R1", label "Card (R1)" and reader "R1 00", the result is
        // "R1". Terminals are tried in configuration order and the first match wins.
        for (int i = 0; i < terminals.length; i++) {
            String name = terminals[i][1];
            if (readerName.indexOf(name) != -1 && label.indexOf("(" + name + ")") != -1) {
                return name;
            }
        }
        return null;
    }

    /**
     * Parses the principal's text into an ASN.1 Name, takes the first attribute of each RDN, and
     * returns the first common name, else organization name, else organizational unit. If parsing
     * fails, the text of getName is searched for "CN=", "OU=" and then "O="; an opening quote is
     * skipped and the value ends at the next quote or comma. When nothing is found, the
     * principal's toString is returned. Fallback example: CN="A, B", O=X gives A, B.
     */
    protected static String getPrincipalName(Principal prin) {
        String result = null;
        String str = null;
        Name nm = null;
        try {
            nm = new Name(prin.toString());
            Iterator enumer = nm.getCollection().iterator();
            ASN1Sequence names = null;
            ASN1Sequence[] asns = new ASN1Sequence[nm.getCollection().size()];
            int pos = 0;
            while(enumer.hasNext()) {
                // Only the first attribute of a multi-valued RDN is examined.
                names = (ASN1Sequence) ((ASN1Set) enumer.next()).get(0);
                asns[pos++] = names;
            }
            for (int i = 0; i < asns.length; i++) {
                if (asns[i].get(0).equals(Name.id_at_commonName)) {
                    // Get Value;
                    Object name = asns[i].get(1);
                    if (name != null) {
                        result = ((ASN1AbstractString) name).getString();
                    }
                    break;
                }
            }
            if (result == null) {
                for (int i = 0; i < asns.length; i++) {
                    if (asns[i].get(0).equals(Name.id_at_organizationName)) {
                        // Get Value;
                        Object name = asns[i].get(1);
                        if (name != null) {
                            result = ((ASN1AbstractString) name).getString();
                        }
                        break;
                    }
                }
            }
            if (result == null) {
                for (int i = 0; i < asns.length; i++) {
                    if (asns[i].get(0).equals(Name.id_at_organizationalUnitName)) {
                        // Get Value;
                        Object name = asns[i].get(1);
                        if (name != null) {
                            result = ((ASN1AbstractString) name).getString();
                        }
                        break;
                    }
                }
            }
            str = result;
        } catch (Exception ex) {
            int index = 0;

            String str1;
            String temp = prin.getName().trim();
            // An indexOf of -1 gives index 2 for "CN=" and "OU=" and 1 for "O=", so a value of 1
            // at the check below means no tag was found.
            index = temp.indexOf("CN=") + 3;
            if (index == 2) {
                index = temp.indexOf("OU=") + 3;
            }
            if (index == 2) {
                index = temp.indexOf("O=") + 2;
            }
            if (index >= 2) {
                if (temp.charAt(index) == '\"') {
                    index++;
                }
                temp = temp.substring(index);
                index = temp.indexOf('\"');
                if (index > 0) {
                    str1 = temp.substring(0, index);
                } else {
                    index = temp.indexOf(',');
                    if (index != -1) {
                        str1 = temp.substring(0, index);
                    } else {
                        str1 = temp;
                    }
                }
                str = str1;
            }
        }
        if (str == null) {
            str = prin.toString();
        }

        return str;
    }

    /**
     * Null bytes return null; a CertificateException is rethrown as a plain Exception with its
     * message.
     */
    public static X509Certificate loadCertFromBytes(byte[] bArr) throws Exception {
        if (bArr == null) {
            return null;
        }
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(bArr));
        } catch (CertificateException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Polls card readers on a daemon thread. startCommunication lists the system readers once,
     * records each in a ReaderState and starts the thread, so readers attached later are not
     * watched. It is an inner class so that the thread can call actionRefresh of the owning frame.
     */
    public class TerminalInteraction {

        private List<CardTerminal> cardTerminalsList = null;
        private Thread waitThread = null;
        /**
         * Parallel to cardTerminalsList: entry i tracks reader i.
         */
        private Vector<CertDialog.TerminalInteraction.ReaderState> stateReaders = new Vector<ReaderState>();
        /**
         * Readers holding a card when polling starts, plus later insertions; removals are not
         * taken out.
         */
        private Vector<CardTerminal> activeTerminals = new Vector<CardTerminal>();
        private boolean isInitialized = false;

        public TerminalInteraction() throws Exception {
        }

        /**
         * Any failure while listing readers becomes a CardException, after which
         * startCommunication returns without a thread.
         */
        public void init() throws CardException {
            try {
                TerminalFactory tf = TerminalFactory.getDefault();
                cardTerminalsList = tf.terminals().list();
                
                init(cardTerminalsList);

            } catch (Exception ex) {
                throw new CardException("TerminalInteraction init: " + ex.toString());
            }
        }

        /**
         * Marks the object initialized and prepares the thread without starting it.
         */
        public void init(List<CardTerminal> cardTerminalsList) {
            this.cardTerminalsList = cardTerminalsList;

            isInitialized = true;
            startTread();
        }
        public List<CardTerminal> getActiveTerminals() {
            return activeTerminals;
        }
        
        /**
         * A new ReaderState reports an insertion when the reader holds a card, so such readers
         * count as active from the start.
         */
        private void startTread() {
            for (int i = 0; i < getCardTerminalsList().size(); i++) {
                ReaderState state = new ReaderState(getCardTerminalsList().get(i));
                stateReaders.add(state);
                if (state.isInsertion()) {
                    activeTerminals.add(state.getCardTerminal());
                }
            }
            
            Runnable runnable;
            runnable = new Runnable() {
                public void run() {
                    // Each tick updates the readers in order and stops at the first one that
                    // changed. Readers after it are updated, and their changes seen, on the
                    // following tick.
                    while (true) {
                        try {
                            // Readers are polled once a second. A confirmed state change triggers
                            // a full refresh on the Swing event thread.
                            Thread.sleep(1000);
                            boolean stateChanged = false;
                            ReaderState state;
                            CardTerminal term = null;
                            for (int i = 0; i < getCardTerminalsList().size(); i++) {
                                state = stateReaders.get(i);
                                state.update();
                                term = state.getCardTerminal();
                                // On removal, active store labels naming a configured terminal
                                // contained in the reader's name are dropped along with that
                                // terminal's cached PIN.
                                if (state.isRemoval()) {
                                    Toolkit.getDefaultToolkit().beep();
                                    stateChanged = true;
                                    for (int j = 0; j < CertDialog.activeStoreNames.size(); j++) {
                                        String removedName = getConfiguredTerminalName(terminalParams, CertDialog.activeStoreNames.get(j), term.getName());
                                        if (removedName != null) {
                                            CertDialog.activeStoreNames.remove(j);
                                            // When a card is removed, active stores of a configured
                                            // terminal name contained in the reader's name are
                                            // dropped and the PIN cached under that configured name
                                            // is forgotten. The next refresh then prompts again.
                                            if (CertDialog.listPw.containsKey(removedName)) {
                                                CertDialog.listPw.remove(removedName);
                                            }
                                        }
                                    }
                                } else if (state.isInsertion()) {
                                    activeTerminals.add(state.getCardTerminal());
                                    Toolkit.getDefaultToolkit().beep();
                                    stateChanged = true;
                                }
                                if (stateChanged) break;
                            }

                            // invokeAndWait blocks this thread until the question is answered, so
                            // polling pauses meanwhile.
                            if (stateChanged) {
                                final String changedName = term.getName();
                                SwingUtilities.invokeAndWait(new Runnable() {
                                    public void run() {
                                        if (JOptionPane.showConfirmDialog(null,
                                            CertDialog.resources.getString("terminal.stateChanged") + ": " + changedName + "\n\n" +
                                            CertDialog.resources.getString("terminal.refreshData"),
                                            CertDialog.resources.getString("terminal.stateChanged"),
                                            JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                                            try {
                                                // Runs on the event thread; refresh errors are
                                                // ignored.
                                                CertDialog.this.actionRefresh();
                                            } catch (Exception ex) {}
                                        }
                                    }
                                });
                            }
                            
                        } catch (Exception e) {}
                    }
                }
            };
            // Created at minimum priority and as a daemon, but not started here;
            // startCommunication starts it.
            Thread myThread = new Thread(runnable);
            myThread.setPriority(Thread.MIN_PRIORITY);
            myThread.setDaemon(true);

            setWaitThread(myThread);
        }

        public void setWaitThread(Thread waitThread) {
            this.waitThread = waitThread;
        }

        public Thread getWaitThread() {
            return waitThread;
        }

        private List<CardTerminal> getCardTerminalsList() {
            return cardTerminalsList;
        }

        /**
         * Initializes on first use, then starts the thread unless it is running. start on a
         * finished thread throws, and that exception is ignored.
         */
        public void startCommunication() {
            if (!isInitialized) try {
                init();
            } catch (Exception ex) {
                return;
            }

            try {
                if (!getWaitThread().isAlive()) getWaitThread().start();
            } catch (Exception exc) {}
        }

        private class ReaderState
        {
            /**
             * isPresent tests the PRESENT value as a bit mask.
             */
            private static final int SCARD_STATE_UNAWARE = 0;
            private static final int SCARD_STATE_PRESENT = 32;
            private int current;
            private int previous;

            /**
             * the terminal
             */
            private CardTerminal terminal = null;

        /**
         * The constructor saves a reference to the terminal.
         *
         * @param terminal the reference to the reader
         */
            ReaderState(CardTerminal terminal)
            {
                // previous starts as absent and current reflects the reader, so a card present at
                // creation reads as an insertion until the first update.
                this.terminal = terminal;
                current = SCARD_STATE_UNAWARE;
                previous = SCARD_STATE_UNAWARE;

                try {
                    if (terminal.isCardPresent()) current = SCARD_STATE_PRESENT;
                } catch (CardException e) {}
            }

            void update()
            {
                // current moves to previous before polling. If isCardPresent throws, current keeps
                // its old value and no change is reported.
                previous = current;
                try {
                    if (terminal.isCardPresent()) {
                        current = SCARD_STATE_PRESENT;
                    } else {
                        current = SCARD_STATE_UNAWARE;
                    }
                } catch (CardException ex) {}
            }

            boolean isInsertion()
            {
                // Edges are computed from the last two samples, so each is true for one tick only.
                return isPresent(previous) == false && isPresent(current) == true;
            }

            boolean isRemoval()
            {
                return isPresent(previous) == true && isPresent(current) == false;
            }

            boolean isPresent(int state)
            {
                return (state & SCARD_STATE_PRESENT) != 0;
            }

            CardTerminal getCardTerminal()
            {
                return terminal;
            }
        }
        
    }
}
