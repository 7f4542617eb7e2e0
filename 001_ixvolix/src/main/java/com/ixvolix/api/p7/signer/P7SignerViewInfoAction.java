/*
 * Checks a PKCS#7 signature against the supplied data bytes and fills the signer view with the
 * results, returning 0 when every signer passes and 1 otherwise. For each signer it resolves the
 * certificate and builds an owner label from the subject and e-mail. It then verifies the
 * signature over the data and reads the signed attributes (signing time, content timestamp,
 * policy, signing-certificate policy) and the unsigned timestamp attributes. When the structure
 * carries CRLs and the signer is still valid, it picks a base and a delta CRL and checks the
 * certificate for revocation. Results are written straight into the view's shared fields and
 * widgets while the loop runs.
 */
package com.ixvolix.api.p7.signer;

import com.ixvolix.asn1.ASN1OctetString;
import com.ixvolix.asn1.ASN1SequenceOf;
import com.ixvolix.asn1.ASN1Tools;
import com.ixvolix.asn1.cms.DisplayText;
import com.ixvolix.asn1.cms.NoticeReference;
import com.ixvolix.asn1.cms.SigPolicyQualifierInfo;
import com.ixvolix.asn1.cms.SignaturePolicyId;
import com.ixvolix.asn1.pkcs9.PKCS9Attribute;
import com.ixvolix.asn1.pkcs9.SigningCertificateV2;
import com.ixvolix.asn1.util.JCA;
import com.ixvolix.asn1.x509.PolicyInformation;
import com.ixvolix.asn1.x509.X509Utils;
import com.ixvolix.asn1.x509.extensions.DistributionPoint;
import com.ixvolix.pki.PKIUtils;
import com.ixvolix.security.crypto.pkcs.pkcs7.PKCS7;
import com.ixvolix.security.crypto.pkcs.pkcs7.SignerInfo;
import com.ixvolix.security.crypto.pkcs.pkcs9.PKCS9Attributes;
import com.ixvolix.security.crypto.tsp.TSTInfo;
import com.ixvolix.security.crypto.tsp.TimeStampToken;

import java.security.Principal;
import java.security.PrivilegedAction;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

class P7SignerViewInfoAction
  implements PrivilegedAction<Integer>
{
  
  /**
   * Encoded PKCS#7 structure, parsed once at the start of run.
   */
  final byte[] sign;
  
  /**
   * Signed content passed to verify for every signer.
   */
  final byte[] data;
  
  /**
   * Target of all output; run writes its certificate, owner, CRL and status fields as well as its
   * labels and buttons.
   */
  final P7SignerView view;
  
  P7SignerViewInfoAction(P7SignerView view, byte[] sign, byte[] data)
  {
    this.view = view;
    this.sign = sign;
    this.data = data;
  }
  
  /**
   * Synchronized, so two threads calling run on the same action cannot interleave their writes to
   * the view. If the structure parses but holds an empty signer array, the loop body never runs
   * and the result is 0.
   */
  public synchronized Integer run()
  {
    String result = "";
    String info = "";
    PKCS7 pkcs7 = null;
    int i = 0;
    // valid describes the current signer and is overwritten by each signature check;
    // allSignersValid keeps any earlier signer's failure.
    boolean valid = true;
    boolean allSignersValid = true;
    try
    {
      // On a parse failure pkcs7 stays null, signerInfos stays null, and the final else branch
      // forces the result 1.
      pkcs7 = new PKCS7(sign);
    }
    catch (Exception e)
    {
      valid = false;
    }
    SignerInfo[] signerInfos = null;
    if (pkcs7 != null) {
      signerInfos = pkcs7.getSignerInfos();
    } else {
      valid = false;
    }
    X509Certificate certificate = null;
    if (signerInfos != null) {
      for (i = 0; i < signerInfos.length; i++)
      {
        SignerInfo signerInfo = signerInfos[i];
        // Each signer adds its own header line to the info text, and its attribute details follow
        // below it.
        info = info + "\n" + view.getResources().getString("info.signer") + " ";
        try
        {
          String digestAlg = signerInfo.getDigestAlgorithmId().toString();
          // Replaces the name "SHA" with SHA1 and the given OID with GOST34311; every other name
          // is kept as returned.
          if (digestAlg.equals("SHA")) {
            digestAlg = "SHA1";
          } else if (digestAlg.equals("1.2.804.2.1.1.1.1.2.1")) {
            digestAlg = "GOST34311";
          }
          String encAlg = signerInfo.getDigestEncryptionAlgorithmId().getName();
          // The JCA lookup is best effort: a null result or an exception keeps the name from the
          // algorithm identifier.
          try
          {
            String jcaName = JCA.getName(encAlg);
            if (jcaName != null) {
              encAlg = jcaName;
            }
          }
          catch (Exception e) {}
          // A signer without a certificate ends the whole run at once with 1, so later signers are
          // not examined.
          view.certificate = signerInfo.getCertificate(pkcs7);
          certificate = view.certificate;
          if (certificate == null) {
            return Integer.valueOf(1);
          }
          view.signerCert = certificate;
          // Falls back to the full subject DN when the CN field is missing or empty.
          String owner = PKIUtils.getPrincipalField(view.certificate.getSubjectDN(), "CN");
          if ((owner == null) || (owner.equals(""))) {
            owner = view.certificate.getSubjectDN().toString();
          }
          // E-mail is looked up in order: the E field, then the EMAILADDRESS field, then the
          // subject alternative name text.
          String email = PKIUtils.getPrincipalField(view.certificate.getSubjectDN(), "E");
          if (email.equals("")) {
            email = PKIUtils.getPrincipalField(
              view.certificate.getSubjectDN(), "EMAILADDRESS");
          }
          if (email.equals("")) {
            try
            {
              email = X509Utils
                .getSubjectAlternativeName(view.certificate);
              if (email.indexOf("RFC822Name: ") != -1) {
                email = email.substring(email.indexOf("RFC822Name: ") + 12);
              } else {
                email = "";
              }
            }
            catch (Exception e) {}
          }
          if ((email != null) && (email.length() > 0)) {
            owner = owner + " <" + email + ">";
          }
          view.owner = owner;
          view.fieldOwner.setText(view.owner);
          view.buttonCert.setEnabled(true);
          
          view.labelStatusCert.setIcon(view.iconCert);
          view.infoAlg =
            view.getResources().getString("info.alg") + " " + encAlg + ". ";
          // A null result from verify means the signature does not match the data. This sets valid
          // for the current signer only.
          if (pkcs7.verify(signerInfo, data) == null)
          {
            view.signIntegrity = false;
            valid = false;
          }
          else
          {
            view.signIntegrity = true;
            valid = true;
          }
          try
          {
            // Each signed attribute is compared by name against every case below, and each case
            // that matches is handled.
            PKCS9Attributes authAttributes = signerInfo.getAuthenticatedAttributes();
            if (authAttributes != null)
            {
              PKCS9Attribute[] attributes = authAttributes.getAttributes();
              for (int k = 0; k < attributes.length; k++)
              {
                PKCS9Attribute attribute = attributes[k];
                if (attribute.getName().equals("SigningTime")) {
                  view.fieldSignTime.setText(
                    view.getFormattedDateOfCurrentLocale((Date)attribute.getValue()));
                }
                if (attribute.getName().equals("ContentTimeStamp"))
                {
                  // A content timestamp adds a header line to info. A verification error adds the
                  // exception text, and the time and issuer lines are added only when both the TSA
                  // signer and TSTInfo were obtained.
                  TimeStampToken token = (TimeStampToken)attribute.getValue();
                  info = info + "\n  " + view.getResources().getString("sign.contentTimeStamp");
                  SignerInfo tsaSigner = null;
                  TSTInfo tstInfo = null;
                  try
                  {
                    tsaSigner = token.verify();
                    tstInfo = token.getTSTInfo();
                  }
                  catch (Exception e)
                  {
                    info = info + "\n     " + view.getResources().getString("timestamp.isError") + "\n     " + e.toString();
                  }
                  if ((tsaSigner != null) && (tstInfo != null))
                  {
                    info = info + "\n     " + view.getResources().getString("timestamp.time") + " " + view.getFormattedDateOfCurrentLocale(token.getTSTInfo().getGenTime());
                    
                    info = info + "\n     " + view.getResources().getString("issuedBy") + " " + tsaSigner.getIssuerName().getCommonName();
                  }
                }
                if (attribute.getName().equals("SignaturePolicyIdentifier"))
                {
                  SignaturePolicyId policyId = (SignaturePolicyId)attribute.getValue();
                  // Adds the policy OID, then each qualifier's URI, explicit notice text and
                  // notice-reference organization, each on its own indented line.
                  info = info + "\n  " + view.getResources().getString("sign.policy") + ": " + policyId.getSigPolicyId();
                  
                  SigPolicyQualifierInfo[] qualifiers = policyId.getSigPolicyQualifiers();
                  if (qualifiers != null) {
                    for (int m = 0; m < qualifiers.length; m++)
                    {
                      String spUri = qualifiers[m].getSPuri();
                      if (spUri != null) {
                        info = info + "\n     " + spUri;
                      }
                      if (qualifiers[m].getSPUserNotice() != null)
                      {
                        DisplayText explicitText = qualifiers[m]
                          .getSPUserNotice().getExplicitText();
                        if (explicitText != null) {
                          info = info + "\n     " + explicitText.getString();
                        }
                        NoticeReference noticeRef = qualifiers[m]
                          .getSPUserNotice().getNoticeRef();
                        if (noticeRef != null)
                        {
                          DisplayText organization = noticeRef.getOrganization();
                          if (organization != null) {
                            info = info + "\n     " + organization.getString();
                          }
                        }
                      }
                    }
                  }
                }
                if (attribute.getName().equals("SigningCertificateV2"))
                {
                  // Only the policy identifier of SigningCertificateV2 is shown; the attribute is
                  // skipped when it has no policy information.
                  SigningCertificateV2 signingCert = (SigningCertificateV2)attribute.getValue();
                  
                  PolicyInformation policyInformation = signingCert.getPolicyInformation();
                  if (policyInformation != null) {
                    info = info + "\n  " + view.getResources().getString("cert.certificatePolicyId") + ": " + policyInformation.getPolicyIdentifier().getIdentifier().toString();
                  }
                }
              }
            }
            // Signature and ESC timestamp tokens in the unsigned attributes drive the
            // unauthenticated-timestamp widgets. If there are several, the last one processed sets
            // them.
            PKCS9Attributes unauthAttributes = signerInfo.getUnauthenticatedAttributes();
            if (unauthAttributes != null)
            {
              PKCS9Attribute[] attributes = unauthAttributes.getAttributes();
              for (int j = 0; j < attributes.length; j++)
              {
                PKCS9Attribute attribute = attributes[j];
                if ((attribute.getName().equals("SignatureTimestampToken")) || (attribute.getName().equals("EscTimeStamp")))
                {
                  TimeStampToken token = (TimeStampToken)attribute.getValue();
                  X509Certificate[] tsaCerts = token.getCertificates();
                  SignerInfo tsaSigner = null;
                  TSTInfo tstInfo = null;
                  try
                  {
                    tsaSigner = token.verify();
                    tstInfo = token.getTSTInfo();
                  }
                  catch (Exception e)
                  {
                    // A failed token check shows the no-signature icon and the exception message
                    // in place of a time.
                    view.labelStatusStampUnAuth.setIcon(view.iconNoSign);
                    view.labelTimeStampUnAuth.setText(e.getMessage());
                  }
                  // The first TSA certificate is stored and its button enabled, even when
                  // verification of the token failed.
                  if ((tsaCerts != null) && (tsaCerts.length > 0))
                  {
                    view.buttonCertUnAuth.setEnabled(true);
                    view.tstCert = tsaCerts[0];
                  }
                  if ((tsaSigner != null) && (tstInfo != null))
                  {
                    view.labelIssuedUnAuth.setText(tsaSigner.getIssuerName().getCommonName());
                    
                    view.labelStatusStampUnAuth.setIcon(view.iconSign);
                    view.labelTimeStampUnAuth.setText(view.getFormattedDateOfCurrentLocale(token.getTSTInfo().getGenTime()));
                  }
                }
              }
            }
          }
          catch (Exception e)
          {
            // An error while reading attributes marks the signer invalid even if its signature
            // verified.
            valid = false;
          }
        }
        catch (Throwable t)
        {
          // Catching Throwable means errors from certificate lookup or signature checking also
          // mark the signer invalid, and the CRL step below still runs.
          valid = false;
        }
        X509CRL[] crls = pkcs7.getCRLs();
        boolean baseFound = false;
        boolean deltaFound = false;
        // Revocation is checked only when CRLs are embedded and the signer has passed so far.
        if ((crls != null) && (valid))
        {
          // 2.5.29.31: CRL distribution points, 2.5.29.46: freshest CRL (delta distribution points)
          byte[] certCrlDp = certificate.getExtensionValue("2.5.29.31");
          byte[] certFreshestCrl = certificate.getExtensionValue("2.5.29.46");
          
          // getExtensionValue returns the extension wrapped in a DER OCTET STRING, so it is
          // decoded twice: first the outer octets, then the SEQUENCE OF DistributionPoint. A
          // failure, such as a missing extension, leaves baseUrls empty.
          ASN1SequenceOf certDps = new ASN1SequenceOf(DistributionPoint.class);
          ArrayList<String> baseUrls = new ArrayList<String>();
          ArrayList<String> deltaUrls = new ArrayList<String>();
          try
          {
            ASN1OctetString octets = new ASN1OctetString(certCrlDp);
            ASN1Tools.derDecode(certCrlDp, octets);
            ASN1Tools.derDecode(octets.getByteArray(), 
              certDps);
            for (Iterator iterator = certDps.iterator(); iterator.hasNext();)
            {
              DistributionPoint point = (DistributionPoint)iterator.next();
              if (point.getDPURLs() != null) {
                for (int m = 0; m < point.getDPURLs().length; m++) {
                  baseUrls.add(point.getDPURLs()[m]);
                }
              }
            }
          }
          catch (Exception e) {}
          // Decodes the certificate's freshest-CRL extension the same way, collecting its URLs
          // into deltaUrls for matching delta CRLs.
          ASN1SequenceOf certFreshestDps = new ASN1SequenceOf(DistributionPoint.class);
          try
          {
            ASN1OctetString octets = new ASN1OctetString(certCrlDp);
            ASN1Tools.derDecode(certFreshestCrl, octets);
            ASN1Tools.derDecode(octets.getByteArray(), 
              certFreshestDps);
            for (Iterator iterator = certFreshestDps.iterator(); iterator.hasNext();)
            {
              DistributionPoint point = (DistributionPoint)iterator.next();
              if (point.getDPURLs() != null) {
                for (int m = 0; m < point.getDPURLs().length; m++) {
                  deltaUrls.add(point.getDPURLs()[m]);
                }
              }
            }
          }
          catch (Exception e) {}
          // Holds the localized revocation text; the last CRL that sets it wins.
          String revocation = "";
          Principal issuerDN = certificate.getIssuerDN();
          // At most one base and one delta CRL are used. A CRL from the certificate's own issuer
          // is classified by its extensions alone, while one from another issuer must also share a
          // distribution-point URL with the certificate.
          for (int m = 0; m < crls.length; m++) {
            if (crls[m].getIssuerDN().equals(issuerDN))
            {
              if (!baseFound)
              {
                byte[] crlDp = crls[m].getExtensionValue("2.5.29.31");
                if (crlDp == null) {
                  crlDp = crls[m].getExtensionValue("1.3.6.1.4.1.311.21.14");
                }
                if ((crlDp != null) && (crls[m]
                  .getExtensionValue("2.5.29.46") != null)) {
                  baseFound = true;
                }
                if (baseFound) {
                  try
                  {
                    view.crlBase = crls[m];
                    if (crls[m].getRevokedCertificate(certificate) != null)
                    {
                      // statusCert[0] is set to 4 when the certificate is listed and to 0 when it
                      // is not.
                      view.statusCert[0] = 4;
                      revocation = view.getResources().getString("cert.isRevoked");
                      valid = false;
                    }
                    else
                    {
                      view.statusCert[0] = 0;
                      revocation = view.getResources().getString("cert.isNotRevoked");
                    }
                    // The issuer label shows the CRL issuer's CN. Any exception shows the no-CRL
                    // icon instead.
                    view.labelIssuer.setText(PKIUtils
                      .getPrincipalField(crls[m].getIssuerDN(), "CN"));
                    view.labelIssuerStatus
                      .setIcon(view.iconCrl);
                    view.buttonOpenCrl.setEnabled(true);
                  }
                  catch (Exception e)
                  {
                    view.labelIssuerStatus.setIcon(view.iconNoCrl);
                  }
                }
              }
              if (!deltaFound)
              {
                byte[] freshest = crls[m].getExtensionValue("2.5.29.46");
                byte[] crlDp = crls[m].getExtensionValue("2.5.29.31");
                if (crlDp == null)
                {
                  crlDp = crls[m].getExtensionValue("1.3.6.1.4.1.311.21.14");
                  if ((freshest == null) && (crlDp != null))
                  {
                    freshest = crlDp;
                    crlDp = null;
                  }
                }
                if ((freshest != null) && (crlDp == null)) {
                  deltaFound = true;
                }
                if (deltaFound) {
                  try
                  {
                    view.crlDelta = crls[m];
                    if (crls[m].getRevokedCertificate(certificate) != null)
                    {
                      view.statusCert[0] = 4;
                      revocation = view.getResources().getString("cert.isRevoked");
                      valid = false;
                    }
                    else if (valid)
                    {
                      view.statusCert[0] = 0;
                      revocation = view.getResources().getString("cert.isNotRevoked");
                    }
                    view.buttonOpenCrlDelta.setEnabled(true);
                  }
                  catch (Exception e) {}
                }
              }
            }
            else
            {
              if (!baseFound)
              {
                // Same extension test as for a same-issuer base CRL. The candidate is then kept
                // only after the URL match below.
                byte[] crlDp = crls[m].getExtensionValue("2.5.29.31");
                if (crlDp == null)
                {
                  crlDp = crls[m].getExtensionValue("1.3.6.1.4.1.311.21.14");
                }
                if ((crlDp != null) && (crls[m]
                  .getExtensionValue("2.5.29.46") != null)) {
                  baseFound = true;
                }
                if (baseFound)
                {
                  // accept a CRL from another issuer only if it shares a distribution point with the certificate
                  boolean matched = false;
                  ASN1SequenceOf crlDps = new ASN1SequenceOf(DistributionPoint.class);
                  try
                  {
                    ASN1OctetString octets = new ASN1OctetString(crlDp);
                    ASN1Tools.derDecode(crlDp, octets);
                    ASN1Tools.derDecode(octets.getByteArray(), crlDps);
                    Iterator iterator = crlDps.iterator();
                    while (iterator.hasNext())
                    {
                      DistributionPoint point = (DistributionPoint)iterator.next();
                      if (point.getDPURLs() != null) {
                        for (int k = 0; k < point.getDPURLs().length; k++) {
                          if (baseUrls.contains(point.getDPURLs()[k]))
                          {
                            matched = true;
                            break;
                          }
                        }
                      }
                      if (matched) {
                        break;
                      }
                    }
                  }
                  catch (Exception e) {}
                  // A decode failure leaves matched false, so the candidate is dropped and a later
                  // CRL can still become the base.
                  baseFound = matched;
                }
                if (baseFound) {
                  try
                  {
                    view.crlBase = crls[m];
                    // A base CRL from another issuer sets the revocation text and valid, but
                    // leaves statusCert and the issuer label unchanged.
                    if (crls[m].getRevokedCertificate(certificate) != null)
                    {
                      revocation = view.getResources().getString("cert.isRevoked");
                      valid = false;
                    }
                    else
                    {
                      revocation = view.getResources().getString("cert.isNotRevoked");
                    }
                    view.buttonOpenCrl.setEnabled(true);
                  }
                  catch (Exception e) {}
                }
              }
              // A delta from another issuer needs exactly one of the freshest-CRL extension and
              // the other OID; if both are present, the CRL is not a delta.
              if ((!deltaFound) && (valid))
              {
                byte[] freshest = crls[m].getExtensionValue("2.5.29.46");
                byte[] msCrlDp = crls[m].getExtensionValue("1.3.6.1.4.1.311.21.14");
                if ((freshest == null) && (msCrlDp != null))
                {
                  freshest = msCrlDp;
                  deltaFound = true;
                }
                else if ((freshest != null) && (msCrlDp == null))
                {
                  deltaFound = true;
                }
                if (deltaFound)
                {
                  ASN1SequenceOf crlDps = new ASN1SequenceOf(DistributionPoint.class);
                  boolean matched = false;
                  try
                  {
                    ASN1OctetString octets = new ASN1OctetString(freshest);
                    ASN1Tools.derDecode(freshest, octets);
                    ASN1Tools.derDecode(octets.getByteArray(), crlDps);
                    Iterator iterator = crlDps.iterator();
                    while (iterator.hasNext())
                    {
                      DistributionPoint point = (DistributionPoint)iterator.next();
                      if (point.getDPURLs() != null) {
                        for (int k = 0; k < point.getDPURLs().length; k++) {
                          if (deltaUrls.contains(point.getDPURLs()[k]))
                          {
                            matched = true;
                            break;
                          }
                        }
                      }
                      if (matched) {
                        break;
                      }
                    }
                  }
                  catch (Exception e) {}
                  // As with the base CRL, the delta is kept only when one of its URLs is in
                  // deltaUrls.
                  deltaFound = matched;
                }
                if (deltaFound) {
                  try
                  {
                    view.crlDelta = crls[m];
                    
                    view.buttonOpenCrlDelta.setEnabled(true);
                    if (crls[m].getRevokedCertificate(certificate) != null)
                    {
                      view.statusCert[0] = 4;
                      revocation = view.getResources().getString("cert.isRevoked");
                      valid = false;
                    }
                    else
                    {
                      view.statusCert[0] = 0;
                      revocation = view.getResources().getString("cert.isNotRevoked");
                    }
                  }
                  catch (Exception e) {}
                }
              }
            }
          }
          // Appends the revocation text to the algorithm line; it stays empty when no CRL was
          // matched.
          view.infoAlg = view.infoAlg + " " + revocation;
        }
        // Once any signer fails, the run result is 1.
        if (!valid) {
          allSignersValid = false;
        }
      }
    } else {
      valid = false;
    }
    // valid after the loop reflects only the last signer, so allSignersValid is needed to include
    // every earlier one.
    if (valid && allSignersValid)
    {
      i = 0;
      result = result + view.getResources().getString("info.OK");
    }
    else
    {
      i = 1;
      result = result + view.getResources().getString("info.bad");
    }
    return Integer.valueOf(i);
  }
}
