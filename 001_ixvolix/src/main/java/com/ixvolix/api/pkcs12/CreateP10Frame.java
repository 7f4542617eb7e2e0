package com.ixvolix.api.pkcs12;

import com.ixvolix.pki.PKIUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.ua.UAObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * Generates a key pair into the open store and writes a PKCS#10 request for it to a file the user
 * picks. The key is stored with a placeholder self-signed certificate whose notBefore equals its
 * notAfter, which the view shows as "no certificate yet"; installCert later puts the issued
 * certificate onto the entry by its public key.
 */
public class CreateP10Frame extends javax.swing.JDialog {

    private static final long serialVersionUID = 1L;
    /**
     * Key algorithms offered: RSA 2048 bits, or DSTU 4145 on its 257-bit curve, both through "AMB".
     */
    static final String[] ALGORITHMS = {"RSA", "DSTU4145"};
    /**
     * Key usages in the order of the cert.type.0, 1 and 2 labels, so that PKIUtils.getCertType of
     * the certificate gives back the chosen index.
     */
    private static final int[] USAGES = {KeyUsage.digitalSignature | KeyUsage.nonRepudiation,
        KeyUsage.keyEncipherment | KeyUsage.dataEncipherment,
        KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment | KeyUsage.dataEncipherment};

    private final PKCS12View view;
    protected ResourceMap resourceMap;
    protected JTextField aliasField;
    protected JTextField commonNameField;
    protected JTextField organizationField;
    protected JTextField localityField;
    protected JTextField countryField;
    protected JComboBox<String> algorithmBox;
    protected JComboBox<String> usageBox;

    public CreateP10Frame(PKCS12View view) {
        super(view.getFrame(), true);
        this.view = view;
        initComponents(getClass(), new JComponent[0], "generate");
        setUsages(PKCS12View.api_resource);
    }

    /**
     * For CreateCertFrame, which has no view: the owner is the application's main frame.
     */
    CreateP10Frame() {
        super(PKCS12App.getApplication().getMainFrame(), true);
        this.view = null;
    }

    /**
     * Builds the form: the subject and key rows, any extra rows given, then the OK button bound to
     * okAction and a cancel button. Texts come from the resource maps of the class and its parents.
     */
    protected void initComponents(Class<?> formClass, JComponent[] extraRows, String okAction) {
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setName(Character.toLowerCase(formClass.getSimpleName().charAt(0)) + formClass.getSimpleName().substring(1));
        resourceMap = Application.getInstance(PKCS12App.class).getContext().getResourceMap(formClass, CreateP10Frame.class);
        javax.swing.ActionMap actionMap = Application.getInstance(PKCS12App.class).getContext().getActionMap(CreateP10Frame.class, this);

        aliasField = new JTextField(20);
        commonNameField = new JTextField(20);
        organizationField = new JTextField(20);
        localityField = new JTextField(20);
        countryField = new JTextField("UA", 20);
        algorithmBox = new JComboBox<String>(ALGORITHMS);
        usageBox = new JComboBox<String>();
        JComponent[] rows = {new JLabel(), aliasField, new JLabel(), commonNameField, new JLabel(), organizationField,
            new JLabel(), localityField, new JLabel(), countryField, new JLabel(), algorithmBox, new JLabel(), usageBox};
        String[] names = {"alias", "commonName", "organization", "locality", "country", "algorithm", "usage"};
        for (int i = 0; i < names.length; i++) {
            rows[2 * i].setName(names[i] + "Label"); // NOI18N
            rows[2 * i + 1].setName(names[i] + (i < 5 ? "Field" : "Box")); // NOI18N
        }
        List<JComponent> all = new java.util.ArrayList<JComponent>(java.util.Arrays.asList(rows));
        all.addAll(java.util.Arrays.asList(extraRows));

        JButton okButton = new JButton();
        okButton.setAction(actionMap.get(okAction)); // NOI18N
        okButton.setName("okButton"); // NOI18N
        JButton cancelButton = new JButton();
        cancelButton.setAction(actionMap.get("cancel")); // NOI18N
        cancelButton.setName("cancelButton"); // NOI18N
        resourceMap.injectComponents(this);
        for (JComponent c : all) {
            resourceMap.injectComponents(c);
        }
        getRootPane().setDefaultButton(okButton);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        GroupLayout.ParallelGroup labels = layout.createParallelGroup();
        GroupLayout.ParallelGroup fields = layout.createParallelGroup();
        GroupLayout.SequentialGroup vertical = layout.createSequentialGroup();
        for (int i = 0; i < all.size(); i += 2) {
            labels.addComponent(all.get(i));
            fields.addComponent(all.get(i + 1));
            vertical.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(all.get(i)).addComponent(all.get(i + 1), GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE));
        }
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
            .addGroup(layout.createSequentialGroup().addGroup(labels).addGroup(fields))
            .addGroup(layout.createSequentialGroup().addComponent(okButton).addComponent(cancelButton)));
        layout.setVerticalGroup(vertical.addGap(12)
            .addGroup(layout.createParallelGroup().addComponent(okButton).addComponent(cancelButton)));
        layout.linkSize(okButton, cancelButton);
        pack();
        setLocationRelativeTo(getOwner());
    }

    /**
     * Fills the usage list with the certificate type labels of the suite's bundle.
     */
    protected void setUsages(ResourceBundle api_resource) {
        usageBox.removeAllItems();
        for (int i = 0; i < USAGES.length; i++) {
            usageBox.addItem(api_resource.getString("cert.type." + i));
        }
    }

    @Action
    public void cancel() {
        dispose();
    }

    /**
     * Checks the alias, asks where to write the request, generates the key, writes the PEM
     * request and stores the key with its placeholder certificate in the open store.
     */
    @Action
    public void generate() {
        String alias = alias(PKCS12View.store);
        if (alias == null) {
            return;
        }
        JFileChooser chooser = new JFileChooser(new File(PKCS12View.filestore).getParentFile());
        chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), alias + ".p10"));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        try {
            KeyPair keyPair = generateKeyPair((String) algorithmBox.getSelectedItem());
            X500Name subject = subject();
            Extensions extensions = new Extensions(keyUsage());
            byte[] request = new JcaPKCS10CertificationRequestBuilder(subject, keyPair.getPublic())
                .addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions)
                .build(signer(keyPair.getPrivate())).getEncoded();
            try (OutputStream out = new FileOutputStream(chooser.getSelectedFile())) {
                out.write(("-----BEGIN CERTIFICATE REQUEST-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(request)
                    + "\n-----END CERTIFICATE REQUEST-----\n").getBytes("US-ASCII"));
            }
            // Seconds only, since X.509 times hold no milliseconds: notBefore equals notAfter.
            Date now = new Date(System.currentTimeMillis() / 1000 * 1000);
            PKCS12View.store.setKeyEntry(alias, keyPair.getPrivate(), PKCS12View.passStore.toCharArray(),
                new Certificate[] {certificate(keyPair, subject, now, now)});
            save(PKCS12View.store, PKCS12View.filestore, PKCS12View.passStore, view);
            dispose();
            PKCS12View.showMessageInfo(resourceMap.getString("info.requestSaved") + "\n" + chooser.getSelectedFile());
        } catch (Exception ex) {
            PKCS12View.showMessageError(PKCS12View.resourceMap.getString("error") + ":\n" + ex);
        }
    }

    /**
     * Returns the alias to use (the common name when the alias field is empty), or null after an
     * error message when the common name is missing or the alias is taken.
     */
    protected String alias(KeyStore store) {
        String alias = aliasField.getText().trim();
        if (commonNameField.getText().trim().isEmpty()) {
            PKCS12View.showMessageError(resourceMap.getString("error.noName"));
            return null;
        }
        if (alias.isEmpty()) {
            alias = commonNameField.getText().trim();
        }
        try {
            if (store.containsAlias(alias)) {
                PKCS12View.showMessageError(PKCS12View.resourceMap.getString("store.isAlias") + "\n" + alias);
                return null;
            }
        } catch (GeneralSecurityException ex) {
            PKCS12View.showMessageError(PKCS12View.resourceMap.getString("error") + ":\n" + ex);
            return null;
        }
        return alias;
    }

    protected X500Name subject() {
        X500NameBuilder builder = new X500NameBuilder(BCStyle.INSTANCE);
        JTextField[] fields = {countryField, localityField, organizationField, commonNameField};
        org.bouncycastle.asn1.ASN1ObjectIdentifier[] types = {BCStyle.C, BCStyle.L, BCStyle.O, BCStyle.CN};
        for (int i = 0; i < fields.length; i++) {
            if (!fields[i].getText().trim().isEmpty()) {
                builder.addRDN(types[i], fields[i].getText().trim());
            }
        }
        return builder.build();
    }

    protected Extension keyUsage() throws java.io.IOException {
        return new Extension(Extension.keyUsage, true, new KeyUsage(USAGES[usageBox.getSelectedIndex()]).getEncoded());
    }

    static KeyPair generateKeyPair(String algorithm) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, "AMB");
        if (algorithm.equals("RSA")) {
            generator.initialize(2048);
        } else {
            generator.initialize(new ECGenParameterSpec("1.2.804.2.1.1.1.1.3.1.1.2.6"));
        }
        return generator.generateKeyPair();
    }

    /**
     * Signs with SHA256withRSA, or with GOST 34.311 and DSTU 4145 (little-endian form, OID
     * 1.2.804.2.1.1.1.1.3.1.1) for other keys.
     */
    static ContentSigner signer(PrivateKey key) throws GeneralSecurityException {
        boolean rsa = key.getAlgorithm().equals("RSA");
        final Signature signature = Signature.getInstance(rsa ? "SHA256withRSA" : "GOST3411WITHDSTU4145LE", "AMB");
        signature.initSign(key);
        final AlgorithmIdentifier algorithm = rsa ? new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption,
            org.bouncycastle.asn1.DERNull.INSTANCE) : new AlgorithmIdentifier(UAObjectIdentifiers.dstu4145le);
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        return new ContentSigner() {
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return algorithm;
            }

            public OutputStream getOutputStream() {
                return data;
            }

            public byte[] getSignature() {
                try {
                    signature.update(data.toByteArray());
                    return signature.sign();
                } catch (GeneralSecurityException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        };
    }

    /**
     * A self-signed certificate of the key pair with the chosen key usage.
     */
    protected X509Certificate certificate(KeyPair keyPair, X500Name subject, Date notBefore, Date notAfter) throws Exception {
        byte[] der = new JcaX509v3CertificateBuilder(subject, new BigInteger(64, new SecureRandom()), notBefore, notAfter, subject, keyPair.getPublic())
            .addExtension(keyUsage()).build(signer(keyPair.getPrivate())).getEncoded();
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    /**
     * Writes the store to its file and shows its entries in the view, in the rows the view builds
     * when it loads a store.
     */
    static void save(KeyStore store, String file, String pass, PKCS12View view) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, pass.toCharArray());
        }
        List<String> aliases = Collections.list(store.aliases());
        // An alias holding only a certificate has no key to show, as in the view's load.
        for (String alias : Collections.list(store.aliases())) {
            if (!store.isKeyEntry(alias)) {
                aliases.remove(alias);
            }
        }
        Object[][] rows = new Object[aliases.size()][5];
        for (int i = 0; i < rows.length; i++) {
            String alias = aliases.get(i);
            X509Certificate cert = (X509Certificate) store.getCertificate(alias);
            Certificate[] chain = store.getCertificateChain(alias);
            int type = PKIUtils.getCertType(cert);
            rows[i][0] = false;
            rows[i][1] = alias;
            rows[i][2] = PKCS12View.getPrincipalField(cert.getSubjectX500Principal(), "CN");
            rows[i][3] = chain.length == 1 && cert.getNotAfter().equals(cert.getNotBefore()) ? " "
                : chain.length + " " + PKCS12View.resourceMap.getString("application.certificates");
            rows[i][4] = store.getKey(alias, pass.toCharArray()).getAlgorithm() + ", "
                + (type >= 0 && type <= 2 ? PKCS12View.api_resource.getString("cert.type." + type) : "");
        }
        view.refreshTable(rows);
    }
}
