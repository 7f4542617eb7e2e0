/*
 * Stand-in replacement of the maker's SigPolicyQualifierInfo. It hands the work on to Bouncy
 * Castle's esf.SigPolicyQualifierInfo, esf.SPuri and esf.SPUserNotice.
 */
package com.ixvolix.asn1.cms;

import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.esf.SPUserNotice;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class SigPolicyQualifierInfo {

    private final org.bouncycastle.asn1.esf.SigPolicyQualifierInfo info;

    SigPolicyQualifierInfo(org.bouncycastle.asn1.esf.SigPolicyQualifierInfo info) {
        this.info = info;
    }

    /** The SPuri qualifier, or null when this is another kind. */
    public String getSPuri() {
        return info.getSigPolicyQualifierId().equals(PKCSObjectIdentifiers.id_spq_ets_uri)
                ? ASN1IA5String.getInstance(info.getSigQualifier()).getString() : null;
    }

    /** The SPUserNotice qualifier, or null when this is another kind. */
    public UserNotice getSPUserNotice() {
        return info.getSigPolicyQualifierId().equals(PKCSObjectIdentifiers.id_spq_ets_unotice)
                ? new UserNotice(SPUserNotice.getInstance(info.getSigQualifier())) : null;
    }

    /** An SPUserNotice: explicit text and notice reference, each possibly null. */
    public static class UserNotice {

        private final SPUserNotice notice;

        UserNotice(SPUserNotice notice) {
            this.notice = notice;
        }

        public DisplayText getExplicitText() {
            return notice.getExplicitText() == null ? null : new DisplayText(notice.getExplicitText());
        }

        public NoticeReference getNoticeRef() {
            return notice.getNoticeRef() == null ? null : new NoticeReference(notice.getNoticeRef());
        }
    }
}
