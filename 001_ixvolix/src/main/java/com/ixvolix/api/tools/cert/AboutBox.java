/*
 * Shows a modal, non-resizable about dialog for the certificate manager, with its texts read from
 * the CertDialog resource bundle rather than injected by a resource map. Its close action only
 * hides the dialog, as HIDE_ON_CLOSE does, so one instance can be shown again.
 */
package com.ixvolix.api.tools.cert;

import java.awt.Font;
import java.awt.Frame;
import java.util.ResourceBundle;

import javax.swing.ActionMap;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;

/**
 * About box of the certificate manager.
 */
public class AboutBox extends JDialog {

    private static final long serialVersionUID = 8476003187513934032L;

    public AboutBox(final Frame parent) {
        // true makes the dialog modal, so the caller that shows it waits until it is hidden.
        super(parent, true);
        initComponents();
        // With null the dialog is centred on the screen, not on parent; this follows
        // initComponents because its pack sets the size the centring uses.
        setLocationRelativeTo(null);
    }

    private void initComponents() {
        final JLabel jLabelTitle = new JLabel();
        final JTextArea jTextAreaDescription = new JTextArea();
        final JScrollPane jScrollPane1 = new JScrollPane();
        final JLabel jLabelVendor = new JLabel();
        final JButton jButtonClose = new JButton();

        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        // A key missing from this bundle throws MissingResourceException while the dialog is being
        // built.
        final ResourceBundle bundle = ResourceBundle.getBundle("com/ixvolix/api/tools/cert/resources/CertDialog"); // NOI18N
        setTitle(bundle.getString("about.title")); // NOI18N
        setResizable(false);

        // Style 1 is Font.BOLD, giving a 14-point bold title.
        jLabelTitle.setFont(new Font("Tahoma", 1, 14)); // NOI18N
        jLabelTitle.setText(bundle.getString("Application.title")); // NOI18N
        jLabelTitle.setName("jLabelTitle"); // NOI18N

        // The description is a wrapped, read-only, transparent, non-focusable text area in a
        // borderless scroll pane, so it reads like a multi-line label of 30 columns by 3 rows.
        jTextAreaDescription.setText(bundle.getString("about.description")); // NOI18N
        jTextAreaDescription.setColumns(30);
        jTextAreaDescription.setRows(3);
        jTextAreaDescription.setLineWrap(true);
        jTextAreaDescription.setWrapStyleWord(true);
        jTextAreaDescription.setEditable(false);
        jTextAreaDescription.setOpaque(false);
        jTextAreaDescription.setFocusable(false);
        jTextAreaDescription.setName("jTextAreaDescription"); // NOI18N
        jScrollPane1.setBorder(null);
        jScrollPane1.setViewportView(jTextAreaDescription);

        jLabelVendor.setText(bundle.getString("about.vendor")); // NOI18N
        jLabelVendor.setName("jLabelVendor"); // NOI18N

        // The default application instance's action map binds closeAboutBox to this dialog.
        final ActionMap actionMap = Application.getInstance().getContext().getActionMap(AboutBox.class, this);
        jButtonClose.setAction(actionMap.get("closeAboutBox")); // NOI18N
        // Set after setAction, so the bundle text replaces any name the action itself supplies.
        jButtonClose.setText(bundle.getString("about.close")); // NOI18N
        jButtonClose.setName("jButtonClose"); // NOI18N
        getRootPane().setDefaultButton(jButtonClose);

        final GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // One left-aligned column between container gaps; the description's scroll pane prefers
        // 340 pixels and may grow, and the close button sits at the right edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabelTitle)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 340, Short.MAX_VALUE)
                    .addComponent(jLabelVendor)
                    .addComponent(jButtonClose, GroupLayout.Alignment.TRAILING))
                .addContainerGap())
        );
        // Top to bottom: title, 18 pixels, the description at its preferred height, an unrelated
        // gap, vendor, 18 pixels, then the close button.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelTitle)
                .addGap(18, 18, 18)
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabelVendor)
                .addGap(18, 18, 18)
                .addComponent(jButtonClose)
                .addContainerGap())
        );

        pack();
    }

    @Action
    public void closeAboutBox() {
        // Hides rather than disposes, keeping the instance for a later showing.
        setVisible(false);
    }
}
