/*
 * Stand-in replacement of the maker's NoticeReference. It hands the work on to Bouncy Castle's
 * x509.NoticeReference.
 */
package com.ixvolix.asn1.cms;

public class NoticeReference {

    private final org.bouncycastle.asn1.x509.NoticeReference reference;

    NoticeReference(org.bouncycastle.asn1.x509.NoticeReference reference) {
        this.reference = reference;
    }

    public DisplayText getOrganization() {
        return reference.getOrganization() == null ? null : new DisplayText(reference.getOrganization());
    }
}
