/*
 * Shows a modal, fixed-size about dialog whose label texts and close action come from the
 * application framework. initComponents creates the components, names them, binds the close button
 * to closeAboutBox, lays them out and only then injects resources by name, so every text depends
 * on keys in the class's resource map that match the component names.
 */
package com.ixvolix.api.pkcs12;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * The about box of the store manager. Its texts come from PKCS12AboutBox.properties, which takes
 * the title, version and vendor from the application's resources.
 */
public class PKCS12AboutBox extends javax.swing.JDialog {

    private static final long serialVersionUID = 1L;

    public PKCS12AboutBox(java.awt.Frame parent) {
        super(parent);
        initComponents();
        // closeButton exists only after initComponents has run, so it can become the default
        // button, the one Enter presses, only here.
        getRootPane().setDefaultButton(closeButton);
    }

    @Action
    public void closeAboutBox() {
        // Both the close button and the window's own close control dispose the dialog, as
        // setDefaultCloseOperation sets below.
        dispose();
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        closeButton = new JButton();
        JLabel appTitleLabel = new JLabel();
        JLabel versionLabel = new JLabel();
        JLabel appVersionLabel = new JLabel();
        JLabel vendorLabel = new JLabel();
        JLabel appVendorLabel = new JLabel();
        JLabel appDescLabel = new JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setName("aboutBox"); // NOI18N
        // Modal, so the caller that shows the box waits until it is closed.
        setModal(true);
        setResizable(false);

        ResourceMap resourceMap = Application.getInstance(PKCS12App.class).getContext().getResourceMap(PKCS12AboutBox.class);
        // The action map binds the methods marked @Action on this class to this instance; the key
        // closeAboutBox must match the method name.
        javax.swing.ActionMap actionMap = Application.getInstance(PKCS12App.class).getContext().getActionMap(PKCS12AboutBox.class, this);
        closeButton.setAction(actionMap.get("closeAboutBox")); // NOI18N
        closeButton.setName("closeButton"); // NOI18N
        // Keeps the inherited style, adds bold and enlarges the size by four points, so a 12-point
        // font becomes a 16-point bold title.
        appTitleLabel.setFont(appTitleLabel.getFont().deriveFont(appTitleLabel.getFont().getStyle() | java.awt.Font.BOLD, appTitleLabel.getFont().getSize() + 4));
        appTitleLabel.setName("appTitleLabel"); // NOI18N
        versionLabel.setName("versionLabel"); // NOI18N
        appVersionLabel.setName("appVersionLabel"); // NOI18N
        vendorLabel.setName("vendorLabel"); // NOI18N
        appVendorLabel.setName("appVendorLabel"); // NOI18N
        appDescLabel.setName("appDescLabel"); // NOI18N

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        // Title, description and close button span the full width, with the button pushed right;
        // the version and vendor captions form one column and their values a second one beside it.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(appTitleLabel)
            .addComponent(appDescLabel)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup().addComponent(versionLabel).addComponent(vendorLabel))
                .addGroup(layout.createParallelGroup().addComponent(appVersionLabel).addComponent(appVendorLabel)))
            .addComponent(closeButton, GroupLayout.Alignment.TRAILING));
        layout.setVerticalGroup(layout.createSequentialGroup()
            .addComponent(appTitleLabel)
            .addComponent(appDescLabel)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(versionLabel).addComponent(appVersionLabel))
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(vendorLabel).addComponent(appVendorLabel))
            .addComponent(closeButton));

        // Resources are injected by component name into the dialog and its children, so this must
        // follow the layout, which adds those children to the content pane.
        resourceMap.injectComponents(this);
        // Packed after injection so the size fits the injected texts.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton closeButton;
    // End of variables declaration//GEN-END:variables
}
