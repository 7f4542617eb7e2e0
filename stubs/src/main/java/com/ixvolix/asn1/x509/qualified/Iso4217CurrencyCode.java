/*
 * Stand-in replacement of the maker's Iso4217CurrencyCode. It hands the work on to Bouncy
 * Castle's x509.qualified.Iso4217CurrencyCode.
 */
package com.ixvolix.asn1.x509.qualified;

public class Iso4217CurrencyCode {

    private final org.bouncycastle.asn1.x509.qualified.Iso4217CurrencyCode code;

    Iso4217CurrencyCode(org.bouncycastle.asn1.x509.qualified.Iso4217CurrencyCode code) {
        this.code = code;
    }

    public boolean isAlphabetic() {
        return code.isAlphabetic();
    }

    public String getAlphabetic() {
        return code.getAlphabetic();
    }

    public int getNumeric() {
        return code.getNumeric();
    }
}
