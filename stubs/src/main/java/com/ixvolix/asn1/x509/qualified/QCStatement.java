/*
 * Stand-in replacement of the maker's QCStatement. It hands the work on to Bouncy Castle's
 * x509.qualified.QCStatement and gives the statement info as the matching stand-in type.
 */
package com.ixvolix.asn1.x509.qualified;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.RFC3739QCObjectIdentifiers;
import org.bouncycastle.util.BigIntegers;

import com.ixvolix.asn1.ASN1Integer;
import com.ixvolix.asn1.ASN1ObjectIdentifier;
import com.ixvolix.asn1.ASN1OpenType;
import com.ixvolix.asn1.ASN1Type;

public class QCStatement extends ASN1Type {

    private final org.bouncycastle.asn1.x509.qualified.QCStatement statement;

    public QCStatement(org.bouncycastle.asn1.x509.qualified.QCStatement statement) {
        this.statement = statement;
    }

    public ASN1ObjectIdentifier getStatementId() {
        return new ASN1ObjectIdentifier(statement.getStatementId().getId());
    }

    /**
     * MonetaryValue for QcLimitValue, ASN1Integer for QcRetentionPeriod, SemanticsInformation for
     * the RFC 3739 syntaxes, an ASN1OpenType for other info, null when there is none.
     */
    public ASN1Type getStatementInfo() {
        ASN1Encodable info = statement.getStatementInfo();
        org.bouncycastle.asn1.ASN1ObjectIdentifier id = statement.getStatementId();
        if (info == null) {
            return null;
        } else if (id.equals(ETSIQCObjectIdentifiers.id_etsi_qcs_LimiteValue)) {
            return new MonetaryValue(org.bouncycastle.asn1.x509.qualified.MonetaryValue.getInstance(info));
        } else if (id.equals(ETSIQCObjectIdentifiers.id_etsi_qcs_RetentionPeriod)) {
            return new ASN1Integer(BigIntegers.asUnsignedByteArray(
                    org.bouncycastle.asn1.ASN1Integer.getInstance(info).getValue()));
        } else if (id.equals(RFC3739QCObjectIdentifiers.id_qcs_pkixQCSyntax_v1)
                || id.equals(RFC3739QCObjectIdentifiers.id_qcs_pkixQCSyntax_v2)) {
            return new SemanticsInformation(org.bouncycastle.asn1.x509.qualified.SemanticsInformation.getInstance(info));
        }
        return new ASN1OpenType(info);
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        return statement.toASN1Primitive();
    }
}
