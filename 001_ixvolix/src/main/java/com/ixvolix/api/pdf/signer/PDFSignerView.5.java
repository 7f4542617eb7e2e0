package com.ixvolix.api.pdf.signer;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ResourceBundle;
import java.util.Vector;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.TreeSelectionListener;

public final class PDFSignerView extends JFrame implements TreeSelectionListener {
    /**
     * Static, so every instance of this frame shares one selection. -1 means no signature is
     * selected, and clearAll restores it.
     */
    private static int selectedSignIndex = -1;
    /**
     * When true, an all-valid result is still shown with bad icons (see clearAll).
     */
    private boolean isChanged = false;

    /**
     * One validity flag per signature. Any false entry makes the overall verdict bad.
     */
    private Vector<Boolean> isSignValid;
    private transient ResourceBundle resource = null;
    private transient ResourceBundle api_resource = null;
    
    private String inputFileName = "";

    private int signNumbers = 0; 
    
    private String commonVerifyResult = "";
    
    private transient Icon iconDocOK;
    private transient Icon iconDocBad;

    private X509Certificate selectedCert  = null;

    private transient X509CRL signCRL  = null;
    private transient X509CRL signDeltaCRL  = null;
    private transient X509CRL currCRL  = null;
    private transient X509CRL currDeltaCRL  = null;

    /**
     * Signing is only possible when this is true.
     */
    private boolean isDesktop = false;
    
    /**
     * Clear all summary information panels and show the overall verification result
     *
     */  
    private void clearAll(){
           
        // Resetting the selection disables every per-signature detail view below until a signature
        // is picked again.
        selectedSignIndex = -1;
        
        selectedCert = null;
        
        // The View button depends only on whether a file name is set.
        if (!inputFileName.equals("")) jButtonView.setEnabled(true);
        else jButtonView.setEnabled(false);

        // This method only ever disables signing. Signing stays off outside desktop mode or
        // without a chosen file, and is otherwise left as it was.
        if (!(isDesktop) || (inputFileName==null || (inputFileName.equals("")))) {
            jButtonSign.setEnabled(false);
        } 
        jButtonTabSummaryViewCert.setEnabled(false);
        jTextFieldCNSelectedCert.setText("");
        
        jTextFieldLocation.setText("");
        jTextFieldReason.setText("");
        jTextFieldSignTime.setText("");
        jTextFieldSubjectCN.setText("");
        
        jTextAreaCertOK.setText("");
        jLabelCertOK.setIcon(null);

        jLabelLocalTimeWarning.setText("");
        jLabelLocalTimeWarning.setIcon(null);
        
        jTextAreaTimeStamp.setText("");
        jLabelTimeStamp.setIcon(null);

        jTextAreaDocOK.setText("");
        
        jTextFieldHashAlg.setText("");
        jTextFieldSignAlg.setText("");

        jButtonViewRevision.setEnabled(false);

        jTextFieldDocCurrVersion.setText("");
        jTextFieldDocTotalVersion.setText("");

        jLabelDocRevIsOK.setText("");
        jLabelDocRevIsOK.setIcon(null);
        
        jTextFieldTabDateTimeValue.setText("");
        
        jLabelTabDateTimeLocalTime.setText("");
        jLabelTabDateTimeLocalTime.setIcon(null);

        jTextAreaTabDateTimeTimestamp.setText("");
        jLabelTabDateTimeTimestamp.setIcon(null);
        
        jButtonViewCertTimestamp.setEnabled(false);

        jTextFieldTsaCN.setText("");

        jButtonViewSelectedCert.setEnabled(false);
        jButtonVerifyOnCRL.setEnabled(false);
        jButtonViewBaseSignCRL.setEnabled(false);
        jButtonViewBaseDeltaCRL.setEnabled(false);
        jButtonViewBaseCurrCRL.setEnabled(false);
        jButtonViewDeltaCurrCRL.setEnabled(false);
        
        jTextFieldCNSelectedCert.setText("");
        jLabelSelectedCert.setIcon(null);
        jTextAreaSelectedCert.setText("");
        selectedCert = null;

        jTextAreaCRL.setText("");
        jLabelCRL.setIcon(null);

        jTextAreaSignCRL.setText("");
        jLabelSignCRL.setIcon(null);
        jLabelCurrCRL.setText("");
        jLabelCurrCRL.setIcon(null);
        
        jTextFieldSignCRLIssuer.setText("");
        jTextAreaSignCRL.setText("");
        jLabelCurrCRL.setIcon(null);
        
        jTextFieldCurrCRLIssuer.setText("");
        jTextAreaCurrCRL.setText("");
        
        // The loaded CRLs are dropped together with disabling the buttons that open them, so no
        // button points at a stale list.
        signCRL = null;
        signDeltaCRL = null;
        currCRL = null;
        currDeltaCRL = null;
        
        jLabelJavaScript.setIcon(null);
        jTextAreaJavaScript.setText("");
        
        // The summary has three outcomes: no document chosen, a document with no signatures, or
        // the combined verdict over all signatures.
        if (inputFileName.equals("")){
            jTextAreaSignOK.setText(resource.getString("docNotSelected"));
            jLabelSignOK.setIcon(iconDocBad);
            jTextAreaDocOK.setText(resource.getString("docNotSelected"));
            jLabelDocOK.setIcon(iconDocBad);
        } else if (signNumbers == 0){
            jTextAreaSignOK.setText(api_resource.getString("sign.notSigned"));
            jLabelSignOK.setIcon(iconDocBad);
            jTextAreaDocOK.setText(api_resource.getString("sign.notSigned"));
            jLabelDocOK.setIcon(iconDocBad);
            
        } else {
            jTextAreaSignOK.setText(resource.getString("signNumbers") + " " + signNumbers);
            
            boolean isTotalValid = true;

            // Once any flag is false the total stays false for the rest of the loop, so [true,
            // false, true] gives false. An empty list leaves it true, which still counts as a
            // valid result.
            for (int i=0; i<isSignValid.size(); i=i+1){
                if ((isTotalValid == false) || (isSignValid.get(i) == false)) isTotalValid = false;
                else isTotalValid = true;
            }

            if (!isTotalValid) {
                // Kept in a field and shown in three places: both summary text areas and the
                // verify label.
                commonVerifyResult = resource.getString("info.verifySign") + resource.getString("info.bad") + ". " + resource.getString("error.sign2");
                jLabelSignOK.setIcon(iconDocBad);
                jLabelDocOK.setIcon(iconDocBad);
            } else {
                commonVerifyResult = resource.getString("sign.okAll");
                // Even with every signature valid, a changed document adds a note to the text and
                // gets the bad icons.
                if (isChanged) {
                    commonVerifyResult += (" " + resource.getString("doc.isChangedDoc"));
                    jLabelSignOK.setIcon(iconDocBad);
                    jLabelDocOK.setIcon(iconDocBad);
                } else {
                    jLabelSignOK.setIcon(iconDocOK);
                    jLabelDocOK.setIcon(iconDocOK);
                }                    
            }
            
            jTextAreaSignOK.setText(commonVerifyResult);
            jTextAreaDocOK.setText(commonVerifyResult);
            // The verify label is set only when signatures exist. In the other two cases it keeps
            // whatever text it had before.
            jLabelVerify.setText(commonVerifyResult); 
        }
    }
   
    private JButton jButtonSign;
    private JButton jButtonTabSummaryViewCert;
    private JButton jButtonVerifyOnCRL;
    private JButton jButtonView;
    private JButton jButtonViewBaseCurrCRL;
    private JButton jButtonViewBaseDeltaCRL;
    private JButton jButtonViewBaseSignCRL;
    private JButton jButtonViewCertTimestamp;
    private JButton jButtonViewDeltaCurrCRL;
    private JButton jButtonViewRevision;
    private JButton jButtonViewSelectedCert;
    private JLabel jLabelCRL;
    private JLabel jLabelCertOK;
    private JLabel jLabelCurrCRL;
    private JLabel jLabelDocOK;
    private JLabel jLabelDocRevIsOK;
    private JLabel jLabelJavaScript;
    private JLabel jLabelLocalTimeWarning;
    private JLabel jLabelSelectedCert;
    private JLabel jLabelSignCRL;
    private JLabel jLabelSignOK;
    private JLabel jLabelTabDateTimeLocalTime;
    private JLabel jLabelTabDateTimeTimestamp;
    private JLabel jLabelTimeStamp;
    private JLabel jLabelVerify;
    private JTextArea jTextAreaCRL;
    private JTextArea jTextAreaCertOK;
    private JTextArea jTextAreaCurrCRL;
    private JTextArea jTextAreaDocOK;
    private JTextArea jTextAreaJavaScript;
    private JTextArea jTextAreaSelectedCert;
    private JTextArea jTextAreaSignCRL;
    private JTextArea jTextAreaSignOK;
    private JTextArea jTextAreaTabDateTimeTimestamp;
    private JTextArea jTextAreaTimeStamp;
    private JTextField jTextFieldCNSelectedCert;
    private JTextField jTextFieldCurrCRLIssuer;
    private JTextField jTextFieldDocCurrVersion;
    private JTextField jTextFieldDocTotalVersion;
    private JTextField jTextFieldHashAlg;
    private JTextField jTextFieldLocation;
    private JTextField jTextFieldReason;
    private JTextField jTextFieldSignAlg;
    private JTextField jTextFieldSignCRLIssuer;
    private JTextField jTextFieldSignTime;
    private JTextField jTextFieldSubjectCN;
    private JTextField jTextFieldTabDateTimeValue;
    private JTextField jTextFieldTsaCN;
}
