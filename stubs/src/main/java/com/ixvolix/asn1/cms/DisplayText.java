/*
 * Stand-in replacement of the maker's DisplayText. It hands the work on to Bouncy Castle's
 * x509.DisplayText.
 */
package com.ixvolix.asn1.cms;

public class DisplayText {

    private final org.bouncycastle.asn1.x509.DisplayText text;

    DisplayText(org.bouncycastle.asn1.x509.DisplayText text) {
        this.text = text;
    }

    public String getString() {
        return text.getString();
    }
}
