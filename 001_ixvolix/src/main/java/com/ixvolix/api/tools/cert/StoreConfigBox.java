/*
 * Modal Swing dialog that lets the user switch certificate stores, smart cards and terminals on or
 * off, then rewrites the configuration file given by CertDialog.getConfigFile to match. The
 * constructor pulls current values from CertDialog's static getters into the smartCards and
 * terminals arrays and the check boxes, and initComponents builds the widgets and binds the
 * buttons to the @Action methods by name. JFileChoiser and actionSave share storeFileName, the
 * file token path with a .dat suffix. actionSave copies the table check marks back into the
 * arrays, streams the old file line by line into a temp file, keeps a .bak copy of the old
 * contents and closes the dialog.
 */
package com.ixvolix.api.tools.cert;

import com.ixvolix.util.Dump;

import java.awt.Cursor;
import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ResourceBundle;

import javax.swing.ActionMap;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;

/**
 * Field initializers for smartCards, terminals and the title arrays run after super(parent, modal)
 * and before the constructor body, so each array already holds four placeholder rows when the
 * constructor decides whether to replace it.
 */
public class StoreConfigBox extends JDialog {

	private static final long serialVersionUID = -834039487550369633L;

	/**
	 * File token path set by JFileChoiser, or read from the text field in actionSave; empty means
	 * not yet chosen, and a non-empty value set by either method ends in .dat.
	 */
	String storeFileName = "";
	/**
	 * Decided once in the constructor from the os.name prefix; controls which file-token controls
	 * are shown.
	 */
	boolean isWindows = false;

	public StoreConfigBox(Frame parent, boolean modal) {
		super(parent, modal);
		isWindows = System.getProperty("os.name").startsWith("Windows");
		// Indexes 0 to 6 map in order to the Windows, user JKS, system JKS, user PKCS12, system
		// PKCS12, file token and PIN check boxes below.
		Boolean[] storeParams = CertDialog.getBooleanParams();
		String[][] cardsParams = CertDialog.getCardParams();
		// Each card row carries fields in 0..2 and the enabled flag in 3, but the table wants the
		// flag first, so it moves to column 0. Boolean.valueOf yields true only for a
		// case-insensitive "true", so null or any other text becomes false. A null result keeps
		// the four empty default rows.
		if (cardsParams != null) {
			smartCards = new Object[cardsParams.length][4];
			for (int i = 0; i < cardsParams.length; i++) {
				smartCards[i][0] = Boolean.valueOf(cardsParams[i][3]).booleanValue();
				smartCards[i][1] = cardsParams[i][0];
				smartCards[i][2] = cardsParams[i][1];
				smartCards[i][3] = cardsParams[i][2];
			}
		}
		String[][] terminalsParams = CertDialog.getTerminalParams();
		// Terminal rows already carry the flag first, so columns keep their order; a null result
		// again leaves the default rows.
		if (terminalsParams != null) {
			terminals = new Object[terminalsParams.length][3];
			for (int i = 0; i < terminalsParams.length; i++) {
				terminals[i][0] = Boolean.valueOf(terminalsParams[i][0]).booleanValue();
				terminals[i][1] = terminalsParams[i][1];
				terminals[i][2] = terminalsParams[i][2];
			}
		}
		// Must follow the array setup, because initComponents hands smartCards and terminals to
		// the table models.
		initComponents();
		
		// Narrows the check-box column; the column model exists only after initComponents has set
		// the model.
		jTableSCards.getColumnModel().getColumn(0).setPreferredWidth(30);
		jCheckBoxWindows.setSelected(storeParams[0]);
		jCheckBoxULJKS.setSelected(storeParams[1]);
		jCheckBoxSLJKS.setSelected(storeParams[2]);
		jCheckBoxULPKCS12.setSelected(storeParams[3]);
		jCheckBoxSLPKCS12.setSelected(storeParams[4]);
		jCheckBoxFileToken.setSelected(storeParams[5]);
		jCheckBoxPIN.setSelected(storeParams[6]);

		// Hidden controls keep the state set above; the later writes to storeParams do not reach
		// them. With the text field left empty and the chooser button hidden, actionSave writes an
		// empty filetoken.path on these systems.
		if (!isWindows) {
			jCheckBoxWindows.setVisible(false);
			jTextFieldFilePath.setVisible(false);
			jCheckBoxFileToken.setVisible(false);
			jButtonSelectFileToken.setVisible(false);
			storeParams[0] = false;
			storeParams[5] = false;
		} else {	
			jTextFieldFilePath.setText(CertDialog.getFileTokenName());
		}

		this.repaint();
	}

	/**
	 * Creates every widget, fills its text from the static resources bundle and lays it out with
	 * GroupLayout; components kept in fields are later read by the constructor and actionSave, the
	 * rest stay local.
	 */
	private void initComponents() {
		JButton jButtonOK = new JButton();
		JButton jButtonCancel = new JButton();
		jCheckBoxWindows = new JCheckBox();
		jCheckBoxULJKS = new JCheckBox();
		jCheckBoxULPKCS12 = new JCheckBox();
		JLabel jLabelSmartCards = new JLabel();
		JSeparator jSeparator1 = new JSeparator();
		JSeparator jSeparator2 = new JSeparator();
		jTextFieldFilePath = new JTextField();
		jButtonSelectFileToken = new JButton();
		JSeparator jSeparator3 = new JSeparator();
		JScrollPane jScrollPane1 = new JScrollPane();
		jTableSCards = new JTable();
		jCheckBoxFileToken = new JCheckBox();
		JLabel jLabelSystemStore = new JLabel();
		jCheckBoxSLPKCS12 = new JCheckBox();
		jCheckBoxSLJKS = new JCheckBox();
		JLabel jLabel3 = new JLabel();
		JScrollPane jScrollPane2 = new JScrollPane();
		jTableTerminals = new JTable();
		jCheckBoxPIN = new JCheckBox();
		JSeparator jSeparator4 = new JSeparator();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle(Application.getInstance().getContext().getResourceMap(StoreConfigBox.class).getString("Form.title")); // NOI18N
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		setLocationByPlatform(true);
		// Forces modality whatever the constructor's modal argument was.
		setModal(true);
		setName("Form"); // NOI18N

		// Actions are looked up by the names of the @Action methods, so renaming actionSave,
		// closeBox or JFileChoiser leaves its button without an action. setText comes after
		// setAction because setAction replaces the button text with the action's own.
		ActionMap actionMap = Application.getInstance().getContext().getActionMap(StoreConfigBox.class, this);
		jButtonOK.setAction(actionMap.get("actionSave"));
		jButtonOK.setText(resources.getString("button.OK.text"));
		jButtonOK.setToolTipText(resources.getString("button.OK.tipText"));
		jButtonOK.setName("jButtonOK");
		jButtonOK.setMinimumSize(new java.awt.Dimension(60, 23));

		jButtonCancel.setAction(actionMap.get("closeBox"));
		jButtonCancel.setText(resources.getString("button.cancel.text"));
		jButtonCancel.setToolTipText(resources.getString("button.cancel.text"));
		jButtonCancel.setName("jButtonCancel");

		jCheckBoxWindows.setText(resources.getString("checkBox.text"));
		jCheckBoxWindows.setToolTipText(resources.getString("checkBox.tipText"));
		jCheckBoxWindows.setName("jCheckBoxWindows");

		jCheckBoxULJKS.setText(resources.getString("jCheckBoxULJKS.text"));
		jCheckBoxULJKS.setToolTipText(resources.getString("jCheckBoxULJKS.toolTipText"));
		jCheckBoxULJKS.setName("jCheckBoxULJKS");

		jCheckBoxULPKCS12.setText(resources.getString("jCheckBoxULPKCS12.text"));
		jCheckBoxULPKCS12.setToolTipText(resources.getString("jCheckBoxULPKCS12.toolTipText"));
		jCheckBoxULPKCS12.setName("jCheckBoxULPKCS12");
		jCheckBoxULPKCS12.setOpaque(false);

		jLabelSmartCards.setText(resources.getString("smartCards.label"));
		jLabelSmartCards.setName("jLabelSmartCards"); // NOI18N

		jSeparator1.setName("jSeparator1"); // NOI18N

		jSeparator2.setName("jSeparator2");

		jTextFieldFilePath.setToolTipText(resources.getString("jCheckBoxFileToken.tipText"));
		jTextFieldFilePath.setName("jTextFieldFilePath");

		jButtonSelectFileToken.setAction(actionMap.get("JFileChoiser"));
		jButtonSelectFileToken.setText(resources.getString("button.selectFileToken.text"));
		jButtonSelectFileToken.setToolTipText(resources.getString("button.selectFileToken.tipText"));
		jButtonSelectFileToken.setName("jButtonSelectFileToken");

		jSeparator3.setName("jSeparator3");

		jScrollPane1.setName("jScrollPane1");

		// DefaultTableModel copies the array rows into its own vectors, so edits stay in the model
		// until actionSave copies them back. Declaring column 0 as Boolean makes JTable show and
		// edit it as a check box.
		jTableSCards.setModel(new DefaultTableModel(smartCards, smartCardsTitle) {

			Class[] types = new Class[] { Boolean.class, String.class, String.class, String.class };

			@Override
			public Class getColumnClass(int columnIndex) {
				return types[columnIndex];
			}
		});
		jTableSCards.setColumnSelectionAllowed(true);
		jTableSCards.setName("jTableSCards");
		jTableSCards.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		jScrollPane1.setViewportView(jTableSCards);
		jTableSCards.getColumnModel().getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		jCheckBoxFileToken.setText(resources.getString("jCheckBoxFileToken.text"));
		jCheckBoxFileToken.setToolTipText(resources.getString("jCheckBoxFileToken.tipText"));
		jCheckBoxFileToken.setName("jCheckBoxFileToken");

		jLabelSystemStore.setText(resources.getString("store.label"));
		jLabelSystemStore.setName("jLabelSystemStore"); // NOI18N

		jCheckBoxSLPKCS12.setText(resources.getString("jCheckBoxSLPKCS12.text"));
		jCheckBoxSLPKCS12.setToolTipText(resources.getString("jCheckBoxULPKCS12.toolTipText"));
		jCheckBoxSLPKCS12.setName("jCheckBoxSLPKCS12");

		jCheckBoxSLJKS.setText(resources.getString("jCheckBoxSLJKS.text"));
		jCheckBoxSLJKS.setToolTipText(resources.getString("jCheckBoxSLJKS.toolTipText"));
		jCheckBoxSLJKS.setName("jCheckBoxSLJKS");

		jLabel3.setText(resources.getString("terminals.label"));
		jLabel3.setName("jLabel3"); // NOI18N

		jScrollPane2.setName("jScrollPane2");

		// Same scheme with three columns; the types array must be as long as the title array, or
		// getColumnClass throws for the extra column.
		jTableTerminals.setModel(new DefaultTableModel(terminals, terminalsTitle) {

			Class[] types = new Class[] { Boolean.class, String.class, String.class };

			@Override
			public Class getColumnClass(int columnIndex) {
				return types[columnIndex];
			}
		});
		jTableTerminals.setName("jTableTerminals");
		jScrollPane2.setViewportView(jTableTerminals);

		jCheckBoxPIN.setText(resources.getString("jCheckBoxPIN.text.tip"));
		jCheckBoxPIN.setToolTipText(resources.getString("jCheckBoxPIN.text.tip"));
		jCheckBoxPIN.setName("jCheckBoxPIN");

		jSeparator4.setName("jSeparator4");

		// -1 and -2 are GroupLayout.DEFAULT_SIZE and PREFERRED_SIZE, and 32767 is Short.MAX_VALUE,
		// so rows can stretch from a preferred width of 527.
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(javax.swing.GroupLayout.Alignment.TRAILING,
				layout.createSequentialGroup().addContainerGap().addGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING).addComponent(jScrollPane2, javax.swing.GroupLayout.Alignment.LEADING, -1, 527, 32767).addComponent(jScrollPane1,
						javax.swing.GroupLayout.Alignment.LEADING, -1, 527, 32767).addComponent(jCheckBoxPIN, javax.swing.GroupLayout.Alignment.LEADING, -1, 527, 32767).addComponent(jSeparator3,
						javax.swing.GroupLayout.Alignment.LEADING, -1, 527, 32767).addComponent(jSeparator1, javax.swing.GroupLayout.Alignment.LEADING, -1, 527, 32767).addComponent(jLabelSmartCards,
						javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				javax.swing.GroupLayout.Alignment.LEADING,
				layout
				.createSequentialGroup()
				.addGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(jLabelSystemStore).addComponent(jCheckBoxWindows)).addGap(39, 39, 39).addGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(jCheckBoxULPKCS12).addComponent(jCheckBoxULJKS)).addGap(43, 43, 43).addGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(jCheckBoxSLPKCS12).addComponent(
				jCheckBoxSLJKS))).addComponent(jLabel3, javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				javax.swing.GroupLayout.Alignment.LEADING,
				layout.createSequentialGroup().addComponent(jCheckBoxFileToken, -1, -1, 32767).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED).addComponent(jTextFieldFilePath, -1,
						355, 32767).addGap(18, 18, 18).addComponent(jButtonSelectFileToken)).addGroup(
				layout
				.createSequentialGroup().addComponent(jButtonOK).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 411, 32767).addComponent(jButtonCancel)).addComponent(jSeparator2, -1, 527,
						32767).addComponent(jSeparator4, javax.swing.GroupLayout.Alignment.LEADING, -1, 527, 32767)).addContainerGap()));
		// Top to bottom: store check boxes in two baseline rows, smart card table, terminal table,
		// file token row, PIN box, then the OK and Cancel buttons, with separators between groups.
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup().addContainerGap().addGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE).addComponent(jLabelSystemStore).addComponent(jCheckBoxULJKS).addComponent(jCheckBoxSLJKS)).addPreferredGap(
				javax.swing.LayoutStyle.ComponentPlacement.UNRELATED).addGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE).addComponent(jCheckBoxWindows).addComponent(jCheckBoxULPKCS12).addComponent(jCheckBoxSLPKCS12)).addPreferredGap(
				javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(jSeparator1, -2, 10, -2).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(jLabelSmartCards).addGap(
				11, 11, 11).addComponent(jScrollPane1, -2, 126, -2).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(jLabel3).addPreferredGap(
				javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(jScrollPane2, -2, 134, -2).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED).addComponent(jSeparator3, -2, 10,
						-2).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE).addComponent(jTextFieldFilePath, -2, -1, -2).addComponent(jButtonSelectFileToken).addComponent(
				jCheckBoxFileToken)).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED).addComponent(jSeparator2, -2, 5, -2).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jCheckBoxPIN).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(jSeparator4, -2, 10, -2).addPreferredGap(
				javax.swing.LayoutStyle.ComponentPlacement.RELATED).addGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(jButtonCancel).addComponent(jButtonOK)).addContainerGap()));

		// Sizes the dialog to the layout's preferred sizes.
		pack();
	}

	/**
	 * Hides without disposing; only the window close button disposes, through DISPOSE_ON_CLOSE.
	 */
	@Action
	public void closeBox() {
		setVisible(false);
	}

	/**
	 * Lets the user pick one file; cancelling leaves storeFileName and the text field unchanged.
	 * For example "C:\keys\token" becomes "C:\keys\token.dat", while "TOKEN.DAT" is kept because
	 * the test lower-cases first.
	 */
	@Action
	public void JFileChoiser() {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle(resources.getString("window.fileChoiser.title"));
		chooser.setApproveButtonText(resources.getString("window.fileChoiser.take"));
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileFilter(new StoreFileFilter());
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if (JFileChooser.APPROVE_OPTION == chooser.showOpenDialog(null)) {
			storeFileName = chooser.getSelectedFile().getAbsolutePath();
			if (!storeFileName.equals("")) {
				if (!storeFileName.toLowerCase().endsWith(".dat")) {
					storeFileName += ".dat";
				}
			}
			jTextFieldFilePath.setText(storeFileName);
			jTextFieldFilePath.repaint();
		}

	}

	/**
	 * Shows directories so the user can navigate, and files whose text after the last dot is dat
	 * in any case. A dot at index 0 or at the end gives no extension, so ".dat" and "key.dat." are
	 * rejected while "key.DAT" is accepted.
	 */
	public class StoreFileFilter extends FileFilter {

		@Override
		public boolean accept(File file) {
			if (file.isDirectory()) {
				return true;
			}

			String extension = null;
			String name = file.getName();
			int dot = name.lastIndexOf('.');
			if ((dot > 0) && (dot < (name.length() - 1))) {
				extension = name.substring(dot + 1).toLowerCase();
			}

			return ((extension != null) && extension.equals("dat"));
		}

		@Override
		public String getDescription() {
			return "*.dat";
		}
	}

	/**
	 * Uses a null parent, so the message box is not placed over this dialog.
	 */
	void showMessageError(String msg) {
		JOptionPane.showMessageDialog(null, msg, resources.getString("error"), JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Rewrites the config in one pass; a null config file skips all file work but still closes the
	 * dialog.
	 */
	@Action
	public void actionSave() {
		// The text field is read only while no chooser pick has set storeFileName, so after a pick
		// later typing in the field is not saved; a typed "token" becomes "token.dat".
		if (storeFileName.equals("")) {
			storeFileName = jTextFieldFilePath.getText();

			if (!storeFileName.equals("")) {
				if (!storeFileName.toLowerCase().endsWith(".dat")) {
					storeFileName += ".dat";
				}
			}

			jTextFieldFilePath.setText(storeFileName);
			jTextFieldFilePath.repaint();
		}

		// Pulls the check marks back from the table models into the arrays used while rewriting,
		// since the models hold their own copies.
		for (int i = 0; i < smartCards.length; i++)
			smartCards[i][0] = jTableSCards.getValueAt(i, 0);
		for (int i = 0; i < terminals.length; i++)
			terminals[i][0] = jTableTerminals.getValueAt(i, 0);

		BufferedReader br = null;
		BufferedWriter bw = null;
		try {
			File configFile = CertDialog.getConfigFile();

			if (configFile != null) {
				// Reads and writes in the platform default charset.
				br = new BufferedReader(new InputStreamReader(new BufferedInputStream(new FileInputStream(configFile))));
				String tmpStr = configFile.getAbsolutePath() + ".tmp";
				File tempFile = new File(tmpStr);
				bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile)));
				String str = "";
				// readLine returns null at end of file, so trim throws NullPointerException and
				// the catch ends the loop; any read error ends it the same way. Each line is
				// trimmed, so leading indentation is not kept in the output.
				while (true) {
					try {
						str = br.readLine().trim();
					} catch (Exception e) {
						break;
					}

					if (str.startsWith("#") || str.equals("")) {
						bw.write(str);
						bw.newLine();
						continue;
					}

					// A header such as "[Card_2]" gives cardNum 2 from the text between the first
					// underscore and the first ']', which selects smartCards[1]. Numbering starts
					// at 1; a non-numeric part, or an enable line in a section numbered beyond the
					// rows, throws into the outer catch.
					if (str.indexOf("[Card_") != -1) {
						bw.write(str);
						bw.newLine();
						int cardNum = Integer.valueOf(str.substring(str.indexOf("_") + 1, str.indexOf("]"))).intValue();
						// Copies the section up to its first blank line, which is written and ends
						// the section; any line containing "enable" anywhere is replaced by
						// "enable=" plus the table value, for example "enable=false".
						while (true) {
							try {
								str = br.readLine().trim();
							} catch (Exception e) {
								break;
							}

							if (str.isEmpty()) {
								bw.newLine();
								break;
							}

							if (str.indexOf("enable") != -1) {
								str = "enable=" + smartCards[cardNum - 1][0];
							}
							bw.write(str);
							bw.newLine();
						}
						continue;
					}
					// Same section handling for terminals, indexed into terminals by termNum - 1.
					if (str.indexOf("[Terminal_") != -1) {
						bw.write(str);
						bw.newLine();
						int termNum = Integer.valueOf(str.substring(str.indexOf("_") + 1, str.indexOf("]"))).intValue();
						while (true) {
							try {
								str = br.readLine().trim();
							} catch (Exception e) {
								break;
							}

							if (str.isEmpty()) {
								bw.newLine();
								break;
							}
							if (str.indexOf("enable") != -1) {
								str = "enable=" + terminals[termNum - 1][0];
							}
							bw.write(str);
							bw.newLine();
						}
						continue;
					}

					// Top-level keys match by prefix at the start of the line and keep the file's
					// order; keys missing from the file are not added, and other lines pass
					// through unchanged. The clientcerts.jks.enable line takes its value from
					// jCheckBoxSLPKCS12.
					if (str.indexOf("windows.enable") == 0) {
						str = "windows.enable=" + jCheckBoxWindows.isSelected();
					} else if (str.indexOf("userlevel.jks.enable") == 0) {
						str = "userlevel.jks.enable=" + jCheckBoxULJKS.isSelected();
					} else if (str.indexOf("userlevel.pkcs12.enable") == 0) {
						str = "userlevel.pkcs12.enable=" + jCheckBoxULPKCS12.isSelected();
					} else if (str.indexOf("systemlevel.jks.enable") == 0) {
						str = "systemlevel.jks.enable=" + jCheckBoxSLJKS.isSelected();
					} else if (str.indexOf("clientcerts.jks.enable") == 0) {
						str = "clientcerts.jks.enable=" + jCheckBoxSLPKCS12.isSelected();
					} else if (str.indexOf("filetoken.enable") == 0) {
						str = "filetoken.enable=" + jCheckBoxFileToken.isSelected();
					} else if (str.indexOf("filetoken.path") == 0) {
						str = "filetoken.path=" + storeFileName;
					} else if (str.indexOf("PIN") == 0) {
						str = "PIN=" + jCheckBoxPIN.isSelected();
					}

					bw.write(str);
					bw.newLine();
				}

				// Both streams are closed before the files are copied so the temp file is fully
				// flushed.
				br.close();
				bw.close();
				// An old backup is deleted, then the current config bytes go to Dump.toFile under
				// the .bak name before the temp file's bytes go to the config path.
				File bakFile = new File(configFile.getAbsolutePath() + ".bak");

				if (bakFile.exists()) {
					bakFile.delete();
				}
				FileInputStream is = new FileInputStream(configFile);
				byte[] stored = new byte[is.available()];
				is.read(stored);
				is.close();
				Dump.toFile(configFile.getAbsolutePath() + ".bak", stored);
				is = new FileInputStream(tempFile);
				stored = new byte[is.available()];
				is.read(stored);
				is.close();
				Dump.toFile(configFile.getAbsolutePath(), stored);
				// The temp file is removed only after the config has been overwritten; an
				// exception before this leaves it beside the config.
				tempFile.delete();
			}
		} catch (Exception e) {
			// Any failure, including bad section headers, is shown with the bundle's error.save
			// text and the exception message.
			showMessageError(resources.getString("error.save") + "\n" + e.getMessage());
		} finally {
			// Closing again after the normal path does nothing for these buffered classes, and
			// close errors are ignored.
			try {
				if (br != null) {
					br.close();
				}
				if (bw != null) {
					bw.close();
				}
			} catch (Exception e) {
			}
		}
		// Runs on success and failure alike, so the dialog hides even when the save failed.
		closeBox();
	}

	static {
		// Tries the Windows look and feel once when the class loads; where it is unavailable the
		// exception is ignored and the default look and feel stays.
		try {
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch (Exception ex) {
		}
	}

	/**
	 * Check boxes read by actionSave when writing the matching config keys.
	 */
	private JCheckBox jCheckBoxULJKS;
	private JCheckBox jCheckBoxPIN;
	private JCheckBox jCheckBoxULPKCS12;
	private JCheckBox jCheckBoxSLJKS;
	private JCheckBox jCheckBoxSLPKCS12;
	private JCheckBox jCheckBoxWindows;
	private JCheckBox jCheckBoxFileToken;
	private JTable jTableTerminals;
	private JTable jTableSCards;
	private JTextField jTextFieldFilePath;
	private JButton jButtonSelectFileToken;
	/**
	 * Four empty rows used when CertDialog.getCardParams returns null; transient keeps the table
	 * data out of serialized forms of the dialog.
	 */
	private transient Object[][] smartCards = { { null, null, null, null },
			{ null, null, null, null },
			{ null, null, null, null },
			{ null, null, null, null }
	};
	/**
	 * Static, so it is loaded at class initialization, before any instance field initializer below
	 * uses it; a missing bundle or key throws MissingResourceException.
	 */
	private static final ResourceBundle resources = ResourceBundle.getBundle("com/ixvolix/api/tools/cert/resources/StoreConfigBox");// NOI18N    
	/**
	 * Column headers; their count must match the types array in the smart card table model.
	 */
	private String[] smartCardsTitle = { resources.getString("jTableSCards.columnModel.title0"), // NOI18N 
			resources.getString("jTableSCards.columnModel.title1"),
			resources.getString("jTableSCards.columnModel.title2"),
			resources.getString("jTableSCards.columnModel.title3")
	};
	/**
	 * Three-column default for terminals, replaced when CertDialog.getTerminalParams returns rows.
	 */
	private transient Object[][] terminals = { { null, null, null },
			{ null, null, null },
			{ null, null, null },
			{ null, null, null }
	};

	private String[] terminalsTitle = { resources.getString("jTableTerminal.columnModel.title0"), // NOI18N       
			resources.getString("jTableTerminal.columnModel.title1"),
			resources.getString("jTableTerminal.columnModel.title2") // NOI18N
	};
}
