/*
 * Asks for one store's secret in a modal window and hands it back once the window closes. The
 * caller sets the label with setStoreName, calls setVisible(true), which blocks while the dialog
 * is modal, and then reads getPw. The overridden setVisible clears the field and the answer at
 * each showing, actionOK copies the field into pw before hiding, and closeWindow leaves pw null,
 * so getPw is non-null only when OK or Enter ended the last showing. The buttons get their
 * behaviour from the application framework's action map, bound by method name.
 */
package com.ixvolix.api.tools.cert;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.ActionMap;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;

/**
 * Modal prompt for the password or PIN of one store. After it closes, getPw gives the typed
 * text on OK, or null when it was cancelled or closed.
 */
public class LoginDialog extends JDialog {

    private static final long serialVersionUID = -3017750829340415266L;
    /**
     * Loaded once per dialog; getString throws MissingResourceException when a key is absent, so
     * every key read below must exist in this bundle.
     */
    private final transient ResourceBundle resources = ResourceBundle.getBundle("com/ixvolix/api/tools/cert/resources/CertDialog"); // NOI18N
    /**
     * Holds the answer of the current showing only; setVisible(true) resets it.
     */
    private String pw = null;

    public LoginDialog(final Frame parent, final boolean modal) {
        super(parent, modal);
        initComponents();
        // A null argument centres the dialog on the screen rather than over parent.
        setLocationRelativeTo(null);
    }

    private void initComponents() {
        jLabelStore = new JLabel();
        final JLabel jLabelPassword = new JLabel();
        jPasswordField = new JPasswordField();
        final JSeparator jSeparator1 = new JSeparator();
        final JButton jButtonOK = new JButton();
        final JButton jButtonCancel = new JButton();

        // The window's close button only hides the dialog and runs neither action; pw is still
        // null then because setVisible(true) cleared it.
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        setTitle(resources.getString("login.title")); // NOI18N

        jLabelStore.setText(resources.getString("login.store")); // NOI18N
        jLabelStore.setName("jLabelStore"); // NOI18N

        jLabelPassword.setText(resources.getString("login.password")); // NOI18N
        jLabelPassword.setName("jLabelPassword"); // NOI18N

        jPasswordField.setColumns(20);
        jPasswordField.setName("jPasswordField"); // NOI18N
        // Enter in the field acts like OK.
        jPasswordField.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                actionOK();
            }
        });

        // The framework binds each @Action method of this instance under its method name, so the
        // keys actionOK and closeWindow must match those methods exactly.
        final ActionMap actionMap = Application.getInstance().getContext().getActionMap(LoginDialog.class, this);
        jButtonOK.setAction(actionMap.get("actionOK")); // NOI18N
        // Set after setAction so the bundle text replaces the name the action supplies.
        jButtonOK.setText(resources.getString("button.OK")); // NOI18N
        jButtonOK.setName("jButtonOK"); // NOI18N

        jButtonCancel.setAction(actionMap.get("closeWindow")); // NOI18N
        jButtonCancel.setText(resources.getString("button.cancel")); // NOI18N
        jButtonCancel.setName("jButtonCancel"); // NOI18N

        final GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabelStore)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabelPassword)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jPasswordField, GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE))
                    .addComponent(jSeparator1, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jButtonOK)
                        .addGap(18, 18, 18)
                        .addComponent(jButtonCancel)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelStore)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelPassword)
                    .addComponent(jPasswordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonOK)
                    .addComponent(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }

    /**
     * Names the store the password is asked for.
     */
    public void setStoreName(final String storeName) {
        jLabelStore.setText(resources.getString("login.store") + storeName);
        // Repacks because the appended name can make the label wider than the size computed in
        // initComponents.
        pack();
    }

    /**
     * Returns the password typed before OK, or null after Cancel.
     */
    public String getPw() {
        return pw;
    }

    /**
     * Every showing starts with an empty field and no answer.
     */
    @Override
    public void setVisible(final boolean b) {
        // Only a show resets state; hiding leaves pw in place so the caller can read it after
        // setVisible(true) returns.
        if (b) {
            pw = null;
            jPasswordField.setText("");
        }
        super.setVisible(b);
    }

    @Action
    public void actionOK() {
        // The field's char array becomes a String here; clearing the field afterwards keeps the
        // typed text out of the component.
        pw = new String(jPasswordField.getPassword());
        jPasswordField.setText("");
        // Hiding ends the modal showing, which lets the caller's blocked setVisible(true) return
        // and read pw.
        setVisible(false);
    }

    @Action
    public void closeWindow() {
        // Cancel clears both the answer and the field, so getPw returns null and no typed text
        // stays behind.
        pw = null;
        jPasswordField.setText("");
        setVisible(false);
    }

    private JLabel jLabelStore;
    private JPasswordField jPasswordField;
}
