package com.ixvolix.api.pdf.signer;

import com.ixvolix.api.pdf.text.api.ApiSignaturePdf;
import com.ixvolix.api.pdf.text.pdf.PdfPKCS7;
import com.ixvolix.api.state.SplitPaneState;
import com.ixvolix.api.state.State;
import com.ixvolix.api.state.TabbedPaneState;
import com.ixvolix.api.state.WindowState;
import com.ixvolix.asn1.ASN1OctetString;
import com.ixvolix.asn1.ASN1SequenceOf;
import com.ixvolix.asn1.ASN1Tools;
import com.ixvolix.asn1.x509.extensions.DistributionPoint;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;

import org.jdesktop.application.Action;

public final class PDFSignerView extends JFrame implements TreeSelectionListener {

    class TaskCRL implements Callable<X509CRL> {

        private String url;

        public TaskCRL(String url) {
            this.url = url;
        }

        @Override
        public synchronized X509CRL call() {
            try {
                URLConnection urlConnect;
                if (proxy != null) {
                    urlConnect = new URL(this.url).openConnection(proxy);
                } else {
                    urlConnect = new URL(this.url).openConnection();
                }
                urlConnect.connect();
                InputStream crlStr = urlConnect.getInputStream();
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                X509CRL crl = (X509CRL) cf.generateCRL(crlStr);
                crlStr.close();
                return crl;
            } catch (Exception ex) {
                throw new RuntimeException(ex.toString());
            }
        }
    }

    private static File currentDirectory = null;
    private boolean isChanged = false;
    private Vector<Certificate[]> certChains;
    private Vector<Boolean> isSignValid;
    private Vector<Boolean> isRevValid;
    private Vector<Integer[]> isCertValid;
    private Vector<String> subjectCNs;
    private transient ResourceBundle resource = null;
    private transient ResourceBundle api_resource = null;
    private transient ApiSignaturePdf pdfapi = null;
    private transient PdfPKCS7[] pkcs7s = null;
    private String inputFileName = "";
    private int signNumbers = 0;
    private String commonVerifyResult = "";
    private transient Icon iconDocOK;
    private transient Icon iconDocBad;
    private transient X509CRL currCRL = null;
    private transient X509CRL currDeltaCRL = null;
    private boolean isDesktop = false;

    private void restoreState() {
        try {
            State state = new State(this,
                    getApplicationId(), getVendorId());
            WindowState windowState =
                    (WindowState) state.restore("mainPanel.WindowState");

            setBounds(windowState.getBounds());
            setMaximizedBounds(
                    windowState.getGraphicsConfigurationBounds());
            SplitPaneState splitPaneState =
                    (SplitPaneState) state.restore("mainPanel.SplitPaneState");

            jSplitPane1.setDividerLocation(
                    splitPaneState.getDividerLocation());
            jSplitPane1.setLastDividerLocation(
                    splitPaneState.getDividerLocation());
            TabbedPaneState tabbedPaneState =
                    (TabbedPaneState) state.restore("mainPanel.TabbedPaneState");

            jTabbedPane1.setSelectedIndex(
                    tabbedPaneState.getSelectedIndex());
        } catch (Exception ex) {
        }

    }

    public String fileChoiser() {
        JFileChooser fileC = new JFileChooser();
        fileC.setDialogTitle(api_resource.getString("button.select"));
        fileC.setApproveButtonText(api_resource.getString(
                "button.take"));
        fileC.setMultiSelectionEnabled(false);
        fileC.setCurrentDirectory(currentDirectory);
        StoreFileFilter sff = new StoreFileFilter();
        fileC.setFileFilter(sff);
        fileC.setFileSelectionMode(JFileChooser.FILES_ONLY);

        if (JFileChooser.APPROVE_OPTION == fileC.showOpenDialog(null)) {
            inputFileName = fileC.getSelectedFile().getAbsolutePath();
            if (!inputFileName.equals("") && !inputFileName.endsWith(".pdf")) {
                inputFileName += ".pdf";
            }
            int place = inputFileName.indexOf(fileC.getSelectedFile().getName());
            if (place != -1) {
                currentDirectory = new File(inputFileName.
                        substring(0, place));
            }
        }
        return inputFileName;
    }

    /**
     * A file filter for .pdf files.
     */
    public class StoreFileFilter extends FileFilter {

        /**
         * Returns true if this file should be displayed in a file dialog.
         *
         * @param f the file to check.
         */
        public boolean accept(File f) {

            if (f.isDirectory()) {
                return true;
            }
            String extension = null;
            String s = f.getName();
            int i = s.lastIndexOf('.');
            if (i > 0 && i < s.length() - 1) {
                extension = s.substring(i + 1).toLowerCase();
            }

            return extension != null && extension.equals("pdf");
        }

        /**
         * Returns this filter's description.
         */
        public String getDescription() {
            return "*.pdf";
        }
    }

    /** Saves the window state, closes the frame and quits when run as a desktop application. */
    @Override
    public void dispose() {
        saveState();
        super.dispose();
        if (isDesktop) {
            System.exit(0);
        }
    }

    public void showMessageError(String msg) {
        JOptionPane.showMessageDialog(null, msg,
                api_resource.getString("error"), JOptionPane.ERROR_MESSAGE);
    }

    public void showMessageWarning(String msg) {
        JOptionPane.showMessageDialog(null, msg,
                api_resource.getString("warning"), JOptionPane.WARNING_MESSAGE);
    }

    public void showMessageInfo(String msg) {
        JOptionPane.showMessageDialog(null, msg, api_resource.getString("info"),
                JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Opens a PDF document chosen by the user and verifies its signatures.
     */
    @Action
    public void actionOpen() {
        actionOpen(true);
    }

    synchronized public void actionOpen(boolean isChoiser) {
        certChains = new Vector<Certificate[]>();
        isSignValid = new Vector<Boolean>();
        isRevValid = new Vector<Boolean>();
        isCertValid = new Vector<Integer[]>();
        subjectCNs = new Vector<String>();
        if (isChoiser || (inputFileName == null) || inputFileName.equals("")) {
            inputFileName = fileChoiser();
        }
        if ((inputFileName != null) && !inputFileName.equals("")) {
            clearAll();
            jTextInputFile.setText(inputFileName);
            signNumbers = 0;
            commonVerifyResult = "";
            jTextSignNumbers.setText("" + signNumbers);
            jLabelVerify.setText("");
            File dataIn = null;
            try {
                try {
                    dataIn = new File(inputFileName);
                } catch (Exception ex) {
                    showMessageError(ex.getMessage());
                    return;
                }
                jButtonView.setEnabled(true);
                jButtonSign.setEnabled(true);
                try {
                    pdfapi = new ApiSignaturePdf();
                    pdfapi.initVerify(new FileInputStream(dataIn));
                    Vector names = pdfapi.getSignatureNames();
                    signNumbers = names.size();
                    jTextSignNumbers.setText("" + signNumbers);
                    if (signNumbers == 0) {
                        jTextAreaSignOK.setText("");
                        jTextAreaSignOK.setText(api_resource.getString("sign.notSigned"));
                        jLabelSignOK.setIcon(iconDocBad);
                        jTextAreaDocOK.setText(api_resource.getString("sign.notSigned"));
                        jLabelDocOK.setIcon(iconDocBad);
                        jPanelSummaryValid.repaint();
                        return;
                    }
                    PdfPKCS7 pkcs7tmp = null;
                    int k = 0;
                    boolean verifyOK = true;


                    if (names != null && names.size() > 0) {
                        HashMap<Object, PdfPKCS7> hm = new HashMap<Object, PdfPKCS7>();
                        String msg = "";
                        for (k = 0; k < names.size(); ++k) {
                            try {
                                pkcs7tmp = pdfapi.verify((String) names.get(k));
                            } catch (Exception ex) {
                                msg += ex.toString();
                            }
                            boolean tmpOK = (pkcs7tmp != null);
                            hm.put(pdfapi.getDocumentRevisions(
                                    (String) names.get(k)), pkcs7tmp);
                            verifyOK = (verifyOK && tmpOK) ? true : false;
                        }
                        isChanged = pdfapi.isChangedRevision();
                        if (isChanged) {
                            commonVerifyResult =
                                    resource.getString("doc.isChangedDoc")
                                    + " ";
                        }
                        if (!verifyOK) {
                            commonVerifyResult += resource.getString(
                                    "info.verifySign") + resource.getString(
                                    "info.bad") + ". " + resource.getString(
                                    "error.sign2") + msg;
                            jLabelSignOK.setIcon(iconDocBad);
                            jLabelDocOK.setIcon(iconDocBad);
                        } else {
                            commonVerifyResult += resource.getString(
                                    "sign.okAll");
                            if (isChanged) {
                                jLabelSignOK.setIcon(iconDocBad);
                                jLabelDocOK.setIcon(iconDocBad);
                            } else {
                                jLabelSignOK.setIcon(iconDocOK);
                                jLabelDocOK.setIcon(iconDocOK);
                            }
                        }
                        jTextAreaSignOK.setText(commonVerifyResult);
                        jTextAreaDocOK.setText(commonVerifyResult);
                        jLabelVerify.setText(commonVerifyResult);
                        pkcs7s = hm.values().toArray(
                                new PdfPKCS7[names.size()]);
                        //SignTree verify
                        verifyOK = true;
                        String url = null;
                        for (k = 0; k < pkcs7s.length; k++) {
                            boolean flag = true;
                            boolean currentFlag = false;
                            PdfPKCS7 pkcs7Info = pkcs7s[k];
                            if (pkcs7Info != null) {
                                try {
                                    pkcs7Info = pdfapi.verify(
                                            pkcs7s[k].getSignName());
                                    if (pkcs7Info != null) {
                                        currentFlag = true;
                                    }
                                    isRevValid.add(pdfapi.isChangedRevision(
                                            pkcs7s[k].getSignName()));
                                } catch (Exception ex) {
                                }
                            } else {
                                isRevValid.add(false);
                            }
                            isSignValid.add(currentFlag);

                            Certificate[] cets = null;
                            if (pkcs7Info != null) {
                                cets = pkcs7Info.getSignCertificateChain();
                            }
                            if (cets != null && cets.length != 0) {
                                certChains.add(cets);
                            } else {
                                certChains.add(new Certificate[0]);
                                verifyOK = false;
                            }

                            Integer[] certsStatuses = new Integer[1];
                            certsStatuses[0] = Integer.valueOf(-1);
                            X509Certificate signer = null;
                            if (cets != null && cets.length > 0) {
                                certsStatuses = new Integer[cets.length];
                                for (int i = cets.length - 1; i > -1; i--) {
                                    X509Certificate cert = (X509Certificate) cets[i];
                                    certsStatuses[i] = Integer.valueOf(0);
                                    if (signer == null) {
                                        boolean isRoot = cert.getIssuerDN().equals(
                                                cert.getSubjectDN());
                                        if (!isRoot) {
                                            certsStatuses[i] = Integer.valueOf(6);
                                        }
                                        signer = cert;
                                    }
                                    try {
                                        cert.checkValidity(new Date());
                                    } catch (CertificateExpiredException ex) {
                                        certsStatuses[i] = Integer.valueOf(4);
                                    } catch (CertificateNotYetValidException ex) {
                                        flag = false;
                                        certsStatuses[i] = Integer.valueOf(3);
                                    }
                                    try {
                                        cert.verify(signer.getPublicKey());
                                    } catch (Exception ex) {
                                        if ((certsStatuses[i].intValue() != 6) &&
                                                (certsStatuses[i].intValue() != 3) &&
                                                (certsStatuses[i].
                                                intValue() != 4)) {
                                            flag = false;
                                            certsStatuses[i] = Integer.valueOf(1);
                                        }
                                    }

                                    ASN1OctetString crlDER =
                                            new ASN1OctetString();
                                    ASN1SequenceOf crlDPs =
                                            new ASN1SequenceOf(
                                            DistributionPoint.class);
                                    if ((certsStatuses[i].intValue() == 0) ||
                                            (certsStatuses[i].
                                            intValue() > 4)) {
                                        try {
                                            CertificateFactory certFactory =
                                                    CertificateFactory.
                                                    getInstance(
                                                    "X.509");
                                            String crlOID = "2.5.29.31";
                                            byte[] encValue =
                                                    cert.getExtensionValue(
                                                    crlOID);
                                            if (encValue == null) {
                                                boolean isRoot =
                                                        cert.
                                                        getIssuerDN().equals(
                                                        cert.
                                                        getSubjectDN());
                                                if (!isRoot) {
                                                    certsStatuses[i] =
                                                            5;
                                                }
                                            } else {
                                                ASN1Tools.derDecode(
                                                        encValue,
                                                        crlDER);
                                                ASN1Tools.derDecode(
                                                        crlDER.
                                                        getByteArray(),
                                                        crlDPs);

                                                Iterator iter =
                                                        crlDPs.iterator();

                                                while (iter.hasNext()) {
                                                    DistributionPoint
                                                            dp =
                                                            (DistributionPoint) iter.
                                                            next();
                                                    String[] dpurls =
                                                            dp.getDPURLs();
                                                    if (dpurls != null) {
                                                        for (int s =
                                                                0; s < dpurls.length; s++) {
                                                            currCRL = null;
                                                            ExecutorService executor =
                                                                    Executors.newCachedThreadPool();
                                                            try {
                                                                TaskCRL task = new TaskCRL(
                                                                        dpurls[s]);
                                                                List<TaskCRL> taskList =
                                                                        new ArrayList<TaskCRL>();
                                                                taskList.
                                                                        add(
                                                                        task);
                                                                int timeout =
                                                                        10;
                                                                List<Future<X509CRL>> futures =
                                                                        executor.
                                                                        invokeAll(
                                                                        taskList,
                                                                        timeout,
                                                                        TimeUnit.SECONDS);
                                                                for (Iterator<Future<X509CRL>> it =
                                                                        futures.
                                                                        iterator();
                                                                        it.
                                                                        hasNext();) {
                                                                    Future<X509CRL> f =
                                                                            it.
                                                                            next();

                                                                    X509CRL fetchedCRL =
                                                                            f.
                                                                            get();
                                                                    fetchedCRL.verify(
                                                                            signer.getPublicKey());
                                                                    currCRL =
                                                                            fetchedCRL;

                                                                    X509CRLEntry revokedEntry =
                                                                            currCRL.
                                                                            getRevokedCertificate(
                                                                            cert);
                                                                    if (revokedEntry
                                                                            != null) {
                                                                        certsStatuses[i] =
                                                                                4;
                                                                    } else {
                                                                        Date thisUpdate =
                                                                                currCRL.
                                                                                getThisUpdate();
                                                                        long currTime =
                                                                                (new Date()).
                                                                                getTime();
                                                                        if ((thisUpdate != null) &&
                                                                                (thisUpdate.
                                                                                getTime() > currTime)) {
                                                                            certsStatuses[i] =
                                                                                    5;
                                                                        }
                                                                        Date nextUpdate =
                                                                                currCRL.
                                                                                getNextUpdate();
                                                                        if ((nextUpdate != null) &&
                                                                                (nextUpdate.
                                                                                getTime() < currTime)) {
                                                                            certsStatuses[i] =
                                                                                    5;
                                                                        }
                                                                    }
                                                                }
                                                            } catch (CancellationException ex) {
                                                                certsStatuses[i] =
                                                                        5;
                                                            } catch (Exception ex) {
                                                                certsStatuses[i] =
                                                                        5;
                                                            } finally {
                                                                executor.
                                                                        shutdown();
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (Exception ex) {
                                            certsStatuses[i] = 5;
                                        }
                                        if ((currCRL != null) &&
                                                (certsStatuses[i].intValue() == 0)) {
                                            currDeltaCRL = null;
                                            try {
                                                CertificateFactory certFactory =
                                                        CertificateFactory.
                                                        getInstance(
                                                        "X.509");
                                                String deltaCrlOID =
                                                        "2.5.29.46";
                                                byte[] encValue =
                                                        cert.
                                                        getExtensionValue(
                                                        deltaCrlOID);
                                                if (encValue != null) {
                                                    ASN1Tools.derDecode(
                                                            encValue,
                                                            crlDER);
                                                    ASN1Tools.derDecode(
                                                            crlDER.
                                                            getByteArray(),
                                                            crlDPs);

                                                    Iterator iter =
                                                            crlDPs.iterator();

                                                    while (iter.hasNext()) {
                                                        DistributionPoint dp =
                                                                (DistributionPoint) iter.
                                                                next();
                                                        String[] dpurls =
                                                                dp.getDPURLs();
                                                        if (dpurls != null) {
                                                            for (int s =
                                                                    0; s < dpurls.length; s++) {
                                                                currDeltaCRL =
                                                                        null;
                                                                ExecutorService executor =
                                                                        Executors.newCachedThreadPool();
                                                                try {
                                                                    TaskCRL task =
                                                                            new TaskCRL(
                                                                            dpurls[s]);
                                                                    List<TaskCRL> taskList =
                                                                            new ArrayList<TaskCRL>();
                                                                    taskList.
                                                                            add(
                                                                            task);
                                                                    int timeout =
                                                                            10;
                                                                    List<Future<X509CRL>> futures =
                                                                            executor.
                                                                            invokeAll(
                                                                            taskList,
                                                                            timeout,
                                                                            TimeUnit.SECONDS);
                                                                    for (Iterator<Future<X509CRL>> it =
                                                                            futures.
                                                                            iterator();
                                                                            it.
                                                                            hasNext();) {
                                                                        Future<X509CRL> f =
                                                                                it.
                                                                                next();

                                                                        X509CRL fetchedDeltaCRL =
                                                                                f.
                                                                                get();
                                                                        fetchedDeltaCRL.verify(
                                                                                signer.getPublicKey());
                                                                        currDeltaCRL =
                                                                                fetchedDeltaCRL;

                                                                        X509CRLEntry entry =
                                                                                currDeltaCRL.
                                                                                getRevokedCertificate(
                                                                                cert);
                                                                        if (entry != null) {
                                                                            certsStatuses[i] =
                                                                                    4;
                                                                            break;
                                                                        }
                                                                        certsStatuses[i] =
                                                                                0;
                                                                        Date thisUpdate =
                                                                                currDeltaCRL.
                                                                                getThisUpdate();
                                                                        long currTime =
                                                                                (new Date()).
                                                                                getTime();
                                                                        if ((thisUpdate != null) &&
                                                                                (thisUpdate.
                                                                                getTime() > currTime)) {
                                                                            certsStatuses[i] =
                                                                                    5;
                                                                        }
                                                                        Date nextUpdate =
                                                                                currDeltaCRL.
                                                                                getNextUpdate();
                                                                        if ((nextUpdate != null) &&
                                                                                (nextUpdate.
                                                                                getTime() < currTime)) {
                                                                            certsStatuses[i] =
                                                                                    5;
                                                                        }
                                                                    }
                                                                } catch (CancellationException ex) {
                                                                    certsStatuses[i] =
                                                                            5;
                                                                    continue;
                                                                } catch (Exception ex) {
                                                                    certsStatuses[i] =
                                                                            5;
                                                                    continue;
                                                                } finally {
                                                                    executor.
                                                                            shutdown();
                                                                }
                                                                // the first reachable delta CRL is enough
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                if (currCRL != null) {
                                                    certsStatuses[i] =
                                                            4;
                                                }
                                            }
                                        }
                                    }
                                    signer = cert;
                                    verifyOK = verifyOK && flag
                                            ? true : false;
                                }
                            }

                            isCertValid.add(certsStatuses);
                        }
                        createSignTree(certChains);

                    }
                } catch (Exception ex) {
                    showMessageError(resource.getString("info.verifySign")
                            + resource.getString("info.bad") + "\n"
                            + ex.toString());
                }
            } catch (Exception ex) {
                showMessageError(resource.getString("info.verifySign")
                        + resource.getString("info.bad") + "\n"
                        + ex.toString());
            }
            this.repaint();
        } else {
            showMessageError(resource.getString("docNotSelected"));
        }
    }

    // Variables declaration - do not modify
    private javax.swing.JButton jButtonSign;
    private javax.swing.JButton jButtonView;
    private javax.swing.JLabel jLabelDocOK;
    private javax.swing.JLabel jLabelSignOK;
    private javax.swing.JLabel jLabelVerify;
    private javax.swing.JPanel jPanelSummaryValid;
    private javax.swing.JSplitPane jSplitPane1;
    private javax.swing.JTabbedPane jTabbedPane1;
    private javax.swing.JTextArea jTextAreaDocOK;
    private javax.swing.JTextArea jTextAreaSignOK;
    private javax.swing.JTextField jTextInputFile;
    private javax.swing.JTextField jTextSignNumbers;
    // End of variables declaration
}
