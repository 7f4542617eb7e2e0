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

// Archivo especifico del aplicativo
public final class PDFSignerView extends javax.swing.JFrame implements TreeSelectionListener {

    private static final long serialVersionUID = 8213210125105156987L;
    private final static String userHome = java.lang.System.getProperty("user.home"); // Directorio de HOME del usuario.
    /**
     * This is upper-cased so that the "WINDOWS" check below is case-insensitive.
     */
    private final static String osid = java.lang.System.getProperty("os.name").toUpperCase();
    private static File configFile = null;
    private static int selectedSignIndex = -1;
    private static Locale locale = null;
    private static File currentDirectory = null; // Ultima linea de dialogos.
    protected static JCSRJNI dll = null;
    protected static Properties properties;
    protected static JcsrErrorMessage jcsrError = null;
    protected static int certSignIndex;
    /**
     * This stays empty until pdfsigner.cfg supplies tsa.0 or tsa.1.
     */
    protected static String tspUrl = "";
    private File directory = null;
    private boolean isChanged = false;
    private Vector<Certificate[]> certChains;
    private Vector<Boolean> isSignValid;
    private Vector<Boolean> isRevValid;
    private Vector<Integer[]> isCertValid;
    private Vector<String> subjectCNs;
    private java.security.cert.Certificate[] timestampCertChain;
    private transient java.util.ResourceBundle resource = null;
    private transient java.util.ResourceBundle api_resource = null;
    private transient ApiSignaturePdf pdfapi = null;
    private transient PdfPKCS7[] pkcs7s = null;
    private String inputFileName = "";
    private int signNumbers = 0;
    private String commonVerifyResult = "";
    private String rootName = null;
    private javax.swing.tree.DefaultMutableTreeNode root = null;
    private javax.swing.tree.DefaultTreeModel treeModel = null;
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
    private PDFTreeCellRenderer renderer;
    private String browserURI;
    private X509Certificate selectedCert = null;
    private transient X509CRL signCRL = null;
    private transient X509CRL signDeltaCRL = null;
    private transient X509CRL currCRL = null;
    private transient X509CRL currDeltaCRL = null;
    protected boolean defaultCondition;
    private LanguageDialog languageDialog = null;
    private javax.swing.JDialog securityDialog;
    private StoreConfigBox storeConfigBox;
    private boolean isDesktop = false;
    private transient ResourceMap resourceMap = null;
    private transient Proxy proxy = null;
    private static javax.swing.JProgressBar progressBar = null;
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
    // Coordenadas de los rectángulos, una fila por firma
    private static final int[][] arrayRestangles = {{30, 10, 155, 45}, {160, 10, 285, 45}, {290, 10, 415, 45},
            {420, 10, 545, 45}};
    /**
     * This equals the number of rows in arrayRestangles. Across rows the first value steps by 130
     * (30, 160, 290, 420). In each row the third value is 125 more than the first, and the fourth
     * is 35 more than the second.
     */
    private static final int MAX_SIGNATURES = 4;

    /**
     * A null filename keeps the previous inputFileName. An empty name is stored but nothing is
     * opened. Only a non-empty name triggers opening.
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
     * The full constructor runs first, so jTextInputFile exists before the name is shown and
     * opened.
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
        System.setProperty("http.proxySet", "true");
        // The sample http URI only asks the selector which proxy it would use for web traffic. The
        // first entry is kept, and with no system proxy that entry is a direct connection.
        java.net.ProxySelector proxysel = java.net.ProxySelector.getDefault();
        // This becomes true only when pdfsigner.cfg already records the license as accepted.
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
            // An explicit locale is applied to the frame. Otherwise the frame's current locale is
            // used.
            if (lang != null) {
                locale = lang;
                setLocale(lang);
            } else {
                locale = getLocale();
            }
            // AMB is registered once, at position 1, so it comes first among JCA providers. If
            // registration fails, the RuntimeException leaves this try, and the frame is built
            // without components or icons.
            if (Security.getProvider("AMB") == null) {
                try {
                    Security.insertProviderAt(new AMBProvider(), 1);
                } catch (Exception ex) {
                    api_resource = java.util.ResourceBundle.getBundle("com/ixvolix/api/resources/ApiResources");
                    throw new RuntimeException(api_resource.getString("error.noAmbProv") + ": " + ex.getMessage());
                }
            }
            // The bundle is loaded here with the starting locale. It is loaded again after the
            // configured language is known.
            resource = java.util.ResourceBundle.getBundle("com/ixvolix/api/pdf/signer/resources/PDFSigner", locale);
            String selSubjectDN = null;
            String selSubjectKeyIdentifier = null;
            licenseBox = new LicenseViewBox(this, true);
            licenseBox.setLocationRelativeTo(null);
            licenseBox.setVisible(false);
            try {
                // The application directory is created if it is missing, before pdfsigner.cfg is
                // read or written in it.
                directory = getDirectory();
                if (!directory.isDirectory()) {
                    directory.mkdirs();
                }
                configFile = new File(directory, "pdfsigner.cfg");
                if (configFile.exists()) {
                    String line;
                    BufferedReader in = new BufferedReader(new FileReader(configFile));
                    // Any line containing "license.accept=true" counts as accepted, wherever it
                    // appears in the line. Reading stops at the first such line.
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
                if (isInit == false) { // Se cargan las vistas de aceptacion de licencias
                    showLicenseBox();
                    while (licenseBox.isVisible() == true) {
                        ;
                    } // Espera a que la ventana se cierre
                    // TODO Mirar esta condicion para el aspecto de Análisis de Licencias
                    if (licenseBox.isApproved() && (!configFile.exists())) {
                        // The template is read from the classpath relative to PDFSigner, not to
                        // this class.
                        InputStream is = PDFSigner.class.getResourceAsStream("resources/c.properties");
                        configFile.createNewFile();
                        BufferedReader in = new BufferedReader(new InputStreamReader(is)); // Lectura de la plantilla de configuración
                        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(configFile))); // Escritura del archivo de configuración
                        String line1 = "";
                        String hostName = "";
                        String ipAddr = "";
                        String dnsName = "";
                        // If the local host lookup fails, hostName, ipAddr and dnsName stay empty
                        // and are written as empty values.
                        try { // Obtiene la ip, el dnsName y el hostname del ordenador.
                            InetAddress addres = InetAddress.getLocalHost();
                            hostName = addres.getHostName();
                            ipAddr = addres.getHostAddress();
                            dnsName = addres.getCanonicalHostName();
                        } catch (Exception ex) {
                        }
                        while (in.ready()) {
                            line1 = (String) in.readLine();
                            // Keys are matched as substrings anywhere in the line, and the first
                            // matching branch wins. Lines with no matching key are copied
                            // unchanged, and every line ends with "\n" whatever the platform.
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
                                // The start date is written in Date.toString form, in the JVM
                                // default time zone.
                                line1 = "license.datefrom=" + new Date();
                            }
                            out.write(line1 + "\n");
                        }
                        in.close();
                        out.close();
                    }
                }

                // A rejected license throws here, so the stored-settings block below (certificate,
                // TSA address, language) is skipped.
                if (licenseBox.isApproved() == false) {
                    throw new RuntimeException("The license agreement were not agreed!");
                }

                // This resets the shared static index before matching against stored settings. It
                // stays 0 when nothing matches.
                certSignIndex = 0;

                /*
                 * Caso de usuario ya configurado
                 */
                configFile = new File(directory, "pdfsigner.cfg");

                // Stored settings are read only when the file exists. Without it, properties keeps
                // its previous static value, and selSubjectDN stays null, so no certificate is
                // matched.
                if (configFile.exists()) {
                    properties = getProperties(); // TODO revisar porque se vuelve a llamar a properties si ya existe Revisar la funcion getProperties.
                    selSubjectDN = properties.getProperty("cert.sign.SubjectDN");
                    selSubjectKeyIdentifier = properties.getProperty("cert.sign.SubjectKeyIdentifier");
                    String defaultTSA = properties.getProperty("tsa.default");

                    // Only the value "1" selects tsa.1. A missing or other value selects tsa.0,
                    // and tspUrl becomes null if that key is absent.
                    if (defaultTSA != null && defaultTSA.equals("1")) {
                        tspUrl = properties.getProperty("tsa.1");
                    } else {
                        tspUrl = properties.getProperty("tsa.0");
                    }

                    String lang1 = properties.getProperty("language");
                    // Cambiar el idioma en base al archivo de propiedades (solo si esta no tiene un idioma definido)
                    if ((lang1 != null) && (lang == null)) {
                        // Only a language code is stored, and "uk" and "ru" also get a country.
                        // For example, "uk" becomes uk_UA, while "es" stays a bare es locale.
                        locale = new java.util.Locale(lang1);
                        if (lang1.equalsIgnoreCase("uk")) {
                            locale = new java.util.Locale(lang1, "UA");
                        }
                        if (lang1.equalsIgnoreCase("ru")) {
                            locale = new java.util.Locale(lang1, "RU");
                        }
                    }

                    setLocale(locale);
                    // This changes the default locale for the whole JVM, so every later bundle
                    // lookup and date or number format follows the configured language.
                    Locale.setDefault(locale);
                    defaultCondition = true;
                }
            } catch (Exception ex) { //! debug
                System.out.println(ex.toString());
            }
            // This is the fallback when no locale has been set by the time the stored settings
            // have been handled.
            if (locale == null) {
                locale = getLocale();
            }
            // Bundles are reloaded here because the language may have changed from pdfsigner.cfg.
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

            setLocationByPlatform(true);
            initComponents();
            pack();

            restoreState();

            repaint();

            // The native library is tried only on Windows. Throwable is caught so that a load
            // failure such as UnsatisfiedLinkError leaves dll null and the window still opens.
            if (osid.indexOf("WINDOWS") != -1) {
                try {
                    dll = new JCSRJNI();
                } catch (Throwable e) {
                    System.out.println("JCSRJNI: " + e.toString());
                }
            }

            jcsrError = new JcsrErrorMessage(locale);
            // SecurityDialog must be built before the matching loop below, which reads its static
            // certificate lists.
            securityDialog = new SecurityDialog(this, true); // Se le pasa el objeto principal (esté) y el modal porque se queda trabajando en esa ventana.

            // A stored certificate is chosen only when both its subject DN and its Subject Key
            // Identifier match the configured values. If none matches, or no DN is configured,
            // certSignIndex keeps the 0 set earlier.
            for (int i = 0; i < SecurityDialog.listCertSignature.size(); i++) {
                if (SecurityDialog.certSignNames[i].equals(selSubjectDN)) {
                    String certSKI = PKIUtils.getSubjectKeyIdentifier(SecurityDialog.listCertSignature.get(i));
                    if (certSKI.equals(selSubjectKeyIdentifier)) {
                        certSignIndex = i;
                        break;
                    }
                }
            }

            statusAnimationLabel.setIcon(resourceMap.getIcon("StatusBar.idleIcon"));
            progressBar.setVisible(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * The about box is built once on first use and reused afterwards.
     */
    @Action
    public void showAboutBox() {
        if (aboutBox == null) {
            aboutBox = new PDFSignerAboutBox(this, true);
            aboutBox.setLocationRelativeTo(this);
        }
        aboutBox.setVisible(true);
    }
    

}
