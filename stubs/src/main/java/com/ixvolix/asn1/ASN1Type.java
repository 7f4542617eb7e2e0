/*
 * Stand-in replacement of the maker's ASN.1 base type. It hands the encoding on to Bouncy Castle:
 * every type is a org.bouncycastle.asn1.ASN1Encodable, so it can be given to BC directly.
 */
package com.ixvolix.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;

public abstract class ASN1Type implements ASN1Encodable {

    /** Fills this object from a decoded value (ASN1Tools.derDecode); only decodable types override it. */
    void set(ASN1Primitive value) throws IOException {
        throw new IOException(getClass().getSimpleName() + " cannot be decoded into");
    }
}
