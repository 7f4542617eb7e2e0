package com.ixvolix.api.pdf.signer;

import java.awt.Frame;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * Shows the licence agreement. The agreement counts as accepted when the user ticks the
 * acceptance box and closes the dialog with OK.
 */
public class LicenseViewBox extends javax.swing.JDialog {

    private static final long serialVersionUID = 1L;
    private boolean approved = false;

    /**
     * @param parent Ventana padre
     * @param modal Si es <tt>true</tt> setVisible(true) espera hasta que el diálogo se cierre.
     */
    public LicenseViewBox(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        getRootPane().setDefaultButton(jButtonOK);
    }

    public boolean isApproved() {
        return approved;
    }

    /**
     * Sets the acceptance, for example from a stored configuration, and ticks the box to match.
     */
    public void setApproved(boolean approved) {
        this.approved = approved;
        jCheckBoxAccept.setSelected(approved);
    }

    public JCheckBox getCheckBox() {
        return jCheckBoxAccept;
    }

    /**
     * OK: the agreement is accepted exactly when the box is ticked.
     */
    @Action
    public void closeLicenseBox() {
        approved = jCheckBoxAccept.isSelected();
        setVisible(false);
    }

    private void initComponents() {
        ResourceMap resourceMap = Application.getInstance().getContext().getResourceMap(LicenseViewBox.class);
        javax.swing.JScrollPane jScrollPane1 = new javax.swing.JScrollPane();
        jTextAreaLicense = new javax.swing.JTextArea();
        jCheckBoxAccept = new JCheckBox();
        jButtonOK = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        setTitle(resourceMap.getString("Form.title")); // NOI18N
        setName("licenseBox"); // NOI18N

        jTextAreaLicense.setEditable(false);
        jTextAreaLicense.setLineWrap(true);
        jTextAreaLicense.setWrapStyleWord(true);
        jTextAreaLicense.setRows(12);
        jTextAreaLicense.setColumns(50);
        jTextAreaLicense.setText(resourceMap.getString("license.text")); // NOI18N
        jTextAreaLicense.setCaretPosition(0);
        jTextAreaLicense.setName("jTextAreaLicense"); // NOI18N
        jScrollPane1.setViewportView(jTextAreaLicense);

        jCheckBoxAccept.setText(resourceMap.getString("jCheckBoxAccept.text")); // NOI18N
        jCheckBoxAccept.setName("jCheckBoxAccept"); // NOI18N

        jButtonOK.setAction(Application.getInstance().getContext().getActionMap(LicenseViewBox.class, this).get("closeLicenseBox")); // NOI18N
        jButtonOK.setText(resourceMap.getString("jButtonOK.text")); // NOI18N
        jButtonOK.setName("jButtonOK"); // NOI18N

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jScrollPane1)
                .addComponent(jCheckBoxAccept)
                .addComponent(jButtonOK, GroupLayout.Alignment.TRAILING));
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(jScrollPane1)
                .addComponent(jCheckBoxAccept)
                .addComponent(jButtonOK));
        pack();
    }

    private javax.swing.JButton jButtonOK;
    private JCheckBox jCheckBoxAccept;
    private javax.swing.JTextArea jTextAreaLicense;
}
