package com.ixvolix.api.pdf.signer;
import com.ixvolix.api.pdf.text.api.ApiSignaturePdf;
import com.ixvolix.api.pdf.text.pdf.PdfPKCS7;
import com.ixvolix.asn1.ASN1OctetString;
import com.ixvolix.asn1.ASN1SequenceOf;
import com.ixvolix.asn1.ASN1Tools;
import com.ixvolix.asn1.x509.extensions.DistributionPoint;
import com.ixvolix.pki.PKIUtils;
import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdesktop.application.Action;

/**
 * PDF signer window: opens certificates and CRLs in the system viewer and looks up
 * the status of the selected signer certificate against its base and delta CRLs.
 */
public final class PDFSignerView extends javax.swing.JFrame implements
        javax.swing.event.TreeSelectionListener
{
    private static final String userHome = System.getProperty("user.home");
    private static final String osid = System.getProperty("os.name").toUpperCase();
    private javax.swing.JTextArea jTextAreaCurrCRL;

    private static int selectedSignIndex = -1;
    private File directory = null;
    private Certificate[] timestampCertChain;

    private transient ResourceBundle resource = null;
    private transient javax.swing.Icon iconCrlOK;
    private transient javax.swing.Icon iconCrlBad;
    private transient javax.swing.Icon iconCrlWarning;
    private String browserURI;

    private X509Certificate selectedCert = null;
    private transient X509CRL signCRL = null;
    private transient X509CRL signDeltaCRL = null;
    private transient X509CRL currCRL = null;
    private transient X509CRL currDeltaCRL = null;
    private javax.swing.JButton jButtonViewBaseCurrCRL;
    private javax.swing.JButton jButtonViewDeltaCurrCRL;
    private javax.swing.JLabel jLabelCurrCRL;
    private javax.swing.JTextField jTextFieldCurrCRLIssuer;
    private transient ApiSignaturePdf pdfapi = null;
    private transient PdfPKCS7[] pkcs7s = null;
    private LicenseViewBox licenseBox;

    class TaskCRL implements Callable<X509CRL>
    {

        private String url;

        public TaskCRL(String url)
        {
            this.url = url;
        }

        @Override
        public synchronized X509CRL call()
        {
            try
            {
                URLConnection conn;
                if (proxy != null)
                    conn = new URL(url).openConnection(proxy);
                else
                    conn = new URL(url).openConnection();
                conn.connect();
                InputStream is = conn.getInputStream();
                X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(is);
                is.close();
                return crl;
            }
            catch (Exception e)
            {
                throw new RuntimeException(e.toString());
            }
        }
    }

    @Action
    public synchronized void actionViewRevision()
    {
        try
        {
            browserURI = System.getProperty("java.io.tmpdir") + "temp.pdf";
            Matcher matchspace = Pattern.compile("( )").matcher(browserURI);
            if (matchspace.find())
                browserURI = matchspace.replaceAll("%20");
            File filetemp = new File(browserURI);
            filetemp.deleteOnExit();

            InputStream inpdf = null;
            if (selectedSignIndex == -1 || pdfapi == null)
                return;

            inpdf = pdfapi.extractRev(pkcs7s[selectedSignIndex].getSignName());
            if (inpdf == null)
                return;
            //Write the contents to a temporary file
            FileOutputStream out = new FileOutputStream(filetemp);
            int c;
            if (inpdf != null)
            {
                int length = inpdf.available();

                if (length == 0)
                {
                    length = 4096 * 8;
                }
                byte buffer[] = new byte[length];

                while ((c = inpdf.read(buffer)) > 0)
                {
                    out.write(buffer, 0, c);
                }
                out.close();
                inpdf.close();
            }

            if (Desktop.isDesktopSupported())
            {
                Desktop desktop = Desktop.getDesktop();
                if (desktop.isSupported(Desktop.Action.OPEN))
                    try
                    {
                        desktop.open(new File(browserURI));
                    }
                    catch (Exception exc)
                    {
                        showMessageError(exc.toString());
                    }
            }
        }
        catch (java.security.AccessControlException ace)
        {
            System.out.println(ace.toString());
        }
        catch (Exception ex)
        {
            System.out.println(ex.toString());
        }
    }

    @Action
    public synchronized void actionUserCertView()
    {
        if (selectedSignIndex != -1)
        {
            try
            {
                viewCert(pkcs7s[selectedSignIndex].getSigningCertificate().getEncoded());
            }
            catch (Exception e)
            {
                showMessageError(e.getMessage());
            }
        }
    }

    @Action
    public void actionViewTimestampCert()
    {
        if (timestampCertChain == null || timestampCertChain.length == 0)
            return;
        try
        {
            viewCert(timestampCertChain[0].getEncoded());
        }
        catch (Exception e)
        {
            showMessageError(e.getMessage());
        }
    }

    private void viewCert(byte[] cert)
    {
        try
        {
            String str = System.getProperty("java.io.tmpdir") + "cert.cer";
            File filetemp = new File(str);
            filetemp.deleteOnExit();
            FileOutputStream out = new FileOutputStream(filetemp);
            out.write(cert);
            out.close();

            if (Desktop.isDesktopSupported())
            {
                Desktop desktop = Desktop.getDesktop();
                if (desktop.isSupported(Desktop.Action.OPEN))
                    try
                    {
                        desktop.open(new File(str));
                    }
                    catch (Exception exc)
                    {
                        showMessageError(exc.toString());
                    }
            }
        }
        catch (Exception ex)
        {
            System.out.println("viewCert: " + ex.toString());
        }
    }

    @Action
    public void actionViewSelectedCert()
    {
        try
        {
            if (selectedCert != null)
            {
                viewCert(selectedCert.getEncoded());
            }
        }
        catch (Exception e)
        {
            showMessageError(e.toString());
        }
    }

    @Action
    public void actionViewSignBaseCRL()
    {
        if (signCRL == null)
        {
            showMessageError(resource.getString("crl.baseNotExist"));
        }
        else
            viewCRL((java.security.cert.CRL) signCRL);
    }

    @Action
    public void actionViewCurrBaseCRL()
    {
        if (currCRL == null)
        {
            showMessageError(resource.getString("crl.baseNotExist"));
        }
        else
            viewCRL((java.security.cert.CRL) currCRL);
    }

    private void viewCRL(java.security.cert.CRL crl)
    {
        if (crl == null)
            return;
        try
        {
            String str = System.getProperty("java.io.tmpdir") + "crl.crl";
            File filetemp = new File(str);
            filetemp.deleteOnExit();
            FileOutputStream out = new FileOutputStream(filetemp);
            out.write(((X509CRL) crl).getEncoded());
            out.close();

            if (Desktop.isDesktopSupported())
            {
                Desktop desktop = Desktop.getDesktop();
                if (desktop.isSupported(Desktop.Action.OPEN))
                    try
                    {
                        desktop.open(new File(str));
                    }
                    catch (Exception exc)
                    {
                        showMessageError(exc.toString());
                    }
            }
        }
        catch (Exception ex)
        {
            System.out.println("viewCRL: " + ex.toString());
        }
    }

    @Action
    public void actionGetCRL()
    {
        // CRL status codes: 0 valid, 4 not found, 5 download timed out, 6 expired, 7 not yet valid
        int crlstatus = 0;
        int deltaCrlStatus = 0;
        String str = "";
        jTextFieldCurrCRLIssuer.setText("");
        jTextAreaCurrCRL.setText("");
        currCRL = null;
        currDeltaCRL = null;
        if (selectedCert == null)
            return;

        boolean isbaseCrlValid = false;
        boolean isCertRevoked = false;
        boolean crlExist = false;
        boolean isDeltaCertRevoked = false;
        ASN1OctetString o = new ASN1OctetString();
        ASN1SequenceOf seq = new ASN1SequenceOf(DistributionPoint.class);
        Date CertRevocationDate = null;
        try
        {
            CertificateFactory.getInstance("X.509");
            byte[] cibytes = null;
            // CRL distribution points extension
            cibytes = selectedCert.getExtensionValue("2.5.29.31");
            if (cibytes == null)
            {
                jLabelCurrCRL.setIcon(iconCrlWarning);
                jTextAreaCurrCRL.setText(resource.getString("crl.notBeVerified") + " " +
                        resource.getString("crl.cdpNotPresent"));
                return;
            }

            //getCDPs from certificate
            ASN1Tools.derDecode(cibytes, o);
            ASN1Tools.derDecode(o.getByteArray(), seq);

            for (java.util.Iterator it = seq.iterator(); it.hasNext();)
            {
                DistributionPoint dp = (DistributionPoint) it.next();
                String[] uris = dp.getDPURLs();
                //Obtain a CRL based on a CDP sort
                if (uris == null)
                {
                    continue;
                }
                for (int j = 0; j < uris.length; j++)
                {
                    ExecutorService exec = Executors.newCachedThreadPool();
                    try
                    {
                        TaskCRL t = new TaskCRL(uris[j]);
                        java.util.List<TaskCRL> l = Arrays.asList(t);
                        java.util.List<Future<X509CRL>> futures = exec.invokeAll(l, 10, TimeUnit.SECONDS);
                        for (Future f : futures)
                        {
                            currCRL = (X509CRL) f.get();
                        }
                    }
                    catch (CancellationException ex)
                    {
                        crlstatus = 5;
                    }
                    catch (Exception ex)
                    {
                        crlstatus = 4;
                    }
                    finally
                    {
                        exec.shutdown();
                    }
                    try
                    {
                        if (currCRL == null)
                        {
                            continue;
                        }
                        crlExist = true;
                        jButtonViewBaseCurrCRL.setEnabled(true);
                        //get isuer of CRL
                        String strCN = PKIUtils.getPrincipalField(currCRL.getIssuerDN(), "CN");
                        jTextFieldCurrCRLIssuer.setText(strCN);
                        if (!currCRL.isRevoked(selectedCert))
                        {
                            crlstatus = 0;
                            Date crldate = currCRL.getNextUpdate();
                            long t0 = new Date().getTime();
                            if (crldate != null && crldate.getTime() < t0)
                                //The current crl certicate period has expired
                                crlstatus = 6;
                            crldate = currCRL.getThisUpdate();
                            if (crldate != null && crldate.getTime() > t0)
                                //the current date is earlier than the valid one
                                crlstatus = 7;
                        }
                        else
                        {
                            CertRevocationDate = currCRL.getRevokedCertificate(selectedCert).getRevocationDate();
                            isCertRevoked = true;
                            break;
                        }
                    }
                    catch (Exception e)
                    {
                        jLabelCurrCRL.setIcon(iconCrlBad);
                        jTextAreaCurrCRL.setText(resource.getString("crl.notBeVerified") + " " + e.getMessage());
                        continue;
                    }
                }
                if (!crlExist || crlstatus != 0)
                {
                    jLabelCurrCRL.setIcon(iconCrlWarning);
                    String strtmp = resource.getString("crl.notBeVerified") + " ";
                    if (crlstatus == 4)
                        strtmp += resource.getString("crl.baseNotExist");
                    else if (crlstatus == 5)
                        strtmp += resource.getString("crl.timeExpired");
                    else if (crlstatus == 6)
                        strtmp += resource.getString("crl.altered");
                    else if (crlstatus == 7)
                        strtmp += resource.getString("crl.notyet");
                    jTextAreaCurrCRL.setText(strtmp);
                }
                else
                {
                    if (!isCertRevoked)
                    {
                        jLabelCurrCRL.setIcon(iconCrlOK);
                        jTextAreaCurrCRL.setText(resource.getString("cert.isNotRevoked") + " " +
                                getLocaleDate(currCRL.getThisUpdate()));
                    }
                    else
                    {
                        jLabelCurrCRL.setIcon(iconCrlBad);
                        jTextAreaCurrCRL.setText(resource.getString("cert.isRevoked") + " " +
                                getLocaleDate(CertRevocationDate));
                    }
                }
            }
        }
        catch (Exception ex)
        {
            jLabelCurrCRL.setIcon(iconCrlBad);
            jTextAreaCurrCRL.setText(resource.getString("crl.notBeVerified") + " " + ex.getMessage());
        }
        if (crlExist && isCertRevoked == false)
        {
            //getting now the delta CRL
            try
            {
                CertificateFactory.getInstance("X.509");
                byte[] cibytes = null;
                // freshest CRL (delta CRL distribution points) extension
                cibytes = selectedCert.getExtensionValue("2.5.29.46");
                if (cibytes == null)
                {
                    if (crlExist == false && crlstatus == 0)
                    {
                        jLabelCurrCRL.setIcon(iconCrlWarning);
                        jTextAreaCurrCRL.setText(resource.getString("crl.notBeVerified") + " " +
                                resource.getString("crl.cdpNotPresent"));
                    }
                    return;
                }

                //getCDPs from certificate
                ASN1Tools.derDecode(cibytes, o);
                ASN1Tools.derDecode(o.getByteArray(), seq);

                boolean deltaCRLfound = false;
                for (java.util.Iterator it = seq.iterator(); it.hasNext();)
                {
                    DistributionPoint dp = (DistributionPoint) it.next();
                    String[] uris = dp.getDPURLs();
                    //Obtain a CRL based on a CDP sort
                    if (uris == null)
                    {
                        continue;
                    }
                    for (int j = 0; j < uris.length; j++)
                    {
                        currDeltaCRL = null;
                        ExecutorService exec = Executors.newCachedThreadPool();
                        try
                        {
                            TaskCRL t = new TaskCRL(uris[j]);
                            java.util.List<TaskCRL> l = Arrays.asList(t);
                            java.util.List<Future<X509CRL>> futures = exec.invokeAll(l, 10, TimeUnit.SECONDS);
                            for (Future f : futures)
                            {
                                currDeltaCRL = (X509CRL) f.get();
                            }
                        }
                        catch (CancellationException ex)
                        {
                            deltaCrlStatus = 5;
                        }
                        catch (Exception ex)
                        {
                            deltaCrlStatus = 4;
                        }
                        finally
                        {
                            exec.shutdown();
                        }
                        try
                        {
                            if (currDeltaCRL != null)
                            {
                                deltaCrlStatus = 0;
                                deltaCRLfound = true;
                                jButtonViewDeltaCurrCRL.setEnabled(true);

                                //get isuer of CRL
                                String strCN = PKIUtils.getPrincipalField(currDeltaCRL.getIssuerDN(), "CN");
                                jTextFieldCurrCRLIssuer.setText(strCN);
                                isDeltaCertRevoked = currDeltaCRL.isRevoked(selectedCert);
                                if (isDeltaCertRevoked)
                                {
                                    CertRevocationDate = currDeltaCRL.getRevokedCertificate(selectedCert).getRevocationDate();
                                    break;
                                }
                                else
                                {
                                    Date crldate = currDeltaCRL.getNextUpdate();
                                    long t0 = new Date().getTime();
                                    if (crldate != null && crldate.getTime() < t0)
                                        //The current crl certicate period has expired
                                        deltaCrlStatus = 6;
                                    crldate = currDeltaCRL.getThisUpdate();
                                    if (crldate != null && crldate.getTime() > t0)
                                        //the current date is earlier than the valid one
                                        deltaCrlStatus = 7;
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            jLabelCurrCRL.setIcon(iconCrlBad);
                            jTextAreaCurrCRL.setText(resource.getString("crl.notBeVerified") + " " + e.getMessage());
                            return;
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                jLabelCurrCRL.setIcon(iconCrlBad);
                jTextAreaCurrCRL.setText(resource.getString("crl.notBeVerified") + " " + ex.getMessage());
                return;
            }
        }
        else
        {
            return;
        }
        if (isCertRevoked == false && isDeltaCertRevoked == false && CertRevocationDate == null)
        {
            if (crlstatus != 0 || deltaCrlStatus != 0)
            {
                String strtmp = resource.getString("crl.notBeVerified") + " ";
                if (deltaCrlStatus == 4 || crlstatus == 4)
                    strtmp += resource.getString("crl.baseNotExist");
                if (deltaCrlStatus == 5 || crlstatus == 5)
                    strtmp += resource.getString("crl.timeExpired");
                if (deltaCrlStatus == 6 || crlstatus == 6)
                    strtmp += resource.getString("crl.altered");
                if (deltaCrlStatus == 7 || crlstatus == 7)
                    strtmp += resource.getString("crl.notyet");
                jLabelCurrCRL.setIcon(iconCrlWarning);
                jTextAreaCurrCRL.setText(strtmp);
            }
            else
            {
                jLabelCurrCRL.setIcon(iconCrlOK);
                jTextAreaCurrCRL.setText(resource.getString("cert.isNotRevoked") + " " +
                        getLocaleDate(currDeltaCRL.getThisUpdate()));
            }
        }
        else
        {
            jLabelCurrCRL.setIcon(iconCrlBad);
            jTextAreaCurrCRL.setText(resource.getString("cert.isRevoked") + " " +
                    getLocaleDate(CertRevocationDate));
        }

    }

    @Action
    public void actionViewSignDeltaCRL()
    {
        if (signDeltaCRL == null)
        {
            showMessageError(resource.getString("crl.deltaNotExist"));
        }
        else
            viewCRL((java.security.cert.CRL) signDeltaCRL);
    }

    @Action
    public void actionViewCurrDeltaCRL()
    {
        if (currDeltaCRL == null)
        {
            showMessageError(resource.getString("crl.deltaNotExist"));
        }
        else
            viewCRL((java.security.cert.CRL) currDeltaCRL);
    }

    private String getLocaleDate(Date dt)
    {
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
        return dateFormat.format(dt) + " " + timeFormat.format(dt);
    }

    @Action
    public void showLicenseBox()
    {
        if (licenseBox == null)
        {
            licenseBox = new LicenseViewBox(this, true);
            licenseBox.setLocationRelativeTo(null);
        }
        licenseBox.setVisible(true);
    }

    public File getDirectory()
    {
        if (directory == null)
        {
            String applId = getApplicationId() + File.separator;
            String vendId = getVendorId() + File.separator;
            File fileenvappl = null;
            if (userHome != null)
            {
                if (osid.indexOf("WINDOWS") != -1)
                {
                    if (fileenvappl != null && fileenvappl.isDirectory())
                    {
                        directory = new File(userHome, vendId + applId);
                    }
                    else
                        directory = new File(userHome, "Application Data" + File.separator + vendId + applId);
                }
                else if (osid.indexOf("OSX") != -1)
                {
                    directory = new File(userHome, "Library/Application Support/" + applId + "/");
                } //Mac OS 10.x style
                else
                {
                    directory = new File(userHome, "." + getVendorId() + "/" + getApplicationId() + "/");
                } //Linux style
            }
        }
        return directory;
    }

    public String getApplicationId()
    {
        return resource.getString("Application.id");
    }

    public String getVendorId()
    {
        return resource.getString("Application.vendorId");
    }

}
