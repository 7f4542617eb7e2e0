/*
 * Builds a modal, fixed-size about dialog whose labels come from two sources: the application
 * framework's resource map for P7SignerAboutBox supplies the title, description, version and
 * vendor, and the shared ApiResources bundle supplies the window title and button text. The close
 * button is tied to the framework action closeAboutBox, which disposes the dialog, and it is also
 * the default button.
 */
package com.ixvolix.api.p7.signer;

import java.awt.Font;
import java.awt.Frame;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * Shows the program's title, description, version and vendor from the application's resources.
 */
@SuppressWarnings("serial")
public class P7SignerAboutBox extends JDialog {

    public P7SignerAboutBox(Frame parent) {
        super(parent);
        initComponents();
        // Making Close the default button lets Enter dismiss the dialog.
        getRootPane().setDefaultButton(closeButton);
    }

    @Action
    public void closeAboutBox() {
        dispose();
    }

    private void initComponents() {
        // The resource map is reached through the P7Signer application's context, so the dialog
        // expects that application to be the one running.
        ResourceMap resourceMap = Application.getInstance(P7Signer.class).getContext().getResourceMap(P7SignerAboutBox.class);
        ResourceBundle api_resource = ResourceBundle.getBundle("com/ixvolix/api/resources/ApiResources");
        JLabel appTitleLabel = new JLabel(resourceMap.getString("Application.title"));
        JLabel appDescLabel = new JLabel(resourceMap.getString("Application.description"));
        // Each of these two labels joins a caption key and a value key with one space, for example
        // the about.version text, a space, then Application.version.
        JLabel versionLabel = new JLabel(resourceMap.getString("about.version") + " " + resourceMap.getString("Application.version"));
        JLabel vendorLabel = new JLabel(resourceMap.getString("about.vendor") + " " + resourceMap.getString("Application.vendor"));
        closeButton = new JButton();

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setTitle(api_resource.getString("button.about"));
        // Because the dialog is modal, setVisible(true) blocks its caller until closeAboutBox
        // disposes it.
        setModal(true);
        setName("aboutBox"); // NOI18N
        setResizable(false);

        // The title keeps its current style with bold added and grows by 4 points; a plain
        // 12-point font becomes bold 16-point.
        appTitleLabel.setFont(appTitleLabel.getFont().deriveFont(appTitleLabel.getFont().getStyle() | Font.BOLD, appTitleLabel.getFont().getSize() + 4));
        appTitleLabel.setName("appTitleLabel"); // NOI18N
        appDescLabel.setName("appDescLabel"); // NOI18N
        versionLabel.setName("versionLabel"); // NOI18N
        vendorLabel.setName("vendorLabel"); // NOI18N

        // setText after setAction replaces the name taken from the action with the bundle text,
        // while the click still runs closeAboutBox.
        closeButton.setAction(Application.getInstance(P7Signer.class).getContext().getActionMap(P7SignerAboutBox.class, this).get("closeAboutBox")); // NOI18N
        closeButton.setText(api_resource.getString("button.close"));
        closeButton.setName("closeButton"); // NOI18N

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        layout.setHorizontalGroup(layout.createParallelGroup(Alignment.LEADING)
                .addComponent(appTitleLabel)
                .addComponent(appDescLabel)
                .addComponent(versionLabel)
                .addComponent(vendorLabel)
                .addComponent(closeButton, Alignment.TRAILING));
        // The 12-pixel gaps separate the title block, the version block and the button.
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

    private JButton closeButton;
}
