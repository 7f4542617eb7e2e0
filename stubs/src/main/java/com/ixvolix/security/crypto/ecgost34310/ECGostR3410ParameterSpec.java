/*
 * Stand-in for the parameter object the maker's ECGost keys return from getParams(): the curve (a
 * java.security.spec.ECParameterSpec, as the JDK's ECKey expects) plus the GOST R 34.10-2001
 * parameter set OIDs, read with Bouncy Castle's GOST3410PublicKeyAlgParameters.
 */
package com.ixvolix.security.crypto.ecgost34310;

import java.security.spec.ECParameterSpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.cryptopro.GOST3410PublicKeyAlgParameters;

public class ECGostR3410ParameterSpec extends ECParameterSpec {

    private final String publicKeyParamSet;
    private final String digestParamSet;

    /** @param algParameters the AlgorithmIdentifier parameters of the key's encoding, or null */
    ECGostR3410ParameterSpec(ECParameterSpec spec, ASN1Encodable algParameters) {
        super(spec.getCurve(), spec.getGenerator(), spec.getOrder(), spec.getCofactor());
        String keySet = null;
        String digestSet = CryptoProObjectIdentifiers.gostR3411_94_CryptoProParamSet.getId();
        if (algParameters instanceof ASN1Sequence) {
            GOST3410PublicKeyAlgParameters gost = GOST3410PublicKeyAlgParameters.getInstance(algParameters);
            keySet = gost.getPublicKeyParamSet().getId();
            if (gost.getDigestParamSet() != null) {
                digestSet = gost.getDigestParamSet().getId();
            }
        } else if (algParameters instanceof ASN1ObjectIdentifier) {
            keySet = ((ASN1ObjectIdentifier) algParameters).getId();
        }
        this.publicKeyParamSet = keySet;
        this.digestParamSet = digestSet;
    }

    public String getPublicKeyParamSet() {
        return publicKeyParamSet;
    }

    public String getDigestParamSet() {
        return digestParamSet;
    }
}
