/*
 * Stand-in replacement of the maker's X509Utils. It hands the work on to the JDK's
 * CertificateFactory and X509Certificate and to Bouncy Castle's X500Name and key-identifier
 * extension classes.
 */
package com.ixvolix.asn1.x509;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;

public class X509Utils {

    private static final String[] KINDS = {"OtherName", "RFC822Name", "DNSName", "X400Address",
        "DirectoryName", "EDIPartyName", "URIName", "IPAddress", "OIDName"};

    /** The keyIdentifier of the AuthorityKeyIdentifier extension, or null. */
    public static byte[] getAuthorityKeyIdentifier(X509Certificate cert) {
        try {
            byte[] ext = cert.getExtensionValue(Extension.authorityKeyIdentifier.getId());
            return ext == null ? null
                    : AuthorityKeyIdentifier.getInstance(ASN1OctetString.getInstance(ext).getOctets()).getKeyIdentifier();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The SubjectKeyIdentifier extension's value, or null. */
    public static byte[] getSubjectKeyIdentifier(X509Certificate cert) {
        try {
            byte[] ext = cert.getExtensionValue(Extension.subjectKeyIdentifier.getId());
            return ext == null ? null
                    : SubjectKeyIdentifier.getInstance(ASN1OctetString.getInstance(ext).getOctets()).getKeyIdentifier();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The first subject alternative name as "<kind>: <value>", e.g. "RFC822Name: a@b.ua", or null. */
    public static String getSubjectAlternativeName(X509Certificate cert) throws CertificateException {
        Collection<List<?>> names = cert.getSubjectAlternativeNames();
        if (names == null || names.isEmpty()) {
            return null;
        }
        List<?> first = names.iterator().next();
        int kind = (Integer) first.get(0);
        Object value = first.get(1);
        return kind == 4 ? String.valueOf(value)
                : KINDS[kind] + ": " + (value instanceof byte[] ? org.bouncycastle.util.encoders.Hex.toHexString((byte[]) value) : value);
    }

    /** The first value of the named attribute (e.g. "CN") of the subject, or null. */
    public static String getSubjectDNField(X509Certificate cert, String field) {
        return field(X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()), field);
    }

    /** The first value of the named attribute (e.g. "CN") of a principal, or null. */
    public static String getPrincipalField(Principal principal, String field) {
        X500Name name = principal instanceof X500Principal
                ? X500Name.getInstance(((X500Principal) principal).getEncoded())
                : new X500Name(BCStyle.INSTANCE, principal.getName());
        return field(name, field);
    }

    public static byte[] getIpAsArrayOfByte(String ip) throws UnknownHostException {
        return InetAddress.getByName(ip).getAddress();
    }

    public static X509Certificate loadCertFromBytes(byte[] der) throws CertificateException {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    private static String field(X500Name name, String field) {
        RDN[] rdns = name.getRDNs(BCStyle.INSTANCE.attrNameToOID(field));
        if (rdns.length == 0) {
            return null;
        }
        Object value = rdns[0].getFirst().getValue();
        return value instanceof ASN1String ? ((ASN1String) value).getString() : IETFUtils.valueToString(rdns[0].getFirst().getValue());
    }
}
