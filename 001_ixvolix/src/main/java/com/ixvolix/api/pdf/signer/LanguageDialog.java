/*
 * Offers a fixed list of three languages and reports the user's choice through getNewLocale. The
 * caller first passes the language in use to setCurLocale, which selects the matching entry and
 * makes that language the default result, and then shows the dialog. OK stores the locale at the
 * selected combo index, and Cancel restores the one passed in. Both only hide the dialog, and so
 * does the close box, which leaves the result as it was, so one instance can be shown many times.
 * Each language is listed under its own name, so the list stays readable whatever language the
 * program is in.
 */
package com.ixvolix.api.pdf.signer;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;

/**
 * Lets the user choose the language of the program's texts.
 */
public class LanguageDialog extends javax.swing.JDialog {

    private static final long serialVersionUID = 1L;
    // Idiomas de los ficheros de mensajes
    private static final Locale[] LOCALES = {Locale.ENGLISH, new Locale("ru", "RU"), new Locale("uk", "UA")};
    /**
     * Both fields start at the default locale, so getNewLocale returns that locale until
     * setCurLocale or OK changes it.
     */
    private Locale curLocale = Locale.getDefault();
    private Locale newLocale = curLocale;

    public LanguageDialog(PDFSignerView parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    /**
     * Selects the language in use; it stays the result if the dialog is cancelled.
     */
    public void setCurLocale(Locale locale) {
        // A null argument falls back to the default locale, which keeps getNewLocale from
        // returning null.
        curLocale = (locale == null) ? Locale.getDefault() : locale;
        newLocale = curLocale;
        // Resetting to the first entry makes any unlisted language show English. Only the language
        // code is compared, so ru with country KZ still selects the Russian entry.
        jComboBoxLanguage.setSelectedIndex(0);
        for (int i = 0; i < LOCALES.length; i++) {
            if (LOCALES[i].getLanguage().equals(curLocale.getLanguage())) {
                jComboBoxLanguage.setSelectedIndex(i);
            }
        }
    }

    /**
     * @return the chosen language, never null
     */
    public Locale getNewLocale() {
        return newLocale;
    }

    @Action
    public void actionOK() {
        // The combo index is used directly on LOCALES, which works because initComponents builds
        // the names in the same order.
        newLocale = LOCALES[jComboBoxLanguage.getSelectedIndex()];
        setVisible(false);
    }

    @Action
    public void actionCancel() {
        // Cancel throws away the selection and reports the language that was in use.
        newLocale = curLocale;
        setVisible(false);
    }

    private void initComponents() {
        // Both bundles are read with the dialog's locale while it is being built, so its texts
        // stay in that language even after a new choice is made.
        ResourceBundle resource = ResourceBundle.getBundle("com/ixvolix/api/pdf/signer/resources/PDFSigner", getLocale());
        ResourceBundle api_resource = ResourceBundle.getBundle("com/ixvolix/api/resources/ApiResources", getLocale());
        // The no-argument getInstance returns the running application, whose context binds the
        // actionOK and actionCancel methods of this dialog.
        javax.swing.ActionMap actionMap = Application.getInstance().getContext().getActionMap(LanguageDialog.class, this);
        javax.swing.JLabel jLabel1 = new javax.swing.JLabel();
        jComboBoxLanguage = new javax.swing.JComboBox<String>();
        jButtonOK = new javax.swing.JButton();
        jButtonCancel = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        setTitle(resource.getString("language")); // NOI18N
        setName("languageDialog"); // NOI18N

        jLabel1.setText(resource.getString("language.select")); // NOI18N
        String[] names = new String[LOCALES.length];
        for (int i = 0; i < LOCALES.length; i++) {
            // Each language is named in its own language; for example ru_RU is shown as "русский".
            names[i] = LOCALES[i].getDisplayLanguage(LOCALES[i]);
        }
        jComboBoxLanguage.setModel(new javax.swing.DefaultComboBoxModel<String>(names));
        jComboBoxLanguage.setName("jComboBoxLanguage"); // NOI18N

        // setText after setAction replaces the action's name with the bundle text, while clicking
        // still runs actionOK or actionCancel.
        jButtonOK.setAction(actionMap.get("actionOK")); // NOI18N
        jButtonOK.setText(api_resource.getString("button.ok")); // NOI18N
        jButtonOK.setName("jButtonOK"); // NOI18N
        jButtonCancel.setAction(actionMap.get("actionCancel")); // NOI18N
        jButtonCancel.setText(api_resource.getString("button.cancel")); // NOI18N
        jButtonCancel.setName("jButtonCancel"); // NOI18N
        // Enter confirms the choice through the OK action.
        getRootPane().setDefaultButton(jButtonOK);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jLabel1)
                .addComponent(jComboBoxLanguage, 200, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                    .addComponent(jButtonOK)
                    .addComponent(jButtonCancel)));
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(jLabel1)
                .addComponent(jComboBoxLanguage, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonOK)
                    .addComponent(jButtonCancel)));
        pack();
        // Centring comes after pack, so the dialog's final size is used to place it over the
        // parent view.
        setLocationRelativeTo(getParent());
    }

    private javax.swing.JButton jButtonCancel;
    private javax.swing.JButton jButtonOK;
    private javax.swing.JComboBox<String> jComboBoxLanguage;
}
