/*
 * Prompts for a single line of text used as a friendly name and hands it back through
 * getFriendlyName. A caller may pre-fill it with setFriendlyName, shows the dialog, then reads the
 * value once it closes. Only actionOK, reached from the OK button or the Enter key in the text
 * field, copies the field into friendlyName. Cancel and the window close control dispose without
 * copying, so they return the earlier value, which starts as the empty string.
 */
package com.ixvolix.api.tools.cert;

import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.ActionMap;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;

public class FriendlyNameDialog extends JDialog {

	private static final long serialVersionUID = -6493112452354977553L;

	/**
	 * Result returned by getFriendlyName; it changes only through setFriendlyName or a confirmed
	 * actionOK, never on cancel.
	 */
	private String friendlyName = "";
	private JTextField jTextField1;

	/** Creates new form FriendlyNameDialog */
	public FriendlyNameDialog(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
		// A null argument centres the dialog on the screen, taking the place of the platform
		// location requested in initComponents.
		setLocationRelativeTo(null);
		repaint();
	}

	// <editor-fold defaultstate="collapsed"
	// desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		JLabel jLabel1 = new JLabel();
		jTextField1 = new JTextField();
		JSeparator jSeparator1 = new JSeparator();
		JButton jButton1 = new JButton();
		JButton jButton2 = new JButton();

		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		ResourceBundle resourceBundle = ResourceBundle.getBundle("com/ixvolix/api/tools/cert/resources/Export");
		setTitle(resourceBundle.getString("frName.title"));
		setLocationByPlatform(true);
		setModal(true);

		jLabel1.setText(resourceBundle.getString("frName.title"));
		jLabel1.setFocusable(false);
		jLabel1.setName("jLabel1"); // NOI18N

		jTextField1.setName("jTextField1"); // NOI18N
		// Enter is caught on key press, so typing a name and pressing Enter confirms it just like
		// the OK button.
		jTextField1.addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyPressed(java.awt.event.KeyEvent evt) {
				jTextField1KeyPressed(evt);
			}
		});

		jSeparator1.setName("jSeparator1"); // NOI18N

		ActionMap actionMap = Application.getInstance().getContext()
				.getActionMap(com.ixvolix.api.tools.cert.FriendlyNameDialog.class, this);
		// Bound by name to the @Action methods actionOK and actionCancel on this instance, so
		// renaming either method unhooks its button.
		jButton1.setAction(actionMap.get("actionOK")); // NOI18N
		jButton1.setText(resourceBundle.getString("button.OK"));
		jButton1.setName("jButton1"); // NOI18N
		jButton1.setMinimumSize(new java.awt.Dimension(60, 23));

		jButton2.setAction(actionMap.get("actionCancel")); // NOI18N
		jButton2.setText(resourceBundle.getString("button.cancel"));
		jButton2.setName("jButton2"); // NOI18N

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
										.addGroup(layout.createSequentialGroup().addContainerGap().addComponent(jLabel1))
										.addGroup(layout.createSequentialGroup().addGap(35, 35, 35).addComponent(jTextField1, GroupLayout.PREFERRED_SIZE,
												237, GroupLayout.PREFERRED_SIZE))
										.addGroup(GroupLayout.Alignment.TRAILING,
												layout.createSequentialGroup().addContainerGap().addComponent(jButton1)
														.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(jButton2)))
								.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addContainerGap().addComponent(jSeparator1,
										GroupLayout.DEFAULT_SIZE, 262, Short.MAX_VALUE)))
						.addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup().addContainerGap().addComponent(jLabel1).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(25, 25, 25)
						.addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jButton2).addComponent(jButton1))
						.addContainerGap(15, Short.MAX_VALUE)));

		pack();
	}// </editor-fold>//GEN-END:initComponents

	/**
	 * Any key other than Enter is left to the text field's normal handling.
	 */
	private void jTextField1KeyPressed(java.awt.event.KeyEvent evt) {
		if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
			actionOK();
		}
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	@Action
	public void closeWindow() {
		dispose();
		setVisible(false);
	};

	@Action
	public void actionCancel() {
		closeWindow();
	}

	@Action
	public void actionOK() {
		// Copies the text before closing so the value stays readable after dispose; an empty field
		// yields the empty string, not null.
		friendlyName = jTextField1.getText();
		closeWindow();
	};

	/**
	 * @param friendlyName
	 *            the friendlyName to set
	 */
	public void setFriendlyName(String friendlyName) {
		// A null argument leaves both the stored name and the field untouched. Any other value,
		// including the empty string, replaces both, so the field starts out showing what a cancel
		// would return.
		if (friendlyName != null) {
			this.friendlyName = friendlyName;
			jTextField1.setText(friendlyName);
		}
	}

}
