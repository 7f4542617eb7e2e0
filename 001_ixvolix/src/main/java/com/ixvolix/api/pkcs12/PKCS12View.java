/*
 * Builds the main window of a desktop tool that creates, opens and edits password-protected
 * PKCS#12 key stores, and moves key entries into and out of separate .pfx files. One static
 * KeyStore, its file path filestore and its password passStore are shared by the store actions.
 * choiseFile then loadPfx open a store, and newStorage then saveToFile create one. importPfx,
 * deletePfx, installCert and the export branch of saveToFile change the store and write it back to
 * filestore. The action string, set before each file dialog, picks the file filter and decides
 * which branch saveToFile takes. The checked table row, kept in index, is what the view, chain,
 * export and delete actions work on, and the chosen language and last used folder are kept in a
 * properties file between runs.
 */
package com.ixvolix.api.pkcs12;

import com.ixvolix.pki.PKIUtils;
import com.ixvolix.security.provider.AMBProvider;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The application's main frame.
 */
public class PKCS12View extends FrameView {
    /**
     * Interface language. On the first construction the constructor replaces it with the saved
     * Application.locale property, and setLanguage replaces it from the menu. Its toString is the
     * value setProperties saves.
     */
    private Locale locale = new Locale("ru");
    /**
     * Localized strings, colors and icons for this view. It is static so the static message
     * helpers can read dialog titles, and init reloads it after each language change.
     */
    static ResourceMap resourceMap;
    /**
     * Folder obtained from the Control helper. It holds system.properties and is the file
     * choosers' starting folder until temporalDirectory overrides it.
     */
    private File directory;
    /**
     * Last folder in which a chooser was approved. It is saved as temporal.directory, so the next
     * dialog opens there, even after a restart.
     */
    private File temporalDirectory;
    private File propertiesFile;
    /**
     * File picked by the most recent choiseSignFile call. It is null when the dialog was cancelled
     * or an overwrite was declined, and callers test it for null right after the call.
     */
    private File fileTmp;
    /**
     * Path of the .pfx file chosen by importAction; importPfx opens this path later.
     */
    private String fileimport;
    private Control control;
    /**
     * Settings loaded from system.properties. The field is public and static, and it is replaced
     * from disk again when the window closes.
     */
    public static Properties properties;
    /**
     * Path of the open store. Create, import, delete and install all write the store back to this
     * file.
     */
    static String filestore;
    /**
     * Open PKCS#12 store shared by all actions. It is null until a store is created or loaded,
     * which actionKeyGen, actionCreateCert and installCert check before going on.
     */
    static KeyStore store;
    /**
     * Password of the open store. saveToFile sets it on create and loadPfx sets it on load; it is
     * used to read keys and to rewrite the file.
     */
    static String passStore;
    /**
     * Rows checked in the table. MyTableModel.setValueAt clears the list before adding, so it
     * holds at most one row.
     */
    private List<Integer> index;
    /**
     * Shared bundle for the certificate type labels in the key column and for the Swing caption
     * defaults set in init.
     */
    static ResourceBundle api_resource;
    /**
     * Application instance. It is null only before the first constructor call, which is how the
     * constructor tells that the saved locale must still be applied.
     */
    static SingleFrameApplication app;
    /**
     * Purpose of the next file dialog: create, load, import, export or install. It selects the
     * filter in getFileChooser and the extension and overwrite handling in choiseSignFile. It also
     * decides which branch saveToFile takes.
     */
    private String action = "";

    static {
        // Registers the provider named AMB at the front of the provider list when it is not
        // installed yet, so every KeyStore.getInstance call below that names it can find it. The
        // null check avoids inserting it twice.
        if (Security.getProvider("AMB")==null){
            Security.insertProviderAt(new AMBProvider(), 1);
        }
    }

    /**
     * Loads the view's resource map and the shared bundle, installs the system look and feel, then
     * overrides Swing's built-in captions for file choosers and option panes with the bundle's
     * texts, so stock dialogs match the chosen language. It runs from the constructor and again
     * from setLanguage after Locale.setDefault, so the bundle is fetched again each time for the
     * new default locale.
     */
    void init() {
        resourceMap = Application.getInstance(PKCS12App.class).getContext().getResourceMap(PKCS12View.class);
        api_resource = ResourceBundle.getBundle("com/ixvolix/api/resources/ApiResources");
        try {
            // The look and feel is set before initComponents creates the widgets, so they are
            // built in the system style.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            UIDefaults defs = UIManager.getDefaults();
            // Each key is a UIManager default that the stock Swing dialogs read.
            // ResourceBundle.getString throws MissingResourceException for an absent key; the
            // exception lands in the catch below and leaves the remaining defaults unset.
            defs.put("ProgressMonitor.progressText", api_resource.getString("ProgressMonitor.progressText"));
            defs.put("OptionPane.cancelButtonText", api_resource.getString("button.cancel"));
            defs.put("FileChooser.acceptAllFileFilterText", api_resource.getString("FileChooser.acceptAllFileFilterText"));
            defs.put("FileChooser.cancelButtonToolTipText", api_resource.getString("FileChooser.cancelButtonToolTipText"));
            defs.put("FileChooser.directoryDescriptionText", api_resource.getString("FileChooser.directoryDescriptionText"));
            defs.put("FileChooser.directoryOpenButtonText", api_resource.getString("FileChooser.directoryOpenButtonText"));
            defs.put("FileChooser.directoryOpenButtonToolTipText", api_resource.getString("FileChooser.directoryOpenButtonToolTipText"));
            // The open button text and the open dialog title reuse the directory-open text from
            // the bundle.
            defs.put("FileChooser.openButtonText", api_resource.getString("FileChooser.directoryOpenButtonText"));
            defs.put("FileChooser.openButtonToolTipText", api_resource.getString("FileChooser.openButtonToolTipText"));
            defs.put("FileChooser.openDialogTitleText", api_resource.getString("FileChooser.directoryOpenButtonText"));
            defs.put("FileChooser.other.newFolder", api_resource.getString("FileChooser.other.newFolder"));
            defs.put("FileChooser.saveButtonText", api_resource.getString("button.save"));
            defs.put("FileChooser.saveButtonToolTipText", api_resource.getString("button.save_t"));
            defs.put("FileChooser.saveDialogTitleText", api_resource.getString("button.save"));
            defs.put("FileChooser.win32.newFolder", api_resource.getString("FileChooser.other.newFolder"));
            defs.put("InternalFrame.closeButtonToolTip", api_resource.getString("button.close"));
            defs.put("FileChooser.cancelButtonText", api_resource.getString("button.cancel"));
            defs.put("FileChooser.fileNameLabelText", api_resource.getString("FileChooser.fileNameLabelText"));
            defs.put("FileChooser.lookInLabelText", api_resource.getString("FileChooser.lookInLabelText"));
            defs.put("FileChooser.newFolderToolTipText", api_resource.getString("FileChooser.newFolderToolTipText"));
            defs.put("FileChooser.homeFolderAccessibleName", api_resource.getString("FileChooser.homeFolderAccessibleName"));
            defs.put("FileChooser.filesOfTypeLabelText", api_resource.getString("FileChooser.filesOfTypeLabelText"));
            defs.put("FileChooser.upFolderAccessibleName", api_resource.getString("FileChooser.upFolderAccessibleName"));
            defs.put("FileChooser.upFolderToolTipText", api_resource.getString("FileChooser.upFolderToolTipText"));
            defs.put("FileChooser.viewMenuButtonAccessibleName", api_resource.getString("FileChooser.viewMenuButtonAccessibleName"));
            defs.put("FileChooser.viewMenuButtonToolTipText", api_resource.getString("FileChooser.viewMenuButtonToolTipText"));
            defs.put("FileChooser.viewMenuLabelText", api_resource.getString("FileChooser.viewMenuLabelText"));
            defs.put("OptionPane.cancelButtonText", api_resource.getString("button.cancel"));
            defs.put("OptionPane.okButtonText", api_resource.getString("button.ok"));
            defs.put("OptionPane.yesButtonText", api_resource.getString("button.yes"));
            defs.put("OptionPane.noButtonText",  api_resource.getString("button.no"));
       } catch (Exception e) {
            // A failure of the look and feel or of a bundle lookup is only printed, and
            // construction continues with whatever defaults were already set.
            e.printStackTrace();
        }
    }

    /**
     * Builds the view in a fixed order. Properties come first because they give the locale and the
     * last folder. The locale must become the default before init loads bundles. init and
     * initComponents then create the localized widgets, and the button states, close handler and
     * language item are set last.
     */
    public PKCS12View(SingleFrameApplication app) {
        super(app);
        // The Control helper supplies the settings folder used below.
        control = new Control();
        index = new ArrayList<Integer>();
        
        directory = control.getDirectory();
        // Settings live in system.properties inside that folder.
        propertiesFile = new File(directory+ File.separator +"system.properties");
        // getProperties returns an empty set when the file cannot be read, and the size check
        // below uses that to create the file.
        properties = getProperties();
        
        // The saved language, or ru when the property is absent or blank, becomes the JVM default
        // so that bundle lookups in init use it. Example: Application.locale=uk gives new
        // Locale("uk").
        if(PKCS12View.app==null) { // первый запуск
            String lang = properties.getProperty("Application.locale");
            if(lang==null || lang.isEmpty())
                lang = "ru";
            locale = new Locale(lang);
            Locale.setDefault(locale);
        }
        // The instance is recorded after the check. Later constructions skip the locale setup, and
        // the field keeps its initial value there.
        PKCS12View.app = app;
        // An empty or missing temporal.directory falls back to the default directory reported by
        // the chooser's file system view.
        String td = properties.getProperty("temporal.directory");
        if(td==null||td.isEmpty())
            temporalDirectory = new JFileChooser().getFileSystemView().getDefaultDirectory();
        else
            temporalDirectory = new File(td);

        // Nothing was loaded, so the file is written now with the current locale and folder, and
        // the next start has a file to read.
        if(properties.size()==0){
            setProperties(properties);
        }            

        // The resource map is fetched here and again inside init; init's copy is the one used from
        // then on.
        resourceMap = Application.getInstance(PKCS12App.class).getContext().getResourceMap(PKCS12View.class);
        init();
        
        initComponents();

        // Row actions and import stay disabled until a store is open; loadPfx, saveToFile,
        // importPfx and refreshTable enable them.
        delete.setEnabled(false);
        export.setEnabled(false);
        importButton.setEnabled(false);

        // статус бар
        statusAnimationLabel.setIcon(resourceMap.getIcon("StatusBar.idleIcon"));
        progressBar.setVisible(false);

        // Closing the window re-reads the file, then setProperties sets the current locale and
        // last folder in it and writes it before the application exits. actionExit does the same
        // without the re-read.
        getFrame().addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                properties = getProperties();
                setProperties(properties);
                getApplication().exit();
            }
        });
        
        // Only one language item can be selected, and this picks the one that matches the locale.
        // Any language other than ru or uk selects English; for example, a locale of de selects
        // lang_eng.
        if (locale.getLanguage().startsWith("ru")) {
            lang_ru.setSelected(true);
        } else if (locale.getLanguage().startsWith("uk")) {
            lang_uk.setSelected(true);
        } else
            lang_eng.setSelected(true);
    }

    /**
     * Creates the about dialog on the first call, centred on the main frame, and shows that same
     * instance through the application's show method on every call.
     */
    @Action
    public void showAboutBox() {
        if (aboutBox == null) {
            JFrame mainFrame = PKCS12App.getApplication().getMainFrame();
            aboutBox = new PKCS12AboutBox(mainFrame);
            aboutBox.setLocationRelativeTo(mainFrame);
        }
        PKCS12App.getApplication().show(aboutBox);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        mainPanel = new javax.swing.JPanel();
        createStorage = new javax.swing.JButton();
        loadStorage = new javax.swing.JButton();
        createPanel = new javax.swing.JPanel();
        hide = new javax.swing.JButton();
        passwordLabel = new javax.swing.JLabel();
        saveTo = new javax.swing.JButton();
        password = new javax.swing.JPasswordField();
        retypePassword = new javax.swing.JPasswordField();
        retype = new javax.swing.JLabel();
        loadPanel = new javax.swing.JPanel();
        passwordLabel1 = new javax.swing.JLabel();
        saveTo1 = new javax.swing.JButton();
        hide1 = new javax.swing.JButton();
        fileName = new javax.swing.JLabel();
        fileField = new javax.swing.JTextField();
        password1 = new javax.swing.JPasswordField();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTable1 = new javax.swing.JTable();
        delete = new javax.swing.JButton();
        export = new javax.swing.JButton();
        importButton = new javax.swing.JButton();
        warningArea = new javax.swing.JTextArea();
        loadPanel1 = new javax.swing.JPanel();
        passwordLabel2 = new javax.swing.JLabel();
        hide2 = new javax.swing.JButton();
        fileName1 = new javax.swing.JLabel();
        fileField1 = new javax.swing.JTextField();
        password2 = new javax.swing.JPasswordField();
        importButton1 = new javax.swing.JButton();
        includeChain = new javax.swing.JCheckBox();
        viewCert = new javax.swing.JButton();
        chainButton = new javax.swing.JButton();
        jLabel1 = new javax.swing.JLabel();
        menuBar = new javax.swing.JMenuBar();
        fileMenu = new javax.swing.JMenu();
        language = new javax.swing.JMenu();
        lang_eng = new javax.swing.JRadioButtonMenuItem();
        lang_ru = new javax.swing.JRadioButtonMenuItem();
        lang_uk = new javax.swing.JRadioButtonMenuItem();
        exitMenuItem = new javax.swing.JMenuItem();
        jMenuKeyGen = new javax.swing.JMenu();
        jMenuItemGenerate = new javax.swing.JMenuItem();
        jMenuItem1 = new javax.swing.JMenuItem();
        jMenuItemInstall = new javax.swing.JMenuItem();
        helpMenu = new javax.swing.JMenu();
        aboutMenuItem = new javax.swing.JMenuItem();
        statusPanel = new javax.swing.JPanel();
        javax.swing.JSeparator statusPanelSeparator = new javax.swing.JSeparator();
        statusMessageLabel = new javax.swing.JLabel();
        statusAnimationLabel = new javax.swing.JLabel();
        progressBar = new javax.swing.JProgressBar();
        buttonGroup1 = new javax.swing.ButtonGroup();

        mainPanel.setName("mainPanel"); // NOI18N

        // The buttons and menu items below are bound by name to this class's @Action methods
        // through the application's action map. Calling setText after setAction replaces the
        // caption that the action supplied with the resource text.
        javax.swing.ActionMap actionMap = Application.getInstance(com.ixvolix.api.pkcs12.PKCS12App.class).getContext().getActionMap(com.ixvolix.api.pkcs12.PKCS12View.class, this);
        createStorage.setAction(actionMap.get("newStorage")); // NOI18N
        createStorage.setText(resourceMap.getString("createStorage.text")); // NOI18N
        createStorage.setName("createStorage"); // NOI18N
        createStorage.setNextFocusableComponent(createPanel);

        loadStorage.setAction(actionMap.get("choiseFile")); // NOI18N
        loadStorage.setText(resourceMap.getString("loadStorage.text")); // NOI18N
        loadStorage.setName("loadStorage"); // NOI18N
        loadStorage.setNextFocusableComponent(loadPanel);

        createPanel.setBackground(resourceMap.getColor("loadPanel.background")); // NOI18N
        createPanel.setName("createPanel"); // NOI18N
        createPanel.setNextFocusableComponent(password);
        // The create and load panels start hidden; newStorage, exportToPfx and choiseFile show
        // them.
        createPanel.setVisible(false);

        hide.setAction(actionMap.get("hidePanel")); // NOI18N
        hide.setText(resourceMap.getString("hide.text")); // NOI18N
        hide.setName("hide"); // NOI18N
        // Besides the action bound above, this listener hides the create panel when Hide is
        // clicked.
        hide.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                hideActionPerformed(evt);
            }
        });

        passwordLabel.setText(resourceMap.getString("passwordLabel.text")); // NOI18N
        passwordLabel.setName("passwordLabel"); // NOI18N

        saveTo.setAction(actionMap.get("saveToFile")); // NOI18N
        saveTo.setText(resourceMap.getString("saveTo.text")); // NOI18N
        saveTo.setName("saveTo"); // NOI18N

        password.setText(""); // NOI18N
        password.setDragEnabled(true);
        password.setName("password"); // NOI18N
        password.setNextFocusableComponent(retypePassword);
        // The focus handlers installed here and on the other password fields clear the warning
        // text that isWrong writes into an empty field.
        password.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                passwordFocusGained(evt);
            }
        });

        retypePassword.setText(""); // NOI18N
        retypePassword.setDragEnabled(true);
        retypePassword.setName("retypePassword"); // NOI18N
        retypePassword.setNextFocusableComponent(saveTo );
        retypePassword.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                retypePasswordFocusGained(evt);
            }
        });
        // Pressing Enter in the retype field works like the Save button, through saveToFile.
        retypePassword.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                retypePasswordKeyPressed(evt);
            }
        });

        retype.setText(resourceMap.getString("retype.text")); // NOI18N
        retype.setName("retype"); // NOI18N

        javax.swing.GroupLayout createPanelLayout = new javax.swing.GroupLayout(createPanel);
        createPanel.setLayout(createPanelLayout);
        createPanelLayout.setHorizontalGroup(
            createPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(createPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(createPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(createPanelLayout.createSequentialGroup()
                        .addComponent(saveTo)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 135, Short.MAX_VALUE)
                        .addComponent(hide))
                    .addGroup(createPanelLayout.createSequentialGroup()
                        .addGroup(createPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(retype)
                            .addComponent(passwordLabel))
                        .addGap(18, 18, 18)
                        .addGroup(createPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(retypePassword, javax.swing.GroupLayout.DEFAULT_SIZE, 233, Short.MAX_VALUE)
                            .addComponent(password, javax.swing.GroupLayout.DEFAULT_SIZE, 233, Short.MAX_VALUE))))
                .addContainerGap())
        );
        // Save and Hide are linked to the same width here and to the same height below.
        createPanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {hide, saveTo});

        createPanelLayout.setVerticalGroup(
            createPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, createPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(createPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(passwordLabel)
                    .addComponent(password, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(createPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(retypePassword, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(retype))
                .addGap(18, 18, 18)
                .addGroup(createPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(saveTo)
                    .addComponent(hide))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        createPanelLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {hide, saveTo});

        loadPanel.setBackground(resourceMap.getColor("loadPanel.background")); // NOI18N
        loadPanel.setName("loadPanel"); // NOI18N
        loadPanel.setNextFocusableComponent(password1);

        loadPanel.setVisible(false);

        passwordLabel1.setText(resourceMap.getString("passwordLabel1.text")); // NOI18N
        passwordLabel1.setName("passwordLabel1"); // NOI18N

        // The load button inside the load panel runs loadPfx; its caption reuses loadStorage.text.
        saveTo1.setAction(actionMap.get("loadPfx")); // NOI18N
        saveTo1.setText(resourceMap.getString("loadStorage.text")); // NOI18N
        saveTo1.setName("saveTo1"); // NOI18N
        saveTo1.setNextFocusableComponent(hide1);
        // Releasing Enter while this button has focus also runs loadPfx.
        saveTo1.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                keyRealesedLoadStore(evt);
            }
        });

        hide1.setText(resourceMap.getString("hide.text")); // NOI18N
        hide1.setName("hide1"); // NOI18N
        hide1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                hide1ActionPerformed(evt);
            }
        });

        fileName.setText(resourceMap.getString("fileName.text")); // NOI18N
        fileName.setName("fileName"); // NOI18N

        // The path field is read-only and is filled by choiseFile, so the chosen file can change
        // only through the dialog.
        fileField.setEditable(false);
        fileField.setText(""); // NOI18N
        fileField.setName("fileField"); // NOI18N

        password1.setText(""); // NOI18N
        password1.setDragEnabled(true);
        password1.setName("password1"); // NOI18N
        password1.setNextFocusableComponent(saveTo1);
        password1.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                password1FocusGained(evt);
            }
        });
        // Pressing Enter in the load password field opens the store without using the button.
        password1.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                password1KeyPressed(evt);
            }
        });

        javax.swing.GroupLayout loadPanelLayout = new javax.swing.GroupLayout(loadPanel);
        loadPanel.setLayout(loadPanelLayout);
        loadPanelLayout.setHorizontalGroup(
            loadPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(loadPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(loadPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(loadPanelLayout.createSequentialGroup()
                        .addComponent(saveTo1)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 149, Short.MAX_VALUE)
                        .addComponent(hide1))
                    .addGroup(loadPanelLayout.createSequentialGroup()
                        .addGroup(loadPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addComponent(fileName, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(passwordLabel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addGap(18, 18, 18)
                        .addGroup(loadPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(password1, javax.swing.GroupLayout.DEFAULT_SIZE, 233, Short.MAX_VALUE)
                            .addComponent(fileField, javax.swing.GroupLayout.DEFAULT_SIZE, 233, Short.MAX_VALUE))))
                .addContainerGap())
        );
        loadPanelLayout.setVerticalGroup(
            loadPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(loadPanelLayout.createSequentialGroup()
                .addGap(15, 15, 15)
                .addGroup(loadPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(fileName)
                    .addComponent(fileField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(loadPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(passwordLabel1)
                    .addComponent(password1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(loadPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(hide1)
                    .addComponent(saveTo1))
                .addGap(12, 12, 12))
        );

        password1.getAccessibleContext().setAccessibleParent(mainPanel);

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        // The table starts with an empty model that has no columns. setTable installs a
        // MyTableModel once a store is open, which is why setLanguage checks the column count
        // before it touches the headers.
        jTable1.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {

            }
        ));
        jTable1.setName("jTable1"); // NOI18N
        jScrollPane1.setViewportView(jTable1);

        // delete, export and importButton run deletePfx, exportToPfx and importAction; the
        // constructor disables all three.
        delete.setAction(actionMap.get("deletePfx")); // NOI18N
        delete.setText(resourceMap.getString("delete.text")); // NOI18N
        delete.setName("delete"); // NOI18N

        export.setAction(actionMap.get("exportToPfx")); // NOI18N
        export.setText(resourceMap.getString("export.text")); // NOI18N
        export.setName("export"); // NOI18N

        importButton.setAction(actionMap.get("importAction")); // NOI18N
        importButton.setText(resourceMap.getString("importButton.text")); // NOI18N
        importButton.setName("importButton"); // NOI18N

        warningArea.setBackground(resourceMap.getColor("warningArea.background")); // NOI18N
        warningArea.setText(resourceMap.getString("warning.message")); // NOI18N
        warningArea.setColumns(20);
        warningArea.setEditable(false);
        warningArea.setFont(resourceMap.getFont("warningArea.font")); // NOI18N
        warningArea.setForeground(resourceMap.getColor("warningArea.foreground")); // NOI18N
        warningArea.setRows(5);
        warningArea.setDisabledTextColor(resourceMap.getColor("warningArea.disabledTextColor")); // NOI18N
        warningArea.setName("warningArea"); // NOI18N
        warningArea.setVisible(false);

        loadPanel1.setBackground(resourceMap.getColor("loadPanel1.background")); // NOI18N
        loadPanel1.setName("loadPanel1"); // NOI18N
        // The import panel starts hidden; importAction shows it after a .pfx file has been chosen.
        loadPanel1.setVisible(false);

        passwordLabel2.setText(resourceMap.getString("passwordLabel2.text")); // NOI18N
        passwordLabel2.setName("passwordLabel2"); // NOI18N

        hide2.setText(resourceMap.getString("hide.text")); // NOI18N
        hide2.setName("hide2"); // NOI18N
        hide2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                hide2ActionPerformed(evt);
            }
        });

        fileName1.setText(resourceMap.getString("fileName1.text")); // NOI18N
        fileName1.setName("fileName1"); // NOI18N

        fileField1.setEditable(false);
        fileField1.setText(""); // NOI18N
        fileField1.setName("fileField1"); // NOI18N

        password2.setText(""); // NOI18N
        password2.setDragEnabled(true);
        password2.setName("password2"); // NOI18N
        password2.setNextFocusableComponent(importButton1);
        password2.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                password2FocusGained(evt);
            }
        });
        // Pressing Enter in the import password field runs importPfx.
        password2.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                password2KeyPressed(evt);
            }
        });

        // This button runs importPfx, which reads password2 as the import file's password and
        // password1 as the open store's password.
        importButton1.setAction(actionMap.get("importPfx")); // NOI18N
        importButton1.setText(resourceMap.getString("importButton1.text")); // NOI18N
        importButton1.setName("importButton1"); // NOI18N

        javax.swing.GroupLayout loadPanel1Layout = new javax.swing.GroupLayout(loadPanel1);
        loadPanel1.setLayout(loadPanel1Layout);
        loadPanel1Layout.setHorizontalGroup(
            loadPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(loadPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(loadPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(loadPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                        .addComponent(importButton1, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(hide2, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(loadPanel1Layout.createSequentialGroup()
                        .addGroup(loadPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(fileName1)
                            .addComponent(passwordLabel2, javax.swing.GroupLayout.PREFERRED_SIZE, 49, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addGap(18, 18, 18)
                        .addGroup(loadPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(password2, javax.swing.GroupLayout.DEFAULT_SIZE, 279, Short.MAX_VALUE)
                            .addComponent(fileField1, javax.swing.GroupLayout.DEFAULT_SIZE, 279, Short.MAX_VALUE))))
                .addContainerGap())
        );
        loadPanel1Layout.setVerticalGroup(
            loadPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(loadPanel1Layout.createSequentialGroup()
                .addGap(7, 7, 7)
                .addGroup(loadPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(fileName1)
                    .addComponent(fileField1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(loadPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(passwordLabel2)
                    .addComponent(password2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(11, 11, 11)
                .addComponent(importButton1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(hide2)
                .addGap(75, 75, 75))
        );

        includeChain.setText(resourceMap.getString("includeChain.text")); // NOI18N
        includeChain.setName("includeChain"); // NOI18N
        // Chain export is on by default. saveToFile then copies the key together with its chain;
        // when the box is unchecked, only the certificate is written.
        includeChain.setSelected(true);

        viewCert.setText(resourceMap.getString("viewCert.text")); // NOI18N
        // View and Chain stay disabled until MyTableModel.setValueAt finds a chain count in the
        // checked row.
        viewCert.setEnabled(false);
        viewCert.setName("viewCert"); // NOI18N
        viewCert.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                viewCertActionPerformed(evt);
            }
        });

        chainButton.setText(resourceMap.getString("chainButton.text")); // NOI18N
        chainButton.setEnabled(false);
        chainButton.setName("chainButton"); // NOI18N
        chainButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                chainButtonActionPerformed(evt);
            }
        });

        jLabel1.setFont(new java.awt.Font("Tahoma", 1, 12));
        jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N

        javax.swing.GroupLayout mainPanelLayout = new javax.swing.GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        mainPanelLayout.setHorizontalGroup(
            mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addGroup(mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(mainPanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                            .addGroup(javax.swing.GroupLayout.Alignment.LEADING, mainPanelLayout.createSequentialGroup()
                                .addGroup(mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                                    .addComponent(importButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(export, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(delete))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(warningArea, javax.swing.GroupLayout.DEFAULT_SIZE, 649, Short.MAX_VALUE)
                                    .addGroup(mainPanelLayout.createSequentialGroup()
                                        .addGroup(mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                                            .addComponent(viewCert, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                            .addComponent(includeChain, javax.swing.GroupLayout.Alignment.LEADING))
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(chainButton))))
                            .addComponent(jLabel1, javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(javax.swing.GroupLayout.Alignment.LEADING, mainPanelLayout.createSequentialGroup()
                                .addComponent(createStorage)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(loadStorage))
                            .addGroup(javax.swing.GroupLayout.Alignment.LEADING, mainPanelLayout.createSequentialGroup()
                                .addComponent(createPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 152, Short.MAX_VALUE)
                                .addComponent(loadPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                            .addComponent(jScrollPane1, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 786, Short.MAX_VALUE)))
                    .addGroup(mainPanelLayout.createSequentialGroup()
                        .addGap(177, 177, 177)
                        .addComponent(loadPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        // The two top buttons are linked to the same width.
        mainPanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {createStorage, loadStorage});

        mainPanelLayout.setVerticalGroup(
            mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                    .addComponent(createStorage, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(loadStorage, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(loadPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 114, Short.MAX_VALUE)
                    .addComponent(createPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 114, Short.MAX_VALUE))
                .addGap(18, 18, 18)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 454, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(delete)
                    .addComponent(viewCert)
                    .addComponent(chainButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(export)
                    .addComponent(includeChain))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(importButton)
                    .addComponent(warningArea, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(loadPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, 125, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        createPanel.getAccessibleContext().setAccessibleName(resourceMap.getString("createPanel.AccessibleContext.accessibleName")); // NOI18N

        menuBar.setName("menuBar"); // NOI18N

        fileMenu.setText(resourceMap.getString("fileMenu.text")); // NOI18N
        fileMenu.setName("fileMenu"); // NOI18N

        language.setText(resourceMap.getString("language.text")); // NOI18N
        language.setName("language"); // NOI18N

        // All three language items share setLanguage, which reads whichever item is selected after
        // the click.
        lang_eng.setAction(actionMap.get("setLanguage")); // NOI18N
        lang_eng.setSelected(true);
        lang_eng.setText(resourceMap.getString("lang_eng.text")); // NOI18N
        lang_eng.setName("lang_eng"); // NOI18N
        language.add(lang_eng);

        lang_ru.setAction(actionMap.get("setLanguage")); // NOI18N
        lang_ru.setSelected(true);
        lang_ru.setText(resourceMap.getString("lang_ru.text")); // NOI18N
        lang_ru.setName("lang_ru"); // NOI18N
        language.add(lang_ru);

        lang_uk.setAction(actionMap.get("setLanguage")); // NOI18N
        lang_uk.setSelected(true);
        lang_uk.setText(resourceMap.getString("lang_uk.text")); // NOI18N
        lang_uk.setName("lang_uk"); // NOI18N
        language.add(lang_uk);

        fileMenu.add(language);

        exitMenuItem.setAction(actionMap.get("actionExit")); // NOI18N
        exitMenuItem.setText(resourceMap.getString("exitMenuItem.text")); // NOI18N
        exitMenuItem.setName("exitMenuItem"); // NOI18N
        exitMenuItem.setToolTipText("");
        // Ctrl+Q triggers actionExit through the Exit item.
        exitMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_Q, java.awt.event.InputEvent.CTRL_MASK));
        fileMenu.add(exitMenuItem);

        menuBar.add(fileMenu);

        jMenuKeyGen.setText(resourceMap.getString("genkey.menu"));
        jMenuKeyGen.setName("jMenuKeyGen"); // NOI18N

        // The key menu opens the PKCS#10 dialog, the certificate dialog and certificate
        // installation; each of these refuses to run while no store is open.
        jMenuItemGenerate.setAction(actionMap.get("actionKeyGen")); // NOI18N
        jMenuItemGenerate.setText(resourceMap.getString("genkey.genPkcs10") +"...");
        jMenuItemGenerate.setName("jMenuItemGenerate"); // NOI18N

        jMenuKeyGen.add(jMenuItemGenerate);

        jMenuItem1.setAction(actionMap.get("actionCreateCert")); // NOI18N
        jMenuItem1.setText(resourceMap.getString("genkey.genCert"));
        jMenuItem1.setName("jMenuItem1"); // NOI18N
        jMenuKeyGen.add(jMenuItem1);

        jMenuItemInstall.setAction(actionMap.get("installCert")); // NOI18N
        jMenuItemInstall.setText(resourceMap.getString("genkey.install"));
        jMenuItemInstall.setName("jMenuItemInstall"); // NOI18N
        jMenuKeyGen.add(jMenuItemInstall);

        menuBar.add(jMenuKeyGen);

        helpMenu.setText(resourceMap.getString("helpMenu.text")); // NOI18N
        helpMenu.setName("helpMenu"); // NOI18N

        aboutMenuItem.setAction(actionMap.get("showAboutBox")); // NOI18N
        aboutMenuItem.setName("aboutMenuItem"); // NOI18N
        aboutMenuItem.setText(resourceMap.getString("showAboutBox.Action.text")); // NOI18N
        helpMenu.add(aboutMenuItem);

        menuBar.add(helpMenu);

        statusPanel.setName("statusPanel"); // NOI18N

        statusPanelSeparator.setName("statusPanelSeparator"); // NOI18N

        statusMessageLabel.setName("statusMessageLabel"); // NOI18N

        statusAnimationLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        statusAnimationLabel.setName("statusAnimationLabel"); // NOI18N

        progressBar.setName("progressBar"); // NOI18N

        javax.swing.GroupLayout statusPanelLayout = new javax.swing.GroupLayout(statusPanel);
        statusPanel.setLayout(statusPanelLayout);
        statusPanelLayout.setHorizontalGroup(
            statusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(statusPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(statusMessageLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 786, Short.MAX_VALUE)
                .addComponent(statusAnimationLabel)
                .addContainerGap())
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, statusPanelLayout.createSequentialGroup()
                .addContainerGap(635, Short.MAX_VALUE)
                .addComponent(progressBar, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(25, 25, 25))
            .addComponent(statusPanelSeparator, javax.swing.GroupLayout.DEFAULT_SIZE, 806, Short.MAX_VALUE)
        );
        statusPanelLayout.setVerticalGroup(
            statusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, statusPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(statusPanelSeparator, javax.swing.GroupLayout.PREFERRED_SIZE, 11, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(statusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addGroup(statusPanelLayout.createSequentialGroup()
                        .addGroup(statusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(statusMessageLabel)
                            .addComponent(statusAnimationLabel))
                        .addGap(3, 3, 3))
                    .addComponent(progressBar, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
            )
        );

        // Each language item was set selected above, but ButtonGroup.add clears a selected button
        // when the group already has a selection. Only lang_eng stays on until the constructor
        // picks the saved language.
        buttonGroup1.add(lang_eng);
        buttonGroup1.add(lang_ru);
        buttonGroup1.add(lang_uk);

        // Hands the main panel, menu bar and status bar to the FrameView, which places them in the
        // main frame.
        setComponent(mainPanel);
        setMenuBar(menuBar);
        setStatusBar(statusPanel);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Hide in the load panel only hides the panel; the chosen file and the typed password stay as
     * they are.
     */
    private void hide1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_hide1ActionPerformed
        hidePanel(loadPanel);
    }//GEN-LAST:event_hide1ActionPerformed

    /**
     * Hides the create panel, which serves both the create and the export flows.
     */
    private void hideActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_hideActionPerformed
        hidePanel(createPanel);
    }//GEN-LAST:event_hideActionPerformed

    /**
     * Clears both password fields, so every attempt starts with a fresh pair and no leftover
     * warning text or red background.
     */
    private void passwordFocusGained(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_passwordFocusGained
        cleanField(password);
        cleanField(retypePassword);
    }//GEN-LAST:event_passwordFocusGained

    /**
     * Clears the load password, including any warning text and red background left by isWrong.
     */
    private void password1FocusGained(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_password1FocusGained
        cleanField(password1);
    }//GEN-LAST:event_password1FocusGained

    /**
     * Hides the import panel without clearing the chosen path or the password.
     */
    private void hide2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_hide2ActionPerformed
        hidePanel(loadPanel1);
    }//GEN-LAST:event_hide2ActionPerformed

    /**
     * Clears the import password and its warning state before typing starts.
     */
    private void password2FocusGained(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_password2FocusGained
        cleanField(password2);
    }//GEN-LAST:event_password2FocusGained

    /**
     * Passes the first certificate of the checked row's chain to control.viewCert with position 0.
     * The row is the last entry of index, and the alias is read from column 1. An empty index or
     * an alias with no chain throws, and the exception is only logged.
     */
    private void viewCertActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_viewCertActionPerformed
        try{
            String alias = (String)jTable1.getModel().getValueAt(index.get(index.size()-1), 1);                
            Certificate[] cert = store.getCertificateChain(alias);
            control.viewCert(cert[0].getEncoded(),0);
        }catch(Exception e){
            Logger.getLogger(PKCS12View.class.getName()).log(Level.SEVERE, e.getMessage(), e);
        }
    }//GEN-LAST:event_viewCertActionPerformed

    /**
     * Passes each certificate of the checked row's chain to control.viewCert with its position,
     * starting with the leaf at 0. For example, a chain of 3 gives calls with 0, 1 and 2. A chain
     * of one certificate does nothing here; the View button handles that case.
     */
    private void chainButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_chainButtonActionPerformed
        try{
            String alias = (String)jTable1.getModel().getValueAt(index.get(index.size()-1), 1);                
            Certificate[] cert = store.getCertificateChain(alias);
            if(cert!=null&&cert.length>1) {
                for(int i=0; i<cert.length; i++) {
                    control.viewCert(cert[i].getEncoded(),i);
                }
            }
        }catch(Exception e){
            Logger.getLogger(PKCS12View.class.getName()).log(Level.SEVERE, e.getMessage(), e);
        }
    }//GEN-LAST:event_chainButtonActionPerformed

    /**
     * Enter released on the load button runs loadPfx; other keys are ignored.
     */
    private void keyRealesedLoadStore(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_keyRealesedLoadStore
        if (KeyEvent.VK_ENTER == evt.getKeyCode()) {
            loadPfx();
        }
    }//GEN-LAST:event_keyRealesedLoadStore

    /**
     * Enter pressed in the load password field runs loadPfx; other keys are ignored.
     */
    private void password1KeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_password1KeyPressed
        if (KeyEvent.VK_ENTER == evt.getKeyCode()) {
            loadPfx();
        }
    }//GEN-LAST:event_password1KeyPressed

    /**
     * Clears only the retype field, so the first password survives when focus moves to the second
     * field.
     */
    private void retypePasswordFocusGained(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_retypePasswordFocusGained
        cleanField(retypePassword);
        
    }//GEN-LAST:event_retypePasswordFocusGained

    /**
     * Enter here submits the create panel through saveToFile, which decides from action whether to
     * create a store or export an entry.
     */
    private void retypePasswordKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_retypePasswordKeyPressed
        if(KeyEvent.VK_ENTER == evt.getKeyCode()){
            saveToFile();
        }
    }//GEN-LAST:event_retypePasswordKeyPressed

    /**
     * Enter in the import password field runs importPfx directly.
     */
    private void password2KeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_password2KeyPressed
        if(KeyEvent.VK_ENTER == evt.getKeyCode()){
            importPfx();
        }
    }//GEN-LAST:event_password2KeyPressed

    /**
     * Empties a field and resets its background to white, undoing the red background and warning
     * text that isWrong sets.
     */
    public void cleanField(JTextField field) {
        field.setText("");
        field.setBackground(Color.WHITE);
    }

    /**
     * Switches the interface language at run time. It takes the locale from the selected item,
     * makes it the default and records it in the properties, which are written on exit. It then
     * re-runs init to reload the resource map and bundle, and re-applies each caption listed below
     * from the new map. Dialogs that were already created are not updated here.
     */
    @Action
    public void setLanguage() {
        if (lang_eng.isSelected())
            locale = new Locale("en");
        else if (lang_uk.isSelected())
            locale = new Locale("uk");
        else
            locale = new Locale("ru");

        // The default locale must change before init, because ResourceBundle.getBundle without a
        // locale argument looks up the bundle for the default locale.
        Locale.setDefault(locale);
        properties.setProperty("Application.locale", locale.getLanguage());
        
        init();

        fileMenu.setText(resourceMap.getString("fileMenu.text"));
        language.setText(resourceMap.getString("language.text"));
        helpMenu.setText(resourceMap.getString("helpMenu.text"));
        createStorage.setText(resourceMap.getString("createStorage.text"));
        loadStorage.setText(resourceMap.getString("loadStorage.text"));
        hide.setText(resourceMap.getString("hide.text"));
        saveTo.setText(resourceMap.getString("saveTo.text"));
        saveTo1.setText(resourceMap.getString("loadStorage.text"));
        passwordLabel.setText(resourceMap.getString("passwordLabel.text"));
        retype.setText(resourceMap.getString("retype.text"));
        fileName.setText(resourceMap.getString("fileName.text"));
        passwordLabel1.setText(resourceMap.getString("passwordLabel1.text"));
        jMenuKeyGen.setText(resourceMap.getString("genkey.menu"));
        hide1.setText(resourceMap.getString("hide.text"));
        delete.setText(resourceMap.getString("delete.text"));
        export.setText(resourceMap.getString("export.text"));
        importButton.setText(resourceMap.getString("importButton.text"));
        includeChain.setText(resourceMap.getString("includeChain.text"));
        viewCert.setText(resourceMap.getString("viewCert.text"));
        fileName1.setText(resourceMap.getString("fileName1.text"));
        passwordLabel2.setText(resourceMap.getString("passwordLabel2.text"));
        importButton1.setText(resourceMap.getString("importButton1.text"));
        hide2.setText(resourceMap.getString("hide.text"));
        passwordLabel1.setText(resourceMap.getString("passwordLabel1.text"));
        // Columns exist only after setTable has installed MyTableModel, because the starting model
        // has none. The repaint shows the new header texts.
        if(jTable1.getColumnCount()!=0) {
            jTable1.getColumnModel().getColumn(0).setHeaderValue("");
            jTable1.getColumnModel().getColumn(0).setMaxWidth(40);
            jTable1.getColumnModel().getColumn(1).setHeaderValue(resourceMap.getString("alias"));
            jTable1.getColumnModel().getColumn(2).setHeaderValue(resourceMap.getString("certCN"));
            jTable1.getColumnModel().getColumn(3).setHeaderValue(resourceMap.getString("chain"));
            jTable1.getColumnModel().getColumn(4).setHeaderValue(resourceMap.getString("key_alg"));
            jTable1.repaint();
        }
        jLabel1.setText(resourceMap.getString("jLabel1.text"));
        aboutMenuItem.setText(resourceMap.getString("showAboutBox.Action.text"));
        aboutMenuItem.setToolTipText(resourceMap.getString("showAboutBox.Action.shortDescription"));
        jMenuItemGenerate.setText(resourceMap.getString("genkey.genPkcs10"));
        jMenuItem1.setText(resourceMap.getString("genkey.genCert"));
        jMenuItemInstall.setText(resourceMap.getString("genkey.install"));
        chainButton.setText(resourceMap.getString("chainButton.text"));
        getFrame().repaint();
    }

    /**
     * Returns the text after the last dot. When there is no dot, lastIndexOf gives -1, so the
     * whole name is returned. Example: store.p12 gives p12, and README gives README.
     */
    private String extension(String file) {
        return file.substring(file.lastIndexOf(".")+1);
    }

    /**
     * Shows a modal chooser in a new frame for the given purpose and leaves the outcome in
     * fileTmp. That is the chosen file, with .p12 or .pfx added for create and export, or null
     * when the user cancels or refuses an overwrite. type is stored in action before
     * getFileChooser runs, because that method reads action to pick the filter. Every path
     * disposes of the frame.
     */
    private void choiseSignFile(String type){
        this.action = type;
        Map<Frame,JFileChooser>map = getFileChooser(true);
        // The map holds exactly one frame, so its first key is that frame.
        Frame frame = (Frame)map.keySet().toArray()[0];
        JFileChooser jFileChooser = map.get(frame);

        // showDialog blocks until the user approves or cancels; the resource text FileChooser is
        // the caption of the approve button.
        int returnVal = jFileChooser.showDialog(frame,resourceMap.getString("FileChooser"));
        frame.add(jFileChooser);
        frame.setVisible(true);

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            fileTmp = jFileChooser.getSelectedFile();
            // The name gets the extension saveToFile adds, so the check below looks at the file
            // that will be written.
            if (action.equals("create") && !fileTmp.getName().toLowerCase().endsWith(".p12")) fileTmp = new File(fileTmp.getPath() + ".p12");
            // Export adds .pfx only when the name contains no dot. For example, out becomes
            // out.pfx, while out.p12 is left as it is.
            if (action.equals("export") && fileTmp.getName().indexOf(".") == -1) fileTmp = new File(fileTmp.getPath() + ".pfx");
            // Only create and export write files, so only they ask before overwriting. Declining
            // clears fileTmp and leaves temporalDirectory unchanged.
            if(fileTmp.exists()&&(action.equals("create")||action.equals("export"))){
                if (JOptionPane.showConfirmDialog(null,
                        resourceMap.getString("genkey.file.isExist"), fileTmp.getAbsolutePath(), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                    fileTmp = null;
                    jFileChooser.cancelSelection();
                    frame.dispose();
                    return;
                } 
            }
            // The folder is remembered for the next dialog and is written to the properties on
            // exit.
            temporalDirectory = jFileChooser.getCurrentDirectory();
            frame.dispose();
        } else {
            fileTmp = null;
            jFileChooser.cancelSelection();
            frame.dispose();
        }
    }

    /**
     * Builds a new frame and a chooser opened at temporalDirectory. When filter is true, a filter
     * is chosen from action: p12 for create and load, pfx for import and export, and the
     * certificate set for install. The pair is returned as a one-entry map, so the caller gets
     * both objects.
     */
    private Map<Frame,JFileChooser> getFileChooser(boolean filter){
        
        JFrame f  = new JFrame();
        f.setBounds(500, 400, 1000, 500);
        JFileChooser jFileChooser1 = new JFileChooser(directory);
        jFileChooser1.setName("jFileChooser1");
        jFileChooser1.setVisible(true);
        // temporalDirectory overrides the starting folder that was passed to the constructor.
        jFileChooser1.setCurrentDirectory(temporalDirectory);
        if(filter){
            String sef = "*";
            if(action.equals("create")||action.equals("load"))
                sef = "p12";
            else if(action.equals("import")||action.equals("export"))
                sef = "pfx";
            else if(action.equals("install"))
                sef = "cer";
            jFileChooser1.setFileFilter(new SaveFileFilter(sef));
        }
        Map<Frame,JFileChooser>map = new HashMap<Frame, JFileChooser>();
        map.put(f,jFileChooser1);
        return map;
    }

    /**
     * Writes the given properties to system.properties after setting Application.locale to the
     * locale's toString and temporal.directory to the last folder, or to an empty string when no
     * folder is known. For example, locale uk and folder /data/keys give Application.locale=uk and
     * temporal.directory=/data/keys. A write failure is only logged.
     */
    private void setProperties(Properties p){
        try {
            FileOutputStream fos = new FileOutputStream(propertiesFile);
            p.setProperty("Application.locale", locale.toString());
            if(temporalDirectory!=null)
                p.setProperty("temporal.directory",temporalDirectory.getAbsolutePath());
            else
                p.setProperty("temporal.directory","");
   
            // Properties.store writes the comment line and a timestamp line before the entries.
            p.store(fos, "---No Comment---");
            fos.close();

        } catch (IOException ex) {
            Logger.getLogger(PKCS12View.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    /**
     * Reads system.properties into a new Properties object. A missing or unreadable file is logged
     * and an empty object is returned, and the constructor then writes a fresh file.
     */
    private Properties getProperties(){
        Properties properties = new Properties();
        try {
            FileInputStream fis = new FileInputStream(propertiesFile);
            properties.load(fis);
            fis.close();
        } catch (IOException ex) {
            Logger.getLogger(PKCS12View.class.getName()).log(Level.SEVERE, null, ex);
        }
        return properties;
    }

    /**
     * Installs new rows through setTable and enables delete and export when there is at least one
     * row. With zero rows, both buttons keep their current state.
     */
    void refreshTable(Object[][] o) {
        if (jTable1 != null) {
            setTable(jTable1, o);
            if (o.length > 0) {
                delete.setEnabled(true);
                export.setEnabled(true);
            }
            jTable1.repaint();
        }
    }


    /**
     * Opens the PKCS#12 file with the provider named AMB and the given password, replacing the
     * shared store, and turns each key entry into a table row. Each row holds the checkbox, the
     * alias, the subject CN, the chain text, and the key algorithm with the certificate type.
     * Returns true once the rows are installed. Any failure, such as a wrong password or a
     * certificate that is not X.509, shows one error dialog with the file and message and returns
     * false.
     */
    private boolean loadPFX(File file, String pass){
        boolean loaded = false;
        try {
            store = KeyStore.getInstance("PKCS12", "AMB");
            InputStream is = new FileInputStream(file);
            try {
                // The stream is closed even when load throws, for example on a wrong password.
                store.load(is, pass.toCharArray());
            } finally {
                is.close();
            }
            
            Enumeration enumeration = store.aliases();
            Object o[][] = null;

            // Aliases are counted first because the row array needs its length up front. An alias
            // holding only a certificate has no key to show and is passed over.
            int i = 0;
            List<String> ali = new ArrayList<String>();
            String alias;
            while (enumeration.hasMoreElements()) {
                alias = (String) enumeration.nextElement();
                if (!store.isKeyEntry(alias)) continue;
                ali.add(alias);
                i++;
            }
            // Each row has five columns, matching MyTableModel's headers.
            o = new Object[i][5];
            for(i=0; i<o.length; i++) {
                alias = ali.get(i);
                X509Certificate cert = (X509Certificate) store.getCertificate(alias);
                // Column 0 starts unchecked; MyTableModel.setValueAt reacts when the user ticks
                // it.
                o[i][0] = false;
                o[i][1] = alias;
                o[i][2] = getPrincipalField(cert.getSubjectDN(), "CN");
                // The key is read with the store password, so every entry's key must share it.
                o[i][4] = store.getKey(alias, pass.toCharArray()).getAlgorithm()+", ";
                // PKIUtils.getCertType returns a code. Codes 0, 1 and 2 append the matching
                // cert.type label, and any other code leaves the text ending in a comma and a
                // space. For example, an RSA key with code 1 gives RSA, followed by the
                // cert.type.1 text.
                int type = PKIUtils.getCertType(cert);
                if (type == 0) {
                    o[i][4] = o[i][4] + api_resource.getString("cert.type.0");
                } else if (type == 1) {
                    o[i][4] = o[i][4] + api_resource.getString("cert.type.1");
                } else if (type == 2) {
                    o[i][4] = o[i][4] + api_resource.getString("cert.type.2");
                }
                // A lone certificate whose notAfter equals its notBefore gets a single space in
                // the chain column, which keeps View and Chain disabled when its row is ticked.
                // Any other chain shows its length and the localized word; for example, a chain of
                // 2 gives "2 " followed by the certificates text.
                if (store.getCertificateChain(alias).length == 1 && cert.getNotAfter().equals(cert.getNotBefore())) {
                    o[i][3] = " ";
                    cert = null;
                } else{
                    o[i][3] = store.getCertificateChain(alias).length+" "+resourceMap.getString("application.certificates");
                }
            }
            // The rows replace the table model only after every entry has been read, so a failure
            // part-way leaves the previous table in place.
            setTable(jTable1,o);
            loaded = true;
        } catch (Exception e) {
            showMessageError(resourceMap.getString("error.file") + ": " + file + "\n" +
                    resourceMap.getString("error.file.p12") + " -\n" +
                    e.getMessage());

        }
        return loaded;
    }

    /**
     * Installs a new MyTableModel over the given rows and sets the localized headers again,
     * because JTable rebuilds its columns from a new model. Column 0 is capped at 40 pixels for
     * the checkbox.
     */
    public void setTable(JTable jTable,Object [][] o){
        jTable.setModel(new MyTableModel(o));
        jTable.getColumnModel().getColumn(0).setHeaderValue("");
        jTable.getColumnModel().getColumn(0).setMaxWidth(40);
        jTable.getColumnModel().getColumn(1).setHeaderValue(resourceMap.getString("alias"));
        jTable.getColumnModel().getColumn(2).setHeaderValue(resourceMap.getString("certCN")); //Владелец сертификата
        jTable.getColumnModel().getColumn(3).setHeaderValue(resourceMap.getString("chain"));
        jTable.getColumnModel().getColumn(4).setHeaderValue(resourceMap.getString("key_alg"));
        jTable.setRowSelectionAllowed(true);
    }

    /**
     * Chooser filter built from one extension. The comparison ignores case, because the file's
     * extension is lowercased first. The cer filter also accepts der, crt, p7b and pem, so that
     * common certificate files pass as well.
     */
    class SaveFileFilter extends FileFilter {

        private String ext;
        public SaveFileFilter(String ext) {
            this.ext = ext;
        }

        //Accept all directories and files with the filter's extension.
        public boolean accept(File f) {
            if (f.isDirectory()) {
                return true;
            }

            String extension = null;
            String s = f.getName();
            int i = s.lastIndexOf('.');

            // A dot at position 0 or at the end of the name yields no extension, so .p12 and name.
            // are rejected. Example: for Keys.PFX, i is 4 and the extension is pfx.
            if (i > 0 && i < s.length() - 1) {
                extension = s.substring(i + 1).toLowerCase();
            }

            if (extension != null) {
                if(ext.equals("cer")){ //x509
                    if (extension.equals("cer") || extension.equals("der") || extension.equals("crt") || extension.equals("p7b")
                        || extension.equals("pem")) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    // Filters other than cer require the lowercased extension to equal ext
                    // exactly.
                    return extension != null && extension.equals(ext);
                 }
            }

            return false;
        }

        //The description of this filter
        public String getDescription() {
            // For the cer filter the description reads *.cer,*.p7b,*.crt,*.pem.
            String s = "*." + ext;
            if(ext.equals("cer")) //x509
                s+=",*.p7b,*.crt,*.pem";
            return s;
        }
    }

    /**
     * Parses the principal's name as an LDAP distinguished name and returns the value of the first
     * RDN whose type equals field. It returns an empty string when no RDN matches or the name does
     * not parse. LdapName numbers RDNs from the rightmost one, so the search starts at the end of
     * the printed name, and the type comparison is case-sensitive. Example: CN=Test, O=Example
     * with field CN gives Test.
     */
    public static String getPrincipalField(java.security.Principal pr,String field){

        String certCN= "";        
        String str;
        str = pr.getName();
        LdapName ln;
        try {
            ln = new LdapName(str);
            Rdn rdn;
            for(Iterator it = ln.getRdns().iterator(); it.hasNext(); ) {
                rdn = (Rdn)it.next();
                if(rdn.getType().equals(field)) {
                    certCN = rdn.getValue().toString();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return certCN;
    }

    /**
     * Table model over a row array with five fixed columns; the headers are taken from the
     * resource map when the model is built. Only the checkbox column is editable. Ticking a box
     * makes the table a single choice: every other box is cleared, index is reset to that row, and
     * the view, chain, delete and export buttons follow.
     */
    class MyTableModel extends AbstractTableModel {
        private String[] columnNames = {"", 
                                        resourceMap.getString("alias"),
                                        resourceMap.getString("certCN"),
                                        resourceMap.getString("chain"),
                                        resourceMap.getString("key_alg")};
        /**
         * Rows as built by loadPFX, importPfx, installCert or deletePfx; deletePfx reads this
         * array directly to drop rows.
         */
        private Object[][] data;

        public MyTableModel(Object[][] data) {
            this.data = data;
        }

        /**
         * The class of the value in row 0 decides the renderer, so the Boolean values in column 0
         * draw as checkboxes.
         */
        public Class getColumnClass(int columnIndex) {
            return (getValueAt(0, columnIndex).getClass());
        }

        public int getColumnCount() {
            return columnNames.length;
        }

        public int getRowCount() {
            return data.length;
        }

        public Object getValueAt(int row, int col) {
            return data[row][col];
        }

        /**
         * Only the checkbox column accepts edits; the text columns are read-only.
         */
        @Override
        public boolean isCellEditable(int row, int col) {
            if (col == 0) {
                return true;
            }
            return false;
        }

        /**
         * Applies a checkbox change. Every box is cleared first, so at most one row is ever
         * checked, and then the new value is stored. A tick puts the row alone into index and
         * reads a chain count from the first two characters of column 3. A count above 0 enables
         * View, and a count above 1 enables Chain. For example, "3 certificates" gives "3 ", which
         * trims to 3 and enables both buttons.
         */
        @Override
        public void setValueAt(Object value, int row, int col) {
            viewCert.setEnabled(false);
            chainButton.setEnabled(false);
            // Delete and export are enabled on every change, including an untick.
            delete.setEnabled(true);
            export.setEnabled(true);
            for(int i=0, l= data.length; i<l; i++){
                data[i][0] = false;
                // Each cleared box is reported so that its cell repaints.
                fireTableCellUpdated(i, 0);
            }
            data[row][col] = value;
            index.clear();
            if(value.equals(true)){
                index.add(row);
                String alias = (String)getValueAt(row,3);
                int l = 0;
                if(!alias.isEmpty()) {
                    // A failed parse is ignored and leaves l at 0. This includes the single-space
                    // text, which is shorter than two characters and makes substring throw.
                    try{l = Integer.valueOf(alias.substring(0,2).trim());}catch(Exception e){}
                    if(l>0) {
                        viewCert.setEnabled(true);
                    }
                    if(l>1) {
                        chainButton.setEnabled(true);
                    }
                }
            } else {
                index.remove(Integer.valueOf(row));
                // Unticking leaves nothing checked, so View and Chain are turned off.
                if(index.isEmpty()){
                    viewCert.setEnabled(false);
                    chainButton.setEnabled(false);
                }
                index.clear();
            }
            fireTableCellUpdated(row, col);
        }
    }

    /**
     * Starts opening an existing store. It hides the create panel, clears the path, password,
     * table, row buttons and index, and then shows the chooser with the p12 filter. When a file is
     * chosen, the load panel appears with its path; only loadPfx opens the store itself.
     */
    @Action
    public void choiseFile() {
        createPanel.setVisible(false);
        fileField.setText("");
        password1.setText("");
        setTable(jTable1,new Object[0][0]);
        delete.setEnabled(false);
        export.setEnabled(false);
        importButton.setEnabled(false);
        index.clear();
        choiseSignFile("load");
        if(fileTmp!=null){
            loadPanel.setVisible(true);
            fileField.setText(fileTmp.getAbsolutePath());
        }
    }

    /**
     * Returns true for an empty field and marks it by turning it red and replacing its text with
     * the Warning resource; the focus handlers clear both again. A field that is not empty is left
     * as it is.
     */
    public boolean isWrong(JTextField pass){
        if(pass.getText().equals("")){
            pass.setBackground(Color.red);
            pass.setText(resourceMap.getString("Warning"));
            return true;
        }
        return false;
    }

    /**
     * Runs the Save button of the shared create panel, whose meaning depends on action. For
     * create, it checks the two passwords, asks for a file, writes a new empty store there and
     * makes that the open store. For any other action, which exportToPfx sets to export, it copies
     * the checked row's entry into a new .pfx file protected by the password typed in the panel.
     * Errors are logged, and in the export branch they are also shown.
     */
    @Action
    public void saveToFile() {
        try{
            if (action.equals("create")) {
                // An empty password is marked by isWrong and stops the method here; a retype that
                // does not match returns without a message.
                if (!isWrong(password)) {
                    if (!password.getText().equals(retypePassword.getText())) {
                        return;
                    }
                } else {
                    return;
                }
                choiseSignFile("create");
                if (fileTmp != null) {
                    store = KeyStore.getInstance("PKCS12", "AMB");
                    // Loading with null arguments creates an empty store that is ready to be
                    // filled.
                    store.load(null, null);
                    // The store is written under the name later saves use, with ".p12" appended
                    // when missing.
                    filestore = fileTmp.getAbsolutePath();
                    if(!filestore.toLowerCase().endsWith(".p12")) {
                        filestore+=".p12";
                    }
                    FileOutputStream fos = new FileOutputStream(filestore);
                    // The empty store is written under the typed password, which then becomes the
                    // store password for later key reads and writes.
                    store.store(fos, password.getText().toCharArray());
                    fos.close();
                    createPanel.setVisible(false);
                    // Importing into the new store becomes possible, and the table is emptied to
                    // match the store.
                    importButton.setEnabled(true);
                    setTable(jTable1,new Object[0][0]);
                    // password1 is given the same password because importPfx and deletePfx read
                    // the store password from that field.
                    password1.setText(password.getText());
                    passStore = password.getText();
                }
            } else { // экспорт в pfx
                // Export needs a checked row; the same check repeats inside the inner block.
                if (index.isEmpty()) {
                    return;
                }
                createPanel.setVisible(false);
                try {
                    final KeyStore pfx = KeyStore.getInstance("PKCS12", "AMB");
                    try {
                        // pass unlocks the key in the open store, and password_key, read from the
                        // create panel, protects both the exported file and its key.
                        final char[] pass = passStore.toCharArray();
                        final char[] password_key = password.getPassword();
                        // An empty store password ends the export without a message.
                        if(pass.length==0){
                            return;
                        }

                        if (index.isEmpty()) {
                            return;
                        }
                        // index holds at most one row, so its first element is the checked row.
                        String alias = (String) jTable1.getModel().getValueAt(index.get(0), 1);
                        Key key = store.getKey(alias, pass);
                        // A null key means the alias holds no private key, which is reported as an
                        // export error.
                        if (key != null) {
                            X509Certificate cert = (X509Certificate)store.getCertificateChain(alias)[0];
                            // action is export here, so the chooser uses the pfx filter, adds .pfx
                            // to a name without a dot, and asks before overwriting an existing
                            // file.
                            choiseSignFile(action);
                            createPanel.setVisible(false);
                            if (fileTmp == null) {
                                return;
                            }
                            String fileexpor = fileTmp.getAbsolutePath();
                            if(fileexpor.indexOf(".")==-1) {
                                fileexpor+=".pfx";
                                fileTmp.deleteOnExit();
                                fileTmp = new File(fileexpor);
                            }
                            final FileOutputStream fos = new FileOutputStream(fileTmp);
                            // pfx starts empty, and only the checked entry is added to it.
                            pfx.load(null, null);
                            final KeyStore.ProtectionParameter store_pass = new KeyStore.PasswordProtection(pass);
                            final KeyStore.ProtectionParameter key_password = new KeyStore.PasswordProtection(password_key);
                            // With chain export on, the whole entry is read with the store
                            // password and stored again under the new password, which carries over
                            // the key and its chain. Otherwise only the alias's certificate is
                            // written, without its key.
                            if(includeChain.isSelected()){
                                pfx.setEntry(alias, store.getEntry(alias, store_pass), key_password);
                            } else {
                                pfx.setCertificateEntry(alias, store.getCertificate(alias));
                            }
                            try {
                                // The stream is closed even when writing fails; the failure then
                                // reaches the inner handler, which shows it.
                                pfx.store(fos, password_key);
                            } finally {
                                fos.close();
                            }
                        } else {
                            showMessageError(resourceMap.getString("error.export.keyNot"));
                        }
                    } catch (Exception ex) {
                        Logger.getLogger(PKCS12View.class.getName()).log(Level.SEVERE, null, ex);
                        showMessageError(resourceMap.getString("error")+":\n"+ex.toString());
                    }
                } catch (Exception ex) {
                    Logger.getLogger(PKCS12View.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }catch(Exception e){
            Logger.getLogger(PKCS12View.class.getName()).log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Shows the create panel with empty password fields, hides the load panel and sets action to
     * create, so Save in that panel builds a new store.
     */
    @Action
    public void newStorage() {
        createPanel.setVisible(true);
        loadPanel.setVisible(false);
        password.setSelectionStart(0);
        password.setText("");
        retypePassword.setText("");
        mainPanel.repaint();
        this.action = "create";
    }

    /**
     * Hides a panel and repaints it; the hide handlers use it for the create, load and import
     * panels.
     */
    public void hidePanel(JPanel panel) {
        panel.setVisible(false);
        panel.repaint();
    }

    /**
     * Opens the chosen store. It needs a file from choiseFile and a password that is not empty. It
     * records the path and password as the open store, loads the rows through loadPFX and hides
     * the panel. It then enables import, plus delete and export when rows exist.
     */
    @Action
    public void loadPfx() {
        if (fileTmp != null && !isWrong(password1)) {
            filestore = fileTmp.getAbsolutePath();
            File f = new File(filestore);
            passStore = password1.getText();
            loadPFX(f, passStore);
            loadPanel.setVisible(false);
            importButton.setEnabled(true);
            if(jTable1.getModel().getRowCount()>0){
                delete.setEnabled(true);
                export.setEnabled(true);
            }
        }
    }

    /**
     * Starts an import into the open store. It clears the checked row and the view buttons and
     * asks for a .pfx file. When one is chosen, it shows the import panel with the path, which is
     * kept in fileimport.
     */
    @Action
    public void importAction() {
        index.clear();
        viewCert.setEnabled(false);
        chainButton.setEnabled(false);
        fileField1.setText("");
        fileTmp = null;
        choiseSignFile("import");
        if(fileTmp!=null){
            loadPanel1.setVisible(true);
            fileimport = fileTmp.getAbsolutePath();
            fileField1.setText(fileimport);
        }
    }

    /**
     * Copies each key entry of the chosen .pfx file into the open store, then writes the store to
     * filestore and rebuilds the table. While the table has rows, an alias already listed is
     * reported in its own error dialog and skipped, and an alias the store already holds is
     * skipped silently. Keys are read with the import password from password2 and stored under the
     * store password from password1. An empty import password shows the store info message
     * instead.
     */
    @Action
    public void importPfx() {
        if(!isWrong(password2)){
            try{
                String pass = password1.getText();
                Enumeration enumeration = store.aliases();
                List<String> aliases = new ArrayList<String>();
                // Aliases currently in the table, used to detect name clashes; each imported alias
                // is added to the list afterwards.
                int k = jTable1.getRowCount();
                for (int i=0; i<k; i++) {
                    aliases.add((String) jTable1.getModel().getValueAt(i, 1));
                }

                String passImport = password2.getText();
                KeyStore pfx = KeyStore.getInstance("PKCS12", "AMB");
                InputStream is = new FileInputStream(fileimport);
                try {
                    // The stream is closed even when the import password is wrong.
                    pfx.load(is, passImport.toCharArray());
                } finally {
                    is.close();
                }
                String alias;
                Enumeration enumerationPFX = pfx.aliases();
                while (enumerationPFX.hasMoreElements()) {
                    alias = (String) enumerationPFX.nextElement();
                    boolean isAlias = false;
                    if(!aliases.isEmpty()){
                        // A clash with a listed alias is reported, and the existing entry is not
                        // replaced.
                        if (aliases.indexOf(alias) != -1) {
                            showMessageError(resourceMap.getString("store.isAlias")+"\n"+alias);
                            isAlias  = true;
                        } else {
                            if(store.isCertificateEntry(alias)) {
                                isAlias  = true;
                            }
                            if(store.isKeyEntry(alias)) {
                                isAlias  = true;
                            }
                        }
                    }
                    // An alias holding only a certificate is not imported.
                    if(!isAlias && pfx.isKeyEntry(alias)){
                        // The chain is copied unchanged; only the password that protects the key
                        // changes.
                        store.setKeyEntry(alias, pfx.getKey(alias, passImport.toCharArray()), pass.toCharArray(), pfx.getCertificateChain(alias));
                        aliases.add(alias);
                    }
                }

                // The store is written before the table is rebuilt, so the file holds every
                // imported entry.
                FileOutputStream fos = new FileOutputStream(filestore);
                store.store(fos, pass.toCharArray());
                fos.close();

                enumeration = store.aliases();
                // Rows are sized from the alias list, which holds the former rows plus each
                // imported alias.
                Object o[][] = new Object[aliases.size()][5];
                int i =0;
                while (enumeration.hasMoreElements()) {
                    alias = (String) enumeration.nextElement();
                    if (!store.isKeyEntry(alias)) continue;
                    // Each key entry becomes a row formatted as in loadPFX, and its key is read
                    // back with the store password to fill the algorithm column.
                    o[i][0] = false;
                    o[i][1] = alias;
                    X509Certificate cert = (X509Certificate) store.getCertificate(alias);

                    o[i][2] = getPrincipalField(cert.getSubjectDN(), "CN");
                    o[i][4] = store.getKey(alias, pass.toCharArray()).getAlgorithm()+", ";
                    int type = PKIUtils.getCertType(cert);
                    if (type == 0) {
                        o[i][4] = o[i][4] + api_resource.getString("cert.type.0");
                    } else if (type == 1) {
                        o[i][4] = o[i][4] + api_resource.getString("cert.type.1");
                    } else if (type == 2) {
                        o[i][4] = o[i][4] + api_resource.getString("cert.type.2");
                    }

                    if (store.getCertificateChain(alias).length == 1 && cert.getNotAfter().equals(cert.getNotBefore())) {
                        o[i][3] = " ";
                        cert = null;
                    } else{
                        o[i][3] = store.getCertificateChain(alias).length+" "+resourceMap.getString("application.certificates");
                    }
                    i++;
                }
                setTable(jTable1,o);
                jTable1.repaint();
                if(!aliases.isEmpty()) {
                    delete.setEnabled(true);
                    export.setEnabled(true);
                }
                // The import panel closes only after a successful import; on failure it stays open
                // with an error dialog.
                loadPanel1.setVisible(false);
             } catch (Exception ex) {
                showMessageError(resourceMap.getString("error")+":\n"+ex.toString());
            }
        } else {
            showMessageInfo(resourceMap.getString("genkey.err.storeErr"));
        }
    }

    /**
     * Reuses the create panel as a password prompt for export when a row is checked. It sets
     * action to export, shows the panel with an empty password and hides the load panel; Save then
     * runs the export branch of saveToFile. When no row is checked, nothing happens.
     */
    @Action
    public void exportToPfx() {
        if (!index.isEmpty()) {
            action = "export";
            createPanel.setVisible(true);
            loadPanel.setVisible(false);
            password.setSelectionStart(0);
            password.setText("");
            mainPanel.repaint();
        }
    }

    /**
     * Removes the checked row's entry from the open store and drops that row from the table data.
     * It then writes the store to filestore with the password from password1 and resets the
     * checked state and the row buttons. When no row is checked, an error dialog asks for a
     * selection.
     */
    @Action
    public void deletePfx() {
        if (!index.isEmpty()) {
            OutputStream stream = null;
            try {
                stream  = new FileOutputStream(filestore);
                final char[] pass = password1.getText().toCharArray();
                // The model's own row array is read so that rows can be filtered by their
                // position.
                Object[][] data = ((MyTableModel)jTable1.getModel()).data;
                
                for (Iterator<Integer> it = index.iterator(); it.hasNext();) {
                    int row = it.next();
                    String alias = (String) jTable1.getModel().getValueAt(row, 1);
                    store.deleteEntry(alias);
                }
                if(data.length==0) {
                    return;
                }
                // The rows kept are those whose position is not in index; for example, four rows
                // with row 2 checked leave rows 0, 1 and 3.
                Object[][] dat = new Object[data.length-index.size()][5];
                int n = 0;
                if(dat.length!=0){
                  for(int i=0; i<data.length; i++){
                      if(!index.contains(i)) {
                          dat[n++] = data[i];
                      }
                  }
                }

                setTable(jTable1,dat);
                jTable1.repaint();

                // The store is written with the password from password1, which loadPfx and
                // saveToFile fill with the store password.
                store.store(stream, pass);
                index.clear();
                viewCert.setEnabled(false);
                chainButton.setEnabled(false);
                delete.setEnabled(false);
                export.setEnabled(false);
                stream.close();
            } catch (Exception ex) {
               showMessageError(resourceMap.getString("error")+":\n"+ex.toString());
            }
        } else {
            showMessageError(resourceMap.getString("error.recordNotSelected"));
        }
    }

    /**
     * Static, so it works without an instance. A null parent makes JOptionPane use its default
     * frame, and the error resource gives the title.
     */
    public static void showMessageError(String s) {
        JOptionPane.showMessageDialog(null, s, resourceMap.getString("error"), JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Like showMessageError, but with the info title and the information icon.
     */
    public static void showMessageInfo(String s) {
        JOptionPane.showMessageDialog(null, s, resourceMap.getString("info"), JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Opens the PKCS#10 dialog once a store is open and its password is known. The dialog is
     * created on first use with this view and reused afterwards, and index is cleared first.
     */
    @Action
    public void actionKeyGen() {
        index.clear();
        if(store==null||passStore==null) {
            showMessageInfo(resourceMap.getString("genkey.err.storeErr"));
            return;
        }
        if(p10Dialog == null)
            p10Dialog = new CreateP10Frame(this);
        p10Dialog.setVisible(true);
    }


    /**
     * Attaches a certificate or chain read from a file to the store entry whose key matches it.
     * The file's bytes are tried first as a single certificate through PKIUtils.loadCertFromBytes.
     * If that yields nothing, the standard X.509 factory, which may return several certificates,
     * is tried. The first certificate's public key is compared with each key entry's leaf
     * certificate, the matching entry gets the same key with the new chain, and the store is
     * written.
     */
    @Action
    public void installCert() {
        if(store==null){
            showMessageInfo(resourceMap.getString("genkey.err.storeErr"));
            return;
        }
        fileTmp = null;
        choiseSignFile("install");
        X509Certificate cert = null;
        Certificate[] chain = null;
        String err = "";
        if(fileTmp==null) {
            return;
        }
        byte[] data = null;
        try{
            FileInputStream stream = new FileInputStream(fileTmp);
            ByteArrayOutputStream ous = new ByteArrayOutputStream();
            // The file is read whole, in 4096-byte blocks.
            byte[] buf = new byte[4096];
            int rd;
            try {
                while ((rd = stream.read(buf)) != -1) {
                    ous.write(buf, 0, rd);
                }
            } finally {
                stream.close();
            }
            ous.close();
            data = ous.toByteArray();
        } catch(Exception ex){
            showMessageError(resourceMap.getString("error.install.readFile")+"\n"+fileTmp.getAbsolutePath()+"\n"+ex.getMessage());
            return;
        }
        try{
            // A failure leaves cert null and keeps its text in err for the report below.
            cert = PKIUtils.loadCertFromBytes(data); // попытка загрузить сертификат
        } catch(Exception ex){
            err = ex.toString();
        }
        if(cert==null){
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                Collection<X509Certificate> coll;
                List<Certificate> certs = new LinkedList<Certificate>();
                FileInputStream ins = new FileInputStream(fileTmp);
                try {
                    // generateCertificates returns every certificate it finds in the file; they
                    // are kept in file order as the new chain.
                    coll = (Collection<X509Certificate>) cf.generateCertificates(ins);
                    for(X509Certificate item : coll) {
                        certs.add(item);
                    }
                } finally {
                    ins.close();
                }
                if(!certs.isEmpty()) {
                    chain = certs.toArray(new X509Certificate[certs.size()]);
                }
            } catch (Exception e) {
                err = e.toString();
            }
        }
        // Neither attempt produced a certificate, so the reading error is shown.
        if(cert == null && chain==null){
            showMessageError(resourceMap.getString("error.install.readFile")+"\n"+fileTmp.getAbsolutePath()+"\n"+err);
        }
        // A single certificate becomes a chain of one.
        if(chain==null) {
            chain = new Certificate[1];
            chain[0] = cert;
        }
        cert = (X509Certificate)chain[0];
        if(cert==null)
            return;
        PublicKey publicKey = cert.getPublicKey();
        Key key = null;
        Certificate[] certificateChain = null;
        String alias = null;
        try {
            Enumeration enumeration = store.aliases();
            // Stops at the first key entry whose leaf certificate carries the same public key, and
            // alias then names that entry. When none matches, certificateChain ends as null while
            // key still holds the last key read. The two checks below use this to tell a store
            // with no key entries from one with no matching entry.
            while (enumeration.hasMoreElements()) {
                alias = (String) enumeration.nextElement();
                if (!store.isKeyEntry(alias)) continue;
                key = store.getKey(alias, passStore.toCharArray());
                certificateChain = store.getCertificateChain(alias);
                if (certificateChain[0].getPublicKey().equals(publicKey)) {
                    break;
                } else{
                    certificateChain = null;
                }
            }
            if(key==null) {
                showMessageError(resourceMap.getString("error.store.notKey"));
                return;
            }
            
            if(certificateChain==null){
                showMessageError(resourceMap.getString("error.store.notKeyToCert"));
                return;
            }
            // The entry is removed and added again under the same alias, so it takes the new chain
            // with its unchanged key under the store password.
            store.deleteEntry(alias);
            store.setKeyEntry(alias,key, passStore.toCharArray(), chain);
            FileOutputStream fos = new FileOutputStream(filestore);
            store.store(fos, passStore.toCharArray());
            fos.close();

            enumeration = store.aliases();
            // The number of key entries does not change, so the current row count sizes the new
            // rows.
            Object o[][] = new Object[jTable1.getRowCount()][5];
            int i =0;
            while (enumeration.hasMoreElements()) {
                alias = (String) enumeration.nextElement();
                if (!store.isKeyEntry(alias)) continue;
                // Rows are rebuilt in the same format as in loadPFX, so the chain column reflects
                // the installed chain.
                o[i][0] = false;
                o[i][1] = alias;

                X509Certificate certi = (X509Certificate) store.getCertificate(alias);

                o[i][2] = getPrincipalField(certi.getSubjectDN(), "CN");
                o[i][4] = store.getKey(alias, passStore.toCharArray()).getAlgorithm()+", ";
                int type = PKIUtils.getCertType(certi);
                if (type == 0) {
                    o[i][4] = o[i][4] + api_resource.getString("cert.type.0");
                } else if (type == 1) {
                    o[i][4] = o[i][4] + api_resource.getString("cert.type.1");
                } else if (type == 2) {
                    o[i][4] = o[i][4] + api_resource.getString("cert.type.2");
                }

                if (store.getCertificateChain(alias).length == 1 && certi.getNotAfter().equals(certi.getNotBefore())) {
                    o[i][3] = " ";
                    cert = null;
                } else{
                    o[i][3] = store.getCertificateChain(alias).length+" "+resourceMap.getString("application.certificates");
                }
                 i++;
             }
 
            setTable(jTable1,o);
            jTable1.repaint();
        } catch (Exception ex) {
            showMessageError(resourceMap.getString("error.install.readFile")+"\n"+ex.toString());
        }
    }
    
    /**
     * Certificate dialog, created on first use and reused afterwards.
     */
    private CreateCertFrame createCertFrame = null;
    
    /**
     * Opens the certificate dialog for the open store. It passes the store's path, its password
     * and the shared bundle on every call, so the dialog works on the store that is open at that
     * moment.
     */
    @Action
    public void actionCreateCert() {
        // The dialog rebuilds the table, so the checked row is cleared as for actionKeyGen.
        index.clear();
        if(store == null || passStore==null) {
            showMessageInfo(resourceMap.getString("genkey.err.storeErr"));
            return;
        }
        if(createCertFrame == null)
            createCertFrame = new CreateCertFrame();
        createCertFrame.setStore(filestore, passStore, api_resource);
        createCertFrame.setVisible(true);
    }

// Диалоговые окна
    private CreateP10Frame p10Dialog = null;
    /**
     * About dialog, built once by showAboutBox.
     */
    private JDialog aboutBox;

    /**
     * Writes the current locale and last folder into the in-memory properties and the file, then
     * exits; it is bound to the Exit item and to Ctrl+Q.
     */
    @Action
    public void actionExit() {
        setProperties(properties);
        getApplication().exit();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JMenuItem aboutMenuItem;
    private javax.swing.JButton chainButton;
    /**
     * Shared by the create and export flows; action tells saveToFile which one is running.
     */
    private javax.swing.JPanel createPanel;
    private javax.swing.JButton createStorage;
    private javax.swing.JButton delete;
    private javax.swing.JMenuItem exitMenuItem;
    private javax.swing.JButton export;
    private javax.swing.JTextField fileField;
    private javax.swing.JTextField fileField1;
    private javax.swing.JMenu fileMenu;
    private javax.swing.JLabel fileName;
    private javax.swing.JLabel fileName1;
    private javax.swing.JMenu helpMenu;
    private javax.swing.JButton hide;
    private javax.swing.JButton hide1;
    private javax.swing.JButton hide2;
    private javax.swing.JButton importButton;
    private javax.swing.JButton importButton1;
    private javax.swing.JCheckBox includeChain;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JMenuItem jMenuItem1;
    private javax.swing.JMenuItem jMenuItemGenerate;
    private javax.swing.JMenuItem jMenuItemInstall;
    private javax.swing.JMenu jMenuKeyGen;
    private javax.swing.JScrollPane jScrollPane1;
    /**
     * Lists the open store's key entries; setTable replaces its model on every change.
     */
    private javax.swing.JTable jTable1;
    private javax.swing.JRadioButtonMenuItem lang_eng;
    private javax.swing.JRadioButtonMenuItem lang_ru;
    private javax.swing.JRadioButtonMenuItem lang_uk;
    private javax.swing.JMenu language;
    private javax.swing.JPanel loadPanel;
    private javax.swing.JPanel loadPanel1;
    private javax.swing.JButton loadStorage;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JMenuBar menuBar;
    /**
     * Holds the new store's password on create and the export file's password on export.
     */
    private javax.swing.JPasswordField password;
    /**
     * Holds the open store's password after a load or a create; importPfx and deletePfx read it
     * from here.
     */
    private javax.swing.JPasswordField password1;
    /**
     * Password of the .pfx file being imported; importPfx uses it only to open that file.
     */
    private javax.swing.JPasswordField password2;
    private javax.swing.JLabel passwordLabel;
    private javax.swing.JLabel passwordLabel1;
    private javax.swing.JLabel passwordLabel2;
    private javax.swing.JProgressBar progressBar;
    private javax.swing.JLabel retype;
    private javax.swing.JPasswordField retypePassword;
    private javax.swing.JButton saveTo;
    private javax.swing.JButton saveTo1;
    private javax.swing.JLabel statusAnimationLabel;
    private javax.swing.JLabel statusMessageLabel;
    private javax.swing.JPanel statusPanel;
    private javax.swing.JButton viewCert;
    private javax.swing.JTextArea warningArea;
    private javax.swing.ButtonGroup buttonGroup1;
    // End of variables declaration//GEN-END:variables
}
