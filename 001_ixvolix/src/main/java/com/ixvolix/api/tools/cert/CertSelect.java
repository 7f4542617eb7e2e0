/*
 * Gathers X.509 certificates from smart cards in PC/SC readers, a JNI-driven file token, a
 * user-level PKCS#12 file and the Windows MY store into one table, and exposes the chosen row
 * through getters and initSignature. The constructor builds the table, restores saved bounds,
 * installs a provider and parses a text configuration. init or the store-name constructor then
 * runs actionRefresh, which rebuilds the rows and parallel maps keyed by model row. Passwords and
 * the selection sit in static fields shared by all instances. A background poller watches the
 * readers and offers a refresh after a card change; init or the store-name constructor creates it
 * and must run before setVisible.
 */
package com.ixvolix.api.tools.cert;

import com.ixvolix.api.ApiTableModel;
import com.ixvolix.api.state.AbortExceptionListener;
import com.ixvolix.api.state.LSException;
import com.ixvolix.api.state.WindowState;
import com.ixvolix.asn1.ASN1AbstractString;
import com.ixvolix.asn1.ASN1Sequence;
import com.ixvolix.asn1.ASN1Set;
import com.ixvolix.asn1.x501.Name;
import com.ixvolix.asn1.x509.X509Utils;
import com.ixvolix.pki.jcsr.csp.JCSRJNI;
import com.ixvolix.security.pcsc.P11DSTU4145PrivateKey;
import com.ixvolix.security.pcsc.P11GOST34310PrivateKey;
import com.ixvolix.security.pcsc.P11TokenRSAPrivateKey;
import com.ixvolix.security.provider.AMBProvider;
import com.ixvolix.util.ByteUtils;

import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringBufferInputStream;
import java.security.InvalidParameterException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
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

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;
import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableRowSorter;

import org.jdesktop.application.Action;

/**
 * Selection results are held in static fields rather than instance fields, so getters on any
 * instance report the last choice made in any instance, and dispose clears them for all.
 */
public class CertSelect extends JDialog {

    private static final long serialVersionUID = -2964044618075665926L;
    /**
     * Base for both the settings directory computed in getDirectory and the PKCS#12 file path
     * built in getCertsPKCS12.
     */
    String userHome = System.getProperty("user.home");
    /**
     * Sentinel compared by reference in getDirectory; when directory holds this object the path is
     * computed again, just as when it is null.
     */
    private final File unspecifiedFile = new File("unspecified"); // NOI18N
    /**
     * Cached settings directory, filled on the first getDirectory call and reused afterwards.
     */
    private File directory = null;
    /**
     * Created at most once per JVM by loadConfiguration, and only on Windows with the
     * windows.enable flag set; getCertsWindows reloads its contents on every refresh.
     */
    private static KeyStore keyStoryWindowsMY;
    boolean isWindows = System.getProperty("os.name").startsWith("Windows");
    /**
     * Password cache keyed by store name ("User-Level PKCS12", "FToken") or, for smart cards, by
     * configured terminal name. A key mapped to an empty string means the user was asked and gave
     * nothing, which stops getCertsPKCS12 from prompting again. The reader poller removes a
     * terminal's entry when its card is pulled.
     */
    protected static HashMap<String, String> listPw = new HashMap<String, String>();
    /**
     * JNI wrapper used for the file token; loadLibrary creates it only on Windows, and while it is
     * null getCertsFileToken turns the file-token source off.
     */
    protected static JCSRJNI dll = null;
    String osid = System.getProperty("os.name").toUpperCase();
    /**
     * The selection fields below are filled by getSelectedCertificateAttribute from the parallel
     * row maps and reset to empty values by dispose. certSelected is also set directly by the
     * table's selection listener and by the constructors.
     */
    protected static X509Certificate certSelected = null;
    protected static String frindlyName = "";
    protected static boolean isPrivKey = false;
    protected static PrivateKey selectedPrivKey = null;
    /**
     * Labels of the stores that loaded during the last refresh, rebuilt by actionRefresh. It stays
     * null until the first refresh, which the store-name constructor uses to tell whether any
     * refresh has happened yet.
     */
    protected static Vector<String> activeStoreNames = null;
    protected static String selectedStoreName = "";
    /**
     * Path of the file token taken from the filetoken.path configuration line; getCertsFileToken
     * sets it back to null when the file-token source is off.
     */
    protected static String fileTokenName = null;
    protected static String selectedProviderName = "";
    //----------------------------------------------------------------------------------------------------------------------
    private static HashMap<Integer, Integer> listCertHashPersonal = new HashMap<Integer, Integer>();
    /**
     * Parallel maps keyed by table model row index. Each source appends starting at the current
     * map size, so keys run 0..count-1 in source order: smart cards, file token, PKCS#12, Windows.
     * For example, two card certificates take keys 0 and 1, and three PKCS#12 certificates then
     * take 2, 3 and 4. These match the rows addToCertsTable appends in the same order.
     */
    private static HashMap<Integer, X509Certificate> listCertsPersonal = new HashMap<Integer, X509Certificate>();
    private static HashMap<Integer, Boolean> listPrivPersonal = new HashMap<Integer, Boolean>();
    private static HashMap<Integer, PrivateKey> listPrivKeyPersonal = new HashMap<Integer, PrivateKey>();
    private static HashMap<Integer, String> listProviderNamePersonal = new HashMap<Integer, String>();
    //----------------------------------------------------------------------------------------------------------------------
    private static LoginDialog loginDialog;
    private CertViewDialog certViewDialog;
    /**
     * Maps view rows to model rows; needed because the user may sort the table while the row maps
     * stay keyed by model order.
     */
    private transient TableRowSorter rowSorterPersonal;
    /**
     * Configured terminal names for which a present reader accepted a connection during the last
     * refresh; getCertsSmartCards visits only these.
     */
    private static Vector<String> terminalsVector = null;
    private transient TerminalInteraction readerApp = null;
    /**
     * One row per [Card_N] section: name, library path for the current OS, terminal name and
     * enable flag text.
     */
    protected static String[][] cardParams = null;
    /**
     * One row per [Terminal_N] section, stored as enable flag, name, type, which is the reverse of
     * the order in which loadConfiguration reads the keys.
     */
    private static String[][] terminalParams = null;
    final transient ResourceBundle resources = ResourceBundle.getBundle("com/ixvolix/api/tools/cert/resources/CertDialog"); // NOI18N
    /**
     * Placeholder of four blank rows shown before any certificate is found. addToCertsTable
     * recognises it with Arrays.equals, which compares the inner row arrays by reference, so only
     * this array itself or one sharing its rows counts as empty.
     */
    private final String[][] certEmpty = {{null, null, null, null, null}, {null, null, null, null, null}, {null, null, null, null, null}, {null, null, null, null, null}};
    /**
     * Row data of the table: subject name, issuer name, localized expiry date, alias or friendly
     * name, and store label, in that column order.
     */
    private String[][] certPersonal = certEmpty;
    private final String[] certTableTitles = {resources.getString("certTable.title1"), resources.getString("certTable.title2"), resources.getString("certTable.title3"), resources.getString("certTable.title4"), resources.getString("certTable.title5")};
    protected static File configFile = null;
    /**
     * Flags from the configuration: 0 windows.enable, 1 userlevel.jks.enable, 2
     * systemlevel.jks.enable, 3 userlevel.pkcs12.enable, 4 clientcerts.jks.enable, 5
     * filetoken.enable, 6 PIN. Keys missing from the file keep their previous value. actionRefresh
     * overrides index 5 every time, and forces index 0 off outside Windows.
     */
    protected static Boolean[] booleanParams = {false, false, false, false, false, false, false};
    private javax.swing.JTable tablePersonal;
    /**
     * Set true at the end of the password constructors once certificates have been loaded.
     */
    protected static boolean initialized = false;

    /**
     * Creates new form CertSelect
     */
    public CertSelect(String password) {
        // Builds the dialog with a hidden JFrame as owner, then loads certificates with the given
        // text as the PKCS#12 password.
        this(new JFrame(), true);
        init(password);
        initialized = true;

    }

    /**
     * Creates new form CertSelect
     */
    public CertSelect(java.awt.Frame parent, boolean modal) {
        // initComponents must come first, because restoreState resizes the packed dialog and the
        // listener and row sorter below need tablePersonal. Any failure while installing the
        // provider, creating the helper dialogs or reading the configuration is rethrown as a
        // RuntimeException prefixed "Configuration file error". No certificates are read here;
        // that is left to init or the store-name constructor.
        super(parent, modal);

        initComponents();
        // Move the window
        setLocationRelativeTo(null);
        // Saved bounds are optional; on any failure the dialog keeps the centered position set
        // just above.
        try {
            restoreState(this);
        } catch (Exception e) {
        }

        try {
            try {
                // The provider is added only when none is registered under that name, so building
                // several dialogs does not add it twice. Position 1 makes it the first one
                // consulted by lookups that name no provider.
                if (Security.getProvider("AMB") == null) {
                    Security.insertProviderAt(new AMBProvider(), 1);
                }
            } catch (Exception ex) {
                throw new RuntimeException(ex.toString());
            }

            // Each helper dialog gets its own hidden JFrame owner; the viewer's verify button is
            // hidden because this dialog only selects.
            loginDialog = new LoginDialog(new JFrame(), true);
            certViewDialog = new CertViewDialog(new JFrame(), true);
            certViewDialog.jButtonVerify.setVisible(false);
            // On Windows the JNI wrapper is loaded before the configuration is parsed; elsewhere
            // dll stays null.
            loadLibrary();
            loadConfiguration();
            // Updates only certSelected, using the lowest selected row index as the map key. The
            // key, provider and store fields are refreshed separately by
            // getSelectedCertificateAttribute on mouse press and in the actions.
            tablePersonal.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

                public void valueChanged(ListSelectionEvent event) {
                    // Ignores intermediate events while the user is still dragging a selection, so
                    // the map lookup runs once the selection settles.
                    if (event.getValueIsAdjusting()) {
                        return;
                    }
                    ListSelectionModel listSelectionModel = (ListSelectionModel) event.getSource();
                    if (!listSelectionModel.isSelectionEmpty()) {
                        int minIndex = listSelectionModel.getMinSelectionIndex();
                        if (listCertsPersonal != null) {
                            certSelected = listCertsPersonal.get(minIndex);
                        }
                    }
                }
            });
            // The sorter wraps the model object itself. Later setDataVector calls replace the data
            // inside that same model, so the sorter stays attached across refreshes.
            rowSorterPersonal = new TableRowSorter(tablePersonal.getModel());
            tablePersonal.setRowSorter(rowSorterPersonal);
        } catch (Exception e) {
            throw new RuntimeException("Configuration file error: " + e.toString());
        }
    }

    /**
     * Caches the password for the PKCS#12 store before refreshing, so getCertsPKCS12 finds a key
     * in listPw and does not prompt. With an empty password, as main passes when no argument is
     * given, the PKCS#12 file is skipped altogether. Afterwards the first row is selected and the
     * reader poller is started. Poller failures are ignored and leave readerApp null, which later
     * calls in setVisible and closeWindow catch.
     */
    public void init(String password) {
        try {
            listPw.put("User-Level PKCS12", password);
            actionRefresh();

            // Selects view row 0; when no source produced rows the table still holds the four
            // blank placeholder rows, so the row exists.
            tablePersonal.setRowSelectionInterval(0, 0);
            certSelected = listCertsPersonal.get(0);
            // Takes the store label from row 0 of the model data, which is null when only the
            // placeholder rows are present.
            selectedStoreName = certPersonal[0][4];
            try {
                // Initial and start communication
                readerApp = new TerminalInteraction();
                readerApp.startCommunication();
            } catch (Exception e) {
            }

        } catch (Exception e) {
            System.out.println(e.toString());
        }
        this.repaint();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Sets up the form: a sortable table inside a scroll pane, plus Select, View and Cancel
        // buttons whose actions come from the application framework.
        java.awt.event.MouseListener mouseListener;
        javax.swing.JScrollPane jScrollPane = new javax.swing.JScrollPane();
        tablePersonal = new javax.swing.JTable();
        javax.swing.JButton jButtonSelect = new javax.swing.JButton();
        javax.swing.JButton jButtonCancel = new javax.swing.JButton();
        javax.swing.JButton jButtonView = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        ResourceBundle bundle = ResourceBundle.getBundle("com/ixvolix/api/tools/cert/resources/CertDialog"); // NOI18N
        setTitle(bundle.getString("purpose.label")); // NOI18N
        setLocationByPlatform(true);
        jScrollPane.setName("jScrollPane1"); // NOI18N

        // The model starts with certPersonal, which at this point is still the blank placeholder,
        // so four empty rows show until a refresh fills the table.
        tablePersonal.setModel(new ApiTableModel(certPersonal,certTableTitles));
        tablePersonal.setName("tablePersonal"); // NOI18N
        // A press updates the selection fields; a press with a click count of two also opens the
        // certificate viewer for that row.
        mouseListener = new java.awt.event.MouseAdapter() {
            @Override
            public void mousePressed(java.awt.event.MouseEvent e) {
                tablePersonalMousePressed(e);
            }
        };
        tablePersonal.addMouseListener(mouseListener);
        jScrollPane.setViewportView(tablePersonal);

        org.jdesktop.application.ApplicationContext appContext = org.jdesktop.application.Application.getInstance().getContext();
        // Button actions are looked up by name among this class's @Action methods: "actionSelect",
        // "actionView" and "dispose". Because Cancel is bound to the overridden dispose,
        // cancelling clears the selected certificate, key and store.
        org.jdesktop.application.ApplicationActionMap actionMap = appContext.getActionMap(com.ixvolix.api.tools.cert.CertSelect.class, this);
        jButtonSelect.setAction(actionMap.get("actionSelect")); // NOI18N
        jButtonSelect.setText(bundle.getString("button.select")); // NOI18N
        jButtonSelect.setToolTipText(bundle.getString("button.select.tipText")); // NOI18N
        jButtonSelect.setName("jButtonSelect"); // NOI18N

        jButtonCancel.setAction(actionMap.get("dispose")); // NOI18N
        jButtonCancel.setText(bundle.getString("button.cancel")); // NOI18N
        jButtonCancel.setToolTipText(bundle.getString("button.cancel.tipText")); // NOI18N
        jButtonCancel.setName("jButtonCancel"); // NOI18N

        jButtonView.setAction(actionMap.get("actionView")); // NOI18N
        jButtonView.setText(bundle.getString("button.view")); // NOI18N
        jButtonView.setToolTipText(bundle.getString("button.view.tipText")); // NOI18N
        jButtonView.setName("jButtonView"); // NOI18N

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The table stretches with the dialog. Select and View stay on the left, and a flexible
        // gap of at least 158 pixels pushes Cancel to the right edge.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jScrollPane, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 369, Short.MAX_VALUE)
                .addGroup(layout.createSequentialGroup()
                .addComponent(jButtonSelect)
                .addGap(18, 18, 18)
                .addComponent(jButtonView)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 158, Short.MAX_VALUE)
                .addComponent(jButtonCancel)))
                .addContainerGap())
                );

        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane, GroupLayout.DEFAULT_SIZE, 247, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jButtonSelect)
                .addComponent(jButtonCancel)
                .addComponent(jButtonView))
                .addContainerGap())
                );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * The selection fields are updated before the click count is checked, so the viewer opened by
     * a double-click shows the row just pressed.
     */
    private void tablePersonalMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_tablePersonalMousePressed
        getSelectedCertificateAttribute();
        if (evt.getClickCount() == 2) {
            actionView();
        }
    }//GEN-LAST:event_tablePersonalMousePressed
    /**
     * @param args the command line arguments
     */
    public static void main(final String args[]) {
        // Standalone entry point: the optional first argument is the PKCS#12 password, empty when
        // absent. Construction happens on the event thread, and init runs before setVisible
        // because setVisible expects the reader poller that init creates.
        String pass = "";
        if (args != null && args.length != 0) {
            pass = args[0];
        }
        final String pass1 = pass;
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                CertSelect dialog = new CertSelect(new JFrame(), true);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {

                    @Override
                    public void windowClosed(java.awt.event.WindowEvent e) {
                        // Closing this dialog (Select, Cancel or the window button) ends the JVM
                        // when run standalone.
                        System.exit(0);
                    }
                });
                dialog.init(pass1);
                dialog.setVisible(true);
            }
        });
    }
    static {
        // Sets the Windows L&F as the default L&F.
        try {
            // Runs once when the class loads, before any dialog is built; where the Windows look
            // and feel is not available the failure is ignored and the current one stays.
            UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");   // NOI18N
        } catch (Exception e) {
            // If Windows LAF is not installed the
            // current L&F stays the default.
        }
    }

    /**
     * Encodes the window bounds to XML in memory first, so an encoding error recorded by the
     * listener throws LSException before the file on disk is touched. Frame state and screen count
     * are written as 0. The screen bounds are null when the window has no graphics configuration.
     */
    void saveState(JDialog window) throws IOException {
        int frameState = 0;

        GraphicsConfiguration gc = window.getGraphicsConfiguration();

        Rectangle ucb = gc != null ? gc.getBounds() : null;

        Rectangle bounds = window.getBounds();

        WindowState wndState = new WindowState();

        wndState.setBounds(bounds);

        wndState.setGraphicsConfigurationBounds(ucb);

        wndState.setFrameState(frameState);

        wndState.setScreenCount(0);

        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        java.beans.XMLEncoder e = new java.beans.XMLEncoder(byteBuffer);

        AbortExceptionListener l = new AbortExceptionListener();

        e.setExceptionListener(l);

        e.writeObject(wndState);

        // Closing the encoder writes the complete XML document into byteBuffer; before this the
        // buffer may hold only part of it.
        if (e != null) {
            e.close();
        }

        String fileName = "WindowState.CertSelect"; // NOI18N

        // Checked only after close, because the encoder reports its errors to the listener rather
        // than to the caller, and writes output only when flushed or closed.
        if (l.exception != null) {
            throw new LSException(
                    "save failed \"" + fileName + "\"", l.exception); // NOI18N
        }

        OutputStream out = openOutputFile(fileName);

        if (out != null) {
            out.write(byteBuffer.toByteArray());

            out.close();
        }
    }

    /**
     * Deletes any existing file and creates an empty one, so the caller writes from the start.
     * createNewFile throws IOException when the settings directory does not exist yet;
     * getConfigFileStream is what creates it.
     */
    OutputStream openOutputFile(String fileName) throws IOException {
        if (fileName == null) {
            throw new IllegalArgumentException("null fileName");
        }

        String fn = getDirectory() + File.separator + fileName;

        File file = new File(fn);

        if (file.exists()) {
            file.delete();
        }
        file.createNewFile();

        return new BufferedOutputStream(new FileOutputStream(file));
    }

    /**
     * Returns null instead of throwing when the file is absent, so callers treat a missing file as
     * nothing saved yet.
     */
    BufferedInputStream openInputFile(String fileName) throws IOException {
        if (fileName == null) {
            throw new IllegalArgumentException("null fileName");
        }
        String fn = getDirectory() + File.separator + fileName;
        File file = new File(fn);
        if (!file.exists()) {
            return null;
        }

        return new BufferedInputStream(new FileInputStream(file));
    }

    /**
     * Reads the configuration text once into an in-memory stream. Each helper resets that stream
     * to its start and scans it again: once for each count and once for every key. Card sections
     * are looked up as "[Card_1", "[Card_2" and so on up to the count, so two card sections give
     * cardParams two rows of four. A key missing from a section leaves null in its slot. If no
     * configuration could be read the stream is null, reset throws NullPointerException, and the
     * constructor turns that into a RuntimeException.
     */
    void loadConfiguration() throws IOException {

        StringBufferInputStream strBuf = getConfigFileStream("certtool.cfg");
        int total = getCardCount(strBuf);
        cardParams = new String[total][4];
        String key = "";
        String value = "";
        if (total > 0) {
            for (int i = 0; i < total; i++) {
                key = "[Card_" + (i + 1);
                value = getParam(strBuf, key, "name");
                cardParams[i][0] = value;
                // The card library path comes from lib.win on Windows and lib.unix elsewhere, so
                // one file serves both.
                if (isWindows) {
                    value = getParam(strBuf, key, "lib.win");
                } else {
                    value = getParam(strBuf, key, "lib.unix");
                }
                cardParams[i][1] = value;
                value = getParam(strBuf, key, "terminal");
                cardParams[i][2] = value;
                value = getParam(strBuf, key, "enable");
                cardParams[i][3] = value;
            }
        }
        // Terminal sections are counted and read the same way as card sections, from "[Terminal_1"
        // upward.
        int terminalCount = getTerminalCount(strBuf);
        terminalParams = new String[terminalCount][3];
        if (terminalCount > 0) {
            for (int i = 0; i < terminalCount; i++) {
                key = "[Terminal_" + (i + 1);
                value = getParam(strBuf, key, "type");
                terminalParams[i][2] = value;
                value = getParam(strBuf, key, "name");
                terminalParams[i][1] = value;
                value = getParam(strBuf, key, "enable");
                terminalParams[i][0] = value;
            }
        }
        // load boolean parameters; booleanParams[0] enables the Windows-MY store
        booleanParams = getBooleanParams(strBuf);
        if (isWindows) {
            if (booleanParams[0]) {
                try {
                    // The Windows key store object is created once and reused by later dialogs.
                    // Any error, such as a missing SunMSCAPI provider, becomes an IOException and
                    // so a configuration failure in the constructor.
                    if (keyStoryWindowsMY == null) {
                        keyStoryWindowsMY = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
                    }
                } catch (Exception e) {
                    throw new IOException(e.getMessage());
                }
            }
        }
    }

    void loadLibrary() {
        if (isWindows) {
            if (dll == null) {
                dll = new JCSRJNI();
            }
        }
    }

    /**
     * Restores only the bounds; when load yields null the dialog keeps its current position.
     */
    void restoreState(JDialog dialog) throws IOException {
        String fileName = "WindowState.CertSelect"; // NOI18N

        WindowState state = (WindowState) load(fileName);
        if (state == null) {
            return;
        }
        dialog.setBounds(state.getBounds());
    }

    /**
     * Any failure, including an error the decoder reported to the listener, is rethrown as an
     * IOException carrying the original exception's text. The decoder is closed in every case that
     * created it.
     */
    Object load(String basename) throws IOException {
        BufferedInputStream in;
        try {
            in = openInputFile(basename);
        } catch (IOException e) {
            throw new IOException(e.getMessage());
        }
        AbortExceptionListener aListener = new AbortExceptionListener();
        java.beans.XMLDecoder d = null;
        try {

            d = new java.beans.XMLDecoder(in);

            d.setExceptionListener(aListener);

            Object obj = d.readObject();

            if (aListener.exception != null) {
                throw new LSException("Load failed \"" + basename + "\"", aListener.exception);
            }
            return obj;
        } catch (Exception e) {
            throw new IOException(e.toString());
        } finally {
            try {
                if (d != null) {
                    d.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Looks for the file in the settings directory first. When it is not there, the default
     * resources/certtool.cfg is read from the classpath next to CertDialog, written into the
     * settings directory under the requested name, and opened again; the directory is created if
     * needed. The whole file is then read into a String and returned as a stream whose reset()
     * goes back to the start, which the parsing helpers depend on. Returns null when neither
     * source worked.
     */
    StringBufferInputStream getConfigFileStream(String name) throws IOException {
        BufferedInputStream in = null;
        String fileName;
        try {
            in = openInputFile(name);
        } catch (Exception e) {
            // Only an error whose text mentions ClassNotFoundException is rethrown; any other
            // error leaves in null and falls through to the copy step.
            if (e.toString().indexOf("ClassNotFoundException") != -1) {
                throw new RuntimeException(e.getMessage());
            }
        }
        if (in == null) {
            try {
                fileName = "resources/certtool.cfg"; // NOI18N
                InputStream is = CertDialog.class.getResourceAsStream(fileName);
                // Sizes the buffer from available() and reads once, so the copy holds what the
                // stream reports as readable at that moment.
                byte buf[] = new byte[is.available()];
                is.read(buf);
                is.close();
                File file = new File(getDirectory(), name);
                getDirectory().mkdirs();
                file.createNewFile();
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(buf);
                fos.close();
                in = openInputFile(name);
            } catch (Exception e) {
                // A failed copy is only logged; in stays null and the method returns null.
                System.out.println("Copy certtool.cfg file error: " + e.getMessage());
            }
        }
        if (in == null) {
            return null;
        }
        byte bytes[] = new byte[in.available()];
        in.read(bytes);
        in.close();
        return new StringBufferInputStream(new String(bytes));
    }

    /**
     * Counts every line containing "[Card_", including lines that start with '#', which getParam
     * skips. End of input is detected when readLine returns null and trim throws; the catch turns
     * that into the return. Closing the reader also closes the in-memory stream, but that stream
     * ignores close, so later reset calls still work.
     */
    int getCardCount(StringBufferInputStream strBufInput) throws IOException {
        BufferedReader d;
        String line;
        int count = 0;
        strBufInput.reset();
        d = new BufferedReader(new InputStreamReader(strBufInput));
        while (true) {
            try {
                line = d.readLine().trim();
            } catch (Exception e) {
                d.close();
                return count;
            }
            if (line.indexOf("[Card_") != -1) {
                count++;
            }
        }
    }

    /**
     * Resolves the per-user settings directory once and caches it. On Windows it is
     * <home>/Application Data/<vendor id>/<application id>/, because appDataDir is null there and
     * the first branch is not taken. When os.name contains OSX it is <home>/Library/Application
     * Support/<application id>/. Elsewhere it is a hidden folder <home>/.<application id>/. With
     * no user.home it returns null.
     */
    java.io.File getDirectory() {
        String applicationId;
        String vendorId;
        String tmpPath;

        if (directory == null || directory == unspecifiedFile) {
            directory = null;
            if (userHome != null) {
                applicationId = getApplicationId();
                if (osid.indexOf("WINDOWS") != -1) {
                    File appDataDir = null;
                    vendorId = getVendorId();
                    if (appDataDir != null && appDataDir.isDirectory()) {
                        tmpPath = vendorId + File.separator + applicationId + File.separator;
                        directory = new File(appDataDir, tmpPath);
                    } else {
                        tmpPath = "Application Data" + File.separator + vendorId + File.separator + applicationId + File.separator;
                        directory = new File(userHome, tmpPath);
                    }
                } else if (osid.indexOf("OSX") != -1) {
                    tmpPath = "Library/Application Support/" + applicationId + "/";
                    directory = new File(userHome, tmpPath);
                } else {
                    tmpPath = "." + applicationId + "/";
                    directory = new File(userHome, tmpPath);
                }
            }
        }
        return directory;
    }

    String getApplicationId() {
        return "CertTool";
    }

    String getVendorId() {
        return "AMB";
    }

    /**
     * Scans the whole configuration and sets a flag for each line that begins with one of the
     * known keys, taking the text after the first '='. Boolean.valueOf is true only for "true" in
     * any case, and lines are trimmed only at their ends. So "windows.enable = true" yields "
     * true", which gives false. The filetoken.path line sets fileTokenName instead of a flag. A
     * key that appears twice keeps its last value.
     */
    Boolean[] getBooleanParams(StringBufferInputStream strBufInput) {

        BufferedReader d;
        String line;
        strBufInput.reset();
        d = new BufferedReader(new InputStreamReader(strBufInput));
        while (true) {
            try {
                line = d.readLine().trim();
            } catch (Exception e) {
                return booleanParams;
            }
            if (line.equals("") || line.startsWith("#")) {
                continue;
            }
            if (line.indexOf("windows.enable") == 0) {
                int i = line.indexOf('=');
                if (i != -1) {
                    booleanParams[0] = Boolean.valueOf(line.substring(i + 1));
                }
            } else if (line.indexOf("userlevel.jks.enable") == 0) {
                int i = line.indexOf('=');
                if (i != -1) {
                    booleanParams[1] = Boolean.valueOf(line.substring(i + 1));
                }
            } else if (line.indexOf("userlevel.pkcs12.enable") == 0) {
                int i = line.indexOf('=');
                if (i != -1) {
                    booleanParams[3] = Boolean.valueOf(line.substring(i + 1));
                }
            } else if (line.indexOf("systemlevel.jks.enable") == 0) {
                int i = line.indexOf('=');
                if (i != -1) {
                    booleanParams[2] = Boolean.valueOf(line.substring(i + 1));
                }
            } else if (line.indexOf("clientcerts.jks.enable") == 0) {
                int i = line.indexOf('=');
                if (i != -1) {
                    booleanParams[4] = Boolean.valueOf(line.substring(i + 1));
                }
            } else if (line.indexOf("filetoken.enable") == 0) {
                int i = line.indexOf('=');
                if (i != -1) {
                    booleanParams[5] = Boolean.valueOf(line.substring(i + 1));
                }
            } else if (line.indexOf("filetoken.path") == 0) {
                int i = line.indexOf('=');
                if (i != -1) {
                    fileTokenName = line.substring(i + 1);
                }
            } else if (line.indexOf("PIN") == 0) {
                int i = line.indexOf('=');
                if (i != -1) {
                    booleanParams[6] = Boolean.valueOf(line.substring(i + 1));
                }
            }
        }
    }

    /**
     * Returns the shared terminal table itself, not a copy.
     */
    static String[][] getTerminalParams() {
        return terminalParams;
    }

    /**
     * Returns the text after the first '=' on the first line that begins with key, untrimmed, or
     * null if none. With no section the whole file is searched. Otherwise the scan first waits for
     * a line containing the section text, then takes the first later line beginning with key,
     * without stopping at the next section header. For example, searching "[Card_1" for "name"
     * returns the first name= line after that header. Blank lines and lines starting with '#' are
     * skipped.
     */
    String getParam(StringBufferInputStream strBufInput, String section, String key) throws IOException {
        BufferedReader d;
        String line;
        boolean isSectionExist = false;
        strBufInput.reset();
        String result = null;
        d = new BufferedReader(new InputStreamReader(strBufInput));
        while (true) {
            try {
                line = d.readLine().trim();
            } catch (Exception e) {
                return result;
            }
            if (line.equals("") || line.startsWith("#")) {
                continue;
            }
            if (section == null || section.equals("")) {
                if (line.indexOf(key) == 0) {
                    int i = line.indexOf('=');
                    if (i != -1) {
                        result = line.substring(i + 1);
                    }
                    break;
                }
                continue;
            }
            if (isSectionExist == false) {
                if (line.indexOf(section) != -1) {
                    isSectionExist = true;
                }
                continue;
            }
            if (line.indexOf(key) == 0) {
                int i = line.indexOf('=');
                if (i != -1) {
                    result = line.substring(i + 1);
                }
                break;
            }
        }
        return result;
    }

    /**
     * Same scan as getCardCount, counting lines that contain "[Terminal_".
     */
    int getTerminalCount(StringBufferInputStream strBufInput) throws IOException {
        BufferedReader d;
        String line;
        int count = 0;
        strBufInput.reset();
        d = new BufferedReader(new InputStreamReader(strBufInput));
        while (true) {
            try {
                line = d.readLine().trim();
            } catch (Exception e) {
                d.close();
                return count;
            }
            if (line.indexOf("[Terminal_") != -1) {
                count++;
            }
        }
    }

    /**
     * Rebuilds every source in a fixed order (smart cards, file token, PKCS#12, Windows), because
     * that order decides the row keys shared by the table and the parallel maps. The file-token
     * flag read from the configuration is replaced here: it is on only when listPw holds a
     * non-null "FToken" entry. The Windows flag is forced off on other systems.
     */
    public void actionRefresh() throws IOException {

        List<CardTerminal> terminals;

        booleanParams[5] = false;
        if (!isWindows) {
            booleanParams[0] = false;
        }
        if (listPw.get("FToken") != null) {
            booleanParams[5] = true;
        }
        // --------------------------------------------------------------------------------------------------------------------------
        terminalsVector = new Vector<String>();
        // Probes each enabled terminal, where enabled means the flag text is exactly "true". The
        // configured name must occur inside a present reader's name, and the first such reader
        // must accept a connection with any protocol; it is disconnected at once with a reset. For
        // example, a configured name "Reader1" matches a reader called "Reader1 00 00". A failure
        // to list readers is only logged and leaves terminalsVector empty, so no smart card is
        // read.
        try {
            TerminalFactory factory = TerminalFactory.getDefault();
            terminals = factory.terminals().list();

            if (terminals != null) {
                for (int i = 0; i < terminalParams.length; i++) {
                    if (terminalParams[i][0].equals("true")) // enabled==true // NOI18N
                    {
                        String name = terminalParams[i][1];
                        boolean exist = false;
                        for (int j = 0; j < terminals.size(); j++) {
                            CardTerminal ct = terminals.get(j);
                            if (ct.getName().indexOf(name) != -1) {
                                exist = true;
                                try {
                                    Card clnt = ct.connect("*");
                                    clnt.disconnect(true);
                                } catch (Exception e) {
                                    exist = false;
                                }
                                break;
                            }
                        }
                        if (exist) {
                            terminalsVector.add(name);
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        // --------------------------------------------------------------------------------------------------------------------------
        listCertHashPersonal = new HashMap<Integer, Integer>();
        // Row state is cleared before the sources append. The table model itself is updated only
        // by a source that reaches its setDataVector step.
        certPersonal = certEmpty;
        listCertsPersonal = new HashMap<Integer, X509Certificate>();
        listPrivPersonal = new HashMap<Integer, Boolean>();
        listPrivKeyPersonal = new HashMap<Integer, PrivateKey>();
        listProviderNamePersonal = new HashMap<Integer, String>();
        // --------------------------------------------------------------------------------------------------------------------------
        activeStoreNames = new Vector<String>();
        getCertsSmartCards();
        if (booleanParams[5]) {
            getCertsFileToken();
        }
        getCertsPKCS12();
        if (booleanParams[0]) {
            getCertsWindows();
        }

        // repaint ---------------------------------
        this.repaint();
    }

    /**
     * Reads certificates and keys from the file token through the JNI wrapper. The source is
     * skipped when the wrapper is absent, when no file-token path or flag is set, or when the path
     * does not exist. For each slot it opens a session, logs in when a password is cached under
     * "FToken", lists the containers and exports each object, then groups the objects by base
     * name. After every JNI call the wrapper's lastError and lastWindowsError must both be
     * non-negative; otherwise the call counts as failed.
     */
    private void getCertsFileToken() {
        if (dll == null) {
            if (isWindows) {
                System.out.println("JNI Library JCSRNI.dll not loaded.");
            }
            booleanParams[5] = false;
            return;
        } else if (fileTokenName == null || !booleanParams[5]) {
            fileTokenName = null;
            return;
        } else if (fileTokenName != null) {
            File fn = new File(fileTokenName);
            if (!fn.exists()) {
                return;
            }
        }

        // The store label is registered before any slot is read, so "FToken" is active even when
        // no slot yields a certificate.
        activeStoreNames.add("FToken");
        String storeName = "FToken";
        String password = listPw.get(storeName);
        if (password == null) {
            password = "";
        }
        int n = 0;

        boolean isLogin = false;
        List<Integer> listCertHash = new ArrayList<Integer>();
        List<String> listAlias = new ArrayList<String>();
        List<X509Certificate> listCerts = new ArrayList<X509Certificate>();
        List<Boolean> listPriv = new ArrayList<Boolean>();
        List<PrivateKey> listPrivKey = new ArrayList<PrivateKey>();
        int[] slotList = dll.Pkcs11GetSlotList(true);
        if (dll.lastError >= 0 && dll.lastWindowsError >= 0) {
        } else {
            System.out.println("FToken GetSlotList: LastError = " + dll.lastError + "; WinError = " + dll.lastWindowsError);
            return;
        }
        String[][] content1 = null;
        if (slotList != null && slotList.length > 0) {
            X509Certificate cert;
            // The value 2 | 4, that is 6, is passed as the session flags for every slot.
            long flags = 2 | 4;
            int slot;
            int session;
            String[] conteiners;
            byte[] objectResult;
            Vector<String> conteinerNames = new Vector();
            Vector objectNames = new Vector();
            Vector uniqConteinerNames = new Vector();

            for (int i = 0; i < slotList.length; i++) {
                slot = slotList[i];
                conteinerNames.clear();
                objectNames.clear();
                uniqConteinerNames.clear();

                isLogin = false;
                session = dll.Pkcs11OpenSession(slot, Long.valueOf(flags).intValue());
                if (dll.lastError >= 0 && dll.lastWindowsError >= 0) {
                } else {
                    System.out.println("FToken OpenSession Slot " + slot + ": LastError = " + dll.lastError + "; WinError = " + dll.lastWindowsError);
                    continue;
                }
                // -1 is an invalid session handle
                if (session == -1) {
                    continue;
                }
                // Login, as user type 1, happens only with a non-empty password. A failed call or
                // a false result closes the session and moves on to the next slot.
                if (!password.equals("")) {
                    isLogin = dll.Pkcs11Login(session, 1, password);
                    if (dll.lastError >= 0 && dll.lastWindowsError >= 0) {
                    } else {
                        System.out.println("FToken Login Slot " + slot + ": LastError = " + dll.lastError + "; WinError = " + dll.lastWindowsError);
                        dll.Pkcs11CloseSession(session);
                        continue;
                    }
                    if (isLogin == false && !password.equals("")) {
                        System.out.println("FToken error PIN. Slot = " + slot);
                        dll.Pkcs11CloseSession(session);
                        continue;
                    }
                }
                conteiners = dll.Pkcs11GetConteiners(session);

                for (int j = 0; j < conteiners.length; j++) {
                    objectResult = dll.Pkcs11ExportObject(session, conteiners[j], false);
                    if (dll.lastError >= 0 && dll.lastWindowsError >= 0) {
                        conteinerNames.add(conteiners[j]);
                        objectNames.add(objectResult);
                    } else {
                        System.out.println("FToken ExportObject Slot " + slot + ", Container " + conteiners[j] + ": LastError = " + dll.lastError + "; WinError = " + dll.lastWindowsError);
                    }
                }

                // Derives a base name for each exported object by cutting at "-sign-", or at
                // "-keyx-" when the first is absent; a name with neither is kept whole. For
                // example, "abc-sign-cert" and "abc-sign-pri" both give "abc", which is stored
                // once.
                for (int j = 0; j < conteinerNames.size(); j++) {
                    String cont = (String) conteinerNames.get(j);
                    int first = cont.indexOf("-sign-");
                    if (first == -1) {
                        first = cont.indexOf("-keyx-");
                    }
                    if (first != -1) {
                        cont = cont.substring(0, first);
                    }
                    if (!uniqConteinerNames.contains(cont)) {
                        uniqConteinerNames.add(cont);
                    }
                }

                // For each base name, finds the objects whose names contain both it and "-cert".
                // Exported blobs begin with two bytes that are skipped before parsing, so a
                // 700-byte blob yields 698 certificate bytes. A base name with no parsable
                // certificate is blanked out, so the key loop below skips it too. This keeps
                // listCerts and the key lists aligned entry for entry.
                for (int j = 0; j < uniqConteinerNames.size(); j++) {
                    String uniqName = (String) uniqConteinerNames.get(j);
                    cert = null;
                    for (int k = 0; k < conteinerNames.size(); k++) {
                        String cont = (String) conteinerNames.get(k);
                        if (cont.indexOf(uniqName) != -1) {
                            if (cont.indexOf("-cert") != -1) {
                                objectResult = new byte[((byte[]) objectNames.get(k)).length - 2];
                                System.arraycopy(objectNames.get(k), 2, objectResult, 0, objectResult.length);
                                try {
                                    cert = X509Utils.loadCertFromBytes(objectResult);
                                } catch (Exception e) {
                                    cert = null;
                                }
                            }
                        }
                    }
                    if (cert == null) {
                        uniqConteinerNames.set(j, "");
                        continue;
                    }
                    listCerts.add(cert);
                    listAlias.add(uniqName);
                    listCertHash.add(cert.hashCode());
                }
                PrivateKey privKey = null;
                for (int j = 0; j < uniqConteinerNames.size(); j++) {
                    String uniqName = (String) uniqConteinerNames.get(j);
                    if (uniqName.equals("")) {
                        continue;
                    }
                    // These locals shadow the static selection fields of the same names, so
                    // reading the file token leaves the current selection unchanged.
                    String frindlyName = null;
                    boolean isPrivKey = false;
                    privKey = null;
                    for (int k = 0; k < conteinerNames.size(); k++) {
                        String cont = (String) conteinerNames.get(k);
                        if (cont.indexOf(uniqName) != -1) {
                            if (cont.indexOf("-fname") != -1) {
                                try {
                                    objectResult = new byte[((byte[]) objectNames.get(k)).length - 2];
                                    System.arraycopy(objectNames.get(k), 2, objectResult, 0, objectResult.length);
                                    frindlyName = new String(objectResult, "UTF-16LE").trim();
                                } catch (Exception e) {
                                    frindlyName = null;
                                }
                            } else if (cont.indexOf("-pri") != -1) {
                                // The key blob starts with a two-byte length L read by
                                // ByteUtils.byteToShort, followed by L key bytes. Two more bytes
                                // are then skipped and the rest is turned into chars as the seed.
                                // With a 50-byte blob and L = 32, the key bytes are indexes 2 to
                                // 33, and the seed comes from the 14 bytes starting at index 36.
                                // The first four seed chars select the key class; any other tag
                                // leaves isPrivKey true with a null key.
                                byte[] buf = (byte[]) objectNames.get(k);
                                byte[] bufLen = new byte[2];
                                bufLen[0] = buf[0];
                                bufLen[1] = buf[1];
                                int len = ByteUtils.byteToShort(bufLen);
                                byte[] keyBytes = new byte[len];
                                System.arraycopy(buf, 2, keyBytes, 0, len);
                                byte[] buf1 = new byte[buf.length - 4 - len];
                                System.arraycopy(buf, len + 4, buf1, 0, buf1.length);
                                char[] seed = ByteUtils.toCharArray(buf1);
                                String alg = String.valueOf(seed, 0, 4);
                                try {
                                    isPrivKey = true;
                                    if (alg.equals("LAG2")) {
                                        P11DSTU4145PrivateKey privateKey;
                                        privateKey = new P11DSTU4145PrivateKey(seed, keyBytes);
                                        privKey = privateKey.getPrivateKey();
                                    } else if (alg.equals("RSA2")) {
                                        P11TokenRSAPrivateKey privateKey;
                                        privateKey = new P11TokenRSAPrivateKey(seed, keyBytes);
                                        privKey = privateKey.getPrivateKey();
                                    } else if (alg.equals("MAG2")) {
                                        P11GOST34310PrivateKey privateKey;
                                        privateKey = new P11GOST34310PrivateKey(seed, keyBytes);
                                        privKey = privateKey.getPrivateKey();
                                    }
                                } catch (Exception ex) {
                                    privKey = null;
                                    isPrivKey = false;
                                    System.out.println("FToken private key " + cont + ": " + ex.getMessage());
                                }
                            }
                        }
                    }
                    // The friendly name replaces the base name at the first alias entry equal to
                    // it, searching the aliases gathered from all slots so far.
                    if (frindlyName != null) {
                        n = listAlias.indexOf(uniqName);
                        if (n != -1) {
                            listAlias.set(n, frindlyName);
                        }
                    }
                    listPriv.add(isPrivKey);
                    listPrivKey.add(privKey);
                }

                // Logout happens only when the login succeeded; the session is then closed before
                // the next slot.
                if (isLogin) {
                    dll.Pkcs11Logout(session);
                }
                dll.Pkcs11CloseSession(session);


            }  //for (int i = 0; i < slotList.length; i++)
            // Appends this source's rows after those already present, with "FToken" as the store
            // label. Map keys continue from the current map size. The table is updated only if at
            // least one certificate was found.
            if (listAlias.size() > 0) {
                content1 = new String[listCertHash.size()][5];
                n = listCertHashPersonal.size();
                for (int i = 0; i < listCertHash.size(); i++) {
                    cert = listCerts.get(i);
                    listCertHashPersonal.put(n + i, listCertHash.get(i));
                    listCertsPersonal.put(n + i, cert);
                    listPrivPersonal.put(n + i, listPriv.get(i));
                    listPrivKeyPersonal.put(n + i, listPrivKey.get(i));
                    listProviderNamePersonal.put(n + i, "AMB");
                    content1[i][0] = getPrincipalName(cert.getSubjectDN());
                    content1[i][1] = getPrincipalName(cert.getIssuerDN());
                    Date dd = cert.getNotAfter();
                    String date = dd.toLocaleString();
                    content1[i][2] = date.toString();
                    content1[i][3] = listAlias.get(i);
                    content1[i][4] = "FToken";
                } // for 
                certPersonal = addToCertsTable(certPersonal, content1);
            }

            if (content1 != null) {
                ApiTableModel model1 = (ApiTableModel) tablePersonal.getModel();
                if (certPersonal.length == 0) {
                    try {
                        model1.setDataVector(certEmpty, certTableTitles);
                    } catch (Exception e) {
                        System.out.println(e.toString());
                    }
                } else {
                    try {
                        model1.setDataVector(certPersonal, certTableTitles);
                    } catch (Exception e) {
                        System.out.println(e.toString());
                    }
                }
            }

        } // if (slotList != null && slotList.length > 0)
    }

    //------------------------------------
    private void getCertsPKCS12() throws IOException {

        // Runs only when userlevel.pkcs12.enable is set. The file is usercerts.p12 inside a store
        // folder under a vendor folder. That folder is hidden in the home directory outside
        // Windows and sits under Application Data on Windows. Nothing happens if the file is
        // absent.
        if (!booleanParams[3]) {
            return;
        }

        X509Certificate cert;
        String home;
        int n;

        List<Integer> listCertHash = new ArrayList<Integer>();
        List<String> listAlias = new ArrayList<String>();
        List<X509Certificate> listCerts = new ArrayList<X509Certificate>();
        List<Boolean> listPriv = new ArrayList<Boolean>();
        List<String> listStoreName = new ArrayList<String>();
        List<PrivateKey> listPrivKey = new ArrayList<PrivateKey>();
        home = userHome + File.separator;
        String pathStorePKCS12;
        if (!isWindows) {
            pathStorePKCS12 = home + "." + "AMB" + File.separator + "store" + File.separator;
        } else {
            pathStorePKCS12 = home + "Application Data" + File.separator + "AMB" + File.separator + "store" + File.separator;
        }
        pathStorePKCS12 += "usercerts.p12";
        String storeName = "User-Level PKCS12";
        String password = listPw.get(storeName);
        try {
            File file = new File(pathStorePKCS12);
            if (!file.exists()) {
                return;
            }
            // A non-empty cached password is used, and an empty one skips the store. With no entry
            // at all the user is prompted; an empty answer is stored as "" so later refreshes do
            // not prompt again. A key present with a null value is treated like an empty password.
            if (password == null) {
                password = "";
                if (!listPw.containsKey(storeName)) {
                    loginDialog.setStoreName(storeName);
                    loginDialog.repaint();
                    loginDialog.setVisible(true);
                    String result = loginDialog.getPw();
                    if (result == null || result.equals("")) {
                        listPw.put(storeName, "");
                        return;
                    }
                    password = result;
                    listPw.put(storeName, password);
                }
            }

            if (password != null && !password.equals("")) {
                KeyStore keyStr = KeyStore.getInstance("PKCS12", "AMB"); // NOI18N
                FileInputStream fis = new FileInputStream(file);
                try {
                    // A wrong password makes load throw; the outer catch logs it. The store is
                    // then not added to activeStoreNames, since that happens only after a
                    // successful load.
                    keyStr.load(fis, password.toCharArray());
                } finally {
                    fis.close();
                }
                activeStoreNames.add(storeName);
                Enumeration enums = keyStr.aliases();
                String alias;
                PrivateKey privateKey;
                while (enums.hasMoreElements()) {
                    alias = (String) enums.nextElement();

                    cert = (X509Certificate) keyStr.getCertificate(alias);
                    try {
                        // Key retrieval uses the store password; a failure leaves a row with a
                        // certificate but no key, flagged false.
                        privateKey = (PrivateKey) keyStr.getKey(alias, password.toCharArray());
                    } catch (Exception e) {
                        privateKey = null;
                    }

                    if (cert != null) {
                        listAlias.add(alias);
                        listCertHash.add(cert.hashCode());
                        listCerts.add(cert);
                        listStoreName.add(storeName);
                        if (privateKey == null) {
                            listPriv.add(false);
                        } else {
                            listPriv.add(true);
                        }
                        listPrivKey.add(privateKey);
                    }
                } // end of while (enums.hasMoreElements())

                if (listAlias.size() > 0) {
                    String[][] content = new String[listCertHash.size()][5];
                    n = listCertHashPersonal.size();
                    for (int i = 0; i < listCertHash.size(); i++) {
                        cert = listCerts.get(i);
                        listCertHashPersonal.put(n + i, listCertHash.get(i));
                        listCertsPersonal.put(n + i, cert);
                        listPrivPersonal.put(n + i, listPriv.get(i));
                        listPrivKeyPersonal.put(n + i, listPrivKey.get(i));
                        listProviderNamePersonal.put(n + i, "AMB");
                        content[i][0] = getPrincipalName(cert.getSubjectDN());
                        content[i][1] = getPrincipalName(cert.getIssuerDN());
                        Date dd = cert.getNotAfter();
                        String date = dd.toLocaleString();
                        content[i][2] = date.toString();
                        content[i][3] = listAlias.get(i);
                        content[i][4] = listStoreName.get(i);
                    } // for 
                    certPersonal = addToCertsTable(certPersonal, content);
                }

                ApiTableModel model = (ApiTableModel) tablePersonal.getModel();
                if (certPersonal.length == 0) {
                    try {
                        model.setDataVector(certEmpty, certTableTitles);
                    } catch (Exception e) {
                        System.out.println(e.toString());
                    }
                } else {
                    try {
                        model.setDataVector(certPersonal, certTableTitles);
                    } catch (Exception e) {
                        System.out.println(e.toString());
                    }
                }

            }
        } catch (Exception e) {
            System.out.println("User-Level PKCS12: " + e.toString());
        }
    }
    //------------------------------------

    private void getCertsWindows() {
        // Reloads the Windows MY store on every refresh. Unlike the other sources it adds nothing
        // to activeStoreNames, so the store-name constructor rejects "Windows".
        try {
            keyStoryWindowsMY.load(null, null);
            Enumeration enu = keyStoryWindowsMY.aliases();
            List<Integer> listCertHash = new ArrayList<Integer>();
            List<X509Certificate> listCerts = new ArrayList<X509Certificate>();
            List<String> listAlias = new ArrayList<String>();
            List<Boolean> listPriv = new ArrayList<Boolean>();
            List<PrivateKey> listPrivKey = new ArrayList<PrivateKey>();
            String alias;
            X509Certificate cert;
            PrivateKey privateKey;
            boolean isKeyEntry;
            while (enu.hasMoreElements()) {
                alias = (String) enu.nextElement();
                cert = null;
                try {
                    cert = (X509Certificate) keyStoryWindowsMY.getCertificate(alias);
                } catch (Exception ex) {
                }
                if (cert != null) {
                    listCertHash.add(cert.hashCode());
                    listCerts.add(cert);
                    // Turns the alias chars back into bytes one-to-one through ISO-8859-1 and
                    // decodes those bytes as windows-1251. Each char below 256 thus becomes one
                    // windows-1251 character in the shown alias.
                    listAlias.add(new String(alias.getBytes("ISO-8859-1"), "windows-1251"));
                    // The key flag comes from isKeyEntry, so it can be true even when getKey below
                    // fails and a null key is stored.
                    isKeyEntry = keyStoryWindowsMY.isKeyEntry(alias);
                    listPriv.add(isKeyEntry);
                    try {
                        privateKey = (PrivateKey) keyStoryWindowsMY.getKey(alias, null);
                    } catch (Exception e) {
                        privateKey = null;
                    }
                    listPrivKey.add(privateKey);
                }
            }

            if (listAlias.size() > 0) {
                String[][] content = new String[listCertHash.size()][5];
                int n = listCertHashPersonal.size();
                for (int i = 0; i < listCertHash.size(); i++) {
                    cert = listCerts.get(i);
                    listCertHashPersonal.put(n + i, listCertHash.get(i));
                    listCertsPersonal.put(n + i, cert);
                    listPrivPersonal.put(n + i, listPriv.get(i));
                    listPrivKeyPersonal.put(n + i, listPrivKey.get(i));
                    listProviderNamePersonal.put(n + i, "AMB");
                    content[i][0] = getPrincipalName(cert.getSubjectDN());
                    content[i][1] = getPrincipalName(cert.getIssuerDN());
                    Date dd = cert.getNotAfter();
                    String date = dd.toLocaleString();
                    content[i][2] = date.toString();
                    content[i][3] = listAlias.get(i);
                    content[i][4] = "Windows";
                } // for 
                certPersonal = addToCertsTable(certPersonal, content);
            }

            ApiTableModel model = (ApiTableModel) tablePersonal.getModel();
            if (certPersonal.length == 0) {
                try {
                    model.setDataVector(certEmpty, certTableTitles);
                } catch (Exception e) {
                    System.out.println(e.toString());
                }
            } else {
                try {
                    model.setDataVector(certPersonal, certTableTitles);
                } catch (Exception e) {
                    System.out.println(e.toString());
                }
            }

        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }
    //-----------------------------------------------------------------

    private void getCertsSmartCards() {
        // Nothing to do when the refresh found no usable terminal.
        if (terminalsVector.size() == 0) {
            return;
        }

        boolean isPrivKey = false;
        X509Certificate cert;
        String enabled;
        String card = "";
        String path = "";
        int n;
        List<Integer> listCertHash = new ArrayList<Integer>();
        List<String> listAlias = new ArrayList<String>();
        List<X509Certificate> listCerts = new ArrayList<X509Certificate>();
        List<Boolean> listPriv = new ArrayList<Boolean>();
        List<String> listStoreName = new ArrayList<String>();
        List<PrivateKey> listPrivKey = new ArrayList<PrivateKey>();
        List<String> listProviderName = new ArrayList<String>();
        com.ixvolix.security.pcsc.PCSC pcsc = null;
        String terminal;
        // For each live terminal, looks up its configured row by exact name and skips the terminal
        // unless that row is enabled. A card row bound to this terminal is used when its own flag
        // is set. Otherwise, for a terminal of type "card", the first enabled card row with an
        // empty terminal field is tried. The store label is "<card name> (<terminal>)", for
        // example "MyCard (Reader1)", which getSelectedSCStore later splits again.
        for (int h = 0; h < terminalsVector.size(); h++) {
            terminal = terminalsVector.get(h);
            pcsc = null;
            String password = listPw.get(terminal);
            if (password == null) {
                password = "";
            }
            try {
                String type = "";
                boolean terminalEnabled = false;
                for (int i = 0; i < terminalParams.length; i++) {
                    if (terminalParams[i][1].equals(terminal)) {
                        type = terminalParams[i][2];
                        terminalEnabled = Boolean.valueOf(terminalParams[i][0]);
                        break;
                    }
                }
                if (!terminalEnabled) {
                    continue;
                }
                // ----------------------------------------
                boolean isEnabled = false;
                for (int i = 0; i < cardParams.length; i++) {
                    if (cardParams[i][2].equals(terminal)) {
                        card = cardParams[i][0] + " (" + terminal + ")";
                        path = cardParams[i][1];
                        enabled = cardParams[i][3]; // enabled = "true"
                        isEnabled = Boolean.valueOf(enabled);
                        break;
                    }
                }
                if (isEnabled) {
                    // The last argument is true when no password is cached for this terminal.
                    pcsc = com.ixvolix.security.pcsc.PCSC.getInstance(path, terminal, false, password.equals(""));
                } else if (type.equals("card")) {
                    for (int i = 0; i < cardParams.length; i++) {
                        if (cardParams[i][3].equals("true") && cardParams[i][2].equals("")) {
                            try {
                                card = cardParams[i][0] + " (" + terminal + ")";
                                path = cardParams[i][1];
                                pcsc = com.ixvolix.security.pcsc.PCSC.getInstance(path, terminal, false, password.equals(""));
                                break;
                            } catch (Exception e) {
                                pcsc = null;
                            }
                        }
                    }
                }
                // ----------------------------------------
                if (pcsc == null) {
                    // Skipping here also skips closeSession at the end of the loop, since no
                    // instance was obtained.
                    continue;
                }
            } catch (Exception e) {
            }
            try {
                if (pcsc != null) {
                    try {
                        // Loads with the cached password, which is empty when there is none. A
                        // failure closes the session and moves to the next terminal without
                        // registering the store label.
                        pcsc.load(password.toCharArray());
                    } catch (Exception e) {
                        System.out.println(e.toString());
                        pcsc.closeSession();
                        continue;
                    }
                    activeStoreNames.add(card);
                    Vector<String> aliases = pcsc.getAliases();
                    Vector<X509Certificate> certificates = pcsc.getCertificates();
                    Vector<PrivateKey> privateKeys = pcsc.getPrivateKeys();
                    String alias;
                    PrivateKey privateKey;
                    // The alias, certificate and key vectors are read by the same index. The
                    // card's friendly name is shown when it is non-empty, otherwise the alias.
                    // Each certificate's provider name is kept for initSignature.
                    for (int i = 0; i < aliases.size(); i++) {
                        alias = aliases.get(i);
                        cert = certificates.get(i);
                        privateKey = privateKeys.get(i);
                        if (cert != null) {
                            listCertHash.add(cert.hashCode());
                            listCerts.add(cert);
                            listProviderName.add(pcsc.getProviderName(cert));
                            String frName = pcsc.getFriendlyName(alias);
                            if (frName != null && !frName.equals("")) {
                                listAlias.add(frName);
                            } else {
                                listAlias.add(alias);
                            }
                            isPrivKey = privateKey != null;
                            listPriv.add(isPrivKey);
                            listPrivKey.add(privateKey);
                            listStoreName.add(card);
                        }
                    }
                }
            } catch (Exception e) {
                System.out.println(e.toString());
            }

            // The session is closed after reading; a failure here, including a null instance, is
            // ignored.
            try {
                pcsc.closeSession();
            } catch (Exception e) {
            }
        } // for (int h = 0; h < terminalsVector.size(); h++) {

        // Smart-card rows are the first source in every refresh, so with cleared maps their keys
        // start at 0.
        if (listAlias.size() > 0) {
            String[][] content = new String[listCertHash.size()][5];
            n = listCertHashPersonal.size();
            for (int i = 0; i < listCertHash.size(); i++) {
                cert = listCerts.get(i);
                listCertHashPersonal.put(n + i, listCertHash.get(i));
                listCertsPersonal.put(n + i, cert);
                listPrivPersonal.put(n + i, listPriv.get(i));
                listPrivKeyPersonal.put(n + i, listPrivKey.get(i));
                listProviderNamePersonal.put(n + i, listProviderName.get(i));
                content[i][0] = getPrincipalName(cert.getSubjectDN());
                content[i][1] = getPrincipalName(cert.getIssuerDN());
                Date dd = cert.getNotAfter();
                String date = dd.toLocaleString();
                content[i][2] = date.toString();
                content[i][3] = listAlias.get(i);
                content[i][4] = listStoreName.get(i);
            } // for 
            certPersonal = addToCertsTable(certPersonal, content);
        }

        ApiTableModel model = (ApiTableModel) tablePersonal.getModel();
        if (certPersonal.length == 0) {
            try {
                model.setDataVector(certEmpty, certTableTitles);
            } catch (Exception e) {
                System.out.println(e.toString());
            }
        } else {
            try {
                model.setDataVector(certPersonal, certTableTitles);
            } catch (Exception e) {
                System.out.println(e.toString());
            }
        }
    }

    /**
     * Finds a display name in a distinguished name. It parses the principal text into an ASN.1
     * Name and takes the first attribute of each RDN set. It returns the first common name, else
     * the first organization, else the first organizational unit. If parsing fails, a text search
     * is used instead, and when nothing is found the full principal string is returned.
     */
    private static String getPrincipalName(Principal principal) {
        String name = null;
        int i = 0;
        try {
            Name distName = new Name(principal.toString());

            Iterator iter = distName.getCollection().iterator();

            ASN1Sequence[] atterSequen = new ASN1Sequence[distName.getCollection().size()];

            while (iter.hasNext()) {
                ASN1Set set = (ASN1Set) iter.next();
                atterSequen[i++] = (ASN1Sequence) set.get(0);
            }

            for (i = 0; i < atterSequen.length; i++) {
                // The search stops at the first attribute of this type even when its value is
                // null, leaving name null for the next type to try.
                if (atterSequen[i].get(0).equals(Name.id_at_commonName)) {
                    Object obj = atterSequen[i].get(1);
                    if (obj != null) {
                        name = ((ASN1AbstractString) obj).getString();
                    }
                    break;
                }
            }

            if (name == null) {
                for (i = 0; i < atterSequen.length; i++) {
                    if (atterSequen[i].get(0).equals(Name.id_at_organizationName)) {
                        Object obj = atterSequen[i].get(1);
                        if (obj != null) {
                            name = ((ASN1AbstractString) obj).getString();
                        }
                        break;
                    }
                }
            }
            if (name == null) {
                for (i = 0; i < atterSequen.length; i++) {
                    if (atterSequen[i].get(0).equals(Name.id_at_organizationalUnitName)) {
                        Object obj = atterSequen[i].get(1);
                        if (obj != null) {
                            name = ((ASN1AbstractString) obj).getString();
                        }
                        break;
                    }
                }
            }

        } catch (Exception e) {
            // Text fallback: looks for "CN=", then "OU=", then "O=". An indexOf of -1 gives 2 for
            // the three-letter keys and 1 for "O=", which is why n < 2 means not found. For
            // "CN=\"Test, A\", O=Org" the quote is skipped and the value ends at the next quote,
            // giving "Test, A". For "OU=Dept,O=Org" it ends at the comma, giving "Dept".
            String str = principal.getName().trim();
            int n = -1;
            n = str.indexOf("CN=") + 3;
            if (n == 2) {
                n = str.indexOf("OU=") + 3;
            }
            if (n == 2) {
                n = str.indexOf("O=") + 2;
            }

            if (n >= 2) {
                String value;
                if (str.charAt(n) == '"') {
                    n++;
                }
                value = str.substring(n);
                n = value.indexOf('"');
                if (n > 0) {
                    name = value.substring(0, n);
                } else {
                    n = value.indexOf(',');
                    if (n != -1) {
                        name = value.substring(0, n);
                    } else {
                        name = value;
                    }
                }
            }
        }
        // Final fallback when no attribute gave a name.
        if (name == null) {
            name = principal.toString();
        }
        return name;
    }

    /**
     * Appends newCerts after certPers. When certPers is the blank placeholder the new rows replace
     * it, and when newCerts is null the old rows are kept. Otherwise a new array is built: 2 old
     * rows plus 3 new rows give 5 rows with the old ones first. The row arrays are shared, not
     * copied.
     */
    private String[][] addToCertsTable(String[][] certPers, String[][] newCerts) {
        String[][] result = new String[0][0];
        if (Arrays.equals(certPers, certEmpty)) {
            return newCerts;
        } else if (newCerts == null) {
            return certPers;
        }
        int nn = certPers.length;
        result = new String[nn + newCerts.length][5];
        System.arraycopy(certPers, 0, result, 0, nn);
        System.arraycopy(newCerts, 0, result, nn, newCerts.length);
        certPers = result;
        return certPers;
    }

    private void getSelectedCertificateAttribute() {
        // Copies the chosen row into the static selection fields; with no selection, row 0 is
        // selected first. Alias and store label are read from the view. The row index is converted
        // through the sorter before the maps are read, since they are keyed by model row. If the
        // row has no certificate, as with a placeholder row, the key, key flag and provider fields
        // keep their previous values.
        int row = tablePersonal.getSelectedRow();
        if (row == -1) {
            row = 0;
            tablePersonal.setRowSelectionInterval(0, 0);
        }

        frindlyName = (String) tablePersonal.getValueAt(row, 3);
        selectedStoreName = (String) tablePersonal.getValueAt(row, 4);
        int modelRow;
        try {
            modelRow = rowSorterPersonal.convertRowIndexToModel(row);
            certSelected = listCertsPersonal.get(modelRow);
            if (certSelected != null) {
                isPrivKey = listPrivPersonal.get(modelRow);
                selectedPrivKey = listPrivKeyPersonal.get(modelRow);
                selectedProviderName = listProviderNamePersonal.get(modelRow);
             }
        } catch (Exception e) {
            System.out.println("getSelectedCertificateAttribute: " + e.toString());
        }
    }

    /**
     * Opens the viewer for the current row, creating the viewer if it has been cleared. The flag
     * passed as third argument is true when the store label contains "Windows" or "JKS". The local
     * selectedStoreName shadows the static field of the same name.
     */
    @Action
    public void actionView() {
        getSelectedCertificateAttribute();
        if (certViewDialog == null) {
            certViewDialog = new CertViewDialog(null, true);
            certViewDialog.jButtonVerify.setVisible(false);
        }
        String selectedStoreName = getSelectedStoreName();
        if (selectedStoreName == null) {
            return;
        }
        boolean isWindows1 = false;
        if (selectedStoreName.indexOf("Windows") != -1 || selectedStoreName.indexOf("JKS") != -1) {
            isWindows1 = true;
        }
        try {
            certViewDialog.setCertificate(certSelected, isPrivKey, isWindows1);
            certViewDialog.setVisible(true);
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Confirms the current row and closes the dialog. For smart-card rows the password key is the
     * terminal name taken from the label; for other stores it is the label itself. When no
     * password is cached and the store is not "Windows", the user is prompted, and an empty answer
     * returns with the dialog still open. A given password is cached and all stores are read
     * again, so the chosen one loads with it. The same view row is then selected again before the
     * fields are refreshed.
     */
    @Action
    public void actionSelect() throws IOException {
        if (listPw == null) {
            return;
        }
        getSelectedCertificateAttribute();
        int selectedIndex = tablePersonal.getSelectedRow();

        String storeName = getSelectedStoreName();
        if (storeName == null) {
            return;
        }
        if (getSelectedSCStore() != null) {
            String[] param = getSelectedSCStore();
            storeName = param[0];
        }
        String password = listPw.get(storeName);
        if (password == null || password.equals("")) {
            if (!storeName.equals("Windows")) {
                loginDialog.setStoreName(getSelectedStoreName());
                loginDialog.repaint();
                loginDialog.setVisible(true);
                String result = loginDialog.getPw();
                if (result != null && !result.equals("")) {
                    listPw.put(storeName, result);
                } else {
                    return;
                }
                actionRefresh();
                tablePersonal.setRowSelectionInterval(selectedIndex, selectedIndex);
                getSelectedCertificateAttribute();
            }
        }
        closeWindow();
    }

    /**
     * When showing, rebuilds and starts the reader poller if it is not running, since a finished
     * Thread cannot be started again. Any failure, including a null readerApp, is ignored. For a
     * modal dialog super.setVisible(true) returns only after the dialog is hidden, so callers can
     * read the selection right after it.
     */
    @Override
    @Action
    public void setVisible(boolean v) {

        try {
            if (v && !readerApp.getWaitThread().isAlive()) {
                readerApp.startTread();
                readerApp.startCommunication();
            }
        } catch (Exception e) {
        }
        super.setVisible(v);
    }

    /**
     * Saves the bounds, stops the reader poller, hides the dialog and disposes it through
     * super.dispose, which does not clear the selection. Calling the overridden dispose here would
     * clear it and call back into this method. Because saving and stopping share one try, a failed
     * save also skips the stop.
     */
    @Action
    public void closeWindow() {

        try {
            saveState(this);
            Thread t = readerApp.getWaitThread();
            if (t.isAlive()) {
                t.stop();
            }
        } catch (Exception e) {
        }

        System.gc();
        setVisible(false);
        super.dispose();
    }

    /**
     * Also run by the Cancel button and by the window's close button, since DISPOSE_ON_CLOSE calls
     * dispose. It clears every selection field before closing, so callers then see no certificate
     * and no key.
     */
    @Override
    @Action
    public void dispose() {
        certSelected = null;
        selectedPrivKey = null;
        selectedProviderName = "";
        selectedStoreName = "";
        isPrivKey = false;
        frindlyName = "";
        closeWindow();
    }

    public String getSelectedProviderName() {

        return selectedProviderName;
    }

    public X509Certificate getSelectedCertificate() {
        return certSelected;
    }

    public boolean isSelectedPrivKey() {
        return isPrivKey;
    }
    /**
     * True for smart-card labels, which are the only labels built as "<card> (<terminal>)".
     */
    public boolean isPKCS11Store(){
        return getSelectedStoreName().indexOf("(")!=-1;
    }


    /**
     * Builds a Signature ready to sign with the selected key. For a smart-card row whose provider
     * name contains "PKCS11", a new card instance is opened with the password cached under the
     * terminal name. Its key store is loaded, and the key of the alias whose certificate equals
     * cert is used; null is returned when none matches. Otherwise the Signature comes from the
     * provider installed by the constructor and uses selectedPrivKey, whatever cert is passed. Any
     * exception, such as a missing cached password, is rethrown as an IOException carrying its
     * message.
     */
    public Signature initSignature(String sigAlgName, X509Certificate cert) throws IOException {
        Signature signature;
        PrivateKey privateKey = null;

        try {
            String providerName;
            providerName = selectedProviderName;
            if (isPKCS11Store() && providerName.indexOf("PKCS11") != -1) {
                String[] store = getSelectedSCStore();
                com.ixvolix.security.pcsc.PCSC sc = com.ixvolix.security.pcsc.PCSC.getInstance(store[1], store[0], true, false);
                sc.load(listPw.get(store[0]).toCharArray());
                KeyStore scStore = KeyStore.getInstance("PKCS11", sc.getProviderName(cert));  // NOI18N 
                char[] pw = null;
                pw = listPw.get(store[0]).toCharArray();
                scStore.load(null, pw);
                signature = Signature.getInstance(sigAlgName, sc.getProviderName(cert)); // NOI18N                
                Enumeration aliases = scStore.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = (String) aliases.nextElement();
                    X509Certificate certItem = (X509Certificate) scStore.getCertificate(alias);
                    if (cert.equals(certItem)) {
                        privateKey = (PrivateKey) scStore.getKey(alias, pw);
                        break;
                    }
                }
                if(privateKey==null){
                    return null;
                }

            } else {
                signature = Signature.getInstance(sigAlgName, "AMB"); // NOI18N
                privateKey = getSelectedPrivateKey();
            }
            signature.initSign(privateKey);

        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
        return signature;
    }

    public PrivateKey getSelectedPrivateKey() {
        return selectedPrivKey;
    }

    public String getSelectedFrindlyName() {
        return frindlyName;
    }

    public String getSelectedStoreName() {
        return selectedStoreName;
    }

    public String getSelectedFTokenStore() {
        return fileTokenName;
    }

    /**
     * Splits a smart-card label back into terminal name and library path. For "MyCard (Reader1)",
     * the text after "(" minus the last character gives "Reader1". "MyCard" then picks the first
     * cardParams row whose name contains it and takes its library path, or "" when no row matches.
     * Labels without "(" give null.
     */
    public String[] getSelectedSCStore() {
        if (selectedStoreName == null) {
            return null;
        }
        String[] result = new String[2];
        int n = selectedStoreName.indexOf("(");
        if (n == -1) {
            return null;
        }
        result[0] = selectedStoreName.substring(n + 1, selectedStoreName.length() - 1);
        result[1] = "";
        String card = selectedStoreName.substring(0, n).trim();
        for (int i = 0; i < cardParams.length; i++) {
            if (cardParams[i][0].indexOf(card) != -1) {
                result[1] = cardParams[i][1];
                break;
            }
        }
        return result;
    }

    /**
     * Returns the live shared vector, so later refreshes and the reader poller change what the
     * caller holds.
     */
    public Vector<String> getActiveStoreNames() {
        return activeStoreNames;
    }

    /**
     * Opens the dialog on a named store without showing it. On the first refresh in the JVM,
     * passwords are seeded so that nothing prompts. For "User-Level PKCS12" its password is cached
     * and "FToken" gets null, keeping the file token off. For other stores PKCS#12 gets "" and is
     * skipped, while "FToken" gets "" and is read without login. The store must then be among the
     * loaded labels, or InvalidParameterException is thrown. Its password replaces any cached one,
     * and a second refresh reads every store again; "FToken", for example, is read first without
     * login and then with the given password.
     */
    public CertSelect(String storeName, String password) throws IOException {
        this(new JFrame(), true);

        selectedStoreName = storeName;
        // When an earlier instance has already refreshed, the shared store list from that refresh
        // is checked directly and the seeding step is skipped.
        if (activeStoreNames == null) {
            if (storeName.equals("User-Level PKCS12")) {
                listPw.put("User-Level PKCS12", password);
                listPw.put("FToken", null);
            } else {
                listPw.put("User-Level PKCS12", "");
                listPw.put("FToken", "");
            }
            actionRefresh();
            if (activeStoreNames == null) {
                throw new InvalidParameterException("Active store is empty."); // NOI18N
            }
        }
        boolean exist = true;
        String cn;
        for (int i = 0; i < activeStoreNames.size(); i++) {
            cn = activeStoreNames.get(i);
            if (cn.equals(storeName))
            {
                selectedStoreName = storeName;
                exist = false;
                if (listPw.containsKey(storeName)) {
                    listPw.remove(storeName);
                }
                listPw.put(storeName, password);
                break;
            }
        }
        if (exist) {
            throw new  InvalidParameterException("Given store is not active."); // NOI18N
        }
        actionRefresh();
        tablePersonal.setRowSelectionInterval(0, 0);
        // Selects the first row as the default choice; the reader poller is started the same way
        // as in init.
        certSelected = listCertsPersonal.get(0);
        try {
            // Initial and start communication
            readerApp = new TerminalInteraction();
            readerApp.startCommunication();
        } catch (Exception e) {
        }
        initialized = true;
    }  //CertSelect(String storeName, String password) {

    /**
     * Copies the certificates into a new list in the map's iteration order, which a HashMap does
     * not tie to row order.
     */
    public List<X509Certificate> getListCerts() {
        List<X509Certificate> certsList = new ArrayList<X509Certificate>();
        if (listCertsPersonal != null && listCertsPersonal.size() > 0) {
            for (X509Certificate c : listCertsPersonal.values()) {
                certsList.add(c);
            }
        }
        return certsList;
    }

    /**
     * Watches the card readers on a background thread and records readers that hold a card. init
     * lists the readers and builds the thread, and startCommunication starts it. The thread
     * compares each reader's card presence with the previous pass.
     */
    public class TerminalInteraction {

        private List<CardTerminal> cardTerminalsList = null;
        private Thread waitThread = null;
        private Vector<ReaderState> stateReaders = new Vector<ReaderState>();
        private Vector<CardTerminal> activeTerminals = new Vector<CardTerminal>();
        private boolean isInitialized = false;

        public TerminalInteraction() throws Exception {
        }

        /**
         * Lists readers from the default PC/SC factory; any failure, such as no reader service
         * being available, is rethrown as CardException.
         */
        public void init() throws CardException {
            try {
                TerminalFactory factory = TerminalFactory.getDefault();
                cardTerminalsList = factory.terminals().list();
                init(cardTerminalsList);
            } catch (Exception e) {
                throw new CardException("TerminalInteraction init: " + e.toString());
            }
        }

        /**
         * Marks the object ready and builds the polling thread, which startCommunication then
         * starts.
         */
        public void init(List<CardTerminal> terminals) {
            cardTerminalsList = terminals;
            isInitialized = true;
            startTread();
        }

        public List<CardTerminal> getActiveTerminals() {
            return activeTerminals;
        }

        /**
         * Adds one ReaderState per reader and records readers holding a card at this moment, since
         * a new ReaderState reports such a reader as an insertion. The thread it builds is stored
         * but not started.
         */
        private void startTread() {
            for (int i = 0; i < getCardTerminalsList().size(); i++) {
                ReaderState readerState = new ReaderState(getCardTerminalsList().get(i));
                stateReaders.add(readerState);
                if (readerState.isInsertion()) {
                    activeTerminals.add(readerState.getCardTerminal());
                }
            }
            Runnable r4 = new Runnable() {

                // Every second each reader's state is updated. The first reader that lost or
                // gained a card ends the pass; readers after it are updated on the next pass,
                // where their change still shows. The loop has no exit condition: an interrupt
                // during sleep is logged and polling goes on.
                public void run() {
                    boolean state = false;
                    while (true) {
                        try {
                            Thread.sleep(1000);
                            ReaderState readerState;
                            CardTerminal terminal = null;
                            for (int i = 0; i < getCardTerminalsList().size(); i++) {
                                state = false;
                                readerState = stateReaders.get(i);
                                // updating the status
                                readerState.update();
                                // Get the CardTerminal object.
                                terminal = readerState.getCardTerminal();

                                // Reacting on state change events
                                if (readerState.isRemoval()) {
                                    Toolkit.getDefaultToolkit().beep();
                                    state = true;
                                    // Store labels of a configured terminal name contained in the
                                    // reader's name are dropped, along with any password stored
                                    // under that configured name.
                                    for (int j = 0; j < activeStoreNames.size(); j++) {
                                        String removedName = CertDialog.getConfiguredTerminalName(terminalParams, activeStoreNames.get(j), terminal.getName());
                                        if (removedName != null) {
                                            activeStoreNames.remove(j);
                                            if (listPw.containsKey(removedName)) {
                                                listPw.remove(removedName);
                                            }
                                        }
                                    }
                                } else if (readerState.isInsertion()) {
                                    activeTerminals.add(readerState.getCardTerminal());
                                    Toolkit.getDefaultToolkit().beep();
                                    state = true;
                                }
                                if (state) {
                                    break;
                                }
                            } // for 
                            if (state) {
                                final String changedName = terminal.getName();
                                try {
                                    // invokeAndWait blocks this thread until the user answers the
                                    // confirmation on the event thread, so no further change is
                                    // reported while the question is open. A yes answer reruns
                                    // actionRefresh on the event thread.
                                    java.awt.EventQueue.invokeAndWait(new Runnable() {

                                        public void run() {
                                            if (JOptionPane.showConfirmDialog(null, resources.getString("terminal.stateChanged") + ": " + changedName + "\n\n" + resources.getString("terminal.refreshData"), resources.getString("terminal.stateChanged"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {

                                                try {
                                                    actionRefresh();
                                                } catch (Exception e) {
                                                }
                                            }
                                        }
                                    });
                                } catch (java.lang.reflect.InvocationTargetException e) {
                                }
                            }
                        }
                        catch (InterruptedException e) {
                            System.out.println("StartTread waitForCardRemoval: " + e.toString());
                        }
                    }
                } // public void run() 
            };
            Thread t = new Thread(r4);
            t.setPriority(Thread.MIN_PRIORITY);
            setWaitThread(t);
        }

        public void setWaitThread(Thread w) {
            waitThread = w;
        }

        public Thread getWaitThread() {
            return waitThread;
        }

        private List<CardTerminal> getCardTerminalsList() {
            return cardTerminalsList;
        }

        /**
         * Lists readers on first use and starts the polling thread unless it is already running. A
         * thread that has finished cannot be started again, and the exception this throws is
         * swallowed; that is why setVisible builds a new thread first.
         */
        public void startCommunication() {
            try {
                if (!isInitialized) {
                    init();
                }
                if (!getWaitThread().isAlive()) {
                    getWaitThread().start();
                }
            } catch (Exception e) {
            }
        }

        /**
         * Tracks whether one reader holds a card, using two states: present or not present.
         */
        private class ReaderState {

            private CardTerminal terminal = null;
            private static final int SCARD_STATE_UNAWARE = 0x0000;
            private static final int SCARD_STATE_PRESENT = 0x0020;
            private int current;
            private int previous;

            int get() {
                return current;
            }

            /**
             * Shifts current to previous before reading presence, so insertion and removal compare
             * two consecutive polls. If the reader query fails, current keeps its old value and no
             * change is reported for that pass.
             */
            void update() {
                previous = current;
                try {
                    if (terminal.isCardPresent()) {
                        current = SCARD_STATE_PRESENT;
                    } else {
                        current = SCARD_STATE_UNAWARE;
                    }
                } catch (CardException ce) {
                }
            }

            boolean isInsertion() {
                return !isPresent(previous) && isPresent(current);
            }

            boolean isRemoval() {
                return isPresent(previous) && !isPresent(current);
            }

            boolean isChangeState() {
                return (current != previous);
            }

            boolean isPresent(int state) {
                return (state & SCARD_STATE_PRESENT) != 0;
            }

            CardTerminal getCardTerminal() {
                return terminal;
            }

            /**
             * previous starts as not present, so a reader that already holds a card reports an
             * insertion until its first update.
             */
            ReaderState(CardTerminal terminal) {
                this.terminal = terminal;
                previous = SCARD_STATE_UNAWARE;
                current = SCARD_STATE_UNAWARE;
                try {
                    if (terminal.isCardPresent()) {
                        current = SCARD_STATE_PRESENT;
                    }
                } catch (CardException ce) {
                }
            }
        } // end private class ReaderState  
    } // public class TerminalInteraction 
}
