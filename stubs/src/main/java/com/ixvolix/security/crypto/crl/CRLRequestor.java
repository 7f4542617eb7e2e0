/*
 * Stand-in replacement of the maker's class CRLRequestor: fetches the CRL (or the delta CRL) named in
 * a certificate over HTTP and checks the certificate against it. The distribution points are read
 * with Bouncy Castle's CRLDistPoint, the CRL is parsed by the JDK's X.509 CertificateFactory.
 */
package com.ixvolix.security.crypto.crl;

import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

public class CRLRequestor {

    private int errorCode;

    public CRLRequestor() {
    }

    /**
     * @param timeout connect and read timeout in seconds
     * @param delta true: the FreshestCRL extension (2.5.29.46), false: CRL distribution points (2.5.29.31)
     * @return the issuer's CRL, or null when none could be had. getErrorCode() then tells: 0 good,
     *         2 the certificate is revoked, 3 no distribution point, 4 fetch or parse error, 5 timeout,
     *         6 the CRL's nextUpdate has passed, 7 its thisUpdate is still to come
     */
    public X509CRL getCRL(X509Certificate cert, int timeout, boolean delta) {
        errorCode = 3;
        byte[] ext = cert.getExtensionValue(delta ? "2.5.29.46" : "2.5.29.31");
        if (ext == null) {
            return null;
        }
        errorCode = 4;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (DistributionPoint dp : CRLDistPoint.getInstance(ASN1OctetString.getInstance(ext).getOctets())
                    .getDistributionPoints()) {
                DistributionPointName name = dp.getDistributionPoint();
                if (name == null || name.getType() != DistributionPointName.FULL_NAME) {
                    continue;
                }
                for (GeneralName gn : GeneralNames.getInstance(name.getName()).getNames()) {
                    if (gn.getTagNo() != GeneralName.uniformResourceIdentifier) {
                        continue;
                    }
                    X509CRL crl = fetch(cf, ASN1IA5String.getInstance(gn.getName()).getString(), timeout);
                    if (crl != null && isIssuerOf(crl, cert)) {
                        errorCode = check(crl, cert);
                        return crl;
                    }
                }
            }
        } catch (Exception e) {
            errorCode = 4;
        }
        return null;
    }

    private X509CRL fetch(CertificateFactory cf, String url, int timeout) {
        try {
            URLConnection conn = new URL(url).openConnection();
            conn.setConnectTimeout(timeout * 1000);
            conn.setReadTimeout(timeout * 1000);
            try (InputStream in = conn.getInputStream()) {
                return (X509CRL) cf.generateCRL(in);
            }
        } catch (SocketTimeoutException e) {
            errorCode = 5;
        } catch (Exception e) {
            errorCode = 4;
        }
        return null;
    }

    private static boolean isIssuerOf(X509CRL crl, X509Certificate cert) {
        if (!crl.getIssuerX500Principal().equals(cert.getIssuerX500Principal())) {
            return false;
        }
        byte[] crlAki = crl.getExtensionValue("2.5.29.35");
        byte[] certAki = cert.getExtensionValue("2.5.29.35");
        if (crlAki == null || certAki == null) {
            return true;
        }
        byte[] a = AuthorityKeyIdentifier.getInstance(ASN1OctetString.getInstance(crlAki).getOctets()).getKeyIdentifier();
        byte[] b = AuthorityKeyIdentifier.getInstance(ASN1OctetString.getInstance(certAki).getOctets()).getKeyIdentifier();
        return a == null || b == null || Arrays.equals(a, b);
    }

    private static int check(X509CRL crl, X509Certificate cert) {
        Date now = new Date();
        if (crl.isRevoked(cert)) {
            return 2;
        } else if (crl.getNextUpdate() != null && crl.getNextUpdate().before(now)) {
            return 6;
        } else if (crl.getThisUpdate() != null && crl.getThisUpdate().after(now)) {
            return 7;
        }
        return 0;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
