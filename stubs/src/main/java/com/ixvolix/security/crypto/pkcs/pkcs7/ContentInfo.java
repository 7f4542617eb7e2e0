/*
 * Stand-in replacement of the maker's class ContentInfo (the encapsulated content of a SignedData).
 * It holds a Bouncy Castle cms.ContentInfo; the callers pass the JDK's sun.security.util types.
 */
package com.ixvolix.security.crypto.pkcs.pkcs7;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;

import sun.security.util.DerValue;
import sun.security.util.KnownOIDs;
import sun.security.util.ObjectIdentifier;

public class ContentInfo {

    /** id-data, 1.2.840.113549.1.7.1 */
    public static final ObjectIdentifier DATA_OID = ObjectIdentifier.of(KnownOIDs.Data);

    private final org.bouncycastle.asn1.cms.ContentInfo info;

    /** @param content the content (e.g. an OCTET STRING of the data), or null for a detached signature */
    public ContentInfo(ObjectIdentifier contentType, DerValue content) throws IOException {
        this(contentType.toString(), (content == null) ? null : content.toByteArray());
    }

    /** @param content the DER of the content (an OCTET STRING for id-data), or null */
    public ContentInfo(String contentType, byte[] content) throws IOException {
        info = new org.bouncycastle.asn1.cms.ContentInfo(new ASN1ObjectIdentifier(contentType),
                (content == null) ? null : ASN1Primitive.fromByteArray(content));
    }

    ContentInfo(org.bouncycastle.asn1.cms.ContentInfo info) {
        this.info = info;
    }

    org.bouncycastle.asn1.cms.ContentInfo toASN1() {
        return info;
    }

    /** @return the octets of embedded id-data content, or null when detached */
    byte[] getData() {
        ASN1Encodable content = info.getContent();
        if (content == null) {
            return null;
        }
        return (content instanceof ASN1OctetString) ? ((ASN1OctetString) content).getOctets()
                : ASN1OctetString.getInstance(content).getOctets();
    }
}
