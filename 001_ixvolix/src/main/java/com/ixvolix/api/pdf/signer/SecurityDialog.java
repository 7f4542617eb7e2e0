/*
 * Shows a modal Swing dialog where the user picks a signing certificate that has a private key,
 * sees the matching encryption certificates, and chooses a timestamp service URL. The constructor
 * builds the components, restores the saved window bounds and calls getUserCertList. On Windows,
 * getUserCertList reads the "MY" store through PDFSignerView.dll; on other systems it reads the
 * store through CertTool. It then sorts the certificates into two static lists kept index-aligned
 * with the two combo boxes, and builds parallel display-name arrays. The @Action methods react to
 * the combos and buttons through the application framework's ActionMap. actionSaveConfig and
 * saveState write the chosen TSA and signature index into the shared PDFSignerView.properties and
 * persist them.
 */
package com.ixvolix.api.pdf.signer;

import com.ixvolix.api.pdf.text.pdf.PdfPKCS7;
import com.ixvolix.api.state.State;
import com.ixvolix.api.state.WindowState;
import com.ixvolix.api.tools.cert.CertTool;
import com.ixvolix.asn1.util.JCA;
import com.ixvolix.asn1.x509.X509Utils;
import com.ixvolix.pki.PKIUtils;
import com.ixvolix.pki.jcsr.csp.Cert;
import com.ixvolix.util.Hex;

import java.awt.Desktop;
import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ActionMap;
import javax.swing.GroupLayout;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;

import org.jdesktop.application.Action;

/**
 * Configuración de certificado para la firma.
 */
public final class SecurityDialog extends javax.swing.JDialog {

    private static final long serialVersionUID = 157259596803260230L;
    // Procesador de interfaces. Información del sistema operativo
    static {
        // Turns off the Direct3D and DirectDraw Java2D pipelines; being a static initializer, it
        // runs once when the class is loaded, before any instance builds its components.
        System.setProperty("sun.java2d.d3d", "false");
        System.setProperty("sun.java2d.noddraw", "true");
    }
    /**
     * Upper-cased once so the indexOf("WINDOWS") checks in getUserCertList and actionRefresh
     * ignore case, e.g. "Windows 11" becomes "WINDOWS 11" and takes the Windows branch.
     */
    private static final String osid = System.getProperty("os.name").toUpperCase();
    // Ficheros de mensajes
    private transient ResourceBundle resource = ResourceBundle.getBundle("com/ixvolix/api/pdf/signer/resources/PDFSigner");
    private transient ResourceBundle api_resource = ResourceBundle.getBundle("com/ixvolix/api/resources/ApiResources");
    /**
     * Created lazily by getUserCertList on non-Windows systems and replaced by actionRefresh so
     * the store is read again.
     */
    private transient CertTool certTool;
    // Lista de certificados con clave privada
    protected static ArrayList<X509Certificate> listCertSignature;
    protected static ArrayList<X509Certificate> listCertCipher;

    /**
     * Selector de certificado a usar en el proceso de firma.
     * @param parent Ventana padre
     * @param modal Si es <tt>true</tt> la ventana es modal. Sólo el cuadro de
     *        diálogo recibirá los eventos hasta que el diálogo se cierre.
     */
    public SecurityDialog(Frame parent, boolean modal) {
        // The modal argument is passed on, but initComponents later calls setModal(true), so the
        // dialog ends up modal whatever is passed.
        super(parent, modal);
        initComponents();
        // Any failure while restoring the saved bounds (for example, no state saved yet) is
        // swallowed, and the size computed by pack() in initComponents stays.
        try {
            // Recupera el estado de la ventana
            State state = new State(this, getApplicationId(), getVendorId());
            WindowState windowState = (WindowState)state.
                    restore("SecurityDialog.WindowState");
            setBounds(windowState.getBounds());
        } catch (Exception ex) {
            /* no hay nada que hacer */
        }
        // Must run after initComponents because it clears and fills the combo boxes and text areas
        // created there.
        getUserCertList();
        // Expects the tsa.default property to be present: "1" selects the editable second URL
        // field, and any other value selects the fixed first one; getUserCertList ends with the
        // same selection, so this repeats it.
        if (PDFSignerView.properties.getProperty("tsa.default").equals("1")) {
            jRadioButton2.setSelected(true);
            jRadioButton1.setSelected(false);
        } else {
            jRadioButton1.setSelected(true);
            jRadioButton2.setSelected(false);
        }
        repaint();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        // Creates every component before any of them is configured, because the layouts below
        // refer to all of them at once.
        jLabel1 = new javax.swing.JLabel();
        jPanel1 = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        jComboBoxCertSignature = new javax.swing.JComboBox<String>();
        jButton1 = new javax.swing.JButton();
        jLabel3 = new javax.swing.JLabel();
        jComboBoxCertCipher = new javax.swing.JComboBox<String>();
        jButton2 = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTextAreaCertSignature = new javax.swing.JTextArea();
        jScrollPane2 = new javax.swing.JScrollPane();
        jTextAreaCertCipher = new javax.swing.JTextArea();
        jButton3 = new javax.swing.JButton();
        jButton4 = new javax.swing.JButton();
        jLabel4 = new javax.swing.JLabel();
        jRadioButton1 = new javax.swing.JRadioButton();
        jTextFieldTsa0 = new javax.swing.JTextField();
        jRadioButton2 = new javax.swing.JRadioButton();
        jTextFieldTsa1 = new javax.swing.JTextField();
        jButtonSave = new javax.swing.JButton();

        // The ButtonGroup makes the two TSA radio buttons mutually exclusive, so selecting one
        // clears the other.
        buttonGroup1 = new javax.swing.ButtonGroup();
        buttonGroup1.add(jRadioButton1);
        buttonGroup1.add(jRadioButton2);

        // Only a starting preferred size; pack() at the end and the bounds restored in the
        // constructor decide the final size.
        setPreferredSize(new java.awt.Dimension(600, 400));
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // The framework ResourceMap for this class supplies the title, fonts and colors, while the
        // plain bundle below supplies label texts.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance().getContext().getResourceMap(SecurityDialog.class);
        setTitle(resourceMap.getString("Form.title")); // NOI18N
        setLocationByPlatform(true);
        // Forces modality regardless of the constructor argument, so while the dialog is open only
        // it receives input.
        setModal(true);
        setName("Form"); // NOI18N

        jLabel1.setFont(resourceMap.getFont("jLabel1.font")); // NOI18N
        jLabel1.setForeground(resourceMap.getColor("jLabel1.foreground")); // NOI18N
        jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);

        java.util.ResourceBundle bundle= java.util.ResourceBundle.getBundle("com/ixvolix/api/pdf/signer/resources/SecurityDialog");
        jLabel1.setText(bundle.getString("Form.title")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(bundle.getString("panel.selectedCert.title"))); // NOI18N
        jPanel1.setName("jPanel1"); // NOI18N

        jLabel2.setText(bundle.getString("cert.signature")); // NOI18N
        jLabel2.setName("jLabel2"); // NOI18N

        // The "<>" placeholder stays visible only until getUserCertList succeeds in reading a
        // certificate list, since that method calls removeAllItems before adding descriptions.
        jComboBoxCertSignature.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "<>" }));
        // The ActionMap binds @Action methods of this instance by name. Swing fires a combo's
        // action whenever its selection changes, including on removeAllItems and on the first
        // addItem into an empty model, so actionSelectCertSignature also runs while
        // getUserCertList fills the combo.
        ActionMap actionMap = org.jdesktop.application.Application.getInstance().getContext().getActionMap(SecurityDialog.class, this);
        jComboBoxCertSignature.setAction(actionMap.get("actionSelectCertSignature")); // NOI18N
        jComboBoxCertSignature.setName("jComboBoxCertSignature"); // NOI18N

        // The button runs actionViewCertSign, and the text set afterwards replaces the one the
        // action supplied.
        jButton1.setAction(actionMap.get("actionViewCertSign")); // NOI18N
        jButton1.setText(api_resource.getString("button.viewCert")); // NOI18N
        jButton1.setName("jButton1"); // NOI18N

        jLabel3.setText(bundle.getString("cert.cipher")); // NOI18N
        jLabel3.setName("jLabel3"); // NOI18N

        jComboBoxCertCipher.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "<>" }));
        jComboBoxCertCipher.setAction(actionMap.get("actionSelectCertCipher")); // NOI18N
        jComboBoxCertCipher.setName("jComboBoxCertCipher"); // NOI18N

        jButton2.setAction(actionMap.get("actionViewCertCipher")); // NOI18N
        jButton2.setText(api_resource.getString("button.viewCert")); // NOI18N
        jButton2.setName("jButton2"); // NOI18N

        // Borderless scroll panes host read-only two-row areas that show the issuer CN and start
        // date of the selected certificate.
        jScrollPane1.setBorder(null);
        jScrollPane1.setName("jScrollPane1"); // NOI18N

        jTextAreaCertSignature.setBackground(resourceMap.getColor("jTextAreaCertSignature.background")); // NOI18N
        jTextAreaCertSignature.setColumns(20);
        jTextAreaCertSignature.setEditable(false);
        jTextAreaCertSignature.setFont(resourceMap.getFont("jTextAreaCertSignature.font")); // NOI18N
        jTextAreaCertSignature.setRows(2);
        jTextAreaCertSignature.setName("jTextAreaCertSignature"); // NOI18N
        jScrollPane1.setViewportView(jTextAreaCertSignature);

        jScrollPane2.setBorder(null);
        jScrollPane2.setName("jScrollPane2"); // NOI18N

        jTextAreaCertCipher.setBackground(resourceMap.getColor("jTextAreaCertCipher.background")); // NOI18N
        jTextAreaCertCipher.setColumns(20);
        jTextAreaCertCipher.setEditable(false);
        jTextAreaCertCipher.setFont(resourceMap.getFont("jTextAreaCertCipher.font")); // NOI18N
        jTextAreaCertCipher.setRows(2);
        jTextAreaCertCipher.setName("jTextAreaCertCipher"); // NOI18N
        jScrollPane2.setViewportView(jTextAreaCertCipher);

        // Inside the titled panel, labels form one column and the combos and text areas another;
        // the combos grow from 427 pixels and the text areas from 588 pixels when the dialog
        // widens.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel2)
                    .addComponent(jLabel3))
                .addGap(10, 10, 10)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 588, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                        .addComponent(jComboBoxCertSignature, 0, 427, Short.MAX_VALUE)
                        .addGap(18, 18, 18)
                        .addComponent(jButton1))
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                        .addComponent(jComboBoxCertCipher, 0, 427, Short.MAX_VALUE)
                        .addGap(18, 18, 18)
                        .addComponent(jButton2))
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 588, Short.MAX_VALUE)))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(jComboBoxCertSignature, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButton1))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 37, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel3)
                    .addComponent(jComboBoxCertCipher, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButton2))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Refresh re-reads the certificate store through actionRefresh.
        jButton3.setAction(actionMap.get("actionRefresh")); // NOI18N
        jButton3.setText(api_resource.getString("button.refresh")); // NOI18N
        jButton3.setName("jButton3"); // NOI18N

        jButton4.setAction(actionMap.get("actionClose")); // NOI18N
        jButton4.setText(api_resource.getString("button.close")); // NOI18N
        jButton4.setName("jButton4"); // NOI18N

        jLabel4.setFont(resourceMap.getFont("jLabel4.font")); // NOI18N

        jLabel4.setText(resource.getString("tsp.name")); // NOI18N
        jLabel4.setName("jLabel4"); // NOI18N

        jRadioButton1.setText(resourceMap.getString("jRadioButton1.text")); // NOI18N
        jRadioButton1.setName("jRadioButton1"); // NOI18N

        // The first TSA URL comes from property tsa.0 and cannot be edited; the second one (tsa.1)
        // can be, and actionSaveConfig uses it only when its radio button is selected and the
        // field is not empty.
        jTextFieldTsa0.setEditable(false);
        jTextFieldTsa0.setText(PDFSignerView.properties.getProperty("tsa.0"));
        jTextFieldTsa0.setName("jTextFieldTsa0"); // NOI18N

        jRadioButton2.setText(resourceMap.getString("jRadioButton2.text")); // NOI18N
        jRadioButton2.setName("jRadioButton2"); // NOI18N

        jTextFieldTsa1.setText(PDFSignerView.properties.getProperty("tsa.1"));
        jTextFieldTsa1.setName("jTextFieldTsa1"); // NOI18N

        // Save runs actionSaveConfig, which stores the TSA choice and the signature index and then
        // closes the dialog.
        jButtonSave.setAction(actionMap.get("actionSaveConfig")); // NOI18N
        jButtonSave.setText(api_resource.getString("button.save")); // NOI18N
        jButtonSave.setToolTipText(api_resource.getString("button.select_t")); // NOI18N
        jButtonSave.setName("jButtonSave"); // NOI18N

        // The outer layout stacks the refresh button and title, the certificate panel, the TSA
        // label, the two radio and URL rows, and finally Save and Close, with a gap of at least
        // 384 pixels pushing Close to the right.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jButton3)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jLabel1, GroupLayout.DEFAULT_SIZE, 523, Short.MAX_VALUE)))
                        .addContainerGap())
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel4)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jRadioButton1)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jTextFieldTsa0, GroupLayout.DEFAULT_SIZE, 647, Short.MAX_VALUE))
                            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addComponent(jRadioButton2)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jTextFieldTsa1, GroupLayout.DEFAULT_SIZE, 647, Short.MAX_VALUE)))
                        .addContainerGap())
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jButtonSave)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 384, Short.MAX_VALUE)
                        .addComponent(jButton4)
                        .addContainerGap())))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(jButton3))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(jLabel4)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jRadioButton1)
                    .addComponent(jTextFieldTsa0, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jRadioButton2)
                    .addComponent(jTextFieldTsa1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonSave)
                    .addComponent(jButton4))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Location and packing come last, once every component and both layouts exist, so pack()
        // can compute the preferred size from the finished layout.
        setLocationRelativeTo(null);
        pack();
    }

    /**
     * Standalone launcher: it uses Nimbus when that look and feel is installed and otherwise keeps
     * the default. Each look-and-feel failure is only logged, and the dialog is still shown.
     */
    public static void main(String args[]) {
        try {
            javax.swing.UIManager.LookAndFeelInfo[] installedLookAndFeels=javax.swing.UIManager.getInstalledLookAndFeels();
                for (int idx=0; idx<installedLookAndFeels.length; idx++)
                        if ("Nimbus".equals(installedLookAndFeels[idx].getName())) {
                            javax.swing.UIManager.setLookAndFeel(installedLookAndFeels[idx].getClassName());
                            break;
                        }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(SecurityDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(SecurityDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(SecurityDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(SecurityDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        // The dialog is built on the event dispatch thread; closing its window ends the JVM
        // because the hidden parent frame would otherwise keep it running.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                SecurityDialog dialog = new SecurityDialog(new JFrame(), true);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }

    @Override
    public void dispose() {
        // Runs for actionClose, actionSaveConfig and the window's close box (DISPOSE_ON_CLOSE), so
        // in each case the bounds and properties are saved after the window is released.
        super.dispose();
        // Almacena el estado de la ventana
        saveState();
    }

    /**
     * Returns the application id.
     * @return The application id.
     */
    public final String getApplicationId() {
        // Together with getVendorId, this value keys the State object used to restore and save the
        // window bounds.
        return resource.getString("Application.id");
    }

    /**
     * Returns the vendor id.
     * @return The vendor id.
     */
    public final String getVendorId() {
        return resource.getString("Application.vendorId");
    }

    /**
     * Saves the state of the window.
     */
    private void saveState() {
        // Saves the window bounds under the same key the constructor restores, then writes
        // PDFSignerView.properties; any Throwable is ignored, so a failure here never prevents
        // closing.
        try {
            State state = new State(this, getApplicationId(), getVendorId());
            state.setComponent(this);
            state.save("SecurityDialog.WindowState");
            PDFSignerView.setProperties(); // Grabar en el fichero de propiedades
        } catch (Throwable e) {
            // Si hay algún error no hacemos nada
        }
    }

    /**
     * Devuelve la fecha con el formato en el idioma del usuario.
     * @param date La fecha.
     * @return El String con la fecha.
     */
    private String getLocalDateTime(Date date) {
        // A null date gives null, which the callers then concatenate as the text "null".
        if (date == null) {
            return null;
        }
        // Uses the default date-time style, with the calendar built for this dialog's locale.
        DateFormat dateFormat = java.text.DateFormat.getDateTimeInstance();
        dateFormat.setCalendar(Calendar.getInstance(getLocale()));
        return dateFormat.format(date);
    }

    /**
     * Obtine la lista de certificados del usuario.
     */
    public void getUserCertList() {
        // Builds both certificate lists and combos from the store, fills the display-name arrays,
        // reselects the last signature certificate and sets the TSA radio buttons.
        String subjectDN;
        String certDesc;
        String keyAlg;
        String subjectKeyId;
        int i;
        Vector vCert = null;

        // Recupera el lista de certificados usuario
        listCertSignature = new ArrayList<X509Certificate>();
        listCertCipher = new ArrayList<X509Certificate>();
        if (osid.indexOf("WINDOWS") != -1) {// win32
            Cert[] certList = null;
            // If the native library is not loaded, certList stays null and vCert stays empty, so
            // both combos are just cleared.
            if (PDFSignerView.dll != null) {
                // Almacén del usuario actual
                certList = PDFSignerView.dll.getListCertStructures("MY", 65536);
            }
            vCert = new Vector();
            X509Certificate cert = null;
            if (certList != null) {
                // Each native entry gives a thumbprint that is hex-encoded and used to fetch the
                // certificate bytes; an exception during the fetch skips only that entry.
                for (i = 0; i < certList.length; i++) {
                    try {
                        // Convertir las huellas del array de bytes a String
                        String thumbpint = Hex.encode(certList[i].getThumbprint());
                        byte[] bits = null;
                        try {
                            bits = PDFSignerView.dll.getCertByThumbprint("MY", thumbpint);
                        } catch (Exception e) {
                            // Si el certificado no es válido saltar con el siguiente
                            continue;
                        }

                        // Null bytes mean the native call failed: its last error codes are shown
                        // in a message, and the loop goes on to the next certificate.
                        if (bits == null) {
                            // Muestra el error
                            PDFSignerView.jcsrError.showMessageError(
                                PDFSignerView.jcsrError.getErrorString(
                                    PDFSignerView.dll.lastError, PDFSignerView.dll.lastWindowsError));
                        } else {
                            // Construir el certificado a partir del bloque de bytes
                            cert = PKIUtils.loadCertFromBytes(bits);
                            // Recupera objetos certificados según su tipo
                            int certType = PKIUtils.getCertType(cert);
                            // Comprobar que sirve para firma y es valido
                            Date actDate = new Date();
                            // On Windows, only type 0 or type 2 certificates whose validity period
                            // strictly contains the current time are kept; the later sort uses
                            // types 0 and 2 for signing and types 1 and 2 for encryption.
                            if ((certType == 0
                                    || certType == 2)
                                    && actDate.after(cert.getNotBefore())
                                    && actDate.before(cert.getNotAfter())) {
                                vCert.add(cert);
                            }
                        }
                    } catch (Exception ex) {
                        continue; // saltar con el siguiente certificado
                    }
                }
            }
        } else {// linux, macosx, solaris
            // On other systems, PERSONAL certificates come from CertTool; an exception leaves
            // vCert null, and the combos keep whatever they held before.
            if (certTool == null) {
                certTool = new CertTool();
            }
            try {
                vCert = certTool.getCertificates(CertTool.CertType.PERSONAL);
            } catch (Exception ex) {
                // No hay nada que hacer
            }
        }
        if (vCert != null) { // Si es null hubo error de lectura de la lista
            // Recupera la lista de certificados al panel
            X509Certificate cert = null;
            // Clearing both combos drops the "<>" placeholder and any earlier descriptions before
            // they are rebuilt.
            jComboBoxCertSignature.removeAllItems();
            jComboBoxCertCipher.removeAllItems();
            for (i = 0; i < vCert.size(); i++) {
                cert = (X509Certificate) vCert.get(i);
                if (cert != null) { // Hay algún certificado
                    try {
                        // Validar el certificado
                        if (PdfPKCS7.verifyCertificate(cert, null, null) == null) {
                            // Certificado valido
                            // Añadirlo al combobox
                            subjectDN = PKIUtils.getSubjectDNField(cert, "CN");
                            // The raw key algorithm is replaced by the name from JCA.getName when
                            // that returns non-null; otherwise the raw name is kept.
                            keyAlg = cert.getPublicKey().getAlgorithm();
                            try {
                                String algorithm = JCA.getName(keyAlg);
                                if (algorithm != null) {
                                    keyAlg = algorithm;
                                }
                            } catch (Exception ex) {
                                // No hay nada que hacer
                            }
                            // Each combo entry reads "CN; algorithm; expiry in local format", for
                            // example "CN; RSA; <localized notAfter>".
                            certDesc = subjectDN + "; " + keyAlg + "; "
                                    + getLocalDateTime(cert.getNotAfter());
                            // Type -1 is dropped. Type 2 goes to both lists, type 1 only to the
                            // encryption list and type 0 only to the signing list; for example,
                            // one type 2 certificate appears once in each combo.
                            int certType = PKIUtils.getCertType(cert);
                            if (certType != -1) {
                                if (certType == 2
                                        || certType == 1) {
                                    // No lo ha añadido todavía
                                    if (!listCertCipher.contains((X509Certificate) cert)) {
                                        listCertCipher.add(cert);
                                        jComboBoxCertCipher.addItem(certDesc);
                                    }
                                }
                                if (certType == 2
                                        || certType == 0) {
                                    if (!listCertSignature.contains((X509Certificate) cert)) {
                                        listCertSignature.add(cert);
                                        jComboBoxCertSignature.addItem(certDesc);
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // Si el certificado no es válido saltar con el siguiente
                    }
                }
            }
            // Adapta tamaño del array con el número de certificados
            certSignNames = new String[listCertSignature.size()];
            for (i = 0; i < listCertSignature.size(); i++) {
                // Recupera por orden la parte rfc822Name asociada al DN
                String email = PKIUtils.getPrincipalField(((X509Certificate) listCertSignature.get(i))
                    .getSubjectDN(), "E");
                // The email is searched in order: the E attribute, then EMAILADDRESS, then the
                // subject alternative name. The code expects getPrincipalField to give an empty
                // string when the field is absent.
                if (email.equals("")) {
                    email = PKIUtils.getPrincipalField(((X509Certificate) listCertSignature.get(i))
                        .getSubjectDN(), "EMAILADDRESS");
                }
                if (email.equals("")) {
                    try {
                        email = X509Utils.getSubjectAlternativeName((X509Certificate) listCertSignature.get(i));
                        // substring(12) removes the first 12 characters, the length of
                        // "RFC822Name: "; alternative names without that marker give no email.
                        if (email.indexOf("RFC822Name: ") != -1) {
                            email = email.substring(12);
                        } else {
                            email = "";
                        }
                    } catch (Exception ex) {
                        // No hay nada que hacer
                    }
                }
                // Recuperar la parte CN asociada al DN
                certSignNames[i] = PKIUtils.getPrincipalField(((X509Certificate) listCertSignature.get(i))
                    .getSubjectDN(), "CN");
                if (email != null && email.length() > 0) {
                    certSignNames[i] = certSignNames[i]
                        + " <" + email + ">";
                }
            }
            // Adapta tamaño del array con el número de certificados
            certCipherNames = new String[listCertCipher.size()];
            for (i = 0; i < listCertCipher.size(); i++) {
                // Recupera por orden la parte rfc822Name asociada al DN
                String email = PKIUtils.getPrincipalField(((X509Certificate) listCertCipher.get(i))
                    .getSubjectDN(), "E");
                if (email.equals("")) {
                    email = PKIUtils.getPrincipalField(((X509Certificate) listCertCipher.get(i))
                        .getSubjectDN(), "EMAILADDRESS");
                }
                if (email.equals("")) {
                    try {
                        email = X509Utils.getSubjectAlternativeName((X509Certificate) listCertCipher.get(i));
                        if (email.indexOf("RFC822Name: ") != -1) {
                            email = email.substring(12);
                        } else {
                            email = "";
                        }
                    } catch (Exception ex) {
                        // No hay nada que hacer
                    }
                }
                // Recuperar la parte CN asociada al DN
                certCipherNames[i] = PKIUtils.getPrincipalField(((X509Certificate) listCertCipher.get(i))
                    .getSubjectDN(), "CN");
                if (email != null && email.length() > 0) {
                    certCipherNames[i] = certCipherNames[i]
                        + " <" + email + ">";
                }
            }
            // Se posiciona sobre el certificado seleccionado la última vez
            // Comprobar DN y KeyId
            subjectDN = PDFSignerView.properties.getProperty("cert.sign.SubjectDN");
            subjectKeyId = PDFSignerView.properties.getProperty("cert.sign.SubjectKeyIdentifier");
            // Ocupar la posición del DN coincidente
            PDFSignerView.certSignIndex = 0;
            for (i = 0; i < listCertSignature.size(); i++) {
                if (certSignNames[i].equals(subjectDN)) {
                    if (PKIUtils.getSubjectKeyIdentifier(listCertSignature.get(i)).equals(subjectKeyId)) {
                        PDFSignerView.certSignIndex = i;
                        break;
                    }
                }
            }
            // Mostrar emisor y fecha del certificado de firma
            if (!listCertSignature.isEmpty()) { // Hay certificado seleccionado
                // Selecting the index fires actionSelectCertSignature, and the issuer text is then
                // set again directly with the same content.
                jComboBoxCertSignature.setSelectedIndex(PDFSignerView.certSignIndex);
                cert = (X509Certificate) listCertSignature.get(PDFSignerView.certSignIndex);
                try {
                    certDesc = api_resource.getString("issuedBy") + " " + PKIUtils.getIssuerDNField(cert, "CN") + "; " +
                            api_resource.getString("date") + " " + getLocalDateTime(cert.getNotBefore());
                    jTextAreaCertSignature.setText(certDesc);
                } catch (Exception ex) { // No hay datos de seguridad
                    // No hay nada que hacer
                }
            }
            // The encryption combo always starts at its first certificate; no earlier encryption
            // choice is restored.
            if (!listCertCipher.isEmpty()) { // Hay certificado seleccionado
                jComboBoxCertCipher.setSelectedIndex(0);
                cert = (X509Certificate) listCertCipher.get(0);
                try {
                    certDesc = api_resource.getString("issuedBy") + " " + PKIUtils.getIssuerDNField(cert, "CN") + "; " +
                            api_resource.getString("date") + " " + getLocalDateTime(cert.getNotBefore());
                    jTextAreaCertCipher.setText(certDesc);
                } catch (Exception ex) { // No hay datos de seguridad
                    // No hay nada que hacer
                }
            }
        }
        // Seleccionar servico de sellado de tiempo
        // <TSP Default>
        if (PDFSignerView.properties.getProperty("tsa.default").equals("1")) {
            jRadioButton2.setSelected(true);
            jRadioButton1.setSelected(false);
        } else {
            jRadioButton1.setSelected(true);
            jRadioButton2.setSelected(false);
        }
        // </TSP Default>
    }

    /**
     * Acción de cierre del diálogo.
     */
    @Action
    public void actionClose() {
        // Hiding and then disposing goes through the overridden dispose, so the window state and
        // properties are saved.
        setVisible(false);
        dispose();
    }

    /**
     * Acción de refresco de la lista de certificados.
     */
    @Action
    public void actionRefresh() {
        // Re-leer la lista de certificados
        if (osid.indexOf("WINDOWS") == -1) {
            certTool = new CertTool();
        }
        getUserCertList();
        repaint();
    }

    /**
     * Acción de selección de un nuevo certificado para firma.
     */
    @Action
    public void actionSelectCertSignature() {
        // Returns early on an empty list, which also covers the selection events fired while
        // getUserCertList is clearing the combo.
        if (listCertSignature.isEmpty()) {
            return;
        }
        String certDesc;
        // Actualización del panel del certificado
        X509Certificate cert = (X509Certificate) listCertSignature.get(jComboBoxCertSignature.getSelectedIndex());
        try {
            certDesc = api_resource.getString("issuedBy") + " " + PKIUtils.getIssuerDNField(cert, "CN") + "; " +
                        api_resource.getString("date") + " " + getLocalDateTime(cert.getNotBefore());
            jTextAreaCertSignature.setText(certDesc);
        } catch (Exception ex) { // No hay datos de seguridad
            // No hay nada que hacer
        }
    }

    /**
     * Acción de selección de un nuevo certificado para cifrado.
     */
    @Action
    public void actionSelectCertCipher() {
        // Same guard as for signing, on the encryption list.
        if (listCertCipher.size() == 0) {
            return;
        }
        // Actualización del panel del certificado
        String certDesc;
        X509Certificate cert = (X509Certificate) listCertCipher.get(jComboBoxCertCipher.getSelectedIndex());
        try {
            certDesc = api_resource.getString("issuedBy") + " " + PKIUtils.getIssuerDNField(cert, "CN") + "; " +
                        api_resource.getString("date") + " " + getLocalDateTime(cert.getNotBefore());
            jTextAreaCertCipher.setText(certDesc);
        } catch (Exception ex) { // No hay datos de seguridad
            // No hay nada que hacer
        }
    }

    /**
     * Maneja el visor X.509.
     * @param certBytes Los bytes codificados del certificado X.509.
     */
    private void viewCert(final byte[] certBytes) {
        // Salva en un temporal para mostrarlo con el visor X.509
        AccessController.doPrivileged(new PrivilegedAction<Object>() {
            @Override
            public synchronized Object run() {
                // The run method is synchronized on a new anonymous object each time, so it does
                // not order separate viewCert calls.
                try {
                    // Nombre temporal sera cert.cer
                    String pathDestino = new File(System.getProperty("java.io.tmpdir"), "cert.cer").getPath();
                    // Borrado al final de la ejecucion de la MV
                    File fileDestino = new File(pathDestino);
                    fileDestino.deleteOnExit();
                    FileOutputStream fos = new FileOutputStream(fileDestino);
                    fos.write(certBytes);
                    fos.close();
                    // Without Desktop support the file is still written, but nothing is opened.
                    if (!Desktop.isDesktopSupported()) {
                        return null;
                    }
                    Desktop desktop = Desktop.getDesktop();
                    if (desktop.isSupported(Desktop.Action.OPEN)) {
                        try {
                            // A failure to open is ignored, while write failures reach the outer
                            // catch and are only printed.
                            desktop.open(new File(pathDestino));
                            return null;
                        } catch (Exception ex) {
                            // No hay nada que hacer
                        }
                    }
                } catch (Exception e) {
                    System.out.println(e.toString());
                }
                return null;
            }
        });
    }

    /**
     * Acción de visualizar el certificado de firma seleccionado.
     */
    @Action
    public void actionViewCertSign() {
        // getSelectedIndex is -1 when the combo is empty or nothing is selected, and then the
        // button does nothing.
        int selectedIndex = jComboBoxCertSignature.getSelectedIndex();
        if (selectedIndex != -1) {
            try {
                // An encoding failure from getEncoded is shown to the user in an error dialog.
                viewCert(((X509Certificate)listCertSignature.get(selectedIndex)).getEncoded());
            } catch (Exception ce) {
                JOptionPane.showMessageDialog(null, ce.getMessage(), resource.getString("error"),
                    JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Acción de visualizar el certificado de cifrado seleccionado.
     */
    @Action
    public void actionViewCertCipher() {
        int selectedIndex = jComboBoxCertCipher.getSelectedIndex();
        if (selectedIndex != -1) {
            try {
                // Same flow as for signing, using the encryption combo and list.
                viewCert(((X509Certificate)listCertCipher.get(selectedIndex)).getEncoded());
            } catch (Exception ce) {
                JOptionPane.showMessageDialog(null, ce.getMessage(), resource.getString("error"),
                    JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Guarda la configuración del servicio TSA.
     */
    @Action
    public void actionSaveConfig() {
        // Procesar la información de la configuración
        if (jRadioButton2.isSelected() && !jTextFieldTsa1.getText().equals("")) {
            PDFSignerView.tspUrl = jTextFieldTsa1.getText();
        } else {
            PDFSignerView.tspUrl = jTextFieldTsa0.getText();
        }
        // Almacenar las propiedades
        PDFSignerView.properties.setProperty("tsa.0", jTextFieldTsa0.getText());
        PDFSignerView.properties.setProperty("tsa.1", jTextFieldTsa1.getText());
        // Set to "0" first and raised to "1" only under the same condition as the URL choice
        // above, so the saved default always matches tspUrl.
        PDFSignerView.properties.setProperty("tsa.default", "0");
        if (jRadioButton2.isSelected() && !jTextFieldTsa1.getText().equals("")) {
            PDFSignerView.properties.setProperty("tsa.default", "1");
        } else {
            jRadioButton1.setSelected(true);// tsa por defecto
        }
        // Certificado seleccionado
        PDFSignerView.certSignIndex = this.jComboBoxCertSignature.getSelectedIndex();
        // The properties are written here, and dispose writes them again through saveState.
        PDFSignerView.setProperties();
        dispose();
    }

    /**
     * Components created in initComponents; only the combos, text areas, radio buttons and URL
     * fields are read outside it.
     */
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton2;
    private javax.swing.JButton jButton3;
    private javax.swing.JButton jButton4;
    private javax.swing.JButton jButtonSave;
    private javax.swing.JComboBox jComboBoxCertCipher;
    private javax.swing.JComboBox jComboBoxCertSignature;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JRadioButton jRadioButton1;
    private javax.swing.JRadioButton jRadioButton2;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JTextArea jTextAreaCertCipher;
    private javax.swing.JTextArea jTextAreaCertSignature;
    private javax.swing.JTextField jTextFieldTsa0;
    private javax.swing.JTextField jTextFieldTsa1;

    // Lista de nombres de los certificados de firma
    protected static String[] certSignNames = null;
    // Lista de nombres de los certificados de cifrado
    protected static String[] certCipherNames = null;
}
