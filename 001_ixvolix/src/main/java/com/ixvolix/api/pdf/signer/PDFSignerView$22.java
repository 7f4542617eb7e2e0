/*
 * Verifies every signature in the PDF at the view's stored path and fills the view's labels, icons
 * and per-signature lists with the results. It opens a fresh ApiSignaturePdf on the file, verifies
 * each signature name, keys the results by document revision, then walks each signer's certificate
 * chain from last element to first. Every certificate gets an integer status from its validity
 * dates, a signature check against the key of the certificate processed before it, and CRLs
 * fetched from the distribution points it lists. run is synchronized, so two calls on one instance
 * never overlap.
 */
package com.ixvolix.api.pdf.signer;

import com.ixvolix.api.pdf.text.api.ApiSignaturePdf;
import com.ixvolix.api.pdf.text.pdf.PdfPKCS7;
import com.ixvolix.asn1.ASN1OctetString;
import com.ixvolix.asn1.ASN1SequenceOf;
import com.ixvolix.asn1.ASN1Tools;
import com.ixvolix.asn1.x509.extensions.DistributionPoint;

import java.io.File;
import java.io.FileInputStream;
import java.security.PrivilegedAction;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

class PDFSignerView$22 implements PrivilegedAction<Object>
{
  final PDFSignerView view;
  
  PDFSignerView$22(PDFSignerView view)
  {
    this.view = view;
  }
  
  @Override
  public synchronized Object run()
  {
    File inFile = null;
    try
    {
      // A null path makes the File constructor throw; the error is shown and nothing else in this
      // method runs.
      inFile = new File(PDFSignerView.access$000(view));
    }
    catch (Exception e)
    {
      view.showMessageError(e.getMessage());
      return null;
    }
    // These two controls are enabled before verification starts, so they stay enabled even when
    // verification later fails.
    PDFSignerView.access$100(view).setEnabled(true);
    PDFSignerView.access$200(view).setEnabled(true);
    try
    {
      // A new ApiSignaturePdf replaces any held from an earlier run, so every later call in this
      // method works on this file only.
      PDFSignerView.access$302(view, new ApiSignaturePdf());
      PDFSignerView.access$300(view).initVerify(new FileInputStream(inFile));
      Vector names = PDFSignerView.access$300(view).getSignatureNames();
      // The signature count is stored and shown before anything is verified; a count of zero takes
      // the early exit below.
      PDFSignerView.access$402(view, names.size());
      PDFSignerView.access$500(view).setText("" + PDFSignerView.access$400(view));
      // With no signatures, the labels show the not-signed text next to the same icon used for
      // failures, and none of the per-signature lists are filled.
      if (PDFSignerView.access$400(view) == 0)
      {
        PDFSignerView.access$600(view).setText("");
        PDFSignerView.access$600(view).setText(PDFSignerView.access$700(view).getString("sign.notSigned"));
        
        PDFSignerView.access$900(view).setIcon(PDFSignerView.access$800(view));
        PDFSignerView.access$1000(view).setText(PDFSignerView.access$700(view).getString("sign.notSigned"));
        PDFSignerView.access$1100(view).setIcon(PDFSignerView.access$800(view));
        PDFSignerView.access$1200(view).repaint();
        return null;
      }
      PdfPKCS7 pkcs7 = null;
      boolean manager = true;
      if ((names != null) && (names.size() > 0))
      {
        // Maps each signature's document revision to its verify result; a verify that throws
        // stores null, so failed signatures are still represented.
        HashMap checkPkcs7 = new HashMap();
        
        String errString = "";
        for (int i = 0; i < names.size(); i++)
        {
          // Reset on each pass so that a throwing verify leaves null rather than the previous
          // signature's result.
          pkcs7 = null;
          try
          {
            pkcs7 = PDFSignerView.access$300(view).verify((String)names.get(i));
          }
          catch (Exception e)
          {
            errString = errString + e.toString();
          }
          boolean classifyObject = pkcs7 != null;
          
          checkPkcs7.put(PDFSignerView.access$300(view).getDocumentRevisions((String)names.get(i)), pkcs7);
          
          // manager stays true only if every signature verified without an exception and with a
          // non-null result.
          manager = (manager) && (classifyObject);
        }
        // A changed-revision flag forces the failure icon below even when every signature
        // verified.
        PDFSignerView.access$1302(view, PDFSignerView.access$300(view).isChangedRevision());
        if (PDFSignerView.access$1300(view)) {
          PDFSignerView.access$1402(view, PDFSignerView.access$1500(view).getString("doc.isChangedDoc") + " ");
        }
        if (!manager)
        {
          // On any failure the message also carries every exception text collected in errString,
          // in name order.
          PDFSignerView.access$1484(view, PDFSignerView.access$1500(view).getString("info.verifySign") + PDFSignerView.access$1500(view).getString("info.bad") + ". " + PDFSignerView.access$1500(view).getString("error.sign2") + errString);
          
          PDFSignerView.access$900(view).setIcon(PDFSignerView.access$800(view));
          PDFSignerView.access$1100(view).setIcon(PDFSignerView.access$800(view));
        }
        else
        {
          PDFSignerView.access$1484(view, PDFSignerView.access$1500(view).getString("sign.okAll"));
          if (PDFSignerView.access$1300(view))
          {
            PDFSignerView.access$900(view).setIcon(PDFSignerView.access$800(view));
            PDFSignerView.access$1100(view).setIcon(PDFSignerView.access$800(view));
          }
          else
          {
            // The success icon is used only when all signatures verified and the document was not
            // flagged as changed.
            PDFSignerView.access$900(view).setIcon(PDFSignerView.access$1600(view));
            PDFSignerView.access$1100(view).setIcon(PDFSignerView.access$1600(view));
          }
        }
        // The same message text goes to three labels.
        PDFSignerView.access$600(view).setText(PDFSignerView.access$1400(view));
        PDFSignerView.access$1000(view).setText(PDFSignerView.access$1400(view));
        PDFSignerView.access$1700(view).setText(PDFSignerView.access$1400(view));
        
        // The array is sized to the name count. If two names share a revision, the later result
        // replaces the earlier one in the map, fewer values exist, and the leftover slots stay
        // null. HashMap value order need not match name order.
        PDFSignerView.access$1802(view, (PdfPKCS7[])checkPkcs7.values().toArray(new PdfPKCS7[names.size()]));
        boolean certificateString = true;
        Object objectClass = null;
        // Each pass appends one entry to the lists behind access$2000, access$2100 and
        // access$2400, so the same index in those lists refers to the same slot of this array.
        for (int obj = 0; obj < PDFSignerView.access$1800(view).length; obj++)
        {
          int classifyObject1 = 0;
          boolean certStatus = false;
          PdfPKCS7 certPkcs7 = PDFSignerView.access$1800(view)[obj];
          if (certPkcs7 != null) {
            try
            {
              // The signature is verified again by name. If this throws, certPkcs7 keeps the
              // object from the array, so its chain is still read below while certStatus stays
              // false.
              certPkcs7 = PDFSignerView.access$300(view).verify(PDFSignerView.access$1800(view)[obj].getSignName());
              if (certPkcs7 != null) {
                certStatus = true;
              }
              PDFSignerView.access$1900(view).add(Boolean.valueOf(PDFSignerView.access$300(view).isChangedRevision(PDFSignerView.access$1800(view)[obj].getSignName())));
            }
            catch (Exception e) {}
          } else {
            // A null slot is recorded as not changed and as unverified; below it also gets an
            // empty chain and the -1 status.
            PDFSignerView.access$1900(view).add(Boolean.valueOf(false));
          }
          PDFSignerView.access$2000(view).add(Boolean.valueOf(certStatus));
          
          Certificate[] cts = null;
          if (certPkcs7 != null) {
            cts = certPkcs7.getSignCertificateChain();
          }
          if ((cts != null) && (cts.length != 0))
          {
            PDFSignerView.access$2100(view).add(cts);
          }
          else
          {
            // An empty array, not null, stands for a missing chain.
            PDFSignerView.access$2100(view).add(new Certificate[0]);
            certificateString = false;
          }
          
          // A single -1 is the whole status array for a signature without a chain.
          Integer[] certificateStatus = new Integer[1];
          certificateStatus[0] = Integer.valueOf(-1);
          X509Certificate cert = null;
          X509Certificate prevCert = null;
          if ((cts != null) && (cts.length > 0))
          {
            certificateStatus = new Integer[cts.length];
            // The chain is walked from its last element to its first, so after the first step
            // prevCert is the certificate one index higher. For a chain of signer, intermediate
            // and root, the root is verified with its own key, the intermediate with the root's,
            // and the signer with the intermediate's.
            for (int loop = cts.length - 1; loop > -1; loop--)
            {
              cert = (X509Certificate)cts[loop];
              certificateStatus[loop] = Integer.valueOf(0);
              // The last element is taken as the top of the chain. It is marked 6 when its issuer
              // and subject differ, and it becomes its own prevCert so that it is checked against
              // its own key.
              if (prevCert == null)
              {
                if (!cert.getIssuerDN().equals(cert.getSubjectDN())) {
                  certificateStatus[loop] = Integer.valueOf(6);
                }
                prevCert = cert;
              }
              // Dates are checked against the current time. 4 for an expired certificate and 3 for
              // one not yet valid both overwrite an earlier 6.
              try
              {
                cert.checkValidity(new Date());
              }
              catch (CertificateExpiredException e)
              {
                certificateStatus[loop] = Integer.valueOf(4);
              }
              catch (CertificateNotYetValidException e)
              {
                certificateStatus[loop] = Integer.valueOf(3);
                classifyObject1 = 1;
              }
              try
              {
                cert.verify(prevCert.getPublicKey());
              }
              catch (Exception e)
              {
                // 1 is set for a failed signature check only when none of 6, 3 or 4 is already
                // set, so those statuses take precedence.
                if ((certificateStatus[loop].intValue() != 6) && (certificateStatus[loop].intValue() != 3) && (certificateStatus[loop].intValue() != 4))
                {
                  certificateStatus[loop] = Integer.valueOf(1);
                  classifyObject1 = 1;
                }
              }
              ASN1OctetString certificateFactory = new ASN1OctetString();
              ASN1SequenceOf seq = new ASN1SequenceOf(DistributionPoint.class);
              // CRL checks run only for statuses 0 and 6, since 5 is never set before this point;
              // a certificate already at 1, 3 or 4 skips them.
              if ((certificateStatus[loop].intValue() == 0) || (certificateStatus[loop].intValue() > 4))
              {
                try
                {
                  CertificateFactory.getInstance("X.509");
                  // CRL distribution points extension
                  byte[] elements = cert.getExtensionValue("2.5.29.31");
                  // Without the extension, a certificate is marked 5 unless it is self-issued.
                  if (elements == null)
                  {
                    if (!cert.getIssuerDN().equals(cert.getSubjectDN())) {
                      certificateStatus[loop] = Integer.valueOf(5);
                    }
                  }
                  else
                  {
                    // getExtensionValue returns the DER OCTET STRING wrapper, so decoding happens
                    // twice: first the wrapper, then the sequence of distribution points inside
                    // it.
                    ASN1Tools.derDecode(elements, certificateFactory);
                    ASN1Tools.derDecode(certificateFactory.getByteArray(), seq);
                    // Both the point loop and the URL loop stop once the certificate is marked 4.
                    // A 5 set by one URL is not cleared when a later URL answers.
                    for (Iterator it = seq.iterator(); it.hasNext() && (certificateStatus[loop].intValue() != 4);)
                    {
                      DistributionPoint fp = (DistributionPoint)it.next();
                      String[] cTerm = fp.getDPURLs();
                      if (cTerm != null) {
                        for (int i = 0; (i < cTerm.length) && (certificateStatus[loop].intValue() != 4); i++)
                        {
                          // The field is cleared for each URL, so once at least one URL was tried
                          // it holds the CRL from the last URL tried, or null if that fetch
                          // failed.
                          PDFSignerView.access$2202(view, null);
                          // Each fetch gets its own single-thread executor. invokeAll waits at
                          // most 10 seconds and cancels the task if it has not finished, which
                          // makes get throw the CancellationException handled below.
                          ExecutorService loop1 = Executors.newSingleThreadExecutor();
                          try
                          {
                            List<PDFSignerView.TaskCRL> defaultCN = Arrays.asList(new PDFSignerView.TaskCRL[] { view.new TaskCRL(cTerm[i]) });
                            for (Future admin : loop1.invokeAll(defaultCN, 10L, TimeUnit.SECONDS))
                            {
                              PDFSignerView.access$2202(view, (X509CRL)admin.get());
                              if (PDFSignerView.access$2200(view).getRevokedCertificate(cert) != null)
                              {
                                certificateStatus[loop] = Integer.valueOf(4);
                                
                                // break leaves only the Future loop; the 4 status then ends both
                                // enclosing loops through their conditions.
                                break;
                              }
                              // A CRL whose thisUpdate lies in the future, or whose nextUpdate has
                              // already passed, marks the certificate 5 without stopping the
                              // search.
                              Date thisUpdate = PDFSignerView.access$2200(view).getThisUpdate();
                              long curDate = new Date().getTime();
                              if ((thisUpdate != null) && (thisUpdate.getTime() > curDate)) {
                                certificateStatus[loop] = Integer.valueOf(5);
                              }
                              Date nextUpdate = 
                                PDFSignerView.access$2200(view).getNextUpdate();
                              if ((nextUpdate != null) && (nextUpdate.getTime() < curDate)) {
                                certificateStatus[loop] = Integer.valueOf(5);
                              }
                            }
                          }
                          catch (CancellationException ce)
                          {
                            certificateStatus[loop] = Integer.valueOf(5);
                          }
                          catch (Exception e)
                          {
                            certificateStatus[loop] = Integer.valueOf(5);
                          }
                          finally
                          {
                            // shutdown in finally lets the executor's thread end whether the fetch
                            // succeeded, timed out or failed.
                            loop1.shutdown();
                          }
                        }
                      }
                    }
                  }
                }
                catch (Exception e)
                {
                  // Any decoding or fetch-setup error marks the certificate 5.
                  certificateStatus[loop] = Integer.valueOf(5);
                }
                // The delta CRL check runs only when a base CRL is held and the status is still 0.
                if ((PDFSignerView.access$2200(view) != null) && (certificateStatus[loop].intValue() == 0))
                {
                  PDFSignerView.access$2302(view, null);
                  try
                  {
                    CertificateFactory.getInstance("X.509");
                    // Freshest CRL (delta CRL) extension
                    byte[] elements = cert.getExtensionValue("2.5.29.46");
                    if (elements != null)
                    {
                      ASN1Tools.derDecode(elements, certificateFactory);
                      ASN1Tools.derDecode(certificateFactory.getByteArray(), seq);
                      for (Iterator it = seq.iterator(); it.hasNext();)
                      {
                        DistributionPoint e1 = (DistributionPoint)it.next();
                        String[] cTerm = e1.getDPURLs();
                        if (cTerm != null) {
                          for (int i = 0; i < cTerm.length; i++)
                          {
                            PDFSignerView.access$2302(view, null);
                            ExecutorService loop1 = Executors.newSingleThreadExecutor();
                            try
                            {
                              List<PDFSignerView.TaskCRL> defaultCN = Arrays.asList(new PDFSignerView.TaskCRL[] { view.new TaskCRL(cTerm[i]) });
                              for (Future admin : loop1.invokeAll(defaultCN, 10L, TimeUnit.SECONDS))
                              {
                                PDFSignerView.access$2302(view, (X509CRL)admin.get());
                                if (PDFSignerView.access$2300(view).getRevokedCertificate(cert) != null)
                                {
                                  certificateStatus[loop] = Integer.valueOf(4);
                                  
                                  break;
                                }
                                // Reset to 0 so that a 5 left by an earlier unreachable URL is
                                // cleared once a later URL answers.
                                certificateStatus[loop] = Integer.valueOf(0);
                                Date thisUpdate = PDFSignerView.access$2300(view).getThisUpdate();
                                long curDate = new Date().getTime();
                                if ((thisUpdate != null) && (thisUpdate.getTime() > curDate)) {
                                  certificateStatus[loop] = Integer.valueOf(5);
                                }
                                Date nextUpdate = 
                                  PDFSignerView.access$2300(view).getNextUpdate();
                                if ((nextUpdate != null) && (nextUpdate.getTime() < curDate)) {
                                  certificateStatus[loop] = Integer.valueOf(5);
                                }
                              }
                            }
                            catch (CancellationException ce)
                            {
                              // A failed or timed-out fetch marks 5, and continue moves to the
                              // next URL, skipping the break after finally.
                              certificateStatus[loop] = Integer.valueOf(5);
                              continue;
                            }
                            catch (Exception e)
                            {
                              certificateStatus[loop] = Integer.valueOf(5);
                              continue;
                            }
                            finally
                            {
                              loop1.shutdown();
                            }
                            // the first reachable delta CRL is enough
                            break;
                          }
                        }
                      }
                    }
                  }
                  catch (Exception e)
                  {
                    if (PDFSignerView.access$2200(view) != null) {
                      certificateStatus[loop] = Integer.valueOf(5);
                    }
                  }
                }
              }
              // This certificate becomes the key source for the next, lower-indexed one.
              prevCert = cert;
              
              certificateString = (certificateString) && (classifyObject1 == 0);
            }
          }
          // One status array per signature, indexed like the chain it describes.
          PDFSignerView.access$2400(view).add(certificateStatus);
        }
        // The chains gathered for all signatures are handed to the view in one call.
        PDFSignerView.access$2500(view, PDFSignerView.access$2100(view));
      }
    }
    catch (Exception e)
    {
      // Any exception not caught inside, such as a failed read or a chain entry that is not an
      // X509Certificate, ends the run with the bad-verify message and the exception text.
      view.showMessageError(PDFSignerView.access$1500(view).getString("info.verifySign") + PDFSignerView.access$1500(view).getString("info.bad") + "\n" + e.toString());
    }
    return null;
  }
}
