/*
 * Shows the smart card readers found through javax.smartcardio in a tree, logs card insertions and
 * removals, and displays a card's ATR when its tree node is reported by the tree. The constructor
 * builds the Swing layout and restores saved window and divider positions. It then creates the
 * inner TerminalInteraction, which lists the terminals, records cards already present and starts a
 * daemon thread that polls each reader once a second. That thread uses one ReaderState per
 * terminal to compare the last two presence readings, updates the shared activeTerminals vector,
 * and hands log text and tree rebuilds to the event dispatch thread. Layout is saved on Exit or
 * dispose under the same keys initComponents restores, and dispose also interrupts the polling
 * thread.
 */
package com.ixvolix.api.tools.terminal;

import com.ixvolix.api.state.SplitPaneState;
import com.ixvolix.api.state.State;
import com.ixvolix.api.state.WindowState;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.net.InetAddress;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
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
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.jdesktop.application.Action;

/**
 * The application's main frame.
 */
public class TerminalMonitorView extends JFrame {

	// -------------------------------------------------------------------------
    // STATIC                                                                           
    // -------------------------------------------------------------------------
	static {
		// Try to set the Windows Look And Feel
		try {
			// If this look and feel class is missing or unsupported on the running platform, the
			// exception is swallowed and Swing keeps its default look and feel.
			javax.swing.UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch (Exception Exc) {
		}
	}
	
	// -------------------------------------------------------------------------
    // MEMBERS 
    // -------------------------------------------------------------------------    
	private static final long serialVersionUID = -2283449013291584220L;
	
	/**
	 * Shows details of the node last reported by the tree: the user label, a terminal name, or a
	 * terminal plus its card's ATR.
	 */
	private JTextArea jTextAreaCard;
	/**
	 * Read-only event log; inside the polling loop every write goes through appendLog or
	 * invokeLater, so those changes happen on the event dispatch thread.
	 */
	private JTextArea jTextAreaLog;
	private JProgressBar progressBar;
	private JLabel statusAnimationLabel;
	private JLabel statusMessageLabel;
	/**
	 * Created on the first About request and reused afterwards.
	 */
	private JDialog aboutBox;
	
    /**
     * Owns the terminal list, the active-terminal vector and the polling thread; it stays null
     * only if its construction throws, which refreshDevices and dispose check for.
     */
    private transient TerminalInteraction readerApp = null;
    /**
     * Replaced by a new root on every refreshDevices call rather than edited in place.
     */
    private transient DefaultMutableTreeNode root = null;
    private transient DefaultTreeModel treeModel = null;
    private transient Icon iconOK;
    /**
     * Label of the tree root: the login name, else the upper-cased host name; stays empty if
     * neither is available.
     */
    private transient String rootName = "";
    private JPanel mainPanel = new JPanel();
    private JMenuBar menuBar = new JMenuBar();
    private JLabel statusBar = new JLabel();
    /**
     * Its divider position is persisted under the key SplitPaneState1.
     */
    private JSplitPane jSplitPane1 = new JSplitPane();
    /**
     * Its divider position is persisted under the key SplitPaneState2.
     */
    private JSplitPane jSplitPane2 = new JSplitPane();
    private JScrollPane jScrollPane1 = new JScrollPane();
    private JTree jTree1 = new JTree();
    /**
     * Supplies the application name and vendor ID passed to State; loaded in a field initializer,
     * so a missing bundle fails construction before the constructor body runs.
     */
    private transient ResourceBundle resource = ResourceBundle.getBundle("com/ixvolix/api/tools/terminal/resources/TerminalMonitor");
	/**
	 * Supplies the menu texts and tooltips used by initComponents.
	 */
	private transient ResourceBundle bundle = ResourceBundle.getBundle("com/ixvolix/api/tools/terminal/resources/TerminalMonitorView");
    
	// -------------------------------------------------------------------------
    // CONSTRUCTOR                                                            
    // -------------------------------------------------------------------------
    public TerminalMonitorView() {
    	 
        // Field initializers have already created the tree, split panes and bundles, so
        // initComponents can use them; any failure here aborts construction as a RuntimeException
        // carrying only the message text.
        try {
            initComponents();
        } catch (Exception Exc) {
        	throw new RuntimeException(Exc.toString());
        }
		     
        InetAddress inet = null;
        
        // The host lookup only feeds the fallback root label, so its failure is ignored and inet
        // stays null.
        try {
    		inet = InetAddress.getLocalHost();
		} catch (Exception Exc) {
		}
		
		// -- Tree root name
		rootName =  System.getProperty("user.name");
		// The host name is used only when the login name is absent or empty and the lookup
		// succeeded; for example an empty user.name with host lab-pc gives the root label LAB-PC.
		if (rootName == null || rootName.equals(""))
			if (inet != null)
				rootName = inet.getHostName().toUpperCase();
		
		// -- Icon for OK
		iconOK = new ImageIcon(TerminalMonitorView.class.getResource("resources/id_card_ok.png"));
		
        // Failures in creation, terminal discovery or thread start are all swallowed, so the
        // window still opens, with only the root in the tree if nothing was found.
        try {
   		    readerApp = new TerminalInteraction();
   			readerApp.startCommunication();
		} catch (Exception Exc) {
		}
         
	    // Runs after startCommunication so the first tree already shows the readers and any cards
	    // found at start.
	    refreshDevices();
    }

    /**
     * Opens the monitor. No command line arguments are used.
     */
    public static void main(String[] args) {
        // Builds and shows the frame on the event dispatch thread, so the constructor and its
        // first log writes run there.
        java.awt.EventQueue.invokeLater(() -> new TerminalMonitorView().setVisible(true));
    }

    /**
     * Rebuilds the whole tree: the root, one child per terminal in list order, and a Card
     * grandchild under each terminal currently in activeTerminals. Called from the constructor
     * and, via invokeLater, from the polling thread after an insertion or removal or while the
     * terminal list is empty.
     */
    private void refreshDevices() {
		
	    // ---- Create the tree
		root = new DefaultMutableTreeNode(rootName);
		
        int terminals = 0;
        // Either object may be missing when discovery failed, in which case the tree shows only
        // the root.
        if (readerApp != null && readerApp.getCardTerminalsList() != null) {
        	terminals = readerApp.getCardTerminalsList().size();
        }
        for (int iT=0; iT < terminals; iT++) {
        	CardTerminal term = (CardTerminal)readerApp.getCardTerminalsList().get(iT);
        	DefaultMutableTreeNode terminal = new DefaultMutableTreeNode(term.getName());
      		// Membership works because activeTerminals holds the same CardTerminal objects taken
      		// from this list.
      		if (readerApp.activeTerminals.contains(term)) {
      			DefaultMutableTreeNode card = new DefaultMutableTreeNode("Card");
      			terminal.add(card);
      		}
      		
          	root.add(terminal);
        }
        
        // A fresh renderer each time; iconOK marks expanded and collapsed nodes that have
        // children, while leaves keep the default leaf icon.
        DefaultTreeCellRenderer renderPOS = new DefaultTreeCellRenderer();
 		renderPOS.setOpenIcon(iconOK);
 	    renderPOS.setClosedIcon(iconOK);
        
 		// Installing a new model resets the selection of the previous tree.
 		treeModel = new DefaultTreeModel(root);
 		jTree1.setModel(treeModel);
 		jTree1.setCellRenderer(renderPOS);
 		repaint();
 	}
    
    
    /**
     * Lazily creates the About dialog on first use, places it over this frame, and shows the same
     * instance on every later request; reached from the Help menu item and its Ctrl+H accelerator.
     */
    @Action
    void showAboutBox(ActionEvent ev) {
    	
    	if (aboutBox == null) 
    	{
    		aboutBox = new AboutBox();
    		aboutBox.setLocationRelativeTo(this);
    	}
    	aboutBox.setVisible(true);
    }
    
   
    
    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {
    	
    	setJMenuBar(menuBar);
        // Lower bound for resizing; bounds restored from a previous run are applied later and may
        // be larger.
        setMinimumSize(new Dimension(400, 300));
        // Closing the window therefore goes through the overridden dispose, which saves the layout
        // and stops the polling thread.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setLocationByPlatform(true);

        JPanel jPanel1 = new JPanel();
        JScrollPane jScrollPane2 = new JScrollPane();
        jTextAreaLog = new JTextArea();
        JScrollPane jScrollPane3 = new JScrollPane();
        jTextAreaCard = new JTextArea();
        JMenu fileMenu = new JMenu();
        JMenuItem exitMenuItem = new JMenuItem();
        JMenu helpMenu = new JMenu();
        JMenuItem aboutMenuItem = new JMenuItem();
        JPanel statusPanel = new JPanel();
        JSeparator statusPanelSeparator = new JSeparator();
        statusMessageLabel = new JLabel();
        statusAnimationLabel = new JLabel();
        progressBar = new javax.swing.JProgressBar();

        mainPanel.setName("mainPanel"); // NOI18N

        jSplitPane1.setName("jSplitPane1"); // NOI18N
        jSplitPane1.setOneTouchExpandable(true);

        jScrollPane1.setName("jScrollPane1"); // NOI18N
        jScrollPane1.setPreferredSize(new java.awt.Dimension(100, 322));

        // treeModel is still null at this point; refreshDevices installs the real model once the
        // terminals are known.
        jTree1.setModel(treeModel);
        jTree1.setMaximumSize(new java.awt.Dimension(400, 400));
        jTree1.setMinimumSize(new java.awt.Dimension(70, 70));
        jTree1.setPreferredSize(new java.awt.Dimension(70, 70));
        jTree1.setVisibleRowCount(40);
        jTree1.setName("jTree1"); // NOI18N
        // A property listener rather than a selection listener: jTree1PropertyChange acts on any
        // property change whose new value is a TreePath.
        jTree1.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                jTree1PropertyChange(evt);
            }
        });
        jTree1.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 11)); // NOI18N
        jScrollPane1.setViewportView(jTree1);

        jSplitPane1.setLeftComponent(jScrollPane1);

        jPanel1.setName("jPanel1"); // NOI18N

        jSplitPane2.setOrientation(JSplitPane.VERTICAL_SPLIT);
        jSplitPane2.setName("jSplitPane2"); // NOI18N

        jScrollPane2.setName("jScrollPane2"); // NOI18N
        jScrollPane2.setPreferredSize(new java.awt.Dimension(360, 360));

        jTextAreaLog.setColumns(40);
        jTextAreaLog.setEditable(false);
        jTextAreaLog.setLineWrap(true);
        jTextAreaLog.setRows(5);
        jTextAreaLog.setWrapStyleWord(true);
        jTextAreaLog.setName("jTextAreaOut"); // NOI18N
        jTextAreaLog.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 11)); // NOI18N
        jScrollPane2.setViewportView(jTextAreaLog);

        jSplitPane2.setRightComponent(jScrollPane2);

        jScrollPane3.setName("jScrollPane3"); // NOI18N

        jTextAreaCard.setColumns(20);
        jTextAreaCard.setRows(5);
        jTextAreaCard.setName("jTextAreaCard"); // NOI18N
        jTextAreaCard.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 11)); // NOI18N
        jScrollPane3.setViewportView(jTextAreaCard);

        jSplitPane2.setLeftComponent(jScrollPane3);

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jSplitPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jSplitPane2, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 361, Short.MAX_VALUE)
        );

        jSplitPane1.setRightComponent(jPanel1);

        javax.swing.GroupLayout mainPanelLayout = new javax.swing.GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        mainPanelLayout.setHorizontalGroup(
            mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jSplitPane1, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 530, Short.MAX_VALUE)
        );
        mainPanelLayout.setVerticalGroup(
            mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jSplitPane1, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 363, Short.MAX_VALUE)
        );

        menuBar.setName("menuBar"); // NOI18N

        fileMenu.setText(bundle.getString("fileMenu.text")); // NOI18N
        fileMenu.setName("fileMenu"); // NOI18N

        exitMenuItem.setText(bundle.getString("exitMenuItem.text")); // NOI18N
        exitMenuItem.setToolTipText(bundle.getString("exitMenuItem.toolTipText")); // NOI18N
        exitMenuItem.setName("exitMenuItem"); // NOI18N
        exitMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, java.awt.Event.CTRL_MASK, false));
        // File > Exit and Ctrl+Q save the layout and end the JVM directly, without going through
        // dispose.
        exitMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
            	saveState();
            	
                System.exit(0);
            }
        });
        fileMenu.add(exitMenuItem);

        menuBar.add(fileMenu);

        helpMenu.setText(bundle.getString("helpMenu.text")); // NOI18N
        helpMenu.setToolTipText(bundle.getString("showAboutBox.Action.shortDescription")); // NOI18N
        helpMenu.setName("helpMenu"); // NOI18N

        aboutMenuItem.setText(bundle.getString("showAboutBox.Action.text")); // NOI18N
        aboutMenuItem.setToolTipText(bundle.getString("showAboutBox.Action.shortDescription")); // NOI18N
        aboutMenuItem.setName("aboutMenuItem"); // NOI18N
        aboutMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, java.awt.Event.CTRL_MASK, false));
        aboutMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showAboutBox(evt);
            }
        });
        helpMenu.add(aboutMenuItem);

        menuBar.add(helpMenu);

        statusPanel.setName("statusPanel"); // NOI18N

        statusPanelSeparator.setName("statusPanelSeparator"); // NOI18N

        statusMessageLabel.setName("statusMessageLabel"); // NOI18N

        statusAnimationLabel.setHorizontalAlignment(SwingConstants.LEFT);
        statusAnimationLabel.setName("statusAnimationLabel"); // NOI18N

        progressBar.setName("progressBar"); // NOI18N

        javax.swing.GroupLayout statusPanelLayout = new javax.swing.GroupLayout(statusPanel);
        statusPanel.setLayout(statusPanelLayout);
        statusPanelLayout.setHorizontalGroup(
            statusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(statusPanelSeparator, javax.swing.GroupLayout.DEFAULT_SIZE, 530, Short.MAX_VALUE)
            .addGroup(statusPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(statusMessageLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 360, Short.MAX_VALUE)
                .addComponent(progressBar, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(statusAnimationLabel)
                .addContainerGap())
        );
        statusPanelLayout.setVerticalGroup(
            statusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(statusPanelLayout.createSequentialGroup()
                .addComponent(statusPanelSeparator, javax.swing.GroupLayout.PREFERRED_SIZE, 2, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(statusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(statusMessageLabel)
                    .addComponent(statusAnimationLabel)
                    .addComponent(progressBar, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(3, 3, 3))
        );

        // Defaults that stay in effect when no saved layout can be restored.
        jSplitPane1.setDividerLocation(160);
        jSplitPane2.setDividerLocation(100);
        
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        getContentPane().add(statusBar, BorderLayout.SOUTH);
        // Packing first means the restored bounds below replace the packed size rather than the
        // other way round.
        pack();
        
        // Get the dimension of the window from last run
        try
        {
	        // Reads back what saveState wrote, under the same three keys. One try block covers
	        // every step, so a failure at the window state, such as nothing saved yet, also skips
	        // both divider restores and leaves the defaults above.
	        State state = new State(TerminalMonitorView.this, getApplicationId(), getVendorId());
     		WindowState winState = (WindowState) state.restore("WindowState");
     		setBounds(winState.getBounds());
	        setMaximizedBounds(winState.getGraphicsConfigurationBounds());
	     
	        SplitPaneState SPState = (SplitPaneState) state.restore("SplitPaneState1");
	        jSplitPane1.setDividerLocation(SPState.getDividerLocation());
	        
	        SPState = (SplitPaneState) state.restore("SplitPaneState2");
	        jSplitPane2.setDividerLocation(SPState.getDividerLocation());
	        
        }
        catch (Exception Exc)
        {
        }
        
    }

    /**
     * Fills jTextAreaCard by path depth: 1 is the root with the user label, 2 a terminal, 3 the
     * Card node, for which it connects to the matching active terminal and appends the ATR in
     * spaced hex. Depth-3 paths exist only where refreshDevices added a Card node, which requires
     * readerApp to be set.
     */
    private void jTree1PropertyChange(java.beans.PropertyChangeEvent evt) {
    	
    	if (evt.getNewValue() instanceof TreePath) {
    		TreePath path = (TreePath)evt.getNewValue();
    		
    		Object objPath[] = path.getPath();
    		if (objPath.length == 1) {
    			jTextAreaCard.setText("User: " + "\n" + "    " +objPath[0].toString());
    		} else if (objPath.length == 2) {
    			jTextAreaCard.setText("Terminal: " + "\n" + "    " +objPath[1].toString());
    		} else if (objPath.length == 3) {
    			jTextAreaCard.setText("Terminal: " + "\n" + "    " +objPath[1].toString() + "\n");
    			jTextAreaCard.append(objPath[2].toString() + " ATR:");
    			// ---------------- get the card ATR
    			String strNameTerminal = objPath[1].toString();
    			// Locks the Vector's own monitor, which its add and remove also take, so the
    			// polling thread cannot change the vector while it is indexed here.
    			synchronized (readerApp.activeTerminals) {
    			for (int iT=0; iT < readerApp.activeTerminals.size(); iT++) {
    	   			// Terminals are matched by name because the tree nodes hold only the name
    	   			// string.
    	   			if (((CardTerminal)readerApp.activeTerminals.get(iT)).getName().equals(strNameTerminal)) {
    	   				CardTerminal terminal = (CardTerminal)readerApp.activeTerminals.get(iT);
    	   				try {
	    	   				// The asterisk accepts whichever protocol the card offers; the
	    	   				// connection is held only long enough to read the ATR.
	    	   				Card card = terminal.connect("*");
	    	   				jTextAreaCard.append("\n" + "    " + encodeWithSpace(card.getATR().getBytes()));
	    	   				// false disconnects without resetting the card.
	    	   				card.disconnect(false);
	    	   				break;
    	   				} catch (Exception Exc) {
    	   					// On failure the text keeps its terminal header and the ATR label line
    	   					// without a value.
    	   					break;
    	   				}
    	   			}
    	        }
    			}
    		}
    		jTextAreaCard.repaint();
    	}
    }

    /**
     * Hands log text to the event dispatch thread so the polling thread never touches the text
     * area directly; invokeLater runs tasks in submission order, so log lines stay in sequence.
     */
    private void appendLog(final String text) {
    	java.awt.EventQueue.invokeLater(() -> jTextAreaLog.append(text));
    }

    /**
     * Stores the frame, then each split pane, under the keys initComponents restores, calling
     * setComponent before each save so each key is paired with its component. Any failure is
     * swallowed, so a failed save never blocks exit or disposal.
     */
    private void saveState()
    {
    	try
    	{
	        State state = new State(TerminalMonitorView.this, getApplicationId(), getVendorId());
	        state.setComponent(TerminalMonitorView.this);
	        state.save("WindowState");
	        
	        state.setComponent(jSplitPane1);
	        state.save("SplitPaneState1");
	        state.setComponent(jSplitPane2);
	        state.save("SplitPaneState2");
    	}
        catch (Exception Exc)
        {
        }
    }
    
    /**
     * Application ID for State, read from the TerminalMonitor bundle; ResourceBundle.getString
     * throws MissingResourceException if the key is absent.
     */
    public String getApplicationId(){
		return resource.getString("Application.name");
	}

	public String getVendorId(){
		return resource.getString("Application.vendorId");
	}
	
	/**
	 * Runs when the window closes through DISPOSE_ON_CLOSE: saves the layout, interrupts the
	 * polling thread, then disposes the frame; each stage prints its own failure and lets the next
	 * one run.
	 */
	public void dispose()
	{
		try
		{
			saveState();
		}                    
        catch (Exception exc)
        {
        	System.out.println(exc.toString());
        }
            
        // Interrupting makes the thread's sleep throw InterruptedException, on which the loop
        // returns; if the thread is mid-poll, the interrupt flag stays set and the next sleep
        // throws at once.
        Thread thisThread = (readerApp != null) ? readerApp.getWaitThread() : null;
        if ( (thisThread != null) && thisThread.isAlive())
        {
        	thisThread.setPriority(Thread.MIN_PRIORITY);
			try{thisThread.interrupt();} catch(Exception Exc){}
        }
        
		try
		{
			super.dispose();
		}
		catch (Exception exc)
		{
			System.out.println(exc.toString());
		}
	}
	
	
    /**
     * Hexadecimal digits used by encodeWithSpace.
     */
    protected final static char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
      '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * Turns each byte into two upper-case hex digits followed by a space, so the output has three
     * characters per byte including a trailing space. Example: {0x3B, (byte)0x8F} gives "3B 8F ",
     * and an empty array gives an empty string.
     */
    public static String encodeWithSpace(byte[] in) {
      int iLen = in.length;
      int oLen = iLen * 3;
      char[] out = new char[oLen];
      int ip = 0;
      int op = 0;
      while (ip < iLen) {
        // The byte is sign-extended here, so 0x8F becomes -113, or 0xFFFFFF8F; the shift and both
        // masks keep only the low byte's two nibbles, giving 8 and F.
        int i0 = in[ip++];
        out[op++] = HEX_DIGITS[(i0 >>> 4) & 0xf];
        out[op++] = HEX_DIGITS[i0 & 0xf];
        out[op++] = ' ';
      }
      return new String(out);
    }

    
    /**
     * Non-static inner class, so it writes the frame's log area, reads the frame's readerApp field
     * and calls refreshDevices and appendLog directly. Use order: construct, then
     * startCommunication, which discovers terminals once and starts the polling thread.
     */
    public class TerminalInteraction {
    	
    	/**
    	 * Null until init runs; index i lines up with index i of stateReaders, which the polling
    	 * loop relies on.
    	 */
    	private List<CardTerminal> cardTerminalsList = null;
    	/**
    	 * Created by startTread but started only by startCommunication.
    	 */
    	private Thread waitThread = null;
    	private Vector<ReaderState> stateReaders = new Vector<ReaderState>();
    	/**
    	 * Terminals that currently hold a card; written by the polling thread and read on the
    	 * event dispatch thread.
    	 */
    	private Vector<CardTerminal> activeTerminals = new Vector<CardTerminal>();
    	/**
    	 * Set by init(List) so startCommunication discovers terminals only once.
    	 */
    	private boolean isInitialized = false;
    	
    	/**
    	 * Does no work; terminal discovery waits for init.
    	 */
    	public TerminalInteraction() throws Exception  {
    	}
    	
    	/**
    	 * Asks the default TerminalFactory for the attached terminals and passes them on; any
    	 * failure is rethrown as a CardException carrying only the message text.
    	 */
    	public void init() throws CardException {
    		
    		try {
	    		// ---- Create the terminals list
				cardTerminalsList = TerminalFactory.getDefault().terminals().list();
				init(cardTerminalsList);
    		} catch (Exception Exc) {
    			throw new CardException("TerminalInteraction init: " + Exc.toString());
    		}
		}
    	
		/**
		 * Takes a ready terminal list, marks the object initialized and builds the polling thread
		 * without starting it.
		 */
		public void init(List<CardTerminal> cardTerminalsList) {

			this.cardTerminalsList = cardTerminalsList;
			isInitialized = true;
			startTread();
    	}
		
		/**
		 * Returns the shared Vector itself, not a copy; iterating it while the polling thread runs
		 * needs its lock, as jTree1PropertyChange takes.
		 */
		public List<CardTerminal> getActiveTerminals() {
			return this.activeTerminals;
		}
		
		// ---- Create monitoring thread 
	   	private void startTread() {
	        	
		    // --------------------------------------------------------
		    // - Create a separate thread to wait for terminal events 
		    // - For each terminal create a ReaderState 
		    // --------------------------------------------------------
		    jTextAreaLog.append("Installed terminals: " + getCardTerminalsList().size());
			// Seeds one ReaderState per terminal. A fresh ReaderState has previous set to absent,
			// so isInsertion is true exactly for readers that already hold a card, and those are
			// logged and marked active before polling begins.
			for (int iT = 0; iT < getCardTerminalsList().size(); iT++) {
	   			ReaderState stateReader =  new ReaderState(getCardTerminalsList().get(iT)); 
	   			stateReaders.add(stateReader);
	   			// ----- Check if there is a present card
	   			if (stateReader.isInsertion() == true) {
  					activeTerminals.add(stateReader.getCardTerminal());
  					jTextAreaLog.append("\n" + "Card present in terminal: " + stateReader.getCardTerminal().getName());
  					
  					try {
	  					// A failed connect only loses the ATR line; the terminal stays active.
	  					Card card = stateReader.getCardTerminal().connect("*");
		   				jTextAreaLog.append("\n" + "    ATR: " + encodeWithSpace(card.getATR().getBytes()));
		   				card.disconnect(false);
  					} catch (CardException Exc) {
  						System.out.println(Exc.toString());
  					}
		        }
	   		}
			jTextAreaLog.append("\nActive Terminals: " + activeTerminals.size());
	        
		    // Polling loop: every second each ReaderState moves its last reading into previous and
		    // takes a new one, so a change between two readings is reported once as an insertion
		    // or removal. All GUI updates are posted with invokeLater.
		    final Runnable monitor = new Runnable() {
		      	public void run() {
		      		boolean bRefresh = false;
		      		
		      		while (true) {
		      			try {
		      				// The sleep is also where the interrupt from dispose is noticed.
		      				Thread.sleep(1000);  // Wait one second
			                bRefresh = false;
			                
		           			for (int iT = 0; iT < getCardTerminalsList().size(); iT++) {
		           				// Same index as the terminal list, relying on startTread having
		           				// added the ReaderStates in list order.
		           				ReaderState stateReader = (ReaderState)(stateReaders.get(iT));
		               			stateReader.update();
		               			// ----- Check for card REMOVAL
		               			if (stateReader.isRemoval() == true) {
		               				Toolkit.getDefaultToolkit().beep();
		               				appendLog("\n\n" + "Card disconnect in terminal: " + stateReader.getCardTerminal().getName());
		               				// Vector methods take the vector's lock, the same one
		               				// jTree1PropertyChange holds while scanning it.
		               				activeTerminals.remove(stateReader.getCardTerminal());
		               				appendLog("\n" + "Active Terminals: " + activeTerminals.size());
		               				bRefresh = true;	
		               			// ---- Check for card INSERTION
		               			} else if (stateReader.isInsertion() == true) {
		               				activeTerminals.add(stateReader.getCardTerminal());
		           					Toolkit.getDefaultToolkit().beep();
		           					appendLog("\n\n" + "Card inserted in terminal: " + stateReader.getCardTerminal().getName());
		           					
		           					try {
			           					Card card = stateReader.getCardTerminal().connect("*");
							   			appendLog("\n" + "    ATR: " + encodeWithSpace(card.getATR().getBytes()));
							   			card.disconnect(false);
		           					} catch (CardException Exc) {
		           						System.out.println(Exc.toString());
		           					}
		           					
		           					appendLog("\n" + "Active Terminals: " + activeTerminals.size());
		           					bRefresh = true;
		               			} 
		               			// Queued after this terminal's log lines, so the caret moves to
		               			// the end only after those appends have run.
		               			java.awt.EventQueue.invokeLater(() -> jTextAreaLog.setCaretPosition(jTextAreaLog.getDocument().getLength())); // scroll to the end
		             		}
		           			
		           			// readerApp here is the frame's field. With an empty terminal list the
		           			// tree is rebuilt every second; otherwise only when a card changed
		           			// during this pass.
		           			if ((readerApp != null && (readerApp.getCardTerminalsList().size() == 0))
		           				 || bRefresh) {
		           				java.awt.EventQueue.invokeLater(() -> refreshDevices());
		           			}
		               			
		           		 
		              	} catch (InterruptedException Exc) {
		              		// An interrupt from dispose ends the thread.
		              		return;
		              	} catch (Exception Exc) { 
		           		// other failures are ignored and polling goes on
		              }
		          }
		      }
		    };
		    
	        // The thread is only created here; startCommunication starts it.
	        setWaitThread(new Thread(monitor));
	        // A daemon, so closing the window (DISPOSE_ON_CLOSE) ends the program once the window is gone.
	        getWaitThread().setDaemon(true);
		}
    			
	    // ---------------------------------------------------------
        // - Private class for managing the state for a particular terminal
        // ---------------------------------------------------------
        private class ReaderState {
        
        	private CardTerminal terminal = null;
        	/**
        	 * Only bit 5, value 32, is tested, so any state without that bit counts as absent.
        	 */
        	private final static int SCARD_STATE_UNAWARE = 0;
        	private final static int SCARD_STATE_PRESENT = (1 << 5);
        	/**
        	 * current is the latest presence reading and previous the one before it; update moves
        	 * current into previous.
        	 */
        	private int current;
        	private int previous;
        
        	/**
        	 * Moves the reading into previous and polls the terminal. If isCardPresent throws,
        	 * current keeps the value just copied, so that pass reports neither insertion nor
        	 * removal.
        	 */
        	void update() {
        		previous = current;
        		try {
        			if ( terminal.isCardPresent() ) {
        				current = SCARD_STATE_PRESENT;    // set the PRESENT state
        			} else {
        				current = SCARD_STATE_UNAWARE;    // no PRESENT state
        			}
        		} catch (CardException Exc) {
        		}
        	}
        	
        	/**
        	 * True only on the first reading after an absent one, for example previous 0 and
        	 * current 32.
        	 */
        	boolean isInsertion() {
        		return !isPresent(previous) && isPresent(current);
        	}
        		
        	/**
        	 * True only on the first absent reading after a present one, for example previous 32
        	 * and current 0.
        	 */
        	boolean isRemoval() {
        		return isPresent(previous) && !isPresent(current);
        	}
        	
        	boolean isPresent(int state) {
        		return (state & SCARD_STATE_PRESENT) != 0;
        	}
        	
        	CardTerminal getCardTerminal() {
        		return terminal;
        	}
        		
        	/**
        	 * previous starts absent while current reflects the card at construction, so a card
        	 * already inserted reads as an insertion until the first update; a failed check leaves
        	 * both absent.
        	 */
        	ReaderState(CardTerminal terminal) {
        		this.terminal = terminal;
        		current = SCARD_STATE_UNAWARE;
        		previous = SCARD_STATE_UNAWARE;
        		
        		try {
        			if ( terminal.isCardPresent() ) {
        				current = SCARD_STATE_PRESENT;    // set the PRESENT state
        			}
        		} catch (CardException Exc) {
        		}
        	}
        }

        public void setWaitThread(Thread waitThread) {
        	this.waitThread = waitThread;
        }

        public Thread getWaitThread() {
        	return this.waitThread;
        }

        private List<CardTerminal> getCardTerminalsList() {
			return cardTerminalsList;
		}

		/**
		 * Discovers terminals on the first call only, then starts the polling thread if it is not
		 * running. If init fails, no thread exists and the call ends quietly through the catch,
		 * leaving no monitoring.
		 */
		public void startCommunication() {
        	// ----- start communication
			try {
				if (isInitialized == false)
					init();
					
				if (getWaitThread().isAlive() == false)
					getWaitThread().start();
			} catch (Exception Exc) {
			}
		}
	}
}
