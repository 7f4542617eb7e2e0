package com.ixvolix.api.pdf.signer;
import com.ixvolix.api.state.State;
import com.ixvolix.api.tools.cert.StoreConfigBox;
import com.ixvolix.pki.PKIUtils;
import com.ixvolix.pki.jcsr.error.JcsrErrorMessage;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingWorker;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;

import org.jdesktop.application.Action;

/**
 * The application's main frame.
 */
public final class PDFSignerView extends JFrame  implements TreeSelectionListener{
    
    /**
     * Upper-cased once so the indexOf("WINDOWS") test in actionConfigStore ignores case.
     */
    private static final String osid = System.getProperty("os.name").toUpperCase();
    
    private static File configFile = null;
    private static Locale locale;
    private static File currentDirectory = null;
    
    private transient ResourceBundle resource = null;
    private transient ResourceBundle api_resource = null;
    
    protected static Properties properties;

    private LanguageDialog languageDialog = null;
    protected static JcsrErrorMessage jcsrError = null;
    private JDialog securityDialog;
    private StoreConfigBox storeConfigBox;
    private boolean isDesktop = false;
    private transient Proxy proxy = null;
     
    protected static String tspUrl="";
 
    protected static int certSignIndex;
    private JButton jButton1;
    private JSplitPane jSplitPane1;
    private JTabbedPane jTabbedPane1;
    private JPanel mainPanel;
    private JPanel statusPanel;
    private JMenu configMenu;
    
    /**
     * Cycles progress 10, 20 … 100, then 0 every 100 ms; it never ends by itself, only when the
     * worker thread is interrupted, for example by cancel(true).
     */
    class Task extends SwingWorker<Void, Void> {
        @Override
        public Void doInBackground() {
            int progress = 0;
            try {
                while (true) {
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

        @Override
        public void done() {
            // Runs after the loop stops, including after cancellation.
            progressDialog.close();
        }
    }    
    
    
    class Animator extends JPanel  {
        public Animator() {
            super(new BorderLayout());
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
        }
    }

    public class StoreFileFilter extends FileFilter {
        @Override
        public boolean accept(File file) {
            // Allow only directories, or files with ".pdf" extension
            if (file.isDirectory())
                return true;

            String extension = null;
            String fileName = file.getName();
            // The position must be above 0 and before the last character, so ".pdf" and "doc." are
            // rejected while "a.PDF" is accepted.
            int nameLength = fileName.lastIndexOf('.');
            if (nameLength > 0 && nameLength < (fileName.length() - 1))
                extension = fileName.substring(nameLength+1).toLowerCase();
            return extension != null && extension.equals("pdf");
        }
        @Override
        public String getDescription() {
            return "*.pdf";
        }    
    }
    
    //gestionar estado
    private void saveState() {
        // Catches Throwable, so a failure in any save step skips the later steps and setProperties
        // without any notice.
        try {                    
            // solo restaurar las sizes de los componentes.
            State state = new State(this, getApplicationId(), getVendorId());
            // 1. component
            state.setComponent(this);
            // Runs before the components are removed in actionLanguage, so the old sizes can be
            // restored on the rebuilt ones.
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
        Properties prop = new Properties();
        String s;

        try {
            // Also sets currentDirectory as a side effect. On IOException the returned Properties
            // is empty.
            FileInputStream fos1 = new FileInputStream(configFile);
            prop.load(fos1);
            fos1.close();
            s = prop.getProperty("currentdirectory");
            if (s != null)
                currentDirectory = new File(s);
        } catch (IOException ignore) {
            System.out.println(ignore.toString());
        }

        return prop;
    }    
    
    @Action
    public void actionSecurityConfig() {
        if (securityDialog == null)           
                securityDialog = new SecurityDialog(null, true);
        securityDialog.setVisible(true);
    }   
    
    @Action
    public void actionConfigStore() {
        if(securityDialog == null) {
                // Prepared here, but only the store box is shown.
                securityDialog = new SecurityDialog(this, true);
        }
        // The store box is shown only on systems other than Windows, and only the first time,
        // because the reference is kept afterwards.
        if(storeConfigBox == null && osid.indexOf("WINDOWS") == -1) {
            storeConfigBox = new StoreConfigBox(this, true);
            storeConfigBox.setVisible(true);
        }
    }
    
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
        try {
            // Reloads the file into the shared properties first, so keys this method does not set
            // keep their stored values.
            FileInputStream fos1 = new FileInputStream(configFile);
            properties.load(fos1);
            fos1.close();

            properties.setProperty("language", locale.getLanguage());
            if(currentDirectory == null) {
                 properties.setProperty("currentdirectory", "");
            } else {
                properties.setProperty("currentdirectory", currentDirectory.getAbsolutePath());
            }
            // certSignIndex must be a valid index into both certSignNames and listCertSignature.
            if(SecurityDialog.listCertSignature.size() > 0) {
                properties.setProperty("cert.sign.SubjectDN", SecurityDialog.certSignNames[certSignIndex]);
                String skid = PKIUtils.getSubjectKeyIdentifier(SecurityDialog.listCertSignature.get(certSignIndex));
                properties.setProperty("cert.sign.SubjectKeyIdentifier", skid);            
            }
            // "tsa.0" must exist, because a missing key gives null here and only IOException is
            // caught. This is a substring match, so a tspUrl contained in tsa.0 counts as already
            // assigned.
            if(properties.getProperty("tsa.0").indexOf(tspUrl) != -1) { //ya hay una asignada.
                properties.setProperty("tsa.default", "0");
            } else {
                properties.setProperty("tsa.default", "1");
                properties.setProperty("tsa.1", tspUrl);                
            }
            FileOutputStream fos = new FileOutputStream(configFile);
            properties.store(fos, "");
            fos.close();            
        } catch (IOException ignore) {
            System.out.println("setProperties(): " + ignore.toString());
        }
    }
    
    @Action
    public void actionLanguage() {        
      
        if (languageDialog == null)
            languageDialog = new LanguageDialog(this, true);
        languageDialog.setCurLocale(locale);
        // The dialog is modal, so this blocks until it closes and the new locale is read
        // afterwards.
        languageDialog.setVisible(true);
        locale = languageDialog.getNewLocale();
        setLocale(locale);
        
        Locale.setDefault(locale);
        properties.setProperty("language", locale.getLanguage());
        
        setProperties();

        // The bundles must be reloaded before initComponents so the rebuilt components use the new
        // locale.
        resource = ResourceBundle.getBundle("com/ixvolix/api/pdf/signer/resources/PDFSigner", locale);
        api_resource = ResourceBundle.getBundle("com/ixvolix/api/resources/ApiResources", locale);

        jcsrError = new JcsrErrorMessage(locale);

        saveState();
        getContentPane().removeAll();
        initComponents();
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        getContentPane().add(statusPanel, BorderLayout.SOUTH);

        pack();
        // Restores only after pack, so the saved sizes are not overwritten by the preferred sizes.
        restoreState();
        repaint();
        
        // Recreated so the dialog picks up the new locale.
        securityDialog = new SecurityDialog(this, true);
    }
    
    class TaskCRL implements Callable<X509CRL> {
        private String url;
        public TaskCRL(String url) {
            this.url = url;
        }

        @Override
        public synchronized X509CRL call() {
            try {
                URL urlCA = new URL(this.url);
                URLConnection connCr = null;
                if(proxy != null)
                    connCr=urlCA.openConnection(proxy);
                else
                    connCr=urlCA.openConnection();

                connCr.connect();

                InputStream inStr = connCr.getInputStream();
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                X509CRL  crl = (X509CRL) cf.generateCRL(inStr);
                inStr.close();
                return crl;
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
        }
    }
}
