/*
 * Stand-in replacement of the maker's AlgorithmIdentifier. It hands the name lookup on to
 * Bouncy Castle's DefaultSignatureAlgorithmIdentifierFinder.
 */
package com.ixvolix.asn1.x509;

import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

import com.ixvolix.asn1.ASN1Type;

public class AlgorithmIdentifier extends ASN1Type {

    private final org.bouncycastle.asn1.x509.AlgorithmIdentifier id;

    /** The identifier of a signature algorithm named as in JCA, e.g. "SHA256withRSA". */
    public AlgorithmIdentifier(String signatureAlgorithm) throws NoSuchAlgorithmException {
        try {
            id = new DefaultSignatureAlgorithmIdentifierFinder().find(signatureAlgorithm);
        } catch (IllegalArgumentException e) {
            throw new NoSuchAlgorithmException(e.getMessage());
        }
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        return id.toASN1Primitive();
    }
}
