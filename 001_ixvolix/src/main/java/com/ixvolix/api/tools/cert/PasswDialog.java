/*
 * Collects a new password twice for a named store as one wizard step and records it for later
 * writing. A caller sets the previous step with setParent and the store with setStoreName, which
 * also clears both fields and marks the step cancelled, then shows the dialog and checks the
 * static isCanceled once it closes. actionOK refuses empty or differing input, hides the step,
 * asks for the PFX file name when the store is the PFX entry, and only then writes the password
 * into CertDialog.listPw and clears the cancel flag. Because that flag is static, all instances
 * share one outcome.
 */
package com.ixvolix.api.tools.cert;

import java.awt.Font;
import java.awt.Frame;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.ActionMap;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;

/**
 * Wizard step that takes a new password, typed twice, for a store that is about to be written.
 * On OK the password goes into CertDialog.listPw under the store name; for the "*.pfx" store the
 * PFX file name is asked next (PfxDialog.getPfxFileName).
 */
public class PasswDialog extends JDialog {

    private static final long serialVersionUID = 6120918265357442305L;
    /**
     * Matched with equals, so only this exact, case-sensitive store name leads to the PFX file
     * step.
     */
    private static final String sPFX = "*.pfx";
    /**
     * Every key read below must exist in this bundle, or getString throws
     * MissingResourceException.
     */
    private final transient ResourceBundle resources = ResourceBundle.getBundle("com/ixvolix/api/tools/cert/resources/Export"); // NOI18N
    /**
     * Static, so callers read the outcome of the last showing without an instance. Starts true,
     * so a dialog closed by the window button counts as cancelled.
     */
    private static boolean isCancel = true;
    /**
     * Null means Back only hides this step without showing anything else.
     */
    private JDialog parent = null;
    /**
     * Starts empty, so setStoreName must run before a showing for OK to record under a real store
     * name.
     */
    private String storeName = "";
    /**
     * Created the first time the PFX store is confirmed and reused for later showings of this
     * step.
     */
    private PfxDialog pfxDialog = null;

    public PasswDialog(final Frame parent, final boolean modal) {
        super(parent, modal);
        initComponents();
    }

    private void initComponents() {
        final JLabel jLabel1 = new JLabel();
        jLabelStore = new JLabel();
        final JLabel jLabelPassword = new JLabel();
        final JLabel jLabelConfirm = new JLabel();
        jPasswordField = new JPasswordField();
        jPasswordFieldConfirm = new JPasswordField();
        final JSeparator jSeparator1 = new JSeparator();
        final JButton jButtonPrev = new JButton();
        final JButton jButtonOK = new JButton();
        final JButton jButtonCancel = new JButton();

        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        setTitle(resources.getString("passw.title")); // NOI18N

        // Style 1 is Font.BOLD, so the heading shows in bold 11-point Tahoma.
        jLabel1.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        jLabel1.setText(resources.getString("passw.label")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N

        jLabelStore.setName("jLabelStore"); // NOI18N

        jLabelPassword.setText(resources.getString("passw.password")); // NOI18N
        jLabelPassword.setName("jLabelPassword"); // NOI18N
        jLabelConfirm.setText(resources.getString("passw.confirm")); // NOI18N
        jLabelConfirm.setName("jLabelConfirm"); // NOI18N

        jPasswordField.setColumns(20);
        jPasswordField.setName("jPasswordField"); // NOI18N
        jPasswordFieldConfirm.setColumns(20);
        jPasswordFieldConfirm.setName("jPasswordFieldConfirm"); // NOI18N

        // Binds the @Action methods below by name; the keys actionPrev, actionOK and closeWindow
        // must match those method names.
        final ActionMap actionMap = Application.getInstance().getContext().getActionMap(PasswDialog.class, this);
        jButtonPrev.setAction(actionMap.get("actionPrev")); // NOI18N
        jButtonPrev.setText(resources.getString("button.prev")); // NOI18N
        jButtonPrev.setName("jButtonPrev"); // NOI18N

        jButtonOK.setAction(actionMap.get("actionOK")); // NOI18N
        // OK carries the bundle's next-button text; the action it runs is still actionOK.
        jButtonOK.setText(resources.getString("button.next")); // NOI18N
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
                    .addComponent(jLabel1)
                    .addComponent(jLabelStore)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabelPassword)
                            .addComponent(jLabelConfirm))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jPasswordField, GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)
                            .addComponent(jPasswordFieldConfirm, GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)))
                    .addComponent(jSeparator1, GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jButtonPrev)
                        .addGap(18, 18, 18)
                        .addComponent(jButtonOK)
                        .addGap(18, 18, 18)
                        .addComponent(jButtonCancel)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabelStore)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelPassword)
                    .addComponent(jPasswordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelConfirm)
                    .addComponent(jPasswordFieldConfirm, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonPrev)
                    .addComponent(jButtonOK)
                    .addComponent(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }

    /**
     * The wizard step that Back returns to.
     */
    protected void setParent(final JDialog parent) {
        this.parent = parent;
    }

    /**
     * Names the store, the key under which the password is kept.
     */
    protected void setStoreName(final String storeName) {
        this.storeName = storeName;
        jLabelStore.setText(storeName);
        // Clearing both fields and resetting isCancel here is the only reset this step has, so
        // setStoreName must be called before every showing.
        jPasswordField.setText("");
        jPasswordFieldConfirm.setText("");
        isCancel = true;
    }

    /**
     * Static like the flag it reads, so it reports the last outcome of whichever instance ran most
     * recently.
     */
    protected static boolean isCanceled() {
        return isCancel;
    }

    @Action
    public void actionOK() {
        final char[] pw = jPasswordField.getPassword();
        // An empty password, or a confirmation that differs, is refused and the step stays open.
        if (pw.length == 0 || !Arrays.equals(pw, jPasswordFieldConfirm.getPassword())) {
            // Arrays.equals compares length and then each char, so "abc" against "abd" or "abcd"
            // ends here; a null parent centres the message on the screen.
            JOptionPane.showMessageDialog(null, resources.getString("passw.mismatch"), resources.getString("error"), JOptionPane.ERROR_MESSAGE);
            // Returning without hiding leaves the modal step open and isCancel unchanged, so the
            // user can retype.
            return;
        }
        // The step hides before the PFX prompt so only that prompt shows; a caller blocked in
        // setVisible(true) resumes only after this handler returns, when isCancel already holds
        // its final value.
        setVisible(false);
        if (storeName.equals(sPFX)) {
            if (pfxDialog == null) {
                // A fresh parentless JFrame owns the modal PFX prompt; its setVisible(true) below
                // blocks until that prompt closes.
                pfxDialog = new PfxDialog(new JFrame(), true);
                pfxDialog.setLocationRelativeTo(null);
            }
            pfxDialog.setVisible(true);
            // Cancelling the file step discards the password: nothing goes into listPw and the
            // step reports cancelled.
            if (pfxDialog.isCanceled()) {
                isCancel = true;
                return;
            }
        }
        // Reached only with a confirmed, non-empty password and, for the PFX store, a completed
        // file step; the entry is keyed by the store name set last.
        CertDialog.listPw.put(storeName, new String(pw));
        isCancel = false;
    }

    /**
     * Hides this step and shows the step before it again. Whatever the user does there runs its
     * own course, so afterwards this step reports cancelled and the caller waiting on it stops.
     */
    @Action
    public void actionPrev() {
        setVisible(false);
        if (parent != null) {
            parent.setLocationRelativeTo(null);
            // If the earlier step is modal this call blocks until it closes, and the flag is set
            // only afterwards, overwriting whatever a nested run of this step left in it.
            parent.setVisible(true);
        }
        isCancel = true;
    }

    @Action
    public void closeWindow() {
        // The flag is set before hiding, so the caller sees a cancel as soon as its
        // setVisible(true) returns.
        isCancel = true;
        setVisible(false);
    }

    private JLabel jLabelStore;
    private JPasswordField jPasswordField;
    private JPasswordField jPasswordFieldConfirm;
}
