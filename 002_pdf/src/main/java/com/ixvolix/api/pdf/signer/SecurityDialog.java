/*
 * Builds a modal dialog in which the user picks a personal certificate for signing and one for
 * encryption, opens either in the desktop's default certificate viewer, and chooses a timestamp
 * server URL. The constructor lays out the widgets, restores saved window bounds and calls
 * getUserCertList. That method reads certificates through PDFSignerView.dll on Windows or through
 * CertTool elsewhere, filters them, and fills two static lists kept index-aligned with the two
 * combo boxes. The selection and view handlers look certificates up by combo index in those lists.
 * Saving writes the timestamp choice and the signing index into PDFSignerView's shared static
 * fields and properties, and dispose then persists window state and properties.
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

import javax.swing.GroupLayout;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;

/**
 * Security dialog
 */
public final class SecurityDialog extends javax.swing.JDialog
{
    private static final long serialVersionUID = 4721165563384741871L;
    /** Resource */
    private transient ResourceBundle resource =
        ResourceBundle.getBundle("com/ixvolix/api/pdf/signer/resources/PDFSigner");
    /**
     * Supplies the button captions and the "issuedBy" and "date" strings. Like the other bundles
     * it is transient, so it is left out of serialization, and it is loaded with the default
     * locale rather than the dialog's.
     */
    private transient ResourceBundle api_resource =
        ResourceBundle.getBundle("com/ixvolix/api/resources/ApiResources");
    /**
     * Null until getUserCertList first needs it off Windows; actionRefresh replaces it there, so
     * each refresh reads the store through a new instance.
     */
    private transient CertTool certTool;
    
    /**
     * Static and replaced by every getUserCertList call, so all dialog instances share the latest
     * list. Entry i is the certificate behind item i of jComboBoxCertSignature because both are
     * appended together, and the selection and view handlers rely on that alignment.
     */
    protected static ArrayList<X509Certificate> listCertSignature;
    /**
     * Same arrangement as listCertSignature, paired with jComboBoxCertCipher.
     */
    protected static ArrayList<X509Certificate> listCertCipher;
    
    /**
     * Upper-cased os.name, assigned by the static block at the end of the class; getUserCertList
     * and actionRefresh take the Windows path when it contains "WINDOWS".
     */
    private static String osid = null;
    
    /** Constructor */
    public SecurityDialog(java.awt.Frame parent, boolean modal)
    {
        super(parent, modal);
        // initComponents must run first, because getUserCertList fills the combo boxes and text
        // areas it creates. It also calls setModal(true), so the dialog ends up modal whatever
        // value modal carried.
        initComponents();
        try 
        {            
            /* Load state */
            State localState = new State(this, getApplicationId(), getVendorId());
            // Reads the bounds that saveState stored under the same key. Any failure, such as no
            // saved state yet, is swallowed, and the size and position set in initComponents stay.
            WindowState localWindowState = (WindowState)localState.restore("SecurityDialog.WindowState");
            setBounds(localWindowState.getBounds());            
        } 
        catch (Exception ex) 
        { 
        }
        // Also reads PDFSignerView.properties, so those must be loaded before the dialog is built.
        getUserCertList();
        
        // "tsa.default" equal to "1" selects the second, editable timestamp URL; any other value
        // selects the fixed first one. The property must be present, since equals is called on the
        // returned value. getUserCertList ends with the same choice, so this repeats it.
        if(PDFSignerView.properties.getProperty("tsa.default").equals("1"))
        {
            jRadioButton2.setSelected(true);
            jRadioButton1.setSelected(false);
        }
        else
        {
            jRadioButton1.setSelected(true);
            jRadioButton2.setSelected(false);            
        }        
        repaint();        
    }


    /** Init components */
    private void initComponents()
    {
        
        // Every widget is created before any is configured, because the listeners and both
        // GroupLayouts refer to several of them at once.
        jLabel1 = new javax.swing.JLabel();
        jPanel1 = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        jComboBoxCertSignature = new javax.swing.JComboBox();
        jButton1 = new javax.swing.JButton();
        jLabel3 = new javax.swing.JLabel();
        jComboBoxCertCipher = new javax.swing.JComboBox();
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
        buttonGroup1 = new javax.swing.ButtonGroup();

        // The ButtonGroup keeps the two timestamp radio buttons mutually exclusive; the paired
        // setSelected(false) calls elsewhere only restate that.
        buttonGroup1.add(jRadioButton1);
        buttonGroup1.add(jRadioButton2);

        // An explicit preferred size makes the pack call at the end size the dialog to 600 by 400
        // rather than to what the layout computes.
        setPreferredSize(new java.awt.Dimension(600, 400));
        // Closing through the title bar disposes the dialog, which runs the overridden dispose and
        // so saves window state and properties.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // The title, labels and radio captions come from this bundle in the dialog's locale, while
        // the field bundles use the default locale.
        ResourceBundle bundle = ResourceBundle.getBundle(
            "com/ixvolix/api/pdf/signer/resources/SecurityDialog", 
            getLocale());
        setTitle(bundle.getString("Form.title"));  // NOI18N
        setLocationByPlatform(true);
        setModal(true);
        setName("Form"); // NOI18N

        jLabel1.setFont(new java.awt.Font("Tahoma", 1, 12));
        jLabel1.setForeground(new java.awt.Color(0, 102, 204));
        jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel1.setText(bundle.getString("Form.title")); // NOI18N
        jLabel1.setName("jLabel1");

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(bundle.getString("panel.selectedCert.title"))); // NOI18N
        jPanel1.setName("jPanel1");

        jLabel2.setText(bundle.getString("cert.signature")); // NOI18N
        jLabel2.setName("jLabel2");

        // The "<>" placeholder stays until getUserCertList clears the box, which it does only
        // after obtaining a certificate list. Adding the first item to an empty box selects it and
        // fires this listener, so getUserCertList adds each certificate to its list before adding
        // its label.
        jComboBoxCertSignature.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "<>" }));
        jComboBoxCertSignature.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                actionSelectCertSignature();
            }
        });
        jComboBoxCertSignature.setName("jComboBoxCertSignature");

        // Opens the selected signature certificate in the desktop viewer.
        jButton1.addActionListener(new java.awt.event.ActionListener() {
        	@Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                actionViewCertSign();
            }
        });
        jButton1.setText(api_resource.getString("button.viewCert"));
        jButton1.setName("jButton1");

        jLabel3.setText(bundle.getString("cert.cipher")); // NOI18N
        jLabel3.setName("jLabel3");

        // Works like the signature box: the placeholder stays until the box is filled, and each
        // selection change runs actionSelectCertCipher.
        jComboBoxCertCipher.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "<>" }));
        jComboBoxCertCipher.setName("jComboBoxCertCipher");
        jComboBoxCertCipher.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                actionSelectCertCipher();
            }
        });

        jButton2.setText(api_resource.getString("button.viewCert"));
        jButton2.setName("jButton2");
        // Opens the selected encryption certificate in the desktop viewer.
        jButton2.addActionListener(new java.awt.event.ActionListener() {
        	@Override
        	public void actionPerformed(java.awt.event.ActionEvent evt) {
                actionViewCertCipher();
            }
        });

        jScrollPane1.setBorder(null);
        jScrollPane1.setName("jScrollPane1");

        // Read-only two-row areas that show the issuer CN and start date of the selected
        // certificate; the select handlers and getUserCertList write them.
        jTextAreaCertSignature.setBackground(new java.awt.Color(236, 233, 216));
        jTextAreaCertSignature.setColumns(20);
        jTextAreaCertSignature.setEditable(false);
        jTextAreaCertSignature.setFont(new java.awt.Font("Tahoma", 0, 11));
        jTextAreaCertSignature.setRows(2);
        jTextAreaCertSignature.setName("jTextAreaCertSignature");
        jScrollPane1.setViewportView(jTextAreaCertSignature);

        jScrollPane2.setBorder(null);
        jScrollPane2.setName("jScrollPane2");

        jTextAreaCertCipher.setBackground(new java.awt.Color(236, 233, 216));
        jTextAreaCertCipher.setColumns(20);
        jTextAreaCertCipher.setEditable(false);
        jTextAreaCertCipher.setFont(new java.awt.Font("Tahoma", 0, 11));
        jTextAreaCertCipher.setRows(2);
        jTextAreaCertCipher.setName("jTextAreaCertCipher");
        jScrollPane2.setViewportView(jTextAreaCertCipher);

        // Inside the titled panel the two labels share one column, and each combo box with its
        // view button forms a row above the text area for the same certificate.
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
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 588, Short.MAX_VALUE))));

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
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        // Refresh re-reads the certificate store and refills both boxes.
        jButton3.setText(api_resource.getString("button.refresh"));
        jButton3.setName("jButton3");
        jButton3.addActionListener(new java.awt.event.ActionListener() {
        	@Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                actionRefresh();
            }
        });

        jButton4.setText(api_resource.getString("button.close"));
        jButton4.setName("jButton4");
        jButton4.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                actionClose();
            }
        });

        // Heading over the two timestamp-server rows.
        jLabel4.setFont(new java.awt.Font("Tahoma", 1, 11));
        jLabel4.setText(resource.getString("tsp.name")); // NOI18N
        jLabel4.setName("jLabel4");
        jLabel4.setForeground(new java.awt.Color(0, 102, 204));

        jRadioButton1.setText(bundle.getString("jRadioButton1.text")); // NOI18N
        jRadioButton1.setName("jRadioButton1"); // NOI18N

        // The first URL comes from "tsa.0" and cannot be edited here, though actionSaveConfig
        // still writes its text back.
        jTextFieldTsa0.setEditable(false);
        jTextFieldTsa0.setText(PDFSignerView.properties.getProperty("tsa.0"));
        jTextFieldTsa0.setName("jTextFieldTsa0"); // NOI18N

        jRadioButton2.setText(bundle.getString("jRadioButton2.text")); // NOI18N
        jRadioButton2.setName("jRadioButton2"); // NOI18N

        // The second URL, from "tsa.1", is editable. It becomes the active timestamp URL only when
        // its radio button is selected and the field is not empty.
        jTextFieldTsa1.setText(PDFSignerView.properties.getProperty("tsa.1"));
        jTextFieldTsa1.setName("jTextFieldTsa1"); // NOI18N

        jButtonSave.setText(api_resource.getString("button.save"));
        jButtonSave.setToolTipText(api_resource.getString("button.select_t"));
        jButtonSave.setName("jButtonSave");

        // Save applies the timestamp choice and the signing certificate index, then closes.
        jButtonSave.addActionListener(new java.awt.event.ActionListener() {
        	@Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                actionSaveConfig();
            }
        });

        // Content pane, top to bottom: the refresh button beside the centered title, the
        // certificate panel, the timestamp heading with its two radio rows, and finally Save at
        // the left with Close pushed right by a stretchable gap of at least 384.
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
                        .addContainerGap()))));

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
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        setLocationRelativeTo(null);
        pack();
    }
    /**
    * Main
    */
   public static void main(String[] args)
   {
       /* Set the Nimbus look and feel */
       try 
       {
           // Uses Nimbus when it is installed and otherwise keeps the default look and feel; the
           // four reflective failures are logged, not rethrown.
           for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) 
           {
               if ("Nimbus".equals(info.getName())) 
               {
                   javax.swing.UIManager.setLookAndFeel(info.getClassName());
                   break;
               }
           }
       } 
       catch (ClassNotFoundException ex) { java.util.logging.Logger.getLogger(SecurityDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex); } 
       catch (InstantiationException ex) { java.util.logging.Logger.getLogger(SecurityDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex); } 
       catch (IllegalAccessException ex) { java.util.logging.Logger.getLogger(SecurityDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex); } 
       catch (javax.swing.UnsupportedLookAndFeelException ex) { java.util.logging.Logger.getLogger(SecurityDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex); }
       /* Create and display the dialog */
       java.awt.EventQueue.invokeLater(new Runnable() 
       {
           public void run() 
           {
               // Standalone run with a parent frame that is never shown. The constructor reads
               // PDFSignerView.properties, so this works only if those are populated by then.
               SecurityDialog dialog = new SecurityDialog(new javax.swing.JFrame(), true);
               // windowClosing fires before DISPOSE_ON_CLOSE disposes the dialog, so in this
               // standalone run closing via the title bar exits the process without reaching
               // saveState.
               dialog.addWindowListener(new java.awt.event.WindowAdapter() 
               {
            	   @Override
                   public void windowClosing(java.awt.event.WindowEvent e) 
                   {
                       System.exit(0);
                   }
               });
               dialog.setVisible (true);
           }
       });
   }
    

    /**
     * super.dispose releases native resources but keeps the bounds, so saveState, which runs
     * afterwards, can still record them. actionClose, actionSaveConfig and closing the window all
     * end here.
     */
    @Override
    public void dispose() 
    {
        super.dispose();
        saveState();
    }

    /** Get Application Id */
    public final String getApplicationId() 
    {
        // Passed to State together with the vendor id, both when restoring and when saving the
        // window bounds.
        return resource.getString("Application.id");
    }
    /** Get Vendor Id */
    public final String getVendorId() 
    {
        return resource.getString("Application.vendorId");
    }

    /** Save state */
    private void saveState() 
    {
        try 
        {
            /* Save state */
            State localState = new State(this, getApplicationId(), getVendorId());
            // Saved under the key the constructor restores from, so the two strings must stay
            // equal. PDFSignerView.setProperties follows, and any Throwable from either step is
            // dropped, so a persistence error never propagates out of dispose.
            localState.setComponent(this);
            localState.save("SecurityDialog.WindowState");
            /* Save properties */
            PDFSignerView.setProperties();
        } 
        catch (Throwable e) { }
    }       


    /**
     * Returns null for null; otherwise formats with the default locale's default date-time style
     * on a calendar built for the dialog's locale.
     */
    private String getLocalDateTime(Date date)
    {
        if (date == null) return null;
        DateFormat formatter = DateFormat.getDateTimeInstance();
        formatter.setCalendar(Calendar.getInstance(getLocale()));
        return formatter.format(date);
    }
    
    
    
    /** Get user certificates list */
    public void getUserCertList()
    {
       // Stays null if the CertTool call fails or returns null, and in that case the combo boxes
       // are left as they were.
       Vector<X509Certificate> listCertAll = null;

        // New lists on each call. They are still empty while the boxes are cleared, so the
        // listeners fired by removeAllItems return early.
        listCertSignature = new ArrayList<X509Certificate>();
        listCertCipher    = new ArrayList<X509Certificate>();
        
        if(osid.indexOf("WINDOWS") != -1 )
        {
        	Cert[] certificates = null;

    		// Without a loaded native library no structures are read, which leaves an empty vector
    		// that still clears both boxes.
    		if(PDFSignerView.dll != null)
    		{
    			// 65536: current user system store
    			certificates = PDFSignerView.dll.getListCertStructures("MY", 65536);
    		}

    		listCertAll = new java.util.Vector<X509Certificate>();

            X509Certificate certX509 = null;

            if (certificates != null)
            {
                // Each structure supplies a thumbprint, which is hex-encoded and used to fetch the
                // full certificate bytes from the same "MY" store.
                for (int i=0;i<certificates.length;i++)
                {
                	try 
                	{       						
                		String shortThumbPrint = Hex.encode(certificates[i].getThumbprint());
    			
	    				byte[] certificateBytes = null;
	    					
	    				try 
	    				{
	    					certificateBytes = PDFSignerView.dll.getCertByThumbprint("MY", shortThumbPrint);
	    				}
	    				catch (Exception ex) 
	    				{ 			
	    					// A failed fetch skips just this certificate.
	    					continue;
	                    }   						

	    				// A null result shows an error built from the library's last error codes,
	    				// and the certificate is left out.
	    				if(certificateBytes == null)
	    					PDFSignerView.jcsrError.showMessageError(PDFSignerView.jcsrError.getErrorString(PDFSignerView.dll.lastError, PDFSignerView.dll.lastWindowsError));
	    				else
	    				{
	    					certX509 = PKIUtils.loadCertFromBytes(certificateBytes);
	                           
	    					int _certType = PKIUtils.getCertType(certX509);
	                           
	                           	Date date = new Date();
	                           	// Only types 0 and 2 that are inside their validity period at this
	                           	// moment are kept. For example, a type-0 certificate valid from
	                           	// yesterday to tomorrow is kept, while a type-1 one is dropped
	                           	// here. The routing below sends types 1 and 2 to the encryption
	                           	// list, so on this path that list can receive only type-2
	                           	// certificates.
	                           	if(_certType==0 ||
	                           		_certType==2)
	                            if(date.after(certX509.getNotBefore()) == true && date.before(certX509.getNotAfter()) == true) 
		                            listCertAll.add(certX509);
	    				}
	                } 
                	catch (Exception e) 
                	{ 
	                }
                }
            }
        }
        else
        {
        	// Created once and then reused; actionRefresh swaps in a new instance before calling
        	// here. This path applies no type or validity filter before the checks below.
        	if(certTool == null)
        	{
        		certTool = new CertTool();
        	}
        	try 
        	{
        		listCertAll = certTool.getCertificates(CertTool.CertType.PERSONAL);
        	} 
        	catch (Exception e) 
        	{
        	}
        }
         
        if(listCertAll != null)
        {
        	// Both boxes are cleared before they are refilled.
        	jComboBoxCertSignature.removeAllItems();
        	jComboBoxCertCipher.removeAllItems();
        	
            for (int i=0;i<listCertAll.size();i++) 
            {
                X509Certificate cert = (X509Certificate)listCertAll.get(i);
                if (cert != null) 
                {
                    try
                    {
                    	// With null as the second and third arguments, a null result is taken as
                    	// passing; any other result drops the certificate from both lists.
                    	Object obj = PdfPKCS7.verifyCertificate(cert, null, null);
                    	if(obj==null)
                    	{
                            // Each label reads CN; key algorithm; expiry. For example, a CN of
                            // "Signer" with an RSA key whose name JCA.getName leaves unmapped
                            // gives "Signer; RSA; " followed by the localized notAfter time.
                            String str = PKIUtils.getSubjectDNField(cert, "CN");
                            
                            String algorithm = cert.getPublicKey().getAlgorithm();
                            
                            try
                            {
                                // A name from JCA.getName replaces the raw algorithm when one is
                                // found; a null result or an exception keeps the raw name.
                                String name = JCA.getName(algorithm);
                                algorithm = name==null?algorithm:name;
                            }
                            catch(Exception e) { }
                            
                            str += "; " + algorithm + "; " + getLocalDateTime(cert.getNotAfter());
                            
                            int type = PKIUtils.getCertType(cert);
                            // Type -1 puts the certificate in neither list, and type 2 puts it in
                            // both. The contains checks compare encoded forms through
                            // Certificate.equals, which stops the same certificate from being
                            // listed twice and keeps each list aligned with its box.
                            if(type != -1)
                            {
                                if ((type == 1 || type == 2) && !listCertCipher.contains(cert))
                                {
                                    // The list entry comes before addItem because adding to an
                                    // empty box selects the new item and fires
                                    // actionSelectCertCipher, which indexes the list.
                                    listCertCipher.add(cert);
                                    jComboBoxCertCipher.addItem(str);
                                }
                                if ((type == 0 || type == 2) && !listCertSignature.contains(cert))
                                {
                                    listCertSignature.add(cert);
                                    jComboBoxCertSignature.addItem(str);
                                }
                            }
                    	}
                    }
                    catch(Exception e) {}
                }
            }

            // certSignNames[i] names listCertSignature[i] as the CN, plus " <address>" when an
            // email address is found. The address comes from the E field, then EMAILADDRESS, then
            // the subject alternative name, and an empty string from getPrincipalField counts as
            // absent. A CN of "Signer" with no address gives just "Signer".
            certSignNames = new String[listCertSignature.size()] ;
            for(int i = 0; i<listCertSignature.size(); i++)
            {
                String email = PKIUtils.getPrincipalField(listCertSignature.get(i).getSubjectDN(), "E");
                if(email.equals(""))
                    email = PKIUtils.getPrincipalField(listCertSignature.get(i).getSubjectDN(), "EMAILADDRESS");
                if(email.equals(""))
                {
                    try
                    {
                        email = X509Utils.getSubjectAlternativeName((X509Certificate)listCertSignature.get(i));

                        // Everything after the "RFC822Name: " marker, which is 12 characters long,
                        // up to the end of the text is taken. Without the marker, or if the lookup
                        // throws, the address stays empty.
                        int ind = email.indexOf("RFC822Name: ");
                        email = ind != -1?email.substring(ind + 12):"";
                    }
                    catch(Exception e) { }
                }
                certSignNames[i] = PKIUtils.getPrincipalField(listCertSignature.get(i).getSubjectDN(), "CN");
                certSignNames[i] += (email != null && email.length()>0)?" <" + email + ">":"";
            }
            // Built the same way as certSignNames, for the encryption list.
            certCipherNames = new String[listCertCipher.size()] ;
            for(int i = 0; i<listCertCipher.size(); i++)
            {
                String email = PKIUtils.getPrincipalField(listCertCipher.get(i).getSubjectDN(), "E");
                if(email.equals(""))
                    email = PKIUtils.getPrincipalField(listCertCipher.get(i).getSubjectDN(), "EMAILADDRESS");
                if(email.equals(""))
                {
                    try
                    {
                        email = X509Utils.getSubjectAlternativeName((X509Certificate)listCertCipher.get(i));

                        int ind = email.indexOf("RFC822Name: ");
                        email = ind != -1?email.substring(ind + 12):"";
                    }
                    catch(Exception e) { }
                }
                certCipherNames[i] = PKIUtils.getPrincipalField(listCertCipher.get(i).getSubjectDN(), "CN");
                certCipherNames[i] += (email != null && email.length()>0)?" <" + email + ">":"";
            }

            // The previously chosen signing certificate is found again by comparing the stored
            // "SubjectDN" with the name built above, and the stored subject key identifier with
            // the certificate's. The first match wins; without a match the index stays 0, the
            // first signing certificate.
            String certSignSDN = PDFSignerView.properties.getProperty("cert.sign.SubjectDN");
            String certSignSKI = PDFSignerView.properties.getProperty("cert.sign.SubjectKeyIdentifier");
            PDFSignerView.certSignIndex=0;
            for(int i=0;i<listCertSignature.size();i++)
            {
                if(certSignNames[i].equals(certSignSDN) &&
                        PKIUtils.getSubjectKeyIdentifier(listCertSignature.get(i)).equals(certSignSKI))
                {
                    PDFSignerView.certSignIndex = i;
                    break;
                }
            }

            if(listCertSignature.isEmpty()==false)
            {
                // Shows the remembered signing certificate together with its issuer CN and start
                // date.
                jComboBoxCertSignature.setSelectedIndex(PDFSignerView.certSignIndex);
                X509Certificate cert = (X509Certificate)listCertSignature.get(PDFSignerView.certSignIndex);
                try
                {
                	String info = api_resource.getString("issuedBy") + " " + PKIUtils.getIssuerDNField(cert, "CN") + "; " + api_resource.getString("date") + " " + getLocalDateTime(cert.getNotBefore());
                	jTextAreaCertSignature.setText(info);
                }
                catch(Exception e) { }
            }
            if(listCertCipher.isEmpty()==false)
            {
                // The encryption box has no remembered choice and always starts at its first
                // entry.
                jComboBoxCertCipher.setSelectedIndex(0);
                X509Certificate cert = (X509Certificate)listCertCipher.get(0);
                try
                {
                	String info = api_resource.getString("issuedBy") + " " + PKIUtils.getIssuerDNField(cert, "CN") + "; " + api_resource.getString("date") + " " + getLocalDateTime(cert.getNotBefore());
                	jTextAreaCertCipher.setText(info);
                }
                catch(Exception e) { }
            }            
        }
        
        // Re-applies the saved timestamp choice, so Refresh also undoes any unsaved radio change.
        if(PDFSignerView.properties.getProperty("tsa.default").equals("1"))
        {
            jRadioButton2.setSelected(true);
            jRadioButton1.setSelected(false);
        }
        else
        {
            jRadioButton1.setSelected(true);
            jRadioButton2.setSelected(false);            
        }
    }
    
    

    
    /** Close */
    public void actionClose()
    {
        // Hides the dialog, then dispose saves window state and properties; edits in the timestamp
        // fields are not copied into the properties.
        setVisible(false);
        dispose();
    }
    
    /** Refresh */
    public void actionRefresh()
    {    
    	// Off Windows a new CertTool makes the refresh read the store through a fresh instance; on
    	// Windows getUserCertList queries the native library on every call anyway.
    	if(osid.indexOf("WINDOWS") == -1 )
    	{
            certTool = new CertTool();
    	}
    	
        getUserCertList();
        
        this.repaint();
    }
    
    /** Select cert signature */
    public void actionSelectCertSignature()
    {
        // The guard covers the action events fired while getUserCertList clears and refills the
        // box, when the list can still be empty.
        if(listCertSignature.isEmpty())
            return;
        
        // Works because list and box entries share indexes.
        X509Certificate cert = (X509Certificate)listCertSignature.get(jComboBoxCertSignature.getSelectedIndex());
        try
        {
        	String info = api_resource.getString("issuedBy") + " " + PKIUtils.getIssuerDNField(cert, "CN") + "; " + api_resource.getString("date") + " " + getLocalDateTime(cert.getNotBefore());  // NOI18N
        	jTextAreaCertSignature.setText(info);
        }
        catch(Exception e) { }
    }
    
    /** Select cert cipher */
    public void actionSelectCertCipher()
    {
        // Same guard as actionSelectCertSignature, for the encryption box.
        if(listCertCipher.size()==0)
            return;
        
        X509Certificate cert = (X509Certificate)listCertCipher.get(jComboBoxCertCipher.getSelectedIndex());
        try
        {
        	String info = api_resource.getString("issuedBy") + " " + PKIUtils.getIssuerDNField(cert, "CN") + "; " + api_resource.getString("date") + " " + getLocalDateTime(cert.getNotBefore());
        	jTextAreaCertCipher.setText(info);
        }
        catch(Exception e) { }
    }
    
    /** view certificate */
    private void viewCert(final byte[] certBytes){

	    // Writes the DER bytes to cert.cer in the temp directory and asks the desktop to open the
	    // file with the default handler for that type. The work runs inside doPrivileged, so file
	    // and desktop access are checked against this class's permissions, not its callers'.
	    AccessController.doPrivileged(new PrivilegedAction<Object>() 
	    {
	        @Override
			public synchronized Object run() 
	        {
	        	try
	        	{
	        		// The name is fixed, so each view overwrites the file from the last one, and
	        		// deleteOnExit removes it when the JVM exits normally.
	        		String fileName = new File(System.getProperty("java.io.tmpdir"), "cert" + ".cer").getPath();
	        		File file = new File(fileName);
	        		file.deleteOnExit();
	                FileOutputStream fileOutput = new FileOutputStream(file);
	                fileOutput.write(certBytes);
	                fileOutput.close();
	                
	                Frame f = null;

	                // Without desktop support, or without the OPEN action, the file is written but
	                // nothing opens and no message appears.
	                if (!Desktop.isDesktopSupported()) 
	                {
	                    return (Object)null;
	                }
	                Desktop desktop = Desktop.getDesktop();
	                if (!desktop.isSupported(Desktop.Action.OPEN)) 
	                {
	                    return (Object)null;
	                }           
	                try 
	                {
	                    // Failures from open are swallowed; only errors from writing the file
	                    // reach the console below.
	                    desktop.open(new File(fileName));
	                } catch (Exception e) { }
	        	}
	        	catch(Exception e)
	        	{
	        		System.out.println(e.toString());
	        	}
				return (Object)null;
	        }
	     });
    }
    
    
    /** view certificate - Signature */
    public void actionViewCertSign()
    {
        // -1 means nothing is selected, and then nothing happens. When only the "<>" placeholder
        // is present, index 0 has no list entry, so the lookup throws and the message box shows
        // the exception text, as it does for an encoding failure.
        int index = jComboBoxCertSignature.getSelectedIndex();
        if(index != -1)
        {
            try 
            {
            	viewCert(listCertSignature.get(index).getEncoded());
            } 
            catch (Exception ex) 
            { 
                JOptionPane.showMessageDialog(null, ex.getMessage(), resource.getString("error"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    /** view certifcate - Cipher */
    public void actionViewCertCipher()
    {
        // Same as the signature view, for the encryption box.
        int index = jComboBoxCertCipher.getSelectedIndex();
        if(index != -1)
        {
            try 
            {
            	viewCert(listCertCipher.get(index).getEncoded());
            } 
            catch (Exception ex) 
            { 
                JOptionPane.showMessageDialog(null, ex.getMessage(), resource.getString("error"), JOptionPane.ERROR_MESSAGE);
           }
        }
    }
    
    /** Save config */
    public void actionSaveConfig()
    {
        // The editable URL wins only when its radio button is selected and the field is not empty;
        // otherwise the fixed URL is used. For example, the second radio selected with an empty
        // field gives tspUrl from tsa.0, stores "tsa.default" as "0" and selects the first radio
        // again.
        if(jRadioButton2.isSelected() && !jTextFieldTsa1.getText().equals(""))
            PDFSignerView.tspUrl = jTextFieldTsa1.getText();
        else
            PDFSignerView.tspUrl = jTextFieldTsa0.getText();
        
        // Both field texts are stored, whichever URL is chosen.
        PDFSignerView.properties.setProperty("tsa.0", jTextFieldTsa0.getText());
        PDFSignerView.properties.setProperty("tsa.1", jTextFieldTsa1.getText());
        
        PDFSignerView.properties.setProperty("tsa.default", "0");
        if(jRadioButton2.isSelected() && !jTextFieldTsa1.getText().equals(""))
            PDFSignerView.properties.setProperty("tsa.default", "1");
        else
            jRadioButton1.setSelected(true);
        
        // The combo index, which is -1 when nothing is selected, becomes the shared signing index.
        // setProperties then runs here and again in saveState through dispose.
        PDFSignerView.certSignIndex = jComboBoxCertSignature.getSelectedIndex();
        PDFSignerView.setProperties();
        dispose();
    }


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
    // End of variables declaration
    
    protected static String[] certSignNames = null;
    /**
     * certSignNames and this array hold display names index-aligned with listCertSignature and
     * listCertCipher, and each getUserCertList call rebuilds them.
     */
    protected static String[] certCipherNames = null;
    
    /**
     * Runs when the class loads, so these properties are set before this class creates any window.
     */
    static 
	{    
		// Disable Direct3D and DirectDraw rendering
		System.setProperty("sun.java2d.d3d", "false");
		System.setProperty("sun.java2d.noddraw", "true");
		
        // Static initializers run in textual order, so the null initializer of osid above runs
        // before this assignment. Moving that field below this block would leave osid null and
        // make getUserCertList throw.
        osid = System.getProperty("os.name").toUpperCase();
    }  
}
