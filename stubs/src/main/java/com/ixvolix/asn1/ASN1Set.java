/*
 * Stand-in replacement of the maker's SET OF. It hands the work on to Bouncy Castle's ASN1Set and
 * gives its elements as stand-in types.
 */
package com.ixvolix.asn1;

import org.bouncycastle.asn1.ASN1Primitive;

public class ASN1Set extends ASN1Type {

    private final org.bouncycastle.asn1.ASN1Set set;

    public ASN1Set(org.bouncycastle.asn1.ASN1Set set) {
        this.set = set;
    }

    public Object get(int index) {
        return ASN1Tools.wrap(set.getObjectAt(index));
    }

    public int size() {
        return set.size();
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        return set;
    }
}
