/*
 * Stand-in replacement of the maker's SEQUENCE OF. It decodes with Bouncy Castle's ASN1Sequence and
 * builds each element with the element class's public (ASN1Encodable) constructor.
 */
package com.ixvolix.asn1;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;

public class ASN1SequenceOf extends ASN1Type {

    private final Class<?> elementClass;
    private final List<Object> elements = new ArrayList<>();

    public ASN1SequenceOf(Class<?> elementClass) {
        this.elementClass = elementClass;
    }

    public Iterator iterator() {
        return elements.iterator();
    }

    public int size() {
        return elements.size();
    }

    public Object get(int index) {
        return elements.get(index);
    }

    @Override
    void set(ASN1Primitive p) throws IOException {
        elements.clear();
        for (ASN1Encodable e : org.bouncycastle.asn1.ASN1Sequence.getInstance(p)) {
            try {
                elements.add(elementClass.getConstructor(ASN1Encodable.class).newInstance(e));
            } catch (ReflectiveOperationException ex) {
                throw new IOException("cannot decode " + elementClass.getName() + ": " + ex.getCause(), ex);
            }
        }
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (Object e : elements) {
            v.add((ASN1Encodable) e);
        }
        return new DERSequence(v);
    }
}
