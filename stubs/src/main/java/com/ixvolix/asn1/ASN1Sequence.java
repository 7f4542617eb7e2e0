/*
 * Stand-in replacement of the maker's SEQUENCE. It hands the work on to Bouncy Castle's
 * ASN1EncodableVector and DERSequence.
 */
package com.ixvolix.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;

public class ASN1Sequence extends ASN1Type {

    private final ASN1EncodableVector items = new ASN1EncodableVector();

    public ASN1Sequence() {
    }

    ASN1Sequence(org.bouncycastle.asn1.ASN1Sequence sequence) {
        items.addAll(sequence.toArray());
    }

    public void add(ASN1Type item) {
        items.add(item);
    }

    /** The element at index, as a stand-in type. */
    public Object get(int index) {
        return ASN1Tools.wrap(items.get(index));
    }

    public byte[] getEncoded() throws IOException {
        return toASN1Primitive().getEncoded(ASN1Encoding.DER);
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        return new DERSequence(items);
    }
}
