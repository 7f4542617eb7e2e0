/*
 * Stand-in replacement of the maker's class TimeStampResp (an RFC 3161 response), handed on to
 * Bouncy Castle's tsp.TimeStampResponse.
 */
package com.ixvolix.security.crypto.tsp;

import java.io.IOException;

import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampResponse;

public class TimeStampResp {

    private final TimeStampResponse response;

    public TimeStampResp(byte[] encoded) throws TSPException, IOException {
        if (encoded == null) {
            throw new IOException("no time-stamp response");
        }
        response = new TimeStampResponse(encoded);
    }

    /**
     * @return -1 when the token was granted; otherwise the number of the first PKIFailureInfo bit set
     *         (RFC 3161: 0 badAlg, 2 badRequest, 5 badDataFormat, 14 timeNotAvailable, 15
     *         unacceptedPolicy, 16 unacceptedExtension, 17 addInfoNotAvailable, 25 systemFailure),
     *         or the PKIStatus value when the TSA gave no failure information
     */
    public int getFailureCode() {
        int status = response.getStatus();
        if (status == PKIStatus.GRANTED || status == PKIStatus.GRANTED_WITH_MODS) {
            return -1;
        }
        if (response.getFailInfo() != null) {
            byte[] bits = response.getFailInfo().getBytes();
            for (int bit = 0; bit < bits.length * 8; bit++) {
                if ((bits[bit / 8] & (0x80 >> (bit % 8))) != 0) {
                    return bit;
                }
            }
        }
        return status;
    }

    public TimeStampToken getToken() throws IOException, TSPException, CMSException {
        org.bouncycastle.tsp.TimeStampToken token = response.getTimeStampToken();
        return (token == null) ? null : new TimeStampToken(token.getEncoded());
    }
}
