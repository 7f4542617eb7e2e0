/*
 * Stand-in replacement of the maker's JCA name/OID mapper. A small table holds the names the
 * project uses (Ukrainian DSTU 4145 / GOST 34.310 / 34.311, RSA, DSA, EC, SHA-x and their signature
 * OIDs); the rest is handed on to Bouncy Castle's DefaultAlgorithmNameFinder and
 * Default(Signature|Digest)AlgorithmIdentifierFinder.
 */
package com.ixvolix.asn1.util;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

public class JCA {

    /** OID to name; the first name is the one getName gives, the others are aliases. */
    private static final String[][] TABLE = {
        {"1.2.804.2.1.1.1.1.3.1.1", "DSTU4145PB", "DSTU4145", "DSTU4145LE", "GOST3411withDSTU4145LE"},
        {"1.2.804.2.1.1.1.1.3.1.2", "DSTU4145ONB"},
        {"1.2.804.2.1.1.1.1.3.2", "GOST34310"},
        {"1.2.804.2.1.1.1.1.2.1", "GOST34311"},
        {"1.2.643.2.2.19", "ECGost34310", "ECGOST3410"},
        {"1.2.643.2.2.3", "GOST3411withECGost34310", "GOST3411withECGOST3410"},
        {"1.2.840.113549.1.1.1", "RSA"},
        {"1.2.840.10040.4.1", "DSA"},
        {"1.2.840.10045.2.1", "EC", "ECDSA"},
        {"1.3.14.3.2.26", "SHA1", "SHA"},
        {"2.16.840.1.101.3.4.2.4", "SHA224"},
        {"2.16.840.1.101.3.4.2.1", "SHA256"},
        {"2.16.840.1.101.3.4.2.2", "SHA384"},
        {"2.16.840.1.101.3.4.2.3", "SHA512"},
        {"1.2.840.113549.1.1.5", "SHA1withRSA"},
        {"1.2.840.113549.1.1.14", "SHA224withRSA"},
        {"1.2.840.113549.1.1.11", "SHA256withRSA"},
        {"1.2.840.113549.1.1.12", "SHA384withRSA"},
        {"1.2.840.113549.1.1.13", "SHA512withRSA"},
        {"1.2.840.10040.4.3", "SHA1withDSA"},
        {"1.3.14.3.2.27", "SHA1withDSA"},
        {"2.16.840.1.101.3.4.3.1", "SHA224withDSA"},
        {"2.16.840.1.101.3.4.3.2", "SHA256withDSA"},
        {"2.16.840.1.101.3.4.3.3", "SHA384withDSA"},
        {"2.16.840.1.101.3.4.3.4", "SHA512withDSA"},
        {"1.2.840.10045.4.1", "SHA1withECDSA"},
        {"1.2.840.10045.4.3.1", "SHA224withECDSA"},
        {"1.2.840.10045.4.3.2", "SHA256withECDSA"},
        {"1.2.840.10045.4.3.3", "SHA384withECDSA"},
        {"1.2.840.10045.4.3.4", "SHA512withECDSA"},
    };

    private static final Map<String, String> NAME_BY_OID = new LinkedHashMap<>();
    private static final Map<String, String[]> ROW_BY_NAME = new LinkedHashMap<>();

    static {
        for (String[] row : TABLE) {
            NAME_BY_OID.putIfAbsent(row[0], row[1]);
            for (int i = 1; i < row.length; i++) {
                ROW_BY_NAME.putIfAbsent(key(row[i]), row);
            }
        }
    }

    /** The algorithm name for a dotted OID or a name, or null when it is unknown. */
    public static String getName(String nameOrOid) {
        if (isOid(nameOrOid)) {
            String name = NAME_BY_OID.get(nameOrOid);
            if (name == null) {
                name = new DefaultAlgorithmNameFinder().getAlgorithmName(new ASN1ObjectIdentifier(nameOrOid));
            }
            return name.equals(nameOrOid) ? null : name;
        }
        String[] row = ROW_BY_NAME.get(key(nameOrOid));
        if (row != null) {
            return row[1];
        }
        String oid = getOID(nameOrOid);
        return oid == null ? null : getName(oid);
    }

    /** The dotted OID for a name (or an OID), or null when it is unknown. */
    public static String getOID(String name) {
        if (isOid(name)) {
            return name;
        }
        String[] row = ROW_BY_NAME.get(key(name));
        if (row != null) {
            return row[0];
        }
        try {
            return new DefaultSignatureAlgorithmIdentifierFinder().find(name).getAlgorithm().getId();
        } catch (IllegalArgumentException e) {
            org.bouncycastle.asn1.x509.AlgorithmIdentifier digest = new DefaultDigestAlgorithmIdentifierFinder().find(name);
            return digest == null ? null : digest.getAlgorithm().getId();
        }
    }

    private static boolean isOid(String s) {
        return s != null && s.matches("[0-2](\\.\\d+)+");
    }

    private static String key(String name) {
        return name.replace("-", "").toUpperCase(Locale.ROOT);
    }
}
