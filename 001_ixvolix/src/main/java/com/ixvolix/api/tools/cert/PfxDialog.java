/*
 * Asks for the name of the PFX file to write. The user types a name or picks one in a save
 * chooser, and Next adds ".pfx" when needed and stores the name in a static field, while Cancel or
 * the window close only hide the dialog. Callers show the dialog, then read isCanceled and, when
 * it is false, getPfxFileName. The buttons reach the @Action methods by name through the
 * application framework's action map, so those method names and the keys in initComponents must
 * stay equal.
 */
package com.ixvolix.api.tools.cert;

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
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;

/**
 * Wizard step that names the PFX file an export writes.
 */
public class PfxDialog extends JDialog {

    private static final long serialVersionUID = -1590437702285136140L;
    /**
     * Only the file chooser uses this bundle, for its title and approve button; the labels and
     * buttons take their texts from the Export bundle loaded in initComponents.
     */
    private final transient ResourceBundle resources = ResourceBundle.getBundle("com/ixvolix/api/tools/cert/resources/StoreConfigBox"); // NOI18N
    /**
     * Static, so getPfxFileName reads the last chosen name without an instance.
     */
    private static String pfxFileName = "";
    /**
     * Starts true, so a dialog hidden without a successful Next reads as cancelled.
     */
    private boolean isCancel = true;

    public PfxDialog(final Frame parent, final boolean modal) {
        super(parent, modal);
        initComponents();
    }

    private void initComponents() {
        final JLabel jLabel1 = new JLabel();
        final JLabel jLabel2 = new JLabel();
        final JLabel jLabel3 = new JLabel();
        jTextFieldFileName = new JTextField();
        final JButton jButtonSelect = new JButton();
        final JSeparator jSeparator1 = new JSeparator();
        final JButton jButtonNext = new JButton();
        final JButton jButtonCancel = new JButton();

        // Hiding rather than disposing keeps the field and the flag, so the caller can still read
        // isCanceled after a window close; closing never runs actionNext, so the flag stays true.
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        final ResourceBundle bundle = ResourceBundle.getBundle("com/ixvolix/api/tools/cert/resources/Export"); // NOI18N
        setTitle(bundle.getString("pfx.title")); // NOI18N

        jLabel1.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        jLabel1.setText(bundle.getString("pfx.file")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N
        jLabel2.setText(bundle.getString("pfx.txt")); // NOI18N
        jLabel2.setName("jLabel2"); // NOI18N
        jLabel3.setText(bundle.getString("cer.filename")); // NOI18N
        jLabel3.setName("jLabel3"); // NOI18N

        jTextFieldFileName.setColumns(30);
        jTextFieldFileName.setName("jTextFieldFileName"); // NOI18N

        // The action map holds this instance's @Action methods under their method names, so a key
        // below that differs from a method name, JFileChoiser included, leaves the button without
        // its action.
        final ActionMap actionMap = Application.getInstance().getContext().getActionMap(PfxDialog.class, this);
        jButtonSelect.setAction(actionMap.get("JFileChoiser")); // NOI18N
        // The text is set after setAction because setAction copies the action's own name onto the
        // button; this order lets the bundle text win.
        jButtonSelect.setText(bundle.getString("button.select")); // NOI18N
        jButtonSelect.setName("jButtonSelect"); // NOI18N

        jButtonNext.setAction(actionMap.get("actionNext")); // NOI18N
        jButtonNext.setText(bundle.getString("button.next")); // NOI18N
        jButtonNext.setName("jButtonNext"); // NOI18N

        jButtonCancel.setAction(actionMap.get("actionCancel")); // NOI18N
        jButtonCancel.setText(bundle.getString("button.cancel")); // NOI18N
        jButtonCancel.setName("jButtonCancel"); // NOI18N

        final GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally the name field stretches from 347 px with the Select button beside it, the
        // separator spans at least 438 px, and Next and Cancel sit at the right edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel1)
                    .addComponent(jLabel2)
                    .addComponent(jLabel3)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jTextFieldFileName, GroupLayout.DEFAULT_SIZE, 347, Short.MAX_VALUE)
                        .addGap(18, 18, 18)
                        .addComponent(jButtonSelect))
                    .addComponent(jSeparator1, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jButtonNext)
                        .addGap(18, 18, 18)
                        .addComponent(jButtonCancel)))
                .addContainerGap())
        );
        // Vertically the rows run from the title label down to the buttons, with fixed 18 px gaps
        // around the field row and the separator.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabel2)
                .addGap(18, 18, 18)
                .addComponent(jLabel3)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextFieldFileName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonSelect))
                .addGap(18, 18, 18)
                .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonNext)
                    .addComponent(jButtonCancel))
                .addContainerGap())
        );

        // Sizes the dialog to the preferred sizes of the layout.
        pack();
    }

    /**
     * Returns the PFX file named at the last Next, "" before any.
     */
    public static String getPfxFileName() {
        return pfxFileName;
    }

    protected boolean isCanceled() {
        return isCancel;
    }

    @Override
    public void setVisible(final boolean b) {
        // Only showing the dialog resets the flag; hiding leaves it alone, so the false set by
        // actionNext survives its own setVisible(false).
        if (b) {
            isCancel = true;
        }
        super.setVisible(b);
    }

    /**
     * Shows a file chooser and puts the chosen name, with ".pfx" added when missing, in the field.
     */
    @Action
    public void JFileChoiser() {
        final JFileChooser fChooser = new JFileChooser();
        fChooser.setDialogTitle(resources.getString("window.fileChoiser.title"));
        fChooser.setApproveButtonText(resources.getString("window.fileChoiser.take"));
        fChooser.setMultiSelectionEnabled(false);
        fChooser.setFileFilter(new PfxFileFilter());
        fChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // A save dialog lets the user name a file that does not exist yet; on Cancel or an error
        // the field keeps its old text.
        if (JFileChooser.APPROVE_OPTION == fChooser.showSaveDialog(null)) {
            jTextFieldFileName.setText(withExtension(fChooser.getSelectedFile().getAbsolutePath()));
        }
    }

    /**
     * Takes the typed name, with ".pfx" added when it has neither ".pfx" nor ".p12"; an empty
     * field keeps the step open.
     */
    @Action
    public void actionNext() {
        // Trimming makes a field of blanks count as empty and keeps edge spaces out of the file
        // name.
        final String name = jTextFieldFileName.getText().trim();
        if (name.equals("")) {
            return;
        }
        // The static field is shared by all instances, and each successful Next overwrites it.
        pfxFileName = withExtension(name);
        // The field is updated so that the next showing displays the exact name that was stored.
        jTextFieldFileName.setText(pfxFileName);
        // The flag is set before hiding because, on a modal dialog, the caller's setVisible(true)
        // returns as soon as the dialog hides and then reads the flag.
        isCancel = false;
        setVisible(false);
    }

    @Action
    public void actionCancel() {
        isCancel = true;
        setVisible(false);
    }

    private static String withExtension(final String name) {
        // The test ignores case: "Key.PFX" and "a.p12" come back unchanged, while "key.pem"
        // becomes "key.pem.pfx".
        final String lower = name.toLowerCase();
        return lower.endsWith(".pfx") || lower.endsWith(".p12") ? name : name + ".pfx";
    }

    /**
     * Shows directories and files ending in .pfx or .p12.
     */
    public class PfxFileFilter extends FileFilter {

        @Override
        public boolean accept(final File file) {
            // Lowercasing lets ".PFX" match too, and accepting directories lets the user move
            // through folders.
            final String s = file.getName().toLowerCase();
            return file.isDirectory() || s.endsWith(".pfx") || s.endsWith(".p12");
        }

        @Override
        public String getDescription() {
            // The chooser shows this text in its list of file types.
            return "*.pfx, *.p12";
        }
    }

    /**
     * Set in initComponents and read by both the chooser and Next actions.
     */
    private JTextField jTextFieldFileName;
}
