/*
 * Stand-in replacement of the maker's GeneralName. It hands the work on to Bouncy Castle's
 * x509.GeneralName; toString() gives "<kind>: <value>" as the JDK names them.
 */
package com.ixvolix.asn1.x509;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.X500Name;

import com.ixvolix.asn1.ASN1IA5String;
import com.ixvolix.asn1.ASN1Type;

public class GeneralName extends ASN1Type {

    private static final String[] KINDS = {"OtherName", "RFC822Name", "DNSName", "X400Address",
        "DirectoryName", "EDIPartyName", "URIName", "IPAddress", "OIDName"};

    private org.bouncycastle.asn1.x509.GeneralName name;

    /** An empty name, to be set by setIPAddress or setDNSName (the last one set counts). */
    public GeneralName() {
    }

    public GeneralName(org.bouncycastle.asn1.x509.GeneralName name) {
        this.name = name;
    }

    public void setIPAddress(byte[] address) {
        name = new org.bouncycastle.asn1.x509.GeneralName(org.bouncycastle.asn1.x509.GeneralName.iPAddress,
                new DEROctetString(address));
    }

    public void setDNSName(ASN1IA5String dnsName) {
        name = new org.bouncycastle.asn1.x509.GeneralName(org.bouncycastle.asn1.x509.GeneralName.dNSName, dnsName);
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        return name.toASN1Primitive();
    }

    @Override
    public String toString() {
        if (name == null) {
            return "";
        }
        Object value = name.getName();
        if (name.getTagNo() == org.bouncycastle.asn1.x509.GeneralName.iPAddress) {
            try {
                value = InetAddress.getByAddress(ASN1OctetString.getInstance(value).getOctets()).getHostAddress();
            } catch (UnknownHostException e) {
                // keeps the encoded form
            }
        } else if (name.getTagNo() == org.bouncycastle.asn1.x509.GeneralName.directoryName) {
            return X500Name.getInstance(value).toString();
        } else if (value instanceof ASN1String) {
            value = ((ASN1String) value).getString();
        }
        return KINDS[name.getTagNo()] + ": " + value;
    }
}
