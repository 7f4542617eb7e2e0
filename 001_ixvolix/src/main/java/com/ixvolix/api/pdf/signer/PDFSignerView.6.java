package com.ixvolix.api.pdf.signer;

import com.ixvolix.api.pdf.text.api.ApiSignaturePdf;
import com.ixvolix.api.pdf.text.pdf.PdfPKCS7;
import com.ixvolix.asn1.x509.X509Utils;
import com.ixvolix.pki.PKIUtils;
import com.ixvolix.security.crypto.tsp.TimeStampToken;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Frame that shows the verification result for one signature at a time. The tree root's direct
 * children are signatures, and deeper nodes follow that signature's chain. The per-signature lists
 * are indexed by the child's position under the root.
 */
public final class PDFSignerView extends JFrame implements TreeSelectionListener {

   /**
    * Static, so every instance of this view shares one selection index. -1 means no signature is
    * selected.
    */
   private static int selectedSignIndex = -1;
   private boolean isChanged = false;
   /**
    * isSignValid, isRevValid, isCertValid and subjectCNs run parallel to pkcs7s. Every signature
    * index read from one must exist in all of them.
    */
   private Vector<Boolean> isSignValid;
   private Vector<Boolean> isRevValid;
   /**
    * One code per certificate of a signature's chain, in chain order: 0 OK, 1 bad signature, 2
    * revoked, 3 not yet valid, 4 expired, 5 CRL not checked, 6 incomplete chain.
    */
   private Vector<Integer[]> isCertValid;
   private Vector<String> subjectCNs;
   /**
    * Reset on every selection, so a chain left over from an earlier signature cannot mark this
    * one's timestamp as usable.
    */
   private Certificate[] timestampCertChain;
   private transient ResourceBundle resource = null;
   private transient ResourceBundle api_resource = null;
   private transient ApiSignaturePdf pdfapi = null;
   private transient PdfPKCS7[] pkcs7s = null;
   private DefaultMutableTreeNode root = null;

   // icons
   private transient Icon     iconWarning;
   private transient Icon     iconInfo;
   private transient Icon     iconCheck;
   private transient Icon     iconDocOK;
   private transient Icon     iconDocBad;

   private transient Icon     iconCertOK;
   private transient Icon     iconCertBad;
   private transient Icon     iconCertWarning;
   private transient Icon     iconTSTokenOK;
   private transient Icon     iconTSTokenBad;

   private transient Icon     iconTSTokenWarning;

   private transient Icon     iconCrlOK;
   private transient Icon     iconCrlBad;
   private transient Icon     iconCrlWarning;

   private X509Certificate selectedCert = null;

   /**
    * Base and delta CRL issued for the selected certificate's issuer. Both are filled by the CRL
    * step of valueChanged.
    */
   private transient X509CRL      signCRL     = null;
   private transient X509CRL      signDeltaCRL   = null;
   // tree
   private static JTree jTree1 = null;

   private JButton jButtonTabSummaryViewCert;
   private JButton jButtonVerifyOnCRL;
   private JButton jButtonViewBaseDeltaCRL;
   private JButton jButtonViewBaseSignCRL;
   private JButton jButtonViewCertTimestamp;
   private JButton jButtonViewRevision;
   private JButton jButtonViewSelectedCert;
   private JLabel jLabelCRL;
   private JLabel jLabelCertOK;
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
   private JPanel jPanelSummary;


   private JTextArea jTextAreaCRL;
   private JTextArea jTextAreaCertOK;
   private JTextArea jTextAreaDocOK;
   private JTextArea jTextAreaJavaScript;
   private JTextArea jTextAreaSelectedCert;
   private JTextArea jTextAreaSignCRL;
   private JTextArea jTextAreaSignOK;
   private JTextArea jTextAreaTabDateTimeTimestamp;
   private JTextArea jTextAreaTimeStamp;
   private JTextField jTextFieldCNSelectedCert;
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

   @Override
   public void valueChanged(TreeSelectionEvent event)
    {
        // Clearing first means no field keeps values from the previous selection, whichever branch
        // runs below.
        clearAll();
        DefaultMutableTreeNode testNode = (DefaultMutableTreeNode) jTree1.getLastSelectedPathComponent();
        if (testNode == null)
            return;

        // Every node's user object must be a SignedByRow, or this cast throws.
        String selectedName = ((SignedByRow) testNode.getUserObject()).getName();

        // Depth of the selected node below its signature node. The signature node itself gives 0,
        // and a node two levels under it gives 2. Later this depth indexes the certificate codes.
        int nSeparator = 0;

        // Вычисление номер подписи из выбраного узла дерева
        if (root.getUserObject().equals(testNode.getUserObject()))
        {
            selectedSignIndex = -1;
        }
        else
        {
            // Climbs until the parent is the root, so testNode ends as the signature node that
            // holds the selection.
            while (!((DefaultMutableTreeNode) testNode.getParent())
                        .getUserObject().equals(root.getUserObject()))
            {
                testNode = (DefaultMutableTreeNode) testNode.getParent();
                nSeparator ++;
            }

            selectedSignIndex = root.getIndex(testNode);
        }

        PdfPKCS7 pkcs7 = null;

        if (selectedSignIndex != -1)
        {
            // A null entry marks a signature whose structure could not be read. It leads to the
            // bad-structure branch at the end.
            pkcs7 = pkcs7s[selectedSignIndex];

            Certificate[] chain = null;

            if (pkcs7 != null)
            {
                chain = pkcs7.getSignCertificateChain();

                // Кнопка показа сертификат в панели Сводная
                jButtonTabSummaryViewCert.setEnabled(true);
                // Кнопка показа изменении
                jButtonViewRevision.setEnabled(true);
            }

            // Подпись
            String infoText;

            // Reached even when pkcs7 is null, because the validity lists are filled for every
            // index.
            if (isSignValid.get(selectedSignIndex).booleanValue())
            { // Подпись - ОК

                infoText = resource.getString("sign.isOK") + " ";

                if (!pkcs7.itIsSignature())
                    infoText += resource.getString("sign.itIsTimestamp");
                else
                    infoText += resource.getString("sign.itIsSignature");

                // Иконка и строка если документ парамтр имеет-OK но к-то были изменения(плохо)
                if (isChanged)
                  jLabelSignOK.setIcon(iconDocBad);
                // Иконка и строка если документ парамтры имеет и не было изменении -OK
                else jLabelSignOK.setIcon(iconDocOK);
                // Иконка и строка если документ парамтры имеет-OK
                jLabelDocOK.setIcon(iconDocOK);
                // Иконка и строка для изменении в панели сводная
                jLabelDocRevIsOK.setText(resource.getString("doc.revIsOK"));
                jLabelDocRevIsOK.setIcon(iconDocOK);

                try
                {
                  // A true flag means later revisions changed the document, so the summary
                  // switches to the changed warning. Any exception, such as a missing index,
                  // leaves the OK text set above.
                  if (isRevValid.get(selectedSignIndex).booleanValue()) {
                    jLabelDocRevIsOK.setText(resource.getString("doc.isChangedRev"));
                    jLabelDocRevIsOK.setIcon(iconDocBad);
                  }
                }
                catch (Exception ex) {
                }
            }
            else
            { // Подпись -Bad

                infoText = resource.getString("sign.isBad") + " ";

                if (pkcs7 != null && !pkcs7.itIsSignature())
                    infoText += resource.getString("sign.itIsTimestamp");
                else
                    infoText += resource.getString("sign.itIsSignature");

                // Иконка и строка если подпись Bad -
                jLabelSignOK.setIcon(iconDocBad);
                // Иконка и строка если докметн Bad -
                jLabelDocOK.setIcon(iconDocBad);
                // Иконка и строка для изменении Bad -
                jLabelDocRevIsOK.setText(resource.getString("doc.revIsBad"));
                jLabelDocRevIsOK.setIcon(iconDocBad);
        }

            // Поле как подпись-невидим
        if (pkcs7 != null)
            if (pdfapi.signatureIsInvisible(pkcs7.getSignName()))
                infoText += " " + resource.getString("sign.isInvisible");

            // Поле айкна если докуметн изменился колличесва версии
            if (isChanged)
                infoText += " " + resource.getString("doc.isChangedDoc");

            // Панел сводная и панел документ
            jTextAreaSignOK.setText(infoText); // для панели Сводная
            jTextAreaDocOK.setText(infoText); // для панели документ

            // Сертификат
            selectedCert = null;
            // Its positions match the chain positions, so indexCert below picks this certificate's
            // code.
            Integer[] isCertValidForSign = isCertValid.get(selectedSignIndex);

            int indexCert = 0;
            String txtCertInfo = null;

            if (chain != null)
            {
                for (int i=0; i<chain.length; i++)
                {
                    X509Certificate cert = (X509Certificate) chain[i];

                // Предмет имя CN
                txtCertInfo = PKIUtils.getPrincipalField(cert.getSubjectDN(),"CN");

                    // The first chain certificate whose CN ends the node name is taken as the
                    // selected one. If none matches, selectedCert stays null.
                    if (selectedName.endsWith(txtCertInfo))
                    {
                        indexCert = i;
                        String email = PKIUtils.getPrincipalField(cert.getSubjectDN(),"E");
                        if (email.equals(""))
                          email = PKIUtils.getPrincipalField(cert.getSubjectDN(),"EMAILADDRESS");
                        // Email lookup order: the E field, then EMAILADDRESS, then the subject
                        // alternative name. Failures in the last step are ignored and leave no
                        // address.
                        if (email.equals("")) try {
                          email = X509Utils.getSubjectAlternativeName(cert);
                          // substring(12) drops the 12 characters of "RFC822Name: ", so it only
                          // yields the address when that prefix starts the string.
                          if (email.indexOf("RFC822Name: ") != -1)
                            email = email.substring(12);
                          else
                            email = "";
                        }
                        catch (Exception ex) {
                        }
                        if  ((email != null) && (email.length() > 0))
                          txtCertInfo += " <" + email + ">";

                        selectedCert = (X509Certificate) chain[i];

                        jTextFieldCNSelectedCert.setText(txtCertInfo);
                        break;
                    }
                }
            }

            if (selectedCert != null)
            {
                jButtonViewSelectedCert.setEnabled(true);
                jButtonVerifyOnCRL.setEnabled(true);
                // Флаг есть ошибка в сертификат
                boolean errorCert = false;
                // Флаг есть предупреждение
                boolean errorOrWarning = false;

            // Codes 1 to 3 give the error icon, and codes 4 and above give the warning icon. Code
            // 4 (expired) therefore shows a warning, not an error.
            if (isCertValidForSign[indexCert].intValue() > 0 && isCertValidForSign[indexCert].intValue() < 4)
                    errorCert = true;
            else
            if (isCertValidForSign[indexCert].intValue() > 3)
                    errorOrWarning = true;

                  // Codes 1 to 4 replace this text entirely, codes 5 and 6 append to it, and "not
                  // revoked" is added only for other codes on a non-root certificate.
                  infoText = resource.getString("cert.isValid") + " ";
                  // Если подпись плохо-Ошибка
                  if (isCertValidForSign[indexCert].intValue() == 1)
                    infoText = resource.getString("info.verifySign")
                        + resource.getString("info.bad");
                else
                  // Сертификат просрочен-Ошибка
                  if (isCertValidForSign[indexCert].intValue() == 4)
                      infoText = api_resource.getString("cert.isExpired");
                else
                  // До действительно-Ошибка
                  if (isCertValidForSign[indexCert].intValue() == 3)
                      infoText = api_resource.getString("cert.isNotYetValid");
                else
                  // Отозвано-Ошибка
                  if (isCertValidForSign[indexCert].intValue() == 2)
                          infoText = api_resource.getString("cert.isRevoked");
                else
                  if (isCertValidForSign[indexCert].intValue() == 5)
                      infoText += resource.getString("crl.notBeVerified") + " ";
                else
                if (isCertValidForSign[indexCert].intValue() == 6)
                    infoText += resource.getString("cert.chainIsIncomplete") + " ";
                else
                  if (!selectedCert.getIssuerDN().equals(selectedCert.getSubjectDN()))
                      infoText += resource.getString("cert.isNotRevok");

                  // Если корневой сертификат
                  if (selectedCert.getIssuerDN().equals(selectedCert.getSubjectDN()))
                    infoText += resource.getString("cert.isRoot");

                  // Состояние выбранного сертификата
                  jTextAreaSelectedCert.setText(infoText);

                  // Если есть ошибка в сертификат
                  if (errorCert == true)
                  {
                      jLabelSelectedCert.setIcon(iconCertBad);
                }
                // Если есть предупреждение
                else if (errorOrWarning == true)
                {
                    jLabelSelectedCert.setIcon(iconCertWarning);
                }
                else
                {
                    jLabelSelectedCert.setIcon(iconCertOK);
                }
            }
            else
            {
                // Сертификат не выбран-Предупреждение
                jTextAreaSelectedCert.setText(resource.getString("cert.notSelected"));
                // Иконка предупреждение
                jLabelSelectedCert.setIcon(iconCertWarning);

        }
        }

        // Подписанный
        if (selectedSignIndex != -1 && pkcs7 != null)
        {
            String infoText;

            // The signer line shows the signature's stored CN. The email is always taken from
            // pkc[0], so the chain must start with the signer certificate and must not be empty.
            selectedName = subjectCNs.get(selectedSignIndex);

            Certificate[] pkc = pkcs7.getSignCertificateChain();

            String tmpEmail = PKIUtils.getPrincipalField(((X509Certificate) pkc[0]).getSubjectDN(),"E");

            if (tmpEmail.equals(""))
            {
                tmpEmail = PKIUtils.getPrincipalField(((X509Certificate) pkc[0]).getSubjectDN(),"EMAILADDRESS");
            }

            if (tmpEmail.equals(""))
            {
                try
                {
                    tmpEmail = X509Utils.getSubjectAlternativeName((X509Certificate) pkc[0]);
                    if ( tmpEmail.indexOf("RFC822Name: ") != -1)
                        tmpEmail = tmpEmail.substring(12);
                    else
                        tmpEmail = "";

                }
                catch (Exception e)
                {
                }
            }

            if  ((tmpEmail != null) && (tmpEmail.length() > 0))
              selectedName += " <" + tmpEmail + ">";

        jTextFieldSubjectCN.setText(selectedName);

            jTextFieldReason.setText(pkcs7.getReason());
            jTextFieldLocation.setText(pkcs7.getLocation());

            // TimeStamp
            String tsName = null;
            boolean tsOK = false;
            boolean tsControlOK = false;
            TimeStampToken timestamp = null;

            // A token that cannot be read is treated the same as no timestamp.
            try {
            timestamp = pkcs7.getTimeStampToken();
            }
            catch (Exception ex) {
            }

            timestampCertChain = null;

            if (timestamp != null)
            {
            try
                {
                // Only a non-null verify() result loads the TSA certificates.
                if (timestamp.verify() != null) timestampCertChain = timestamp.getCertificates();
                  // Set even if verify() returned null. The chain check below clears it again in
                  // that case.
                  tsOK = true;

              // A timestamp-only entry has no signature of its own to match, so its imprint counts
              // as matching.
              if (pkcs7.itIsSignature())  {
                tsControlOK = pkcs7.verifyTimestampImprint();
              }
                else tsControlOK = true;
                }
                catch (Exception ex)
                {
                }

            // A usable timestamp needs a non-empty TSA chain. Because of the reset above, this
            // also means verify() returned non-null.
            if ((timestampCertChain == null) || (timestampCertChain.length == 0)) tsOK = false;

                    infoText = resource.getString("sign.tspIsPresent") + " ";

        if (tsOK)
                {
                    // The timestamp time fills the sign-time field first. The local-time step
                    // below overwrites it only when tsOK is false.
                    tsName = getLocaleDate(timestamp.getTSTInfo().getGenTime());

            infoText += resource.getString("sign.tspIsOK") + " ";
                    if (tsControlOK) {
                            infoText += resource.getString("timestamp.isFromThisSignOK");
                            jLabelTimeStamp.setIcon(iconTSTokenOK);
              jLabelTabDateTimeTimestamp.setIcon(iconTSTokenOK);
                    } else {
                            infoText += resource.getString("timestamp.isFromThisSignBad");
                            jLabelTimeStamp.setIcon(iconTSTokenBad);
              jLabelTabDateTimeTimestamp.setIcon(iconTSTokenBad);
                    }
                    jTextAreaTimeStamp.setText(infoText);
                    jTextFieldSignTime.setText(tsName);
                    jButtonViewCertTimestamp.setEnabled(true);

                    jTextFieldTabDateTimeValue.setText(tsName);
                    jTextAreaTabDateTimeTimestamp.setText(infoText);

              // The TSA name comes from the first certificate of its chain. Unlike the signer, no
              // subject alternative name fallback is tried here.
              String txtCertInfo = PKIUtils.getPrincipalField(((X509Certificate)timestampCertChain[0]).getSubjectDN(),"CN");
                    String email = PKIUtils.getPrincipalField(((X509Certificate)timestampCertChain[0]).getSubjectDN(),"E");
                      if (email.equals("")) email = PKIUtils.getPrincipalField(((X509Certificate)timestampCertChain[0]).getSubjectDN(),"EMAILADDRESS");
                      if  ((email != null) && (email.length() > 0))
              txtCertInfo += " <" + email + ">";

              jTextFieldTsaCN.setText(txtCertInfo);
                }
                else
                {
                    jTextAreaTimeStamp.setText(resource.getString("sign.tspIsPresent") + " " + resource.getString("sign.tspIsBad"));
                    jLabelTimeStamp.setIcon(iconTSTokenBad);
                    jTextAreaTabDateTimeTimestamp.setText(resource.getString("sign.tspIsPresent") + " " + resource.getString("sign.tspIsBad"));
                    jLabelTabDateTimeTimestamp.setIcon(iconTSTokenBad);
                    jTextFieldTsaCN.setText("");
                }
            }
            else
            {
                jTextAreaTimeStamp.setText(resource.getString("sign.tspIsNotPresent"));
                jLabelTimeStamp.setIcon(iconTSTokenWarning);
                jTextAreaTabDateTimeTimestamp.setText(resource.getString("sign.tspIsNotPresent"));
                jLabelTabDateTimeTimestamp.setIcon(iconTSTokenWarning);
            }

            // Время подпись
            Calendar calendar = pkcs7.getSignDate();
            String locTime;
            if (calendar != null)
            {
                locTime = getLocaleDate(calendar.getTime());

                // Without a usable timestamp, the signer's local clock becomes the displayed
                // signing time and is flagged with a warning. With one, the local time is shown
                // only as extra information.
                if (!tsOK)
                {
                    jTextFieldSignTime.setText(locTime);
                    jLabelLocalTimeWarning.setText(resource.getString("sign.localTime"));
                    jLabelLocalTimeWarning.setIcon(iconWarning);

                    jLabelTabDateTimeLocalTime.setText(resource.getString("sign.localTime"));
                    jLabelTabDateTimeLocalTime.setIcon(iconWarning);

                    jTextFieldTabDateTimeValue.setText(locTime);
                }
                else
                {
                    jLabelLocalTimeWarning.setText(resource.getString("sign.localTimeIsPresent") + locTime);
                    jLabelLocalTimeWarning.setIcon(iconInfo);

                    jLabelTabDateTimeLocalTime.setText(resource.getString("sign.localTimeIsPresent") + locTime);
                    jLabelTabDateTimeLocalTime.setIcon(iconInfo);
                }
            }
            else
            { // Если время не установлена в подписи

                jLabelLocalTimeWarning.setText(resource.getString("sign.localTimeNotPresent"));
                jLabelLocalTimeWarning.setIcon(iconInfo);

                jLabelTabDateTimeLocalTime.setText(resource.getString("sign.localTimeNotPresent"));
                jLabelTabDateTimeLocalTime.setIcon(iconInfo);
            }

            // CRL и Все сертификат
            Integer[] isCertValidForSign = isCertValid.get(selectedSignIndex);

            // Codes are never negative, so a sum of 0 means every certificate is 0. totalChainInfo
            // drops to 0 when any code is 1 to 3. Example: codes {0,5} give sum 5 with info 1,
            // which is a warning, and {0,2} give info 0, which is bad.
            int totalChainOK = 0;
            int totalChainInfo = 1;
            for (int i=0; i<isCertValidForSign.length; i++)
        {
        totalChainOK += isCertValidForSign[i].intValue();
        if (isCertValidForSign[i].intValue() > 0 && isCertValidForSign[i].intValue() < 4)
            totalChainInfo = 0;
      }

            Collection crlCol = pkcs7.getCRLs();

            if (crlCol != null && crlCol.size() > 0)
            {
                    X509CRL[] tempCRLs = null;
                    X509CRL[] crls = null;
                    // false, если хотя бы один элемент не является X509CRL
                    boolean problem = true;

                    // Every element must be an X509CRL. A single failed cast makes problem false
                    // and sends the view to the CRL error texts.
                    tempCRLs = new X509CRL[crlCol.size()];
                    Iterator iCRLs = crlCol.iterator();
                    int cc = 0;
                    while (iCRLs.hasNext())
                    {
                        try
                        {
                            tempCRLs[cc++] = (X509CRL) iCRLs.next();
                        }
                        catch (Exception ex)
                        {
                        problem = false;
                    }
                }

                    boolean isRevoked = false;

                    jButtonViewBaseSignCRL.setEnabled(false);
                    jButtonViewBaseDeltaCRL.setEnabled(false);

            int countCDP = 0;

                    if (problem) {

                        crls = new X509CRL[tempCRLs.length];
              for (int j=0; j<tempCRLs.length; j++) crls[j] = tempCRLs[j];

                        if (pkc != null) {
                            for (int i=0; i<pkc.length; i++) {
                                X509Certificate cert = (X509Certificate)pkc[i];

                // Root certificates are never counted for distribution points.
                boolean root = cert.getIssuerDN().equals(cert.getSubjectDN());

                if (!root) {
                  if (cert.getExtensionValue("2.5.29.46") != null) countCDP ++;
                  if (cert.getExtensionValue("2.5.29.31") != null) countCDP ++;
                }

                  // Any CRL that revokes any chain certificate marks the whole chain as revoked.
                  for (int ii=0; ii<crls.length; ii++) if (crls[ii].isRevoked(pkc[i])) isRevoked = true;
                            }
                        }

                        infoText = api_resource.getString("crl.isPresent");

              if (isRevoked) {
                infoText = infoText + " " + api_resource.getString("crl.oneCertFromChainIsRevoked");
                jLabelCRL.setIcon(iconCrlBad);
              }
              else
                if (countCDP != crls.length) {
                infoText = infoText + " " + api_resource.getString("crl.giveListCRLNotFull");
                jLabelCRL.setIcon(iconCrlWarning);
                }
                else jLabelCRL.setIcon(iconCrlOK);

                        jTextAreaCRL.setText(infoText);

                // Client CRL
                      isRevoked = false;
                      // The steps below dereference selectedCert, which the certificate step above
                      // must have set.
                      boolean deltaCRLsign = false;
                      signDeltaCRL = null;
                      signCRL = null;
                      boolean itIsRoot = false;
                        for (int i=0; i<crls.length; i++)  {
              boolean isSignCRL = false;

              itIsRoot = selectedCert.getIssuerDN().equals(selectedCert.getSubjectDN());

              // A CRL that revokes the certificate is never stored as its base or delta CRL.
              if (crls[i].isRevoked(selectedCert))  {
                isRevoked = true;
              } else if (crls[i].getIssuerDN().equals(selectedCert.getIssuerDN())) {
                if (!itIsRoot) {
                  deltaCRLsign = true;
                  isSignCRL = true;
                }
              }

              if (isSignCRL) {
                  // 2.5.29.27 - deltaCRLIndicator
                  if (crls[i].getExtensionValue("2.5.29.27") == null) {
                      signCRL = crls[i];
                  } else {
                      signDeltaCRL = crls[i];
                  }
              }
              // Stops once both kinds are found. Until then, a later CRL of the same kind replaces
              // an earlier one.
              if (signDeltaCRL != null && signCRL != null) break;
                        }

                        infoText = api_resource.getString("crl.isPresent") + " ";

          if (signCRL != null) {
            String publisher_name = PKIUtils.getPrincipalField(signCRL.getIssuerDN(),"CN");
              jTextFieldSignCRLIssuer.setText(publisher_name);
            jButtonViewBaseSignCRL.setEnabled(true);
          }

          // Runs after the base CRL step, so when both exist the issuer field shows the delta
          // CRL's issuer.
          if (signDeltaCRL != null) {
            String publisher_name = PKIUtils.getPrincipalField(signDeltaCRL.getIssuerDN(),"CN");
              jTextFieldSignCRLIssuer.setText(publisher_name);
            jButtonViewBaseDeltaCRL.setEnabled(true);
          }

                      if (isRevoked)  {
              jLabelSignCRL.setIcon(iconCrlBad);
                      } else {
                    if (deltaCRLsign) {
                      jTextAreaSignCRL.setText(infoText);
              jLabelSignCRL.setIcon(iconCrlOK);
                    } else {
                      // A root certificate has no issuer CRL to find, so that case is shown as OK
                      // instead of a warning.
                      if (itIsRoot) {
                jTextAreaSignCRL.setText(resource.getString("cert.isRoot") + " " + api_resource.getString("crl.cdpNotPresent"));
                jLabelSignCRL.setIcon(iconCrlOK);
              } else {
                      jTextAreaSignCRL.setText(api_resource.getString("crl.notPresent"));
                      jLabelSignCRL.setIcon(iconCrlWarning);
            }
            }
                        }
                  }
                  else
                  { // Невозможно проверить CRL

                    jTextAreaCRL.setText(api_resource.getString("crl.error"));
              jLabelCRL.setIcon(iconCrlBad);

              jTextAreaSignCRL.setText(api_resource.getString("crl.error"));
              jLabelSignCRL.setIcon(iconCrlBad);
                  }
            } else {
                jTextAreaCRL.setText(api_resource.getString("crl.notPresent"));
          jLabelCRL.setIcon(iconCrlWarning);

                jTextAreaSignCRL.setText(api_resource.getString("crl.notPresent"));
          jLabelSignCRL.setIcon(iconCrlWarning);
              }

            // Проверка всей сертификации
                String infoCert = null;

                if (totalChainOK == 0)
                {

                    infoCert = api_resource.getString("cert.isAllOK");
                    jTextAreaCertOK.setText(infoCert);
                    jLabelCertOK.setIcon(iconCertOK);
                }
                else
                {
                    if (totalChainInfo != 0) {
            infoCert = api_resource.getString("cert.warning") + " " + resource.getString("cert.selected") + " ";
                        jLabelCertOK.setIcon(iconCertWarning);
                } else {
                        infoCert = api_resource.getString("cert.isNotAllValid") + " " + resource.getString("cert.selected") + " ";
                        jLabelCertOK.setIcon(iconCertBad);
                  }

                    // nSeparator starts at 0 and only grows, so this branch always runs. It needs
                    // nSeparator to be a valid index into the chain codes. Codes outside 0 to 6
                    // add nothing.
                    if (nSeparator != -1) {
                        switch (isCertValidForSign[nSeparator].intValue())   {
                            case 0:
                    infoCert += resource.getString("cert.isOK");
                                break;
                case 1:
                    infoCert += resource.getString("info.verifySign") + resource.getString("info.bad");
                                break;
                            case 2:
                    infoCert += api_resource.getString("cert.isRevoked");
                                break;
                            case 3:
                    infoCert += api_resource.getString("cert.isNotYetValid");
                                break;
                case 4:
                    infoCert += api_resource.getString("cert.isExpired");
                                break;
                case 5:
                    infoCert += resource.getString("cert.checkCRL");
                                break;
                case 6:
                    infoCert += api_resource.getString("cert.notFullChain");
                                break;
              }
                    }

                jTextAreaCertOK.setText(infoCert);
                }

                // Хеш алгоритм
                String hashAlg = pkcs7s[selectedSignIndex].getHashAlgorithm();
                // Only this one OID is replaced by a display name. Any other value is shown as
                // returned.
                if (hashAlg.equals("1.2.804.2.1.1.1.1.2.1")) hashAlg="GOST34311";

                jTextFieldHashAlg.setText(hashAlg);
                jTextFieldSignAlg.setText(pkcs7s[selectedSignIndex].getDigestAlgorithm());

                // Номер версии и колличесто версии
                jTextFieldDocCurrVersion.setText(selectedSignIndex + 1 + "");
                // The integer addition happens before the string concatenation, so index 2 shows
                // "3", not "21". The total is the count of all signature entries, including null
                // ones.
                jTextFieldDocTotalVersion.setText(pkcs7s.length + "");

                String js;
                // If reading the document's JavaScript fails, the section stays as clearAll left
                // it.
                try
                {
                    js = pdfapi.getJavaScript();

                    if (js == null)
                    {
                        jLabelJavaScript.setIcon(iconCheck);
                        jTextAreaJavaScript.setText(resource.getString("doc.jsNotPresent"));
                    }
                    else
                    {
                        jLabelJavaScript.setIcon(iconWarning);
                  jTextAreaJavaScript.setColumns(6);
                        jTextAreaJavaScript.setText(resource.getString("doc.jsPresent") + "\n" + js);
                  // The text is at least the "\n" separator long, so position 1 is always valid.
                  // This keeps the view scrolled to the top.
                  jTextAreaJavaScript.setCaretPosition(1);

                    }
                }
                catch (Exception ex)
                {
                }
            }
        else
        if (pkcs7 == null && selectedSignIndex != -1)
        { // Плохая подпись структуры или документ
                // Only the signature and document panels are filled here. Everything else stays
                // cleared.
                String badStructure = api_resource.getString("sign.badStructure");

                jLabelSignOK.setIcon(iconDocBad);
                jTextAreaSignOK.setText(badStructure);

                jLabelDocOK.setIcon(iconDocBad);
                jTextAreaDocOK.setText(badStructure);

            }
        else
        { // Все очистить

                // Reached when the root is selected (index -1), so every panel stays empty.
                clearAll();
            }

        // Repaints once, after all labels and icons for this selection are set.
        jPanelSummary.repaint();
    }

}
