package com.ixvolix.api.pkcs12;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.bouncycastle.asn1.x500.X500Name;
import org.jdesktop.application.Action;

/**
 * Creates a key pair with a self-signed certificate, valid for the given number of days, as a new
 * key entry of the store file given to setStore. The form is that of CreateP10Frame plus the
 * validity row.
 */
public class CreateCertFrame extends CreateP10Frame {

    private static final long serialVersionUID = 1L;
    private JTextField daysField;
    private String filestore;
    private String passStore;

    public CreateCertFrame() {
        super();
        daysField = new JTextField("365", 20);
        daysField.setName("daysField"); // NOI18N
        JLabel daysLabel = new JLabel();
        daysLabel.setName("daysLabel"); // NOI18N
        initComponents(CreateCertFrame.class, new JComponent[] {daysLabel, daysField}, "create");
    }

    /**
     * Takes the store the certificate goes into and the bundle that labels the usage list.
     */
    public void setStore(String filestore, String passStore, ResourceBundle api_resource) {
        this.filestore = filestore;
        this.passStore = passStore;
        setUsages(api_resource);
    }

    /**
     * Reads the store file, adds the new entry under the store password, writes the file and makes
     * it the view's open store.
     */
    @Action
    public void create() {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12", "AMB");
            InputStream in = new FileInputStream(filestore);
            try {
                store.load(in, passStore.toCharArray());
            } finally {
                in.close();
            }
            String alias = alias(store);
            if (alias == null) {
                return;
            }
            int days = Integer.parseInt(daysField.getText().trim());
            if (days < 1) {
                throw new NumberFormatException(daysField.getText());
            }
            KeyPair keyPair = generateKeyPair((String) algorithmBox.getSelectedItem());
            X500Name subject = subject();
            Date notBefore = new Date(System.currentTimeMillis() / 1000 * 1000);
            Certificate certificate = certificate(keyPair, subject, notBefore, new Date(notBefore.getTime() + days * 86400000L));
            store.setKeyEntry(alias, keyPair.getPrivate(), passStore.toCharArray(), new Certificate[] {certificate});
            PKCS12View.store = store;
            save(store, filestore, passStore, (PKCS12View) PKCS12App.getApplication().getMainView());
            dispose();
            PKCS12View.showMessageInfo(resourceMap.getString("info.certCreated") + "\n" + alias);
        } catch (NumberFormatException ex) {
            PKCS12View.showMessageError(resourceMap.getString("error.days"));
        } catch (Exception ex) {
            PKCS12View.showMessageError(PKCS12View.resourceMap.getString("error") + ":\n" + ex);
        }
    }
}
