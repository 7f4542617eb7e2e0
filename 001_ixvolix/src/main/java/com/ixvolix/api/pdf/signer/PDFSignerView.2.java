package com.ixvolix.api.pdf.signer;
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
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeSelectionModel;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * The application's main frame.
 */
public final class PDFSignerView extends JFrame implements TreeSelectionListener {

    /**
     * os.name is read once, when the class loads, and upper-cased for the store menu check. For
     * example "Windows 10" becomes "WINDOWS 10" and hides that item, while "Linux" stays visible.
     */
    private static final String osid = System.getProperty("os.name").toUpperCase();
    /**
     * Both bundles must be assigned before initComponents runs. Apart from the UI defaults block,
     * labels, menus and tab titles read them outside any try. A null bundle or a missing key
     * (getString throws MissingResourceException) therefore stops the build with an exception.
     * resource holds this view's own texts; api_resource holds the button, option pane and file
     * chooser texts.
     */
    private transient ResourceBundle resource = null;
    private transient ResourceBundle api_resource = null;

    /**
     * An empty string or null means no file. At the end of initComponents either value leads to
     * clearAll instead of opening a file. Assign a name before initComponents to have that file
     * opened while the frame is built.
     */
    private String inputFileName = "";   // input file name.

    /**
     * This is shown read-only in jTextSignNumbers. String concatenation turns the count into text,
     * so the initial 0 shows as "0".
     */
    private int signNumbers = 0;
    /**
     * This is the initial text of jLabelVerify. It is empty, so the label starts blank, above the
     * split pane.
     */
    private String commonVerifyResult = "";

    /**
     * This is the label of the tree root, read from the "signatures" key while the components are
     * built.
     */
    private String rootName = null;
    private DefaultMutableTreeNode root = null;
    /**
     * Set this before initComponents. It is checked only while the components are built, to decide
     * whether the configuration menu, Sign and the file button start enabled.
     */
    private boolean isDesktop = false;
    /**
     * resourceMap is assigned in initComponents from the application framework context and stays
     * null until then.
     */
    private transient ResourceMap resourceMap = null;

    /**
     * This field is static, so one progress bar serves every frame of this class. Only the first
     * frame to run initComponents creates it. A Swing component has only one parent, and group
     * layout adds a component to its host when it joins a group. Laying out a later frame's status
     * panel therefore moves the bar out of the earlier frame.
     */
    private static JProgressBar progressBar = null;
    /**
     * This field is also static, but it is replaced each time initComponents runs. It always
     * refers to the tree of the most recently built frame, and that frame is the tree's selection
     * listener.
     */
    private static JTree jTree1 = null;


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

            // These entries go into the UIManager defaults, which are shared by the whole JVM.
            // Every option pane, progress monitor, internal frame and file chooser created later
            // in the program shows these texts, not only those opened from this frame. The system
            // look and feel is set just above, before any component of this method is created, so
            // every component built below uses it. If setting the look and feel fails, none of
            // these entries are applied. If a lookup fails (a null api_resource or a missing key),
            // the empty catch ends the block at that entry. Entries already made stay set, and the
            // remaining ones keep the look and feel's own texts.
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
            // The open button text and the open dialog title both reuse the directory-open key
            // rather than keys of their own.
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
            // Keys ending in "_t" hold tooltip texts throughout this class and pair with the same
            // key without the suffix, for example "button.save" and "button.save_t", or "reason"
            // and "reason_t".
            def.put("FileChooser.saveButtonToolTipText",
                    api_resource.getString("button.save_t"));
            def.put("FileChooser.saveDialogTitleText",
                    api_resource.getString("button.save"));
            // The Windows-specific new-folder key gets the same text as the generic one, so the
            // label matches whichever set of keys the system look and feel reads.
            def.put("FileChooser.win32.newFolder", api_resource.getString("FileChooser.other.newFolder"));
            // Set InternalFrame translations
            def.put("InternalFrame.closeButtonToolTip", api_resource.getString("button.close"));

            // File chooser cancel buttons use the same "button.cancel" text as option panes.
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

        // initComponents builds the whole frame in one pass. First every component field is
        // created, then each is configured and placed with group layouts. Next the menus are
        // built. Last, the initial file is opened or the view cleared, and only then do the panels
        // join the content pane. All component fields stay null until this runs.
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
        // The file and help menus, the Exit and About items and the status separator are local
        // variables. Nothing outside this method can reach them once the build is done.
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
        // A bar left by an earlier frame is reused instead of creating a new one (see the static
        // field).
        if (progressBar == null){
            progressBar = new JProgressBar();
        }
        jButtonViewJavaScript = new JButton();
        configMenu = new JMenu();
        secureMenuItem = new JMenuItem();
        langMenuItem = new JMenuItem();

        // Closing the window disposes only this frame and does not call System.exit. The JVM ends
        // only when nothing else keeps it running.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setMinimumSize(new Dimension(850, 650));

        // rootName must be read before the tree root is built further down, because the root row
        // takes its label from it.
        rootName = resource.getString("signatures");
        // Every getFont, getIcon, getColor and getString call on resourceMap in this method
        // depends on this line. The keys follow "<component name>.<property>", for example
        // "jLabel1.font" or "jTextAreaCertOK.background". Renaming a component's key prefix
        // without renaming its resource entries loses that font, icon or colour.
        resourceMap = Application.getInstance().getContext().getResourceMap(PDFSignerView.class);

        jLabel1.setFont(resourceMap.getFont("jLabel1.font")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N
        jLabel1.setText(api_resource.getString("button.file"));

        setTitle(resource.getString("Application.name"));

        // The field shows whatever name was set before the build, empty by default. setText with
        // null only clears a text field, so a null name also leaves it empty.
        jTextInputFile.setText(inputFileName);
        jTextInputFile.setName("jTextInputFile");

        jButton1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // This calls the same action as the Open menu item. The button is disabled while
                // isDesktop is false; the menu item is not.
                actionOpen();
            }
        });
        jButton1.setText(api_resource.getString("button.file"));

        jLabel2.setText(resource.getString("signNumbers"));
        jLabel2.setName("jLabel2"); // NOI18N

        // Three columns give room for a count of about three digits before the text scrolls inside
        // the field.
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
                // Sign starts disabled whenever isDesktop is false (see the security menu block
                // near the end of this method).
                actionSign();
            }
        });
        jButtonSign.setText(resource.getString("sign"));
        jButtonSign.setName("jButtonSign");

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // View and Sign sit side by side, 10 px apart, under the centred title label. The label
        // prefers 188 px and grows with the panel.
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
        // The title sits 5 px below the border, and any extra height collects below the buttons.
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

        // The current and remembered divider positions both start at 250 pixels, so the tree pane
        // opens 250 px wide.
        jSplitPane1.setDividerLocation(250);
        jSplitPane1.setLastDividerLocation(250);
        jSplitPane1.setName("jSplitPane1"); // NOI18N

        jScrollPaneTree.setAutoscrolls(true);
        // The split pane respects this minimum, so the divider cannot be dragged until the tree
        // pane is narrower than 100 px.
        jScrollPaneTree.setMinimumSize(new Dimension(100, 200));
        jScrollPaneTree.setName("jScrollPaneTree");
        jScrollPaneTree.setPreferredSize(new Dimension(100, 322));

        // Each build creates a new tree and stores it in the static field. This frame is
        // registered as its listener, so this frame's valueChanged receives its selection events.
        // Single-selection mode means at most one path is selected at any time.
        jTree1 = new JTree();
        jTree1.setName("jTree1");
        jTree1.addTreeSelectionListener(this);
        jTree1.getSelectionModel().setSelectionMode
                (TreeSelectionModel.SINGLE_TREE_SELECTION);

        // Update tree signatures.
        root = new DefaultMutableTreeNode(new SignedByRow(rootName, "iconTree"));
        // The root node must exist before this call, which is why it is built on the line above.
        // No file has been opened by this point; that happens only at the end of the method.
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
        // A minimum height of 24 keeps the summary header visible when the layout squeezes it;
        // only its width may shrink to 0.
        jLabel8.setMinimumSize(new Dimension(0, 24));
        jLabel8.setName("jLabel8");

        jPanelSummaryValid.setBorder(BorderFactory.createTitledBorder(resource.getString("tab.summary.valid")));
        jPanelSummaryValid.setName("jPanelSummaryValid");

        jLabelSignOK.setIcon(resourceMap.getIcon("jLabelSignOK.icon"));
        jLabelSignOK.setText("");
        // The status icon labels may grow up to Integer.MAX_VALUE (2147483647) but never shrink
        // below 4 by 24 pixels. Each icon keeps a full row even while its text is empty.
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
        // The preferred width of 4 is overridden by the horizontal layout, which fixes this label
        // at 25 px wide.
        jLabelTimeStamp.setPreferredSize(new Dimension(4, 24));

        // Scroll panes with no border and both scroll bars set to never act only as frames for the
        // result text areas. A text area with rows and columns set asks its viewport for that
        // size, here 2 rows by 20 columns. The vertical layout keeps each pane at its preferred
        // height, so wrapped text beyond two lines is cut off rather than scrollable. The same
        // pattern repeats for the certificate, timestamp, document, CRL and selected-certificate
        // areas.
        jScrollPane6.setBorder(null);
        jScrollPane6.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane6.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        jScrollPane6.setName("jScrollPane6");

        jTextAreaCertOK.setBackground(resourceMap.getColor("jTextAreaCertOK.background"));
        jTextAreaCertOK.setColumns(20);
        jTextAreaCertOK.setEditable(false);
        jTextAreaCertOK.setFont(resourceMap.getFont("jTextAreaCertOK.font"));
        // With line wrap on, the area follows the viewport width instead of growing sideways. Word
        // style breaks lines between words rather than inside them.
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

        // Unlike the other result panes, this one keeps the default as-needed scroll bars, and its
        // area has 5 rows instead of 2, so longer text can be scrolled.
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
        // Each result row is an icon label followed by its text pane, and only the panes grow with
        // the panel. The timestamp row fixes its label at 25 px and prefers 523 px for the pane.
        // The local-time warning is a single label that spans the row (552 px preferred).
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
        // Every row keeps its preferred height. The trailing container gap absorbs all extra
        // height, so growing the panel adds space below the last row rather than stretching the
        // rows.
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

        // The same "viewCert" text labels two other buttons, on the date and certificate tabs,
        // that call different actions.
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
        // On the location row, the location field is fixed at 217 px while the reason field takes
        // the remaining width (245 px preferred). The subject field prefers 338 px with the view
        // button 12 px from the right edge.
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

        // Tabs are added in this order: summary, document, date and time, certificates, so their
        // indices run from 0 to 3 in that order. Inserting a tab elsewhere shifts the later
        // indices.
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

        // This area sits in no scroll pane. The layout pins it to 504 by 34 pixels whatever the
        // three rows set here would ask for, so its fixed text must fit that box.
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
        jTextAreaCRL.setText(api_resource.getString("crl.notPresent"));
        jTextAreaCRL.setWrapStyleWord(true);
        jTextAreaCRL.setBorder(null);
        jTextAreaCRL.setName("jTextAreaCRL");
        jScrollPane2.setViewportView(jTextAreaCRL);

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        // The current and total version fields are fixed at 96 and 88 pixels. Only the revision
        // status label and the CRL pane grow with the panel width.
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
        // The explanatory text row is held at 34 px, and extra height collects in the bottom gap
        // (14 px preferred).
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
        // The control panel keeps its preferred height; the trailing gap (90 px preferred) takes
        // any extra height.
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
        // This field reuses the sign-time label and tooltip texts of the summary tab.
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

        // The mouse wheel does not scroll this pane, and moving focus into it does not run the
        // input verifier of the component that held focus.
        jScrollPane1.setBorder(null);
        jScrollPane1.setName("jScrollPane1");
        jScrollPane1.setVerifyInputWhenFocusTarget(false);
        jScrollPane1.setWheelScrollingEnabled(false);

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
        // The explanatory text pane spans the full border width with no container gaps. The TSA
        // name field takes the spare width (300 px preferred), and the view button sits 24 px to
        // its right.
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
        // The timestamp row fixes its icon label at 25 px, and the sign-time field is fixed at 462
        // px. Only the header, the local-time label, the timestamp pane and the control panel
        // grow.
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
        // The control panel is fixed at 116 px high; the bottom gap (113 px preferred) takes any
        // extra height.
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

        // Both CRL panels use the same issuer label text, and both pairs of view buttons share the
        // "crl.viewBase" and "crl.viewDelta" texts.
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
        // The base CRL view button of this panel is pinned to 23 px high, while the delta button
        // keeps its preferred height.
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
        // The signing-time CRL panel and the current CRL panel have fixed heights of 96 and 131
        // pixels. Extra height goes to the trailing gap (32 px preferred).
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

        // This must follow all four addTab calls: selecting a component that is not yet in the
        // tabbed pane throws IllegalArgumentException.
        jTabbedPane1.setSelectedComponent(jPanelSummary);

        jSplitPane1.setRightComponent(jTabbedPane1);

        jTabbedPane1.getAccessibleContext().setAccessibleName(resourceMap.getString("jTabbedPane1.AccessibleContext.accessibleName")); // NOI18N

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        // The split pane fills this panel completely, preferring 719 by 418 pixels and growing in
        // both directions.
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(Alignment.LEADING)
            .addComponent(jSplitPane1, GroupLayout.DEFAULT_SIZE, 719, Short.MAX_VALUE)
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(Alignment.LEADING)
            .addComponent(jSplitPane1, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 418, Short.MAX_VALUE)
        );

        jLabelVerify.setFont(resourceMap.getFont("jLabelVerify.font"));
        jLabelVerify.setText(commonVerifyResult);
        jLabelVerify.setName("jLabelVerify");

        GroupLayout mainPanelLayout = new GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        // The top row has the file controls and the sign count on the left, with the View and Sign
        // panel 18 px to their right. The file name field is fixed at 247 px. Below come the
        // verification label (723 px preferred width) and the split pane panel.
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
        // Only the split pane panel grows vertically, so a taller frame gives all the extra height
        // to the tree and the tabs.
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
        // Without this call, the action command of a menu item defaults to its text, which here is
        // translated and changes with the language.
        openMenuItem.setActionCommand(resourceMap.getString("openMenuItem.actionCommand")); // NOI18N
        openMenuItem.setName("openMenuItem");
        openMenuItem.getAccessibleContext().setAccessibleName(resourceMap.getString("openMenuItem.AccessibleContext.accessibleName"));
        // Accelerators in this menu bar are Ctrl+O open, Ctrl+S save as, Ctrl+P print, Ctrl+Q
        // exit, Ctrl+T security, Ctrl+L language, Ctrl+U license and Ctrl+A about. A new item
        // needs a key not already in this list. Key bindings of the focused component are
        // processed before menu accelerators, so a focused text field's own Ctrl+A binding, where
        // the look and feel defines one, takes precedence over About.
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

        exitMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // Exit behaves like the window close button: it disposes this frame only.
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
        // The store item is shown on every system whose upper-cased name lacks "WINDOWS". "Mac OS
        // X" and "Linux" show it; "Windows 11" hides it.
        if (osid.indexOf("WINDOWS") == -1) {
            storeMenuItem.setVisible(true);
        }
        else {
            storeMenuItem.setVisible(false);
        }
        // The item is added even when hidden, so it keeps its place between the security and
        // language items if it is made visible.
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
            // isDesktop is read only here, once per build, and starts false. While it is false,
            // the whole configuration menu, the Sign button and the file button are created
            // disabled. The Open menu item and its Ctrl+O accelerator are not touched by this
            // branch.
            configMenu.setEnabled(false);
            jButtonSign.setEnabled(false);
            jButton1.setEnabled(false);
        }
        else {
            // Only the file button is enabled explicitly. Sign and the configuration menu keep the
            // enabled state they had when they were created.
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

        // The name is set on each build because the bar may come from an earlier frame.
        progressBar.setName("progressBar");

        GroupLayout statusPanelLayout = new GroupLayout(statusPanel);
        statusPanel.setLayout(statusPanelLayout);
        // The gap after the message label prefers 573 px and takes all spare width, which keeps
        // the progress bar and the animation label against the right edge. The separator spans the
        // full width (743 px preferred).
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
        // The separator is 2 px high and the row of labels sits 3 px above the bottom. Any extra
        // height goes into the gap between them.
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

        setJMenuBar(menuBar);

        // This runs only after every component, layout and the menu bar exist, and before the
        // panels are added to the content pane. A null or empty name clears the view; any other
        // name is opened at once. The false argument selects a different actionOpen overload from
        // the no-argument one used by the file button and the Open menu item.
        if (inputFileName == null || inputFileName.equals("")){
            clearAll();
        }
        else {
            actionOpen(false);
        }

        // The main panel fills the frame and the status panel runs along the bottom edge.
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        getContentPane().add(statusPanel, BorderLayout.SOUTH);
    }
  

    /**
     * These component fields are all assigned at the start of initComponents and are null before
     * it runs.
     */
    private JButton jButtonSign;
    private JButton jButton1;
    private JButton jButtonTabSummaryViewCert;
    private JButton jButtonVerifyOnCRL;
    private JButton jButtonView;
    private JButton jButtonViewBaseCurrCRL;
    private JButton jButtonViewBaseDeltaCRL;
    private JButton jButtonViewBaseSignCRL;
    private JButton jButtonViewCertTimestamp;
    private JButton jButtonViewDeltaCurrCRL;
    private JButton jButtonViewRevision;
    private JButton jButtonViewSelectedCert;
    private JLabel jLabel1;
    private JLabel jLabel10;
    private JLabel jLabel11;
    private JLabel jLabel12;
    private JLabel jLabel13;
    private JLabel jLabel14;
    private JLabel jLabel15;
    private JLabel jLabel16;
    private JLabel jLabel17;
    private JLabel jLabel18;
    private JLabel jLabel19;
    private JLabel jLabel2;
    private JLabel jLabel20;
    private JLabel jLabel21;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLabel9;

    private JLabel jLabelCertOK;
    private JLabel jLabelCRL;
    private JLabel jLabelCurrCRL;
    private JLabel jLabelDocOK;
    private JLabel jLabelDocRevIsOK;
    private JLabel jLabelSelectedCert;
    private JLabel jLabelSignCRL;
    private JLabel jLabelSignOK;
    private JLabel jLabelTabDateTimeLocalTime;
    private JLabel jLabelTabDateTimeTimestamp;
    private JLabel jLabelVerify;
    private JLabel jLabelViewRevision;
    private JLabel jLabelLocalTimeWarning;
    private JLabel jLabelTimeStamp;
    private JLabel jLabelJavaScript;

    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel5;
    private JPanel jPanel6;
    private JPanel jPanelCert;
    private JPanel jPanelDateTime;
    private JPanel jPanelDocument;
    private JPanel jPanelSummary;
    private JPanel jPanelSummaryValid;
    private JPanel jPanel4;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane10;
    private JScrollPane jScrollPane11;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    private JScrollPane jScrollPane4;
    private JScrollPane jScrollPane5;
    private JScrollPane jScrollPane6;
    private JScrollPane jScrollPane7;
    private JScrollPane jScrollPane8;
    private JScrollPane jScrollPane9;
    private JScrollPane jScrollPaneTree;
    private JSplitPane jSplitPane1;
    private JTabbedPane jTabbedPane1;
    private JTextArea jTextArea1;
    private JTextArea jTextArea2;
    private JTextArea jTextAreaCertOK;
    private JTextArea jTextAreaCRL;
    private JTextArea jTextAreaCurrCRL;
    private JTextArea jTextAreaDocOK;
    private JTextArea jTextAreaJavaScript;
    private JTextArea jTextAreaSelectedCert;
    private JTextArea jTextAreaSignCRL;
    private JTextArea jTextAreaSignOK;
    private JTextArea jTextAreaTabDateTimeTimestamp;
    private JTextArea jTextAreaTimeStamp;
    private JTextField jTextFieldCNSelectedCert;
    private JTextField jTextFieldCurrCRLIssuer;
    private JTextField jTextFieldDocCurrVersion;
    private JTextField jTextFieldDocTotalVersion;
    private JTextField jTextFieldHashAlg;
    private JTextField jTextFieldLocation;
    private JTextField jTextFieldReason;
    private JTextField jTextFieldSignAlg;
    private JTextField jTextFieldSignCRLIssuer;
    private JTextField jTextFieldSignTime;
    private JTextField jTextFieldSubjectCN;
    private JTextField jTextFieldTabDateTimeValue;

    private JTextField jTextFieldTsaCN;
    private JTextField jTextInputFile;
    private JTextField jTextSignNumbers;

    private JMenuItem lcensejMenuItem;

    private JPanel mainPanel;
    private JMenuBar menuBar;
    private JMenuItem openMenuItem;
    private JMenuItem saveAsMenuItem;
    private JMenuItem printMenuItem;

}
