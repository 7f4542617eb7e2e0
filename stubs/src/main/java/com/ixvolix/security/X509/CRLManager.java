/*
 * Stand-in replacement of the maker's class CRLManager: fetches over HTTP the CRLs named in a
 * certificate's CRL distribution points (read with Bouncy Castle's CRLDistPoint) and parses them
 * with the given CertificateFactory (the JDK's, so they are sun.security.x509.X509CRLImpl).
 */
package com.ixvolix.security.X509;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CRL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;

import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

public class CRLManager {

    private static final int TIMEOUT_MILLIS = 20000;

    private final CertificateFactory factory;
    private final Collection<CRL> crls = new ArrayList<>();

    public CRLManager(CertificateFactory factory) {
        this.factory = factory;
    }

    /** Adds the CRLs that could be fetched; unreachable or bad distribution points are skipped. */
    public void loadCRL(X509Certificate cert) {
        byte[] ext = cert.getExtensionValue("2.5.29.31");
        if (ext == null) {
            return;
        }
        for (DistributionPoint dp : CRLDistPoint.getInstance(ASN1OctetString.getInstance(ext).getOctets())
                .getDistributionPoints()) {
            DistributionPointName name = dp.getDistributionPoint();
            if (name == null || name.getType() != DistributionPointName.FULL_NAME) {
                continue;
            }
            for (GeneralName gn : GeneralNames.getInstance(name.getName()).getNames()) {
                if (gn.getTagNo() == GeneralName.uniformResourceIdentifier) {
                    try {
                        URLConnection conn = new URL(ASN1IA5String.getInstance(gn.getName()).getString()).openConnection();
                        conn.setConnectTimeout(TIMEOUT_MILLIS);
                        conn.setReadTimeout(TIMEOUT_MILLIS);
                        try (InputStream in = conn.getInputStream()) {
                            crls.add(factory.generateCRL(in));
                        }
                    } catch (Exception e) {
                        // this distribution point gives nothing; try the next
                    }
                }
            }
        }
    }

    public Collection<CRL> getCRLCollection() {
        return crls;
    }
}
