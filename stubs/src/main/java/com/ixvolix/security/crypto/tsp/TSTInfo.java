/*
 * Stand-in replacement of the maker's class TSTInfo (the content of an RFC 3161 time-stamp token),
 * handed on to Bouncy Castle's TimeStampTokenInfo.
 */
package com.ixvolix.security.crypto.tsp;

import java.util.Date;

import org.bouncycastle.tsp.TimeStampTokenInfo;

public class TSTInfo {

    private final TimeStampTokenInfo info;

    TSTInfo(TimeStampTokenInfo info) {
        this.info = info;
    }

    public Date getGenTime() {
        return info.getGenTime();
    }
}
