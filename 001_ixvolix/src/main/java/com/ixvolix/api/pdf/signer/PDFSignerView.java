/*
 * Swing frame that opens a PDF, checks every embedded signature and its certificate chain, and
 * shows the results as a tree of signers and issuers beside four detail tabs. It can also add a
 * visible signature with archived CRLs and a timestamp. actionOpen verifies the signatures,
 * downloads CRLs with a ten-second limit per address, and fills the parallel lists isSignValid,
 * isRevValid, isCertValid and certChains. createSignTree then rebuilds the tree, and selecting a
 * node runs valueChanged, which fills the tabs from those lists by signature index. The
 * constructor reads or creates pdfsigner.cfg in a per-user folder; saveState, setProperties and
 * actionLanguage write settings and layout back.
 */
package com.ixvolix.api.pdf.signer;
import com.ixvolix.api.pdf.text.api.ApiSignaturePdf;
import com.ixvolix.api.pdf.text.pdf.PdfPKCS7;
import com.ixvolix.api.tools.cert.StoreConfigBox;
import com.ixvolix.pki.PKIUtils;
import com.ixvolix.pki.jcsr.csp.JCSRJNI;
import com.ixvolix.pki.jcsr.error.JcsrErrorMessage;
import com.ixvolix.security.provider.AMBProvider;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URI;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.event.TreeSelectionListener;
import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeSelectionModel;
import com.ixvolix.api.state.SplitPaneState;
import com.ixvolix.api.state.State;
import com.ixvolix.api.state.TabbedPaneState;
import com.ixvolix.api.state.WindowState;
import com.ixvolix.asn1.ASN1OctetString;
import com.ixvolix.asn1.ASN1SequenceOf;
import com.ixvolix.asn1.ASN1Tools;
import com.ixvolix.asn1.x509.extensions.DistributionPoint;
import java.io.FileInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRLEntry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import com.ixvolix.api.pdf.Executable;
import com.ixvolix.api.pdf.text.Rectangle;
import com.ixvolix.asn1.cms.RevocationInfoArchival;
import com.ixvolix.asn1.x509.X509Utils;
import com.ixvolix.security.crypto.crl.CRLRequestor;
import java.awt.Desktop;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AccessControlException;
import java.security.SignatureException;
import javax.swing.tree.DefaultTreeModel;
import com.ixvolix.security.crypto.tsp.TimeStampToken;
import java.util.Calendar;
import java.util.Collection;
import javax.swing.event.TreeSelectionEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.awt.Graphics;
import javax.swing.JDialog;
import javax.swing.SwingWorker;

// Archivo especifico del aplicativo
/**
 * The application's main frame.
 *
 * Frame that shows the verification result for one signature at a time. The tree root's direct
 * children are signatures, and deeper nodes follow that signature's chain. The per-signature lists
 * are indexed by the child's position under the root.
 *
 * PDF signer window: opens certificates and CRLs in the system viewer and looks up
 * the status of the selected signer certificate against its base and delta CRLs.
 */
public final class PDFSignerView extends javax.swing.JFrame implements TreeSelectionListener {

    private static final long serialVersionUID = 8213210125105156987L;
    /**
     * getDirectory builds the settings folder under this path; when the property is unset,
     * getDirectory returns null and the constructor's config step fails inside its catch.
     */
    private final static String userHome = java.lang.System.getProperty("user.home"); // Directorio de HOME del usuario.
    /**
     * This is upper-cased so that the "WINDOWS" check below is case-insensitive.
     * os.name is read once, when the class loads, and upper-cased for the store menu check. For
     * example "Windows 10" becomes "WINDOWS 10" and hides that item, while "Linux" stays visible.
     * Upper-cased once so the indexOf("WINDOWS") test in actionConfigStore ignores case.
     */
    private final static String osid = java.lang.System.getProperty("os.name").toUpperCase();
    /**
     * Points at pdfsigner.cfg inside the getDirectory folder once the constructor reaches that
     * step; before then it is null. getProperties reads it, and the static setProperties both
     * reloads and rewrites it, so every save goes through this one shared file.
     */
    private static File configFile = null;
    /**
     * Position under the tree root of the signature whose node, or a node below it, is selected;
     * -1 when the root or nothing is selected. clearAll resets it, valueChanged sets it, and
     * actionViewRevision, actionUserCertView and actionGetCRL index pkcs7s with it. Being static,
     * it is shared by every frame in the JVM.
     */
    private static int selectedSignIndex = -1;
    /**
     * Current locale for every frame: taken from the constructor argument, else from the config
     * file's language key, else from the frame. setProperties saves its language code, and
     * actionLanguage replaces it with the user's choice.
     */
    private static Locale locale = null;
    /**
     * fileChoiser opens in this folder and moves it to the folder of each chosen file;
     * getProperties loads it from the currentdirectory key and setProperties writes it back,
     * storing an empty value when it is null.
     */
    private static File currentDirectory = null; // Ultima linea de dialogos.
    /**
     * CSP DLL.
     */
    protected static JCSRJNI dll = null;
    /**
     * Global properties.
     */
    protected static Properties properties;
    /**
     * JCSR error log.
     */
    protected static JcsrErrorMessage jcsrError = null;
    /**
     * Index of the selected signing certificate.
     */
    protected static int certSignIndex;
    /**
     * Timestamp server address chosen by the constructor: tsa.1 when tsa.default is 1, otherwise
     * tsa.0. setProperties compares it with tsa.0 to decide which slot to mark as default, so it
     * must hold the address last chosen.
     */
    protected static String tspUrl = "";
    /**
     * Cached settings folder; getDirectory computes it only while it is null and returns the
     * cached value afterwards.
     */
    private File directory = null;
    /**
     * Document-wide result of pdfapi.isChangedRevision() from the last actionOpen. When true, a
     * document whose signatures all verify still gets the bad document icon and the
     * changed-document text, both in actionOpen and in clearAll.
     */
    private boolean isChanged = false;
    /**
     * One chain per element of pkcs7s, in the same order, with an empty array where verification
     * produced no chain, so indices stay aligned. createSignTree makes one root child from each
     * entry.
     */
    private Vector<Certificate[]> certChains;
    /**
     * One validity flag per signature. Any false entry makes the overall verdict bad.
     * isSignValid, isRevValid, isCertValid and subjectCNs run parallel to pkcs7s. Every signature
     * index read from one must exist in all of them.
     */
    private Vector<Boolean> isSignValid;
    /**
     * Holds pdfapi.isChangedRevision for each signature, so true marks a changed revision and
     * createSignTree and valueChanged treat true as the bad case. An exception during
     * re-verification stores true; a null PdfPKCS7 stores false.
     */
    private Vector<Boolean> isRevValid;
    /**
     * One array of status codes per signature, one code per chain position in chain order: 0 ok, 1
     * the certificate's signature fails, 2 revoked, 3 not yet valid, 4 expired, 5 revocation could
     * not be checked, 6 top of chain not self-issued. A signature without a chain gets the single
     * code -1.
     */
    private Vector<Integer[]> isCertValid;
    /**
     * Signer common name per signature, appended by createSignTree once per chain in tree order;
     * valueChanged shows the entry for the selected signature in the summary tab.
     */
    private Vector<String> subjectCNs;
    /**
     * Certificates of the selected signature's timestamp token; valueChanged clears it on each
     * selection and fills it only when the token verifies. actionViewTimestampCert opens its first
     * element.
     */
    private java.security.cert.Certificate[] timestampCertChain;
    private transient java.util.ResourceBundle resource = null;
    private transient java.util.ResourceBundle api_resource = null;
    /**
     * Parser for the document opened last, replaced on every actionOpen; valueChanged,
     * actionViewRevision and the JavaScript check query it for the same document that filled
     * pkcs7s.
     */
    private transient ApiSignaturePdf pdfapi = null;
    /**
     * Verified signatures of the open document, with null where verification threw. It is built
     * from a HashMap's values, so its order is the map's iteration order rather than the order of
     * getSignatureNames, and the parallel vectors follow this array's order.
     */
    private transient PdfPKCS7[] pkcs7s = null;
    /**
     * An empty string or null means no file. At the end of initComponents either value leads to
     * clearAll instead of opening a file. Assign a name before initComponents to have that file
     * opened while the frame is built.
     * Path to input file name.
     */
    private String inputFileName = "";
    /**
     * Signature field count from the last actionOpen; clearAll treats 0 as an unsigned document
     * and otherwise prints this count.
     */
    private int signNumbers = 0;
    /**
     * Overall verdict text shown in jLabelVerify and the summary areas; actionOpen builds it after
     * verifying, and clearAll rebuilds it from isSignValid and isChanged.
     */
    private String commonVerifyResult = "";
    /**
     * Localized label of the tree root, read in initComponents before the first tree is built, so
     * a language change renames the root.
     */
    private String rootName = null;
    /**
     * Tree root; createSignTree replaces it on each rebuild, and valueChanged compares user
     * objects with equals against it to find which signature a node belongs to.
     */
    private javax.swing.tree.DefaultMutableTreeNode root = null;
    /**
     * Created once by the first createSignTree call; later rebuilds hand the new root to it with
     * setRoot instead of creating another model.
     */
    private javax.swing.tree.DefaultTreeModel treeModel = null;
    /**
     * Filled lazily by makeIcons with four entries keyed iconTree, iconTreeOK, iconTreeBad and
     * iconTreeWarning, the same strings createSignTree stores in each SignedByRow.
     */
    private transient Hashtable<String, Icon> treeIcons = null;
    // Icons
    private transient Icon iconWarning;
    private transient Icon iconInfo;
    private transient Icon iconCheck;
    private transient Icon iconDoc;
    private transient Icon iconDocOK;
    private transient Icon iconDocBad;
    private transient Icon iconDocWarning;
    private transient Icon iconCert;
    private transient Icon iconCertOK;
    private transient Icon iconCertBad;
    private transient Icon iconCertWarning;
    private transient Icon iconTSTokenOK;
    private transient Icon iconTSTokenBad;
    private transient Icon iconTSTokenWarning;
    private transient Icon iconCrlOK;
    private transient Icon iconCrlBad;
    private transient Icon iconCrlWarning;
    /**
     * Installed on the tree by createSignTree after every rebuild.
     */
    private PDFTreeCellRenderer renderer;
    /**
     * Path of the extracted revision file with each space written as %20, set by
     * actionViewRevision.
     */
    private String browserURI;
    /**
     * Certificate in the selected signature's chain whose CN ends the selected node's label; null
     * after clearAll or when no chain entry matches. The certificate tab's view button and
     * actionGetCRL read it.
     */
    private X509Certificate selectedCert = null;
    /**
     * Base CRL embedded in the selected signature and issued by selectedCert's issuer, found by
     * valueChanged; signDeltaCRL below is its delta counterpart, told apart by the
     * deltaCRLIndicator extension.
     */
    private transient X509CRL signCRL = null;
    private transient X509CRL signDeltaCRL = null;
    /**
     * Last base CRL downloaded: actionOpen overwrites it while checking each certificate, and
     * actionGetCRL sets it for the selected certificate; the current-CRL view button opens it.
     */
    private transient X509CRL currCRL = null;
    private transient X509CRL currDeltaCRL = null;
    /**
     * Set true by the constructor only when a config file was found and read.
     */
    protected boolean defaultCondition;
    private LanguageDialog languageDialog = null;
    private javax.swing.JDialog securityDialog;
    /**
     * Created by actionConfigStore on first use off Windows and kept, so the box is only shown
     * once per frame.
     */
    private StoreConfigBox storeConfigBox;
    /**
     * Set this before initComponents. It is checked only while the components are built, to decide
     * whether the configuration menu, Sign and the file button start enabled.
     * Signing is only possible when this is true.
     */
    private boolean isDesktop = false;
    /**
     * Resource map for fonts, colors and icons; initComponents fetches it again, so a rebuild
     * always uses the current one.
     */
    private transient ResourceMap resourceMap = null;
    /**
     * First proxy the system selector reported in the constructor; TaskCRL opens every CRL
     * download through it when it is non-null.
     */
    private transient Proxy proxy = null;
    /**
     * Static and created only once, so a rebuild through initComponents reuses the same bar
     * instead of making a new one.
     */
    private static javax.swing.JProgressBar progressBar = null;
    /**
     * Static, but initComponents replaces it with a new tree on each call and registers this frame
     * as its selection listener.
     */
    private static javax.swing.JTree jTree1 = null;
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButtonSign;
    private javax.swing.JButton jButtonTabSummaryViewCert;
    private javax.swing.JButton jButtonVerifyOnCRL;
    private javax.swing.JButton jButtonView;
    private javax.swing.JButton jButtonViewBaseCurrCRL;
    private javax.swing.JButton jButtonViewBaseDeltaCRL;
    private javax.swing.JButton jButtonViewBaseSignCRL;
    private javax.swing.JButton jButtonViewCertTimestamp;
    private javax.swing.JButton jButtonViewDeltaCurrCRL;
    private javax.swing.JButton jButtonViewRevision;
    private javax.swing.JButton jButtonViewSelectedCert;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel11;
    private javax.swing.JLabel jLabel12;
    private javax.swing.JLabel jLabel13;
    private javax.swing.JLabel jLabel14;
    private javax.swing.JLabel jLabel15;
    private javax.swing.JLabel jLabel16;
    private javax.swing.JLabel jLabel17;
    private javax.swing.JLabel jLabel18;
    private javax.swing.JLabel jLabel19;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel20;
    private javax.swing.JLabel jLabel21;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabel9;
    private javax.swing.JLabel jLabelCRL;
    private javax.swing.JLabel jLabelCertOK;
    private javax.swing.JLabel jLabelCurrCRL;
    private javax.swing.JLabel jLabelDocOK;
    private javax.swing.JLabel jLabelDocRevIsOK;
    private javax.swing.JLabel jLabelJavaScript;
    private javax.swing.JLabel jLabelLocalTimeWarning;
    private javax.swing.JLabel jLabelSelectedCert;
    private javax.swing.JLabel jLabelSignCRL;
    private javax.swing.JLabel jLabelSignOK;
    private javax.swing.JLabel jLabelTabDateTimeLocalTime;
    private javax.swing.JLabel jLabelTabDateTimeTimestamp;
    private javax.swing.JLabel jLabelTimeStamp;
    private javax.swing.JLabel jLabelVerify;
    private javax.swing.JLabel jLabelViewRevision;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JPanel jPanel6;
    private javax.swing.JPanel jPanelCert;
    private javax.swing.JPanel jPanelDateTime;
    private javax.swing.JPanel jPanelDocument;
    private javax.swing.JPanel jPanelSummary;
    private javax.swing.JPanel jPanelSummaryValid;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane10;
    private javax.swing.JScrollPane jScrollPane11;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JScrollPane jScrollPane4;
    private javax.swing.JScrollPane jScrollPane5;
    private javax.swing.JScrollPane jScrollPane6;
    private javax.swing.JScrollPane jScrollPane7;
    private javax.swing.JScrollPane jScrollPane8;
    private javax.swing.JScrollPane jScrollPane9;
    private javax.swing.JScrollPane jScrollPaneTree;
    private javax.swing.JSplitPane jSplitPane1;
    private javax.swing.JTabbedPane jTabbedPane1;
    private javax.swing.JTextArea jTextArea1;
    private javax.swing.JTextArea jTextArea2;
    private javax.swing.JTextArea jTextAreaCRL;
    private javax.swing.JTextArea jTextAreaCertOK;
    private javax.swing.JTextArea jTextAreaCurrCRL;
    private javax.swing.JTextArea jTextAreaDocOK;
    private javax.swing.JTextArea jTextAreaJavaScript;
    private javax.swing.JTextArea jTextAreaSelectedCert;
    private javax.swing.JTextArea jTextAreaSignCRL;
    private javax.swing.JTextArea jTextAreaSignOK;
    private javax.swing.JTextArea jTextAreaTabDateTimeTimestamp;
    private javax.swing.JTextArea jTextAreaTimeStamp;
    private javax.swing.JTextField jTextFieldCNSelectedCert;
    private javax.swing.JTextField jTextFieldCurrCRLIssuer;
    private javax.swing.JTextField jTextFieldDocCurrVersion;
    private javax.swing.JTextField jTextFieldDocTotalVersion;
    private javax.swing.JTextField jTextFieldHashAlg;
    private javax.swing.JTextField jTextFieldLocation;
    private javax.swing.JTextField jTextFieldReason;
    private javax.swing.JTextField jTextFieldSignAlg;
    private javax.swing.JTextField jTextFieldSignCRLIssuer;
    private javax.swing.JTextField jTextFieldSignTime;
    private javax.swing.JTextField jTextFieldSubjectCN;
    private javax.swing.JTextField jTextFieldTabDateTimeValue;
    private javax.swing.JTextField jTextFieldTsaCN;
    private javax.swing.JTextField jTextInputFile;
    private javax.swing.JTextField jTextSignNumbers;
    private javax.swing.JMenuItem lcensejMenuItem;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JMenuBar menuBar;
    private javax.swing.JMenuItem openMenuItem;
    private javax.swing.JMenuItem printMenuItem;
    private javax.swing.JMenuItem saveAsMenuItem;
    private javax.swing.JLabel statusAnimationLabel;
    private javax.swing.JLabel statusMessageLabel;
    private javax.swing.JPanel statusPanel;
    private javax.swing.JMenuItem secureMenuItem;
    private javax.swing.JMenu configMenu;
    private javax.swing.JMenuItem storeMenuItem;
    private javax.swing.JMenuItem langMenuItem;
    private PDFSignerAboutBox aboutBox;
    private LicenseViewBox licenseBox;
    private javax.swing.JButton jButtonViewJavaScript;
    /**
     * Task.done closes it, so it has to be assigned before a Task finishes.
     */
    private javax.swing.ProgressMonitor progressDialog = null; // closed by Task.done()
    // Coordenadas de los rectángulos, una fila por firma
    private static final int[][] arrayRestangles = {{30, 10, 155, 45}, {160, 10, 285, 45}, {290, 10, 415, 45},
            {420, 10, 545, 45}};
    /**
     * Equals the number of rows in arrayRestangles.
     */
    private static final int MAX_SIGNATURES = 4;

    /**
     * A null name leaves the stored one unchanged, and an empty string is stored but opens
     * nothing. A non-empty name is shown in the file field and opened without the chooser. It
     * shares the frame's lock with actionOpen, so two opens never fill the shared vectors at once.
     */
    public synchronized void setFilename(String filename) {
        if (filename != null) {
            this.inputFileName = filename;
        }
        if ((filename != null) && !(filename).equals("")) {
            jTextInputFile.setText(filename);
            actionOpen(false);
        }
    }

    /**
     * this(lang) builds the whole frame first, so the file field exists before the name is shown;
     * a non-empty name is then opened and verified at once without the chooser.
     */
    public PDFSignerView(String fileName, Locale lang) {
        this(lang);
        if (fileName != null) {
            this.inputFileName = fileName;
        }
        if ((fileName != null) && !(fileName).equals("")) {
            jTextInputFile.setText(fileName);
            actionOpen(false);
        }
    }

    /**
     * PDFSignerView crea el objeto Java con los diálogos ResourceBundle, ResourManager y ApiResources,
     * LicenseBox, SecurityDialog.
     * La función getDirectory() obtiene el directorio principal del aplicativo en el cual se lee el archivo de configuración
     * (“pdfsigner.cfg”). El archivo de configuración (“pdfsigner.cfg”) contiene información
     * del certificado a utilizar, idioma y la dirección TSP
     * @param lang Locale
     */
    public PDFSignerView(Locale lang) {
        // ***************** SETEAR PROXY **********************
        System.setProperty("java.net.useSystemProxies", "true");
        // Together with useSystemProxies, this makes later URL connections follow the operating
        // system's proxy settings.
        System.setProperty("http.proxySet", "true");
        // Asks the default selector which proxy it would use for a fixed http address and keeps
        // the first entry; with no proxy configured the selector normally gives the direct entry.
        // Any failure leaves proxy null, so CRL downloads connect without it.
        java.net.ProxySelector proxysel = java.net.ProxySelector.getDefault();
        // True once the config file records license acceptance; while false, the license box is
        // shown and must be approved.
        boolean isInit = false;
        try {
            java.util.List list = proxysel.select(new URI("http://google.com.ua"));
            if ((list != null) && (list.size() > 0)) {
                this.proxy = (Proxy) list.get(0);
            }
        } catch (Exception ex) {
            System.out.println(ex.toString()); //! debug
        }
        // *************** fin del SETEAR PROXY ********************************************
        try {
            // An explicit locale takes priority: the language key in the config file is only
            // applied further down when lang is null.
            if (lang != null) {
                locale = lang;
                setLocale(lang);
            } else {
                locale = getLocale();
            }
            // The AMB provider is added at the first, most preferred position only if not already
            // registered, so a second frame does not add it again. api_resource is still null at
            // this point, which is why the error text is loaded here from the default-locale
            // bundle.
            if (Security.getProvider("AMB") == null) {
                try {
                    Security.insertProviderAt(new AMBProvider(), 1);
                } catch (Exception ex) {
                    api_resource = java.util.ResourceBundle.getBundle("com/ixvolix/api/resources/ApiResources");
                    // The outer catch at the end of the constructor only prints this, so the frame
                    // is left without any components.
                    throw new RuntimeException(api_resource.getString("error.noAmbProv") + ": " + ex.getMessage());
                }
            }
            // Loaded early because getDirectory needs Application.id and Application.vendorId; it
            // is reloaded below once the config's language is known.
            resource = java.util.ResourceBundle.getBundle("com/ixvolix/api/pdf/signer/resources/PDFSigner", locale);
            String selSubjectDN = null;
            String selSubjectKeyIdentifier = null;
            // Created hidden so its approval flag can be set from the config file before any
            // decision to show it.
            licenseBox = new LicenseViewBox(this, true);
            licenseBox.setLocationRelativeTo(null);
            licenseBox.setVisible(false);
            try {
                // Creates the settings folder when missing. If getDirectory returns null, this
                // throws and the catch below prints it, skipping all config and license handling.
                directory = getDirectory();
                if (!directory.isDirectory()) {
                    directory.mkdirs();
                }
                configFile = new File(directory, "pdfsigner.cfg");
                if (configFile.exists()) {
                    String line;
                    BufferedReader in = new BufferedReader(new FileReader(configFile));
                    // Stops at the first line containing license.accept=true; the rest of the file
                    // is not read here.
                    while (in.ready()) {
                        line = (String) in.readLine();
                        if (line.indexOf("license.accept=true") != -1) { // TODO Por qué no de una vez acudir el objeto licenceBox y no otro boolean máa
                            isInit = true;
                            break;
                        }
                    }
                    in.close();
                    // Fin de Revisión de Licencias
                    licenseBox.setApproved(isInit);
                }
                // Without a recorded acceptance the license box is shown and the constructor holds
                // until it closes.
                if (isInit == false) { // Se cargan las vistas de aceptacion de licencias
                    showLicenseBox();
                    // Loops without pausing until the license box is no longer visible.
                    while (licenseBox.isVisible() == true) {
                        ;
                    } // Espera a que la ventana se cierre
                    // TODO Mirar esta condicion para el aspecto de Análisis de Licencias
                    if (licenseBox.isApproved() && (!configFile.exists())) {
                        // Runs only when the user approved and no config exists yet: the bundled
                        // template is copied line by line into pdfsigner.cfg, with the license
                        // lines rewritten on the way.
                        InputStream is = PDFSigner.class.getResourceAsStream("resources/c.properties");
                        configFile.createNewFile();
                        BufferedReader in = new BufferedReader(new InputStreamReader(is)); // Lectura de la plantilla de configuración
                        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(configFile))); // Escritura del archivo de configuración
                        String line1 = "";
                        String hostName = "";
                        String ipAddr = "";
                        String dnsName = "";
                        // A failed local host lookup leaves the host, address and DNS names empty
                        // instead of stopping the copy.
                        try { // Obtiene la ip, el dnsName y el hostname del ordenador.
                            InetAddress addres = InetAddress.getLocalHost();
                            hostName = addres.getHostName();
                            ipAddr = addres.getHostAddress();
                            dnsName = addres.getCanonicalHostName();
                        } catch (Exception ex) {
                        }
                        while (in.ready()) {
                            line1 = (String) in.readLine();
                            // Each template line is matched by substring and the first match wins,
                            // so a line containing license.accept= is replaced whole by
                            // license.accept=true. The date line receives Date.toString() of the
                            // moment of approval; other lines are copied unchanged.
                            if (line1.indexOf("license.accept=") != -1) { // Revisión para setear la licencia a Verdadera.
                                line1 = "license.accept=true";
                            } else if (line1.indexOf("license.user=") != -1) {
                                line1 = "license.user=" + System.getProperty("user.name");
                            } else if (line1.indexOf("license.ip=") != -1) {
                                line1 = "license.ip=" + ipAddr;
                            } else if (line1.indexOf("license.hostname=") != -1) {
                                line1 = "license.hostname=" + hostName;
                            } else if (line1.indexOf("license.dns=") != -1) {
                                line1 = "license.dns=" + dnsName;
                            } else if (line1.indexOf("license.datefrom=") != -1) {
                                line1 = "license.datefrom=" + new Date();
                            }
                            out.write(line1 + "\n");
                        }
                        in.close();
                        out.close();
                    }
                }

                // Reached with approval false when the user declined; the exception is caught by
                // the catch below, which prints it, so the remaining config steps are skipped
                // while the frame is still built.
                if (licenseBox.isApproved() == false) {
                    throw new RuntimeException("The license agreement were not agreed!");
                }

                // Default signing certificate index; the loop after SecurityDialog is created may
                // replace it with the saved certificate's position.
                certSignIndex = 0;

                /*
                 * Caso de usuario ya configurado
                 */
                configFile = new File(directory, "pdfsigner.cfg");

                // Rereads the file, which may have just been created from the template, to apply
                // the saved signer, timestamp server and language.
                if (configFile.exists()) {
                    // getProperties also restores currentDirectory from the currentdirectory key.
                    properties = getProperties(); // TODO revisar porque se vuelve a llamar a properties si ya existe Revisar la funcion getProperties.
                    selSubjectDN = properties.getProperty("cert.sign.SubjectDN");
                    selSubjectKeyIdentifier = properties.getProperty("cert.sign.SubjectKeyIdentifier");
                    String defaultTSA = properties.getProperty("tsa.default");

                    // tsa.default equal to 1 selects tsa.1; any other value, or none, selects
                    // tsa.0.
                    if (defaultTSA != null && defaultTSA.equals("1")) {
                        tspUrl = properties.getProperty("tsa.1");
                    } else {
                        tspUrl = properties.getProperty("tsa.0");
                    }

                    String lang1 = properties.getProperty("language");
                    // Cambiar el idioma en base al archivo de propiedades (solo si esta no tiene un idioma definido)
                    if ((lang1 != null) && (lang == null)) {
                        // Only a language code is stored, so uk and ru get a country added and
                        // other codes become language-only locales; language=ru gives ru_RU.
                        locale = new java.util.Locale(lang1);
                        if (lang1.equalsIgnoreCase("uk")) {
                            locale = new java.util.Locale(lang1, "UA");
                        }
                        if (lang1.equalsIgnoreCase("ru")) {
                            locale = new java.util.Locale(lang1, "RU");
                        }
                    }

                    // Also makes the locale the JVM default, which dialogs and the DateFormat in
                    // getLocaleDate pick up later.
                    setLocale(locale);
                    Locale.setDefault(locale);
                    defaultCondition = true;
                }
            } catch (Exception ex) { //! debug
                System.out.println(ex.toString());
            }
            // Falls back to the frame's locale when neither the argument nor the config set one.
            if (locale == null) {
                locale = getLocale();
            }
            // Loaded with the final locale, so every label built by initComponents matches the
            // chosen language.
            resource = java.util.ResourceBundle.getBundle("com/ixvolix/api/pdf/signer/resources/PDFSigner", locale);
            api_resource = java.util.ResourceBundle.getBundle("com/ixvolix/api/resources/ApiResources", locale);
            resourceMap = Application.getInstance().getContext().getResourceMap(PDFSignerView.class);
            /* Cargar todos los iconos */
            treeIcons = makeIcons();
            renderer = new PDFTreeCellRenderer();
            /* Defined tree's node icons */
            iconDoc = new ImageIcon(PDFSignerView.class.getResource("resources/document.png"));
            iconDocOK = new ImageIcon(PDFSignerView.class.getResource("resources/document_ok.png"));
            iconDocBad = new ImageIcon(PDFSignerView.class.getResource("resources/document_error.png"));
            iconDocWarning = new ImageIcon(PDFSignerView.class.getResource("resources/document_warning.png"));
            iconCert = new ImageIcon(PDFSignerView.class.getResource("resources/certificate.png"));
            iconCertOK = new ImageIcon(PDFSignerView.class.getResource("resources/certificate_ok.png"));
            iconCertBad = new ImageIcon(PDFSignerView.class.getResource("resources/certificate_error.png"));
            iconCertWarning = new ImageIcon(PDFSignerView.class.getResource("resources/certificate_warning.png"));
            iconInfo = new ImageIcon(PDFSignerView.class.getResource("resources/about.png"));
            iconWarning = new ImageIcon(PDFSignerView.class.getResource("resources/warning.png"));
            iconCheck = new ImageIcon(PDFSignerView.class.getResource("resources/check.png"));

            iconTSTokenOK = new ImageIcon(PDFSignerView.class.getResource("resources/clock_ok.png"));
            iconTSTokenBad = new ImageIcon(PDFSignerView.class.getResource("resources/clock_error.png"));
            iconTSTokenWarning = new ImageIcon(PDFSignerView.class.getResource("resources/clock_warning.png"));

            iconCrlOK = new ImageIcon(PDFSignerView.class.getResource("resources/crl_ok.png"));
            iconCrlBad = new ImageIcon(PDFSignerView.class.getResource("resources/crl_error.png"));
            iconCrlWarning = new ImageIcon(PDFSignerView.class.getResource("resources/crl_warning.png"));

            // Lets the platform choose where the frame first appears; restoreState may override
            // the position.
            setLocationByPlatform(true);
            // initComponents reads resource, api_resource, resourceMap, the icons and the
            // renderer, so it has to run after all of them are set.
            initComponents();
            pack();

            // Runs after pack so the saved bounds, divider and tab replace the packed defaults.
            restoreState();

            repaint();

            // The native CSP library is only loaded on Windows; any Throwable, such as a missing
            // native library, is printed and leaves dll null. actionSign passes dll to
            // ApiSignaturePdf.
            if (osid.indexOf("WINDOWS") != -1) {
                try {
                    dll = new JCSRJNI();
                } catch (Throwable e) {
                    System.out.println("JCSRJNI: " + e.toString());
                }
            }

            // Error texts in the current locale, used for the confirmation title in actionSign.
            jcsrError = new JcsrErrorMessage(locale);
            securityDialog = new SecurityDialog(this, true); // Se le pasa el objeto principal (esté) y el modal porque se queda trabajando en esa ventana.

            // Finds the saved signing certificate among SecurityDialog's static lists by subject
            // DN and then subject key identifier; the first match sets certSignIndex, otherwise it
            // stays 0. With no config, selSubjectDN is null and String.equals never matches it.
            for (int i = 0; i < SecurityDialog.listCertSignature.size(); i++) {
                if (SecurityDialog.certSignNames[i].equals(selSubjectDN)) {
                    String certSKI = PKIUtils.getSubjectKeyIdentifier(SecurityDialog.listCertSignature.get(i));
                    if (certSKI.equals(selSubjectKeyIdentifier)) {
                        certSignIndex = i;
                        break;
                    }
                }
            }

            // The status area starts idle, with the progress bar hidden.
            statusAnimationLabel.setIcon(resourceMap.getIcon("StatusBar.idleIcon"));
            progressBar.setVisible(false);
        } catch (Exception ex) {
            // Any failure above, including the provider error, is printed and the constructor
            // returns with whatever was built so far.
            ex.printStackTrace();
        }

    }

    @Action
    public void showAboutBox() {
        // The about box is created on first use and reused on later calls.
        if (aboutBox == null) {
            aboutBox = new PDFSignerAboutBox(this, true);
            aboutBox.setLocationRelativeTo(this);
        }
        aboutBox.setVisible(true);
    }



    /**
     * Initialize all GUI
     *
     */
    @SuppressWarnings({"unchecked", "rawtypes", "serial"})
    private void initComponents() {

        // Set FileChooser translation
        try {
            /* JComponent Translations labels*/
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            // Set optionPane translation
            UIDefaults def = UIManager.getDefaults();

            // Localized texts for JOptionPane, ProgressMonitor and JFileChooser go into the global
            // UIDefaults, so every dialog in the JVM uses them. A missing bundle key throws, and
            // the empty catch then skips the remaining puts, leaving look-and-feel defaults.
            def.put("OptionPane.cancelButtonText", api_resource.getString("button.cancel"));
            def.put("OptionPane.okButtonText", api_resource.getString("button.ok"));
            def.put("OptionPane.yesButtonText", api_resource.getString("button.yes"));
            def.put("OptionPane.noButtonText", api_resource.getString("button.no"));
            // Set ProgressBar translations
            def.put("ProgressMonitor.progressText", api_resource.getString("ProgressMonitor.progressText"));

            // Set FileChooser translations
            def.put("FileChooser.acceptAllFileFilterText", api_resource.getString("FileChooser.acceptAllFileFilterText"));
            def.put("FileChooser.cancelButtonToolTipText", api_resource.getString("FileChooser.cancelButtonToolTipText"));
            def.put("FileChooser.directoryDescriptionText",
                    api_resource.getString("FileChooser.directoryDescriptionText"));
            def.put("FileChooser.directoryOpenButtonText",
                    api_resource.getString("FileChooser.directoryOpenButtonText"));
            def.put("FileChooser.directoryOpenButtonToolTipText",
                    api_resource.getString("FileChooser.directoryOpenButtonToolTipText"));
            // The open button, its dialog title and the directory-open button all use the
            // FileChooser.directoryOpenButtonText key.
            def.put("FileChooser.openButtonText",
                    api_resource.getString("FileChooser.directoryOpenButtonText"));
            def.put("FileChooser.openButtonToolTipText",
                    api_resource.getString("FileChooser.openButtonToolTipText"));
            def.put("FileChooser.openDialogTitleText",
                    api_resource.getString("FileChooser.directoryOpenButtonText"));
            def.put("FileChooser.other.newFolder",
                    api_resource.getString("FileChooser.other.newFolder"));
            def.put("FileChooser.saveButtonText",
                    api_resource.getString("button.save"));
            def.put("FileChooser.saveButtonToolTipText",
                    api_resource.getString("button.save_t"));
            def.put("FileChooser.saveDialogTitleText",
                    api_resource.getString("button.save"));
            def.put("FileChooser.win32.newFolder", api_resource.getString("FileChooser.other.newFolder"));
            // Set InternalFrame translations
            def.put("InternalFrame.closeButtonToolTip", api_resource.getString("button.close"));

            def.put("FileChooser.cancelButtonText", api_resource.getString("button.cancel"));
            def.put("FileChooser.cancelButtonToolTipText",
                    api_resource.getString("FileChooser.cancelButtonToolTipText"));
            def.put("FileChooser.fileNameLabelText",
                    api_resource.getString("FileChooser.fileNameLabelText"));
            def.put("FileChooser.lookInLabelText",
                    api_resource.getString("FileChooser.lookInLabelText"));
            def.put("FileChooser.newFolderToolTipText", 
                    api_resource.getString("FileChooser.newFolderToolTipText"));
            def.put("FileChooser.homeFolderAccessibleName",
                    api_resource.getString("FileChooser.homeFolderAccessibleName"));
            def.put("FileChooser.filesOfTypeLabelText",
                    api_resource.getString("FileChooser.filesOfTypeLabelText"));
            def.put("FileChooser.upFolderAccessibleName", 
                    api_resource.getString("FileChooser.upFolderAccessibleName"));
            def.put("FileChooser.upFolderToolTipText", 
                    api_resource.getString("FileChooser.upFolderToolTipText"));
            def.put("FileChooser.viewMenuButtonAccessibleName",
                    api_resource.getString("FileChooser.viewMenuButtonAccessibleName"));
            def.put("FileChooser.viewMenuButtonToolTipText",
                    api_resource.getString("FileChooser.viewMenuButtonToolTipText"));
            def.put("FileChooser.viewMenuLabelText", 
                    api_resource.getString("FileChooser.viewMenuLabelText"));

            //============= END Set FileChooser translations=======
        } catch (Exception e) {}

        // Every component is created anew on each call, which is what lets actionLanguage rebuild
        // the window; listeners below are attached to the fresh objects and do not pile up.
        storeMenuItem = new JMenuItem();
        mainPanel = new JPanel();
        jLabel1 = new JLabel();
        jTextInputFile = new JTextField();
        jButton1 = new JButton();
        jLabel2 = new JLabel();
        jTextSignNumbers = new JTextField();
        jPanel1 = new JPanel();
        jLabel3 = new JLabel();
        jButtonView = new JButton();
        jButtonSign = new JButton();
        jPanel2 = new JPanel();
        jSplitPane1 = new JSplitPane();
        jScrollPaneTree = new JScrollPane();
        jTabbedPane1 = new JTabbedPane();
        jPanelSummary = new JPanel();
        jLabel4 = new JLabel();
        jTextFieldSubjectCN = new JTextField();
        jLabel5 = new JLabel();
        jTextFieldReason = new JTextField();
        jLabel6 = new JLabel();
        jTextFieldLocation = new JTextField();
        jLabel7 = new JLabel();
        jTextFieldSignTime = new JTextField();
        jLabel8 = new JLabel();
        jPanelSummaryValid = new JPanel();
        jLabelSignOK = new JLabel();
        jLabelCertOK = new JLabel();
        jLabelLocalTimeWarning = new JLabel();
        jLabelTimeStamp = new JLabel();
        jScrollPane6 = new JScrollPane();
        jTextAreaCertOK = new JTextArea();
        jScrollPane7 = new JScrollPane();
        jTextAreaSignOK = new JTextArea();
        jScrollPane8 = new JScrollPane();
        jTextAreaTimeStamp = new JTextArea();
        jLabelJavaScript = new JLabel();
        jScrollPane11 = new JScrollPane();
        jTextAreaJavaScript = new JTextArea();
        jButtonTabSummaryViewCert = new JButton();
        jPanelDocument = new JPanel();
        jLabel9 = new JLabel();
        jLabelDocOK = new JLabel();
        jLabel10 = new JLabel();
        jTextFieldHashAlg = new JTextField();
        jPanel3 = new JPanel();
        jLabel11 = new JLabel();
        jTextFieldDocCurrVersion = new JTextField();
        jLabel12 = new JLabel();
        jTextFieldDocTotalVersion = new JTextField();
        jButtonViewRevision = new JButton();
        jLabelDocRevIsOK = new JLabel();
        jLabelViewRevision = new JLabel();
        jTextArea1 = new JTextArea();
        jLabelCRL = new JLabel();
        jScrollPane2 = new JScrollPane();
        jTextAreaCRL = new JTextArea();
        jLabel13 = new JLabel();
        jTextFieldSignAlg = new JTextField();
        jScrollPane9 = new JScrollPane();
        jTextAreaDocOK = new JTextArea();
        jPanelDateTime = new JPanel();
        jLabel14 = new JLabel();
        jLabel15 = new JLabel();
        jTextFieldTabDateTimeValue = new JTextField();
        jLabelTabDateTimeLocalTime = new JLabel();
        jLabelTabDateTimeTimestamp = new JLabel();
        jPanel4 = new JPanel();
        jScrollPane1 = new JScrollPane();
        jTextArea2 = new JTextArea();
        jLabel16 = new JLabel();
        jTextFieldTsaCN = new JTextField();
        jButtonViewCertTimestamp = new JButton();
        jScrollPane10 = new JScrollPane();
        jTextAreaTabDateTimeTimestamp = new JTextArea();
        jPanelCert = new JPanel();
        jLabel17 = new JLabel();
        jPanel5 = new JPanel();
        jLabelSignCRL = new JLabel();
        jScrollPane3 = new JScrollPane();
        jTextAreaSignCRL = new JTextArea();
        jLabel19 = new JLabel();
        jTextFieldSignCRLIssuer = new JTextField();
        jButtonViewBaseSignCRL = new JButton();
        jButtonViewBaseDeltaCRL = new JButton();
        jPanel6 = new JPanel();
        jLabelCurrCRL = new JLabel();
        jLabel20 = new JLabel();
        jTextFieldCurrCRLIssuer = new JTextField();
        jButtonViewBaseCurrCRL = new JButton();
        jScrollPane5 = new JScrollPane();
        jTextAreaCurrCRL = new JTextArea();
        jLabel21 = new JLabel();
        jButtonVerifyOnCRL = new JButton();
        jButtonViewDeltaCurrCRL = new JButton();
        jLabel18 = new JLabel();
        jTextFieldCNSelectedCert = new JTextField();
        jButtonViewSelectedCert = new JButton();
        jLabelSelectedCert = new JLabel();
        jScrollPane4 = new JScrollPane();
        jTextAreaSelectedCert = new JTextArea();
        jLabelVerify = new JLabel();
        menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu();
        openMenuItem = new JMenuItem();
        saveAsMenuItem = new JMenuItem();
        printMenuItem = new JMenuItem();
        JMenuItem exitMenuItem = new JMenuItem();
        JMenu helpMenu = new JMenu();
        lcensejMenuItem = new JMenuItem();
        JMenuItem aboutMenuItem = new JMenuItem();
        statusPanel = new JPanel();
        JSeparator statusPanelSeparator = new JSeparator();
        statusMessageLabel = new JLabel();
        statusAnimationLabel = new JLabel();
        // The static bar is created only the first time; later builds reuse it.
        if (progressBar == null){
            progressBar = new JProgressBar();
        }
        jButtonViewJavaScript = new JButton();
        configMenu = new JMenu();
        secureMenuItem = new JMenuItem();
        langMenuItem = new JMenuItem();

        // Closing the window runs the overridden dispose, which saves state and exits in desktop
        // mode.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setMinimumSize(new Dimension(850, 650));

        // Read before the tree is built, since the root node's label comes from it.
        rootName = resource.getString("signatures");
        resourceMap = Application.getInstance().getContext().getResourceMap(PDFSignerView.class);

        jLabel1.setFont(resourceMap.getFont("jLabel1.font")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N
        jLabel1.setText(api_resource.getString("button.file"));

        setTitle(resource.getString("Application.name"));

        // Shows whatever name was set before the build; actionLanguage relies on this to keep the
        // open file visible.
        jTextInputFile.setText(inputFileName);
        jTextInputFile.setName("jTextInputFile");

        // The file button always opens the chooser, unlike the automatic open at the end of this
        // method.
        jButton1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                actionOpen();
            }
        });
        jButton1.setText(api_resource.getString("button.file"));

        jLabel2.setText(resource.getString("signNumbers"));
        jLabel2.setName("jLabel2"); // NOI18N

        // Read-only field showing signNumbers; actionOpen updates it after counting signature
        // fields.
        jTextSignNumbers.setColumns(3);
        jTextSignNumbers.setEditable(false);
        jTextSignNumbers.setFont(resourceMap.getFont("jTextSignNumbers.font"));
        jTextSignNumbers.setHorizontalAlignment(JTextField.CENTER);
        jTextSignNumbers.setText("" + signNumbers);
        jTextSignNumbers.setName("jTextSignNumbers");

        jPanel1.setBorder(BorderFactory.createEtchedBorder());
        jPanel1.setName("jPanel1"); // NOI18N

        jLabel3.setFont(resourceMap.getFont("jLabel3.font"));
        jLabel3.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel3.setText(resource.getString("selectedFile"));
        jLabel3.setName("jLabel3");

        jButtonView.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                actionView();
            }
        });
        jButtonView.setText(resource.getString("view"));
        jButtonView.setName("jButtonView");

        jButtonSign.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                actionSign();
            }
        });
        jButtonSign.setText(resource.getString("sign"));
        jButtonSign.setName("jButtonSign");

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jButtonView)
                        .addGap(10, 10, 10)
                        .addComponent(jButtonSign))
                    .addComponent(jLabel3, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 188, Short.MAX_VALUE))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(jLabel3)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jButtonSign)
                    .addComponent(jButtonView))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jPanel2.setBorder(BorderFactory.createEtchedBorder());
        jPanel2.setName("jPanel2"); // NOI18N

        // Default divider position; restoreState may replace it with the saved one.
        jSplitPane1.setDividerLocation(250);
        jSplitPane1.setLastDividerLocation(250);
        jSplitPane1.setName("jSplitPane1"); // NOI18N

        jScrollPaneTree.setAutoscrolls(true);
        jScrollPaneTree.setMinimumSize(new Dimension(100, 200));
        jScrollPaneTree.setName("jScrollPaneTree");
        jScrollPaneTree.setPreferredSize(new Dimension(100, 322));

        // A new tree on every call. Single selection makes getLastSelectedPathComponent, read in
        // valueChanged, the only selected node.
        jTree1 = new JTree();
        jTree1.setName("jTree1");
        jTree1.addTreeSelectionListener(this);
        jTree1.getSelectionModel().setSelectionMode
                (TreeSelectionModel.SINGLE_TREE_SELECTION);

        // Update tree signatures.
        root = new DefaultMutableTreeNode(new SignedByRow(rootName, "iconTree"));
        // Installs a tree holding only the root, together with the model, icons and renderer;
        // selecting its row 0 notifies valueChanged, which clears the freshly built fields.
        createSignTree(null);

        jScrollPaneTree.setViewportView(jTree1);

        jSplitPane1.setLeftComponent(jScrollPaneTree);

        jTabbedPane1.setName("jTabbedPane1"); // NOI18N

        jPanelSummary.setName("jPanelSummary");

        jLabel4.setIcon(resourceMap.getIcon("jLabel4.icon"));
        jLabel4.setText(resource.getString("sign.X509SubjectDN"));
        jLabel4.setName("jLabel4");

        jTextFieldSubjectCN.setEditable(false);
        jTextFieldSubjectCN.setFont(resourceMap.getFont("jTextFieldSubjectCN.font"));
        jTextFieldSubjectCN.setText("");
        jTextFieldSubjectCN.setToolTipText(resource.getString("tab.summary.CN_t"));
        jTextFieldSubjectCN.setBorder(BorderFactory.createEtchedBorder());
        jTextFieldSubjectCN.setName("jTextFieldSubjectCN");

        jLabel5.setText(resource.getString("reason"));
        jLabel5.setName("jLabel5");

        jTextFieldReason.setEditable(false);
        jTextFieldReason.setText("");
        jTextFieldReason.setToolTipText(resource.getString("reason_t"));
        jTextFieldReason.setBorder(BorderFactory.createEtchedBorder());
        jTextFieldReason.setName("jTextFieldReason");

        jLabel6.setText(resource.getString("location"));
        jLabel6.setName("jLabel6");

        jTextFieldLocation.setEditable(false);
        jTextFieldLocation.setText("");
        jTextFieldLocation.setToolTipText(resource.getString("location_t"));
        jTextFieldLocation.setBorder(BorderFactory.createEtchedBorder());
        jTextFieldLocation.setName("jTextFieldLocation");

        jLabel7.setText(resource.getString("sign.time"));
        jLabel7.setName("jLabel7");

        jTextFieldSignTime.setEditable(false);
        jTextFieldSignTime.setText("");
        jTextFieldSignTime.setToolTipText(resource.getString("tab.summary.signTime_t"));
        jTextFieldSignTime.setBorder(BorderFactory.createEtchedBorder());
        jTextFieldSignTime.setName("jTextFieldSignTime");

        jLabel8.setFont(resourceMap.getFont("jLabel8.font"));
        jLabel8.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel8.setIcon(resourceMap.getIcon("jLabel8.icon"));
        jLabel8.setText(resource.getString("tab.summary_t"));
        jLabel8.setMinimumSize(new Dimension(0, 24));
        jLabel8.setName("jLabel8");

        jPanelSummaryValid.setBorder(BorderFactory.createTitledBorder(resource.getString("tab.summary.valid")));
        jPanelSummaryValid.setName("jPanelSummaryValid");

        jLabelSignOK.setIcon(resourceMap.getIcon("jLabelSignOK.icon"));
        jLabelSignOK.setText("");
        // Unbounded maximum sizes let these status labels stretch with the panel.
        jLabelSignOK.setMaximumSize(new Dimension(2147483647, 2147483647));
        jLabelSignOK.setMinimumSize(new Dimension(4, 24));
        jLabelSignOK.setName("jLabelSignOK");

        jLabelCertOK.setIcon(resourceMap.getIcon("jLabelCertOK.icon"));
        jLabelCertOK.setText("");
        jLabelCertOK.setMaximumSize(new Dimension(2147483647, 2147483647));
        jLabelCertOK.setMinimumSize(new Dimension(4, 24));
        jLabelCertOK.setName("jLabelCertOK");

        jLabelLocalTimeWarning.setIcon(resourceMap.getIcon("jLabelLocalTimeWarning.icon"));
        jLabelLocalTimeWarning.setText(resource.getString("sign.localTime"));
        jLabelLocalTimeWarning.setMaximumSize(new Dimension(2147483647, 2147483647));
        jLabelLocalTimeWarning.setMinimumSize(new Dimension(4, 24));
        jLabelLocalTimeWarning.setName("jLabelLocalTimeWarning");
        jLabelLocalTimeWarning.setPreferredSize(new Dimension(24, 24));

        jLabelTimeStamp.setIcon(resourceMap.getIcon("jLabelTimeStamp.icon"));
        jLabelTimeStamp.setText("");
        jLabelTimeStamp.setMaximumSize(new Dimension(2147483647, 2147483647));
        jLabelTimeStamp.setMinimumSize(new Dimension(4, 24));
        jLabelTimeStamp.setName("jLabelTimeStamp");
        jLabelTimeStamp.setPreferredSize(new Dimension(4, 24));

        // Text areas inside scroll panes with both scroll bars turned off behave like wrapping
        // labels.
        jScrollPane6.setBorder(null);
        jScrollPane6.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane6.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        jScrollPane6.setName("jScrollPane6");

        jTextAreaCertOK.setBackground(resourceMap.getColor("jTextAreaCertOK.background"));
        jTextAreaCertOK.setColumns(20);
        jTextAreaCertOK.setEditable(false);
        jTextAreaCertOK.setFont(resourceMap.getFont("jTextAreaCertOK.font"));
        jTextAreaCertOK.setLineWrap(true);
        jTextAreaCertOK.setRows(2);
        jTextAreaCertOK.setWrapStyleWord(true);
        jTextAreaCertOK.setName("jTextAreaCertOK");
        jScrollPane6.setViewportView(jTextAreaCertOK);

        jScrollPane7.setBorder(null);
        jScrollPane7.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane7.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        jScrollPane7.setName("jScrollPane7");

        jTextAreaSignOK.setBackground(resourceMap.getColor("jTextAreaSignOK.background"));
        jTextAreaSignOK.setColumns(20);
        jTextAreaSignOK.setEditable(false);
        jTextAreaSignOK.setFont(resourceMap.getFont("jTextAreaSignOK.font"));
        jTextAreaSignOK.setLineWrap(true);
        jTextAreaSignOK.setRows(2);
        jTextAreaSignOK.setWrapStyleWord(true);
        jTextAreaSignOK.setName("jTextAreaSignOK");
        jScrollPane7.setViewportView(jTextAreaSignOK);

        jScrollPane8.setBorder(null);
        jScrollPane8.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane8.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        jScrollPane8.setName("jScrollPane8");

        jTextAreaTimeStamp.setBackground(resourceMap.getColor("jTextAreaTimeStamp.background"));
        jTextAreaTimeStamp.setColumns(20);
        jTextAreaTimeStamp.setEditable(false);
        jTextAreaTimeStamp.setFont(resourceMap.getFont("jTextAreaTimeStamp.font"));
        jTextAreaTimeStamp.setLineWrap(true);
        jTextAreaTimeStamp.setRows(2);
        jTextAreaTimeStamp.setWrapStyleWord(true);
        jTextAreaTimeStamp.setName("jTextAreaTimeStamp");
        jScrollPane8.setViewportView(jTextAreaTimeStamp);

        jLabelJavaScript.setIcon(resourceMap.getIcon("jLabelJavaScript.icon"));
        jLabelJavaScript.setText("");
        jLabelJavaScript.setName("jLabelJavaScript");

        jScrollPane11.setBorder(null);
        jScrollPane11.setName("jScrollPane11");

        jTextAreaJavaScript.setBackground(resourceMap.getColor("jTextAreaJavaScript.background"));
        jTextAreaJavaScript.setColumns(20);
        jTextAreaJavaScript.setEditable(false);
        jTextAreaJavaScript.setFont(resourceMap.getFont("jTextAreaJavaScript.font"));
        jTextAreaJavaScript.setLineWrap(true);
        jTextAreaJavaScript.setRows(5);
        jTextAreaJavaScript.setWrapStyleWord(true);
        jTextAreaJavaScript.setName("jTextAreaJavaScript");
        jScrollPane11.setViewportView(jTextAreaJavaScript);

        GroupLayout jPanelSummaryValidLayout = new GroupLayout(jPanelSummaryValid);
        jPanelSummaryValid.setLayout(jPanelSummaryValidLayout);
        jPanelSummaryValidLayout.setHorizontalGroup(
            jPanelSummaryValidLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanelSummaryValidLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelSummaryValidLayout.createParallelGroup(Alignment.LEADING)
                    .addGroup(jPanelSummaryValidLayout.createSequentialGroup()
                        .addComponent(jLabelSignOK, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(jScrollPane7, GroupLayout.DEFAULT_SIZE, 524, Short.MAX_VALUE))
                    .addGroup(Alignment.TRAILING, jPanelSummaryValidLayout.createSequentialGroup()
                        .addComponent(jLabelCertOK, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(jScrollPane6, GroupLayout.DEFAULT_SIZE, 524, Short.MAX_VALUE))
                    .addComponent(jLabelLocalTimeWarning, GroupLayout.DEFAULT_SIZE, 552, Short.MAX_VALUE)
                    .addGroup(jPanelSummaryValidLayout.createSequentialGroup()
                        .addComponent(jLabelTimeStamp, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(jScrollPane8, GroupLayout.DEFAULT_SIZE, 523, Short.MAX_VALUE))
                    .addGroup(jPanelSummaryValidLayout.createSequentialGroup()
                        .addComponent(jLabelJavaScript)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(jScrollPane11, GroupLayout.DEFAULT_SIZE, 524, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jPanelSummaryValidLayout.setVerticalGroup(
            jPanelSummaryValidLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanelSummaryValidLayout.createSequentialGroup()
                .addGroup(jPanelSummaryValidLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jLabelSignOK, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jScrollPane7, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(jPanelSummaryValidLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jLabelCertOK, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jScrollPane6, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(jLabelLocalTimeWarning, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(jPanelSummaryValidLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jLabelTimeStamp, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jScrollPane8, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(jPanelSummaryValidLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jLabelJavaScript)
                    .addComponent(jScrollPane11, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jButtonTabSummaryViewCert.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                actionUserCertView();
            }
        });
        jButtonTabSummaryViewCert.setText(resource.getString("viewCert"));
        jButtonTabSummaryViewCert.setName("jButtonTabSummaryViewCert"); // NOI18N

        GroupLayout jPanelSummaryLayout = new GroupLayout(jPanelSummary);
        jPanelSummary.setLayout(jPanelSummaryLayout);
        jPanelSummaryLayout.setHorizontalGroup(
            jPanelSummaryLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, jPanelSummaryLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelSummaryLayout.createParallelGroup(Alignment.TRAILING)
                    .addComponent(jPanelSummaryValid, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabel8, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 588, Short.MAX_VALUE)
                    .addGroup(Alignment.LEADING, jPanelSummaryLayout.createSequentialGroup()
                        .addComponent(jLabel4)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(jTextFieldSubjectCN, GroupLayout.DEFAULT_SIZE, 338, Short.MAX_VALUE)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(jButtonTabSummaryViewCert)
                        .addGap(12, 12, 12))
                    .addGroup(Alignment.LEADING, jPanelSummaryLayout.createSequentialGroup()
                        .addComponent(jLabel7)
                        .addGap(10, 10, 10)
                        .addComponent(jTextFieldSignTime, GroupLayout.DEFAULT_SIZE, 519, Short.MAX_VALUE))
                    .addGroup(Alignment.LEADING, jPanelSummaryLayout.createSequentialGroup()
                        .addComponent(jLabel6)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(jTextFieldLocation, GroupLayout.PREFERRED_SIZE, 217, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(jLabel5)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(jTextFieldReason, GroupLayout.DEFAULT_SIZE, 245, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jPanelSummaryLayout.setVerticalGroup(
            jPanelSummaryLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanelSummaryLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel8, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(19, 19, 19)
                .addGroup(jPanelSummaryLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabel4)
                    .addComponent(jTextFieldSubjectCN, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonTabSummaryViewCert))
                .addGap(11, 11, 11)
                .addGroup(jPanelSummaryLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jTextFieldLocation, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel6)
                    .addComponent(jTextFieldReason, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel5))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(jPanelSummaryLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jTextFieldSignTime, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel7))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(jPanelSummaryValid, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(21, Short.MAX_VALUE))
        );

        // Tabs are added in this order, so the index saved by TabbedPaneState means summary 0,
        // document 1, date and time 2, certificates 3.
        jTabbedPane1.addTab(resource.getString("tab.summary"), jPanelSummary); // NOI18N

        jPanelDocument.setName("jPanelDocument");

        jLabel9.setFont(resourceMap.getFont("jLabel9.font"));
        jLabel9.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel9.setIcon(resourceMap.getIcon("jLabel9.icon"));
        jLabel9.setText(resource.getString("tab.document_t")); // NOI18N
        jLabel9.setMinimumSize(new Dimension(0, 17));
        jLabel9.setName("jLabel9");

        jLabelDocOK.setIcon(resourceMap.getIcon("jLabelDocOK.icon"));
        jLabelDocOK.setText("");
        jLabelDocOK.setMinimumSize(new Dimension(0, 24));
        jLabelDocOK.setName("jLabelDocOK");

        jLabel10.setText(resource.getString("doc.hash"));
        jLabel10.setName("jLabel10");

        jTextFieldHashAlg.setBackground(resourceMap.getColor("jTextFieldHashAlg.background"));
        jTextFieldHashAlg.setEditable(false);
        jTextFieldHashAlg.setText("");
        jTextFieldHashAlg.setName("jTextFieldHashAlg");

        jPanel3.setBorder(BorderFactory.createTitledBorder(resource.getString("doc.control")));
        jPanel3.setName("jPanel3");

        jLabel11.setText(resource.getString("doc.version"));
        jLabel11.setName("jLabel11");

        jTextFieldDocCurrVersion.setBackground(resourceMap.getColor("jTextFieldDocCurrVersion.background"));
        jTextFieldDocCurrVersion.setEditable(false);
        jTextFieldDocCurrVersion.setText("");
        jTextFieldDocCurrVersion.setName("jTextFieldDocCurrVersion");

        jLabel12.setText(resource.getString("with"));
        jLabel12.setName("jLabel12");

        jTextFieldDocTotalVersion.setBackground(resourceMap.getColor("jTextFieldDocTotalVersion.background"));
        jTextFieldDocTotalVersion.setEditable(false);
        jTextFieldDocTotalVersion.setText("");
        jTextFieldDocTotalVersion.setName("jTextFieldDocTotalVersion");

        // Opens the revision that ends at the selected signature; valueChanged enables it once a
        // signature is selected.
        jButtonViewRevision.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                actionViewRevision();
            }
        });
        jButtonViewRevision.setText(resource.getString("doc.viewRevision"));
        jButtonViewRevision.setToolTipText(resource.getString("doc.viewRevision_t"));
        jButtonViewRevision.setName("jButtonViewRevision");

        jLabelDocRevIsOK.setIcon(resourceMap.getIcon("jLabelDocRevIsOK.icon"));
        jLabelDocRevIsOK.setText(resource.getString("doc.revIsOK"));
        jLabelDocRevIsOK.setMinimumSize(new Dimension(0, 24));
        jLabelDocRevIsOK.setName("jLabelDocRevIsOK");

        jLabelViewRevision.setIcon(resourceMap.getIcon("jLabelViewRevision.icon"));
        jLabelViewRevision.setText("");
        jLabelViewRevision.setName("jLabelViewRevision");

        jTextArea1.setBackground(resourceMap.getColor("jTextArea1.background"));
        jTextArea1.setEditable(false);
        jTextArea1.setFont(resourceMap.getFont("jTextArea1.font"));
        jTextArea1.setLineWrap(true);
        jTextArea1.setRows(3);
        jTextArea1.setText(resource.getString("doc.viewRevText1"));
        jTextArea1.setWrapStyleWord(true);
        jTextArea1.setBorder(null);
        jTextArea1.setMinimumSize(new Dimension(10, 14));
        jTextArea1.setName("jTextArea1");
        jTextArea1.setSelectionColor(resourceMap.getColor("jTextArea1.selectionColor")); // NOI18N

        jLabelCRL.setIcon(resourceMap.getIcon("jLabelCRL.icon"));
        jLabelCRL.setText("");
        jLabelCRL.setName("jLabelCRL");

        jScrollPane2.setBorder(null);
        jScrollPane2.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane2.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        jScrollPane2.setName("jScrollPane2");

        jTextAreaCRL.setBackground(resourceMap.getColor("jTextAreaCRL.background"));
        jTextAreaCRL.setColumns(20);
        jTextAreaCRL.setEditable(false);
        jTextAreaCRL.setFont(resourceMap.getFont("jTextAreaCRL.font"));
        jTextAreaCRL.setLineWrap(true);
        jTextAreaCRL.setRows(2);
        // Default text shown until a signature is selected.
        jTextAreaCRL.setText(api_resource.getString("crl.notPresent"));
        jTextAreaCRL.setWrapStyleWord(true);
        jTextAreaCRL.setBorder(null);
        jTextAreaCRL.setName("jTextAreaCRL");
        jScrollPane2.setViewportView(jTextAreaCRL);

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel3Layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jLabelDocRevIsOK, GroupLayout.DEFAULT_SIZE, 552, Short.MAX_VALUE)
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addComponent(jLabelViewRevision)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(jTextArea1, GroupLayout.PREFERRED_SIZE, 504, GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addComponent(jLabel11)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(jTextFieldDocCurrVersion, GroupLayout.PREFERRED_SIZE, 96, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(jLabel12)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(jTextFieldDocTotalVersion, GroupLayout.PREFERRED_SIZE, 88, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(jButtonViewRevision))
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addComponent(jLabelCRL)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 524, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addGroup(jPanel3Layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabel11)
                    .addComponent(jTextFieldDocCurrVersion, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel12)
                    .addComponent(jTextFieldDocTotalVersion, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonViewRevision))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jLabelDocRevIsOK, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jLabelViewRevision)
                    .addComponent(jTextArea1, GroupLayout.PREFERRED_SIZE, 34, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(jPanel3Layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jLabelCRL)
                    .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(14, Short.MAX_VALUE))
        );

        jLabel13.setText(resource.getString("doc.signAlg"));
        jLabel13.setName("jLabel13");

        jTextFieldSignAlg.setBackground(resourceMap.getColor("jTextFieldSignAlg.background"));
        jTextFieldSignAlg.setEditable(false);
        jTextFieldSignAlg.setText("");
        jTextFieldSignAlg.setName("jTextFieldSignAlg");

        jScrollPane9.setBorder(null);
        jScrollPane9.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane9.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        jScrollPane9.setName("jScrollPane9");

        jTextAreaDocOK.setBackground(resourceMap.getColor("jTextAreaDocOK.background"));
        jTextAreaDocOK.setColumns(20);
        jTextAreaDocOK.setEditable(false);
        jTextAreaDocOK.setFont(resourceMap.getFont("jTextAreaDocOK.font"));
        jTextAreaDocOK.setLineWrap(true);
        jTextAreaDocOK.setRows(2);
        jTextAreaDocOK.setWrapStyleWord(true);
        jTextAreaDocOK.setName("jTextAreaDocOK");
        jScrollPane9.setViewportView(jTextAreaDocOK);

        GroupLayout jPanelDocumentLayout = new GroupLayout(jPanelDocument);
        jPanelDocument.setLayout(jPanelDocumentLayout);
        jPanelDocumentLayout.setHorizontalGroup(
            jPanelDocumentLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanelDocumentLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelDocumentLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jLabel9, GroupLayout.PREFERRED_SIZE, 556, GroupLayout.PREFERRED_SIZE)
                    .addGroup(jPanelDocumentLayout.createSequentialGroup()
                        .addComponent(jLabelDocOK, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(jScrollPane9, GroupLayout.DEFAULT_SIZE, 560, Short.MAX_VALUE))
                    .addGroup(jPanelDocumentLayout.createSequentialGroup()
                        .addComponent(jLabel10)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(jTextFieldHashAlg, GroupLayout.PREFERRED_SIZE, 95, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(jLabel13)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(jTextFieldSignAlg, GroupLayout.PREFERRED_SIZE, 189, GroupLayout.PREFERRED_SIZE))
                    .addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        jPanelDocumentLayout.setVerticalGroup(
            jPanelDocumentLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanelDocumentLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel9, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(jPanelDocumentLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jLabelDocOK, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jScrollPane9, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(jPanelDocumentLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabel10)
                    .addComponent(jTextFieldHashAlg, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel13)
                    .addComponent(jTextFieldSignAlg, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(90, Short.MAX_VALUE))
        );

        jTabbedPane1.addTab(resource.getString("tab.document"), jPanelDocument); // NOI18N

        jPanelDateTime.setName("jPanelDateTime");

        jLabel14.setFont(resourceMap.getFont("jLabel14.font"));
        jLabel14.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel14.setIcon(resourceMap.getIcon("jLabel14.icon"));
        jLabel14.setText(resource.getString("tab.datetime.title"));
        jLabel14.setMinimumSize(new Dimension(24, 24));
        jLabel14.setName("jLabel14");

        jLabel15.setText(resource.getString("sign.time"));
        jLabel15.setName("jLabel15");

        jTextFieldTabDateTimeValue.setEditable(false);
        jTextFieldTabDateTimeValue.setText("");
        jTextFieldTabDateTimeValue.setToolTipText(resource.getString("tab.summary.signTime_t"));
        jTextFieldTabDateTimeValue.setName("jTextFieldTabDateTimeValue");

        jLabelTabDateTimeLocalTime.setIcon(resourceMap.getIcon("jLabelTabDateTimeLocalTime.icon"));
        jLabelTabDateTimeLocalTime.setText("");
        jLabelTabDateTimeLocalTime.setName("jLabelTabDateTimeLocalTime");

        jLabelTabDateTimeTimestamp.setIcon(resourceMap.getIcon("jLabelTabDateTimeTimestamp.icon"));
        jLabelTabDateTimeTimestamp.setText("");
        jLabelTabDateTimeTimestamp.setName("jLabelTabDateTimeTimestamp");

        jPanel4.setBorder(BorderFactory.createTitledBorder(resource.getString("timestamp.control")));
        jPanel4.setName("jPanel4");

        jScrollPane1.setBorder(null);
        jScrollPane1.setName("jScrollPane1");
        jScrollPane1.setVerifyInputWhenFocusTarget(false);
        jScrollPane1.setWheelScrollingEnabled(false);

        // Created disabled and given only a label here.
        jButtonViewJavaScript.setText(api_resource.getString("button.view"));
        jButtonViewJavaScript.setName("jButtonViewJavaScript");
        jButtonViewJavaScript.setEnabled(false);

        jTextArea2.setBackground(resourceMap.getColor("jTextArea2.background"));
        jTextArea2.setFont(resourceMap.getFont("jTextArea2.font"));
        jTextArea2.setLineWrap(true);
        jTextArea2.setRows(3);
        jTextArea2.setText(resource.getString("timestamp.control.text"));
        jTextArea2.setWrapStyleWord(true);
        jTextArea2.setBorder(null);
        jTextArea2.setMinimumSize(new Dimension(0, 0));
        jTextArea2.setName("jTextArea2");
        jScrollPane1.setViewportView(jTextArea2);

        jLabel16.setText(resource.getString("timestamp.tsa"));
        jLabel16.setName("jLabel16");

        jTextFieldTsaCN.setEditable(false);
        jTextFieldTsaCN.setText("");
        jTextFieldTsaCN.setName("jTextFieldTsaCN");

        jButtonViewCertTimestamp.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                actionViewTimestampCert();
            }
        });
        jButtonViewCertTimestamp.setText(resource.getString("viewCert"));
        jButtonViewCertTimestamp.setName("jButtonViewCertTimestamp");

        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(Alignment.LEADING)
            .addComponent(jScrollPane1)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel16)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jTextFieldTsaCN, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                .addGap(24, 24, 24)
                .addComponent(jButtonViewCertTimestamp)
                .addContainerGap())
        );
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(jPanel4Layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jButtonViewCertTimestamp)
                    .addComponent(jLabel16)
                    .addComponent(jTextFieldTsaCN, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jScrollPane10.setBorder(null);
        jScrollPane10.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane10.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        jScrollPane10.setName("jScrollPane10");

        jTextAreaTabDateTimeTimestamp.setBackground(resourceMap.getColor("jTextAreaTabDateTimeTimestamp.background"));
        jTextAreaTabDateTimeTimestamp.setColumns(20);
        jTextAreaTabDateTimeTimestamp.setEditable(false);
        jTextAreaTabDateTimeTimestamp.setFont(resourceMap.getFont("jTextAreaTabDateTimeTimestamp.font"));
        jTextAreaTabDateTimeTimestamp.setLineWrap(true);
        jTextAreaTabDateTimeTimestamp.setRows(2);
        jTextAreaTabDateTimeTimestamp.setWrapStyleWord(true);
        jTextAreaTabDateTimeTimestamp.setName("jTextAreaTabDateTimeTimestamp");
        jScrollPane10.setViewportView(jTextAreaTabDateTimeTimestamp);

        GroupLayout jPanelDateTimeLayout = new GroupLayout(jPanelDateTime);
        jPanelDateTime.setLayout(jPanelDateTimeLayout);
        jPanelDateTimeLayout.setHorizontalGroup(
            jPanelDateTimeLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanelDateTimeLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelDateTimeLayout.createParallelGroup(Alignment.LEADING)
                    .addGroup(jPanelDateTimeLayout.createSequentialGroup()
                        .addComponent(jLabelTabDateTimeTimestamp, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(jScrollPane10, GroupLayout.DEFAULT_SIZE, 559, Short.MAX_VALUE))
                    .addComponent(jLabel14, GroupLayout.DEFAULT_SIZE, 588, Short.MAX_VALUE)
                    .addComponent(jLabelTabDateTimeLocalTime, GroupLayout.DEFAULT_SIZE, 588, Short.MAX_VALUE)
                    .addGroup(jPanelDateTimeLayout.createSequentialGroup()
                        .addComponent(jLabel15)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(jTextFieldTabDateTimeValue, GroupLayout.PREFERRED_SIZE, 462, GroupLayout.PREFERRED_SIZE))
                    .addComponent(jPanel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        jPanelDateTimeLayout.setVerticalGroup(
            jPanelDateTimeLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanelDateTimeLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel14, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(jPanelDateTimeLayout.createParallelGroup(Alignment.TRAILING)
                    .addComponent(jLabel15)
                    .addComponent(jTextFieldTabDateTimeValue, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addComponent(jLabelTabDateTimeLocalTime)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(jPanelDateTimeLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jLabelTabDateTimeTimestamp)
                    .addComponent(jScrollPane10, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addComponent(jPanel4, GroupLayout.PREFERRED_SIZE, 116, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(113, Short.MAX_VALUE))
        );

        jTabbedPane1.addTab(resource.getString("tab.datetime"), jPanelDateTime); // NOI18N

        jPanelCert.setName("jPanelCert");

        jLabel17.setFont(resourceMap.getFont("jLabel17.font"));
        jLabel17.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel17.setIcon(resourceMap.getIcon("jLabel17.icon"));
        jLabel17.setText(resource.getString("cert.tab.title"));
        jLabel17.setName("jLabel17");

        jPanel5.setBorder(BorderFactory.createTitledBorder(resource.getString("cert.crl.sign_t")));
        jPanel5.setName("jPanel5");

        jLabelSignCRL.setIcon(resourceMap.getIcon("jLabelSignCRL.icon"));
        jLabelSignCRL.setText("");
        jLabelSignCRL.setName("jLabelSignCRL");

        jScrollPane3.setBorder(null);
        jScrollPane3.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane3.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        jScrollPane3.setAutoscrolls(true);
        jScrollPane3.setName("jScrollPane3");

        jTextAreaSignCRL.setBackground(resourceMap.getColor("jTextAreaSignCRL.background"));
        jTextAreaSignCRL.setColumns(20);
        jTextAreaSignCRL.setEditable(false);
        jTextAreaSignCRL.setFont(resourceMap.getFont("jTextAreaSignCRL.font"));
        jTextAreaSignCRL.setLineWrap(true);
        jTextAreaSignCRL.setRows(2);
        jTextAreaSignCRL.setText(resource.getString("cert.crl.cannot"));
        jTextAreaSignCRL.setWrapStyleWord(true);
        jTextAreaSignCRL.setName("jTextAreaSignCRL");
        jScrollPane3.setViewportView(jTextAreaSignCRL);

        jLabel19.setText(resource.getString("crl.issuer"));
        jLabel19.setName("jLabel19");

        jTextFieldSignCRLIssuer.setEditable(false);
        jTextFieldSignCRLIssuer.setText("");
        jTextFieldSignCRLIssuer.setName("jTextFieldSignCRLIssuer");

        jButtonViewBaseSignCRL.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                actionViewSignBaseCRL();
            }
        });
        jButtonViewBaseSignCRL.setText(resource.getString("crl.viewBase"));
        jButtonViewBaseSignCRL.setName("jButtonViewBaseSignCRL");

        jButtonViewBaseDeltaCRL.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                actionViewSignDeltaCRL();
            }
        });
        jButtonViewBaseDeltaCRL.setText(resource.getString("crl.viewDelta"));
        jButtonViewBaseDeltaCRL.setName("jButtonViewBaseDeltaCRL");

        GroupLayout jPanel5Layout = new GroupLayout(jPanel5);
        jPanel5.setLayout(jPanel5Layout);
        jPanel5Layout.setHorizontalGroup(
            jPanel5Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel5Layout.createParallelGroup(Alignment.LEADING)
                    .addGroup(jPanel5Layout.createSequentialGroup()
                        .addComponent(jLabelSignCRL)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 524, Short.MAX_VALUE))
                    .addGroup(jPanel5Layout.createSequentialGroup()
                        .addComponent(jLabel19)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(jTextFieldSignCRLIssuer, GroupLayout.DEFAULT_SIZE, 238, Short.MAX_VALUE)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(jButtonViewBaseSignCRL)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(jButtonViewBaseDeltaCRL)))
                .addContainerGap())
        );
        jPanel5Layout.setVerticalGroup(
            jPanel5Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addGroup(jPanel5Layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jLabelSignCRL)
                    .addComponent(jScrollPane3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(jPanel5Layout.createParallelGroup(Alignment.LEADING)
                    .addGroup(jPanel5Layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabel19)
                        .addComponent(jTextFieldSignCRLIssuer, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanel5Layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jButtonViewBaseDeltaCRL)
                        .addComponent(jButtonViewBaseSignCRL)))
                .addContainerGap())
        );

        jPanel6.setBorder(BorderFactory.createTitledBorder(resource.getString("cert.crl.current_t")));
        jPanel6.setName("jPanel6");

        jLabelCurrCRL.setIcon(resourceMap.getIcon("jLabelCurrCRL.icon"));
        jLabelCurrCRL.setText("");
        jLabelCurrCRL.setName("jLabelCurrCRL");

        jLabel20.setText(resource.getString("crl.issuer"));
        jLabel20.setName("jLabel20");

        jTextFieldCurrCRLIssuer.setEditable(false);
        jTextFieldCurrCRLIssuer.setText("");
        jTextFieldCurrCRLIssuer.setName("jTextFieldCurrCRLIssuer");

        jButtonViewBaseCurrCRL.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                actionViewCurrBaseCRL();
            }
        });
        jButtonViewBaseCurrCRL.setText(resource.getString("crl.viewBase"));
        jButtonViewBaseCurrCRL.setName("jButtonViewBaseCurrCRL");

        jScrollPane5.setBorder(null);
        jScrollPane5.setName("jScrollPane5");

        jTextAreaCurrCRL.setBackground(resourceMap.getColor("jTextAreaCurrCRL.background"));
        jTextAreaCurrCRL.setColumns(20);
        jTextAreaCurrCRL.setEditable(false);
        jTextAreaCurrCRL.setFont(resourceMap.getFont("jTextAreaCurrCRL.font"));
        jTextAreaCurrCRL.setLineWrap(true);
        jTextAreaCurrCRL.setRows(2);
        jTextAreaCurrCRL.setWrapStyleWord(true);
        jTextAreaCurrCRL.setName("jTextAreaCurrCRL");
        jScrollPane5.setViewportView(jTextAreaCurrCRL);

        jLabel21.setIcon(resourceMap.getIcon("jLabel21.icon"));
        jLabel21.setText(resource.getString("crl.actionVerify_t"));
        jLabel21.setName("jLabel21");

        jButtonVerifyOnCRL.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                actionGetCRL();
            }
        });
        jButtonVerifyOnCRL.setText(resource.getString("crl.actionVerify"));
        jButtonVerifyOnCRL.setName("jButtonVerifyOnCRL");

        jButtonViewDeltaCurrCRL.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                actionViewCurrDeltaCRL();
            }
        });
        jButtonViewDeltaCurrCRL.setText(resource.getString("crl.viewDelta"));
        jButtonViewDeltaCurrCRL.setName("jButtonViewDeltaCurrCRL");

        GroupLayout jPanel6Layout = new GroupLayout(jPanel6);
        jPanel6.setLayout(jPanel6Layout);
        jPanel6Layout.setHorizontalGroup(
            jPanel6Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel6Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel6Layout.createParallelGroup(Alignment.LEADING)
                    .addGroup(jPanel6Layout.createSequentialGroup()
                        .addComponent(jLabel21)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(jButtonVerifyOnCRL))
                    .addGroup(jPanel6Layout.createSequentialGroup()
                        .addComponent(jLabelCurrCRL)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(jScrollPane5, GroupLayout.DEFAULT_SIZE, 524, Short.MAX_VALUE))
                    .addGroup(jPanel6Layout.createSequentialGroup()
                        .addComponent(jLabel20)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(jTextFieldCurrCRLIssuer, GroupLayout.DEFAULT_SIZE, 238, Short.MAX_VALUE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(jButtonViewBaseCurrCRL)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(jButtonViewDeltaCurrCRL)))
                .addContainerGap())
        );
        jPanel6Layout.setVerticalGroup(
            jPanel6Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel6Layout.createSequentialGroup()
                .addGroup(jPanel6Layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabel21)
                    .addComponent(jButtonVerifyOnCRL))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(jPanel6Layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jLabelCurrCRL)
                    .addComponent(jScrollPane5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(jPanel6Layout.createParallelGroup(Alignment.LEADING)
                    .addGroup(jPanel6Layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabel20)
                        .addComponent(jTextFieldCurrCRLIssuer, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanel6Layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jButtonViewDeltaCurrCRL)
                        .addComponent(jButtonViewBaseCurrCRL, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );

        jLabel18.setText(resource.getString("cert.selected"));
        jLabel18.setName("jLabel18");

        jTextFieldCNSelectedCert.setEditable(false);
        jTextFieldCNSelectedCert.setText("");
        jTextFieldCNSelectedCert.setName("jTextFieldCNSelectedCert");

        jButtonViewSelectedCert.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                actionViewSelectedCert();
            }
        });
        jButtonViewSelectedCert.setText(resource.getString("viewCert"));
        jButtonViewSelectedCert.setName("jButtonViewSelectedCert"); // NOI18N

        jLabelSelectedCert.setIcon(resourceMap.getIcon("jLabelSelectedCert.icon"));
        jLabelSelectedCert.setText("");
        jLabelSelectedCert.setName("jLabelSelectedCert");

        jScrollPane4.setBorder(null);
        jScrollPane4.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane4.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        jScrollPane4.setName("jScrollPane4");

        jTextAreaSelectedCert.setBackground(resourceMap.getColor("jTextAreaSelectedCert.background"));
        jTextAreaSelectedCert.setColumns(20);
        jTextAreaSelectedCert.setEditable(false);
        jTextAreaSelectedCert.setFont(resourceMap.getFont("jTextAreaSelectedCert.font"));
        jTextAreaSelectedCert.setLineWrap(true);
        jTextAreaSelectedCert.setRows(2);
        jTextAreaSelectedCert.setText(resource.getString("cert.notSelected"));
        jTextAreaSelectedCert.setWrapStyleWord(true);
        jTextAreaSelectedCert.setName("jTextAreaSelectedCert");
        jScrollPane4.setViewportView(jTextAreaSelectedCert);

        GroupLayout jPanelCertLayout = new GroupLayout(jPanelCert);
        jPanelCert.setLayout(jPanelCertLayout);
        jPanelCertLayout.setHorizontalGroup(
            jPanelCertLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, jPanelCertLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelCertLayout.createParallelGroup(Alignment.TRAILING)
                    .addComponent(jPanel6, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabel17, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 588, Short.MAX_VALUE)
                    .addGroup(Alignment.LEADING, jPanelCertLayout.createSequentialGroup()
                        .addComponent(jLabel18)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(jTextFieldCNSelectedCert, GroupLayout.DEFAULT_SIZE, 359, Short.MAX_VALUE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(jButtonViewSelectedCert))
                    .addGroup(Alignment.LEADING, jPanelCertLayout.createSequentialGroup()
                        .addComponent(jLabelSelectedCert)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(jScrollPane4, GroupLayout.DEFAULT_SIZE, 560, Short.MAX_VALUE))
                    .addComponent(jPanel5, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        jPanelCertLayout.setVerticalGroup(
            jPanelCertLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanelCertLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel17)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(jPanelCertLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabel18)
                    .addComponent(jTextFieldCNSelectedCert, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonViewSelectedCert))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(jPanelCertLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jLabelSelectedCert)
                    .addComponent(jScrollPane4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(jPanel5, GroupLayout.PREFERRED_SIZE, 96, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jPanel6, GroupLayout.PREFERRED_SIZE, 131, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(32, Short.MAX_VALUE))
        );

        jTabbedPane1.addTab(resource.getString("cert.tab"), jPanelCert); // NOI18N

        // Summary tab first; restoreState may select the saved tab instead.
        jTabbedPane1.setSelectedComponent(jPanelSummary);

        jSplitPane1.setRightComponent(jTabbedPane1);

        jTabbedPane1.getAccessibleContext().setAccessibleName(resourceMap.getString("jTabbedPane1.AccessibleContext.accessibleName")); // NOI18N

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(Alignment.LEADING)
            .addComponent(jSplitPane1, GroupLayout.DEFAULT_SIZE, 719, Short.MAX_VALUE)
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(Alignment.LEADING)
            .addComponent(jSplitPane1, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 418, Short.MAX_VALUE)
        );

        // Shows the verdict kept from the last open, so a rebuild keeps it visible.
        jLabelVerify.setFont(resourceMap.getFont("jLabelVerify.font"));
        jLabelVerify.setText(commonVerifyResult);
        jLabelVerify.setName("jLabelVerify");

        GroupLayout mainPanelLayout = new GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        mainPanelLayout.setHorizontalGroup(
            mainPanelLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, mainPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(mainPanelLayout.createParallelGroup(Alignment.TRAILING)
                    .addComponent(jLabelVerify, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 723, Short.MAX_VALUE)
                    .addComponent(jPanel2, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(Alignment.LEADING, mainPanelLayout.createSequentialGroup()
                        .addGroup(mainPanelLayout.createParallelGroup(Alignment.LEADING)
                            .addGroup(mainPanelLayout.createSequentialGroup()
                                .addComponent(jLabel1)
                                .addPreferredGap(ComponentPlacement.UNRELATED)
                                .addComponent(jTextInputFile, GroupLayout.PREFERRED_SIZE, 247, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(jButton1))
                            .addGroup(mainPanelLayout.createSequentialGroup()
                                .addComponent(jLabel2)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(jTextSignNumbers, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                        .addGap(18, 18, 18)
                        .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        mainPanelLayout.setVerticalGroup(
            mainPanelLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(mainPanelLayout.createParallelGroup(Alignment.LEADING)
                    .addGroup(mainPanelLayout.createSequentialGroup()
                        .addGroup(mainPanelLayout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(jLabel1)
                            .addComponent(jTextInputFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jButton1))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(mainPanelLayout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(jLabel2)
                            .addComponent(jTextSignNumbers, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                    .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addComponent(jLabelVerify)
                .addGap(11, 11, 11)
                .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );

        menuBar.setName("menuBar");

        fileMenu.setText(api_resource.getString("button.file"));
        fileMenu.setToolTipText(api_resource.getString("button.file"));
        fileMenu.setName("fileMenu");

        openMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                actionOpen();
            }
        });
        openMenuItem.setText(resource.getString("open"));
        openMenuItem.setActionCommand(resourceMap.getString("openMenuItem.actionCommand")); // NOI18N
        openMenuItem.setName("openMenuItem");
        openMenuItem.getAccessibleContext().setAccessibleName(resourceMap.getString("openMenuItem.AccessibleContext.accessibleName"));
        // Ctrl+O opens the chooser; Ctrl+S, Ctrl+P and Ctrl+Q below save a copy, print and close
        // the window.
        openMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK));
        fileMenu.add(openMenuItem);

        saveAsMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                actionSaveAS();
            }
        });
        saveAsMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK));
        saveAsMenuItem.setText(resource.getString("saveAs"));
        saveAsMenuItem.setToolTipText(resource.getString("saveAs_t"));
        saveAsMenuItem.setName("saveAsMenuItem");
        fileMenu.add(saveAsMenuItem);

        printMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                actionPrint();
            }
        });
        printMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_MASK));
        printMenuItem.setText(resource.getString("print"));
        printMenuItem.setToolTipText(resource.getString("print_t"));
        printMenuItem.setName("printMenuItem");
        fileMenu.add(printMenuItem);

        // dispose saves state and, in desktop mode, ends the JVM.
        exitMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        });
        exitMenuItem.setText(api_resource.getString("button.exit"));
        exitMenuItem.setToolTipText(api_resource.getString("button.exit_t"));
        exitMenuItem.setName("exitMenuItem");
        exitMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_MASK));
        fileMenu.add(exitMenuItem);

        menuBar.add(fileMenu);

        configMenu.setText(api_resource.getString("button.configuration"));
        configMenu.setName("configMenu");

        secureMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                actionSecurityConfig();
            }
        });
        secureMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_MASK));
        secureMenuItem.setText(api_resource.getString("button.security"));
        secureMenuItem.setName("secureMenuItem");
        configMenu.add(secureMenuItem);

        storeMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                actionConfigStore();
            }
        });
        storeMenuItem.setText("");
        storeMenuItem.setName("storeMenuItem");
        // The store item is visible only when os.name does not contain WINDOWS; its text is set to
        // an empty string here.
        if (osid.indexOf("WINDOWS") == -1) {
            storeMenuItem.setVisible(true);
        }
        else {
            storeMenuItem.setVisible(false);
        }
        configMenu.add(storeMenuItem);


        langMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                actionLanguage();
            }
        });

        langMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_MASK));
        langMenuItem.setText(resource.getString("language"));
        langMenuItem.setToolTipText(resource.getString("language.select"));
        langMenuItem.setName("langMenuItem");
        configMenu.add(langMenuItem);

        //security menu
        if (isDesktop == false) {
            // Without desktop mode the configuration menu, Sign and the file button start
            // disabled; setDesktop can later enable the menu and the file button, but not Sign.
            configMenu.setEnabled(false);
            jButtonSign.setEnabled(false);
            jButton1.setEnabled(false);
        }
        else {
            jButton1.setEnabled(true);
        }
        menuBar.add(configMenu);

        helpMenu.setText(api_resource.getString("button.help"));
        helpMenu.setToolTipText(api_resource.getString("button.help"));
        helpMenu.setName("helpMenu");

        lcensejMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                showLicenseBox();
            }
        });

        lcensejMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U, InputEvent.CTRL_MASK));
        lcensejMenuItem.setText(resource.getString("license"));
        lcensejMenuItem.setName("lcensejMenuItem");
        helpMenu.add(lcensejMenuItem);

        aboutMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                showAboutBox();
            }
        });
        aboutMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK));
        aboutMenuItem.setText(api_resource.getString("button.about"));
        aboutMenuItem.setToolTipText(api_resource.getString("button.about_t"));
        aboutMenuItem.setName("aboutMenuItem");
        helpMenu.add(aboutMenuItem);


        menuBar.add(helpMenu);

        statusPanel.setName("statusPanel");

        statusPanelSeparator.setName("statusPanelSeparator");

        statusMessageLabel.setName("statusMessageLabel");

        statusAnimationLabel.setHorizontalAlignment(SwingConstants.LEFT);
        statusAnimationLabel.setName("statusAnimationLabel");

        progressBar.setName("progressBar");

        GroupLayout statusPanelLayout = new GroupLayout(statusPanel);
        statusPanel.setLayout(statusPanelLayout);
        statusPanelLayout.setHorizontalGroup(
            statusPanelLayout.createParallelGroup(Alignment.LEADING)
            .addComponent(statusPanelSeparator, GroupLayout.DEFAULT_SIZE, 743, Short.MAX_VALUE)
            .addGroup(statusPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(statusMessageLabel)
                .addPreferredGap(ComponentPlacement.RELATED, 573, Short.MAX_VALUE)
                .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(statusAnimationLabel)
                .addContainerGap())
        );
        statusPanelLayout.setVerticalGroup(
            statusPanelLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(statusPanelLayout.createSequentialGroup()
                .addComponent(statusPanelSeparator, GroupLayout.PREFERRED_SIZE, 2, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(statusPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(statusMessageLabel)
                    .addComponent(statusAnimationLabel)
                    .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(3, 3, 3))
        );

        // The menu bar is installed after every menu is filled so it appears complete.
        setJMenuBar(menuBar);

        // Runs after every field that clearAll and actionOpen touch exists. A preset name is
        // reopened without the chooser, which keeps the open document across a rebuild by
        // actionLanguage.
        if (inputFileName == null || inputFileName.equals("")){
            clearAll();
        }
        else {
            actionOpen(false);
        }

        // The content pane gets the main area and status bar last, after the layout groups are
        // complete.
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        getContentPane().add(statusPanel, BorderLayout.SOUTH);
    }

    /**
     * Downloads and parses one CRL so it can run under invokeAll with a time limit. Any failure,
     * parse errors included, is rethrown as a RuntimeException, which the caller's Future.get
     * reports as an ExecutionException; a timeout cancels the task so get throws
     * CancellationException instead.
     */
    class TaskCRL implements Callable<X509CRL> {

        private String url;

        public TaskCRL(String url) {
            this.url = url;
        }

        @Override
        public synchronized X509CRL call() {
            try {
                URLConnection urlConnect;
                // Uses the proxy found by the constructor when there is one, so CRL downloads
                // follow the system proxy settings.
                if (proxy != null) {
                    urlConnect = new URL(this.url).openConnection(proxy);
                } else {
                    urlConnect = new URL(this.url).openConnection();
                }
                // connect happens inside the task, so a slow server counts against the caller's
                // ten-second limit.
                urlConnect.connect();
                InputStream crlStr = urlConnect.getInputStream();
                try {
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    X509CRL crl = (X509CRL) cf.generateCRL(crlStr);
                    return crl;
                } finally {
                    // The stream is closed even when parsing fails.
                    crlStr.close();
                }
            } catch (Exception ex) {
                // Only the exception text is kept, which is enough for the callers since they
                // treat every failure alike.
                throw new RuntimeException(ex.toString());
            }
        }
    }

    /**
     * Reapplies the window bounds, divider and selected tab that saveState stored under the same
     * three keys. Any exception, such as a missing entry coming back null or of another type,
     * stops the restore and leaves the rest as pack produced it.
     */
    private void restoreState() {
        try {
            State state = new State(this,
                    getApplicationId(), getVendorId());
            WindowState windowState =
                    (WindowState) state.restore("mainPanel.WindowState");

            setBounds(windowState.getBounds());
            setMaximizedBounds(
                    windowState.getGraphicsConfigurationBounds());
            SplitPaneState splitPaneState =
                    (SplitPaneState) state.restore("mainPanel.SplitPaneState");

            jSplitPane1.setDividerLocation(
                    splitPaneState.getDividerLocation());
            jSplitPane1.setLastDividerLocation(
                    splitPaneState.getDividerLocation());
            TabbedPaneState tabbedPaneState =
                    (TabbedPaneState) state.restore("mainPanel.TabbedPaneState");

            jTabbedPane1.setSelectedIndex(
                    tabbedPaneState.getSelectedIndex());
        } catch (Exception ex) {
        }

    }

    /**
     * Shows a single-file open dialog filtered to PDF, starting in currentDirectory, and returns
     * the chosen absolute path. On cancel it returns inputFileName unchanged, so actionOpen then
     * reopens the previous document when there is one.
     */
    public String fileChoiser() {
        JFileChooser fileC = new JFileChooser();
        fileC.setDialogTitle(api_resource.getString("button.select"));
        fileC.setApproveButtonText(api_resource.getString(
                "button.take"));
        fileC.setMultiSelectionEnabled(false);
        fileC.setCurrentDirectory(currentDirectory);
        StoreFileFilter sff = new StoreFileFilter();
        fileC.setFileFilter(sff);
        fileC.setFileSelectionMode(JFileChooser.FILES_ONLY);

        // A null parent centers the chooser on the screen rather than on the frame.
        if (JFileChooser.APPROVE_OPTION == fileC.showOpenDialog(null)) {
            inputFileName = fileC.getSelectedFile().getAbsolutePath();
            // A typed name without the extension gets one, so /a/b/report becomes /a/b/report.pdf;
            // a name ending in .PDF in any case is kept as is.
            if (!inputFileName.equals("") && !inputFileName.toLowerCase().endsWith(".pdf")) {
                inputFileName += ".pdf";
            }
            // currentDirectory becomes the path up to the first occurrence of the file's name: for
            // /a/b/report.pdf the name starts at index 5, giving /a/b/.
            int place = inputFileName.indexOf(fileC.getSelectedFile().getName());
            if (place != -1) {
                currentDirectory = new File(inputFileName.
                        substring(0, place));
            }
        }
        return inputFileName;
    }

    /**
     * A file filter for .pdf files.
     */
    public class StoreFileFilter extends FileFilter {

        /**
         * Returns true if this file should be displayed in a file dialog.
         *
         * @param f the file to check.
         */
        public boolean accept(File f) {

            if (f.isDirectory()) {
                return true;
            }
            String extension = null;
            String s = f.getName();
            // Takes the text after the last dot only when that dot is neither first nor last, so
            // Report.PDF passes as pdf, while .pdf and report. have no extension and stay hidden.
            int i = s.lastIndexOf('.');
            if (i > 0 && i < s.length() - 1) {
                extension = s.substring(i + 1).toLowerCase();
            }

            return extension != null && extension.equals("pdf");
        }

        /**
         * Returns this filter's description.
         */
        public String getDescription() {
            return "*.pdf";
        }
    }

    /** Saves the window state, closes the frame and quits when run as a desktop application. */
    @Override
    public void dispose() {
        // saveState also rewrites the config file through setProperties before the frame is
        // released.
        saveState();
        super.dispose();
        // Only a desktop run ends the JVM; otherwise just this window goes away.
        if (isDesktop) {
            System.exit(0);
        }
    }

    public void showMessageError(String msg) {
        // A null parent centers the dialog on screen; titles come from api_resource, so they
        // follow the current language.
        JOptionPane.showMessageDialog(null, msg,
                api_resource.getString("error"), JOptionPane.ERROR_MESSAGE);
    }

    public void showMessageWarning(String msg) {
        JOptionPane.showMessageDialog(null, msg,
                api_resource.getString("warning"), JOptionPane.WARNING_MESSAGE);
    }

    public void showMessageInfo(String msg) {
        JOptionPane.showMessageDialog(null, msg, api_resource.getString("info"),
                JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Opens a PDF document chosen by the user and verifies its signatures.
     */
    @Action
    public void actionOpen() {
        // The menu and the file button always go through the chooser.
        actionOpen(true);
    }

    /**
     * Loads inputFileName, verifies every signature, checks each chain and its CRLs, and rebuilds
     * the tree. It shares the frame's lock with setFilename, so only one open fills the shared
     * lists at a time.
     */
    synchronized public void actionOpen(boolean isChoiser) {
        // The lists are replaced before anything else, so a cancelled or failed open leaves them
        // empty rather than holding the previous document's entries.
        certChains = new Vector<Certificate[]>();
        isSignValid = new Vector<Boolean>();
        isRevValid = new Vector<Boolean>();
        isCertValid = new Vector<Integer[]>();
        subjectCNs = new Vector<String>();
        // isChoiser forces the chooser; without it, the chooser only appears when no name is
        // stored.
        if (isChoiser || (inputFileName == null) || inputFileName.equals("")) {
            inputFileName = fileChoiser();
        }
        if ((inputFileName != null) && !inputFileName.equals("")) {
            // clearAll runs while signNumbers still holds the previous count; the verdict it
            // writes is replaced below.
            clearAll();
            jTextInputFile.setText(inputFileName);
            signNumbers = 0;
            commonVerifyResult = "";
            jTextSignNumbers.setText("" + signNumbers);
            jLabelVerify.setText("");
            File dataIn = null;
            try {
                try {
                    dataIn = new File(inputFileName);
                } catch (Exception ex) {
                    showMessageError(ex.getMessage());
                    return;
                }
                // View and Sign become usable as soon as a file is named, before it is known to
                // parse.
                jButtonView.setEnabled(true);
                jButtonSign.setEnabled(true);
                try {
                    pdfapi = new ApiSignaturePdf();
                    pdfapi.initVerify(new FileInputStream(dataIn));
                    // The number of signature fields is known before any is verified; zero ends
                    // the open here.
                    Vector names = pdfapi.getSignatureNames();
                    signNumbers = names.size();
                    jTextSignNumbers.setText("" + signNumbers);
                    // An unsigned file shows the not-signed texts and returns before
                    // createSignTree, so the tree is not rebuilt.
                    if (signNumbers == 0) {
                        jTextAreaSignOK.setText("");
                        jTextAreaSignOK.setText(api_resource.getString("sign.notSigned"));
                        jLabelSignOK.setIcon(iconDocBad);
                        jTextAreaDocOK.setText(api_resource.getString("sign.notSigned"));
                        jLabelDocOK.setIcon(iconDocBad);
                        jPanelSummaryValid.repaint();
                        return;
                    }
                    PdfPKCS7 pkcs7tmp = null;
                    int k = 0;
                    boolean verifyOK = true;


                    // First pass: each name is verified once; a throw records null for it and
                    // appends its text to msg.
                    if (names != null && names.size() > 0) {
                        HashMap<Object, PdfPKCS7> hm = new HashMap<Object, PdfPKCS7>();
                        String msg = "";
                        for (k = 0; k < names.size(); ++k) {
                            try {
                                pkcs7tmp = pdfapi.verify((String) names.get(k));
                            } catch (Exception ex) {
                                pkcs7tmp = null;
                                msg += ex.toString();
                            }
                            boolean tmpOK = (pkcs7tmp != null);
                            // Entries are keyed by the getDocumentRevisions value of each name, so
                            // two names giving equal keys keep only the last PdfPKCS7.
                            hm.put(pdfapi.getDocumentRevisions(
                                    (String) names.get(k)), pkcs7tmp);
                            // verifyOK stays true only if every verify returned non-null.
                            verifyOK = (verifyOK && tmpOK) ? true : false;
                        }
                        // Document-level changed flag, stored for clearAll and valueChanged.
                        isChanged = pdfapi.isChangedRevision();
                        if (isChanged) {
                            commonVerifyResult =
                                    resource.getString("doc.isChangedDoc")
                                    + " ";
                        }
                        // On failure the verdict ends with every collected exception text;
                        // otherwise it reads sign.okAll, prefixed by doc.isChangedDoc when the
                        // document changed, and the icons turn bad in that case too.
                        if (!verifyOK) {
                            commonVerifyResult += resource.getString(
                                    "info.verifySign") + resource.getString(
                                    "info.bad") + ". " + resource.getString(
                                    "error.sign2") + msg;
                            jLabelSignOK.setIcon(iconDocBad);
                            jLabelDocOK.setIcon(iconDocBad);
                        } else {
                            commonVerifyResult += resource.getString(
                                    "sign.okAll");
                            if (isChanged) {
                                jLabelSignOK.setIcon(iconDocBad);
                                jLabelDocOK.setIcon(iconDocBad);
                            } else {
                                jLabelSignOK.setIcon(iconDocOK);
                                jLabelDocOK.setIcon(iconDocOK);
                            }
                        }
                        jTextAreaSignOK.setText(commonVerifyResult);
                        jTextAreaDocOK.setText(commonVerifyResult);
                        jLabelVerify.setText(commonVerifyResult);
                        // The array keeps names.size() slots even when equal keys collapsed
                        // entries, so any unused trailing slots stay null and the second pass
                        // treats them as failed signatures.
                        pkcs7s = hm.values().toArray(
                                new PdfPKCS7[names.size()]);
                        //SignTree verify
                        verifyOK = true;
                        String url = null;
                        // Second pass over pkcs7s fills the four parallel lists with exactly one
                        // entry per element, so their indices match pkcs7s rather than names.
                        for (k = 0; k < pkcs7s.length; k++) {
                            boolean flag = true;
                            boolean currentFlag = false;
                            PdfPKCS7 pkcs7Info = pkcs7s[k];
                            if (pkcs7Info != null) {
                                try {
                                    // Each signature is verified again by name to get a fresh
                                    // PdfPKCS7 and its revision flag.
                                    pkcs7Info = pdfapi.verify(
                                            pkcs7s[k].getSignName());
                                    if (pkcs7Info != null) {
                                        currentFlag = true;
                                    }
                                    isRevValid.add(pdfapi.isChangedRevision(
                                            pkcs7s[k].getSignName()));
                                } catch (Exception ex) {
                                    isRevValid.add(true);
                                }
                            } else {
                                // A null entry counts as a failed signature with an unchanged
                                // revision.
                                isRevValid.add(false);
                            }
                            isSignValid.add(currentFlag);

                            Certificate[] cets = null;
                            if (pkcs7Info != null) {
                                cets = pkcs7Info.getSignCertificateChain();
                            }
                            if (cets != null && cets.length != 0) {
                                certChains.add(cets);
                            } else {
                                // The empty placeholder keeps certChains aligned with pkcs7s, and
                                // the missing chain clears verifyOK.
                                certChains.add(new Certificate[0]);
                                verifyOK = false;
                            }

                            // Default for a signature without a chain; createSignTree treats -1 as
                            // an error since it is nonzero and below 4.
                            Integer[] certsStatuses = new Integer[1];
                            certsStatuses[0] = Integer.valueOf(-1);
                            X509Certificate signer = null;
                            if (cets != null && cets.length > 0) {
                                certsStatuses = new Integer[cets.length];
                                // Walks the chain from its last element down to index 0. On the
                                // first step signer is the top certificate itself, so it is
                                // checked against its own key; afterwards signer holds the
                                // certificate visited just before, and each lower certificate is
                                // checked against the key of the one above it.
                                for (int i = cets.length - 1; i > -1; i--) {
                                    X509Certificate cert = (X509Certificate) cets[i];
                                    certsStatuses[i] = Integer.valueOf(0);
                                    if (signer == null) {
                                        boolean isRoot = cert.getIssuerDN().equals(
                                                cert.getSubjectDN());
                                        // A top certificate whose issuer and subject differ is
                                        // marked 6; the checks below may still replace that code.
                                        if (!isRoot) {
                                            certsStatuses[i] = Integer.valueOf(6);
                                        }
                                        signer = cert;
                                    }
                                    try {
                                        // An expired certificate gets 4 and keeps flag true; one
                                        // not yet valid gets 3 and clears flag.
                                        cert.checkValidity(new Date());
                                    } catch (CertificateExpiredException ex) {
                                        certsStatuses[i] = Integer.valueOf(4);
                                    } catch (CertificateNotYetValidException ex) {
                                        flag = false;
                                        certsStatuses[i] = Integer.valueOf(3);
                                    }
                                    try {
                                        cert.verify(signer.getPublicKey());
                                    } catch (Exception ex) {
                                        // A failed signature check sets 1 and clears flag only
                                        // when no earlier code 6, 3 or 4 is set, so those codes
                                        // survive it.
                                        if ((certsStatuses[i].intValue() != 6) &&
                                                (certsStatuses[i].intValue() != 3) &&
                                                (certsStatuses[i].
                                                intValue() != 4)) {
                                            flag = false;
                                            certsStatuses[i] = Integer.valueOf(1);
                                        }
                                    }

                                    ASN1OctetString crlDER =
                                            new ASN1OctetString();
                                    // These two holders are reused for both the base and the delta
                                    // extension.
                                    ASN1SequenceOf crlDPs =
                                            new ASN1SequenceOf(
                                            DistributionPoint.class);
                                    // Revocation is looked up only for codes 0, 5 and 6; codes 1
                                    // to 4 skip the network entirely.
                                    if ((certsStatuses[i].intValue() == 0) ||
                                            (certsStatuses[i].
                                            intValue() > 4)) {
                                        try {
                                            CertificateFactory certFactory =
                                                    CertificateFactory.
                                                    getInstance(
                                                    "X.509");
                                            String crlOID = "2.5.29.31";
                                            byte[] encValue =
                                                    cert.getExtensionValue(
                                                    crlOID);
                                            // Without the extension, a non-self-issued certificate
                                            // is marked 5, while a self-issued one keeps its code.
                                            if (encValue == null) {
                                                boolean isRoot =
                                                        cert.
                                                        getIssuerDN().equals(
                                                        cert.
                                                        getSubjectDN());
                                                if (!isRoot) {
                                                    certsStatuses[i] =
                                                            5;
                                                }
                                            } else {
                                                // The extension value is an OCTET STRING wrapping
                                                // the DER sequence of distribution points, so it is
                                                // decoded twice: once to unwrap, then into
                                                // DistributionPoint entries.
                                                ASN1Tools.derDecode(
                                                        encValue,
                                                        crlDER);
                                                ASN1Tools.derDecode(
                                                        crlDER.
                                                        getByteArray(),
                                                        crlDPs);

                                                Iterator iter =
                                                        crlDPs.iterator();

                                                // Tries every address of every distribution point
                                                // until one reports revocation with code 2; later
                                                // addresses are still fetched after a good CRL has
                                                // been found.
                                                while (iter.hasNext() && certsStatuses[i].intValue() != 2) {
                                                    DistributionPoint
                                                            dp =
                                                            (DistributionPoint) iter.
                                                            next();
                                                    String[] dpurls =
                                                            dp.getDPURLs();
                                                    if (dpurls != null) {
                                                        for (int s =
                                                                0; s < dpurls.length && certsStatuses[i].intValue() != 2; s++) {
                                                            // Cleared before each address, so after the loop
                                                            // currCRL holds only the last address's CRL, or null
                                                            // if that one failed.
                                                            currCRL = null;
                                                            // One executor per address, shut down in finally.
                                                            ExecutorService executor =
                                                                    Executors.newCachedThreadPool();
                                                            try {
                                                                TaskCRL task = new TaskCRL(
                                                                        dpurls[s]);
                                                                List<TaskCRL> taskList =
                                                                        new ArrayList<TaskCRL>();
                                                                taskList.
                                                                        add(
                                                                        task);
                                                                // invokeAll waits at most 10 seconds and cancels the
                                                                // task if it has not finished by then.
                                                                int timeout =
                                                                        10;
                                                                List<Future<X509CRL>> futures =
                                                                        executor.
                                                                        invokeAll(
                                                                        taskList,
                                                                        timeout,
                                                                        TimeUnit.SECONDS);
                                                                for (Iterator<Future<X509CRL>> it =
                                                                        futures.
                                                                        iterator();
                                                                        it.
                                                                        hasNext();) {
                                                                    Future<X509CRL> f =
                                                                            it.
                                                                            next();

                                                                    X509CRL fetchedCRL =
                                                                            f.
                                                                            get();
                                                                    // The CRL must verify under signer's key, which here
                                                                    // is the certificate above the one checked, or the
                                                                    // certificate itself at the top of the chain.
                                                                    fetchedCRL.verify(
                                                                            signer.getPublicKey());
                                                                    currCRL =
                                                                            fetchedCRL;

                                                                    // A listed certificate gets 2, which ends both
                                                                    // loops.
                                                                    X509CRLEntry revokedEntry =
                                                                            currCRL.
                                                                            getRevokedCertificate(
                                                                            cert);
                                                                    if (revokedEntry
                                                                            != null) {
                                                                        certsStatuses[i] =
                                                                                2;
                                                                    } else {
                                                                        Date thisUpdate =
                                                                                currCRL.
                                                                                getThisUpdate();
                                                                        long currTime =
                                                                                (new Date()).
                                                                                getTime();
                                                                        // An unlisted certificate still gets 5 when the CRL
                                                                        // is not current: thisUpdate after now, or
                                                                        // nextUpdate before now. A CRL whose nextUpdate
                                                                        // passed a day ago gives 5 even though the
                                                                        // certificate is absent.
                                                                        if ((thisUpdate != null) &&
                                                                                (thisUpdate.
                                                                                getTime() > currTime)) {
                                                                            certsStatuses[i] =
                                                                                    5;
                                                                        }
                                                                        Date nextUpdate =
                                                                                currCRL.
                                                                                getNextUpdate();
                                                                        if ((nextUpdate != null) &&
                                                                                (nextUpdate.
                                                                                getTime() < currTime)) {
                                                                            certsStatuses[i] =
                                                                                    5;
                                                                        }
                                                                    }
                                                                }
                                                            } catch (CancellationException ex) {
                                                                // A timeout or any other failure gives 5; a later
                                                                // address that succeeds does not reset it to 0.
                                                                certsStatuses[i] =
                                                                        5;
                                                            } catch (Exception ex) {
                                                                certsStatuses[i] =
                                                                        5;
                                                            } finally {
                                                                executor.
                                                                        shutdown();
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (Exception ex) {
                                            // Decoding or factory errors give 5 for this
                                            // certificate.
                                            certsStatuses[i] = 5;
                                        }
                                        // The delta CRL is looked up only when the last base
                                        // address produced a CRL and the code is still 0.
                                        if ((currCRL != null) &&
                                                (certsStatuses[i].intValue() == 0)) {
                                            currDeltaCRL = null;
                                            try {
                                                CertificateFactory certFactory =
                                                        CertificateFactory.
                                                        getInstance(
                                                        "X.509");
                                                String deltaCrlOID =
                                                        "2.5.29.46";
                                                byte[] encValue =
                                                        cert.
                                                        getExtensionValue(
                                                        deltaCrlOID);
                                                if (encValue != null) {
                                                    ASN1Tools.derDecode(
                                                            encValue,
                                                            crlDER);
                                                    ASN1Tools.derDecode(
                                                            crlDER.
                                                            getByteArray(),
                                                            crlDPs);

                                                    Iterator iter =
                                                            crlDPs.iterator();

                                                    while (iter.hasNext()) {
                                                        DistributionPoint dp =
                                                                (DistributionPoint) iter.
                                                                next();
                                                        String[] dpurls =
                                                                dp.getDPURLs();
                                                        // A distribution point given by name only returns no
                                                        // addresses and is skipped.
                                                        if (dpurls != null) {
                                                            for (int s =
                                                                    0; s < dpurls.length; s++) {
                                                                currDeltaCRL =
                                                                        null;
                                                                ExecutorService executor =
                                                                        Executors.newCachedThreadPool();
                                                                try {
                                                                    TaskCRL task =
                                                                            new TaskCRL(
                                                                            dpurls[s]);
                                                                    List<TaskCRL> taskList =
                                                                            new ArrayList<TaskCRL>();
                                                                    taskList.
                                                                            add(
                                                                            task);
                                                                    int timeout =
                                                                            10;
                                                                    List<Future<X509CRL>> futures =
                                                                            executor.
                                                                            invokeAll(
                                                                            taskList,
                                                                            timeout,
                                                                            TimeUnit.SECONDS);
                                                                    for (Iterator<Future<X509CRL>> it =
                                                                            futures.
                                                                            iterator();
                                                                            it.
                                                                            hasNext();) {
                                                                        Future<X509CRL> f =
                                                                                it.
                                                                                next();

                                                                        X509CRL fetchedDeltaCRL =
                                                                                f.
                                                                                get();
                                                                        fetchedDeltaCRL.verify(
                                                                                signer.getPublicKey());
                                                                        currDeltaCRL =
                                                                                fetchedDeltaCRL;

                                                                        X509CRLEntry entry =
                                                                                currDeltaCRL.
                                                                                getRevokedCertificate(
                                                                                cert);
                                                                        if (entry != null) {
                                                                            certsStatuses[i] =
                                                                                    2;
                                                                            break;
                                                                        }
                                                                        // A delta CRL that loads resets the code to 0 before
                                                                        // its own freshness checks, which can clear a 5 set
                                                                        // by an earlier delta address.
                                                                        certsStatuses[i] =
                                                                                0;
                                                                        Date thisUpdate =
                                                                                currDeltaCRL.
                                                                                getThisUpdate();
                                                                        long currTime =
                                                                                (new Date()).
                                                                                getTime();
                                                                        if ((thisUpdate != null) &&
                                                                                (thisUpdate.
                                                                                getTime() > currTime)) {
                                                                            certsStatuses[i] =
                                                                                    5;
                                                                        }
                                                                        Date nextUpdate =
                                                                                currDeltaCRL.
                                                                                getNextUpdate();
                                                                        if ((nextUpdate != null) &&
                                                                                (nextUpdate.
                                                                                getTime() < currTime)) {
                                                                            certsStatuses[i] =
                                                                                    5;
                                                                        }
                                                                    }
                                                                } catch (CancellationException ex) {
                                                                    certsStatuses[i] =
                                                                            5;
                                                                    // A failed address moves on to the next; the first
                                                                    // address that returns a CRL ends this point's
                                                                    // address loop.
                                                                    continue;
                                                                } catch (Exception ex) {
                                                                    certsStatuses[i] =
                                                                            5;
                                                                    continue;
                                                                } finally {
                                                                    executor.
                                                                            shutdown();
                                                                }
                                                                // the first reachable delta CRL is enough
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                // Any error in the delta step gives 5 while a base
                                                // CRL is present.
                                                if (currCRL != null) {
                                                    certsStatuses[i] =
                                                            5;
                                                }
                                            }
                                        }
                                    }
                                    // The certificate just checked becomes the issuer whose key
                                    // verifies the next, lower element.
                                    signer = cert;
                                    verifyOK = verifyOK && flag
                                            ? true : false;
                                }
                            }

                            // Exactly one status array per signature, keeping isCertValid aligned
                            // with pkcs7s.
                            isCertValid.add(certsStatuses);
                        }
                        // The tree is built only after every list has an entry for each signature,
                        // since createSignTree reads them all by index.
                        createSignTree(certChains);

                    }
                } catch (Exception ex) {
                    showMessageError(resource.getString("info.verifySign")
                            + resource.getString("info.bad") + "\n"
                            + ex.toString());
                }
            } catch (Exception ex) {
                showMessageError(resource.getString("info.verifySign")
                        + resource.getString("info.bad") + "\n"
                        + ex.toString());
            }
            // Repaints once all status fields have been set.
            this.repaint();
        } else {
            // Reached when no name is stored and the chooser was cancelled.
            showMessageError(resource.getString("docNotSelected"));
        }
    }

    /**
     * Opens the current document in the system's default PDF application through java.awt.Desktop;
     * each unsupported case or failure ends in an error dialog instead of an exception.
     */
    @Action
    public void actionView() {

        if (inputFileName != null && !inputFileName.equals("")) {

            try {

                String tempFileName = inputFileName;
                File fl = new File(tempFileName);
                Desktop desktop = null;
                // Both the Desktop class and its OPEN action must be supported; each missing one
                // gives its own message.
                if (Desktop.isDesktopSupported()) {
                    desktop = Desktop.getDesktop();
                    if (desktop.isSupported(Desktop.Action.OPEN)) {
                        try {
                            desktop.open(new File(tempFileName));
                        } catch (Exception e) {
                            showMessageError(api_resource.getString("error")
                                    + "\n" + e.toString());
                        }
                    } else {
                        showMessageError(api_resource.getString("error")
                                + "\n" + resource.getString("error.descOpen"));
                    }
                } else {
                    showMessageError(api_resource.getString("error") + "\n"
                            + resource.getString("error.desc"));
                }
            } catch (AccessControlException e) {
                showMessageError(api_resource.getString("error") + "\n"
                        + e.getMessage());
            } catch (Exception e) {
                showMessageError(api_resource.getString("error") + "\n"
                        + e.getMessage());
            }

        } else {
            showMessageError(resource.getString("docNotSelected"));
        }

    }

    /**
     * Sign file.
     */
    @Action
    public void actionSign() {

        // Signs a copy of the document with the certificate chosen in SecurityDialog and writes it
        // beside the original. The steps run in order: count existing signatures, pick the
        // rectangle, collect CRLs for the chain, build the revocation archive, choose the
        // timestamp server, sign into memory, then write the file.
        if (inputFileName != null && !inputFileName.equals("")) {

            ByteArrayOutputStream fos = null;
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(inputFileName);
            } catch (Exception e) {
                showMessageError(resource.getString("error.sign1") + "\n" + e.toString());
                return;
            }

            ApiSignaturePdf apiSignaturePdf = null;
            // The reader is also used to count the existing signatures below.
            try {
                apiSignaturePdf = new ApiSignaturePdf(dll, null);
                apiSignaturePdf.initVerify(fis);
            } catch (Exception e) {
                showMessageError(resource.getString("error.sign1") + "\n" + e.toString());
                return;
            }

            //list signatures
            int size = apiSignaturePdf.getSignatureNames().size();

            // At most four signatures: a document already holding 4 is refused, matching the four
            // rows of arrayRestangles.
            if (size >= 4) {
                showMessageError(resource.getString("sign.maxCount"));
                return;
            }

            // Row size places the new field; for a document with one signature the row is {160,
            // 10, 285, 45}, and after the increment the field is named Sign_2.
            Rectangle rect = new Rectangle(arrayRestangles[size][0], arrayRestangles[size][1],
                    arrayRestangles[size][2], arrayRestangles[size][3]);
            ++size;

            // certSignIndex comes from the constructor's match against the saved certificate, or
            // from its default 0.
            X509Certificate cert = SecurityDialog.listCertSignature.get(certSignIndex);
            if (cert == null) {
                showMessageError(resource.getString("error.sign1") + "\n" + resource.getString("cert.notSelected"));
                return;
            }

            boolean signError = false;

            fos = new ByteArrayOutputStream();
            try {

                // get jcsr alg
                String alg = cert.getPublicKey().getAlgorithm();
                // The signing algorithm name is built from SHA256 and the certificate's key
                // algorithm.
                alg = ApiSignaturePdf.getSignAlgorithm("SHA256", alg);

                // initVerify consumed the first stream, so a new one is opened for signing; an
                // initSign failure is ignored at this point.
                try {
                    // create file input stream
                    fis = new FileInputStream(inputFileName);
                    apiSignaturePdf.initSign(cert, alg);

                } catch (Exception e) {
                    //do nothing
                }

                RevocationInfoArchival rva = null;
                // The chain is obtained from the signer API for the certificate it was initialised
                // with.
                Certificate[] certChain = apiSignaturePdf.getCertificates(
                        apiSignaturePdf.getCertificate());

                ArrayList crls = new ArrayList();

                CRLRequestor crlr = new CRLRequestor();
                boolean isFatal = false;
                int ErrorCode;
                X509CRL crl;

                    // The last chain element is skipped when there is more than one: a chain of 3
                    // fetches CRLs for elements 0 and 1, while a lone certificate is still
                    // checked.
                    int numCert = certChain.length;
                    if (numCert > 1) {
                        numCert--;
                    }
                    for (int i = 0; i < numCert; ++i) {
                        crl = null;
                        ErrorCode = 0;

                        // A null base CRL is code 4 and fatal; a CRL returned with error code 1 or
                        // 2 sets signError, and codes above 2 set isFatal. Good CRLs go into the
                        // archive list.
                        crl = crlr.getCRL((X509Certificate) certChain[i], 20, false);
                        if (crl == null || crlr.getErrorCode() != 0) {
                            if (crl == null) {
                                ErrorCode = 4;
                                isFatal = true;
                                System.out.println("Base CRL ErrorCode: 4 (error getting CRL)");
                            } else {
                                ErrorCode = crlr.getErrorCode();
                                System.out.println("Base CRL ErrorCode: " + ErrorCode);
                                if (ErrorCode == 1 || ErrorCode == 2) {
                                    signError = true;
                                }
                                if (ErrorCode > 2) {
                                    isFatal = true;
                                }
                            }
                        } else {
                            crls.add(crl);
                        }

                        // A missing delta CRL sets isFatal but leaves ErrorCode as the base step
                        // left it.
                        crl = crlr.getCRL((X509Certificate) certChain[i], 20, true);
                        if (crl == null || crlr.getErrorCode() != 0) {
                            if (crl == null) {
                                System.out.println("Delta CRL ErrorCode: 4 (error getting CRL)");
                                isFatal = true;
                            } else {
                                ErrorCode = crlr.getErrorCode();
                                System.out.println("Delta CRL ErrorCode: " + ErrorCode);
                                if (ErrorCode == 1 || ErrorCode == 2) {
                                    signError = true;
                                }
                                if (ErrorCode > 2) {
                                    isFatal = true;
                                }
                            }
                        } else {
                            crls.add(crl);
                        }

                        // ErrorCode holds the delta code when the delta step returned a CRL with
                        // an error, otherwise the base step's code; any nonzero value asks the
                        // user whether to continue.
                        if (ErrorCode > 0) {
                            String stError = resource.getString("error.sign1") + "\n";
                            if (ErrorCode == 1 || ErrorCode == 2) {
                                //bad certificate CRL
                                stError += resource.getString("cert.badCRL");
                            } else {
                                stError += resource.getString("cert.checkCRL");
                            }
                            int ret = JOptionPane.showConfirmDialog(
                                    null, stError + "\n"
                                    + "CN=" + X509Utils.getPrincipalField(((X509Certificate) certChain[i])
                                                    .getSubjectDN(), "CN") + "\n" + "\n"
                                    + resource.getString("message.continue"),
                                    jcsrError.getErrorString("window.warning"), JOptionPane.YES_NO_OPTION);
                            // Any answer other than Yes returns without signing.
                            if (ret != 0) {
                                return;
                            }
                        }
                    } // for

                // Codes 1 or 2 for any chain element set signError, so the method returns below
                // before signing even when the user chose to continue.
                if (!signError && crls.size() > 0) {
                    X509CRL[] crl_array = new X509CRL[crls.size()];
                    for (int i = 0; i < crls.size(); ++i) {
                        crl_array[i] = (X509CRL) crls.get(i);
                    }
                    try {
                        // All collected base and delta CRLs are archived in the signature; failing
                        // to build the archive blocks signing.
                        rva = new RevocationInfoArchival(crl_array, null, null);
                    } catch (Exception e) {
                        signError = true;
                        showMessageError(resource.getString("error.sign1")
                                + "\n" + e.toString());
                    }
                }

                if (signError) {
                    return;
                }

                // tsa.default equal to 1 uses tsa.1 when non-empty, else falls back to tsa.0; a
                // missing tsa.default throws here and reaches the outer catch as a signing error.
                String selUrl = properties.getProperty("tsa.default");
                String tsaUrl = properties.getProperty("tsa.0");
                if (selUrl.equals("1")) {
                    try {
                        selUrl = properties.getProperty("tsa.1");
                        if (selUrl != null && !selUrl.equals("")) {
                            tsaUrl = selUrl;
                        }
                    } catch (Exception e) {
                        //do nothing
                    }
                }

                // signError stays true until a sign call returns, so any failure path below skips
                // writing the output.
                signError = true;
                try {
                    apiSignaturePdf.sign(fis, new Date(), tsaUrl, rva, rect, -1, "Sign_" + size, fos);
                    signError = false;
                } catch (Exception e) {
                    // On failure, an algorithm name containing SHA2 gets one retry with a name
                    // formed by SHA1 plus the text starting two characters past the match, after
                    // reopening the input; a name without SHA2 is rethrown as SignatureException.
                    int n = alg.indexOf("SHA2");
                    if (n == -1) {
                        throw new SignatureException(e.getMessage());
                    }
                    String alg_sha = alg.substring(n + 2);
                    alg_sha = "SHA1" + alg_sha;
                    fis = new FileInputStream(inputFileName);
                    apiSignaturePdf.initSign(cert, alg_sha);
                    apiSignaturePdf.sign(fis, new Date(), tsaUrl, rva, rect, -1, "Sign_" + size, fos);
                    signError = false;
                }

            } catch (Exception ee) {
                signError = true;
                showMessageError(resource.getString("error.sign1")
                        + "\n" + ee.toString());
                return;
            } finally {
                try {
                    // Closing a ByteArrayOutputStream has no effect on its contents, so
                    // toByteArray below still returns the signed bytes.
                    fis.close();
                    fos.close();
                } catch (Exception e) {
                    //do nothing
                }
            }

            if (signError) {
                return;
            }

            FileOutputStream outstream = null;
            try {
                // The original is left unchanged: report.pdf is written to report.pdf.sign.pdf,
                // overwriting an earlier one of that name.
                outstream = new FileOutputStream(inputFileName + ".sign.pdf");
                outstream.write(fos.toByteArray());
                showMessageInfo(resource.getString("sign.signed") + "\n"
                        + inputFileName + ".sign.pdf");
            } catch (Exception e) {
                showMessageError(resource.getString("error.sign1")
                        + "\n" + e.toString());
                return;
            } finally {
                try {
                    outstream.close();
                } catch (Exception e) {
                    //do nothing
                }
            }

        } else {
            showMessageError(resource.getString("docNotSelected"));
        }

    }

    @Action
    public void actionPrint() {

        // Hands the path to Executable, which is asked to open and then print the document; only
        // IOException is caught.
        if (inputFileName != null && !inputFileName.equals("")) {
            try {
                Executable exe = new Executable();
                exe.openDocument(inputFileName);
                exe.printDocument(inputFileName, true);
            } catch (IOException e) {
                showMessageError(e.toString());
            }
        } else {
            showMessageError(resource.getString("docNotSelected"));
        }
    }

    /**
     * Make copy signature file.
     */
    @Action
    public void actionSaveAS() {

        // Copies the open document byte for byte into a folder the user picks, keeping its file
        // name.
        if (inputFileName != null && !inputFileName.equals("")) {

            FileOutputStream os = null;
            FileInputStream fis = null;
            JFileChooser fc = new JFileChooser();
            JFileChooser.setDefaultLocale(locale);
            fc.setDialogTitle(api_resource.getString("button.save"));
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            fc.setApproveButtonText(api_resource.getString("button.take"));
            // The chooser selects folders only, so the copy's name always comes from
            // inputFileName.
            if (JFileChooser.APPROVE_OPTION == fc.showSaveDialog(null)) {
                String path = fc.getSelectedFile().getAbsolutePath();
                if (path == null || path.equals("")) {
                    return;
                }
                try {
                    File copy = new File(path, new File(inputFileName).getName());
                    // The document's own folder already holds it; writing onto it would empty it.
                    if (copy.getCanonicalPath().equals(new File(inputFileName).getCanonicalPath())) {
                        return;
                    }
                    os = new FileOutputStream(copy);
                    fis = new FileInputStream(inputFileName);
                    // available() sizes the buffer to the whole file when known; 0 falls back to
                    // 8096 bytes per read.
                    int blockSize = fis.available();
                    if (blockSize == 0) {
                        blockSize = 8096;
                    }
                    byte[] outBuffer = new byte[blockSize];
                    int readSize = 0;
                    while ((readSize = fis.read(outBuffer)) != -1) {
                        os.write(outBuffer, 0, readSize);
                    }
                    os.close();
                    fis.close();
                } catch (Exception ex) {
                    showMessageError(api_resource.getString("error.saving")
                            + "\n" + ex.toString());
                } finally {
                    try {
                        os.close();
                    } catch (Exception ex) {
                        //do nothing
                    }
                    try {
                        fis.close();
                    } catch (Exception ex) {
                        //do nothing
                    }
                }
            }
        } else {
            showMessageError(resource.getString("docNotSelected"));
        }
    }

    /**
     * Rebuilds the tree from scratch: one root child per chain, holding the signer, with each
     * issuer one level deeper, so the last chain element is the deepest node. vchain null gives a
     * root-only tree. It reads isCertValid, isSignValid and isRevValid by the chain's index and
     * appends to subjectCNs, so those lists must be filled for every chain first.
     */
    private void createSignTree(Vector<Certificate[]> vchain) {

        if (root != null) {

            // The old root is detached and emptied before a new root object replaces it.
            root.removeAllChildren();
            root.removeFromParent();
            root.removeAllChildren();
        }
        SignedByRow sbr = new SignedByRow(rootName, "iconTree");
        root = new DefaultMutableTreeNode(sbr);

        if (vchain != null) {

            int size = vchain.size();
            DefaultMutableTreeNode child;
            String isValid = "";
            String strToCheck = "";
            String icon = "";
            String cnIssuer;
            Certificate[] chain;

            for (int j = 0; j < size; j++) {
                cnIssuer = "";
                strToCheck = "";
                boolean isAllValid = true;
                boolean isOneValid = true;
                boolean isHaveWarn = false;
                chain = vchain.get(j);

                // validation status codes of the chain's certificates
                Integer[] isValid_cert = isCertValid.get(j);
                // isAllValid turns false for any nonzero code below 4, that is -1, 1, 2 or 3, and
                // codes 4, 5 or 6 set isHaveWarn. Codes {0, 5, 0} with a good signature give the
                // signer the warning icon.
                for (int x = 0; x < isValid_cert.length; ++x) {
                    if (isValid_cert[x] != 0 && isValid_cert[x] < 4) {
                        isAllValid = false;
                    } else if (isValid_cert[x] > 3) {
                        isHaveWarn = true;
                    }
                }

                // The label uses the CN of the last chain element; for a one-element chain that is
                // the signer.
                if (chain.length > 0) {
                    cnIssuer = PKIUtils.getPrincipalField(
                            ((X509Certificate) chain[chain.length - 1]).getSubjectDN(), "CN");
                }

                // A one-element chain is its own signer, so it gets the signer prefix and its CN
                // goes into subjectCNs here.
                if (chain.length < 2) {
                    strToCheck = resource.getString("sign.X509SubjectDN") + " ";
                    subjectCNs.add(cnIssuer);
                }

                strToCheck += cnIssuer;

                // A signature counts as good only when it verified and its revision did not
                // change.
                boolean isSignOk = (isSignValid.get(j) && !isRevValid.get(j));
                icon = "iconTreeBad";
                if (chain.length < 2) {
                    if (isSignOk && isAllValid) {
                        icon = "iconTreeOK";
                        if (isHaveWarn) {
                            icon = "iconTreeWarning";
                        }
                    }
                } else {
                    // The top node of a longer chain takes its icon only from its own code.
                    icon = "iconTreeOK";
                    int x = chain.length - 1;
                    if (isValid_cert[x] != 0 && isValid_cert[x] < 4) {
                        icon = "iconTreeBad";
                    } else if (isValid_cert[x] > 3) {
                        icon = "iconTreeWarning";
                    }
                }
                sbr = new SignedByRow(strToCheck, icon);
                child = new DefaultMutableTreeNode(sbr);

                if (chain.length > 1) {
                    DefaultMutableTreeNode issChild;
                    // Each step makes a node for chain[k] and hangs the previous node under it, so
                    // after k = 0 the signer node is outermost and is the one added to root.
                    for (int k = chain.length - 2; k > -1; --k) {
                        String issN = PKIUtils.getPrincipalField(
                                ((X509Certificate) chain[k]).getSubjectDN(), "CN");
                        isValid = "";
                        icon = "iconTreeOK";
                        // The signer node's icon reflects the whole chain and the signature;
                        // issuer nodes reflect only their own code.
                        if (k == 0) {
                            strToCheck = resource.getString("sign.X509SubjectDN") + " ";
                            subjectCNs.add(issN);
                            if (isSignOk && isAllValid) {
                                icon = "iconTreeOK";
                                if (isHaveWarn) {
                                    icon = "iconTreeWarning";
                                }
                            } else {
                                icon = "iconTreeBad";
                            }
                        } else {
                            strToCheck = "";
                            icon = "iconTreeOK";
                            if (isValid_cert[k] != 0 && isValid_cert[k] < 4) {
                                icon = "iconTreeBad";
                            } else if (isValid_cert[k] > 3) {
                                icon = "iconTreeWarning";
                            }
                        }
                        strToCheck += issN;
                        sbr = new SignedByRow(strToCheck, icon);
                        issChild = new DefaultMutableTreeNode(sbr);
                        issChild.add(child);
                        child = issChild;
                    }
                }
                root.add(child);
            }
        }

        // An existing model receives the new root and is told the structure changed; otherwise a
        // model is created once.
        if (treeModel != null) {
            treeModel.setRoot(root);
            treeModel.nodeStructureChanged(root);
            treeModel.nodeChanged(root);
        } else {
            treeModel = new DefaultTreeModel(root);
        }
        // Icons travel as a client property, and the renderer is set after the model so the new
        // nodes draw with it.
        jTree1.putClientProperty("JTree.icons", makeIcons());
        jTree1.setModel(treeModel);
        jTree1.setCellRenderer(renderer);
        // Selects the root row; this notifies valueChanged when the selection changes, clearing
        // the detail fields.
        jTree1.setSelectionRow(0);
        if (jScrollPaneTree != null) {
            jScrollPaneTree.setViewportView(jTree1);
            jScrollPaneTree.validate();
        }
    }

    /**
     * Adding icon to cert status indicator.
     * @return icons by key
     */
    private Hashtable<String, Icon> makeIcons() {
        // The four tree icons are loaded only on the first call and reused afterwards.
        if (treeIcons == null) {
            treeIcons = new Hashtable<String, Icon>();
            treeIcons.put("iconTree", new ImageIcon(
                    PDFSigner.class.getResource("resources/id_card.png")));
            treeIcons.put("iconTreeOK", new ImageIcon(
                    PDFSigner.class.getResource("resources/id_card_ok.png")));
            treeIcons.put("iconTreeBad", new ImageIcon(
                    PDFSigner.class.getResource("resources/id_card_error.png")));
            treeIcons.put("iconTreeWarning", new ImageIcon(
                    PDFSigner.class.getResource("resources/id_card_warning.png")));
        }
        return treeIcons;
    }
    
    /**
     * Clear all summary information panels and show the overall verification result
     *
     */  
    private void clearAll(){
           
        // Resets every detail field, icon, selected certificate and stored CRL, then shows the
        // overall verdict: no document, unsigned, or the aggregate over isSignValid. It calls
        // equals on inputFileName, so that must be non-null; valueChanged runs it before filling
        // the fields for a new selection.
        selectedSignIndex = -1;
        
        selectedCert = null;
        
        if (!inputFileName.equals("")) jButtonView.setEnabled(true);
        else jButtonView.setEnabled(false);

        // The Sign button is only ever disabled here, when the frame is not in desktop mode or no
        // file is named.
        if (!(isDesktop) || (inputFileName==null || (inputFileName.equals("")))) {
            jButtonSign.setEnabled(false);
        } 
        jButtonTabSummaryViewCert.setEnabled(false);
        jTextFieldCNSelectedCert.setText("");
        
        jTextFieldLocation.setText("");
        jTextFieldReason.setText("");
        jTextFieldSignTime.setText("");
        jTextFieldSubjectCN.setText("");
        
        jTextAreaCertOK.setText("");
        jLabelCertOK.setIcon(null);

        jLabelLocalTimeWarning.setText("");
        jLabelLocalTimeWarning.setIcon(null);
        
        jTextAreaTimeStamp.setText("");
        jLabelTimeStamp.setIcon(null);

        jTextAreaDocOK.setText("");
        
        jTextFieldHashAlg.setText("");
        jTextFieldSignAlg.setText("");

        jButtonViewRevision.setEnabled(false);

        jTextFieldDocCurrVersion.setText("");
        jTextFieldDocTotalVersion.setText("");

        jLabelDocRevIsOK.setText("");
        jLabelDocRevIsOK.setIcon(null);
        
        jTextFieldTabDateTimeValue.setText("");
        
        jLabelTabDateTimeLocalTime.setText("");
        jLabelTabDateTimeLocalTime.setIcon(null);

        jTextAreaTabDateTimeTimestamp.setText("");
        jLabelTabDateTimeTimestamp.setIcon(null);
        
        jButtonViewCertTimestamp.setEnabled(false);

        jTextFieldTsaCN.setText("");

        jButtonViewSelectedCert.setEnabled(false);
        jButtonVerifyOnCRL.setEnabled(false);
        jButtonViewBaseSignCRL.setEnabled(false);
        jButtonViewBaseDeltaCRL.setEnabled(false);
        jButtonViewBaseCurrCRL.setEnabled(false);
        jButtonViewDeltaCurrCRL.setEnabled(false);
        
        jTextFieldCNSelectedCert.setText("");
        jLabelSelectedCert.setIcon(null);
        jTextAreaSelectedCert.setText("");
        selectedCert = null;

        jTextAreaCRL.setText("");
        jLabelCRL.setIcon(null);

        jTextAreaSignCRL.setText("");
        jLabelSignCRL.setIcon(null);
        jLabelCurrCRL.setText("");
        jLabelCurrCRL.setIcon(null);
        
        jTextFieldSignCRLIssuer.setText("");
        jTextAreaSignCRL.setText("");
        jLabelCurrCRL.setIcon(null);
        
        jTextFieldCurrCRLIssuer.setText("");
        jTextAreaCurrCRL.setText("");
        
        signCRL = null;
        signDeltaCRL = null;
        currCRL = null;
        currDeltaCRL = null;
        
        jLabelJavaScript.setIcon(null);
        jTextAreaJavaScript.setText("");
        
        // An empty name takes precedence over the signature count; only a named file reaches the
        // signature checks.
        if (inputFileName.equals("")){
            jTextAreaSignOK.setText(resource.getString("docNotSelected"));
            jLabelSignOK.setIcon(iconDocBad);
            jTextAreaDocOK.setText(resource.getString("docNotSelected"));
            jLabelDocOK.setIcon(iconDocBad);
        } else if (signNumbers == 0){
            jTextAreaSignOK.setText(api_resource.getString("sign.notSigned"));
            jLabelSignOK.setIcon(iconDocBad);
            jTextAreaDocOK.setText(api_resource.getString("sign.notSigned"));
            jLabelDocOK.setIcon(iconDocBad);
            
        } else {
            jTextAreaSignOK.setText(resource.getString("signNumbers") + " " + signNumbers);
            
            boolean isTotalValid = true;

            // isTotalValid turns false at the first false entry and stays false; with no entries
            // it stays true.
            for (int i=0; i<isSignValid.size(); i=i+1){
                if ((isTotalValid == false) || (isSignValid.get(i) == false)) isTotalValid = false;
                else isTotalValid = true;
            }

            if (!isTotalValid) {
                commonVerifyResult = resource.getString("info.verifySign") + resource.getString("info.bad") + ". " + resource.getString("error.sign2");
                jLabelSignOK.setIcon(iconDocBad);
                jLabelDocOK.setIcon(iconDocBad);
            } else {
                commonVerifyResult = resource.getString("sign.okAll");
                if (isChanged) {
                    commonVerifyResult += (" " + resource.getString("doc.isChangedDoc"));
                    jLabelSignOK.setIcon(iconDocBad);
                    jLabelDocOK.setIcon(iconDocBad);
                } else {
                    jLabelSignOK.setIcon(iconDocOK);
                    jLabelDocOK.setIcon(iconDocOK);
                }                    
            }
            
            jTextAreaSignOK.setText(commonVerifyResult);
            jTextAreaDocOK.setText(commonVerifyResult);
            jLabelVerify.setText(commonVerifyResult); 
        }
    }

   /**
    * Fills every tab for the selected node. It first clears all fields, then climbs from the node
    * to the one just under the root, counting levels in nSeparator; that count is the selected
    * certificate's index in the chain, 0 for the signer and 1 for its issuer. The signature index
    * reads pkcs7s and the parallel lists, which must all belong to the same tree.
    */
   @Override
   public void valueChanged(TreeSelectionEvent event)
    {
        // Clearing first means a selection that fails partway leaves blank fields rather than
        // another signature's data.
        clearAll();
        DefaultMutableTreeNode testNode = (DefaultMutableTreeNode) jTree1.getLastSelectedPathComponent();
        if (testNode == null)
            return;

        // The node's label is matched against certificate CNs further down.
        String selectedName = ((SignedByRow) testNode.getUserObject()).getName();

        int nSeparator = 0;

        // Вычисление номер подписи из выбраного узла дерева
        if (root.getUserObject().equals(testNode.getUserObject()))
        {
            selectedSignIndex = -1;
        }
        else
        {
            // Each step up adds one to nSeparator until the parent is the root.
            while (!((DefaultMutableTreeNode) testNode.getParent())
                        .getUserObject().equals(root.getUserObject()))
            {
                testNode = (DefaultMutableTreeNode) testNode.getParent();
                nSeparator ++;
            }

            // The position among the root's children is the signature index into pkcs7s and the
            // parallel lists.
            selectedSignIndex = root.getIndex(testNode);
        }

        PdfPKCS7 pkcs7 = null;

        if (selectedSignIndex != -1)
        {
            // A null entry means verification threw for this signature; the bad-structure branch
            // at the end handles it.
            pkcs7 = pkcs7s[selectedSignIndex];

            Certificate[] chain = null;

            if (pkcs7 != null)
            {
                chain = pkcs7.getSignCertificateChain();

                // Кнопка показа сертификат в панели Сводная
                jButtonTabSummaryViewCert.setEnabled(true);
                // Кнопка показа изменении
                jButtonViewRevision.setEnabled(true);
            }

            // Подпись
            String infoText;

            // A valid flag implies a non-null PdfPKCS7 at the same index, so pkcs7 can be used
            // directly here.
            if (isSignValid.get(selectedSignIndex).booleanValue())
            { // Подпись - ОК

                infoText = resource.getString("sign.isOK") + " ";

                if (!pkcs7.itIsSignature())
                    infoText += resource.getString("sign.itIsTimestamp");
                else
                    infoText += resource.getString("sign.itIsSignature");

                // Иконка и строка если документ парамтр имеет-OK но к-то были изменения(плохо)
                if (isChanged)
                  jLabelSignOK.setIcon(iconDocBad);
                // Иконка и строка если документ парамтры имеет и не было изменении -OK
                else jLabelSignOK.setIcon(iconDocOK);
                // Иконка и строка если документ парамтры имеет-OK
                jLabelDocOK.setIcon(iconDocOK);
                // Иконка и строка для изменении в панели сводная
                jLabelDocRevIsOK.setText(resource.getString("doc.revIsOK"));
                jLabelDocRevIsOK.setIcon(iconDocOK);

                try
                {
                  // A true revision flag means the revision changed after this signature, which
                  // overrides the OK revision text set above.
                  if (isRevValid.get(selectedSignIndex).booleanValue()) {
                    jLabelDocRevIsOK.setText(resource.getString("doc.isChangedRev"));
                    jLabelDocRevIsOK.setIcon(iconDocBad);
                  }
                }
                catch (Exception ex) {
                }
            }
            else
            { // Подпись -Bad

                // Invalid or missing signatures get the bad icons; pkcs7 may be null here, hence
                // the guard.
                infoText = resource.getString("sign.isBad") + " ";

                if (pkcs7 != null && !pkcs7.itIsSignature())
                    infoText += resource.getString("sign.itIsTimestamp");
                else
                    infoText += resource.getString("sign.itIsSignature");

                // Иконка и строка если подпись Bad -
                jLabelSignOK.setIcon(iconDocBad);
                // Иконка и строка если докметн Bad -
                jLabelDocOK.setIcon(iconDocBad);
                // Иконка и строка для изменении Bad -
                jLabelDocRevIsOK.setText(resource.getString("doc.revIsBad"));
                jLabelDocRevIsOK.setIcon(iconDocBad);
        }

            // Поле как подпись-невидим
        if (pkcs7 != null)
            if (pdfapi.signatureIsInvisible(pkcs7.getSignName()))
                infoText += " " + resource.getString("sign.isInvisible");

            // Поле айкна если докуметн изменился колличесва версии
            if (isChanged)
                infoText += " " + resource.getString("doc.isChangedDoc");

            // Панел сводная и панел документ
            jTextAreaSignOK.setText(infoText); // для панели Сводная
            jTextAreaDocOK.setText(infoText); // для панели документ

            // Сертификат
            selectedCert = null;
            // Codes for every certificate of the selected signature, indexed like its chain.
            Integer[] isCertValidForSign = isCertValid.get(selectedSignIndex);

            int indexCert = 0;
            String txtCertInfo = null;

            if (chain != null)
            {
                // The node is matched to a certificate when its label ends with the certificate's
                // CN; the first matching chain element wins.
                for (int i=0; i<chain.length; i++)
                {
                    X509Certificate cert = (X509Certificate) chain[i];

                // Предмет имя CN
                txtCertInfo = PKIUtils.getPrincipalField(cert.getSubjectDN(),"CN");

                    if (selectedName.endsWith(txtCertInfo))
                    {
                        indexCert = i;
                        String email = PKIUtils.getPrincipalField(cert.getSubjectDN(),"E");
                        // The email comes from E, then EMAILADDRESS, then the RFC822 entry of the
                        // subject alternative name with its 12-character prefix removed; an empty
                        // result adds nothing to the text.
                        if (email.equals(""))
                          email = PKIUtils.getPrincipalField(cert.getSubjectDN(),"EMAILADDRESS");
                        if (email.equals("")) try {
                          email = X509Utils.getSubjectAlternativeName(cert);
                          if (email.indexOf("RFC822Name: ") != -1)
                            email = email.substring(12);
                          else
                            email = "";
                        }
                        catch (Exception ex) {
                        }
                        if  ((email != null) && (email.length() > 0))
                          txtCertInfo += " <" + email + ">";

                        selectedCert = (X509Certificate) chain[i];

                        jTextFieldCNSelectedCert.setText(txtCertInfo);
                        break;
                    }
                }
            }

            // The view and online CRL check buttons only make sense once a certificate was
            // matched.
            if (selectedCert != null)
            {
                jButtonViewSelectedCert.setEnabled(true);
                jButtonVerifyOnCRL.setEnabled(true);
                // Флаг есть ошибка в сертификат
                boolean errorCert = false;
                // Флаг есть предупреждение
                boolean errorOrWarning = false;

            // Codes 1 to 3 give the error icon and 4 to 6 the warning icon; 0 gives the OK icon.
            if (isCertValidForSign[indexCert].intValue() > 0 && isCertValidForSign[indexCert].intValue() < 4)
                    errorCert = true;
            else
            if (isCertValidForSign[indexCert].intValue() > 3)
                    errorOrWarning = true;

                  // Codes 1 to 4 replace the text entirely, 5 and 6 extend it, and 0 adds the
                  // not-revoked note for non-self-issued certificates; a self-issued certificate
                  // then also gets the root note.
                  infoText = resource.getString("cert.isValid") + " ";
                  // Если подпись плохо-Ошибка
                  if (isCertValidForSign[indexCert].intValue() == 1)
                    infoText = resource.getString("info.verifySign")
                        + resource.getString("info.bad");
                else
                  // Сертификат просрочен-Ошибка
                  if (isCertValidForSign[indexCert].intValue() == 4)
                      infoText = api_resource.getString("cert.isExpired");
                else
                  // До действительно-Ошибка
                  if (isCertValidForSign[indexCert].intValue() == 3)
                      infoText = api_resource.getString("cert.isNotYetValid");
                else
                  // Отозвано-Ошибка
                  if (isCertValidForSign[indexCert].intValue() == 2)
                          infoText = api_resource.getString("cert.isRevoked");
                else
                  if (isCertValidForSign[indexCert].intValue() == 5)
                      infoText += resource.getString("crl.notBeVerified") + " ";
                else
                if (isCertValidForSign[indexCert].intValue() == 6)
                    infoText += resource.getString("cert.chainIsIncomplete") + " ";
                else
                  if (!selectedCert.getIssuerDN().equals(selectedCert.getSubjectDN()))
                      infoText += resource.getString("cert.isNotRevok");

                  // Если корневой сертификат
                  if (selectedCert.getIssuerDN().equals(selectedCert.getSubjectDN()))
                    infoText += resource.getString("cert.isRoot");

                  // Состояние выбранного сертификата
                  jTextAreaSelectedCert.setText(infoText);

                  // Если есть ошибка в сертификат
                  if (errorCert == true)
                  {
                      jLabelSelectedCert.setIcon(iconCertBad);
                }
                // Если есть предупреждение
                else if (errorOrWarning == true)
                {
                    jLabelSelectedCert.setIcon(iconCertWarning);
                }
                else
                {
                    jLabelSelectedCert.setIcon(iconCertOK);
                }
            }
            else
            {
                // Сертификат не выбран-Предупреждение
                jTextAreaSelectedCert.setText(resource.getString("cert.notSelected"));
                // Иконка предупреждение
                jLabelSelectedCert.setIcon(iconCertWarning);

        }
        }

        // Подписанный
        if (selectedSignIndex != -1 && pkcs7 != null)
        {
            String infoText;

            // The summary shows the signer name that createSignTree recorded for this signature,
            // extended by the signer's email.
            selectedName = subjectCNs.get(selectedSignIndex);

            Certificate[] pkc = pkcs7.getSignCertificateChain();

            // The email lookup uses the first chain element, the signer.
            String tmpEmail = PKIUtils.getPrincipalField(((X509Certificate) pkc[0]).getSubjectDN(),"E");

            if (tmpEmail.equals(""))
            {
                tmpEmail = PKIUtils.getPrincipalField(((X509Certificate) pkc[0]).getSubjectDN(),"EMAILADDRESS");
            }

            if (tmpEmail.equals(""))
            {
                try
                {
                    tmpEmail = X509Utils.getSubjectAlternativeName((X509Certificate) pkc[0]);
                    if ( tmpEmail.indexOf("RFC822Name: ") != -1)
                        tmpEmail = tmpEmail.substring(12);
                    else
                        tmpEmail = "";

                }
                catch (Exception e)
                {
                }
            }

            if  ((tmpEmail != null) && (tmpEmail.length() > 0))
              selectedName += " <" + tmpEmail + ">";

        jTextFieldSubjectCN.setText(selectedName);

            jTextFieldReason.setText(pkcs7.getReason());
            jTextFieldLocation.setText(pkcs7.getLocation());

            // TimeStamp
            String tsName = null;
            boolean tsOK = false;
            boolean tsControlOK = false;
            TimeStampToken timestamp = null;

            try {
            // A token that cannot be read is treated as absent.
            timestamp = pkcs7.getTimeStampToken();
            }
            catch (Exception ex) {
            }

            // Cleared so the timestamp view button never opens a previous selection's certificate.
            timestampCertChain = null;

            if (timestamp != null)
            {
            try
                {
                // tsOK ends true only when verify returns non-null without throwing and the token
                // carries at least one certificate, since the check below clears it otherwise. The
                // imprint check applies only to signatures; a timestamp-only entry passes it.
                if (timestamp.verify() != null) timestampCertChain = timestamp.getCertificates();
                  tsOK = true;

              if (pkcs7.itIsSignature())  {
                tsControlOK = pkcs7.verifyTimestampImprint();
              }
                else tsControlOK = true;
                }
                catch (Exception ex)
                {
                }

            // A token without certificates counts as not verified.
            if ((timestampCertChain == null) || (timestampCertChain.length == 0)) tsOK = false;

                    infoText = resource.getString("sign.tspIsPresent") + " ";

        if (tsOK)
                {
                    // The token's generation time replaces the signer's claimed time in the time
                    // fields.
                    tsName = getLocaleDate(timestamp.getTSTInfo().getGenTime());

            infoText += resource.getString("sign.tspIsOK") + " ";
                    if (tsControlOK) {
                            infoText += resource.getString("timestamp.isFromThisSignOK");
                            jLabelTimeStamp.setIcon(iconTSTokenOK);
              jLabelTabDateTimeTimestamp.setIcon(iconTSTokenOK);
                    } else {
                            infoText += resource.getString("timestamp.isFromThisSignBad");
                            jLabelTimeStamp.setIcon(iconTSTokenBad);
              jLabelTabDateTimeTimestamp.setIcon(iconTSTokenBad);
                    }
                    jTextAreaTimeStamp.setText(infoText);
                    jTextFieldSignTime.setText(tsName);
                    jButtonViewCertTimestamp.setEnabled(true);

                    jTextFieldTabDateTimeValue.setText(tsName);
                    jTextAreaTabDateTimeTimestamp.setText(infoText);

              // The TSA field shows the CN and email of the token's first certificate.
              String txtCertInfo = PKIUtils.getPrincipalField(((X509Certificate)timestampCertChain[0]).getSubjectDN(),"CN");
                    String email = PKIUtils.getPrincipalField(((X509Certificate)timestampCertChain[0]).getSubjectDN(),"E");
                      if (email.equals("")) email = PKIUtils.getPrincipalField(((X509Certificate)timestampCertChain[0]).getSubjectDN(),"EMAILADDRESS");
                      if  ((email != null) && (email.length() > 0))
              txtCertInfo += " <" + email + ">";

              jTextFieldTsaCN.setText(txtCertInfo);
                }
                else
                {
                    jTextAreaTimeStamp.setText(resource.getString("sign.tspIsPresent") + " " + resource.getString("sign.tspIsBad"));
                    jLabelTimeStamp.setIcon(iconTSTokenBad);
                    jTextAreaTabDateTimeTimestamp.setText(resource.getString("sign.tspIsPresent") + " " + resource.getString("sign.tspIsBad"));
                    jLabelTabDateTimeTimestamp.setIcon(iconTSTokenBad);
                    jTextFieldTsaCN.setText("");
                }
            }
            else
            {
                jTextAreaTimeStamp.setText(resource.getString("sign.tspIsNotPresent"));
                jLabelTimeStamp.setIcon(iconTSTokenWarning);
                jTextAreaTabDateTimeTimestamp.setText(resource.getString("sign.tspIsNotPresent"));
                jLabelTabDateTimeTimestamp.setIcon(iconTSTokenWarning);
            }

            // Время подпись
            Calendar calendar = pkcs7.getSignDate();
            String locTime;
            // The signer's own time fills the time fields only when no valid timestamp did;
            // otherwise it is shown as extra information beside the timestamp.
            if (calendar != null)
            {
                locTime = getLocaleDate(calendar.getTime());

                if (!tsOK)
                {
                    jTextFieldSignTime.setText(locTime);
                    jLabelLocalTimeWarning.setText(resource.getString("sign.localTime"));
                    jLabelLocalTimeWarning.setIcon(iconWarning);

                    jLabelTabDateTimeLocalTime.setText(resource.getString("sign.localTime"));
                    jLabelTabDateTimeLocalTime.setIcon(iconWarning);

                    jTextFieldTabDateTimeValue.setText(locTime);
                }
                else
                {
                    jLabelLocalTimeWarning.setText(resource.getString("sign.localTimeIsPresent") + locTime);
                    jLabelLocalTimeWarning.setIcon(iconInfo);

                    jLabelTabDateTimeLocalTime.setText(resource.getString("sign.localTimeIsPresent") + locTime);
                    jLabelTabDateTimeLocalTime.setIcon(iconInfo);
                }
            }
            else
            { // Если время не установлена в подписи

                jLabelLocalTimeWarning.setText(resource.getString("sign.localTimeNotPresent"));
                jLabelLocalTimeWarning.setIcon(iconInfo);

                jLabelTabDateTimeLocalTime.setText(resource.getString("sign.localTimeNotPresent"));
                jLabelTabDateTimeLocalTime.setIcon(iconInfo);
            }

            // CRL и Все сертификат
            Integer[] isCertValidForSign = isCertValid.get(selectedSignIndex);

            // totalChainOK is the sum of the codes, so it is 0 when every code is 0;
            // totalChainInfo drops to 0 when any code is 1, 2 or 3, choosing the error rather than
            // the warning wording.
            int totalChainOK = 0;
            int totalChainInfo = 1;
            for (int i=0; i<isCertValidForSign.length; i++)
        {
        totalChainOK += isCertValidForSign[i].intValue();
        if (isCertValidForSign[i].intValue() > 0 && isCertValidForSign[i].intValue() < 4)
            totalChainInfo = 0;
      }

            // These are the CRLs embedded in the signature itself, not downloaded ones.
            Collection crlCol = pkcs7.getCRLs();

            if (crlCol != null && crlCol.size() > 0)
            {
                    X509CRL[] tempCRLs = null;
                    X509CRL[] crls = null;
                    // false, если хотя бы один элемент не является X509CRL
                    boolean problem = true;

                    tempCRLs = new X509CRL[crlCol.size()];
                    Iterator iCRLs = crlCol.iterator();
                    int cc = 0;
                    while (iCRLs.hasNext())
                    {
                        try
                        {
                            // problem stays true only while every element casts to X509CRL.
                            tempCRLs[cc++] = (X509CRL) iCRLs.next();
                        }
                        catch (Exception ex)
                        {
                        problem = false;
                    }
                }

                    boolean isRevoked = false;

                    // Both view buttons stay disabled unless a matching embedded CRL is found
                    // below.
                    jButtonViewBaseSignCRL.setEnabled(false);
                    jButtonViewBaseDeltaCRL.setEnabled(false);

            int countCDP = 0;

                    if (problem) {

                        crls = new X509CRL[tempCRLs.length];
              for (int j=0; j<tempCRLs.length; j++) crls[j] = tempCRLs[j];

                        if (pkc != null) {
                            for (int i=0; i<pkc.length; i++) {
                                X509Certificate cert = (X509Certificate)pkc[i];

                boolean root = cert.getIssuerDN().equals(cert.getSubjectDN());

                // countCDP counts, over non-self-issued chain certificates, each delta and each
                // base distribution point extension present. A signer and an intermediate that
                // each carry only the base extension give 2, so two embedded CRLs show OK and one
                // shows the incomplete-list warning.
                if (!root) {
                  if (cert.getExtensionValue("2.5.29.46") != null) countCDP ++;
                  if (cert.getExtensionValue("2.5.29.31") != null) countCDP ++;
                }

                  // Any embedded CRL listing any chain certificate marks the whole chain revoked.
                  for (int ii=0; ii<crls.length; ii++) if (crls[ii].isRevoked(pkc[i])) isRevoked = true;
                            }
                        }

                        infoText = api_resource.getString("crl.isPresent");

              if (isRevoked) {
                infoText = infoText + " " + api_resource.getString("crl.oneCertFromChainIsRevoked");
                jLabelCRL.setIcon(iconCrlBad);
              }
              else
                if (countCDP != crls.length) {
                infoText = infoText + " " + api_resource.getString("crl.giveListCRLNotFull");
                jLabelCRL.setIcon(iconCrlWarning);
                }
                else jLabelCRL.setIcon(iconCrlOK);

                        jTextAreaCRL.setText(infoText);

                // Client CRL
                      isRevoked = false;
                      // Now checks the embedded CRLs against the selected certificate alone.
                      boolean deltaCRLsign = false;
                      signDeltaCRL = null;
                      signCRL = null;
                      boolean itIsRoot = false;
                        for (int i=0; i<crls.length; i++)  {
              boolean isSignCRL = false;

              // A self-issued selected certificate has no issuer CRL, so none of these CRLs can
              // count as its own.
              itIsRoot = selectedCert.getIssuerDN().equals(selectedCert.getSubjectDN());

              if (crls[i].isRevoked(selectedCert))  {
                isRevoked = true;
              } else if (crls[i].getIssuerDN().equals(selectedCert.getIssuerDN())) {
                if (!itIsRoot) {
                  deltaCRLsign = true;
                  isSignCRL = true;
                }
              }

              // Among CRLs from selectedCert's issuer, one without the deltaCRLIndicator becomes
              // signCRL and one with it signDeltaCRL; a later match of the same kind replaces an
              // earlier one.
              if (isSignCRL) {
                  // 2.5.29.27 - deltaCRLIndicator
                  if (crls[i].getExtensionValue("2.5.29.27") == null) {
                      signCRL = crls[i];
                  } else {
                      signDeltaCRL = crls[i];
                  }
              }
              // Searching stops as soon as both kinds are found.
              if (signDeltaCRL != null && signCRL != null) break;
                        }

                        infoText = api_resource.getString("crl.isPresent") + " ";

          // Both CRLs name the issuer field; when a delta is present its issuer is the one left
          // showing.
          if (signCRL != null) {
            String publisher_name = PKIUtils.getPrincipalField(signCRL.getIssuerDN(),"CN");
              jTextFieldSignCRLIssuer.setText(publisher_name);
            jButtonViewBaseSignCRL.setEnabled(true);
          }

          if (signDeltaCRL != null) {
            String publisher_name = PKIUtils.getPrincipalField(signDeltaCRL.getIssuerDN(),"CN");
              jTextFieldSignCRLIssuer.setText(publisher_name);
            jButtonViewBaseDeltaCRL.setEnabled(true);
          }

                      // A revoked selected certificate keeps the text field as clearAll left it
                      // and only changes the icon.
                      if (isRevoked)  {
              jLabelSignCRL.setIcon(iconCrlBad);
                      } else {
                    if (deltaCRLsign) {
                      jTextAreaSignCRL.setText(infoText);
              jLabelSignCRL.setIcon(iconCrlOK);
                    } else {
                      if (itIsRoot) {
                jTextAreaSignCRL.setText(resource.getString("cert.isRoot") + " " + api_resource.getString("crl.cdpNotPresent"));
                jLabelSignCRL.setIcon(iconCrlOK);
              } else {
                      jTextAreaSignCRL.setText(api_resource.getString("crl.notPresent"));
                      jLabelSignCRL.setIcon(iconCrlWarning);
            }
            }
                        }
                  }
                  else
                  { // Невозможно проверить CRL

                    jTextAreaCRL.setText(api_resource.getString("crl.error"));
              jLabelCRL.setIcon(iconCrlBad);

              jTextAreaSignCRL.setText(api_resource.getString("crl.error"));
              jLabelSignCRL.setIcon(iconCrlBad);
                  }
            } else {
                jTextAreaCRL.setText(api_resource.getString("crl.notPresent"));
          jLabelCRL.setIcon(iconCrlWarning);

                jTextAreaSignCRL.setText(api_resource.getString("crl.notPresent"));
          jLabelSignCRL.setIcon(iconCrlWarning);
              }

            // Проверка всей сертификации
                String infoCert = null;

                // Every code 0 means the whole chain is fine; anything else picks warning or error
                // wording by totalChainInfo.
                if (totalChainOK == 0)
                {

                    infoCert = api_resource.getString("cert.isAllOK");
                    jTextAreaCertOK.setText(infoCert);
                    jLabelCertOK.setIcon(iconCertOK);
                }
                else
                {
                    if (totalChainInfo != 0) {
            infoCert = api_resource.getString("cert.warning") + " " + resource.getString("cert.selected") + " ";
                        jLabelCertOK.setIcon(iconCertWarning);
                } else {
                        infoCert = api_resource.getString("cert.isNotAllValid") + " " + resource.getString("cert.selected") + " ";
                        jLabelCertOK.setIcon(iconCertBad);
                  }

                    // nSeparator is never -1, so the selected certificate's own code always adds
                    // its specific text.
                    if (nSeparator != -1) {
                        switch (isCertValidForSign[nSeparator].intValue())   {
                            case 0:
                    infoCert += resource.getString("cert.isOK");
                                break;
                case 1:
                    infoCert += resource.getString("info.verifySign") + resource.getString("info.bad");
                                break;
                            case 2:
                    infoCert += api_resource.getString("cert.isRevoked");
                                break;
                            case 3:
                    infoCert += api_resource.getString("cert.isNotYetValid");
                                break;
                case 4:
                    infoCert += api_resource.getString("cert.isExpired");
                                break;
                case 5:
                    infoCert += resource.getString("cert.checkCRL");
                                break;
                case 6:
                    infoCert += api_resource.getString("cert.notFullChain");
                                break;
              }
                    }

                jTextAreaCertOK.setText(infoCert);
                }

                // Хеш алгоритм
                String hashAlg = pkcs7s[selectedSignIndex].getHashAlgorithm();
                // The code maps this one hash identifier to the name GOST34311; any other value is
                // shown as returned.
                if (hashAlg.equals("1.2.804.2.1.1.1.1.2.1")) hashAlg="GOST34311";

                jTextFieldHashAlg.setText(hashAlg);
                jTextFieldSignAlg.setText(pkcs7s[selectedSignIndex].getDigestAlgorithm());

                // Номер версии и колличесто версии
                jTextFieldDocCurrVersion.setText(selectedSignIndex + 1 + "");
                // The version field above adds before concatenating, so index 1 shows 2; the total
                // is the number of entries in pkcs7s.
                jTextFieldDocTotalVersion.setText(pkcs7s.length + "");

                String js;
                try
                {
                    // A null result means the document has no JavaScript; any error leaves the
                    // JavaScript fields empty.
                    js = pdfapi.getJavaScript();

                    if (js == null)
                    {
                        jLabelJavaScript.setIcon(iconCheck);
                        jTextAreaJavaScript.setText(resource.getString("doc.jsNotPresent"));
                    }
                    else
                    {
                        jLabelJavaScript.setIcon(iconWarning);
                  jTextAreaJavaScript.setColumns(6);
                        jTextAreaJavaScript.setText(resource.getString("doc.jsPresent") + "\n" + js);
                  // Moves the caret near the start so the area shows the beginning of the script
                  // text.
                  jTextAreaJavaScript.setCaretPosition(1);

                    }
                }
                catch (Exception ex)
                {
                }
            }
        else
        if (pkcs7 == null && selectedSignIndex != -1)
        { // Плохая подпись структуры или документ
                // A signature whose PdfPKCS7 is null gets the bad-structure text on both tabs.
                String badStructure = api_resource.getString("sign.badStructure");

                jLabelSignOK.setIcon(iconDocBad);
                jTextAreaSignOK.setText(badStructure);

                jLabelDocOK.setIcon(iconDocBad);
                jTextAreaDocOK.setText(badStructure);

            }
        else
        { // Все очистить

                // Selecting the root clears everything again and shows only the overall verdict.
                clearAll();
            }

        jPanelSummary.repaint();
    }

    /**
     * Writes the document as it stood at the selected signature's revision to temp.pdf in the
     * system temp folder and opens it with the desktop handler. Nothing happens without a selected
     * signature or when extractRev returns null; each call overwrites the same temporary file.
     */
    @Action
    public synchronized void actionViewRevision()
    {
        try
        {
            // The file name is fixed, so viewing another revision replaces the previous one.
            browserURI = new File(System.getProperty("java.io.tmpdir"), "temp.pdf").getPath();
            File filetemp = new File(browserURI);
            // Spaces are turned into %20 only in browserURI, not in the path used for writing.
            Matcher matchspace = Pattern.compile("( )").matcher(browserURI);
            if (matchspace.find())
                browserURI = matchspace.replaceAll("%20");
            filetemp.deleteOnExit();

            InputStream inpdf = null;
            // Root selection or no open document ends here, before any file is written.
            if (selectedSignIndex == -1 || pdfapi == null)
                return;

            inpdf = pdfapi.extractRev(pkcs7s[selectedSignIndex].getSignName());
            if (inpdf == null)
                return;
            //Write the contents to a temporary file
            FileOutputStream out = new FileOutputStream(filetemp);
            int c;
            if (inpdf != null)
            {
                // available() sizes the buffer when known; 0 falls back to 32768 bytes per read.
                int length = inpdf.available();

                if (length == 0)
                {
                    length = 4096 * 8;
                }
                byte buffer[] = new byte[length];

                try
                {
                    while ((c = inpdf.read(buffer)) > 0)
                    {
                        out.write(buffer, 0, c);
                    }
                }
                finally
                {
                    out.close();
                    inpdf.close();
                }
            }

            // Without Desktop support or its OPEN action the revision is written but not shown.
            if (Desktop.isDesktopSupported())
            {
                Desktop desktop = Desktop.getDesktop();
                if (desktop.isSupported(Desktop.Action.OPEN))
                    try
                    {
                        desktop.open(filetemp);
                    }
                    catch (Exception exc)
                    {
                        showMessageError(exc.toString());
                    }
            }
        }
        catch (java.security.AccessControlException ace)
        {
            System.out.println(ace.toString());
        }
        catch (Exception ex)
        {
            System.out.println(ex.toString());
            showMessageError(ex.toString());
        }
    }

    /**
     * Opens the selected signature's signing certificate; with the root selected nothing happens.
     */
    @Action
    public synchronized void actionUserCertView()
    {
        if (selectedSignIndex != -1)
        {
            try
            {
                viewCert(pkcs7s[selectedSignIndex].getSigningCertificate().getEncoded());
            }
            catch (Exception e)
            {
                showMessageError(e.getMessage());
            }
        }
    }

    /**
     * Opens the first certificate of the verified timestamp token; without a verified token it
     * returns silently.
     */
    @Action
    public void actionViewTimestampCert()
    {
        if (timestampCertChain == null || timestampCertChain.length == 0)
            return;
        try
        {
            viewCert(timestampCertChain[0].getEncoded());
        }
        catch (Exception e)
        {
            showMessageError(e.getMessage());
        }
    }

    /**
     * Writes the DER bytes to cert.cer in the temp folder and opens it with the system handler;
     * every call reuses that one file, which is deleted when the JVM exits.
     */
    private void viewCert(byte[] cert)
    {
        try
        {
            // A fixed name means a second view overwrites the first certificate's file.
            String str = new File(System.getProperty("java.io.tmpdir"), "cert.cer").getPath();
            File filetemp = new File(str);
            filetemp.deleteOnExit();
            FileOutputStream out = new FileOutputStream(filetemp);
            out.write(cert);
            out.close();

            if (Desktop.isDesktopSupported())
            {
                Desktop desktop = Desktop.getDesktop();
                if (desktop.isSupported(Desktop.Action.OPEN))
                    try
                    {
                        desktop.open(new File(str));
                    }
                    catch (Exception exc)
                    {
                        showMessageError(exc.toString());
                    }
            }
        }
        catch (Exception ex)
        {
            System.out.println("viewCert: " + ex.toString());
            showMessageError(ex.toString());
        }
    }

    /**
     * Opens the certificate matched to the selected node; with none matched it does nothing.
     */
    @Action
    public void actionViewSelectedCert()
    {
        try
        {
            if (selectedCert != null)
            {
                viewCert(selectedCert.getEncoded());
            }
        }
        catch (Exception e)
        {
            showMessageError(e.toString());
        }
    }

    /**
     * Opens the base CRL embedded in the signature, or explains that none was found.
     */
    @Action
    public void actionViewSignBaseCRL()
    {
        if (signCRL == null)
        {
            showMessageError(resource.getString("crl.baseNotExist"));
        }
        else
            viewCRL((java.security.cert.CRL) signCRL);
    }

    /**
     * Opens the base CRL from the last download, which actionGetCRL or actionOpen left in currCRL.
     */
    @Action
    public void actionViewCurrBaseCRL()
    {
        if (currCRL == null)
        {
            showMessageError(resource.getString("crl.baseNotExist"));
        }
        else
            viewCRL((java.security.cert.CRL) currCRL);
    }

    /**
     * Writes the CRL's encoding to crl.crl in the temp folder and opens it; each call overwrites
     * that file, which is deleted when the JVM exits.
     */
    private void viewCRL(java.security.cert.CRL crl)
    {
        if (crl == null)
            return;
        try
        {
            String str = new File(System.getProperty("java.io.tmpdir"), "crl.crl").getPath();
            File filetemp = new File(str);
            filetemp.deleteOnExit();
            FileOutputStream out = new FileOutputStream(filetemp);
            out.write(((X509CRL) crl).getEncoded());
            out.close();

            if (Desktop.isDesktopSupported())
            {
                Desktop desktop = Desktop.getDesktop();
                if (desktop.isSupported(Desktop.Action.OPEN))
                    try
                    {
                        desktop.open(new File(str));
                    }
                    catch (Exception exc)
                    {
                        showMessageError(exc.toString());
                    }
            }
        }
        catch (Exception ex)
        {
            System.out.println("viewCRL: " + ex.toString());
            showMessageError(ex.toString());
        }
    }

    /**
     * Checks the selected certificate online: it downloads base CRLs from the distribution point
     * extension, each verified under the issuer's key, then, if none revoked it, delta CRLs from
     * the freshest CRL extension, and shows the verdict in the certificate tab. The CRLs found
     * stay in currCRL and currDeltaCRL for the view buttons.
     */
    @Action
    public void actionGetCRL()
    {
        // CRL status codes: 0 valid, 4 not found, 5 download timed out, 6 expired, 7 not yet valid
        int crlstatus = 0;
        int deltaCrlStatus = 0;
        String str = "";
        jTextFieldCurrCRLIssuer.setText("");
        jTextAreaCurrCRL.setText("");
        currCRL = null;
        currDeltaCRL = null;
        if (selectedCert == null)
            return;
        // The issuer is the chain certificate whose subject equals selectedCert's issuer, the last
        // such match winning; for a self-issued certificate, or none found, the certificate
        // verifies its own CRL.
        X509Certificate crlIssuer = selectedCert;
        for (Certificate c : pkcs7s[selectedSignIndex].getSignCertificateChain())
        {
            if (((X509Certificate) c).getSubjectDN().equals(selectedCert.getIssuerDN()))
                crlIssuer = (X509Certificate) c;
        }

        // crlExist records that at least one base CRL verified; the delta step runs only then.
        boolean isbaseCrlValid = false;
        boolean isCertRevoked = false;
        boolean crlExist = false;
        boolean isDeltaCertRevoked = false;
        ASN1OctetString o = new ASN1OctetString();
        ASN1SequenceOf seq = new ASN1SequenceOf(DistributionPoint.class);
        Date CertRevocationDate = null;
        try
        {
            CertificateFactory.getInstance("X.509");
            byte[] cibytes = null;
            // CRL distribution points extension
            cibytes = selectedCert.getExtensionValue("2.5.29.31");
            // Without a distribution point extension the check ends with a warning.
            if (cibytes == null)
            {
                jLabelCurrCRL.setIcon(iconCrlWarning);
                jTextAreaCurrCRL.setText(resource.getString("crl.notBeVerified") + " " +
                        resource.getString("crl.cdpNotPresent"));
                return;
            }

            //getCDPs from certificate
            ASN1Tools.derDecode(cibytes, o);
            // The value is an OCTET STRING around the DER list of distribution points, hence two
            // decodes.
            ASN1Tools.derDecode(o.getByteArray(), seq);

            for (java.util.Iterator it = seq.iterator(); it.hasNext();)
            {
                DistributionPoint dp = (DistributionPoint) it.next();
                String[] uris = dp.getDPURLs();
                //Obtain a CRL based on a CDP sort
                if (uris == null)
                {
                    continue;
                }
                // currCRL is not cleared between addresses, so once any address delivers a
                // verified CRL, a later failing address leaves it in place while crlstatus records
                // that failure.
                for (int j = 0; j < uris.length; j++)
                {
                    ExecutorService exec = Executors.newCachedThreadPool();
                    try
                    {
                        TaskCRL t = new TaskCRL(uris[j]);
                        java.util.List<TaskCRL> l = Arrays.asList(t);
                        // invokeAll cancels the download after 10 seconds, and get then throws
                        // CancellationException, giving status 5.
                        java.util.List<Future<X509CRL>> futures = exec.invokeAll(l, 10, TimeUnit.SECONDS);
                        for (Future f : futures)
                        {
                            X509CRL fetchedCRL = (X509CRL) f.get();
                            fetchedCRL.verify(crlIssuer.getPublicKey());
                            currCRL = fetchedCRL;
                        }
                    }
                    catch (CancellationException ex)
                    {
                        crlstatus = 5;
                    }
                    catch (Exception ex)
                    {
                        crlstatus = 4;
                    }
                    finally
                    {
                        exec.shutdown();
                    }
                    try
                    {
                        // A point with no usable CRL so far moves on to the next address.
                        if (currCRL == null)
                        {
                            continue;
                        }
                        crlExist = true;
                        jButtonViewBaseCurrCRL.setEnabled(true);
                        //get isuer of CRL
                        String strCN = PKIUtils.getPrincipalField(currCRL.getIssuerDN(), "CN");
                        jTextFieldCurrCRLIssuer.setText(strCN);
                        // An unlisted certificate is 0 unless the CRL is stale: nextUpdate before
                        // now gives 6 and thisUpdate after now gives 7, the latter winning when
                        // both hold.
                        if (!currCRL.isRevoked(selectedCert))
                        {
                            crlstatus = 0;
                            Date crldate = currCRL.getNextUpdate();
                            long t0 = new Date().getTime();
                            if (crldate != null && crldate.getTime() < t0)
                                //The current crl certicate period has expired
                                crlstatus = 6;
                            crldate = currCRL.getThisUpdate();
                            if (crldate != null && crldate.getTime() > t0)
                                //the current date is earlier than the valid one
                                crlstatus = 7;
                        }
                        else
                        {
                            // The revocation date is kept for the message, and break leaves this
                            // point's address loop.
                            CertRevocationDate = currCRL.getRevokedCertificate(selectedCert).getRevocationDate();
                            isCertRevoked = true;
                            break;
                        }
                    }
                    catch (Exception e)
                    {
                        jLabelCurrCRL.setIcon(iconCrlBad);
                        jTextAreaCurrCRL.setText(resource.getString("crl.notBeVerified") + " " + e.getMessage());
                        continue;
                    }
                }
                // The text is refreshed after each distribution point, so with several points it
                // shows the state after the last one processed.
                if (!crlExist || crlstatus != 0)
                {
                    jLabelCurrCRL.setIcon(iconCrlWarning);
                    String strtmp = resource.getString("crl.notBeVerified") + " ";
                    if (crlstatus == 4)
                        strtmp += resource.getString("crl.baseNotExist");
                    else if (crlstatus == 5)
                        strtmp += resource.getString("crl.timeExpired");
                    else if (crlstatus == 6)
                        strtmp += resource.getString("crl.altered");
                    else if (crlstatus == 7)
                        strtmp += resource.getString("crl.notyet");
                    jTextAreaCurrCRL.setText(strtmp);
                }
                else
                {
                    if (!isCertRevoked)
                    {
                        jLabelCurrCRL.setIcon(iconCrlOK);
                        jTextAreaCurrCRL.setText(resource.getString("cert.isNotRevoked") + " " +
                                getLocaleDate(currCRL.getThisUpdate()));
                    }
                    else
                    {
                        jLabelCurrCRL.setIcon(iconCrlBad);
                        jTextAreaCurrCRL.setText(resource.getString("cert.isRevoked") + " " +
                                getLocaleDate(CertRevocationDate));
                    }
                }
            }
        }
        catch (Exception ex)
        {
            jLabelCurrCRL.setIcon(iconCrlBad);
            jTextAreaCurrCRL.setText(resource.getString("crl.notBeVerified") + " " + ex.getMessage());
        }
        // Delta CRLs are only looked up when a base CRL exists and did not revoke the certificate;
        // otherwise the base result stays on screen.
        if (crlExist && isCertRevoked == false)
        {
            //getting now the delta CRL
            try
            {
                CertificateFactory.getInstance("X.509");
                byte[] cibytes = null;
                // freshest CRL (delta CRL distribution points) extension
                cibytes = selectedCert.getExtensionValue("2.5.29.46");
                // Without the freshest CRL extension the base result stands and the method ends.
                if (cibytes == null)
                {
                    if (crlExist == false && crlstatus == 0)
                    {
                        jLabelCurrCRL.setIcon(iconCrlWarning);
                        jTextAreaCurrCRL.setText(resource.getString("crl.notBeVerified") + " " +
                                resource.getString("crl.cdpNotPresent"));
                    }
                    return;
                }

                //getCDPs from certificate
                ASN1Tools.derDecode(cibytes, o);
                ASN1Tools.derDecode(o.getByteArray(), seq);

                boolean deltaCRLfound = false;
                for (java.util.Iterator it = seq.iterator(); it.hasNext();)
                {
                    DistributionPoint dp = (DistributionPoint) it.next();
                    String[] uris = dp.getDPURLs();
                    //Obtain a CRL based on a CDP sort
                    if (uris == null)
                    {
                        continue;
                    }
                    for (int j = 0; j < uris.length; j++)
                    {
                        // Cleared per address, so after the loop currDeltaCRL holds the last
                        // address's delta CRL or null.
                        currDeltaCRL = null;
                        ExecutorService exec = Executors.newCachedThreadPool();
                        try
                        {
                            TaskCRL t = new TaskCRL(uris[j]);
                            java.util.List<TaskCRL> l = Arrays.asList(t);
                            // Same ten-second limit as the base downloads.
                            java.util.List<Future<X509CRL>> futures = exec.invokeAll(l, 10, TimeUnit.SECONDS);
                            for (Future f : futures)
                            {
                                X509CRL fetchedDeltaCRL = (X509CRL) f.get();
                                fetchedDeltaCRL.verify(crlIssuer.getPublicKey());
                                currDeltaCRL = fetchedDeltaCRL;
                            }
                        }
                        catch (CancellationException ex)
                        {
                            deltaCrlStatus = 5;
                        }
                        catch (Exception ex)
                        {
                            deltaCrlStatus = 4;
                        }
                        finally
                        {
                            exec.shutdown();
                        }
                        try
                        {
                            if (currDeltaCRL != null)
                            {
                                // A loaded delta CRL resets its status before the freshness
                                // checks.
                                deltaCrlStatus = 0;
                                deltaCRLfound = true;
                                jButtonViewDeltaCurrCRL.setEnabled(true);

                                //get isuer of CRL
                                String strCN = PKIUtils.getPrincipalField(currDeltaCRL.getIssuerDN(), "CN");
                                jTextFieldCurrCRLIssuer.setText(strCN);
                                isDeltaCertRevoked = currDeltaCRL.isRevoked(selectedCert);
                                // A revoked certificate records the delta's revocation date and
                                // stops the address loop.
                                if (isDeltaCertRevoked)
                                {
                                    CertRevocationDate = currDeltaCRL.getRevokedCertificate(selectedCert).getRevocationDate();
                                    break;
                                }
                                else
                                {
                                    Date crldate = currDeltaCRL.getNextUpdate();
                                    long t0 = new Date().getTime();
                                    if (crldate != null && crldate.getTime() < t0)
                                        //The current crl certicate period has expired
                                        deltaCrlStatus = 6;
                                    crldate = currDeltaCRL.getThisUpdate();
                                    if (crldate != null && crldate.getTime() > t0)
                                        //the current date is earlier than the valid one
                                        deltaCrlStatus = 7;
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            jLabelCurrCRL.setIcon(iconCrlBad);
                            jTextAreaCurrCRL.setText(resource.getString("crl.notBeVerified") + " " + e.getMessage());
                            return;
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                jLabelCurrCRL.setIcon(iconCrlBad);
                jTextAreaCurrCRL.setText(resource.getString("crl.notBeVerified") + " " + ex.getMessage());
                return;
            }
        }
        else
        {
            return;
        }
        // With no revocation and both statuses 0, the OK text shows the delta CRL's thisUpdate.
        // Otherwise each nonzero status adds its own message, so base 0 and delta 6 add only the
        // altered text.
        if (isCertRevoked == false && isDeltaCertRevoked == false && CertRevocationDate == null)
        {
            // Statuses from both steps are combined, so base 4 and delta 5 add two messages in
            // turn.
            if (crlstatus != 0 || deltaCrlStatus != 0)
            {
                String strtmp = resource.getString("crl.notBeVerified") + " ";
                if (deltaCrlStatus == 4 || crlstatus == 4)
                    strtmp += resource.getString("crl.baseNotExist");
                if (deltaCrlStatus == 5 || crlstatus == 5)
                    strtmp += resource.getString("crl.timeExpired");
                if (deltaCrlStatus == 6 || crlstatus == 6)
                    strtmp += resource.getString("crl.altered");
                if (deltaCrlStatus == 7 || crlstatus == 7)
                    strtmp += resource.getString("crl.notyet");
                jLabelCurrCRL.setIcon(iconCrlWarning);
                jTextAreaCurrCRL.setText(strtmp);
            }
            else
            {
                jLabelCurrCRL.setIcon(iconCrlOK);
                // Both statuses 0 imply a delta CRL was loaded, whose date is shown.
                jTextAreaCurrCRL.setText(resource.getString("cert.isNotRevoked") + " " +
                        getLocaleDate(currDeltaCRL.getThisUpdate()));
            }
        }
        else
        {
            // Revocation found by either CRL shows its recorded date.
            jLabelCurrCRL.setIcon(iconCrlBad);
            jTextAreaCurrCRL.setText(resource.getString("cert.isRevoked") + " " +
                    getLocaleDate(CertRevocationDate));
        }

    }

    @Action
    public void actionViewSignDeltaCRL()
    {
        if (signDeltaCRL == null)
        {
            showMessageError(resource.getString("crl.deltaNotExist"));
        }
        else
            viewCRL((java.security.cert.CRL) signDeltaCRL);
    }

    @Action
    public void actionViewCurrDeltaCRL()
    {
        if (currDeltaCRL == null)
        {
            showMessageError(resource.getString("crl.deltaNotExist"));
        }
        else
            viewCRL((java.security.cert.CRL) currDeltaCRL);
    }

    /**
     * Full-style date in the JVM default locale followed by a 24-hour time with milliseconds, such
     * as 14:05:09.123 after the date; a null date throws.
     */
    private String getLocaleDate(Date dt)
    {
        // DateFormat uses the default locale, which the constructor and actionLanguage set.
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
        return dateFormat.format(dt) + " " + timeFormat.format(dt);
    }

    /**
     * Creates the license box if needed and shows it; the constructor's wait loop depends on it
     * becoming visible here.
     */
    @Action
    public void showLicenseBox()
    {
        if (licenseBox == null)
        {
            licenseBox = new LicenseViewBox(this, true);
            licenseBox.setLocationRelativeTo(null);
        }
        licenseBox.setVisible(true);
    }

    /**
     * Computes the settings folder once from user.home and os.name: names containing WINDOWS use
     * Application Data/vendor/application, names containing OSX use Library/Application
     * Support/application, and all others a hidden .vendor/application folder. With user.home
     * unset it returns null.
     */
    public File getDirectory()
    {
        if (directory == null)
        {
            String applId = getApplicationId() + File.separator;
            String vendId = getVendorId() + File.separator;
            File fileenvappl = null;
            if (userHome != null)
            {
                // fileenvappl is null here, so on Windows the folder always resolves under
                // Application Data.
                if (osid.indexOf("WINDOWS") != -1)
                {
                    if (fileenvappl != null && fileenvappl.isDirectory())
                    {
                        directory = new File(userHome, vendId + applId);
                    }
                    else
                        directory = new File(userHome, "Application Data" + File.separator + vendId + applId);
                }
                else if (osid.indexOf("OSX") != -1)
                {
                    directory = new File(userHome, "Library/Application Support/" + applId + "/");
                } //Mac OS 10.x style
                else
                {
                    directory = new File(userHome, "." + getVendorId() + "/" + getApplicationId() + "/");
                } //Linux style
            }
        }
        return directory;
    }

    /**
     * Read from the current bundle, so resource must be loaded first; it names the settings folder
     * and the State entries.
     */
    public String getApplicationId()
    {
        return resource.getString("Application.id");
    }

    /**
     * Also read from the bundle; together with the application id it locates the saved window
     * state.
     */
    public String getVendorId()
    {
        return resource.getString("Application.vendorId");
    }
    
    /**
     * Endless progress ticker: progress steps 10, 20 … 100, then wraps to 0, one step every 100
     * ms, until the worker is interrupted.
     */
    class Task extends SwingWorker<Void, Void> {
        @Override
        public Void doInBackground() {
            int progress = 0;
            try {
                while (true) {
                    // 110 is never published: after 100 the value restarts at 0, so one full cycle
                    // takes 11 steps, 1.1 seconds.
                    progress += 10;
                    if(progress == 110)
                        progress = 0;

                    setProgress(progress);
                    Thread.sleep(100L);
                }
            } catch (InterruptedException ignore) {
                return null;
            }
        }

        /**
         * progressDialog must already be assigned when the worker ends, since it is closed without
         * a null check.
         */
        @Override
        public void done() {
            progressDialog.close();
        }
    }    
    
    
    /**
     * JPanel with a BorderLayout whose painting is the default one.
     */
    class Animator extends JPanel  {
        public Animator() {
            super(new BorderLayout());
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
        }
    }
    
    //gestionar estado
    private void saveState() {
        // Saves frame bounds, divider and selected tab under the keys restoreState reads, then
        // rewrites the config through setProperties. Any Throwable, including one from a null
        // properties or config file, is swallowed.
        try {                    
            // solo restaurar las sizes de los componentes.
            State state = new State(this, getApplicationId(), getVendorId());
            // 1. component
            state.setComponent(this);
            state.save("mainPanel.WindowState");

            // 2.component
            state.setComponent(jSplitPane1);
            state.save("mainPanel.SplitPaneState");

            // 3.component
            state.setComponent(jTabbedPane1);
            state.save("mainPanel.TabbedPaneState");

            setProperties();
        } catch(Throwable ignore) { }
    }    
    
    //aqui leer archivo config.
    private Properties getProperties() {
        // Reads pdfsigner.cfg into a new Properties object; an IOException is printed and whatever
        // was loaded so far is returned, possibly empty.
        Properties prop = new Properties();
        String s;

        try {
            FileInputStream fos1 = new FileInputStream(configFile);
            prop.load(fos1);
            fos1.close();
            // An absent currentdirectory key leaves the current folder unchanged.
            s = prop.getProperty("currentdirectory");
            if (s != null)
                currentDirectory = new File(s);
        } catch (IOException ignore) {
            System.out.println(ignore.toString());
        }

        return prop;
    }    
    
    /**
     * Shows the security dialog, creating one without a parent if none exists.
     */
    @Action
    public void actionSecurityConfig() {
        if (securityDialog == null)           
                securityDialog = new SecurityDialog(null, true);
        securityDialog.setVisible(true);
    }   
    
    /**
     * Opens the store configuration box only off Windows and only the first time; later calls do
     * nothing because the box is kept.
     */
    @Action
    public void actionConfigStore() {
        if(securityDialog == null) {
                securityDialog = new SecurityDialog(this, true);
        }
        // Both conditions are checked here, so hiding the menu item on Windows is not what
        // prevents the box.
        if(storeConfigBox == null && osid.indexOf("WINDOWS") == -1) {
            storeConfigBox = new StoreConfigBox(this, true);
            storeConfigBox.setVisible(true);
        }
    }
    
    /**
     * Enables or disables the configuration menu and the file button; Sign is only ever disabled,
     * by clearAll, which reads isDesktop.
     */
    public void setDesktop(boolean b) {
        isDesktop = b;
        configMenu.setEnabled(b);
        if(b) {
            jButton1.setEnabled(b);
        } else {
            jButton1.setEnabled(b);
        }
    }
    // actualizar todas las propiedades.
    protected static void setProperties() {
        // Reloads the file into the shared properties before overriding keys, so entries held only
        // in memory survive unless the file also has them. Only IOException is caught; a null
        // configFile or properties throws past this method.
        try {
            FileInputStream fos1 = new FileInputStream(configFile);
            properties.load(fos1);
            fos1.close();

            properties.setProperty("language", locale.getLanguage());
            if(currentDirectory == null) {
                 properties.setProperty("currentdirectory", "");
            } else {
                properties.setProperty("currentdirectory", currentDirectory.getAbsolutePath());
            }
            // The signing certificate is stored by DN and subject key identifier only when
            // SecurityDialog lists at least one certificate.
            if(SecurityDialog.listCertSignature.size() > 0) {
                properties.setProperty("cert.sign.SubjectDN", SecurityDialog.certSignNames[certSignIndex]);
                String skid = PKIUtils.getSubjectKeyIdentifier(SecurityDialog.listCertSignature.get(certSignIndex));
                properties.setProperty("cert.sign.SubjectKeyIdentifier", skid);            
            }
            // When tspUrl is found inside tsa.0, tsa.0 stays the default; otherwise tsa.1 receives
            // tspUrl and becomes the default.
            if(properties.getProperty("tsa.0").indexOf(tspUrl) != -1) { //ya hay una asignada.
                properties.setProperty("tsa.default", "0");
            } else {
                properties.setProperty("tsa.default", "1");
                properties.setProperty("tsa.1", tspUrl);                
            }
            // store rewrites the whole file, so the template's line order and comments are not
            // kept.
            FileOutputStream fos = new FileOutputStream(configFile);
            properties.store(fos, "");
            fos.close();            
        } catch (IOException ignore) {
            System.out.println("setProperties(): " + ignore.toString());
        }
    }
    
    /**
     * Lets the user pick a language, saves it, reloads the bundles and rebuilds the whole window
     * in the new locale while keeping layout and the open document.
     */
    @Action
    public void actionLanguage() {        
      
        if (languageDialog == null)
            languageDialog = new LanguageDialog(this, true);
        // The dialog starts on the current locale; getNewLocale is read once setVisible returns.
        languageDialog.setCurLocale(locale);
        languageDialog.setVisible(true);
        locale = languageDialog.getNewLocale();
        setLocale(locale);
        
        Locale.setDefault(locale);
        properties.setProperty("language", locale.getLanguage());
        
        setProperties();

        // Bundles are reloaded before initComponents, which reads every label from them.
        resource = ResourceBundle.getBundle("com/ixvolix/api/pdf/signer/resources/PDFSigner", locale);
        api_resource = ResourceBundle.getBundle("com/ixvolix/api/resources/ApiResources", locale);

        jcsrError = new JcsrErrorMessage(locale);

        // Layout is saved before the components are discarded, so restoreState below can reapply
        // it to the new ones.
        saveState();
        // Everything is rebuilt; initComponents reopens the current document because inputFileName
        // is still set.
        getContentPane().removeAll();
        initComponents();
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        getContentPane().add(statusPanel, BorderLayout.SOUTH);

        pack();
        restoreState();
        repaint();
        
        // A new security dialog is made so its texts follow the new locale.
        securityDialog = new SecurityDialog(this, true);
    }
}
