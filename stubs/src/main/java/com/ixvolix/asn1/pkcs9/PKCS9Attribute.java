/*
 * Stand-in replacement of the maker's PKCS9Attribute. Its encoding is Bouncy Castle's
 * cms.Attribute (toASN1Primitive()). A value may be given as the type getValue() returns or as a
 * decoded Bouncy Castle value, which is turned into that type (time-stamp tokens excepted: those are
 * passed as the TimeStampToken object; any value that is not ASN1Encodable is encoded through its
 * public byte[] getEncoded()).
 */
package com.ixvolix.asn1.pkcs9;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.esf.SignaturePolicyIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

import com.ixvolix.asn1.ASN1ObjectIdentifier;
import com.ixvolix.asn1.ASN1Type;
import com.ixvolix.asn1.cms.SignaturePolicyId;

public class PKCS9Attribute extends ASN1Type {

    private static final Map<String, String> NAMES = new HashMap<>();

    static {
        NAMES.put(PKCSObjectIdentifiers.pkcs_9_at_contentType.getId(), "ContentType");
        NAMES.put(PKCSObjectIdentifiers.pkcs_9_at_messageDigest.getId(), "MessageDigest");
        NAMES.put(PKCSObjectIdentifiers.pkcs_9_at_signingTime.getId(), "SigningTime");
        NAMES.put(PKCSObjectIdentifiers.id_aa_ets_contentTimestamp.getId(), "ContentTimeStamp");
        NAMES.put(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId.getId(), "SignaturePolicyIdentifier");
        NAMES.put(PKCSObjectIdentifiers.id_aa_signingCertificateV2.getId(), "SigningCertificateV2");
        NAMES.put(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId(), "SignatureTimestampToken");
        NAMES.put(PKCSObjectIdentifiers.id_aa_ets_escTimeStamp.getId(), "EscTimeStamp");
    }

    private final org.bouncycastle.asn1.ASN1ObjectIdentifier oid;
    private final Object value;

    public PKCS9Attribute(ASN1ObjectIdentifier oid, Object value) {
        this(oid.toString(), value);
    }

    public PKCS9Attribute(String oid, Object value) {
        this.oid = new org.bouncycastle.asn1.ASN1ObjectIdentifier(oid);
        this.value = value instanceof ASN1Encodable && !(value instanceof ASN1Type) ? fromBC((ASN1Encodable) value) : value;
    }

    private Object fromBC(ASN1Encodable v) {
        if (oid.equals(PKCSObjectIdentifiers.pkcs_9_at_signingTime)) {
            return Time.getInstance(v).getDate();
        } else if (oid.equals(PKCSObjectIdentifiers.pkcs_9_at_messageDigest)) {
            return org.bouncycastle.asn1.ASN1OctetString.getInstance(v).getOctets();
        } else if (oid.equals(PKCSObjectIdentifiers.pkcs_9_at_contentType)) {
            return new ASN1ObjectIdentifier(org.bouncycastle.asn1.ASN1ObjectIdentifier.getInstance(v).getId());
        } else if (oid.equals(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId)) {
            org.bouncycastle.asn1.esf.SignaturePolicyId id = SignaturePolicyIdentifier.getInstance(v).getSignaturePolicyId();
            return id == null ? v : new SignaturePolicyId(id);
        } else if (oid.equals(PKCSObjectIdentifiers.id_aa_signingCertificateV2)) {
            return new SigningCertificateV2(org.bouncycastle.asn1.ess.SigningCertificateV2.getInstance(v));
        }
        return v;
    }

    /** The attribute's name, e.g. "SigningTime"; the dotted OID for others. */
    public String getName() {
        String name = NAMES.get(oid.getId());
        return name == null ? oid.getId() : name;
    }

    /** Date, byte[], ASN1ObjectIdentifier, SignaturePolicyId, SigningCertificateV2 or TimeStampToken. */
    public Object getValue() {
        return value;
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        return new Attribute(oid, new DERSet(toBC())).toASN1Primitive();
    }

    private ASN1Encodable toBC() {
        if (value instanceof Date) {
            return new Time((Date) value);
        } else if (value instanceof byte[]) {
            return new DEROctetString((byte[]) value);
        } else if (value instanceof SignaturePolicyId) {
            return new SignaturePolicyIdentifier(
                    org.bouncycastle.asn1.esf.SignaturePolicyId.getInstance(((SignaturePolicyId) value).toASN1Primitive()));
        } else if (value instanceof ASN1Encodable) {
            return (ASN1Encodable) value;
        }
        try {
            return ASN1Primitive.fromByteArray((byte[]) value.getClass().getMethod("getEncoded").invoke(value));
        } catch (Exception e) {
            throw new IllegalStateException("cannot encode the value of " + getName() + ": " + e, e);
        }
    }
}
