/*
 * Stand-in replacement of the maker's X509Extension. It hands the work on to Bouncy Castle's
 * x509.Extension.
 */
package com.ixvolix.asn1.x509;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.PolicyQualifierId;

import com.ixvolix.asn1.ASN1ObjectIdentifier;
import com.ixvolix.asn1.ASN1Type;

public class X509Extension extends ASN1Type {

    public static final ASN1ObjectIdentifier id_ce_SubjectAlternativeName =
            new ASN1ObjectIdentifier(Extension.subjectAlternativeName.getId());
    public static final ASN1ObjectIdentifier id_qt_cps = new ASN1ObjectIdentifier(PolicyQualifierId.id_qt_cps.getId());
    public static final ASN1ObjectIdentifier id_qt_unotice =
            new ASN1ObjectIdentifier(PolicyQualifierId.id_qt_unotice.getId());

    private final org.bouncycastle.asn1.ASN1ObjectIdentifier id;
    private boolean critical;
    private final byte[] value;

    /** An extension from its DER Extension encoding: SEQUENCE { OID, [BOOLEAN,] OCTET STRING }. */
    public X509Extension(byte[] der) throws IOException {
        Extension e = Extension.getInstance(ASN1Primitive.fromByteArray(der));
        id = e.getExtnId();
        critical = e.isCritical();
        value = e.getExtnValue().getOctets();
    }

    /** An extension whose value is GeneralNames holding name (e.g. SubjectAlternativeName). */
    public X509Extension(ASN1ObjectIdentifier id, boolean critical, GeneralName name) throws IOException {
        this.id = org.bouncycastle.asn1.ASN1ObjectIdentifier.getInstance(id.toASN1Primitive());
        this.critical = critical;
        this.value = new GeneralNames(org.bouncycastle.asn1.x509.GeneralName.getInstance(name.toASN1Primitive())).getEncoded(ASN1Encoding.DER);
    }

    public void setCritical(boolean critical) {
        this.critical = critical;
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        return new Extension(id, critical, new DEROctetString(value)).toASN1Primitive();
    }
}
