/*
 * Stand-in replacement of the maker's QCStatements extension. It hands the work on to Bouncy
 * Castle's ASN1Sequence of qualified.QCStatement.
 */
package com.ixvolix.asn1.x509.extensions;

import org.bouncycastle.asn1.ASN1Sequence;

import com.ixvolix.asn1.x509.qualified.QCStatement;

public class QCStatements {

    private final ASN1Sequence statements;

    /** From the extension's value (the content of its OCTET STRING). */
    public QCStatements(byte[] value) {
        statements = ASN1Sequence.getInstance(value);
    }

    public int size() {
        return statements.size();
    }

    public QCStatement get(int index) {
        return new QCStatement(org.bouncycastle.asn1.x509.qualified.QCStatement.getInstance(statements.getObjectAt(index)));
    }
}
