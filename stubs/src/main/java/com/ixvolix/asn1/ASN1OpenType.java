/*
 * Stand-in replacement of the maker's open type (ANY). It holds a Bouncy Castle ASN1Encodable and
 * gives its inner value as the matching stand-in type.
 */
package com.ixvolix.asn1;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;

public class ASN1OpenType extends ASN1Type {

    private final ASN1Encodable inner;

    public ASN1OpenType(ASN1Encodable inner) {
        this.inner = inner;
    }

    /** The value as a stand-in type (an INTEGER comes back as ASN1Integer). */
    public Object getInnerType() {
        return ASN1Tools.wrap(inner);
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        return inner.toASN1Primitive();
    }
}
