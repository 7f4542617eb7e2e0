/*
 * Builds the PDF signer's fixed-size about dialog from two bundles read with the dialog's locale:
 * the PDFSigner bundle gives the name, description, version and vendor lines, and the shared
 * ApiResources bundle gives the window title and button text. The close button runs the framework
 * action closeAboutBox, which disposes the dialog, and Enter triggers it as the default button.
 * Whether the dialog blocks its caller is left to the constructor argument.
 */
package com.ixvolix.api.pdf.signer;

import java.awt.Font;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JLabel;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;

/**
 * Shows the program's name, description, version and vendor.
 */
public class PDFSignerAboutBox extends javax.swing.JDialog {

    private static final long serialVersionUID = 1L;

    /**
     * With modal true, setVisible(true) waits until the dialog is disposed.
     */
    public PDFSignerAboutBox(PDFSignerView parent, boolean modal) {
        super(parent, modal);
        initComponents();
        getRootPane().setDefaultButton(closeButton);
    }

    @Action
    public void closeAboutBox() {
        dispose();
    }

    private void initComponents() {
        // The bundles are read once while the dialog is built, so a language change takes effect
        // only in a dialog created afterwards.
        ResourceBundle resource = ResourceBundle.getBundle("com/ixvolix/api/pdf/signer/resources/PDFSigner", getLocale());
        ResourceBundle api_resource = ResourceBundle.getBundle("com/ixvolix/api/resources/ApiResources", getLocale());
        JLabel appTitleLabel = new JLabel(resource.getString("Application.name"));
        JLabel appDescLabel = new JLabel(resource.getString("Application.description"));
        // Each of these two labels joins a caption key, a space and a value key.
        JLabel versionLabel = new JLabel(resource.getString("about.version") + " " + resource.getString("Application.version"));
        JLabel vendorLabel = new JLabel(resource.getString("about.vendor") + " " + resource.getString("Application.vendor"));
        closeButton = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(api_resource.getString("button.about")); // NOI18N
        setName("aboutBox"); // NOI18N
        setResizable(false);

        // Passing Font.BOLD as the style replaces any italic with plain bold, and the size grows
        // by 4; a 12-point font becomes 16-point bold.
        appTitleLabel.setFont(appTitleLabel.getFont().deriveFont(Font.BOLD, appTitleLabel.getFont().getSize() + 4));
        appTitleLabel.setName("appTitleLabel"); // NOI18N
        appDescLabel.setName("appDescLabel"); // NOI18N
        versionLabel.setName("versionLabel"); // NOI18N
        vendorLabel.setName("vendorLabel"); // NOI18N

        // The no-argument getInstance returns the running application, whose context maps
        // closeAboutBox on this dialog to the button.
        closeButton.setAction(Application.getInstance().getContext().getActionMap(PDFSignerAboutBox.class, this).get("closeAboutBox")); // NOI18N
        closeButton.setText(api_resource.getString("button.close")); // NOI18N
        closeButton.setName("closeButton"); // NOI18N

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(appTitleLabel)
                .addComponent(appDescLabel)
                .addComponent(versionLabel)
                .addComponent(vendorLabel)
                .addComponent(closeButton, GroupLayout.Alignment.TRAILING));
        // The 12-pixel gaps set the version lines apart from the description and the button.
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(appTitleLabel)
                .addComponent(appDescLabel)
                .addGap(12)
                .addComponent(versionLabel)
                .addComponent(vendorLabel)
                .addGap(12)
                .addComponent(closeButton));
        pack();
    }

    private javax.swing.JButton closeButton;
}
