/*
 * Wizard-style dialog step that asks for a certificate file name ending in ".cer", either typed
 * into a text field or picked in a file chooser that lists only .cer files. Prev hides this dialog
 * and shows the parent set through setParent, Next normalizes the name and confirms it, and Cancel
 * marks the step as canceled. Both Next and Cancel dispose the dialog. The buttons are bound by
 * method name to the @Action methods through the application framework's ActionMap. The chosen
 * name is kept in a static field, so getFileName can read it after the dialog closes, and
 * isCanceled reports whether a name was confirmed.
 */
package com.ixvolix.api.tools.cert;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.ActionMap;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.filechooser.FileFilter;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;

/**
 * The certificate dialog.
 */
public class CerDialog extends JDialog {

    private final static long serialVersionUID = 4687535110516331614L;
    /**
     * actionPrev shows this dialog, so setParent must be called before the Prev button is used.
     */
    private JDialog parent = null;
    /**
     * Supplies only the file chooser's title and approve-button text; the labels and buttons take
     * their text from the Export bundle instead.
     */
    private final transient ResourceBundle resources = ResourceBundle.getBundle("com/ixvolix/api/tools/cert/resources/StoreConfigBox");
    /**
     * Static, so every CerDialog shares one name, and the name is still readable through
     * getFileName after the dialog is disposed.
     */
    private static String storeFileName = ""; // the file name of the store
    /**
     * Starts true, so closing through the window frame counts as a cancel; only actionNext with a
     * non-empty name sets it to false.
     */
    private boolean isCancel = true;

    /**
     * Creates a new instance of CerDialog.
     * 
     * @param parent 
     * @param modal 
     */
    public CerDialog(final Frame parent, final boolean modal) {
        super(parent, modal);
        // Builds and packs the layout, so the dialog is sized before anyone shows it.
        initComponents();
    }

    /**
     * Initialize all components.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        // Only the file-name field is kept in a member, because the actions read and write it
        // later; the other components are needed only while building the layout.
        final JLabel jLabel1 = new JLabel();
        final JLabel jLabel2 = new JLabel();
        final JSeparator jSeparator1 = new JSeparator();
        final JLabel jLabel3 = new JLabel();
        jTextFieldFileName = new JTextField();
        final JButton jButtonSelect = new JButton();
        final JButton jButtonPrev = new JButton();
        final JButton jButtonNext1 = new JButton();
        final JButton jButtonCancel = new JButton();
        final JSeparator jSeparator2 = new JSeparator();
        final JLabel jLabel4 = new JLabel();

        // A frame close disposes the dialog without changing isCancel.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        final ResourceBundle bundle = ResourceBundle.getBundle("com/ixvolix/api/tools/cert/resources/Export"); // NOI18N
        setTitle(bundle.getString("cer.title")); // NOI18N

        // Style 1 is Font.BOLD, at 11 points.
        jLabel1.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        jLabel1.setText(bundle.getString("cer.file")); // NOI18N
        jLabel1.setFocusable(false);
        jLabel1.setName("jLabel1"); // NOI18N

        jLabel2.setText(bundle.getString("cer.txt")); // NOI18N
        jLabel2.setFocusable(false);
        jLabel2.setName("jLabel2"); // NOI18N

        jSeparator1.setName("jSeparator1"); // NOI18N

        jLabel3.setText(bundle.getString("cer.filename")); // NOI18N
        jLabel3.setFocusable(false);
        jLabel3.setName("jLabel3"); // NOI18N

        jTextFieldFileName.setName("jTextFieldFileName"); // NOI18N
        // Tab moves from the field straight to Next, skipping the Select button.
        jTextFieldFileName.setNextFocusableComponent(jButtonNext1);

        // Entries are looked up by @Action method name; the keys below must match those names
        // exactly, or the button gets no action.
        final ActionMap actionMap = Application.getInstance().getContext().getActionMap(CerDialog.class, this);
        jButtonSelect.setAction(actionMap.get("JFileChoiser")); // NOI18N
        // Set after setAction, because setAction replaces the button text with the action's own
        // text.
        jButtonSelect.setText(bundle.getString("button.select")); // NOI18N
        jButtonSelect.setName("jButtonSelect"); // NOI18N

        jButtonPrev.setAction(actionMap.get("actionPrev")); // NOI18N
        jButtonPrev.setText(bundle.getString("button.prev")); // NOI18N
        jButtonPrev.setName("jButtonPrev"); // NOI18N
        jButtonPrev.setMinimumSize(new Dimension(100, 23));

        jButtonNext1.setAction(actionMap.get("actionNext")); // NOI18N
        jButtonNext1.setText(bundle.getString("button.next")); // NOI18N
        jButtonNext1.setName("jButtonNext"); // NOI18N

        jButtonCancel.setAction(actionMap.get("actionCancel")); // NOI18N
        jButtonCancel.setText(bundle.getString("button.cancel")); // NOI18N
        jButtonCancel.setName("jButtonCancel"); // NOI18N

        jSeparator2.setName("jSeparator2"); // NOI18N

        jLabel4.setText(bundle.getString("cer.label")); // NOI18N
        jLabel4.setName("jLabel4"); // NOI18N

        // Each row is a branch of one parallel group. The separators and the text field stretch
        // when the dialog is widened, while jLabel2 and jLabel4 are indented by fixed gaps of 52
        // and 46 pixels.
        final GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jLabel1))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(52, 52, 52)
                        .addComponent(jLabel2))
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jSeparator1, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jLabel3))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jTextFieldFileName, GroupLayout.DEFAULT_SIZE, 347, Short.MAX_VALUE)
                        .addGap(18, 18, 18)
                        .addComponent(jButtonSelect))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jButtonPrev)
                        .addGap(18, 18, 18)
                        .addComponent(jButtonNext1)
                        .addGap(18, 18, 18)
                        .addComponent(jButtonCancel))
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jSeparator2, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(46, 46, 46)
                        .addComponent(jLabel4)))
                .addContainerGap())
        );
        // In the vertical group, the field and the Select button share a baseline. The gap above
        // the button row can grow from 14 pixels, which keeps the buttons at the bottom when the
        // dialog is made taller.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabel2)
                .addGap(18, 18, 18)
                .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabel3)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextFieldFileName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonSelect))
                .addGap(18, 18, 18)
                .addComponent(jLabel4)
                .addGap(73, 73, 73)
                .addComponent(jSeparator2, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 14, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonCancel)
                    .addComponent(jButtonNext1)
                    .addComponent(jButtonPrev))
                .addContainerGap())
        );

        // Sizes the dialog to the preferred sizes, such as the 438-pixel default width of the
        // separators.
        pack();
    }//GEN-END:initComponents

    /**
     * Set parent dlg.
     * 
     * @param parent 
     */
    protected void setParent(final JDialog parent) {
        this.parent = parent;
    }

    /**
     * Shows JFileChoiser and get filename.
     */
    @Action
    public void JFileChoiser() {
        // On approve, stores the absolute path and appends ".cer" unless the path already ends
        // with it, e.g. "/tmp/my" becomes "/tmp/my.cer". The check ignores case, so "a.CER"
        // is kept as is. On cancel the previous name is kept and shown again.
        final JFileChooser fChooser = new JFileChooser();
        fChooser.setDialogTitle(resources.getString("window.fileChoiser.title"));
        fChooser.setApproveButtonText(resources.getString("window.fileChoiser.take"));
        fChooser.setMultiSelectionEnabled(false);
        // The filter keeps directories visible so the user can still navigate.
        fChooser.setFileFilter(new StoreFileFilter());
        fChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // With a null parent the chooser is placed independently of this dialog; the call blocks
        // until the chooser closes.
        if (JFileChooser.APPROVE_OPTION == fChooser.showOpenDialog(null)) {
            storeFileName = fChooser.getSelectedFile().getAbsolutePath();
            if (!storeFileName.equals("") && !storeFileName.toLowerCase().endsWith(".cer")) {
                storeFileName += ".cer";
            }
        }
        // Afterwards the field equals storeFileName, so clicking Next at once takes the branch
        // that accepts the stored name.
        jTextFieldFileName.setText(storeFileName);
        jTextFieldFileName.repaint();
    }

    @Action
    public void closeWindow() {
        // Disposing does not clear the fields, so isCanceled and getFileName can still be read
        // after the window closes.
        this.dispose();
        this.setVisible(false);
    }

    /**
     * Show parent dlg window and close current.
     */
    @Action
    public void actionPrev() {
        // The dialog is only hidden, not disposed, so the wizard can show it again with the typed
        // text intact.
        this.setVisible(false);
        this.setLocationRelativeTo(null);
        repaint();
        // Going back counts as not confirmed, so a caller that checks isCanceled ignores any name
        // typed so far.
        isCancel = true;
        // Both dialogs are centered on the screen with a null reference.
        parent.setLocationRelativeTo(null);
        parent.setVisible(true);
        parent.repaint();
    }

    @Action
    public void actionNext() {
        // The text field is read when no name is stored or the field differs from the stored name;
        // otherwise Next accepts the stored name. Example: typing "out" stores "out.cer" and clears
        // the cancel flag; an empty field keeps the dialog canceled.
        if (storeFileName.equals("") || !storeFileName.equals(jTextFieldFileName.getText())) {
            storeFileName = jTextFieldFileName.getText();
            if (storeFileName.equals("")) {
                isCancel = true;
            } else {
                if (!storeFileName.toLowerCase().endsWith(".cer")) {
                    storeFileName += ".cer";
                }
                isCancel = false;
            }
            // Writes back the normalized name so the user sees the appended ".cer".
            jTextFieldFileName.setText(storeFileName);
            jTextFieldFileName.repaint();
        } else {
            // Here the field matches a non-empty stored name, so the name is accepted without
            // being read again.
            isCancel = false;
        }
        // The dialog closes on every path, including an empty field, in which case it stays
        // canceled.
        closeWindow();
    }

    /**
     * Returns "" until a name is stored, and still returns the last name after a cancel, so
     * callers check isCanceled first.
     */
    public static String getFileName() {
        return storeFileName;
    }

    /**
     * True until Next confirms a non-empty name; Prev and Cancel set it back to true.
     */
    protected boolean isCanceled() {
        return isCancel;
    }

    @Action
    public void actionCancel() {
        // The stored file name is left unchanged, so getFileName keeps returning it.
        isCancel = true;
        closeWindow();
    }


    /**
     * Inner chooser filter that accepts directories and files whose last extension is "cer" in any
     * case.
     */
    public class StoreFileFilter extends FileFilter {

        @Override
        public boolean accept(final File file) {
            if (file.isDirectory()) {
                return true;
            }
            String extension = null;
            final String s = file.getName();
            final int i = s.lastIndexOf('.');
            // An extension exists only if the last dot is neither the first nor the last
            // character. For example, "a.b.CER" gives "cer" and is accepted, while ".cer" (i = 0)
            // and "a." give null and are rejected.
            if (i > 0 && i < s.length() - 1) {
                extension = s.substring(i + 1).toLowerCase();
            }
            return extension != null && extension.equals("cer");
        }

        @Override
        public String getDescription() {
            // Text shown in the chooser's file-type list.
            return "*.cer";
        }
    }
    /**
     * Assigned in initComponents, so it is set before any action can run.
     */
    private JTextField jTextFieldFileName;
}
