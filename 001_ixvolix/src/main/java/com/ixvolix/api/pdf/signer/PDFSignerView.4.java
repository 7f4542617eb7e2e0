package com.ixvolix.api.pdf.signer;

import com.ixvolix.api.pdf.Executable;
import com.ixvolix.api.pdf.text.Rectangle;
import com.ixvolix.api.pdf.text.api.ApiSignaturePdf;
import com.ixvolix.asn1.cms.RevocationInfoArchival;
import com.ixvolix.asn1.x509.X509Utils;
import com.ixvolix.pki.PKIUtils;
import com.ixvolix.pki.jcsr.csp.JCSRJNI;
import com.ixvolix.pki.jcsr.error.JcsrErrorMessage;
import com.ixvolix.security.crypto.crl.CRLRequestor;
import java.awt.Desktop;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessControlException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.jdesktop.application.Action;

public final class PDFSignerView extends JFrame implements TreeSelectionListener {

    private transient ResourceBundle resource = null;

    private transient ResourceBundle api_resource = null;

    private static Locale locale;

    /**
     * CSP DLL.
     */
    protected static JCSRJNI dll = null;
    
    /**
     * Global properties.
     */
    protected static Properties properties;

    /**
     * JCSR error log.
     */
    protected static JcsrErrorMessage jcsrError = null;

    /**
     * Index of the selected signing certificate.
     */
    protected static int certSignIndex;

    /**
     * Path to input file name.
     */
    private String inputFileName = "";

    private Vector<Boolean> isSignValid;
    
    private Vector<Boolean> isRevValid;
    
    private Vector<Integer[]> isCertValid;
    
    private Vector<String> subjectCNs;

    private String rootName = null;

    private DefaultMutableTreeNode root = null;

    private DefaultTreeModel treeModel = null;

    private transient Hashtable<String, Icon> treeIcons = null;

    private PDFTreeCellRenderer renderer;

    private static JTree jTree1 = null;

    private JScrollPane jScrollPaneTree;

    private static final int[][] arrayRestangles = {{30, 10,155, 45},
                                                    {160, 10,285, 45},
                                                    {290, 10,415, 45},
                                                    {420, 10,545, 45}};

    @Action
    public void actionView() {

        if (inputFileName != null && !inputFileName.equals("")) {

            try {

                String tempFileName = inputFileName;
                File fl = new File(tempFileName);
                fl.deleteOnExit();
                Desktop desktop = null;
                if (Desktop.isDesktopSupported()) {
                    desktop = Desktop.getDesktop();
                    if (desktop.isSupported(Desktop.Action.OPEN)) {
                        try {
                            desktop.open(new File(tempFileName));
                        } catch (Exception e) {
                            showMessageError(api_resource.getString("error")
                                    + "\n" + e.toString());
                        }
                    } else {
                        showMessageError(api_resource.getString("error")
                                + "\n" + resource.getString("error.descOpen"));
                    }
                } else {
                    showMessageError(api_resource.getString("error") + "\n"
                            + resource.getString("error.desc"));
                }
            } catch (AccessControlException e) {
                showMessageError(api_resource.getString("error") + "\n"
                        + e.getMessage());
            } catch (Exception e) {
                showMessageError(api_resource.getString("error") + "\n"
                        + e.getMessage());
            }

        } else {
            showMessageError(resource.getString("docNotSelected"));
        }

    }

    /**
     * Sign file.
     */
    @Action
    public void actionSign() {

        if (inputFileName != null && !inputFileName.equals("")) {

            ByteArrayOutputStream fos = null;
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(inputFileName);
            } catch (Exception e) {
                showMessageError(resource.getString("error.sign1") + "\n" + e.toString());
                return;
            }

            ApiSignaturePdf apiSignaturePdf = null;
            try {
                apiSignaturePdf = new ApiSignaturePdf(dll, null);
                apiSignaturePdf.initVerify(fis);
            } catch (Exception e) {
                showMessageError(resource.getString("error.sign1") + "\n" + e.toString());
                return;
            }

            //list signatures
            int size = apiSignaturePdf.getSignatureNames().size();

            if (size == 4) {
                showMessageError(resource.getString("sign.maxCount"));
                return;
            }

            Rectangle rect = new Rectangle(arrayRestangles[size][0], arrayRestangles[size][1],
                    arrayRestangles[size][2], arrayRestangles[size][3]);
            ++size;

            X509Certificate cert = SecurityDialog.listCertSignature.get(certSignIndex);
            if (cert == null) {
                showMessageError(resource.getString("error.sign1") + "\n" + resource.getString("cert.notSelected"));
                return;
            }

            boolean signError = false;

            fos = new ByteArrayOutputStream();
            try {

                // get jcsr alg
                String alg = cert.getPublicKey().getAlgorithm();
                alg = ApiSignaturePdf.getSignAlgorithm("SHA256", alg);

                try {
                    // create file input stream
                    fis = new FileInputStream(inputFileName);
                    apiSignaturePdf.initSign(cert, alg);

                } catch (Exception e) {
                    //do nothing
                }

                RevocationInfoArchival rva = null;
                Certificate[] certChain = apiSignaturePdf.getCertificates(
                        apiSignaturePdf.getCertificate());

                ArrayList crls = new ArrayList();

                CRLRequestor crlr = new CRLRequestor();
                boolean isFatal = false;
                int ErrorCode;
                X509CRL crl;

                    int numCert = certChain.length;
                    if (numCert > 1) {
                        numCert--;
                    }
                    for (int i = 0; i < numCert; ++i) {
                        crl = null;
                        ErrorCode = 0;

                        crl = crlr.getCRL((X509Certificate) certChain[i], 20, false);
                        if (crl == null || crlr.getErrorCode() != 0) {
                            if (crl == null) {
                                ErrorCode = 4;
                                isFatal = true;
                                System.out.println("Base CRL ErrorCode: 4 (error getting CRL)");
                            } else {
                                ErrorCode = crlr.getErrorCode();
                                System.out.println("Base CRL ErrorCode: " + ErrorCode);
                                if (ErrorCode == 1 || ErrorCode == 2) {
                                    signError = true;
                                }
                                if (ErrorCode > 2) {
                                    isFatal = true;
                                }
                            }
                        } else {
                            crls.add(crl);
                        }

                        crl = crlr.getCRL((X509Certificate) certChain[i], 20, true);
                        if (crl == null || crlr.getErrorCode() != 0) {
                            if (crl == null) {
                                System.out.println("Delta CRL ErrorCode: 4 (error getting CRL)");
                                isFatal = true;
                            } else {
                                ErrorCode = crlr.getErrorCode();
                                System.out.println("Delta CRL ErrorCode: " + ErrorCode);
                                if (ErrorCode == 1 || ErrorCode == 2) {
                                    signError = true;
                                }
                                if (ErrorCode > 2) {
                                    isFatal = true;
                                }
                            }
                        } else {
                            crls.add(crl);
                        }

                        if (ErrorCode > 0) {
                            String stError = resource.getString("error.sign1") + "\n";
                            if (ErrorCode == 1 || ErrorCode == 2) {
                                //bad certificate CRL
                                stError += resource.getString("cert.badCRL");
                            } else {
                                stError += resource.getString("cert.checkCRL");
                            }
                            int ret = JOptionPane.showConfirmDialog(
                                    null, stError + "\n"
                                    + "CN=" + X509Utils.getPrincipalField(((X509Certificate) certChain[i])
                                                    .getSubjectDN(), "CN") + "\n" + "\n"
                                    + resource.getString("message.continue"),
                                    jcsrError.getErrorString("window.warning"), JOptionPane.YES_NO_OPTION);
                            if (ret != 0) {
                                return;
                            }
                        }
                    } // for

                if (!signError && crls.size() > 0) {
                    X509CRL[] crl_array = new X509CRL[crls.size()];
                    for (int i = 0; i < crls.size(); ++i) {
                        crl_array[i] = (X509CRL) crls.get(i);
                    }
                    try {
                        rva = new RevocationInfoArchival(crl_array, null, null);
                    } catch (Exception e) {
                        signError = true;
                        showMessageError(resource.getString("error.sign1")
                                + "\n" + e.toString());
                    }
                }

                if (signError) {
                    return;
                }

                String selUrl = properties.getProperty("tsa.default");
                String tsaUrl = properties.getProperty("tsa.0");
                if (selUrl.equals("1")) {
                    try {
                        selUrl = properties.getProperty("tsa.1");
                        if (selUrl != null && !selUrl.equals("")) {
                            tsaUrl = selUrl;
                        }
                    } catch (Exception e) {
                        //do nothing
                    }
                }

                signError = true;
                try {
                    apiSignaturePdf.sign(fis, new Date(), tsaUrl, rva, rect, -1, "Sign_" + size, fos);
                    signError = false;
                } catch (Exception e) {
                    int n = alg.indexOf("SHA2");
                    if (n == -1) {
                        throw new SignatureException(e.getMessage());
                    }
                    String alg_sha = alg.substring(n + 2);
                    alg_sha = "SHA1" + alg_sha;
                    fis = new FileInputStream(inputFileName);
                    apiSignaturePdf.initSign(cert, alg_sha);
                    apiSignaturePdf.sign(fis, new Date(), tsaUrl, rva, rect, -1, "Sign_" + size, fos);
                    signError = false;
                }

            } catch (Exception ee) {
                signError = true;
                showMessageError(resource.getString("error.sign1")
                        + "\n" + ee.toString());
                return;
            } finally {
                try {
                    fis.close();
                    fos.close();
                } catch (Exception e) {
                    //do nothing
                }
            }

            if (signError) {
                return;
            }

            FileOutputStream outstream = null;
            try {
                outstream = new FileOutputStream(inputFileName + ".sign.pdf");
                outstream.write(fos.toByteArray());
                showMessageInfo(resource.getString("sign.signed") + "\n"
                        + inputFileName + ".sign.pdf");
            } catch (Exception e) {
                showMessageError(resource.getString("error.sign1")
                        + "\n" + e.toString());
                return;
            } finally {
                try {
                    outstream.close();
                } catch (Exception e) {
                    //do nothing
                }
            }

        } else {
            showMessageError(resource.getString("docNotSelected"));
        }

    }

    @Action
    public void actionPrint() {

        if (inputFileName != null && !inputFileName.equals("")) {
            try {
                Executable exe = new Executable();
                exe.openDocument(inputFileName);
                exe.printDocument(inputFileName, true);
            } catch (IOException e) {
                showMessageError(e.toString());
            }
        } else {
            showMessageError(resource.getString("docNotSelected"));
        }
    }

    /**
     * Make copy signature file.
     */
    @Action
    public void actionSaveAS() {

        if (inputFileName != null && !inputFileName.equals("")) {

            FileOutputStream os = null;
            FileInputStream fis = null;
            JFileChooser fc = new JFileChooser();
            JFileChooser.setDefaultLocale(locale);
            fc.setDialogTitle(api_resource.getString("button.save"));
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            fc.setApproveButtonText(api_resource.getString("button.take"));
            if (JFileChooser.APPROVE_OPTION == fc.showSaveDialog(null)) {
                String path = fc.getSelectedFile().getAbsolutePath();
                if (path == null || path.equals("")) {
                    return;
                }
                try {
                    os = new FileOutputStream(path);
                    fis = new FileInputStream(inputFileName);
                    int blockSize = fis.available();
                    if (blockSize == 0) {
                        blockSize = 8096;
                    }
                    byte[] outBuffer = new byte[blockSize];
                    int readSize = 0;
                    while ((readSize = fis.read(outBuffer)) != -1) {
                        os.write(outBuffer, 0, readSize);
                    }
                    os.close();
                    fis.close();
                } catch (Exception ex) {
                    showMessageError(api_resource.getString("error.saving")
                            + "\n" + ex.toString());
                } finally {
                    try {
                        os.close();
                    } catch (Exception ex) {
                        //do nothing
                    }
                    try {
                        fis.close();
                    } catch (Exception ex) {
                        //do nothing
                    }
                }
            }
        } else {
            showMessageError(resource.getString("docNotSelected"));
        }
    }

    private void createSignTree(Vector<Certificate[]> vchain) {

        if (root != null) {

            root.removeAllChildren();
            root.removeFromParent();
            root.removeAllChildren();
        }
        SignedByRow sbr = new SignedByRow(rootName, "iconTree");
        root = new DefaultMutableTreeNode(sbr);

        if (vchain != null) {

            int size = vchain.size();
            DefaultMutableTreeNode child;
            String isValid = "";
            String strToCheck = "";
            String icon = "";
            String cnIssuer;
            Certificate[] chain;

            for (int j = 0; j < size; j++) {
                cnIssuer = "";
                strToCheck = "";
                boolean isAllValid = true;
                boolean isOneValid = true;
                boolean isHaveWarn = false;
                chain = vchain.get(j);

                // validation status codes of the chain's certificates
                Integer[] isValid_cert = isCertValid.get(j);
                for (int x = 0; x < isValid_cert.length; ++x) {
                    if (isValid_cert[x] != 0 && isValid_cert[x] < 4) {
                        isAllValid = false;
                    } else if (isValid_cert[x] > 3) {
                        isHaveWarn = true;
                    }
                }

                if (chain.length > 0) {
                    cnIssuer = PKIUtils.getPrincipalField(
                            ((X509Certificate) chain[chain.length - 1]).getSubjectDN(), "CN");
                }

                if (chain.length < 2) {
                    strToCheck = resource.getString("sign.X509SubjectDN") + " ";
                    subjectCNs.add(cnIssuer);
                }

                strToCheck += cnIssuer;

                boolean isSignOk = (isSignValid.get(j) && !isRevValid.get(j));
                icon = "iconTreeBad";
                if (chain.length < 2) {
                    if (isSignOk && isAllValid) {
                        icon = "iconTreeOK";
                        if (isHaveWarn) {
                            icon = "iconTreeWarning";
                        }
                    }
                } else {
                    icon = "iconTreeOK";
                    int x = chain.length - 1;
                    if (isValid_cert[x] != 0 && isValid_cert[x] < 4) {
                        icon = "iconTreeBad";
                    } else if (isValid_cert[x] > 3) {
                        icon = "iconTreeWarning";
                    }
                }
                sbr = new SignedByRow(strToCheck, icon);
                child = new DefaultMutableTreeNode(sbr);

                if (chain.length > 1) {
                    DefaultMutableTreeNode issChild;
                    for (int k = chain.length - 2; k > -1; --k) {
                        String issN = PKIUtils.getPrincipalField(
                                ((X509Certificate) chain[k]).getSubjectDN(), "CN");
                        isValid = "";
                        icon = "iconTreeOK";
                        if (k == 0) {
                            strToCheck = resource.getString("sign.X509SubjectDN") + " ";
                            subjectCNs.add(issN);
                            if (isSignOk && isAllValid) {
                                icon = "iconTreeOK";
                                if (isHaveWarn) {
                                    icon = "iconTreeWarning";
                                }
                            } else {
                                icon = "iconTreeBad";
                            }
                        } else {
                            strToCheck = "";
                            icon = "iconTreeOK";
                            if (isValid_cert[k] != 0 && isValid_cert[k] < 4) {
                                icon = "iconTreeBad";
                            } else if (isValid_cert[k] > 3) {
                                icon = "iconTreeWarning";
                            }
                        }
                        strToCheck += issN;
                        sbr = new SignedByRow(strToCheck, icon);
                        issChild = new DefaultMutableTreeNode(sbr);
                        issChild.add(child);
                        child = issChild;
                    }
                }
                root.add(child);
            }
        }

        if (treeModel != null) {
            treeModel.setRoot(root);
            treeModel.nodeStructureChanged(root);
            treeModel.nodeChanged(root);
        } else {
            treeModel = new DefaultTreeModel(root);
        }
        jTree1.putClientProperty("JTree.icons", makeIcons());
        jTree1.setModel(treeModel);
        jTree1.setCellRenderer(renderer);
        jTree1.setSelectionRow(0);
        if (jScrollPaneTree != null) {
            jScrollPaneTree.setViewportView(jTree1);
            jScrollPaneTree.validate();
        }
    }

    /**
     * Adding icon to cert status indicator.
     * @return icons by key
     */
    private Hashtable<String, Icon> makeIcons() {
        if (treeIcons == null) {
            treeIcons = new Hashtable<String, Icon>();
            treeIcons.put("iconTree", new ImageIcon(
                    PDFSigner.class.getResource("resources/id_card.png")));
            treeIcons.put("iconTreeOK", new ImageIcon(
                    PDFSigner.class.getResource("resources/id_card_ok.png")));
            treeIcons.put("iconTreeBad", new ImageIcon(
                    PDFSigner.class.getResource("resources/id_card_error.png")));
            treeIcons.put("iconTreeWarning", new ImageIcon(
                    PDFSigner.class.getResource("resources/id_card_warning.png")));
        }
        return treeIcons;
    }
}
