/*
 * Modal about dialog that fills three labels and a Close button from the TerminalMonitor bundle.
 * Close runs closeAboutBox through the application framework's action map and disposes the dialog,
 * as the window close also does. The constructor makes Close the default button, so pressing Enter
 * dismisses the dialog.
 */
package com.ixvolix.api.tools.terminal;

import java.awt.Font;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;

/**
 * Modal dialog with the monitor's title, description and vendor from the TerminalMonitor bundle.
 */
public class AboutBox extends JDialog {

	private static final long serialVersionUID = 1L;

	private JButton closeButton;

	public AboutBox() {
		initComponents();
		// This has to come after initComponents, because closeButton is null until that method
		// creates it.
		getRootPane().setDefaultButton(closeButton);
	}

	@Action
	public void closeAboutBox() {
		dispose();
	}

	private void initComponents() {
		ResourceBundle resource = ResourceBundle.getBundle("com/ixvolix/api/tools/terminal/resources/TerminalMonitor");
		JLabel appTitleLabel = new JLabel(resource.getString("Application.title"));
		JLabel appDescLabel = new JLabel(resource.getString("Application.description"));
		// The vendor line joins two bundle strings with one space.
		JLabel vendorLabel = new JLabel(resource.getString("about.vendor") + " " + resource.getString("Application.vendor"));
		closeButton = new JButton();

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setTitle(resource.getString("about.title"));
		setModal(true);
		setName("aboutBox"); // NOI18N
		setResizable(false);

		// The title keeps its current style with bold added and is 4 points larger than the
		// default label font.
		appTitleLabel.setFont(appTitleLabel.getFont().deriveFont(appTitleLabel.getFont().getStyle() | Font.BOLD, appTitleLabel.getFont().getSize() + 4));
		appTitleLabel.setName("appTitleLabel"); // NOI18N
		appDescLabel.setName("appDescLabel"); // NOI18N
		vendorLabel.setName("vendorLabel"); // NOI18N

		// The text is set after setAction because setAction copies the action's name onto the
		// button.
		closeButton.setAction(Application.getInstance().getContext().getActionMap(AboutBox.class, this).get("closeAboutBox")); // NOI18N
		closeButton.setText(resource.getString("about.close"));
		closeButton.setName("closeButton"); // NOI18N

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setAutoCreateGaps(true);
		layout.setAutoCreateContainerGaps(true);
		layout.setHorizontalGroup(layout.createParallelGroup(Alignment.LEADING)
				.addComponent(appTitleLabel)
				.addComponent(appDescLabel)
				.addComponent(vendorLabel)
				.addComponent(closeButton, Alignment.TRAILING));
		// The 12 px gaps set the vendor line and the button apart, on top of the automatic gaps.
		layout.setVerticalGroup(layout.createSequentialGroup()
				.addComponent(appTitleLabel)
				.addComponent(appDescLabel)
				.addGap(12)
				.addComponent(vendorLabel)
				.addGap(12)
				.addComponent(closeButton));
		pack();
	}
}
