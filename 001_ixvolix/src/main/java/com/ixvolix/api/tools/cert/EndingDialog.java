/*
 * Shows a read-only summary text under a bold heading and records whether the user left it with OK
 * or in some other way. A caller fills it through setText and setLabel, makes it visible, then
 * reads isCanceled once it is hidden. The OK and Cancel buttons are wired through the Swing
 * Application Framework action map, which finds the @Action methods by the names "actionOK" and
 * "closeWindow", so renaming either method unhooks its button. isCancel starts true, setText and
 * closeWindow set it true, and only actionOK sets it false.
 */
package com.ixvolix.api.tools.cert;

import java.awt.Font;
import java.util.ResourceBundle;

import javax.swing.ActionMap;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;

public class EndingDialog extends JDialog {

	private static final long serialVersionUID = 7535675674050785925L;

	private JLabel jLabel1;
	private JTextArea jTextAreaResume;
	/**
	 * Outcome read through isCanceled. It defaults to cancelled, so closing the window with the
	 * frame control counts as a cancel unless OK was pressed since the last setText, because that
	 * close disposes the dialog without touching this flag.
	 */
	private boolean isCancel = true;

	/**
	 * Resets the outcome to cancelled before replacing the summary, so a dialog reused for a new
	 * text never reports an OK given for an earlier one.
	 */
	protected void setText(String text) {
		isCancel = true;
		jTextAreaResume.setText(text);
		jTextAreaResume.repaint();
	}

	/** Creates new form EndingDialog */
	public EndingDialog(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
	}

	// <editor-fold defaultstate="collapsed"
	// desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		jLabel1 = new JLabel();
		JSeparator jSeparator1 = new JSeparator();
		JLabel jLabel2 = new JLabel();
		JScrollPane jScrollPane1 = new JScrollPane();
		jTextAreaResume = new JTextArea();
		JSeparator jSeparator2 = new JSeparator();
		JButton jButtonOK = new JButton();
		JButton jButtonCancel = new JButton();

		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// Title and heading both take the "res.end" entry from the Export bundle; a missing key
		// makes getString throw MissingResourceException during construction.
		ResourceBundle resourceBundle = ResourceBundle.getBundle("com/ixvolix/api/tools/cert/resources/Export");
		setTitle(resourceBundle.getString("res.end"));
		setLocationByPlatform(true);

		jLabel1.setFont(new java.awt.Font("Tahoma", Font.BOLD, 12)); // NOI18N
		jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel1.setText(resourceBundle.getString("res.end"));
		jLabel1.setFocusable(false);
		jLabel1.setName("jLabel1"); // NOI18N

		jSeparator1.setName("jSeparator1"); // NOI18N

		jLabel2.setText(resourceBundle.getString("res.param"));
		jLabel2.setName("jLabel2"); // NOI18N

		jScrollPane1.setName("jScrollPane1"); // NOI18N

		// Twenty columns by five rows is only the preferred size; line and word wrapping keep long
		// summaries inside the scroll pane's width instead of scrolling sideways.
		jTextAreaResume.setColumns(20);
		jTextAreaResume.setEditable(false);
		jTextAreaResume.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 11)); // NOI18N
		jTextAreaResume.setLineWrap(true);
		jTextAreaResume.setRows(5);
		jTextAreaResume.setWrapStyleWord(true);
		jTextAreaResume.setFocusable(false);
		jTextAreaResume.setName("jTextAreaResume"); // NOI18N
		jScrollPane1.setViewportView(jTextAreaResume);

		jSeparator2.setName("jSeparator2"); // NOI18N

		// The map is built for this instance, so the bound actions call actionOK and closeWindow
		// on this dialog and not on another one.
		ActionMap actionMap = Application.getInstance().getContext()
				.getActionMap(com.ixvolix.api.tools.cert.EndingDialog.class, this);
		jButtonOK.setAction(actionMap.get("actionOK")); // NOI18N
		// Calling setText after setAction replaces the caption the action supplied, so the visible
		// label comes from the bundle.
		jButtonOK.setText(resourceBundle.getString("button.OK"));
		jButtonOK.setName("jButtonOK"); // NOI18N
		jButtonOK.setMinimumSize(new java.awt.Dimension(60, 23));
		jButtonOK.setNextFocusableComponent(jButtonCancel);

		jButtonCancel.setAction(actionMap.get("closeWindow")); // NOI18N
		jButtonCancel.setText(resourceBundle.getString("button.cancel"));
		jButtonCancel.setName("jButtonCancel"); // NOI18N
		jButtonCancel.setNextFocusableComponent(jButtonOK);

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(GroupLayout.Alignment.TRAILING,
				layout.createSequentialGroup().addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
								.addComponent(jScrollPane1, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
								.addComponent(jSeparator1, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
								.addComponent(jLabel1, GroupLayout.Alignment.LEADING)
								.addComponent(jLabel2, GroupLayout.Alignment.LEADING)
								.addGroup(layout.createSequentialGroup().addComponent(jButtonOK).addGap(18, 18, 18).addComponent(jButtonCancel))
								.addComponent(jSeparator2, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE))
						.addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup().addContainerGap().addComponent(jLabel1).addGap(18, 18, 18)
						.addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jLabel2)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 147, Short.MAX_VALUE).addGap(18, 18, 18)
						.addComponent(jSeparator2, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jButtonCancel).addComponent(jButtonOK))
						.addContainerGap()));

		pack();
	}// </editor-fold>//GEN-END:initComponents

	@Action
	public void closeWindow() {
		isCancel = true;
		dispose();
		setVisible(false);
	};

	@Action
	public void actionOK() {
		// Hides without disposing, so the caller can still read isCanceled after its
		// setVisible(true) call returns.
		isCancel = false;
		setVisible(false);
	};

	protected boolean isCanceled() {
		return isCancel;
	}

	protected void setLabel(String text) {
		jLabel1.setText(text);
	}
}
