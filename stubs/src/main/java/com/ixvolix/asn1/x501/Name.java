/*
 * Stand-in replacement of the maker's X.501 Name. It hands parsing and encoding on to Bouncy
 * Castle's X500Name (BCStyle); the RDNs are given as stand-in ASN1Set values.
 */
package com.ixvolix.asn1.x501;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

import com.ixvolix.asn1.ASN1ObjectIdentifier;
import com.ixvolix.asn1.ASN1Set;
import com.ixvolix.asn1.ASN1Type;

public class Name extends ASN1Type {

    public static final ASN1ObjectIdentifier id_at_commonName = new ASN1ObjectIdentifier(BCStyle.CN.getId());
    public static final ASN1ObjectIdentifier id_at_organizationName = new ASN1ObjectIdentifier(BCStyle.O.getId());
    public static final ASN1ObjectIdentifier id_at_organizationalUnitName = new ASN1ObjectIdentifier(BCStyle.OU.getId());

    private final X500Name name;

    /**
     * A name from its text, as Principal.toString() gives it ("CN=..., O=..., C=UA"). As with the
     * JDK, the last RDN of the text is the first one encoded.
     */
    public Name(String dn) throws BadNameException {
        try {
            RDN[] rdns = new X500Name(BCStyle.INSTANCE, dn).getRDNs();
            RDN[] reversed = new RDN[rdns.length];
            for (int i = 0; i < rdns.length; i++) {
                reversed[rdns.length - 1 - i] = rdns[i];
            }
            name = new X500Name(BCStyle.INSTANCE, reversed);
        } catch (RuntimeException e) {
            throw new BadNameException("Bad name \"" + dn + "\": " + e.getMessage());
        }
    }

    public Name(byte[] der) {
        name = X500Name.getInstance(der);
    }

    /** The RDNs in encoding order, each an ASN1Set of AttributeTypeAndValue sequences. */
    public Collection getCollection() {
        List<ASN1Set> rdns = new ArrayList<>();
        for (RDN rdn : name.getRDNs()) {
            rdns.add(new ASN1Set((org.bouncycastle.asn1.ASN1Set) rdn.toASN1Primitive()));
        }
        return rdns;
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        return name.toASN1Primitive();
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
