/*
 * Stand-in replacement of the maker's ASN1Tools. It hands DER decoding and encoding on to
 * Bouncy Castle (ASN1Primitive.fromByteArray, getEncoded("DER")).
 */
package com.ixvolix.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;

public class ASN1Tools {

    /** Decodes der into target. A null input (an absent extension) leaves target as it is. */
    public static void derDecode(byte[] der, ASN1Type target) throws IOException {
        if (der != null) {
            target.set(ASN1Primitive.fromByteArray(der));
        }
    }

    public static byte[] derEncode(ASN1Type value) throws IOException {
        return value.toASN1Primitive().getEncoded(ASN1Encoding.DER);
    }

    /** The stand-in type for a Bouncy Castle value. */
    static Object wrap(ASN1Encodable value) {
        if (value == null || value instanceof ASN1Type) {
            return value;
        }
        ASN1Primitive p = value.toASN1Primitive();
        if (p instanceof org.bouncycastle.asn1.ASN1ObjectIdentifier) {
            return new ASN1ObjectIdentifier(((org.bouncycastle.asn1.ASN1ObjectIdentifier) p).getId());
        } else if (p instanceof org.bouncycastle.asn1.ASN1Integer) {
            return new ASN1Integer((org.bouncycastle.asn1.ASN1Integer) p);
        } else if (p instanceof org.bouncycastle.asn1.ASN1OctetString) {
            return new ASN1OctetString(((org.bouncycastle.asn1.ASN1OctetString) p).getOctets());
        } else if (p instanceof org.bouncycastle.asn1.ASN1BitString) {
            return new ASN1BitString((org.bouncycastle.asn1.ASN1BitString) p);
        } else if (p instanceof org.bouncycastle.asn1.ASN1IA5String) {
            return new ASN1IA5String(p);
        } else if (p instanceof org.bouncycastle.asn1.ASN1PrintableString) {
            return new ASN1PrintableString(p);
        } else if (p instanceof org.bouncycastle.asn1.ASN1VisibleString) {
            return new ASN1VisibleString(p);
        } else if (p instanceof ASN1String) {
            return new ASN1AbstractString(p) { };
        } else if (p instanceof org.bouncycastle.asn1.ASN1Sequence) {
            return new ASN1Sequence((org.bouncycastle.asn1.ASN1Sequence) p);
        } else if (p instanceof org.bouncycastle.asn1.ASN1Set) {
            return new ASN1Set((org.bouncycastle.asn1.ASN1Set) p);
        }
        return new ASN1OpenType(p);
    }
}
