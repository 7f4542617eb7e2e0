/*
 * Stand-in replacement of the maker's SigningCertificateV2 attribute value (RFC 5035). It hands the
 * work on to Bouncy Castle's ess.SigningCertificateV2 and ess.ESSCertIDv2 (SHA-256 hash).
 */
package com.ixvolix.asn1.pkcs9;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.PolicyInformation;

import com.ixvolix.asn1.ASN1ObjectIdentifier;
import com.ixvolix.asn1.ASN1Type;

import sun.security.util.DerValue;

public class SigningCertificateV2 extends ASN1Type {

    public static final ASN1ObjectIdentifier OID = new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.47");

    private final org.bouncycastle.asn1.ess.SigningCertificateV2 value;

    public SigningCertificateV2(X509Certificate cert) throws CertificateEncodingException, NoSuchAlgorithmException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());
        IssuerSerial issuerSerial = new IssuerSerial(new GeneralNames(new GeneralName(
                X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()))), cert.getSerialNumber());
        value = new org.bouncycastle.asn1.ess.SigningCertificateV2(new ESSCertIDv2(hash, issuerSerial));
    }

    SigningCertificateV2(org.bouncycastle.asn1.ess.SigningCertificateV2 value) {
        this.value = value;
    }

    /** The first policy, or null when none is given. */
    public com.ixvolix.asn1.x509.PolicyInformation getPolicyInformation() throws IOException {
        PolicyInformation[] policies = value.getPolicies();
        return policies == null || policies.length == 0 ? null
                : new com.ixvolix.asn1.x509.PolicyInformation(new DerValue(policies[0].getEncoded()));
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        return value.toASN1Primitive();
    }
}
