/*
 * Shows the text of a certificate user notice qualifier in a dialog and, once a non-empty URI is
 * supplied, lets the user open that URI in the system browser. The constructor builds the widgets,
 * and callers then pass the content through setTextQStatement and setURLQStatement. The OK and
 * Details buttons get their behaviour from the application framework's action map, which finds the
 * @Action methods closeWindow and actionViewDetails by name, so renaming those methods leaves the
 * buttons without actions. The Details button stays disabled until a usable URL has been set.
 */
package com.ixvolix.api.tools.cert;

import java.awt.Desktop;
import java.awt.Frame;
import java.net.URI;
import java.util.ResourceBundle;

import javax.swing.ActionMap;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;

/**
 * User notice qualifier statement view dialog.
 *
 */
public class QualifierStatementView extends JDialog {

    private static final long serialVersionUID = 6830896824570869741L;
    private String textQStatement;
    private String uRLQStatement;
    /**
     * The bundle is loaded once for each dialog and is marked transient so it is not serialized;
     * any key missing from it makes getString throw at the call site.
     */
    private final transient ResourceBundle resources = ResourceBundle.getBundle("com/ixvolix/api/tools/cert/resources/CertViewDialog");

    /**
     * Creates new QualifierStatementView
     * 
     * @param frame
     *            Parent frame.
     * @param modal
     *            True if dialog should be modal.
     */
    public QualifierStatementView(Frame frame, boolean modal) {
        super(frame, modal);
        // This must run before either setter, because both setters use jTextPane1 and
        // buttonDetails, which are only created here.
        initComponents();
    }

    /**
     * This method is called from within the constructor to initialize the
     * Dialog.
     */
    private void initComponents() {

        JScrollPane jScrollPane1 = new JScrollPane();
        jTextPane1 = new JTextPane();
        JButton jButton1 = new JButton();
        buttonDetails = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(resources.getString("button.userNotice"));
        setLocationByPlatform(true);

        jScrollPane1.setName("jScrollPane1");
        jTextPane1.setName("jTextPane1");
        jScrollPane1.setViewportView(jTextPane1);

        // The framework builds this map from the @Action-annotated methods of this class, bound to
        // this instance and keyed by method name.
        ActionMap resourceMap = Application.getInstance().getContext()
                .getActionMap(QualifierStatementView.class, this);

        // The key must match the method name closeWindow exactly, or get returns null and the
        // button has no action.
        jButton1.setAction(resourceMap.get("closeWindow"));
        jButton1.setText(resources.getString("button.OK"));
        jButton1.setToolTipText(resources.getString("button.OK.tip"));
        jButton1.setName("buttonClose");

        buttonDetails.setAction(resourceMap.get("actionViewDetails"));
        buttonDetails.setText(resources.getString("button.details"));
        buttonDetails.setToolTipText(resources.getString("button.details.tip"));
        // The button starts disabled so that actionViewDetails cannot run before setURLQStatement
        // has supplied a URL.
        buttonDetails.setEnabled(false);
        buttonDetails.setName("buttonDetails");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jButton1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(buttonDetails)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 244, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(buttonDetails)
                    .addComponent(jButton1))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // pack sizes the dialog to the preferred sizes set by the layout above.
        pack();
    }

    /**
     * Set text for the user notice text qualifier statement.
     * 
     * @param textQStatement
     *            Text for the text qualifier statement.
     */
    public void setTextQStatement(String textQStatement) {
        this.textQStatement = textQStatement;
        // Only the text is stored and shown here; whether the Details button is enabled depends
        // solely on the URL setter.
        jTextPane1.setText(this.textQStatement);
        repaint();
    }

    /**
     * Set URL for the user notice URI qualifier statement.
     * 
     * @param uRLQStatement
     *            URL for the URI qualifier statement.
     */
    public void setURLQStatement(String uRLQStatement) {
        this.uRLQStatement = uRLQStatement;
        // An empty string is treated like null, so passing "" disables Details, just as passing
        // null does.
        if (this.uRLQStatement != null && !this.uRLQStatement.equals("")) {
            buttonDetails.setEnabled(true);
        } else {
            buttonDetails.setEnabled(false);
        }
    }

    /**
     * Close window.
     */
    @Action
    public void closeWindow() {
        // dispose releases the window's native resources and hides it; the dialog can still be
        // shown again later.
        dispose();
        setVisible(false);
    }

    /**
     * Perform view details action.
     */
    @Action
    public void actionViewDetails() {
        // When the desktop API is unavailable, for example in a headless environment, the method
        // returns here before getDesktop, which would otherwise throw.
        if (!Desktop.isDesktopSupported()) { // Desktop not supported
            JOptionPane.showMessageDialog(null, resources.getString("error.desktop.notSupported"),
                    resources.getString("error"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        Desktop desktop = Desktop.getDesktop();

        if (!desktop.isSupported(Desktop.Action.BROWSE)) { // check if
                                                           // BROWSE action is
                                                           // supported
            JOptionPane.showMessageDialog(null, resources.getString("error.desktop.browse"),
                    resources.getString("error"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        try {
            // A malformed string such as "a b" makes the URI constructor throw, and a failed
            // browser launch throws as well; the catch below reports either case in a message box
            // instead of ending the action with an exception.
            desktop.browse(new URI(uRLQStatement));
        } catch (Exception e) {
            System.out.println(e.getMessage());
            JOptionPane.showMessageDialog(null, e.getMessage(),
                    resources.getString("error"), JOptionPane.ERROR_MESSAGE);
        }

    }

    /**
     * Return true if a text qualifier statement has been set.
     * 
     * @return True if the text qualifier statement is neither null nor empty.
     */
    public boolean isTextQStatement() {
        // This uses the same null-or-empty rule that setURLQStatement applies to the URL.
        return textQStatement != null && !textQStatement.equals("");
    }

    /**
     * Both fields are assigned only in initComponents, so they are non-null once the constructor
     * returns.
     */
    private JButton buttonDetails;
    private JTextPane jTextPane1;

}
