/*
 * Lets the user change the signing certificate and the time-stamp server addresses, reading from
 * and writing back to static state held by P7SignerView. Each time the frame becomes visible,
 * readSettings copies the view's certificate names, its selected index and the tsa.0, tsa.1 and
 * tsa.default properties into the controls. OK passes the chosen index back to the view and to its
 * signing-tab combo box, rewrites the two addresses in the view's config file, then calls setTsa
 * and setProperties in that order. Cancel and the window's close box only hide the frame, so
 * unsaved edits are dropped and the next showing reloads the view's values.
 */
package com.ixvolix.api.p7.signer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Edits the settings P7SignerView keeps in its statics: the signing certificate and the two TSA
 * addresses with the one used by default. OK writes them to p7signer.cfg.
 */
@SuppressWarnings("serial")
public class ConfigFrame extends JFrame {

    /**
     * Both bundles are looked up with the default locale when the frame is constructed, so the
     * texts set in initComponents keep that language for the life of the frame.
     */
    private ResourceBundle resource = ResourceBundle.getBundle("com/ixvolix/api/p7/signer/resources/P7Signer");
    private ResourceBundle api_resource = ResourceBundle.getBundle("com/ixvolix/api/resources/ApiResources");

    public ConfigFrame() {
        // initComponents ends with pack, which gives the frame its size; centring with a null
        // reference then places that size in the middle of the screen, so the two calls must stay
        // in this order.
        initComponents();
        setLocationRelativeTo(null);
    }

    /**
     * The fields are filled from the view's current settings each time the frame is shown.
     */
    @Override
    public void setVisible(boolean visible) {
        // readSettings runs before the frame appears, so it never shows stale values; hiding skips
        // it and leaves the fields as they are.
        if (visible) {
            readSettings();
        }
        super.setVisible(visible);
    }

    private void readSettings() {
        // A null name list becomes an empty array, which gives an empty combo box instead of a
        // failure in the model constructor.
        String[] names = P7SignerView.certNames == null ? new String[0] : P7SignerView.certNames;
        jComboBoxCert.setModel(new DefaultComboBoxModel<String>(names));
        // An index past the end of the list is skipped, and the box keeps the model's first item.
        // For example, with two names and index 3 the first name shows.
        if (P7SignerView.certificateIndex < names.length) {
            jComboBoxCert.setSelectedIndex(P7SignerView.certificateIndex);
        }
        // The view button is enabled only when at least one certificate is loaded.
        jButtonViewCert.setEnabled(P7SignerView.certificates != null && P7SignerView.certificates.size() > 0);
        // With no loaded properties both fields come out blank and the first radio button is
        // chosen.
        Properties properties = P7SignerView.properties == null ? new Properties() : P7SignerView.properties;
        jTextFieldTsa0.setText(properties.getProperty("tsa.0", ""));
        jTextFieldTsa1.setText(properties.getProperty("tsa.1", ""));
        // Only the exact text "1" selects the second address. Any other value, including a missing
        // key or "2", selects the first.
        if ("1".equals(properties.getProperty("tsa.default"))) {
            jRadioButtonTsa1.setSelected(true);
        }
        else {
            jRadioButtonTsa0.setSelected(true);
        }
    }

    private void jButtonViewCertActionPerformed(ActionEvent evt) {
        // The index is used directly on P7SignerView.certificates, which relies on certNames
        // listing the certificates in the same order. With nothing selected the index is -1 and no
        // viewer opens.
        int index = jComboBoxCert.getSelectedIndex();
        try {
            if (index >= 0 && index < P7SignerView.certificates.size()) {
                P7SignerView.viewCert(P7SignerView.certificates.get(index).getEncoded());
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * The chosen certificate also becomes the one selected on the signing tab. The addresses are
     * stored first, because setProperties reloads the file before it adds the certificate and the
     * default TSA.
     */
    private void jButtonOKActionPerformed(ActionEvent evt) {
        // The certificate choice is applied even when no config file is set, because the file
        // block below is skipped on its own.
        int index = jComboBoxCert.getSelectedIndex();
        if (index >= 0 && P7SignerView.certificates != null && index < P7SignerView.certificates.size()) {
            P7SignerView.setCertificateIndex(index);
            // The signing-tab box may not exist yet or may hold fewer items, so it is updated only
            // when the index fits.
            if (P7SignerView.jComboBox1 != null && index < P7SignerView.jComboBox1.getItemCount()) {
                P7SignerView.jComboBox1.setSelectedIndex(index);
            }
        }
        // Addresses are trimmed, and an empty field is stored as an empty string, not removed from
        // the file.
        String tsa0 = jTextFieldTsa0.getText().trim();
        String tsa1 = jTextFieldTsa1.getText().trim();
        if (P7SignerView.configFile != null && P7SignerView.properties != null) {
            try {
                // The file is read again instead of reusing the view's properties, so keys other
                // than tsa.0 and tsa.1 in it are written back unchanged.
                Properties stored = new Properties();
                try (FileInputStream in = new FileInputStream(P7SignerView.configFile)) {
                    stored.load(in);
                }
                stored.setProperty("tsa.0", tsa0);
                stored.setProperty("tsa.1", tsa1);
                try (FileOutputStream out = new FileOutputStream(P7SignerView.configFile)) {
                    stored.store(out, "");
                }
            }
            catch (IOException exc) {
                // A read or write failure is only logged; setTsa and setProperties below still run
                // with the addresses from the fields.
                Logger.getLogger(ConfigFrame.class.getName()).log(Level.SEVERE, null, exc);
            }
            // The selected radio button picks which trimmed address becomes current. For example,
            // fields "a" and " b " with the second button selected pass "b".
            P7SignerView.setTsa(jRadioButtonTsa1.isSelected() ? tsa1 : tsa0);
            P7SignerView.setProperties();
        }
        // The frame is hidden, not disposed, so the same instance can be shown again and reloaded
        // by setVisible.
        setVisible(false);
    }

    private void jButtonCancelActionPerformed(ActionEvent evt) {
        setVisible(false);
    }

    private void initComponents() {
        JPanel jPanelCert = new JPanel();
        JPanel jPanelTsa = new JPanel();
        jComboBoxCert = new JComboBox<String>();
        jButtonViewCert = new JButton();
        jRadioButtonTsa0 = new JRadioButton();
        jRadioButtonTsa1 = new JRadioButton();
        jTextFieldTsa0 = new JTextField(30);
        jTextFieldTsa1 = new JTextField(30);
        JButton jButtonOK = new JButton();
        JButton jButtonCancel = new JButton();
        ButtonGroup buttonGroupTsa = new ButtonGroup();

        // Closing the window hides it, which has the same effect as Cancel.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        setTitle(api_resource.getString("cfg.change"));
        setName("configFrame"); // NOI18N

        jPanelCert.setBorder(BorderFactory.createTitledBorder(resource.getString("config.cert")));
        jComboBoxCert.setName("jComboBoxCert"); // NOI18N
        jButtonViewCert.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                jButtonViewCertActionPerformed(evt);
            }
        });
        jButtonViewCert.setText(api_resource.getString("button.viewCert"));
        jButtonViewCert.setName("jButtonViewCert"); // NOI18N

        jPanelTsa.setBorder(BorderFactory.createTitledBorder(resource.getString("config.tsa")));
        // The group keeps at most one radio button selected, and readSettings always selects one
        // of them.
        buttonGroupTsa.add(jRadioButtonTsa0);
        buttonGroupTsa.add(jRadioButtonTsa1);
        // The buttons are labelled 1 and 2, while the property keys they stand for are tsa.0 and
        // tsa.1.
        jRadioButtonTsa0.setText("1");
        jRadioButtonTsa0.setToolTipText(resource.getString("config.tsa.default"));
        jRadioButtonTsa0.setName("jRadioButtonTsa0"); // NOI18N
        jRadioButtonTsa1.setText("2");
        jRadioButtonTsa1.setToolTipText(resource.getString("config.tsa.default"));
        jRadioButtonTsa1.setName("jRadioButtonTsa1"); // NOI18N
        jTextFieldTsa0.setName("jTextFieldTsa0"); // NOI18N
        jTextFieldTsa1.setName("jTextFieldTsa1"); // NOI18N

        jButtonOK.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });
        jButtonOK.setText(api_resource.getString("button.ok"));
        jButtonOK.setName("jButtonOK"); // NOI18N
        jButtonCancel.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                jButtonCancelActionPerformed(evt);
            }
        });
        jButtonCancel.setText(api_resource.getString("button.cancel"));
        jButtonCancel.setName("jButtonCancel"); // NOI18N

        GroupLayout certLayout = new GroupLayout(jPanelCert);
        jPanelCert.setLayout(certLayout);
        certLayout.setAutoCreateGaps(true);
        certLayout.setAutoCreateContainerGaps(true);
        // The combo box has minimum width 0, preferred width 300 and no upper bound, so it takes
        // any extra width while the view button keeps its own size.
        certLayout.setHorizontalGroup(certLayout.createSequentialGroup()
                .addComponent(jComboBoxCert, 0, 300, Short.MAX_VALUE).addComponent(jButtonViewCert));
        certLayout.setVerticalGroup(certLayout.createParallelGroup(Alignment.BASELINE)
                .addComponent(jComboBoxCert, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(jButtonViewCert));

        GroupLayout tsaLayout = new GroupLayout(jPanelTsa);
        jPanelTsa.setLayout(tsaLayout);
        tsaLayout.setAutoCreateGaps(true);
        tsaLayout.setAutoCreateContainerGaps(true);
        tsaLayout.setHorizontalGroup(tsaLayout.createSequentialGroup()
                .addGroup(tsaLayout.createParallelGroup().addComponent(jRadioButtonTsa0).addComponent(jRadioButtonTsa1))
                .addGroup(tsaLayout.createParallelGroup().addComponent(jTextFieldTsa0).addComponent(jTextFieldTsa1)));
        tsaLayout.setVerticalGroup(tsaLayout.createSequentialGroup()
                .addGroup(tsaLayout.createParallelGroup(Alignment.BASELINE).addComponent(jRadioButtonTsa0)
                        .addComponent(jTextFieldTsa0, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGroup(tsaLayout.createParallelGroup(Alignment.BASELINE).addComponent(jRadioButtonTsa1)
                        .addComponent(jTextFieldTsa1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)));

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        // Trailing alignment pushes the OK and Cancel pair to the right edge under the two panels.
        layout.setHorizontalGroup(layout.createParallelGroup(Alignment.TRAILING)
                .addComponent(jPanelCert).addComponent(jPanelTsa)
                .addGroup(layout.createSequentialGroup().addComponent(jButtonOK).addComponent(jButtonCancel)));
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(jPanelCert).addComponent(jPanelTsa)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE).addComponent(jButtonOK).addComponent(jButtonCancel)));
        pack();
    }

    /**
     * These controls are created in initComponents and then read by readSettings and the button
     * handlers; the other buttons and panels are needed only during layout.
     */
    private JComboBox<String> jComboBoxCert;
    private JButton jButtonViewCert;
    private JRadioButton jRadioButtonTsa0;
    private JRadioButton jRadioButtonTsa1;
    private JTextField jTextFieldTsa0;
    private JTextField jTextFieldTsa1;
}
