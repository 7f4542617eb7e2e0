/*
 * Runs a Swing desktop window that signs a chosen file into a CMS/PKCS#7 .p7s container through a
 * native Windows key-store library. It also verifies existing .p7s files and reports the signer,
 * signing time, timestamp and CRL status. The constructor registers the AMB provider, loads usable
 * certificates from the native store, reads or creates a per-user config file, enforces license
 * acceptance and builds the form. Signing goes from jButton3ActionPerformed through
 * getSignAlgorithm and getHash into native signing, then an optional TaskTsp/getTimeStamp
 * timestamp and optional CRLs, before PKCS7 encoding. Verification goes from the file-choice
 * actions through actionVerifySignature, verifyDetachedPKCS7 and verify. Instance fields such as
 * cert, certInSign, the CRL fields and hashAlg carry state between these steps, resetForm clears
 * most of it, and the static certificate list, selection and properties are written back by
 * setProperties when the window closes.
 */
package com.ixvolix.api.p7.signer;

import com.ixvolix.api.pdf.signer.LicenseViewBox;
import com.ixvolix.asn1.ASN1IA5String;
import com.ixvolix.asn1.ASN1ObjectIdentifier;
import com.ixvolix.asn1.ASN1OctetString;
import com.ixvolix.asn1.ASN1SequenceOf;
import com.ixvolix.asn1.ASN1Tools;
import com.ixvolix.asn1.cms.DisplayText;
import com.ixvolix.asn1.cms.NoticeReference;
import com.ixvolix.asn1.cms.SigPolicyQualifierInfo;
import com.ixvolix.asn1.cms.SignaturePolicyId;
import com.ixvolix.asn1.pkcs9.PKCS9Attribute;
import com.ixvolix.asn1.pkcs9.SigningCertificateV2;
import com.ixvolix.asn1.util.JCA;
import com.ixvolix.asn1.x509.GeneralName;
import com.ixvolix.asn1.x509.PolicyInformation;
import com.ixvolix.asn1.x509.X509Extension;
import com.ixvolix.asn1.x509.X509Utils;
import com.ixvolix.asn1.x509.extensions.DistributionPoint;
import com.ixvolix.pki.PKIUtils;
import com.ixvolix.pki.jcsr.csp.Cert;
import com.ixvolix.pki.jcsr.csp.JCSRJNI;
import com.ixvolix.pki.jcsr.error.JcsrErrorMessage;
import com.ixvolix.security.crypto.blockciphers.GOST28147Cipher;
import com.ixvolix.security.crypto.digests.GOST34311Digest;
import com.ixvolix.security.crypto.dstu4145.DSTU4145PublicKey;
import com.ixvolix.security.crypto.ecgost34310.ECGostR3410PublicKey;
import com.ixvolix.security.crypto.ecgost34310.GostR3411ParamSetParameters;
import com.ixvolix.security.crypto.gost34310.GOST34310PublicKey;
import com.ixvolix.security.crypto.params.ParametersWithSBox;
import com.ixvolix.security.crypto.pkcs.pkcs7.ContentInfo;
import com.ixvolix.security.crypto.pkcs.pkcs7.PKCS7;
import com.ixvolix.security.crypto.pkcs.pkcs7.SignerInfo;
import com.ixvolix.security.crypto.pkcs.pkcs9.PKCS9Attributes;
import com.ixvolix.security.crypto.tsp.TSTInfo;
import com.ixvolix.security.crypto.tsp.TimeStampReq;
import com.ixvolix.security.crypto.tsp.TimeStampResp;
import com.ixvolix.security.crypto.tsp.TimeStampToken;
import com.ixvolix.security.provider.AMBProvider;
import com.ixvolix.security.provider.Registry;
import com.ixvolix.util.Hex;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;

import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;
import sun.security.x509.AlgorithmId;
import sun.security.x509.X500Name;

/**
 * The application's main frame.
 */
@SuppressWarnings("serial")
public class P7SignerView extends FrameView {

    /**
     * Whether the signing tab should be shown. Only setSigner changes it, so the check near the
     * end of the constructor still sees the initial false and the tab starts hidden.
     */
    private boolean isSigner = false;
    /**
     * Index into certificates and the parallel certNames of the certificate used for signing. It
     * is set from the combo box, from setCertificateIndex, or at startup from the saved display
     * name and subject key identifier, and setProperties persists it.
     */
    protected static int certificateIndex;
    /**
     * Currently valid signing certificates read from the native "MY" store at startup, kept in
     * store order. The combo box, certNames and certificateIndex all depend on this order.
     */
    protected static List<X509Certificate> certificates;
    /**
     * Display names parallel to certificates: the subject CN, followed by " <address>" when an
     * e-mail is found. When the native list is missing it holds a single empty string.
     */
    protected static String[] certNames;
    /**
     * TSA address used for timestamp requests. It is set from tsa.0 or tsa.1 according to
     * tsa.default at startup, falls back to tsa.0 at signing time when empty, and decides
     * tsa.default when setProperties saves.
     */
    private static String tspUrl = "";
    /**
     * Contents of p7signer.cfg. It is loaded at startup, read by fileChoiser for the start
     * directory, and reloaded from disk and rewritten by setProperties.
     */
    protected static Properties properties;
    protected static boolean defaultCondition;
    private static final String userHome = System.getProperty("user.home");
    private static final String osid = System.getProperty("os.name").toUpperCase();
    /**
     * Per-user settings directory, computed once by getDirectory and created by the constructor if
     * missing.
     */
    private static File directory = null;
    protected static File configFile = null;
    /**
     * Shared dialog helper for errors and information, built for the resource locale. It is static
     * so that the static viewCert can also report errors through it.
     */
    private static JcsrErrorMessage jcsrError = null;
    /**
     * Native bridge used to list and fetch certificates and to sign. The constructor throws when
     * it cannot be created, so the other methods run only with it set.
     */
    private JCSRJNI dll = null;
    /**
     * First certificate bundled with the last signature timestamp token seen by verify, shown by
     * actionViewTimestampCert. resetForm does not clear it, so it can outlive the verification it
     * came from.
     */
    private X509Certificate timeStampCert = null;
    /**
     * Outcome of the last cryptographic check in verify: true when PKCS7.verify returned a signer
     * info, false when it returned null.
     */
    private Boolean isSignValid;
    /**
     * Revocation state from the last verify. Only slot 0 is written: 4 means the signer
     * certificate was found on a CRL and 0 means it was not. resetForm replaces the array with a
     * new all-null one.
     */
    private Integer[] isCertValid = new Integer[3];
    /**
     * Signer display name from the last verify: "CN <e-mail>", or the full subject DN when the CN
     * is empty.
     */
    private String subjectCN;
    private ResourceBundle resource = ResourceBundle.getBundle("com/ixvolix/api/p7/signer/resources/P7Signer");
    private ResourceBundle api_resource = ResourceBundle.getBundle("com/ixvolix/api/resources/ApiResources");
    private Locale locale;
    /**
     * Paths chosen in the form. dataFileName, signFileName and certFileName serve verification,
     * and dataToSignFileName serves signing; an empty string means nothing has been chosen.
     */
    private String dataFileName = "", dataToSignFileName = "", signFileName = "", certFileName = "";
    /**
     * Directory of the last file picked in fileChoiser. Signed output (.p7s and .cer) is written
     * here, and setProperties saves it as currentdirectory.
     */
    protected static File currentDirectory = null;
    private LicenseViewBox licenseBox = null;
    /**
     * certInSign is the signer certificate taken from the last verified signature, and certInFile
     * is the one read from the chosen .cer file. cert is the working certificate that
     * actionVerifyCRL, actionViewCert and jButton1 act on.
     */
    private X509Certificate certInSign = null,  certInFile = null,  cert = null;
    /**
     * baseCRL and deltaCRL are the CRLs matched inside the verified signature, and currBaseCRL and
     * currDeltaCRL are those fetched by actionVerifyCRL. The four view actions show them through
     * viewCRL.
     */
    private X509CRL baseCRL = null,  deltaCRL = null,  currBaseCRL = null,  currDeltaCRL = null;
    /**
     * Text appended to the verification result label: the signature algorithm, then the revocation
     * message built in verify.
     */
    private String textVerifyResult = "";
    private Icon iconWarning,  iconSigner,  iconSignerOK,  iconSignerBad,  iconSignerWaring;
    private Icon iconDoc,  iconDocOK,  iconDocBad,  iconDocWarning;
    private Icon iconCertOK,  iconCertBad,  iconCertWarning,  iconLocalTime;
    private Icon iconTSTokenOK,  iconTSTokenBad,  iconTSTokenWarning,  iconCrlOK,  iconCrlBad;
    private Icon iconCrlWarning;
    /**
     * Digest name shared by getSignAlgorithm, getHash, the provider code and digest OID choice in
     * signing, and TaskTsp. It keeps its value between signings, so a GOST-family key sets
     * GOST34311 and that value stays for a later RSA or EC certificate.
     */
    private String hashAlg;

    /**
     * Shows or hides the signing tab. addTab appends it after the verification tab, and the
     * repaint makes the change visible at once.
     */
    protected void setSigner(boolean value) {
        isSigner = value;
        if (!isSigner) {
            jTabbedPane1.remove(jScrollPaneSign);
        }
        else {
            jTabbedPane1.addTab(resource.getString("tab.signature"), jScrollPaneSign);
        }
        getFrame().repaint();
    }

    /**
     * Overrides the TSA address for later timestamp requests; setProperties derives tsa.default
     * from it when the window closes.
     */
    protected static void setTsa(String value) {
        tspUrl = value;
    }

    /**
     * Builds the whole window and its state in an order where each step reads what earlier steps
     * set: provider, UI texts, icons, native library, certificate list and names, config file,
     * components (initComponents), idle state (resetForm), then the license check. It throws
     * RuntimeException when the AMB provider cannot be registered, the native library is
     * unavailable, or the license is not accepted, so a failed construction leaves no usable view.
     */
    public P7SignerView(SingleFrameApplication app) {
        super(app);

        // Registers AMB at position 1, the highest preference, so algorithm lookups without an
        // explicit provider find it first; getHash and getTimeStamp also name AMB explicitly.
        if (Security.getProvider("AMB") == null) {
            try {
                Security.insertProviderAt(new AMBProvider(), 1);
            }
            catch (Exception ex) {
                throw new RuntimeException(api_resource.getString("error.noAmbProv") + ": " + ex.getMessage());
            }
        }

        // Replaces Swing's built-in dialog and file-chooser labels with strings from ApiResources.
        // The first failure, such as a missing key, ends the block because the exception is
        // swallowed, and the remaining labels keep their defaults.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            UIDefaults table = UIManager.getDefaults();
            table.put("ProgressMonitor.progressText", api_resource.getString("ProgressMonitor.progressText"));
            table.put("OptionPane.cancelButtonText", api_resource.getString("button.cancel")); //$NON-NLS-1$
            table.put("FileChooser.acceptAllFileFilterText", api_resource.getString("FileChooser.acceptAllFileFilterText")); //$NON-NLS-1$
            table.put("FileChooser.cancelButtonToolTipText", api_resource.getString("FileChooser.cancelButtonToolTipText")); //$NON-NLS-1$
            table.put("FileChooser.directoryDescriptionText", api_resource.getString("FileChooser.directoryDescriptionText")); //$NON-NLS-1$
            table.put("FileChooser.directoryOpenButtonText", api_resource.getString("FileChooser.directoryOpenButtonText")); //$NON-NLS-1$
            table.put("FileChooser.directoryOpenButtonToolTipText", api_resource.getString("FileChooser.directoryOpenButtonToolTipText")); //$NON-NLS-1$
            table.put("FileChooser.openButtonText", api_resource.getString("FileChooser.directoryOpenButtonText")); //$NON-NLS-1$
            table.put("FileChooser.openButtonToolTipText", api_resource.getString("FileChooser.openButtonToolTipText")); //$NON-NLS-1$
            table.put("FileChooser.openDialogTitleText", api_resource.getString("FileChooser.directoryOpenButtonText")); //$NON-NLS-1$
            table.put("FileChooser.other.newFolder", api_resource.getString("FileChooser.other.newFolder")); //$NON-NLS-1$
            table.put("FileChooser.saveButtonText", api_resource.getString("button.save")); //$NON-NLS-1$
            table.put("FileChooser.saveButtonToolTipText", api_resource.getString("button.save_t")); //$NON-NLS-1$
            table.put("FileChooser.saveDialogTitleText", api_resource.getString("button.save")); //$NON-NLS-1$
            table.put("FileChooser.win32.newFolder", api_resource.getString("FileChooser.other.newFolder")); //$NON-NLS-1$
            table.put("InternalFrame.closeButtonToolTip", api_resource.getString("button.close")); //$NON-NLS-1$  

            table.put("FileChooser.cancelButtonText", api_resource.getString("button.cancel")); //$NON-NLS-1$     

            table.put("FileChooser.fileNameLabelText", api_resource.getString("FileChooser.fileNameLabelText")); //$NON-NLS-1$       
            table.put("FileChooser.lookInLabelText", api_resource.getString("FileChooser.lookInLabelText")); //$NON-NLS-1$      
            table.put("FileChooser.newFolderToolTipText", api_resource.getString("FileChooser.newFolderToolTipText")); //$NON-NLS-1$        
            table.put("FileChooser.homeFolderAccessibleName", api_resource.getString("FileChooser.homeFolderAccessibleName")); //$NON-NLS-1$ 
            table.put("FileChooser.filesOfTypeLabelText", api_resource.getString("FileChooser.filesOfTypeLabelText")); //$NON-NLS-1$ 
            table.put("FileChooser.upFolderAccessibleName", api_resource.getString("FileChooser.upFolderAccessibleName")); //$NON-NLS-1$         
            table.put("FileChooser.upFolderToolTipText", api_resource.getString("FileChooser.upFolderToolTipText")); //$NON-NLS-1$          
            table.put("FileChooser.viewMenuButtonAccessibleName", api_resource.getString("FileChooser.viewMenuButtonAccessibleName")); //$NON-NLS-1$          
            table.put("FileChooser.viewMenuButtonToolTipText", api_resource.getString("FileChooser.viewMenuButtonToolTipText")); //$NON-NLS-1$    
            table.put("FileChooser.viewMenuLabelText", api_resource.getString("FileChooser.viewMenuLabelText")); //$NON-NLS-1$   

            table.put("OptionPane.cancelButtonText", api_resource.getString("button.cancel")); //$NON-NLS-1$ 
            table.put("OptionPane.okButtonText", api_resource.getString("button.ok")); //$NON-NLS-1$ 
            table.put("OptionPane.yesButtonText", api_resource.getString("button.yes"));
            table.put("OptionPane.noButtonText", api_resource.getString("button.no"));
        }
        catch (Exception e) {
        }

        //warning-small
        try {
            // Loads the status icons. A missing image resource stops the block at that icon, and
            // the later icons stay null, which only leaves some labels without an image.
            iconWarning = new ImageIcon(com.ixvolix.api.resources.ApiResourceAnchor.class.getResource("warning-small.png"));

            //doc          
            iconDoc = new ImageIcon(com.ixvolix.api.resources.ApiResourceAnchor.class.getResource("document.png"));
            iconDocOK = new ImageIcon(com.ixvolix.api.resources.ApiResourceAnchor.class.getResource("document_ok.png"));
            iconDocBad = new ImageIcon(com.ixvolix.api.resources.ApiResourceAnchor.class.getResource("document_error.png"));
            iconDocWarning = new ImageIcon(com.ixvolix.api.resources.ApiResourceAnchor.class.getResource("document_warning.png"));
            //id_card 
            iconSigner = new ImageIcon(com.ixvolix.api.resources.ApiResourceAnchor.class.getResource("id_card.png"));
            iconSignerOK = new ImageIcon(com.ixvolix.api.resources.ApiResourceAnchor.class.getResource("id_card_ok.png"));
            iconSignerBad = new ImageIcon(com.ixvolix.api.resources.ApiResourceAnchor.class.getResource("id_card_error.png"));
            iconSignerWaring = new ImageIcon(com.ixvolix.api.resources.ApiResourceAnchor.class.getResource("id_card_warning.png"));
            //certificate
            iconCertOK = new ImageIcon(com.ixvolix.api.resources.ApiResourceAnchor.class.getResource("certificate_ok.png"));
            iconCertBad = new ImageIcon(com.ixvolix.api.resources.ApiResourceAnchor.class.getResource("certificate_error.png"));
            iconCertWarning = new ImageIcon(com.ixvolix.api.resources.ApiResourceAnchor.class.getResource("certificate_warning.png"));
            //date-time
            iconLocalTime = new ImageIcon(com.ixvolix.api.resources.ApiResourceAnchor.class.getResource("date-time.png"));
            //clock
            iconTSTokenOK = new ImageIcon(com.ixvolix.api.resources.ApiResourceAnchor.class.getResource("clock_ok.png"));
            iconTSTokenBad = new ImageIcon(com.ixvolix.api.resources.ApiResourceAnchor.class.getResource("clock_error.png"));
            iconTSTokenWarning = new ImageIcon(com.ixvolix.api.resources.ApiResourceAnchor.class.getResource("clock_warning.png"));
            //crl
            iconCrlOK = new ImageIcon(com.ixvolix.api.resources.ApiResourceAnchor.class.getResource("crl_ok.png"));
            iconCrlBad = new ImageIcon(com.ixvolix.api.resources.ApiResourceAnchor.class.getResource("crl_error.png"));
            iconCrlWarning = new ImageIcon(com.ixvolix.api.resources.ApiResourceAnchor.class.getResource("crl_warning.png"));

        }
        catch (Exception e) {
        }

        // Uses the locale actually resolved for the P7Signer bundle, so the messages from
        // JcsrErrorMessage match the language of the form.
        locale = resource.getLocale();
        jcsrError = new JcsrErrorMessage(locale);
        // The native bridge is only attempted on Windows. Elsewhere an error dialog appears first,
        // and the check below then throws because dll is still null.
        if (System.getProperty("os.name").startsWith("Windows")) {
            try {
                dll = new JCSRJNI();
            }
            catch (Throwable ex) {
            }
        }
        else {
            jcsrError.showMessageError(api_resource.getString("error.OSnotWindows"));
        }
        if (dll == null) {
            throw new RuntimeException("JCSRJNI.dll not found.");
        }

        Cert[] cert = null;
        if (dll != null) {
            // Lists the certificate structures of the "MY" store. Each entry's thumbprint is then
            // used to fetch the full certificate bytes.
            cert = dll.getListCertStructures("MY", 65536);
        }

        certificates = new ArrayList<X509Certificate>();
        X509Certificate c = null;
        if (cert != null) {
            for (int i = 0; i < cert.length; i++) {
                try {

                    // The hex thumbprint identifies the certificate for getCertByThumbprint. A
                    // fetch that throws skips the entry silently, while a null result shows the
                    // native error codes and also skips it.
                    String thumbprint = Hex.encode(cert[i].getThumbprint());
                    byte[] certBytes = null;

                    try {
                        certBytes = dll.getCertByThumbprint("MY", thumbprint);
                    }
                    catch (Exception ex) {
                        continue;
                    }
                    if (certBytes == null) {
                        jcsrError.showMessageError(jcsrError.getErrorString(dll.lastError, dll.lastWindowsError));
                    }
                    else {

                        // Parse, type or date failures for one entry are swallowed by the outer
                        // catch, so one bad certificate never stops the scan.
                        c = PKIUtils.loadCertFromBytes(certBytes);
                        int type = PKIUtils.getCertType(c);
                        java.util.Date date = new Date();
                        // only currently valid certificates of type 0 or 2 are offered for signing
                        if ((type == 0 || type == 2)
                                && (date.after(c.getNotBefore()) && date.before(c.getNotAfter()))) {
                            certificates.add(c);
                        }
                    }
                }
                catch (Exception ex) {
                }
            }

            // Builds one display name per accepted certificate, at the same index. The e-mail
            // comes from the E subject field, then EMAILADDRESS, then the subject alternative name
            // when it contains "RFC822Name: ". In that last case the first 12 characters are
            // dropped, which yields the address when the SAN text starts with that prefix.
            certNames = new String[certificates.size()];
            for (int ii = 0; ii < certificates.size(); ii++) {
                String subjectAlternativeName;
                String emailAddress = PKIUtils.getPrincipalField(certificates.get(ii).getSubjectDN(), "E");
                if (emailAddress.equals("")) {
                    emailAddress = PKIUtils.getPrincipalField(certificates.get(ii).getSubjectDN(), "EMAILADDRESS");
                }
                if (emailAddress.equals("")) {
                    try {
                        subjectAlternativeName = X509Utils.getSubjectAlternativeName(certificates.get(ii));
                        if (subjectAlternativeName.indexOf("RFC822Name: ") != -1) {
                            emailAddress = subjectAlternativeName.substring("RFC822Name: ".length());
                        }
                        else {
                            emailAddress = "";
                        }
                    }
                    catch (Exception ex) {
                    }
                }
                certNames[ii] = PKIUtils.getPrincipalField(certificates.get(ii).getSubjectDN(), "CN");
                if (emailAddress != null && emailAddress.length() > 0) {
                    certNames[ii] += " <" + emailAddress + ">";
                }
            }
        }
        else {
            // When the native list is missing, a single empty name keeps the combo box model and
            // certNames[certificateIndex] valid at index 0.
            certNames = new String[1];
            certNames[0] = "";
        }

        // Creates the settings directory so that p7signer.cfg can be written there later.
        directory = getDirectory();
        if (directory.isDirectory() != true) {
            directory.mkdirs();
        }
        configFile = new File(directory, "p7signer.cfg");
        // Restores saved choices: tsa.default "1" picks tsa.1 and any other value picks tsa.0. The
        // signing certificate is matched on both display name and subject key identifier, and
        // without a match the index stays 0.
        if (configFile.exists()) {
            properties = getProperties();
            certificateIndex = 0;
            String subjectDN = properties.getProperty("cert.sign.SubjectDN");
            String subjectKeyIdentifier = properties.getProperty("cert.sign.SubjectKeyIdentifier");
            if (properties.getProperty("tsa.default").equals("1")) {
                P7SignerView.setTsa(properties.getProperty("tsa.1"));
            }
            else {
                P7SignerView.setTsa(properties.getProperty("tsa.0"));
            }
            defaultCondition = true;
            for (int ii = 0; ii < certificates.size(); ii++) {
                if (certNames[ii].equals(subjectDN) == true && PKIUtils.getSubjectKeyIdentifier(certificates.get(ii)).equals(subjectKeyIdentifier) == true) {
                    certificateIndex = ii;
                    break;
                }
            }
        }
        // The license box must exist before the license check below. initComponents must run
        // before resetForm, because resetForm writes to the components that initComponents
        // creates.
        licenseBox = new LicenseViewBox(getFrame(), true);
        licenseBox.setLocationRelativeTo(getFrame());
        initComponents();
        resetForm();

        // Without a native list there is no signing certificate to view.
        if (cert == null) {
            jButton1.setVisible(false);
        }

        // Verification inputs start disabled. actionChoiseSignFile enables the data and
        // certificate pickers and the verify button once it knows what is missing.
        jButtonSelectDataFile.setEnabled(false);
        jButtonSelectCertFile.setEnabled(false);
        jButtonVerifySign.setEnabled(false);
        jButtonViewCert.setEnabled(false);

// status bar initialization - idle icon
        ResourceMap resourceMap = getResourceMap();
        statusAnimationLabel.setIcon(resourceMap.getIcon("StatusBar.idleIcon"));
        progressBar.setVisible(false);

        try {

            configFile = new File(directory, "p7signer.cfg");

            boolean licenseAccept = false;
            // Scans the raw config lines for "license.accept=true". When the file exists, the box
            // is preset to that answer and its checkbox is locked.
            if (configFile.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(configFile));
                while (reader.ready() == true) {
                    String str = reader.readLine();
                    if (str.indexOf("license.accept=true") != -1) {
                        licenseAccept = true;
                        break;
                    }
                }
                licenseBox.setApproved(licenseAccept);
                licenseBox.getCheckBox().setEnabled(false);
            }
            // Shows the license box when acceptance was not found. If the user approved and no
            // config exists yet, the bundled template c.properties is copied into p7signer.cfg
            // line by line.
            if (!licenseAccept) {
                this.actionLicenseView();
                if (licenseBox.isApproved() && configFile.exists() == false) {
                    InputStream cp = P7Signer.class.getResourceAsStream("resources/c.properties");
                    configFile.createNewFile();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(cp));

                    BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(configFile)));
                    // Host lookups that fail leave empty strings in the license fields written
                    // below.
                    String hostName = "", hostAddress = "", dnsName = "";
                    try {
                        InetAddress localHost = InetAddress.getLocalHost();
                        hostName = localHost.getHostName();
                        hostAddress = localHost.getHostAddress();
                        dnsName = localHost.getCanonicalHostName();
                    }
                    catch (Exception ex) {
                    }
                    // Each template line containing a license.* key is replaced: acceptance
                    // becomes true, and the user name, host address, host name, canonical host
                    // name and current time are filled in. All other lines are copied unchanged.
                    while (reader.ready() == true) {
                        String str = reader.readLine();
                        if (str.indexOf("license.accept=") != -1) {
                            str = "license.accept=true";
                        }
                        else if (str.indexOf("license.user=") != -1) {
                            str = "license.user=" + System.getProperty("user.name");
                        }
                        else if (str.indexOf("license.ip=") != -1) {
                            str = "license.ip=" + hostAddress;
                        }
                        else if (str.indexOf("license.hostname=") != -1) {
                            str = "license.hostname=" + hostName;
                        }
                        else if (str.indexOf("license.dns=") != -1) {
                            str = "license.dns=" + dnsName;
                        }
                        else if (str.indexOf("license.datefrom=") != -1) {
                            str = "license.datefrom=" + new Date();
                        }

                        out.write(str + "\n");
                    }
                    reader.close();
                    out.close();
                    cp.close();
                    licenseBox.getCheckBox().setEnabled(false);
                }
                // Reloads properties so that later code sees the freshly written file.
                properties = getProperties();
            }

            final JFrame frame = this.getFrame();
            // Saving on window close makes the chosen directory, certificate and TSA survive
            // restarts. Any exception in this whole block, such as an unreadable config, is
            // swallowed.
            frame.addWindowListener(new WindowAdapter() {

                @Override
                public void windowClosing(WindowEvent e) {
                    setProperties();
                    frame.dispose();
                }
            });
        }
        catch (Exception ex) {
        }
           
        // isSigner is still false here, so the signing tab always starts removed; setSigner(true)
        // adds it back.
        if (isSigner!=true){
            jTabbedPane1.remove(jScrollPaneSign);
        }
        getFrame().repaint();
        
        // Refusing the license aborts construction after the window has already been built.
        if (licenseBox.isApproved() != true) {
            throw new RuntimeException("The license agreement were not agreed!");
        }
    }

    /**
     * Only stores the index; the combo box and the info labels are not updated here.
     */
    public static void setCertificateIndex(int certificateIndex) {
        P7SignerView.certificateIndex = certificateIndex;
    }

    /**
     * Creates the about dialog on first use, centred on the main frame, and reuses it afterwards.
     */
    @Action
    public void showAboutBox() {
        if (aboutBox == null) {
            JFrame mainFrame = P7Signer.getApplication().getMainFrame();
            aboutBox = new P7SignerAboutBox(mainFrame);
            aboutBox.setLocationRelativeTo(mainFrame);
        }
        P7Signer.getApplication().show(aboutBox);
    }
   
/** This method is called from within the constructor to
 * initialize the form.
 */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        mainPanel = new JPanel();
        jTabbedPane1 = new JTabbedPane();
        jScrollPaneVerify = new JScrollPane();
        jPanel1 = new JPanel();
        jLabel1 = new JLabel();
        jCheckBoxXML = new JCheckBox();
        jLabel4 = new JLabel();
        jTextFieldSignFile = new JTextField();
        jButtonSelectSignFile = new JButton();
        jLabel5 = new JLabel();
        jTextFieldDataFile = new JTextField();
        jButtonSelectDataFile = new JButton();
        jLabel6 = new JLabel();
        jTextFieldCertFile = new JTextField();
        jButtonSelectCertFile = new JButton();
        jPanel3 = new JPanel();
        jButtonViewCert = new JButton();
        jLabelVerifyResult = new JLabel();
        jLabelSigner = new JLabel();
        jTextFieldSubjectCN = new JTextField();
        jLabelLocalTime = new JLabel();
        jTextFieldLocalTime = new JTextField();
        jLabelTimestamp = new JLabel();
        jTextFieldTimestamp = new JTextField();
        jLabel7 = new JLabel();
        jTextFieldTimestampIssuer = new JTextField();
        jButtonViewCertTsp = new JButton();
        jLabelBaseCRL = new JLabel();
        jTextFieldBaseCRL = new JTextField();
        jButtonViewBaseCRL = new JButton();
        jButtonViewDeltaCRL = new JButton();
        jButtonVerifySign = new JButton();
        jCheckBoxCertAdded = new JCheckBox();
        jLabel3 = new JLabel();
        jPanel4 = new JPanel();
        jLabelCurentControl = new JLabel();
        jButtonVerifyCRL = new JButton();
        jLabelCertCurrStatus = new JLabel();
        jScrollPane1 = new JScrollPane();
        jTextAreCurrStatus = new JTextArea();
        jLabel8 = new JLabel();
        jTextFieldCurrCRLIssuer = new JTextField();
        jButtonViewCurrBaseCRL = new JButton();
        jButtonViewCurrDeltaCRL = new JButton();
        jScrollPaneSign = new JScrollPane();
        jPanel2 = new JPanel();
        jLabel2 = new JLabel();
        jPanel5 = new JPanel();
        jLabel9 = new JLabel();
        jLabel10 = new JLabel();
        jLabel11 = new JLabel();
        jLabel12 = new JLabel();
        jComboBox1 = new JComboBox();
        jLabel13 = new JLabel();
        jButton1 = new JButton();
        jPanel6 = new JPanel();
        jCheckBox1 = new JCheckBox();
        jCheckBox2 = new JCheckBox();
        jTextField1 = new JTextField();
        jButton2 = new JButton();
        jButton3 = new JButton();
        jLabel14 = new JLabel();
        jPanel7 = new JPanel();
        jButton4 = new JButton();
        jLabel15 = new JLabel();
        menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu();
        JMenuItem exitMenuItem = new JMenuItem();
        JMenu toolsMenu = new JMenu();
        jMenuItemLicense = new JMenuItem();
        JMenuItem aboutMenuItem = new JMenuItem();
        statusPanel = new JPanel();
        JSeparator statusPanelSeparator = new JSeparator();
        statusMessageLabel = new JLabel();
        statusAnimationLabel = new JLabel();
        progressBar = new JProgressBar();

        mainPanel.setName("mainPanel"); // NOI18N

        jTabbedPane1.setName("jTabbedPane1"); // NOI18N

        jScrollPaneVerify.setName("jScrollPaneVerify"); // NOI18N

        jPanel1.setName("jPanel1"); // NOI18N
        jPanel1.setPreferredSize(new Dimension(100, 100));

        // The P7SignerView resource map supplies fonts, colours, icons and some texts, while
        // bundle and api_resource supply the localised labels.
        ResourceMap resourceMap = Application.getInstance(P7Signer.class).getContext().getResourceMap(P7SignerView.class);
        jLabel1.setFont(resourceMap.getFont("jLabel1.font")); // NOI18N
        jLabel1.setForeground(resourceMap.getColor("jLabel1.foreground")); // NOI18N
        jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
        ResourceBundle bundle = ResourceBundle.getBundle("com/ixvolix/api/p7/signer/resources/P7Signer");
        jLabel1.setText(bundle.getString("tab.verify.title")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N

        // Controls bound through this map run the @Action methods of this view looked up by name,
        // such as "actionVerifySignature"; a name with no matching @Action method gives no action.
        ActionMap actionMap = Application.getInstance(P7Signer.class).getContext().getActionMap(P7SignerView.class, this);
        jCheckBoxXML.setAction(actionMap.get("actionChangeCheckBoxXML")); // NOI18N
        jCheckBoxXML.setSelected(true);
        jCheckBoxXML.setText("XML " + api_resource.getString("button.file")); // NOI18N
        jCheckBoxXML.setName("jCheckBoxXML"); // NOI18N

        jLabel4.setFont(resourceMap.getFont("jLabel4.font")); // NOI18N
        jLabel4.setText(bundle.getString("file.sign")); // NOI18N
        jLabel4.setName("jLabel4"); // NOI18N

        jTextFieldSignFile.setText(resourceMap.getString("jTextFieldSignFile.text")); // NOI18N
        jTextFieldSignFile.setMinimumSize(new Dimension(160, 20));
        jTextFieldSignFile.setName("jTextFieldSignFile"); // NOI18N
        jTextFieldSignFile.setPreferredSize(new Dimension(160, 20));

        jButtonSelectSignFile.setAction(actionMap.get("actionChoiseSignFile")); // NOI18N
        jButtonSelectSignFile.setText(bundle.getString("file.select")); // NOI18N
        jButtonSelectSignFile.setName("jButtonSelectSignFile"); // NOI18N

        jLabel5.setFont(resourceMap.getFont("jLabel5.font")); // NOI18N
        jLabel5.setText(bundle.getString("file.data")); // NOI18N
        jLabel5.setName("jLabel5"); // NOI18N

        jTextFieldDataFile.setEditable(false);
        jTextFieldDataFile.setText(resourceMap.getString("jTextFieldDataFile.text")); // NOI18N
        jTextFieldDataFile.setMinimumSize(new Dimension(160, 20));
        jTextFieldDataFile.setName("jTextFieldDataFile"); // NOI18N
        jTextFieldDataFile.setPreferredSize(new Dimension(160, 20));

        jButtonSelectDataFile.setAction(actionMap.get("actionChoiseDataFile")); // NOI18N
        jButtonSelectDataFile.setText(bundle.getString("file.select")); // NOI18N
        jButtonSelectDataFile.setName("jButtonSelectDataFile"); // NOI18N

        jLabel6.setText(bundle.getString("file.cert")); // NOI18N
        jLabel6.setName("jLabel6"); // NOI18N

        jTextFieldCertFile.setEditable(false);
        jTextFieldCertFile.setText(resourceMap.getString("jTextFieldCertFile.text")); // NOI18N
        jTextFieldCertFile.setMinimumSize(new Dimension(160, 20));
        jTextFieldCertFile.setName("jTextFieldCertFile"); // NOI18N
        jTextFieldCertFile.setPreferredSize(new Dimension(160, 20));

        jButtonSelectCertFile.setAction(actionMap.get("actionChoiseCertFile")); // NOI18N
        jButtonSelectCertFile.setText(bundle.getString("file.select")); // NOI18N
        jButtonSelectCertFile.setName("jButtonSelectCertFile"); // NOI18N

        jPanel3.setBorder(BorderFactory.createTitledBorder(null, bundle.getString("panel.result"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, resourceMap.getFont("jPanel3.border.titleFont"), resourceMap.getColor("jPanel3.border.titleColor"))); // NOI18N
        jPanel3.setName("jPanel3"); // NOI18N

        jButtonViewCert.setAction(actionMap.get("actionViewCert")); // NOI18N
        jButtonViewCert.setText(api_resource.getString("button.viewCert")); // NOI18N
        jButtonViewCert.setName("jButtonViewCert"); // NOI18N

        jLabelVerifyResult.setIcon(resourceMap.getIcon("jLabelVerifyResult.icon")); // NOI18N
        jLabelVerifyResult.setText(textVerifyResult);
        jLabelVerifyResult.setName("jLabelVerifyResult"); // NOI18N

        jLabelSigner.setIcon(iconDoc);
        jLabelSigner.setText(api_resource.getString("info.signer")); // NOI18N
        jLabelSigner.setName("jLabelSigner"); // NOI18N

        jTextFieldSubjectCN.setEditable(false);
        jTextFieldSubjectCN.setText(resourceMap.getString("jTextFieldSubjectCN.text")); // NOI18N
        jTextFieldSubjectCN.setName("jTextFieldSubjectCN"); // NOI18N

        jLabelLocalTime.setIcon(resourceMap.getIcon("jLabelLocalTime.icon")); // NOI18N
        jLabelLocalTime.setText(api_resource.getString("sign.localtime")); // NOI18N
        jLabelLocalTime.setName("jLabelLocalTime"); // NOI18N

        jTextFieldLocalTime.setEditable(false);
        jTextFieldLocalTime.setText(resourceMap.getString("jTextFieldLocalTime.text")); // NOI18N
        jTextFieldLocalTime.setName("jTextFieldLocalTime"); // NOI18N

        jLabelTimestamp.setIcon(resourceMap.getIcon("jLabelTimestamp.icon")); // NOI18N
        jLabelTimestamp.setText(bundle.getString("timestamp.title")); // NOI18N
        jLabelTimestamp.setName("jLabelTimestamp"); // NOI18N

        jTextFieldTimestamp.setEditable(false);
        jTextFieldTimestamp.setText(resourceMap.getString("jTextFieldTimestamp.text")); // NOI18N
        jTextFieldTimestamp.setName("jTextFieldTimestamp"); // NOI18N

        jLabel7.setText(api_resource.getString("issuedBy")); // NOI18N
        jLabel7.setName("jLabel7"); // NOI18N

        jTextFieldTimestampIssuer.setEditable(false);
        jTextFieldTimestampIssuer.setText(resourceMap.getString("jTextFieldTimestampIssuer.text")); // NOI18N
        jTextFieldTimestampIssuer.setName("jTextFieldTimestampIssuer"); // NOI18N

        jButtonViewCertTsp.setAction(actionMap.get("actionViewTimestampCert")); // NOI18N
        jButtonViewCertTsp.setText(api_resource.getString("button.viewCert")); // NOI18N
        jButtonViewCertTsp.setName("jButtonViewCertTsp"); // NOI18N

        jLabelBaseCRL.setIcon(resourceMap.getIcon("jLabelBaseCRL.icon")); // NOI18N
        jLabelBaseCRL.setText(bundle.getString("crl.base")); // NOI18N
        jLabelBaseCRL.setName("jLabelBaseCRL"); // NOI18N

        jTextFieldBaseCRL.setEditable(false);
        jTextFieldBaseCRL.setText(resourceMap.getString("jTextFieldBaseCRL.text")); // NOI18N
        jTextFieldBaseCRL.setName("jTextFieldBaseCRL"); // NOI18N

        jButtonViewBaseCRL.setAction(actionMap.get("actionViewBaseCRL")); // NOI18N
        jButtonViewBaseCRL.setText(api_resource.getString("crl.viewBase")); // NOI18N
        jButtonViewBaseCRL.setName("jButtonViewBaseCRL"); // NOI18N

        jButtonViewDeltaCRL.setAction(actionMap.get("actionViewDeltaCRL")); // NOI18N
        jButtonViewDeltaCRL.setText(api_resource.getString("crl.viewDelta")); // NOI18N
        jButtonViewDeltaCRL.setName("jButtonViewDeltaCRL"); // NOI18N

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
                jPanel3Layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(jPanel3Layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jPanel3Layout.createParallelGroup(Alignment.LEADING)
                                        .addGroup(jPanel3Layout.createSequentialGroup()
                                                .addGroup(jPanel3Layout.createParallelGroup(Alignment.LEADING)
                                                        .addComponent(jLabelVerifyResult)
                                                        .addGroup(jPanel3Layout.createSequentialGroup()
                                                                .addComponent(jLabelSigner)
                                                                .addPreferredGap(ComponentPlacement.UNRELATED)
                                                                .addComponent(jTextFieldSubjectCN, GroupLayout.DEFAULT_SIZE, 419, Short.MAX_VALUE)))
                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                .addComponent(jButtonViewCert))
                                        .addGroup(jPanel3Layout.createSequentialGroup()
                                                .addGroup(jPanel3Layout.createParallelGroup(Alignment.LEADING)
                                                        .addComponent(jLabelLocalTime)
                                                        .addComponent(jLabelTimestamp))
                                                .addPreferredGap(ComponentPlacement.UNRELATED)
                                                .addGroup(jPanel3Layout.createParallelGroup(Alignment.LEADING, false)
                                                        .addComponent(jTextFieldTimestamp)
                                                        .addComponent(jTextFieldLocalTime, GroupLayout.DEFAULT_SIZE, 219, Short.MAX_VALUE))
                                                .addPreferredGap(
                                                        ComponentPlacement.UNRELATED)
                                                .addComponent(jLabel7)
                                                .addPreferredGap(
                                                        ComponentPlacement.RELATED)
                                                .addComponent(jTextFieldTimestampIssuer, GroupLayout.DEFAULT_SIZE, 48, Short.MAX_VALUE)
                                                .addPreferredGap(
                                                        ComponentPlacement.RELATED)
                                                .addComponent(jButtonViewCertTsp))
                                        .addGroup(jPanel3Layout.createSequentialGroup()
                                                .addComponent(jLabelBaseCRL)
                                                .addGap(18, 18, 18)
                                                .addComponent(jTextFieldBaseCRL, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(
                                                        ComponentPlacement.RELATED)
                                                .addComponent(jButtonViewBaseCRL)
                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                .addComponent(jButtonViewDeltaCRL)))
                                .addContainerGap()));
        jPanel3Layout.setVerticalGroup(
                jPanel3Layout.createParallelGroup(Alignment.LEADING).addGroup(jPanel3Layout.createSequentialGroup()
                .addComponent(jLabelVerifyResult)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabelSigner)
                        .addComponent(jTextFieldSubjectCN, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jButtonViewCert))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabelLocalTime)
                        .addComponent(jTextFieldLocalTime, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabelTimestamp)
                        .addComponent(jTextFieldTimestamp, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jTextFieldTimestampIssuer, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jButtonViewCertTsp)
                        .addComponent(jLabel7))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(jPanel3Layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabelBaseCRL)
                        .addComponent(jTextFieldBaseCRL, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jButtonViewBaseCRL)
                        .addComponent(jButtonViewDeltaCRL))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        jButtonVerifySign.setAction(actionMap.get("actionVerifySignature")); // NOI18N
        jButtonVerifySign.setText(bundle.getString("button.verify")); // NOI18N
        jButtonVerifySign.setName("jButtonVerifySign"); // NOI18N

        jCheckBoxCertAdded.setAction(actionMap.get("actionChangeCheckBoxCertAdded")); // NOI18N
        jCheckBoxCertAdded.setSelected(true);
        jCheckBoxCertAdded.setText(bundle.getString("cert.intoSign")); // NOI18N
        jCheckBoxCertAdded.setName("jCheckBoxCertAdded"); // NOI18N

        jLabel3.setText(api_resource.getString("button.file") + " *.p7s"); // NOI18N
        jLabel3.setName("jLabel3"); // NOI18N

        jPanel4.setBorder(BorderFactory.createTitledBorder(null, bundle.getString("cert.crl.current_t"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, resourceMap.getFont("jPanel4.border.titleFont"), resourceMap.getColor("jPanel4.border.titleColor"))); // NOI18N
        jPanel4.setName("jPanel4"); // NOI18N

        jLabelCurentControl.setText(bundle.getString("crl.actionVerify_t")); // NOI18N
        jLabelCurentControl.setName("jLabelCurentControl"); // NOI18N

        jButtonVerifyCRL.setAction(actionMap.get("actionVerifyCRL")); // NOI18N
        jButtonVerifyCRL.setText(bundle.getString("crl.actionVerify")); // NOI18N
        jButtonVerifyCRL.setName("jButtonVerifyCRL"); // NOI18N

        jLabelCertCurrStatus.setIcon(resourceMap.getIcon("jLabelCertCurrStatus.icon")); // NOI18N
        jLabelCertCurrStatus.setText(resourceMap.getString("jLabelCertCurrStatus.text")); // NOI18N
        jLabelCertCurrStatus.setName("jLabelCertCurrStatus"); // NOI18N

        jScrollPane1.setBorder(null);
        jScrollPane1.setName("jScrollPane1"); // NOI18N

        jTextAreCurrStatus.setBackground(resourceMap.getColor("jTextAreCurrStatus.background")); // NOI18N
        jTextAreCurrStatus.setColumns(20);
        jTextAreCurrStatus.setEditable(false);
        jTextAreCurrStatus.setFont(resourceMap.getFont("jTextAreCurrStatus.font")); // NOI18N
        jTextAreCurrStatus.setRows(2);
        jTextAreCurrStatus.setName("jTextAreCurrStatus"); // NOI18N
        jScrollPane1.setViewportView(jTextAreCurrStatus);

        jLabel8.setText(api_resource.getString("crl.issuer")); // NOI18N
        jLabel8.setName("jLabel8"); // NOI18N

        jTextFieldCurrCRLIssuer.setEditable(false);
        jTextFieldCurrCRLIssuer.setText(resourceMap.getString("jTextFieldCurrCRLIssuer.text")); // NOI18N
        jTextFieldCurrCRLIssuer.setName("jTextFieldCurrCRLIssuer"); // NOI18N

        jButtonViewCurrBaseCRL.setAction(actionMap.get("actionViewCurrBaseCRL")); // NOI18N
        jButtonViewCurrBaseCRL.setText(api_resource.getString("crl.viewBase")); // NOI18N
        jButtonViewCurrBaseCRL.setName("jButtonViewCurrBaseCRL"); // NOI18N

        jButtonViewCurrDeltaCRL.setAction(actionMap.get("actionViewCurrDeltaCRL")); // NOI18N
        jButtonViewCurrDeltaCRL.setText(api_resource.getString("crl.viewDelta")); // NOI18N
        jButtonViewCurrDeltaCRL.setName("jButtonViewCurrDeltaCRL"); // NOI18N

        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
                jPanel4Layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(jPanel4Layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jPanel4Layout.createParallelGroup(Alignment.LEADING)
                                        .addGroup(jPanel4Layout.createSequentialGroup()
                                                .addComponent(jLabelCurentControl)
                                                .addPreferredGap(ComponentPlacement.UNRELATED)
                                                .addComponent(jButtonVerifyCRL))
                                        .addGroup(jPanel4Layout.createSequentialGroup()
                                                .addComponent(jLabelCertCurrStatus)
                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 660, Short.MAX_VALUE))
                                        .addGroup(jPanel4Layout.createSequentialGroup()
                                                .addComponent(jLabel8)
                                                .addPreferredGap(ComponentPlacement.UNRELATED)
                                                .addComponent(jTextFieldCurrCRLIssuer, GroupLayout.DEFAULT_SIZE, 262, Short.MAX_VALUE)
                                                .addPreferredGap(
                                                        ComponentPlacement.UNRELATED)
                                                .addComponent(jButtonViewCurrBaseCRL)
                                                .addPreferredGap(
                                                        ComponentPlacement.UNRELATED)
                                                .addComponent(jButtonViewCurrDeltaCRL)))
                                .addContainerGap()));
        jPanel4Layout.setVerticalGroup(
                jPanel4Layout.createParallelGroup(Alignment.LEADING).addGroup(jPanel4Layout.createSequentialGroup()
                .addGroup(jPanel4Layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabelCurentControl)
                        .addComponent(jButtonVerifyCRL))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(jPanel4Layout.createParallelGroup(Alignment.LEADING)
                        .addComponent(jLabelCertCurrStatus)
                        .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(jPanel4Layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabel8)
                        .addComponent(jTextFieldCurrCRLIssuer, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jButtonViewCurrBaseCRL)
                        .addComponent(jButtonViewCurrDeltaCRL))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(Alignment.LEADING).addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                        .addComponent(jPanel4, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jPanel3, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jLabel1, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 724, Short.MAX_VALUE)
                        .addGroup(Alignment.LEADING, jPanel1Layout.createSequentialGroup()
                                .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                                        .addComponent(jLabel6)
                                        .addComponent(jLabel4)
                                        .addComponent(jLabel5))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                                        .addComponent(jTextFieldDataFile, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 321, Short.MAX_VALUE)
                                        .addComponent(jTextFieldCertFile, GroupLayout.DEFAULT_SIZE, 321, Short.MAX_VALUE)
                                        .addComponent(jTextFieldSignFile, GroupLayout.DEFAULT_SIZE, 321, Short.MAX_VALUE))
                                .addGap(10, 10, 10)
                                .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                                        .addGroup(jPanel1Layout.createSequentialGroup()
                                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                                        .addComponent(jButtonSelectDataFile)
                                                        .addComponent(jButtonSelectSignFile)
                                                        .addComponent(jButtonSelectCertFile))
                                                .addGap(18, 18, 18)
                                                .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                                                        .addComponent(jLabel3)
                                                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                                                .addComponent(jCheckBoxCertAdded, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                .addComponent(jCheckBoxXML, GroupLayout.DEFAULT_SIZE, 223, Short.MAX_VALUE))))
                                        .addComponent(jButtonVerifySign)))).addContainerGap()));
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(Alignment.LEADING).addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                        .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                                .addComponent(jLabel4)
                                .addComponent(jTextFieldSignFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                                .addComponent(jButtonSelectSignFile)
                                .addComponent(jLabel3)))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabel5)
                        .addComponent(jTextFieldDataFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jButtonSelectDataFile)
                        .addComponent(jCheckBoxXML))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabel6)
                        .addComponent(jTextFieldCertFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jButtonSelectCertFile)
                        .addComponent(jCheckBoxCertAdded))
                .addPreferredGap(
                        ComponentPlacement.RELATED)
                .addComponent(jButtonVerifySign)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(
                        ComponentPlacement.RELATED)
                .addComponent(jPanel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(38, Short.MAX_VALUE)));

        jScrollPaneVerify.setViewportView(jPanel1);

        jTabbedPane1.addTab(bundle.getString("tab.verify"), jScrollPaneVerify); // NOI18N

        jScrollPaneSign.setName("jScrollPaneSign"); // NOI18N

        jPanel2.setName("jPanel2"); // NOI18N
        jPanel2.setPreferredSize(new Dimension(100, 100));

        jLabel2.setFont(resourceMap.getFont("jLabel2.font")); // NOI18N
        jLabel2.setForeground(resourceMap.getColor("jLabel2.foreground")); // NOI18N
        jLabel2.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel2.setText(bundle.getString("tab.signature.title")); // NOI18N
        jLabel2.setVerticalAlignment(SwingConstants.TOP);
        jLabel2.setMinimumSize(new Dimension(130, 15));
        jLabel2.setName("jLabel2"); // NOI18N
        jLabel2.setPreferredSize(new Dimension(130, 15));

        jPanel5.setBorder(BorderFactory.createTitledBorder(resourceMap.getString("cert.information"))); // NOI18N
        jPanel5.setName("jPanel5"); // NOI18N
        jPanel5.setPreferredSize(new Dimension(100, 127));

        jLabel9.setFont(resourceMap.getFont("jLabel9.font")); // NOI18N
        jLabel9.setText(resourceMap.getString("cert.algorithm")); // NOI18N
        jLabel9.setName("jLabel9"); // NOI18N

        jLabel10.setFont(resourceMap.getFont("jLabel10.font")); // NOI18N
        jLabel10.setText(resourceMap.getString("cert.expiration")); // NOI18N
        jLabel10.setName("jLabel10"); // NOI18N

        if (certificates == null || certificates.size() <= 0) {
            jLabel11.setText("");
        }
        else {
            jLabel11.setText(certificates.get(0).getPublicKey().getAlgorithm());
        }
        jLabel11.setName("jLabel11"); // NOI18N

        // With no certificates both info labels stay blank; jComboBox1ActionPerformed refreshes
        // them on every later selection.
        if (certificates == null || certificates.size() <= 0) {
            jLabel12.setText("");
        }
        else {
            jLabel12.setText(getLocaleDate(certificates.get(certificateIndex).getNotAfter()));
        }
        jLabel12.setName("jLabel12"); // NOI18N

        // The combo box lists certNames in the same order as certificates, so its selected index
        // is used directly as certificateIndex.
        jComboBox1.setModel(new DefaultComboBoxModel<String>(certNames));
        jComboBox1.setMinimumSize(new Dimension(100, 18));
        jComboBox1.setName("jComboBox1"); // NOI18N
        jComboBox1.setPreferredSize(new Dimension(100, 20));

        // Selects the saved certificate before the listener is attached, so this initial selection
        // does not run jComboBox1ActionPerformed.
        jComboBox1.setSelectedItem(certNames[certificateIndex]);
        jComboBox1.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                jComboBox1ActionPerformed(evt);
            }
        });

        jLabel13.setText(api_resource.getString("cert.signature")); // NOI18N
        jLabel13.setName("jLabel13"); // NOI18N

        jButton1.setFont(resourceMap.getFont("jButton1.font")); // NOI18N
        jButton1.setText(api_resource.getString("button.viewCert")); // NOI18N
        jButton1.setToolTipText(api_resource.getString("button.viewCert"));
        jButton1.setHorizontalAlignment(SwingConstants.LEFT);
        jButton1.setName("jButton1"); // NOI18N
        jButton1.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        GroupLayout jPanel5Layout = new GroupLayout(jPanel5);
        jPanel5.setLayout(jPanel5Layout);
        jPanel5Layout.setHorizontalGroup(
                jPanel5Layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(jPanel5Layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jPanel5Layout.createParallelGroup(Alignment.LEADING)
                                        .addGroup(jPanel5Layout.createSequentialGroup()
                                                .addComponent(jLabel13)
                                                .addPreferredGap(ComponentPlacement.UNRELATED)
                                                .addComponent(jComboBox1, 0, 419, Short.MAX_VALUE))
                                        .addGroup(jPanel5Layout.createSequentialGroup()
                                                .addGroup(jPanel5Layout.createParallelGroup(Alignment.LEADING)
                                                        .addComponent(jLabel9)
                                                        .addComponent(jLabel10))
                                                .addGap(18, 18, 18)
                                                .addGroup(jPanel5Layout.createParallelGroup(Alignment.LEADING)
                                                        .addComponent(jLabel12)
                                                        .addComponent(jLabel11))))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(jButton1)
                                .addContainerGap()));
        jPanel5Layout.setVerticalGroup(
                jPanel5Layout.createParallelGroup(Alignment.LEADING).addGroup(jPanel5Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel5Layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabel13)
                        .addComponent(jComboBox1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jButton1))
                .addGap(18, 18, 18)
                .addGroup(jPanel5Layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(jPanel5Layout.createSequentialGroup()
                                .addComponent(jLabel9)
                                .addPreferredGap(ComponentPlacement.UNRELATED)
                                .addComponent(jLabel10))
                
                        .addGroup(jPanel5Layout.createSequentialGroup()
                                .addComponent(jLabel11)
                                .addPreferredGap(ComponentPlacement.UNRELATED)
                                .addComponent(jLabel12)))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        jPanel6.setBorder(BorderFactory.createTitledBorder(api_resource.getString("data.toSign"))); // NOI18N
        jPanel6.setName("jPanel6"); // NOI18N
        jPanel6.setPreferredSize(new Dimension(100, 146));

        jCheckBox1.setText(api_resource.getString("crl.actionVerify")); // NOI18N
        jCheckBox1.setName("jCheckBox1"); // NOI18N
        jCheckBox1.setSelected(true);

        jCheckBox2.setText(resourceMap.getString("tsp.name")); // NOI18N
        jCheckBox2.setName("jCheckBox2"); // NOI18N
        jCheckBox2.setSelected(true);

        jTextField1.setText(resourceMap.getString("jTextField1.text")); // NOI18N
        jTextField1.setMinimumSize(new Dimension(100, 20));
        jTextField1.setName("jTextField1"); // NOI18N
        jTextField1.setPreferredSize(new Dimension(120, 20));

        jButton2.setAction(actionMap.get("actionChoiseDataFile1")); // NOI18N
        jButton2.setFont(resourceMap.getFont("jButton2.font")); // NOI18N
        jButton2.setText(api_resource.getString("button.select")); // NOI18N
        jButton2.setToolTipText(api_resource.getString("button.select"));
        jButton2.setName("jButton2"); // NOI18N
         jButton2.setText(api_resource.getString("FileChooser.window.title"));
         
        jButton3.setText(resourceMap.getString("p7.sign")); // NOI18N
        // Signing stays disabled until actionChoiseDataFile1 has picked a file.
        jButton3.setEnabled(false);
        jButton3.setName("jButton3"); // NOI18N
        jButton3.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                jButton3ActionPerformed(evt);
            }
        });

        jLabel14.setText(bundle.getString("file.data")); // NOI18N
        jLabel14.setName("jLabel14"); // NOI18N

        GroupLayout jPanel6Layout = new GroupLayout(jPanel6);
        jPanel6.setLayout(jPanel6Layout);
        jPanel6Layout.setHorizontalGroup(
                jPanel6Layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(jPanel6Layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jPanel6Layout.createParallelGroup(Alignment.LEADING)
                                        .addGroup(jPanel6Layout.createSequentialGroup()
                                                .addComponent(jCheckBox1)
                                                .addGap(18, 18, 18)
                                                .addComponent(jCheckBox2))
                                        .addComponent(jButton3)
                                        .addGroup(jPanel6Layout.createSequentialGroup()
                                                .addComponent(jLabel14)
                                                .addPreferredGap(ComponentPlacement.UNRELATED)
                                                .addComponent(jTextField1, GroupLayout.DEFAULT_SIZE, 485, Short.MAX_VALUE)
                                                .addGap(10, 10, 10)
                                                .addComponent(jButton2)))
                                .addContainerGap()));
        jPanel6Layout.setVerticalGroup(
                jPanel6Layout.createParallelGroup(Alignment.LEADING).addGroup(jPanel6Layout.createSequentialGroup()
                .addGroup(jPanel6Layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabel14)
                        .addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jButton2))
                .addGap(18, 18, 18)
                .addGroup(jPanel6Layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jCheckBox1)
                        .addComponent(jCheckBox2))
                .addGap(18, 18, 18)
                .addComponent(jButton3)));

        jPanel7.setBorder(BorderFactory.createTitledBorder(api_resource.getString("cfg.change"))); // NOI18N
        jPanel7.setName("jPanel7"); // NOI18N
        jPanel7.setPreferredSize(new Dimension(100, 100));

        jButton4.setFont(resourceMap.getFont("jButton4.font")); // NOI18N
        jButton4.setText(resourceMap.getString("conf")); // NOI18N
        jButton4.setToolTipText(api_resource.getString("cfg.change"));
        jButton4.setName("jButton4"); // NOI18N
        jButton4.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                jButton4ActionPerformed(evt);
            }
        });

        jLabel15.setText(api_resource.getString("cfg.change")); // NOI18N
        jLabel15.setName("jLabel15"); // NOI18N

        GroupLayout jPanel7Layout = new GroupLayout(jPanel7);
        jPanel7.setLayout(jPanel7Layout);
        jPanel7Layout.setHorizontalGroup(
                jPanel7Layout.createParallelGroup(Alignment.LEADING).addGroup(jPanel7Layout.createSequentialGroup()
                .addGap(22, 22, 22)
                .addComponent(jLabel15)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(jButton4)
                .addContainerGap(423, Short.MAX_VALUE)));
        jPanel7Layout.setVerticalGroup(
                jPanel7Layout.createParallelGroup(Alignment.LEADING).addGroup(jPanel7Layout.createSequentialGroup()
                .addGap(25, 25, 25)
                .addGroup(jPanel7Layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabel15)
                        .addComponent(jButton4))
                .addContainerGap(22, Short.MAX_VALUE)));

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
                jPanel2Layout.createParallelGroup(Alignment.LEADING).addGroup(GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                        .addComponent(jPanel7, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 724, Short.MAX_VALUE)
                        .addComponent(jLabel2, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 724, Short.MAX_VALUE)
                        .addComponent(jPanel6, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 724, Short.MAX_VALUE)
                        .addComponent(jPanel5, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 724, Short.MAX_VALUE))
                .addContainerGap()));
        jPanel2Layout.setVerticalGroup(
                jPanel2Layout.createParallelGroup(Alignment.LEADING).addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jPanel5, GroupLayout.PREFERRED_SIZE, 132, GroupLayout.PREFERRED_SIZE)
                .addGap(25, 25, 25)
                .addComponent(jPanel6, GroupLayout.PREFERRED_SIZE, 135, GroupLayout.PREFERRED_SIZE)
                .addGap(22, 22, 22)
                .addComponent(jPanel7, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(76, Short.MAX_VALUE)));

        jScrollPaneSign.setViewportView(jPanel2);

        // The signing tab is added here and then removed by the constructor unless setSigner(true)
        // is called.
        jTabbedPane1.addTab(bundle.getString("tab.signature"), jScrollPaneSign); // NOI18N

        jScrollPaneSign.getAccessibleContext().setAccessibleParent(mainPanel);

        GroupLayout layout = new GroupLayout(mainPanel);
        mainPanel.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(Alignment.LEADING).addGroup(layout.createSequentialGroup()
                .addContainerGap().addComponent(jTabbedPane1, GroupLayout.DEFAULT_SIZE, 751, Short.MAX_VALUE)
                .addContainerGap()));
        layout.setVerticalGroup(
                layout.createParallelGroup(Alignment.LEADING).addGroup(layout.createSequentialGroup()
                .addComponent(jTabbedPane1, GroupLayout.DEFAULT_SIZE, 552, Short.MAX_VALUE)
                .addContainerGap()));

        menuBar.setName("menuBar"); // NOI18N

        fileMenu.setText(api_resource.getString("button.file")); // NOI18N
        fileMenu.setName("fileMenu"); // NOI18N

        exitMenuItem.setAction(actionMap.get("quit")); // NOI18N
        exitMenuItem.setText(api_resource.getString("button.exit"));
        exitMenuItem.setToolTipText(api_resource.getString("button.exit_t")); // NOI18N
        exitMenuItem.setName("exitMenuItem"); // NOI18N
        fileMenu.add(exitMenuItem);

        menuBar.add(fileMenu);

        toolsMenu.setText(api_resource.getString("button.help")); // NOI18N
        toolsMenu.setName("helpMenu"); // NOI18N

        jMenuItemLicense.setAction(actionMap.get("actionLicenseView")); // NOI18N
        jMenuItemLicense.setText(api_resource.getString("license")); // NOI18N
        jMenuItemLicense.setName("jMenuItemLicense"); // NOI18N
        toolsMenu.add(jMenuItemLicense);

        aboutMenuItem.setAction(actionMap.get("showAboutBox")); // NOI18N
        aboutMenuItem.setText(api_resource.getString("button.about")); // NOI18N
        aboutMenuItem.setToolTipText(api_resource.getString("button.about_t")); // NOI18N
        aboutMenuItem.setName("aboutMenuItem"); // NOI18N
        toolsMenu.add(aboutMenuItem);

        menuBar.add(toolsMenu);

        statusPanel.setName("statusPanel"); // NOI18N

        statusPanelSeparator.setName("statusPanelSeparator"); // NOI18N

        statusMessageLabel.setName("statusMessageLabel"); // NOI18N

        statusAnimationLabel.setHorizontalAlignment(SwingConstants.LEFT);
        statusAnimationLabel.setName("statusAnimationLabel"); // NOI18N

        progressBar.setName("progressBar"); // NOI18N

        GroupLayout statusPanelLayout = new GroupLayout(statusPanel);
        statusPanel.setLayout(statusPanelLayout);
        statusPanelLayout.setHorizontalGroup(
                statusPanelLayout.createParallelGroup(Alignment.LEADING).addComponent(statusPanelSeparator, GroupLayout.DEFAULT_SIZE, 771, Short.MAX_VALUE)
                .addGroup(statusPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(statusMessageLabel)
                .addPreferredGap(ComponentPlacement.RELATED, 601, Short.MAX_VALUE)
                .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(
                        ComponentPlacement.RELATED)
                .addComponent(statusAnimationLabel)
                .addContainerGap()));
        statusPanelLayout.setVerticalGroup(
                statusPanelLayout.createParallelGroup(Alignment.LEADING).addGroup(statusPanelLayout.createSequentialGroup()
                .addComponent(statusPanelSeparator, GroupLayout.PREFERRED_SIZE, 2, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(statusPanelLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(statusMessageLabel)
                        .addComponent(statusAnimationLabel)
                        .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(3, 3, 3)));

        setComponent(mainPanel);
        setMenuBar(menuBar);
        setStatusBar(statusPanel);
    }// </editor-fold>//GEN-END:initComponents
   
    /**
     * Shows the selected signing certificate through viewCert. It also overwrites cert, which
     * actionVerifyCRL and actionViewCert use afterwards.
     */
    private void jButton1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        cert = (X509Certificate) certificates.get(certificateIndex);
        try {
            if (cert != null) {
                viewCert(cert.getEncoded());
            }
        }
        catch (Exception ex) {
        }       
    }//GEN-LAST:event_jButton1ActionPerformed

    /**
     * Keeps certificateIndex in step with the combo box and refreshes the key algorithm and expiry
     * labels. With an empty list both labels are cleared.
     */
    private void jComboBox1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jComboBox1ActionPerformed
        if (certificates.size() > 0) {
            certificateIndex = jComboBox1.getSelectedIndex();
            X509Certificate cert = (X509Certificate) certificates.get(certificateIndex);
            jLabel11.setText(cert.getPublicKey().getAlgorithm());
            jLabel12.setText(getLocaleDate(cert.getNotAfter()) + "");
        }
        else {
            jLabel11.setText("");
            jLabel12.setText("");
        }
    }//GEN-LAST:event_jComboBox1ActionPerformed

    /**
     * Computes the digest that goes into the message-digest attribute. Any failure, including a
     * key whose class does not match its algorithm name, is rethrown as SignatureException
     * carrying only the original message.
     */
    private byte[] getHash(X509Certificate certificate, byte[] data, String hashAlg)
            throws SignatureException {
        try {
            MessageDigest messageDigest = null;
            PublicKey pubKey = certificate.getPublicKey();
            String algorithm = pubKey.getAlgorithm();
            // GOST34311 is computed directly rather than through a provider, using an S-box taken
            // from the signer's public key so that the hash uses the key's own parameters.
            if (hashAlg.indexOf("GOST34311") != -1) {                                
                byte[] sBoxOid = null;
                // DSTU4145 keys take the S-box from their ParametersWithSBox spec, and GOST34310
                // keys from their parameters.
                if (algorithm.indexOf("DSTU4145") != -1) {
                    ParametersWithSBox parametersWithSBox = (ParametersWithSBox) ((DSTU4145PublicKey) pubKey).getParameterSpec();
                    sBoxOid = parametersWithSBox.getSBox();
                }
                else if (algorithm.indexOf("GOST34310") != -1) {
                    sBoxOid = ((GOST34310PublicKey) pubKey).getParameters().getSBox();
                }
                else if (algorithm.indexOf("ECGost") != -1) {
                    // ECGost keys name a digest parameter set, and its HUZ value serves as the
                    // S-box.
                    String digestParamSet = ((ECGostR3410PublicKey) pubKey).getParams().getDigestParamSet();
                    GostR3411ParamSetParameters specs = new GostR3411ParamSetParameters(digestParamSet);
                    sBoxOid = specs.getHUZ();
                }
                else {
                    // Keys of any other type fall back to the named table "SBOX-1".
                    sBoxOid = GOST28147Cipher.getSBox("SBOX-1");
                }
                return new GOST34311Digest(sBoxOid).digest(data);
            }
            // Every non-GOST name, such as "SHA256", must be known to the AMB provider; otherwise
            // the lookup exception is rewrapped.
            messageDigest = MessageDigest.getInstance(hashAlg, "AMB");
            return messageDigest.digest(data);
        }
        catch (Exception ex) {
            throw new SignatureException(ex.getMessage());
        }
    }

    /**
     * Maps a signature algorithm name to a signing algorithm string and updates hashAlg. Names are
     * matched by substring, so order matters: DSTU4145 and ECGost come before "EC", and "EC"
     * before "DSA", because "ECDSA" also contains "DSA". GOST-family and DSA names force hashAlg,
     * while RSA and EC keep the current value, which defaults to SHA1. For example, a first call
     * with "SHA256withRSA" sets hashAlg to SHA1 and returns "SHA1withRSA". Unknown names throw
     * SignatureException.
     */
    private String getSignAlgorithm(String algorithmName)
            throws SignatureException {
        if (hashAlg == null || hashAlg.equals("")) {
            hashAlg = "SHA1";
        }
        String getSignAlgorithm = "";
        if (algorithmName.indexOf("RSA") != -1) {
            getSignAlgorithm = hashAlg + "withRSA";
        }
        else if (algorithmName.indexOf("DSTU4145") != -1) {
            hashAlg = "GOST34311";
            getSignAlgorithm = algorithmName;
        }
        else if (algorithmName.indexOf("ECGost") != -1) {
            hashAlg = "GOST34311";
            getSignAlgorithm = "ECGost34310";
        }
        else if (algorithmName.indexOf("EC") != -1) {
            getSignAlgorithm = hashAlg + "withECDSA";
        }
        else if (algorithmName.indexOf("GOST34310") != -1) {
            hashAlg = "GOST34311";
            getSignAlgorithm = "GOST34310";
        }
        else if (algorithmName.indexOf("DSA") != -1) {
            hashAlg = "SHA1";
            getSignAlgorithm = hashAlg + "withDSA";
        }
        else {
            throw new SignatureException(jcsrError.getErrorString("error.unsupKeyAlg") + algorithmName);
        }
        return getSignAlgorithm;
    }

    /**
     * Signs the chosen data file with the selected certificate and writes <name>.p7s and
     * <name>.cer into currentDirectory. It digests the data, builds signed attributes, has the
     * native library sign them, and optionally adds a timestamp over the signature and CRLs before
     * encoding. Failure paths show a dialog and write nothing, and any exception reaches the outer
     * catch with its message.
     */
    private void jButton3ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton3ActionPerformed
        try {            
                boolean isErrorCrl = false;
                // Nothing is signed until actionChoiseDataFile1 has stored a path.
                if (dataToSignFileName == null || dataToSignFileName.equals("")) {
                    jcsrError.showMessageError(api_resource.getString("error.nodata"));
                    return;
                }
                // readFile returns null for a missing or empty file; getHash then fails, and the
                // outer catch reports it.
                byte[] data = readFile(dataToSignFileName);
                byte[] sign = null;
                // An empty certificate list stops signing before certificates.get would fail.
                if (certificates.size() == 0) {
                    jcsrError.showMessageError(resource.getString("info.sign") + " - " +
                            api_resource.getString("info.bad").toLowerCase() + ":\n" + api_resource.getString("cert.noCert"));
                    return;
                }
                X509Certificate certificate = (X509Certificate) certificates.get(certificateIndex);
                // sets hashAlg as a side effect
                getSignAlgorithm(certificate.getSigAlgName());
                // getSignAlgorithm must have set hashAlg just before this call, because the
                // digest, the provider code and the digest OID below all depend on it.
                byte[] hash = getHash(certificate, data, hashAlg);
                // The signed attributes, in order, are: content type set to the data OID, the
                // message digest of the file, the signing time, and a SigningCertificateV2 bound
                // to the certificate. verify later reads SigningTime and SigningCertificateV2 back
                // by name.
                PKCS9Attribute pKCS9Attribute = new PKCS9Attribute(new ASN1ObjectIdentifier("1.2.840.113549.1.9.4"), hash);
                PKCS9Attribute[] attribute = new PKCS9Attribute[4];
                attribute[0] = new PKCS9Attribute(new ASN1ObjectIdentifier("1.2.840.113549.1.9.3"), new ASN1ObjectIdentifier("1.2.840.113549.1.7.1"));                
                attribute[1] = pKCS9Attribute;
                Date currDate = new Date();
                attribute[2] = new PKCS9Attribute(new ASN1ObjectIdentifier("1.2.840.113549.1.9.5"), currDate);
                SigningCertificateV2 signCert = new SigningCertificateV2(certificate);
                attribute[3] = new PKCS9Attribute(SigningCertificateV2.OID, signCert);
                PKCS9Attributes authenticatedAttributes = new PKCS9Attributes(attribute);
                // Algorithm code passed to sign2. 32772 stays for every hash not listed here, SHA1
                // and SHA224 included, and only SHA256, SHA384, SHA512 and GOST34311 get their own
                // codes.
                int providerAlg = 32772;
                if (hashAlg.equals("SHA256")) {
                    providerAlg = 32780;
                }
                else if (hashAlg.equals("SHA384")) {
                    providerAlg = 32781;
                }
                else if (hashAlg.equals("SHA512")) {
                    providerAlg = 32782;
                }
                else if (hashAlg.equals("GOST34311")) {
                    providerAlg = 32850;
                }
                // The native call signs the DER encoding of the signed attributes, not the raw
                // file, so the result is the signature value for this SignerInfo. A null result
                // leads to the failure message at the end.
                sign = dll.sign2(certificate.getEncoded(), authenticatedAttributes.getEncoded(), providerAlg, "");
                if (sign != null) {                    
                    // Unsigned attributes start as a three-slot array of nulls. A timestamp
                    // attribute replaces them when a token arrives.
                    PKCS9Attributes unauthenticatedAttributes = null;
                    PKCS9Attribute[] attrs = new PKCS9Attribute[3];
                    attrs[0] = null;
                    attrs[1] = null;
                    attrs[2] = null;
                    unauthenticatedAttributes = new PKCS9Attributes(attrs);
                    // The algorithm OID for the SignerInfo starts as the certificate's own
                    // signature OID. It is only remapped inside the timestamp branch.
                    String digestEncryptionAlgID = certificate.getSigAlgOID();
                    String keyAlg = certificate.getPublicKey().getAlgorithm();
                    // The timestamp checkbox drives this branch; with an empty tspUrl it falls
                    // back to tsa.0 from the config.
                    if (jCheckBox2.isSelected() == true) {
                        if (tspUrl == null || tspUrl.equals("")) {
                            tspUrl = properties.getProperty("tsa.0");
                        }
                        boolean isErrorTS = false;
                        // Picks the OID from key algorithm and hashAlg. For example, RSA with
                        // SHA256 gives 1.2.840.113549.1.1.11. A hash with no entry in the table
                        // keeps the certificate's signature OID.
                        if (keyAlg.indexOf("RSA") != -1) {
                            if (hashAlg.equals("SHA1")) {
                                digestEncryptionAlgID = "1.2.840.113549.1.1.5";
                            }
                            else if (hashAlg.equals("SHA224")) {
                                digestEncryptionAlgID = "1.2.840.113549.1.1.14";
                            }
                            else if (hashAlg.equals("SHA256")) {
                                digestEncryptionAlgID = "1.2.840.113549.1.1.11";
                            }
                            else if (hashAlg.equals("SHA384")) {
                                digestEncryptionAlgID = "1.2.840.113549.1.1.12";
                            }
                            else if (hashAlg.equals("SHA512")) {
                                digestEncryptionAlgID = "1.2.840.113549.1.1.13";
                            }
                        }
                        else if (keyAlg.equals("DSA")) {
                            if (hashAlg.equals("SHA1")) {
                                digestEncryptionAlgID = "1.3.14.3.2.27";
                            }
                            else if (hashAlg.equals("SHA224")) {
                                digestEncryptionAlgID = "2.16.840.1.101.3.4.3.1";
                            }
                            else if (hashAlg.equals("SHA256")) {
                                digestEncryptionAlgID = "2.16.840.1.101.3.4.3.2";
                            }
                            else if (hashAlg.equals("SHA384")) {
                                digestEncryptionAlgID = "2.16.840.1.101.3.4.3.3";
                            }
                            else if (hashAlg.equals("SHA512")) {
                                digestEncryptionAlgID = "2.16.840.1.101.3.4.3.4";
                            }
                        }
                        else if (keyAlg.equals("ECDSA") || keyAlg.equals("EC")) {
                            if (hashAlg.equals("SHA1")) {
                                digestEncryptionAlgID = "1.2.840.10045.4.1";
                            }
                            else if (hashAlg.equals("SHA224")) {
                                digestEncryptionAlgID = "1.2.840.10045.4.3.1";
                            }
                            else if (hashAlg.equals("SHA256")) {
                                digestEncryptionAlgID = "1.2.840.10045.4.3.2";
                            }
                            else if (hashAlg.equals("SHA384")) {
                                digestEncryptionAlgID = "1.2.840.10045.4.3.3";
                            }
                            else if (hashAlg.equals("SHA512")) {
                                digestEncryptionAlgID = "1.2.840.10045.4.3.4";
                            }
                        }
                        else {
                            // For other keys JCA.getOID is tried first, and the bare key algorithm
                            // name is kept when it has no OID.
                            String oid = null;
                            try {
                                oid = JCA.getOID(keyAlg);
                            }
                            catch (Exception e) {                                
                            }                            
                            if (oid != null) {
                                digestEncryptionAlgID = oid;
                            }
                            else {
                                digestEncryptionAlgID = keyAlg;
                            }
                        }
                        // Requests run only when a TSA address is known. Without one the signature
                        // is written without a timestamp and without a message.
                        if (tspUrl != null && !tspUrl.equals("")) {
                            TimeStampToken tst = null;
                            ExecutorService executor = Executors.newCachedThreadPool();
                            TaskTsp task = null;                            
                                List<Future<TimeStampToken>> futures = null;
                                try {
                                    // TaskTsp hashes the signature value with hashAlg, so the
                                    // token timestamps the signature. TimeStampReq picks the
                                    // policy OID from the algorithm OID.
                                    task = new TaskTsp(sign, tspUrl,TimeStampReq.getUAPolicyId(digestEncryptionAlgID));
                                    // invokeAll waits at most 30 seconds. A task still running is
                                    // cancelled, and future.get then throws CancellationException,
                                    // which leaves tst null like any other failure.
                                    futures = executor.invokeAll(Arrays.asList(task), 30, TimeUnit.SECONDS);
                                    for (Future<TimeStampToken> future : futures) {
                                        tst = future.get();
                                }                
                            }
                            catch (CancellationException ex) {
                                tst = null;
                            }
                            catch (Exception ex) {
                                tst = null;
                            }
                            finally {
                                executor.shutdown();
                            }                          
                            // A token becomes the only unsigned attribute, under the signature
                            // time-stamp token OID. Without one, the TSA address and the task's
                            // error text are shown, and signing continues without a timestamp.
                            if (tst != null) {
                                attrs = new PKCS9Attribute[1];
                                attrs[0] = new PKCS9Attribute("1.2.840.113549.1.9.16.2.14", tst);
                                unauthenticatedAttributes = new PKCS9Attributes(attrs);
                            }
                            else {
                                String tspErrorMessage = "";
                                if (task != null) {
                                    tspErrorMessage = task.getErrorMessage();
                                }
                                jcsrError.showMessageError(resource.getString("tstamp.error") + "\n" + tspUrl + "\n"
                                        + tspErrorMessage);
                                isErrorTS = true;
                            }
                        }
                    }
                    // The signer is identified by issuer name and serial number, taken from the
                    // certificate's encoded issuer.
                    X500Name xName = null;
                    xName = new X500Name(certificate.getIssuerX500Principal().getEncoded());
                    BigInteger serialNumber = certificate.getSerialNumber();
                    AlgorithmId[] digestIDS = new AlgorithmId[1];
                    // The digest algorithm identifier depends on the algorithm OID. Outside the
                    // 1.2.804.2.1.1.1.1.3. prefix it is chosen from hashAlg among SHA1, SHA256,
                    // SHA384 and SHA512. Under that prefix it is 1.2.804.2.1.1.1.1.2.1, which
                    // verify maps back to GOST34311.
                    if (digestEncryptionAlgID.indexOf("1.2.804.2.1.1.1.1.3.") == -1) {
                        if (hashAlg.equals("SHA1")) {
                            digestIDS[0] = new AlgorithmId(AlgorithmId.SHA_oid);
                        }
                        else if (hashAlg.equals("SHA256")) {
                            digestIDS[0] = new AlgorithmId(AlgorithmId.SHA256_oid);
                        }
                        else if (hashAlg.equals("SHA384")) {
                            digestIDS[0] = new AlgorithmId(AlgorithmId.SHA384_oid);
                        }
                        else if (hashAlg.equals("SHA512")) {
                            digestIDS[0] = new AlgorithmId(AlgorithmId.SHA512_oid);
                        }
                    }
                    else {
                        digestIDS[0] = new AlgorithmId(ObjectIdentifier.of("1.2.804.2.1.1.1.1.2.1"));
                    }
                    AlgorithmId digestEncryptionAlgorithmId = null;
                    digestEncryptionAlgorithmId = new AlgorithmId(ObjectIdentifier.of(digestEncryptionAlgID));
                    SignerInfo[] signerInfo = null;
                    SignerInfo signerinfo = null;
                    // Assembles the single SignerInfo: signer id, digest algorithm, signed
                    // attributes, algorithm OID, the native signature and the unsigned attributes.
                    signerinfo = new SignerInfo(xName, serialNumber, digestIDS[0], authenticatedAttributes, digestEncryptionAlgorithmId,
                            sign, unauthenticatedAttributes);
                    signerInfo = new SignerInfo[1];
                    signerInfo[0] = signerinfo;
                    // The file content is embedded as an OCTET STRING and the signing certificate
                    // is included, so the .p7s holds data, certificate and signature together.
                    ContentInfo contentInfo = new ContentInfo(ContentInfo.DATA_OID, new DerValue(DerValue.tag_OctetString, data));
                    X509Certificate[] certs = new X509Certificate[1];
                    certs[0] = certificate;
                    X509CRL[] crls = null;
                    // Optional CRL inclusion. Error codes map to messages: 2 revoked, 3 no
                    // distribution point, 4 base missing, 5 expired, 6 altered, 7 not yet valid,
                    // and anything else the generic text.
                    if (jCheckBox1.isSelected() == true) {
                        String crlErrorMessage = "";
                        PKIUtils.ReturnedCRLStructure rcs = null;
                        // The third argument selects the CRL kind: false for the base CRL here,
                        // true for the delta below. 20 is passed as given to PKIUtils.getCRL.
                        rcs = PKIUtils.getCRL(certificate, 20, false);
                        X509CRL crl1st = rcs.getCrl();
                        int errorCode = rcs.getCrlErrorCode();
                        if (errorCode != 0) {
                            if (errorCode == 2) {
                                crlErrorMessage += api_resource.getString("cert.isRevoked");
                            }
                            else if (errorCode == 3) {
                                crlErrorMessage += api_resource.getString("crl.cdpNotPresent");
                            }
                            else if (errorCode == 4) {
                                crlErrorMessage += api_resource.getString("crl.baseNotExist");
                            }
                            else if (errorCode == 5) {
                                crlErrorMessage += api_resource.getString("crl.timeExpired");
                            }
                            else if (errorCode == 6) {
                                crlErrorMessage += api_resource.getString("crl.altered");
                            }
                            else if (errorCode == 7) {
                                crlErrorMessage += api_resource.getString("crl.notyet");
                            }
                            else {
                                crlErrorMessage += api_resource.getString("crl.error");
                            }
                            // Codes 1 and 2 show an error and stop signing, and codes above 2 ask
                            // whether to continue. A negative code only adds the generic text and
                            // continues.
                            if (errorCode != 1 && errorCode != 2) {
                                if (errorCode > 2) {
                                    int i = JOptionPane.showConfirmDialog(null, crlErrorMessage + "\n \n" +
                                            resource.getString("info.dialogSigning"), resource.getString("window.warning") + ": CRL",
                                            JOptionPane.YES_NO_OPTION);
                                    // Answer 1 is JOptionPane.NO_OPTION and cancels signing;
                                    // closing the dialog returns -1, and signing continues.
                                    if (i == 1) {
                                        isErrorCrl = true;
                                    }
                                }
                            }
                            else {
                                jcsrError.showMessageError(crlErrorMessage);
                                isErrorCrl = true;
                            }
                        }
                        // crls holds the base CRL alone, and holds base and delta once a delta
                        // arrives. It stays null when no base was obtained, and the delta is then
                        // not fetched.
                        if (crl1st != null) {
                            crls = new X509CRL[1];
                            crls[0] = crl1st;
                        }
                        if (crls != null) {
                            rcs = PKIUtils.getCRL(certificate, 20, true);
                            X509CRL crl2st = rcs.getCrl();
                            errorCode = rcs.getCrlErrorCode();
                            // A missing delta reported with code 3 counts as normal, so
                            // certificates without a delta distribution point pass.
                            // crlErrorMessage still holds any base text, so a delta warning
                            // repeats it.
                            if (crl2st == null && errorCode == 3) {
                                errorCode = 0;
                            }
                            if (errorCode != 0) {
                                if (errorCode == 2) {
                                    crlErrorMessage += api_resource.getString("cert.isRevoked");
                                }
                                else if (errorCode == 3) {
                                    crlErrorMessage += api_resource.getString("crl.cdpNotPresent");
                                }
                                else if (errorCode == 4) {
                                    crlErrorMessage += api_resource.getString("crl.baseNotExist");
                                }
                                else if (errorCode == 5) {
                                    crlErrorMessage += api_resource.getString("crl.timeExpired");
                                }
                                else if (errorCode == 6) {
                                    crlErrorMessage += api_resource.getString("crl.altered");
                                }
                                else if (errorCode == 7) {
                                    crlErrorMessage += api_resource.getString("crl.notyet");
                                }
                                else {
                                    crlErrorMessage += api_resource.getString("crl.error");
                                }
                                if (errorCode != 1 && errorCode != 2) {
                                    if (errorCode > 2) {
                                        int i = JOptionPane.showConfirmDialog(null, crlErrorMessage + "\n \n" +
                                                resource.getString("info.dialogSigning"), resource.getString("window.warning") + ": DeltaCRL",
                                                JOptionPane.YES_NO_OPTION);
                                        if (i == 1) {
                                            isErrorCrl = true;
                                        }
                                    }
                                }
                                else {
                                    jcsrError.showMessageError(crlErrorMessage);
                                    isErrorCrl = true;
                                }
                            }
                            // Without a delta CRL only the base is embedded.
                            if (crl2st != null) {
                                crls = new X509CRL[2];
                                crls[0] = crl1st;
                                crls[1] = crl2st;
                            }
                        }
                    }
                    // Nothing is written when a CRL problem was fatal or the user declined.
                    if (isErrorCrl != true) {
                        PKCS7 pkcs7 = new PKCS7(digestIDS, contentInfo, certs, signerInfo, crls);
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        try {
                            pkcs7.encodeSignedData(output);
                            output.close();
                        }
                        catch (Exception ex) {
                        }
                        // Output names append to the full data file name, so "report.xml" gives
                        // "report.xml.p7s" and "report.xml.cer". These are the names that
                        // actionChoiseSignFile looks for next to a signature.
                        String signFileName = currentDirectory + File.separator + new File(dataToSignFileName).getName() + ".p7s";
                        FileOutputStream fileOutputStream = new FileOutputStream(signFileName);
                        fileOutputStream.write(output.toByteArray());
                        fileOutputStream.close();
                        output.flush();
                        try {
                            // The certificate is also written as PEM: MIME Base64 lines of at most
                            // 76 characters between BEGIN and END markers. Failures here are
                            // ignored and do not change the success message.
                            byte[] encodedCert = certificate.getEncoded();
                            fileOutputStream = new FileOutputStream(currentDirectory + File.separator + new File(dataToSignFileName).getName() + ".cer");
                            OutputStreamWriter out = new OutputStreamWriter(fileOutputStream, Charset.forName("UTF-8"));
                            out.write("-----BEGIN CERTIFICATE-----" + "\n");
                            String strEncodedCert = java.util.Base64.getMimeEncoder().encodeToString(encodedCert);
                            out.write(strEncodedCert);
                            out.write("\n-----END CERTIFICATE-----" + "\n");
                            out.flush();
                            fileOutputStream.close();
                        }
                        catch (CertificateEncodingException e) {
                        }
                        catch (IOException e) {
                        }
                        String infoSign = resource.getString("info.sign") + " - " + api_resource.getString("info.OK").toLowerCase();
                        jcsrError.showMessageInfo(infoSign);
                    }
                }
                else {
                    // sign2 returned null, so the native signing step failed.
                    String infoSign = resource.getString("info.sign") + " - " + api_resource.getString("info.bad").toLowerCase();
                    jcsrError.showMessageError(infoSign);
                }            
        }
        catch (Exception ex) {
            // Any exception in the flow, such as from file writing, encoding of attributes or the
            // native call, is reported with its message appended.
            String infoSign = resource.getString("info.sign") + " - " + api_resource.getString("info.bad").toLowerCase() + ":\n";
            String showException = infoSign + ex.getMessage();
            jcsrError.showMessageError(showException);
        }
    }//GEN-LAST:event_jButton3ActionPerformed

    /**
     * Opens the configuration window, created on first use and kept in the static frame
     * afterwards.
     */
    private void jButton4ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton4ActionPerformed

        if (frame == null) {
            frame = new ConfigFrame();
        }
        frame.setVisible(true);
    }//GEN-LAST:event_jButton4ActionPerformed

    // Variables declaration//GEN-BEGIN:variables
    private JButton jButton1;
    private JButton jButton2;
    private JButton jButton3;
    private JButton jButton4;
    private JButton jButtonSelectCertFile;
    private JButton jButtonSelectDataFile;
    private JButton jButtonSelectSignFile;
    private JButton jButtonVerifyCRL;
    private JButton jButtonVerifySign;
    private JButton jButtonViewBaseCRL;
    private JButton jButtonViewCert;
    private JButton jButtonViewCertTsp;
    private JButton jButtonViewCurrBaseCRL;
    private JButton jButtonViewCurrDeltaCRL;
    private JButton jButtonViewDeltaCRL;
    private JCheckBox jCheckBox1;
    private JCheckBox jCheckBox2;
    private JCheckBox jCheckBoxCertAdded;
    private JCheckBox jCheckBoxXML;
    protected static JComboBox jComboBox1;
    private JLabel jLabel1;
    private JLabel jLabel10;
    private JLabel jLabel11;
    private JLabel jLabel12;
    private JLabel jLabel13;
    private JLabel jLabel14;
    private JLabel jLabel15;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JLabel jLabelBaseCRL;
    private JLabel jLabelCertCurrStatus;
    private JLabel jLabelCurentControl;
    private JLabel jLabelLocalTime;
    private JLabel jLabelSigner;
    private JLabel jLabelTimestamp;
    private JLabel jLabelVerifyResult;
    private JMenuItem jMenuItemLicense;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JPanel jPanel6;
    private JPanel jPanel7;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPaneSign;
    private JScrollPane jScrollPaneVerify;
    private JTabbedPane jTabbedPane1;
    private JTextArea jTextAreCurrStatus;
    private JTextField jTextField1;
    private JTextField jTextFieldBaseCRL;
    private JTextField jTextFieldCertFile;
    private JTextField jTextFieldCurrCRLIssuer;
    private JTextField jTextFieldDataFile;
    private JTextField jTextFieldLocalTime;
    private JTextField jTextFieldSignFile;
    private JTextField jTextFieldSubjectCN;
    private JTextField jTextFieldTimestamp;
    private JTextField jTextFieldTimestampIssuer;
    private JPanel mainPanel;
    private JMenuBar menuBar;
    private JProgressBar progressBar;
    private JLabel statusAnimationLabel;
    private JLabel statusMessageLabel;
    private JPanel statusPanel;
// End of variables declaration//GEN-END:variables
    static JFrame frame = null;
    private JDialog aboutBox;

    /**
     * Loads p7signer.cfg into a new Properties. On a read error it logs and returns the empty set,
     * so callers never receive null.
     */
    private Properties getProperties() {
        Properties p = new Properties();
        try {
            try (FileInputStream in = new FileInputStream(configFile)) {
                p.load(in);
            }
        }
        catch (IOException exc) {
            Logger.getLogger(P7SignerView.class.getName()).log(Level.SEVERE, null, exc);
        }
        return p;
    }

    /**
     * Rewrites the config, called when the window closes. The file is reloaded first, so values on
     * disk replace the in-memory copies. Then currentdirectory, the signing certificate's display
     * name and subject key identifier, and tsa.default are set and everything is stored.
     */
    protected static void setProperties() {
        try {
            try (FileInputStream in = new FileInputStream(configFile)) {
                properties.load(in);
            }
            if (currentDirectory == null) {
                properties.setProperty("currentdirectory", "");
            }
            else {
                properties.setProperty("currentdirectory", currentDirectory + "");
            }
            if (certificates.size() > 0) {
                properties.setProperty("cert.sign.SubjectDN", certNames[certificateIndex]);
                properties.setProperty("cert.sign.SubjectKeyIdentifier",
                        PKIUtils.getSubjectKeyIdentifier(certificates.get(certificateIndex)));
            }
            // tsa.default becomes "0" when tsa.0 contains tspUrl, otherwise "1". An empty tspUrl
            // also yields "0", since indexOf("") is 0.
            if (properties.getProperty("tsa.0").indexOf(tspUrl) != -1) {
                properties.setProperty("tsa.default", "0");
            }
            else {
                properties.setProperty("tsa.default", "1");
            }

            try {
                try (FileOutputStream out = new FileOutputStream(configFile)) {
                    properties.store(out, "");
                }

            }
            catch (IOException exc) {
                Logger.getLogger(P7SignerView.class.getName()).log(Level.SEVERE, null, exc);
            }

        }
        catch (IOException exc) {
            Logger.getLogger(P7SignerView.class.getName()).log(Level.SEVERE, null, exc);
        }
    }

    /**
     * Full localised date, then a 24-hour time with zone offset, for example "14:03:07 +0200"
     * after the date.
     */
    static String getLocaleDate(Date date) {
        DateFormat fmtDate = DateFormat.getDateInstance(DateFormat.FULL);
        DateFormat fmtTime = new SimpleDateFormat("HH:mm:ss Z");
        return fmtDate.format(date) + " " + fmtTime.format(date);
    }
    
    /**
     * File-chooser filter on one extension. Directories always pass, so the user can navigate.
     */
    private class StoreFileFilter extends FileFilter {

        private String ext;  

        /**
         * Null or empty turns into ".*", which accepts every file.
         */
        public StoreFileFilter(String extension) {
            ext = extension;  
            if (ext==null || ext.equals("")){
                ext=".*";
            }           
        }


        /**
         * Compares the text after a name's last dot, lower-cased, with the configured extension
         * after its first dot. For example, ".P7S" becomes "p7s" and matches "doc.p7s", and "*"
         * accepts everything.
         */
        @Override
        public boolean accept(File f) {
            if (f.isDirectory()) {
                return true;
            }            
            String extension = null;            
            String s = f.getName();
            // Names without an extension, with the dot first (".profile") or last ("a."), give a
            // null extension and are rejected unless the filter is "*".
            int i = s.lastIndexOf('.');            
            if (i > 0 && i < s.length() - 1) {
                extension = s.substring(i + 1).toLowerCase();
            }
            String s1= ext.toLowerCase();
            i = s1.indexOf(".");
            if (i!=-1){
                s1 = s1.substring(i+1);
            }                                  
            if (s1.equals("*")){
                return true;
            }
            if (extension!=null && extension.equals(s1)) {
                return true;
            } else {
                return false;
            }            
        }

        /**
         * Shown in the chooser, for example "*.p7s" or "*.*".
         */
        @Override
        public String getDescription() {
            return "*" + ext;
        }
    }
    
    /**
     * Starts a new verification from a .p7s. It clears all three paths, guesses the companion
     * files, unlocks pickers for missing ones, and verifies at once when every input is present.
     */
    @Action
    public void actionChoiseSignFile() {
        resetForm();
        signFileName = "";
        dataFileName = "";
        certFileName = "";
        jTextFieldSignFile.setText("");
        jTextFieldDataFile.setText("");
        jTextFieldCertFile.setText("");
        
        String filePath = null;
        filePath = fileChoiser(".p7s");
        if (filePath!=null){    
            signFileName = filePath;
            jTextFieldSignFile.setText(signFileName);
            // The data file is the signature path without its last extension, so "a.xml.p7s" gives
            // "a.xml". It is accepted only if that file exists.
            int idx = signFileName.lastIndexOf(".");
            if (idx!=-1){
                String dataFile = signFileName.substring(0, idx);
                File f = new File(dataFile);
                if (f.exists()){
                    filePath = dataFile;
                    dataFileName = dataFile;
                    jTextFieldDataFile.setText(dataFileName);                 
                }
                else {
                    filePath = null;
                }
            }
            // No data file found next to the signature, so the data picker is opened up.
            if (filePath==null){
                jTextFieldDataFile.setEditable(true);
                jButtonSelectDataFile.setEnabled(true);
            }
            // The certificate is expected at the data path plus ".cer", the name the signing flow
            // writes. The certificate picker is unlocked only when the signature is not expected
            // to carry its certificate.
            String certFile = filePath+".cer";
            File fCert = new File(certFile);
            if (fCert.exists()){
                certFileName = certFile;
                jTextFieldCertFile.setText(certFileName);
            }
            else if (!jCheckBoxCertAdded.isSelected()){
                jTextFieldCertFile.setEditable(true);
                jButtonSelectCertFile.setEnabled(true);
            }           
        }
        else {
            jTextFieldDataFile.setEditable(true);
            jButtonSelectDataFile.setEnabled(true);
        }
        // Verification is ready only when signature and data are chosen, and a certificate file is
        // set or the certificate is taken from the signature.
        if (signFileName.length() >0 && dataFileName.length()>0 && (certFileName.length()>0 || jCheckBoxCertAdded.isSelected())){
            jButtonVerifySign.setEnabled(true);
            actionVerifySignature();
        }
        else {
            jButtonVerifySign.setEnabled(false);
        }
    }   
    
    /**
     * Picks the data file, limited to .xml while the XML box is ticked. Cancelling keeps the
     * previous path. It re-evaluates the verify button but does not verify.
     */
    @Action
    public void actionChoiseDataFile() {
        resetForm();
        String filePath = null;
        if (jCheckBoxXML.isSelected()){
            filePath = fileChoiser(".xml");
        }
        else {
            filePath = fileChoiser(".*");
        }
        if (filePath!=null){
            dataFileName = filePath;
            jTextFieldDataFile.setText(dataFileName);
        }
        if (signFileName.length() >0 && dataFileName.length()>0 && (certFileName.length()>0 || jCheckBoxCertAdded.isSelected())){
            jButtonVerifySign.setEnabled(true);
        }
        else {
            jButtonVerifySign.setEnabled(false);
        }
    }
    
    /**
     * Picks the .xml file to sign and enables the sign button. Cancelling keeps the previous
     * choice and leaves the button as it was.
     */
    @Action
    public void actionChoiseDataFile1() {
        resetForm();
        String filePath = null;
        filePath = fileChoiser(".xml");
        if (filePath!=null){
            dataToSignFileName = filePath;
            jTextField1.setText(dataToSignFileName);
            jButton3.setEnabled(true);
        }   
    }
    
    /**
     * Picks the certificate file. Here the verify button needs an explicit certificate path
     * regardless of the checkbox.
     */
    @Action
    public void actionChoiseCertFile() {
        resetForm();
        String filePath = null;
        filePath = fileChoiser(".cer");
        if (filePath!=null){
            certFileName = filePath;
            jTextFieldCertFile.setText(certFileName);
        }
        if (signFileName.length() >0 && dataFileName.length()>0 && certFileName.length()>0){
            jButtonVerifySign.setEnabled(true);
        }
        else {
            jButtonVerifySign.setEnabled(false);
        } 
    }
    
    /**
     * licenseBox is normally created by the constructor; this method only creates one when it is
     * null, then shows it.
     */
    @Action
    public void actionLicenseView() {
        if (licenseBox == null) {
            JFrame mainFrame = P7Signer.getApplication().getMainFrame();
            licenseBox = new LicenseViewBox(mainFrame, true);
            licenseBox.setLocationRelativeTo(mainFrame);
        }
        P7Signer.getApplication().show(licenseBox);
    }
     
    /**
     * Unticking "certificate in signature" allows choosing a separate .cer file, and ticking locks
     * the picker again.
     */
    @Action
    public void actionChangeCheckBoxCertAdded() {
        if (!jCheckBoxCertAdded.isSelected()){
            jTextFieldCertFile.setEditable(true);
            jButtonSelectCertFile.setEnabled(true); 
        }
        else {
            jTextFieldCertFile.setEditable(false);
            jButtonSelectCertFile.setEnabled(false); 
        }
    }
    
    @Action
    public void actionChangeCheckBoxXML() {       
    }
    
    /**
     * Resolves the settings directory once under user.home from Application.vendorId and
     * Application.id. It uses "Application Data/vendor/app" when the upper-cased os.name contains
     * WINDOWS, "Library/Application Support/app" when it contains OSX, and ".vendor/app"
     * otherwise. With user.home null it returns null.
     */
    public File getDirectory() {        
        if (directory == null) {
            String appName = getApplicationId() + File.separator;
            String vendorName = getVendorId() + File.separator;
            if (userHome != null) {
                File dir1 = null;
                if (osid.indexOf("WINDOWS") != -1) {
                    if (dir1 != null && dir1.isDirectory() == true) {
                        directory = new File(userHome, vendorName + appName);
                    }
                    else {
                        directory = new File(userHome, "Application Data" + File.separator + vendorName + appName);
                    }
                }
                else if (osid.indexOf("OSX") != -1) {
                    directory = new File(userHome, "Library/Application Support/" + appName + "/");
                }
                else {
                    directory = new File(userHome, "." + getVendorId() + "/" + getApplicationId() + "/");
                }
            }
        }
        return directory;
    }
    
    public String getApplicationId() {
        return resource.getString("Application.id");
    }
    
    public String getVendorId() {
        return resource.getString("Application.vendorId");
    }
            
    /**
     * Shows an open dialog for one file inside a privileged block and returns its absolute path,
     * or null on cancel.
     */
    public String fileChoiser(final String extension) {        
        return AccessController.doPrivileged(new PrivilegedAction<String>() {

            public synchronized String run() {
                String path = null;
                JFileChooser fileChooser = new JFileChooser();                                 
                // The start directory comes from the currentdirectory property whenever it is
                // present, and is created one level deep if missing.
                if (properties.getProperty("currentdirectory")!=null){
                    currentDirectory = new File(properties.getProperty("currentdirectory"));
                    currentDirectory.mkdir();
                }
                fileChooser.setCurrentDirectory(currentDirectory);               
                fileChooser.setDialogTitle(api_resource.getString("button.select"));
                fileChooser.setApproveButtonText(api_resource.getString("button.take"));               
                fileChooser.setMultiSelectionEnabled(false);               
                fileChooser.setFileFilter(new StoreFileFilter(extension));
                fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);            

                // On approval currentDirectory becomes the part of the path before the file name,
                // so signed output lands beside the chosen file.
                if (JFileChooser.APPROVE_OPTION == fileChooser.showOpenDialog(null)) {
                    path = fileChooser.getSelectedFile().getAbsolutePath();                    
                    int index = path.indexOf(fileChooser.getSelectedFile().getName());
                    if (index!=-1){                  
                        currentDirectory = new File(path.substring(0,index));
                    }
                }
                return path;
            }           
        });
    }   
    
    /**
     * Writes the DER certificate to cert.cer in the temp directory and opens it with the desktop's
     * default handler.
     */
    protected static void viewCert(final byte[] CERT) {
        AccessController.doPrivileged(new PrivilegedAction() {

            public synchronized Object run() {
                String tmpDir = null;
                try {
                    // The same temp name is reused on every call and deleted at JVM exit. The file
                    // is written before the desktop check, so it exists even when nothing can open
                    // it.
                    tmpDir = new File(System.getProperty("java.io.tmpdir"), "cert.cer").getPath();
                    File tempFile = new File(tmpDir);
                    tempFile.deleteOnExit();
                    try (FileOutputStream out = new FileOutputStream(tempFile)) {
                        out.write(CERT);
                    }
                    File file = null;
                    // Without desktop OPEN support the call quietly does nothing more.
                    if (!Desktop.isDesktopSupported()) {
                        return null;
                    }
                    Desktop desktop = Desktop.getDesktop();
                    if (!desktop.isSupported(Desktop.Action.OPEN)) {
                        return null;
                    }
                    
                    try {
                        file = new File(tmpDir);
                        desktop.open(file);
                    }
                    catch (Exception ex) {
                        jcsrError.showMessageError(ex.toString());
                    }
                    return null;
                }
                catch (Exception ex) {
                    return null;
                }                
            }
        });
    }
    
    /**
     * Chooses which certificate to show. The signature's certificate is used when it equals the
     * file certificate or the checkbox says the signature carries it. A differing file certificate
     * with the box unticked is reported as a mismatch. Otherwise the file certificate is used, and
     * with neither, any earlier cert.
     */
    @Action
    public void actionViewCert() {
        try {
            if (certInSign != null) {                
                if (certInSign.equals(certInFile) == true || jCheckBoxCertAdded.isSelected() == true) {
                    cert = certInSign;
                }
                else {
                    jcsrError.showMessageError(resource.getString("cert.InSignnotEqualsInFile"));
                    return;                   
                }
            }
            else if (certInFile != null && certInSign == null) {
                cert = certInFile;
            }
            if (cert != null) {
                viewCert(cert.getEncoded());
            }
        }
        catch (Exception ex) {
        }
    }
    
    /**
     * Reads a whole file into memory. It returns null when the file cannot be opened, when
     * available() reports it empty, or when a read fails.
     */
    private byte[] readFile(String inpuFileName) {
        FileInputStream inputStream = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte data[] = null;
        try {
            inputStream = new FileInputStream(inpuFileName);
        }
        catch (Exception ex) {
            inputStream = null;
            return null;
        }
        try {
            byte obj[] = null;
            // The buffer is sized from available(), and reads loop until end of stream, so the
            // whole file is read even when available() reports fewer bytes than the file holds.
            if (inputStream != null && inputStream.available() != 0) {
                int len;
                if (inputStream.available() > 0) {
                    len = inputStream.available();
                    obj = new byte[len];
                }
                else {
                    len = 0x2000;
                    obj = new byte[len];
                }
                while ((len = inputStream.read(obj)) != -1) {
                    out.write(obj, 0, len);
                }
                inputStream.close();
                out.close();               
            }
            else {
                return null;
            }
        }
        catch (Exception ex) {
            return null;
        }
        finally {
            try {
                inputStream.close();
            }
            catch (Exception ex) {
            }
        }
        data = out.toByteArray();
        return data;
    }

    /**
     * Verifies the chosen signature against the data file. A named certificate file is loaded
     * first, and a load failure stops with a message. The result dialog, icon and label text
     * follow verifyDetachedPKCS7, and the CRL check is enabled once cert is known.
     */
    @Action
    public void actionVerifySignature() {
        if (signFileName.equals("")) return;
        if (dataFileName.equals("")) return;
        if (! certFileName.equals("")) {
            byte[] certData = readFile(certFileName);
            boolean isBase64 = false;
            try {
                String b64 = (new String(certData));             
                // Text starting with the dash prefix tested here goes to the Base64 loader;
                // anything else, including unreadable data, goes to the DER loader.
                if (b64.startsWith("------")){
                    isBase64 = true;
                }
            }
            catch (Exception ex) {
                
            }            
            certInFile = null;
            try {
                if (isBase64) {
                    certInFile = PKIUtils.loadCertFromBase64((new String(certData))); 
                } else {
                    certInFile = PKIUtils.loadCertFromBytes(certData);
                }
            }
            catch (Exception ex) {
                jcsrError.showMessageInfo(resource.getString("cert.inFileError") + "\n" + ex.getMessage());            
                return;
            }
            if (certInFile == null) {
                jcsrError.showMessageInfo(resource.getString("cert.inFileError")+".");           
                return;
            }
            // When the certificate is not taken from the signature, the file certificate becomes
            // cert. verify later replaces cert with the signature's certificate when a signer is
            // found.
            if (!jCheckBoxCertAdded.isSelected()){
                cert = certInFile;
            }
           
        }
        boolean isVerifiesSign = verifyDetachedPKCS7(dataFileName, signFileName);
        String infoVerifySign = api_resource.getString("info.verifySign");
        String showMessage;
        if (isVerifiesSign == true) {
            showMessage = infoVerifySign + api_resource.getString("info.OK");
            jcsrError.showMessageInfo(showMessage);
            jLabelVerifyResult.setIcon(iconDocOK);
        }
        else {            
            showMessage = infoVerifySign + api_resource.getString("info.bad");
            jcsrError.showMessageError(showMessage);
            jLabelVerifyResult.setIcon(iconDocBad);
        }
        // The label shows the overall verdict, followed by the algorithm and revocation text
        // gathered in verify.
        showMessage = showMessage + ". " + textVerifyResult;
        jLabelVerifyResult.setText(showMessage);
        if (cert != null) {
            jButtonVerifyCRL.setEnabled(true);
        }  
    }

    /**
     * Like getLocaleDate but with milliseconds; null in gives null out.
     */
    private String getLocalDateTimeFull(Date date) {
        if (date == null) {
            return null;
        }
        DateFormat fmtDate = DateFormat.getDateInstance(DateFormat.FULL);
        DateFormat fmtTime = new SimpleDateFormat("HH:mm:ss.SSS Z");
        return fmtDate.format(date) + " " + fmtTime.format(date);
    }

    /**
     * Reads both files and runs verify inside a privileged block. readFile returns null rather
     * than throwing, so the read-error branches only trigger on unexpected exceptions, and null
     * data is handled inside verify.
     */
    private boolean verifyDetachedPKCS7(final String inputFileName, final String signatureFileName) {
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {

            public synchronized Boolean run() {
                byte[] data = null;
                try {
                    data = readFile(inputFileName);
                }
                catch (Exception ex) {
                    jcsrError.showMessageError(resource.getString("file.data.readError") + "\n" + ex.getMessage());
                    return false;
                }
                byte[] sign = null;
                int result = -1;
                try {
                    sign = readFile(signatureFileName);
                }
                catch (Exception ex) {
                    jcsrError.showMessageError(resource.getString("file.sign.readError") + "\n" + ex.getMessage());
                    return false;
                }
                try {
                    result = verify(data, sign);
                }
                catch (Exception ex) {
                    jcsrError.showMessageError(resource.getString("error.sign.unknown") + "\n" + ex.getMessage());
                }
                // Only 0 from verify counts as valid; 1 or a thrown error, which leaves result at
                // -1, both give false.
                if (result == 0) {
                    return true;
                }
                else {
                    return false;
                }
            }
        }).booleanValue();
    }

    /**
     * Returns 0 when the signature checks out and 1 otherwise, filling the result panel as it
     * goes. It parses the PKCS7, then for each SignerInfo reads the signer certificate, shows its
     * name, checks the signature over data, reads signed and unsigned attributes, and matches
     * embedded CRLs against the certificate.
     */
    public int verify(final byte[] data, final byte[] sign) {
        // A missing native library or an empty signature gives 1 without a message. Missing data
        // shows the "no data" error first.
        if (this.dll == null || sign == null || sign.length == 0){
            return 1;
        }
        if (data == null || data.length == 0){
            jcsrError.showMessageError(api_resource.getString("error.nodata"));
            return 1;
        }
        Integer returnCode = AccessController.doPrivileged(new PrivilegedAction<Integer>() {

            public synchronized Integer run() {
                String logString = "";
                String logSignerString = "";
                PKCS7 pkcs7 = null;
                // 0 - signature valid, 1 - invalid
                int returnCode = 0;

                // A signature that cannot be parsed yields 1 and skips all signer processing.
                try {
                    pkcs7 = new PKCS7(sign);
                }
                catch (Exception ex) {
                    pkcs7 = null;
                    returnCode = 1;
                }
                SignerInfo[] signerInfos = null;
                if (pkcs7 != null) {
                    signerInfos = pkcs7.getSignerInfos();
                }
                else {
                    returnCode = 1;
                }
                X509Certificate cert = null;

                // Null signerInfos, after a parse failure or with no signers, leads to 1 through
                // the else branch at the end.
                if (signerInfos != null) {
                    for (int ii = 0; ii < signerInfos.length; ii++) {
                        SignerInfo signerInfo = signerInfos[ii];
                        logSignerString += "\n" + api_resource.getString("info.signer") + " ";
                        try {
                            String digestAlgOID = signerInfo.getDigestAlgorithmId().toString();
                            String digestAlgName = "";
                            if (digestAlgOID.equals("SHA")) {
                                digestAlgName = "SHA1";
                            }
                            else if (digestAlgOID.equals("1.2.804.2.1.1.1.1.2.1")) {
                                digestAlgName = "GOST34311";
                            }
                            // The algorithm name is replaced by its JCA name when JCA knows one,
                            // and is only used for the result text.
                            String digestEncryptionAlgName = signerInfo.getDigestEncryptionAlgorithmId().getName();
                            try {
                                String digestEncryptionAlgNameJCA = JCA.getName(digestEncryptionAlgName);
                                if (digestEncryptionAlgNameJCA != null) {
                                    digestEncryptionAlgName = digestEncryptionAlgNameJCA;
                                }
                            }
                            catch (Exception ex) {
                            }

                            // The signer certificate comes from the PKCS7 itself and is stored in
                            // cert and certInSign. A signer with no certificate ends verification
                            // with 1 at once.
                            P7SignerView.this.cert = signerInfo.getCertificate(pkcs7);
                            cert = P7SignerView.this.cert;
                            if (cert == null) {
                                return 1;
                            }
                                certInSign = cert;
                                // Display name built as for certNames in the constructor, with the
                                // full subject DN as fallback when the CN is empty.
                                String owner = PKIUtils.getPrincipalField(cert.getSubjectDN(), "CN");
                                if (owner == null || owner.equals("")) {
                                    owner = cert.getSubjectDN().toString();
                                }
                                String emailAddress = PKIUtils.getPrincipalField(cert.getSubjectDN(), "E");
                                if (emailAddress.equals("")) {
                                    emailAddress = PKIUtils.getPrincipalField(cert.getSubjectDN(), "EMAILADDRESS");
                                }
                                if (emailAddress.equals("")) {                                   
                                    try {
                                        String subjectAlternativeName = X509Utils.getSubjectAlternativeName(cert);
                                        if (subjectAlternativeName.indexOf("RFC822Name: ") != -1) {
                                            emailAddress = subjectAlternativeName.substring("RFC822Name: ".length());
                                        }
                                        else {
                                            emailAddress = "";
                                        }
                                    }
                                    catch (Exception ex) {
                                        
                                    }
                                }
                                if (emailAddress != null && emailAddress.length() > 0) {
                                    owner = owner + " <" + emailAddress + ">";
                                }
                                subjectCN = owner;
                                jTextFieldSubjectCN.setText(subjectCN);
                                jButtonViewCert.setEnabled(true);
                                jLabelSigner.setIcon(iconSignerOK);

                                // Overwritten for each signer, so with several signers the label
                                // shows the last one's algorithm.
                                textVerifyResult = api_resource.getString("info.alg") + " " + digestEncryptionAlgName + ". ";

                                // PKCS7.verify returning null means the signature does not match
                                // the data; a non-null result counts as valid.
                                if (pkcs7.verify(signerInfo, data) == null) {
                                    isSignValid = false;
                                    returnCode = 1;
                                }
                                else {
                                    isSignValid = true;
                                }
                                // Any exception while reading attributes, such as a value of an
                                // unexpected class, sets the result to 1.
                                try {
                                    PKCS9Attributes authenticatedAttributes = signerInfo.getAuthenticatedAttributes();
                                    if (authenticatedAttributes != null) {
                                        PKCS9Attribute aPKCS9Attribute[] = authenticatedAttributes.getAttributes();
                                        for (int i = 0; i < aPKCS9Attribute.length; i++) {
                                            PKCS9Attribute attribute = aPKCS9Attribute[i];
                                            // SigningTime fills the local-time field with
                                            // millisecond precision.
                                            if (attribute.getName().equals("SigningTime")) {
                                                jTextFieldLocalTime.setText(getLocalDateTimeFull((java.util.Date) attribute.getValue()));
                                            }                                           
                                            // A content timestamp is verified, and its time and
                                            // issuer CN are appended. A failed check appends the
                                            // error text instead.
                                            if (attribute.getName().equals("ContentTimeStamp")) {
                                                TimeStampToken tstStruct = (TimeStampToken) attribute.getValue();
                                                logSignerString += "\n  " + api_resource.getString("sign.contentTimeStamp");
                                                SignerInfo signersInfoArray = null;
                                                TSTInfo tstInfo = null;
                                                try {
                                                    signersInfoArray = tstStruct.verify();
                                                    tstInfo = tstStruct.getTSTInfo();
                                                }
                                                catch (Exception ex) {
                                                    logSignerString += "\n     " + api_resource.getString("timestamp.isError") + "\n     " + ex.toString();
                                                }
                                                if (signersInfoArray != null && tstInfo != null) {
                                                    logSignerString += "\n     " + api_resource.getString("timestamp.time") + " " +
                                                            getLocalDateTimeFull((java.util.Date) tstStruct.getTSTInfo().getGenTime());
                                                    logSignerString += "\n     " + api_resource.getString("issuedBy") + " " + signersInfoArray.getIssuerName().getCommonName();
                                                }
                                            }
                                            // Appends the policy OID, then for each qualifier its
                                            // URI, user-notice text and notice organisation when
                                            // present.
                                            if (attribute.getName().equals("SignaturePolicyIdentifier")) {
                                                SignaturePolicyId signPolicy = (SignaturePolicyId) attribute.getValue();
                                                logSignerString += "\n  " + api_resource.getString("sign.policy") + ": " + signPolicy.getSigPolicyId();
                                                SigPolicyQualifierInfo[] spQualifiers = signPolicy.getSigPolicyQualifiers();
                                                if (spQualifiers != null) {
                                                    for (int ij = 0; ij < spQualifiers.length; ij++) {
                                                        String cps = spQualifiers[ij].getSPuri();
                                                        if (cps != null) {
                                                            logSignerString += "\n     " + cps;
                                                        }
                                                        if (spQualifiers[ij].getSPUserNotice() != null) {
                                                            DisplayText displayText = spQualifiers[ij].getSPUserNotice().getExplicitText();
                                                            if (displayText != null) {
                                                                logSignerString += "\n     " + displayText.getString();
                                                            }
                                                            NoticeReference noticeRef = spQualifiers[ij].getSPUserNotice().getNoticeRef();
                                                            if (noticeRef != null) {
                                                                displayText = noticeRef.getOrganization();
                                                                if (displayText != null) {
                                                                    logSignerString += "\n     " + displayText.getString();
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            
                                            // Appends the certificate policy OID carried in
                                            // SigningCertificateV2, when present.
                                            if (attribute.getName().equals("SigningCertificateV2")) {                                               
                                                SigningCertificateV2 sigCert = (SigningCertificateV2) attribute.getValue();
                                                PolicyInformation policyInformation = sigCert.getPolicyInformation();
                                                if (policyInformation != null) {
                                                    logSignerString = logSignerString + "\n  " + api_resource.getString("cert.certificatePolicyId") +
                                                            ": " + policyInformation.getPolicyIdentifier().getIdentifier().toString();
                                                }
                                            }                                            
                                        }
                                    }
                                    PKCS9Attributes unauthenticatedAttributes = signerInfo.getUnauthenticatedAttributes();
                                    if (unauthenticatedAttributes != null) {
                                        PKCS9Attribute aPKCS9Attribute[] = unauthenticatedAttributes.getAttributes();
                                        for (int i = 0; i < aPKCS9Attribute.length; i++) {
                                            PKCS9Attribute attribute = aPKCS9Attribute[i];
                                            // Unsigned timestamp tokens under either name fill the
                                            // timestamp fields.
                                            if (attribute.getName().equals("SignatureTimestampToken") || attribute.getName().equals("EscTimeStamp")) {                                                
                                                TimeStampToken tstStruct = (TimeStampToken) attribute.getValue();
                                                X509Certificate[] cersTSA = tstStruct.getCertificates();
                                                SignerInfo signersInfoArray = null;
                                                TSTInfo tstInfo = null;
                                                try {
                                                    signersInfoArray = tstStruct.verify();
                                                    tstInfo = tstStruct.getTSTInfo();
                                                }
                                                catch (Exception ex) {
                                                    jLabelTimestamp.setIcon(iconTSTokenBad);
                                                    jTextFieldTimestamp.setText(ex.getMessage());
                                                }
                                                // The token's first certificate becomes
                                                // timeStampCert whether or not the token verified.
                                                if (cersTSA != null && cersTSA.length > 0) {
                                                    jButtonViewCertTsp.setEnabled(true);
                                                    timeStampCert = cersTSA[0];
                                                }
                                                // A verified token shows its generation time and
                                                // issuer CN with the OK icon. A failed check instead
                                                // shows the exception message with the bad icon.
                                                if (signersInfoArray != null && tstInfo != null) {
                                                    jTextFieldTimestampIssuer.setText(signersInfoArray.getIssuerName().getCommonName());
                                                    jLabelTimestamp.setIcon(iconTSTokenOK);
                                                    jTextFieldTimestamp.setText(getLocalDateTimeFull((java.util.Date) tstStruct.getTSTInfo().getGenTime()));
                                                }
                                            }
                                        }
                                    }
                                }
                                catch (Exception ex) {                                    
                                    returnCode = 1;
                                }
                        }
                        catch (Throwable tw) {
                            // Throwable is caught rather than Exception, so even Error subclasses
                            // raised while processing a signer count as an invalid signature.
                            returnCode = 1;
                        }
                                // CRL checks run for each signer after its attribute pass, and
                                // only when the signature holds CRLs and the result is still 0.
                                // cert here is that signer's certificate.
                                X509CRL[] crls = pkcs7.getCRLs();
                                boolean isBaseCrl = false;
                                boolean isDeltaCrl = false;
                                if (crls != null) {
                                    if (returnCode == 0) {                                        
                                        byte[] bExtension = cert.getExtensionValue("2.5.29.31");
                                        byte[] dpint = cert.getExtensionValue("2.5.29.46");
                                        // getExtensionValue returns the extension wrapped in an
                                        // OCTET STRING, hence the two decode steps. A missing or
                                        // malformed extension leaves its URL list empty.
                                        ASN1SequenceOf crlDistributionPoincertList = new ASN1SequenceOf(DistributionPoint.class);
                                        ArrayList arrayCDP_Bas = new ArrayList();
                                        ArrayList arrayCDP_Dlt = new ArrayList();
                                        try {
                                            ASN1OctetString octetString = new ASN1OctetString(bExtension);
                                            ASN1Tools.derDecode(bExtension, octetString);
                                            ASN1Tools.derDecode(octetString.getByteArray(), crlDistributionPoincertList);
                                            Iterator<DistributionPoint> itCRLDist = crlDistributionPoincertList.iterator();
                                            while (itCRLDist.hasNext()) {
                                                DistributionPoint distributionPoint = (DistributionPoint) itCRLDist.next();
                                                String strArray[] = distributionPoint.getDPURLs();
                                                if (strArray != null) {
                                                    for (int i = 0; i < strArray.length; i++) {
                                                        String baseHttp = (String) strArray[i];
                                                        arrayCDP_Bas.add(baseHttp);
                                                    }
                                                }
                                            }
                                        }
                                        catch (Exception ex) {                                            
                                        }
                                        // A fresh sequence holds the delta distribution points, so
                                        // the base entries decoded above do not mix in.
                                        crlDistributionPoincertList = new ASN1SequenceOf(DistributionPoint.class);
                                        try {
                                            ASN1OctetString octetString = new ASN1OctetString(bExtension);
                                            ASN1Tools.derDecode(dpint, octetString);
                                            ASN1Tools.derDecode(octetString.getByteArray(), crlDistributionPoincertList);
                                            Iterator<DistributionPoint> itCRLDist = crlDistributionPoincertList.iterator();
                                            while (itCRLDist.hasNext()) {
                                                DistributionPoint distributionPoint = (DistributionPoint) itCRLDist.next();
                                                String strArray[] = distributionPoint.getDPURLs();
                                                if (strArray != null) {
                                                    for (int i = 0; i < strArray.length; i++) {
                                                        String deltaHttp = (String) strArray[i];
                                                        arrayCDP_Dlt.add(deltaHttp);
                                                    }
                                                }
                                            }
                                        }
                                        catch (Exception ex) {
                                            
                                        }
                                        // Each kind is matched at most once. The first accepted
                                        // base CRL and the first accepted delta CRL are used, and
                                        // the flags skip later candidates.
                                        logString = "";
                                        Principal issuerDN = cert.getIssuerDN();
                                        byte[] val = null;
                                        for (int i = 0; i < crls.length; i++) {
                                            // CRLs from the certificate's own issuer are accepted
                                            // by their extensions alone. CRLs from any other
                                            // issuer must also share a distribution-point URL with
                                            // the certificate.
                                            if (crls[i].getIssuerDN().equals(issuerDN) == true) {
                                                if (isBaseCrl == false) {
                                                    val = crls[i].getExtensionValue("2.5.29.31");                                                    
                                                    if (val == null) {
                                                        val = crls[i].getExtensionValue("1.3.6.1.4.1.311.21.14");
                                                    }
                                                    if (val != null) {
                                                        if(crls[i].getExtensionValue("2.5.29.46")!=null) {
                                                            isBaseCrl = true;
                                                        }
                                                    }
                                                    // A revoked entry sets slot 0 to 4 and the result to
                                                    // 1. The base CRL's issuer CN, icon and view button
                                                    // are shown either way.
                                                    if (isBaseCrl == true) {
                                                        try {
                                                            baseCRL = crls[i];
                                                            if (crls[i].getRevokedCertificate(cert) != null) {
                                                                isCertValid[0] = 4;
                                                                logString = api_resource.getString("cert.isRevoked");
                                                                returnCode = 1;
                                                            }
                                                            else {
                                                                isCertValid[0] = 0;
                                                                logString = api_resource.getString("cert.isNotRevoked");
                                                            }
                                                            jTextFieldBaseCRL.setText(PKIUtils.getPrincipalField(crls[i].getIssuerDN(), "CN"));
                                                            jLabelBaseCRL.setIcon(iconCrlOK);
                                                            jButtonViewBaseCRL.setEnabled(true);
                                                        }
                                                        catch (Exception ex) {                                                            
                                                            jLabelBaseCRL.setIcon(iconCrlBad);
                                                        }
                                                    }
                                                }
                                                if (isDeltaCrl == false) {
                                                    val = crls[i].getExtensionValue("2.5.29.46");
                                                    dpint = crls[i].getExtensionValue("2.5.29.31");                                                    
                                                    if (dpint == null) {
                                                        dpint = crls[i].getExtensionValue("1.3.6.1.4.1.311.21.14");
                                                        if (val == null && dpint != null) {
                                                            val = dpint;
                                                            dpint = null;
                                                        }
                                                    }
                                                    if (val != null && dpint == null) {
                                                        isDeltaCrl = true;                                                       
                                                    }
                                                    if (isDeltaCrl == true) {
                                                        try {
                                                            deltaCRL = crls[i];
                                                            if (crls[i].getRevokedCertificate(cert) != null) {
                                                                isCertValid[0] = 4;
                                                                logString = api_resource.getString("cert.isRevoked");
                                                                returnCode = 1;
                                                            }
                                                            else if (!Integer.valueOf(4).equals(isCertValid[0])) {
                                                                isCertValid[0] = 0;
                                                                logString = api_resource.getString("cert.isNotRevoked");
                                                            }                                                                                                                       
                                                            jButtonViewDeltaCRL.setEnabled(true);                                                           
                                                        }
                                                        catch (Exception ex) {                                                                                                                        
                                                        }
                                                    }
                                                }
                                            }
                                            else {
                                                // Foreign-issuer CRL: the same extension test as for
                                                // the base, then a URL check. No icon or issuer
                                                // field is set on this path.
                                                if (isBaseCrl == false) {
                                                    val = crls[i].getExtensionValue("2.5.29.31");                                                    
                                                    if (val == null) {
                                                        val = crls[i].getExtensionValue("1.3.6.1.4.1.311.21.14");
                                                    }
                                                    if (val != null) {
                                                        if (crls[i].getExtensionValue("2.5.29.46") != null) {                                                                
                                                            isBaseCrl = true;
                                                        }
                                                    }
                                                    // Decodes the CRL's own distribution points and
                                                    // accepts it at the first URL that also appears in
                                                    // the certificate's base list.
                                                    if (isBaseCrl == true) {      
                                                        // accept the CRL only if one of its distribution points matches the certificate's
                                                        boolean equalsUrl = false;
                                                        crlDistributionPoincertList = new ASN1SequenceOf(DistributionPoint.class);
                                                        try {
                                                            ASN1OctetString octetString = new ASN1OctetString(val);
                                                            ASN1Tools.derDecode(val, octetString);
                                                            ASN1Tools.derDecode(octetString.getByteArray(), crlDistributionPoincertList);
                                                            Iterator<DistributionPoint> itCRLDist = crlDistributionPoincertList.iterator();
                                                            while (itCRLDist.hasNext()) {
                                                                DistributionPoint distributionPoint = (DistributionPoint) itCRLDist.next();
                                                                String strArray[] = distributionPoint.getDPURLs();
                                                                if (strArray != null) {
                                                                    for (int ij = 0; ij < strArray.length; ij++) {
                                                                        String baseHttp = (String) strArray[ij];
                                                                        if (arrayCDP_Bas.contains(baseHttp)) {
                                                                            equalsUrl = true;
                                                                            break;
                                                                        }
                                                                    }
                                                                }
                                                                if (equalsUrl == true) {
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                        catch (Exception ex) {                                                           
                                                        }
                                                        // Without a shared URL the candidate is dropped, and
                                                        // later CRLs can still qualify as base.
                                                        isBaseCrl = equalsUrl;
                                                    }
                                                    if (isBaseCrl == true) {
                                                        try {
                                                            baseCRL = crls[i];                                                           
                                                            if (crls[i].getRevokedCertificate(cert) != null) {                                                                
                                                                logString = api_resource.getString("cert.isRevoked");
                                                                returnCode = 1;
                                                            }
                                                            else {
                                                                logString = api_resource.getString("cert.isNotRevoked");
                                                            }
                                                            jButtonViewBaseCRL.setEnabled(true);
                                                           
                                                        }
                                                        catch (Exception ex) {
                                                          
                                                        }
                                                    }
                                                }
                                                if (returnCode == 0 && isDeltaCrl == false) {
                                                    val = crls[i].getExtensionValue("2.5.29.46");
                                                    byte[] msVal = crls[i].getExtensionValue("1.3.6.1.4.1.311.21.14");
                                                    if (val == null && msVal != null) {
                                                        val = msVal;
                                                        isDeltaCrl = true;
                                                    }
                                                    else if (val != null && msVal == null) {
                                                        isDeltaCrl = true;
                                                    }
                                                    if (isDeltaCrl == true) {
                                                        crlDistributionPoincertList = new ASN1SequenceOf(DistributionPoint.class);
                                                        boolean equalsUrl = false;
                                                        try {
                                                            ASN1OctetString octetString = new ASN1OctetString(val);
                                                            ASN1Tools.derDecode(val, octetString);
                                                            ASN1Tools.derDecode(octetString.getByteArray(), crlDistributionPoincertList);
                                                            Iterator<DistributionPoint> itCRLDist = crlDistributionPoincertList.iterator();
                                                            while (itCRLDist.hasNext()) {
                                                                DistributionPoint distributionPoint = (DistributionPoint) itCRLDist.next();
                                                                String strArray[] = distributionPoint.getDPURLs();
                                                                if (strArray != null) {
                                                                    for (int ij = 0; ij < strArray.length; ij++) {
                                                                        String deltaHttp = (String) strArray[ij];
                                                                        if (arrayCDP_Dlt.contains(deltaHttp)) {
                                                                            equalsUrl = true;
                                                                            break;
                                                                        }
                                                                    }
                                                                }
                                                                if (equalsUrl == true) {	
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                        catch (Exception ex) {                                                           
                                                        }
                                                        // As with the base, the delta is kept only if one of
                                                        // its URLs appears in the certificate's delta list.
                                                        isDeltaCrl = equalsUrl;
                                                    }
                                                    if (isDeltaCrl == true) {
                                                        try {
                                                            deltaCRL = crls[i];
                                                            jButtonViewDeltaCRL.setEnabled(true);                                                            
                                                            if (crls[i].getRevokedCertificate(cert) != null) {                                                              
                                                                isCertValid[0] = 4;
                                                                logString = api_resource.getString("cert.isRevoked");
                                                                returnCode = 1;
                                                            }
                                                            else {
                                                                isCertValid[0] = 0;
                                                                logString = api_resource.getString("cert.isNotRevoked");
                                                            }                                                            
                                                        }
                                                        catch (Exception ex) {
                                                           
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // The revocation message, empty when no CRL matched, is
                                        // appended to the algorithm text for the result label.
                                        logString = " " + logString;
                                        textVerifyResult = textVerifyResult + logString;
                                    }
                                }
                    }
                }
                else {
                    returnCode = 1;
                }
                if (returnCode == 0) {
                    logString = logSignerString + api_resource.getString("info.OK");
                }
                else {
                    logString = logSignerString + api_resource.getString("info.bad");
                }
                return returnCode;
            }
        });
        return returnCode.intValue();
    }

    /**
     * Clears the state of a previous verification: the working certificate, all four CRLs and the
     * revocation slots. It also returns every result field, icon and view button to idle. Every
     * file-choice action calls it first, so a new choice never shows stale results. certInSign,
     * certInFile and timeStampCert are not cleared here.
     */
    private void resetForm() {        
        cert = null;
        baseCRL = null;
        deltaCRL = null;
        currBaseCRL = null;
        currDeltaCRL = null;
        // A new array rather than clearing slot 0, so every slot is null until verify writes one.
        isCertValid = new Integer[3];

        jLabelCurentControl.setIcon(iconWarning);
        textVerifyResult = "";
        jLabelVerifyResult.setText(api_resource.getString("error.nodata"));
        jLabelVerifyResult.setIcon(iconDoc);
        jLabelSigner.setIcon(iconSigner);
        jTextFieldSubjectCN.setText("");
        jButtonViewCert.setEnabled(false);
        jLabelLocalTime.setIcon(iconLocalTime);
        jTextFieldLocalTime.setText("");
        jLabelTimestamp.setIcon(iconTSTokenWarning);
        jTextFieldTimestamp.setText("");
        jTextFieldTimestampIssuer.setText("");
        jButtonViewCertTsp.setEnabled(false);
        baseCRL = null;
        jTextFieldBaseCRL.setText("");
        jLabelBaseCRL.setIcon(iconCrlWarning);
        jButtonViewBaseCRL.setEnabled(false);
        jButtonViewDeltaCRL.setEnabled(false);

        jButtonVerifyCRL.setEnabled(false);
        jLabelCertCurrStatus.setIcon(null);
        jTextAreCurrStatus.setText("");
        jButtonViewCurrBaseCRL.setEnabled(false);
        jButtonViewCurrDeltaCRL.setEnabled(false);
        jTextFieldCurrCRLIssuer.setText("");
    }

    /**
     * Shows timeStampCert. When no token supplied one, the null access lands in the catch, and its
     * text is shown as an error.
     */
    @Action
    public void actionViewTimestampCert() {
        try {
            viewCert(timeStampCert.getEncoded());
        }
        catch (Exception ex) {
            jcsrError.showMessageError(ex.toString());
        }
    }

    /**
     * Formats with the default date-time style and a calendar for the resource locale; used for
     * the revocation date.
     */
    private String getLocalDateTime(Date date) {
        if (date == null) {
            return null;
        }
        DateFormat fmt = DateFormat.getDateTimeInstance();
        Calendar calendar = Calendar.getInstance(locale);
        fmt.setCalendar(calendar);
        return fmt.format(date);
    }
  
    /**
     * Works like viewCert for a CRL; a null CRL does nothing.
     */
    private void viewCRL(final X509CRL crl) {       
        if (crl == null) return;
        AccessController.doPrivileged(new PrivilegedAction() {
            public synchronized Object run() {
                String tmpDir = null;
                try {
                    // The fixed temp name crl.crl is shared by all four CRL views, so each call
                    // overwrites the previous file.
                    tmpDir = new File(System.getProperty("java.io.tmpdir"), "crl.crl").getPath();
                    File tempFile = new File(tmpDir);
                    tempFile.deleteOnExit();
                    try (FileOutputStream out = new FileOutputStream(tempFile)) {
                        out.write(crl.getEncoded());
                    }
                    File file = null;
                    if (!Desktop.isDesktopSupported()) {
                        return null;
                    }
                    Desktop desktop = Desktop.getDesktop();
                    if (!desktop.isSupported(Desktop.Action.OPEN)) {
                        return null;
                    }
                    try {
                        file = new File(tmpDir);
                        desktop.open(file);                   
                    }
                    catch (Exception ex) {
                        jcsrError.showMessageError(ex.toString());
                    }
                    return null;
                }
                catch (Exception ex) {
                    System.out.println(ex.toString());
                    return null;
                }
             
            }
        });
    
    }
    /**
     * Shows the base CRL matched inside the last verified signature, or nothing when none matched.
     */
    @Action
    public void actionViewBaseCRL() {
        viewCRL(baseCRL);
    }
    
 
    /**
     * Shows the delta CRL matched inside the last verified signature, or nothing when none
     * matched.
     */
    @Action
    public void actionViewDeltaCRL() {
        viewCRL(deltaCRL);
    }
    
    /**
     * Checks the current revocation status of cert through PKIUtils.getCRL, independently of the
     * CRLs inside the signature. The base CRL is fetched first. The delta is fetched only when a
     * base exists and the base did not list the certificate. Does nothing when no working
     * certificate is known.
     */
    @Action
    public void actionVerifyCRL() {
        currBaseCRL = null;
        currDeltaCRL = null;
        if (cert == null) return;
        String verifyResult = "";
        String logString = "";
        PKIUtils.ReturnedCRLStructure rcs = null;
        boolean isRevoked = false;
        Date disabledAt = null;
        rcs = PKIUtils.getCRL(cert, 20, false);
        currBaseCRL = rcs.getCrl();
        String crlIssuerCN = "";
        if (currBaseCRL != null) {
            crlIssuerCN = PKIUtils.getPrincipalField(currBaseCRL.getIssuerDN(), "CN");
        }
        jTextFieldCurrCRLIssuer.setText(crlIssuerCN);
        int crlErrorCode = rcs.getCrlErrorCode();
        // Error codes use the same texts as in signing, and with an error the fetched base is not
        // consulted for revocation.
        if (crlErrorCode != 0) {
            if (crlErrorCode == 2) {
                logString += api_resource.getString("cert.isRevoked");
            }
            else if (crlErrorCode == 3) {
                logString += api_resource.getString("crl.cdpNotPresent");
            }
            else if (crlErrorCode == 4) {
                logString += api_resource.getString("crl.baseNotExist");
            }
            else if (crlErrorCode == 5) {
                logString += api_resource.getString("crl.timeExpired");
            }
            else if (crlErrorCode == 6) {
                logString += api_resource.getString("crl.altered");
            }
            else if (crlErrorCode == 7) {
                logString += api_resource.getString("crl.notyet");
            }
            else {
                logString += api_resource.getString("crl.error");
            }
        }
        else {
            // The revocation date comes from the base entry; a delta hit below overwrites it.
            isRevoked = currBaseCRL.isRevoked(cert);
            if (isRevoked) {
                disabledAt = currBaseCRL.getRevokedCertificate(cert).getRevocationDate();
            }
        }
        if (currBaseCRL != null) {
            if (isRevoked == false) {
                rcs = PKIUtils.getCRL(cert, 20, true);
                currDeltaCRL = rcs.getCrl();
                crlErrorCode = rcs.getCrlErrorCode();
                // A missing delta reported with code 3 counts as no error.
                if (currDeltaCRL == null && crlErrorCode == 3) {
                    crlErrorCode = 0;
                }
                if (crlErrorCode != 0) {
                    if (crlErrorCode == 2) {
                        logString = logString + api_resource.getString("cert.isRevoked");
                    }
                    else if (crlErrorCode == 3) {
                        logString = logString + api_resource.getString("crl.cdpNotPresent");
                    }
                    else if (crlErrorCode == 4) {
                        logString = logString + api_resource.getString("crl.baseNotExist");
                    }
                    else if (crlErrorCode == 5) {
                        logString = logString + api_resource.getString("crl.timeExpired");
                    }
                    else if (crlErrorCode == 6) {
                        logString = logString + api_resource.getString("crl.altered");
                    }
                    else if (crlErrorCode == 7) {
                        logString = logString + api_resource.getString("crl.notyet");
                    }
                    else {
                        logString = logString + api_resource.getString("crl.error");
                    }
                }
                else {
                    isRevoked = currDeltaCRL.isRevoked(cert);
                    if (isRevoked) {
                        disabledAt = currDeltaCRL.getRevokedCertificate(cert).getRevocationDate();
                    }
                }
            }
        }
        // The icon is bad when revoked, OK when the last error code is 0, and a warning otherwise.
        // On revocation the text lists any errors, then the revocation with its date.
        if (isRevoked) {
            jLabelCertCurrStatus.setIcon(iconCertBad);
            logString = logString + api_resource.getString("cert.isRevoked") +
                    api_resource.getString("date") + " " + getLocalDateTime(disabledAt);
        }
        else {
            if (crlErrorCode == 0) {
                jLabelCertCurrStatus.setIcon(iconCertOK);
            }
            else {
                jLabelCertCurrStatus.setIcon(iconCertWarning);
            }
        }
        // With no errors and no revocation the text reads "not revoked".
        if (logString.length() == 0) {
            logString = api_resource.getString("cert.isNotRevoked");
        }
        jTextAreCurrStatus.setText(logString);       
        if (currBaseCRL != null) {
            jButtonViewCurrBaseCRL.setEnabled(true);
        }
        if (currDeltaCRL != null) {
            jButtonViewCurrDeltaCRL.setEnabled(true);
        }
    }
   
    /**
     * Shows the base CRL fetched by actionVerifyCRL, or nothing when none was fetched.
     */
    @Action
    public void actionViewCurrBaseCRL() {
        viewCRL(currBaseCRL);
    }
    
    @Action
    public void actionViewCurrDeltaCRL() {
        viewCRL(currDeltaCRL);
    }
    /**
     * Requests a timestamp token over hashData and returns the raw response bytes, or null on any
     * failure. hashData is digested with hashAlgName through AMB, so the TSA receives only the
     * digest.
     */
    private byte[] getTimeStamp(String tspUrl, byte[] hashData, String hashAlgName, String policyId) {
        byte[] tstamp = null;
        
        try {            
            MessageDigest MD = MessageDigest.getInstance(hashAlgName, "AMB");
            byte[] hashArray = MD.digest(hashData);
            
            boolean certReq = true;
            X509Extension[] x509Extensions = null;
            GeneralName generalName = null;
            byte[] iPAddress = null;
            String dnsName = null;
            // Local host address and name are looked up; failures leave them null.
            try {
                InetAddress localHost = InetAddress.getLocalHost();
                iPAddress = X509Utils.getIpAsArrayOfByte(localHost.getHostAddress());
                dnsName = localHost.getCanonicalHostName();
            }
            catch (Exception ex) {               
            }
           
            if (iPAddress != null || dnsName != null) {               
                x509Extensions = new X509Extension[1];
                generalName = new GeneralName();
                try {
                    if (iPAddress != null) {
                        generalName.setIPAddress(iPAddress);
                    }
                    if (dnsName != null) {
                        generalName.setDNSName(new ASN1IA5String(dnsName));
                    }
                }
                catch (Exception ex) {
                }
            }
            if (generalName != null) {
                x509Extensions[0] = new X509Extension(X509Extension.id_ce_SubjectAlternativeName, false, generalName);
                x509Extensions[0].setCritical(false);
                x509Extensions = null;
            }
            Registry.getSecureRandom();
            // SecureRandom.getSeed(8) gives 8 bytes, and signum 1 makes the nonce non-negative, so
            // it lies below 2^64.
            byte[] nonceBytes = SecureRandom.getSeed(8);
            BigInteger nonce = new BigInteger(1, nonceBytes);
            // An empty policy becomes null, so the request names no policy; null stays null.
            if (policyId != null && policyId.equals("")) {
                policyId = null;
            }
            // certReq true asks the TSA to include its certificate in the token; verify later
            // shows that certificate through timeStampCert.
            TimeStampReq tspRequest = new TimeStampReq(hashAlgName, hashArray, policyId, nonce, certReq, x509Extensions);
            try {
                // Send failures are swallowed, and null reaches TaskTsp.
                tstamp = TimeStampReq.sendRequest(tspRequest.getEncoded(), tspUrl, null, null);
            }
            catch (Exception e) {               
            }
        }
        catch (Exception ex) {            
            tstamp = null;
        }
        return tstamp;
    }
    
    /**
     * Callable run by the signing code under a time limit. It fetches a token for the signature
     * bytes and keeps a readable error message for the caller. It reads hashAlg when it runs, so
     * the digest matches the one chosen for the signature.
     */
    class TaskTsp implements Callable<TimeStampToken> {     
        private String url;
        private byte[] bytes;
        private String error;
        private String policyId;
        
        public TaskTsp(byte[] bytes, String url, String policyId) {
            this.url = url;
            this.bytes = bytes;
            this.policyId = policyId;
        }
        
        /**
         * Empty after a successful or unexplained failure; set only when the TSA rejects the
         * request.
         */
        public String getErrorMessage() {
            return error;
        }
        
        /**
         * Every failure, from network to parsing, returns null instead of throwing, so the caller
         * only checks for null.
         */
        @Override
        public TimeStampToken call() {
            try {
                error = "";
                byte[] tstamp = getTimeStamp(url, bytes, hashAlg, policyId);
                TimeStampResp tspResp = new TimeStampResp(tstamp);                
                if (tspResp == null) {
                    return null;
                }
                // A failure code other than -1 means the TSA rejected the request. The text comes
                // from "timestamp.failure.<code>", so code 2 looks up "timestamp.failure.2", and
                // an unknown code falls back to "timestamp.failure".
                if (tspResp.getFailureCode() != -1) {
                    error = api_resource.getString("rejected") + " - ";
                    int failureCode = tspResp.getFailureCode();
                    try {
                        String msg = api_resource.getString("timestamp.failure." + failureCode);
                        error += msg;
                    }
                    catch (Exception ex) {
                        error += api_resource.getString("timestamp.failure");
                    }
                    return null;
                }
                else {
                    // A granted token is returned only when its own verify() yields a signer.
                    // Otherwise null is returned, and the caller shows an error with the possibly
                    // empty message.
                    TimeStampToken timeStampToken = tspResp.getToken();                    
                    if (tspResp.getToken().verify() != null) {
                        return timeStampToken;
                    }
                    else {
                        return null;
                    }
                }
            }
            catch (Exception ex) {
                return null;
            }
        }
    }

}
