/*
 * Stand-in replacement of the maker's ExtendedKeyUsage name map: key purpose OIDs (the JDK's
 * ObjectIdentifier, OIDs from Bouncy Castle's KeyPurposeId) to the names used in "eku.<name>".
 */
package com.ixvolix.asn1.x509.extensions;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.x509.KeyPurposeId;

import sun.security.util.ObjectIdentifier;

public class ExtendedKeyUsage {

    public static final Map<ObjectIdentifier, String> map = new HashMap<>();

    static {
        put(KeyPurposeId.id_kp_serverAuth.getId(), "serverAuth");
        put(KeyPurposeId.id_kp_clientAuth.getId(), "clientAuth");
        put(KeyPurposeId.id_kp_codeSigning.getId(), "codeSigning");
        put(KeyPurposeId.id_kp_emailProtection.getId(), "emailProtection");
        put(KeyPurposeId.id_kp_ipsecEndSystem.getId(), "ipsecEndSystem");
        put(KeyPurposeId.id_kp_ipsecTunnel.getId(), "ipsecTunnel");
        put(KeyPurposeId.id_kp_ipsecUser.getId(), "ipsecUser");
        put(KeyPurposeId.id_kp_timeStamping.getId(), "timeStamping");
        put(KeyPurposeId.id_kp_OCSPSigning.getId(), "OCSPSigning");
        put(KeyPurposeId.anyExtendedKeyUsage.getId(), "anyExtendedKeyUsage");
        put(KeyPurposeId.id_kp_smartcardlogon.getId(), "smartcardLogon");
        put("1.3.6.1.4.1.311.2.1.21", "individualCodeSigning");
        put("1.3.6.1.4.1.311.2.1.22", "commercialCodeSigning");
        put("1.3.6.1.4.1.311.10.3.4", "encryptedFileSystem");
    }

    private static void put(String oid, String name) {
        try {
            map.put(ObjectIdentifier.of(oid), name);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
