/*
 * First step of the certificate export flow: it asks whether the private key should be exported
 * with the certificate, then opens the next step. A caller constructs it, calls setPrivateKeyBool
 * to say whether an exportable key exists, and shows it; setPrivateKeyBool both fills the note and
 * decides whether Yes can be chosen. actionNext hides this dialog and opens Export_2 when a key
 * will be exported, otherwise Export_3, passing this dialog to it through setParent. The
 * deleteAfterExport flag is cleared by both buttons, can be set afterwards through the
 * package-visible setter, and is read back by getDeleteCertificate.
 */
package com.ixvolix.api.tools.cert;

import java.awt.Font;
import java.util.ResourceBundle;

import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;

public class Export_1 extends JDialog {

	private static final long serialVersionUID = 5396189017438862112L;

	/**
	 * Kept on the instance for setPrivateKeyBool, which swaps the note text after construction; it
	 * is transient because ResourceBundle is not Serializable.
	 */
	final transient ResourceBundle resources = ResourceBundle.getBundle("com/ixvolix/api/tools/cert/resources/Export");

	/**
	 * Whether the caller reported an exportable private key; actionNext offers the key-export step
	 * only when this is true and Yes is selected.
	 */
	private boolean isPrivateKey = false;

	/**
	 * Reset to false whenever the user presses Next or Cancel, so any true value has to be set
	 * through setDeleteAfterExport after this dialog has moved on.
	 */
	private boolean deleteAfterExport = false;

	protected void setDeleteAfterExport(boolean deleteAfterExport) {
		this.deleteAfterExport = deleteAfterExport;
	}

	protected boolean getDeleteCertificate() {
		return deleteAfterExport;
	}
	
	private JTextArea jTextAreaNote;
	private JRadioButton jRadioButtonNo;
	private JRadioButton jRadioButtonYes;

	/** Creates new form Export_1 */
	public Export_1(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
		// A null argument to setLocationRelativeTo centres the window on the screen, whatever
		// parent was passed to the constructor.
		setLocationRelativeTo(null);
		repaint();
	}

	// <editor-fold defaultstate="collapsed"
	// desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		ButtonGroup buttonGroup1 = new ButtonGroup();
		JLabel jLabelPrivKey = new JLabel();
		JSeparator jSeparator1 = new JSeparator();
		JScrollPane jScrollPane1 = new JScrollPane();
		JTextArea jTextArea1 = new JTextArea();
		JScrollPane jScrollPane2 = new JScrollPane();
		JTextArea jTextArea2 = new JTextArea();
		JLabel jLabel1 = new JLabel();
		jRadioButtonYes = new JRadioButton();
		jRadioButtonNo = new JRadioButton();
		JLabel jLabelNote = new JLabel();
		JScrollPane jScrollPane3 = new JScrollPane();
		jTextAreaNote = new JTextArea();
		JSeparator jSeparator2 = new JSeparator();
		JButton jButtonNext = new JButton();
		JButton jButtonCancel = new JButton();

		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		ResourceBundle resourceBundle = ResourceBundle.getBundle("com/ixvolix/api/tools/cert/resources/Export");
		setTitle(resourceBundle.getString("export.title"));
		// Forces modality on even if the constructor was asked for a non-modal dialog, so showing
		// it blocks the caller until a button hides it.
		setModal(true);

		jLabelPrivKey.setFont(new java.awt.Font("Tahoma", Font.BOLD, 11));
		jLabelPrivKey.setText(resourceBundle.getString("export.privKey.title"));
		jLabelPrivKey.setName("jLabelPrivKey"); // NOI18N

		jSeparator1.setName("jSeparator1"); // NOI18N

		jScrollPane1.setBorder(null);
		jScrollPane1.setName("jScrollPane1"); // NOI18N

		jTextArea1.setBackground(new java.awt.Color(236, 233, 216));
		jTextArea1.setColumns(20);
		jTextArea1.setEditable(false);
		jTextArea1.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 11));
		jTextArea1.setLineWrap(true);
		jTextArea1.setRows(2);
		jTextArea1.setText(resourceBundle.getString("export.privKey.detail"));
		jTextArea1.setWrapStyleWord(true);
		jTextArea1.setBorder(null);
		jTextArea1.setName("jTextArea1"); // NOI18N
		jScrollPane1.setViewportView(jTextArea1);

		jScrollPane2.setBorder(null);
		jScrollPane2.setName("jScrollPane2"); // NOI18N

		jTextArea2.setBackground(new java.awt.Color(236, 233, 216));
		jTextArea2.setColumns(20);
		jTextArea2.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 11));
		jTextArea2.setLineWrap(true);
		jTextArea2.setRows(4);
		jTextArea2.setText(resourceBundle.getString("store.passw"));
		jTextArea2.setWrapStyleWord(true);
		jTextArea2.setBorder(null);
		jTextArea2.setName("jTextArea2"); // NOI18N
		jScrollPane2.setViewportView(jTextArea2);

		jLabel1.setFont(new java.awt.Font("Tahoma", Font.BOLD, 11));
		jLabel1.setText(resourceBundle.getString("export.privKey"));
		jLabel1.setName("jLabel1"); // NOI18N

		// Both radio buttons share one ButtonGroup, so selecting No in setPrivateKeyBool clears
		// any earlier Yes.
		buttonGroup1.add(jRadioButtonYes);
		jRadioButtonYes.setText(resourceBundle.getString("export.privKey.yes"));
		jRadioButtonYes.setName("jRadioButtonYes"); // NOI18N

		buttonGroup1.add(jRadioButtonNo);
		jRadioButtonNo.setText(resourceBundle.getString("export.privKey.no"));
		jRadioButtonNo.setName("jRadioButtonNo"); // NOI18N

		jLabelNote.setName("jLabelNote"); // NOI18N

		jScrollPane3.setBorder(null);
		jScrollPane3.setName("jScrollPane3"); // NOI18N

		jTextAreaNote.setBackground(new java.awt.Color(236, 233, 216));
		jTextAreaNote.setColumns(20);
		jTextAreaNote.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 11));
		jTextAreaNote.setLineWrap(true);
		jTextAreaNote.setRows(2);
		jTextAreaNote.setWrapStyleWord(true);
		jTextAreaNote.setBorder(null);
		jTextAreaNote.setName("jTextAreaNote"); // NOI18N
		jScrollPane3.setViewportView(jTextAreaNote);

		jSeparator2.setName("jSeparator2"); // NOI18N

		ActionMap actionMap = Application.getInstance().getContext()
				.getActionMap(com.ixvolix.api.tools.cert.Export_1.class, this);
		// Bound by name to the @Action methods below; renaming actionNext or closeWindow leaves
		// these buttons without an action.
		jButtonNext.setAction(actionMap.get("actionNext")); // NOI18N
		jButtonNext.setText(resourceBundle.getString("button.next"));
		jButtonNext.setName("jButtonNext"); // NOI18N

		jButtonCancel.setAction(actionMap.get("closeWindow")); // NOI18N
		jButtonCancel.setText(resourceBundle.getString("button.cancel"));
		jButtonCancel.setName("jButtonCancel"); // NOI18N

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// The 280-pixel minimum gap in the last row pushes Next and Cancel to the right edge.
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup().addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addGroup(layout.createSequentialGroup().addComponent(jSeparator1, GroupLayout.DEFAULT_SIZE, 416, Short.MAX_VALUE)
										.addContainerGap())
								.addGroup(layout.createSequentialGroup()
										.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
												.addGroup(layout.createSequentialGroup().addGap(10, 10, 10).addComponent(jScrollPane1,
														GroupLayout.DEFAULT_SIZE, 406, Short.MAX_VALUE))
												.addComponent(jLabelPrivKey))
										.addContainerGap())))
				.addGroup(layout.createSequentialGroup().addGap(20, 20, 20).addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(jLabel1).addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 406, Short.MAX_VALUE)
						.addGroup(layout.createSequentialGroup().addGap(10, 10, 10)
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
										.addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 396, Short.MAX_VALUE)
										.addComponent(jRadioButtonNo).addComponent(jRadioButtonYes).addComponent(jLabelNote))))
						.addContainerGap())
				.addGroup(layout.createSequentialGroup().addContainerGap()
						.addComponent(jSeparator2, GroupLayout.DEFAULT_SIZE, 416, Short.MAX_VALUE).addContainerGap())
				.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addContainerGap(280, Short.MAX_VALUE)
						.addComponent(jButtonNext).addGap(18, 18, 18).addComponent(jButtonCancel).addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup().addContainerGap().addComponent(jLabelPrivKey).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 47, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(15, 15, 15)
						.addComponent(jLabel1).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(jRadioButtonYes)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jRadioButtonNo)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jLabelNote)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(jScrollPane3, GroupLayout.PREFERRED_SIZE, 48, GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18)
						.addComponent(jSeparator2, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jButtonCancel).addComponent(jButtonNext))
						.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

		pack();
	}// </editor-fold>//GEN-END:initComponents

	/**
	 * Must run before the dialog is shown, because until then Yes stays enabled, neither choice is
	 * selected and the note is empty. Both branches select No, so the default is never to export
	 * the key, and with a non-exportable key Yes is also disabled, leaving No as the only choice.
	 * Example: setPrivateKeyBool(false) shows the "privKey.nonExportable" note and greys out Yes.
	 */
	protected void setPrivateKeyBool(boolean isPrivateKey) {
		this.isPrivateKey = isPrivateKey;
		if (isPrivateKey) {
			jTextAreaNote.setText(resources.getString("privKey.isExportable"));
			jRadioButtonYes.setEnabled(true);
		} else {
			jTextAreaNote.setText(resources.getString("privKey.nonExportable"));
			jRadioButtonYes.setEnabled(false);
		}
		jRadioButtonNo.setSelected(true);
		repaint();
	}

	@Action
	public void closeWindow() {
		// Cancel leaves no pending deletion, then disposes this dialog so the flow ends here.
		deleteAfterExport = false;
		dispose();
		setVisible(false);
	};

	@Action
	public void actionNext() {
		// Hides before opening the next step so only one page is on screen; the dialog is not
		// disposed, which keeps its state readable by the step that receives it through setParent.
		deleteAfterExport = false;
		setVisible(false);
		repaint();
		// Takes the key-export path only when Yes is chosen and the caller reported an exportable
		// key; for example, with isPrivateKey false the flow goes to Export_3 whatever the radio
		// state.
		if (jRadioButtonYes.isSelected() && isPrivateKey) {
			// The next step is built with a null owner and reaches this dialog only through
			// setParent.
			Export_2 pbed = new Export_2(null, true);
			pbed.setParent(this);
			pbed.setVisible(true);
		} else {
			Export_3 pbed = new Export_3(null, true);
			pbed.setParent(this);
			pbed.setVisible(true);
		}
	};

	static {
		// Runs once when the class loads, before any instance builds its components, so they pick
		// up the Windows look and feel where it exists. Any failure, such as on a platform without
		// it, is ignored and the current look and feel stays.
		try {
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch (Exception e) {
			// nop
		}
	}

}
