/*
 * Stand-in replacement of the maker's MonetaryValue (QcLimitValue). It hands the work on to
 * Bouncy Castle's x509.qualified.MonetaryValue.
 */
package com.ixvolix.asn1.x509.qualified;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Primitive;

import com.ixvolix.asn1.ASN1Type;

/**
 * Forwards currency, amount, exponent and encoding to a wrapped Bouncy Castle MonetaryValue.
 */
public class MonetaryValue extends ASN1Type {

    private final org.bouncycastle.asn1.x509.qualified.MonetaryValue value;

    MonetaryValue(org.bouncycastle.asn1.x509.qualified.MonetaryValue value) {
        this.value = value;
    }

    public Iso4217CurrencyCode getCurrency() {
        return new Iso4217CurrencyCode(value.getCurrency());
    }

    public BigInteger getAmount() {
        return value.getAmount();
    }

    public BigInteger getExponent() {
        return value.getExponent();
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        return value.toASN1Primitive();
    }
}
