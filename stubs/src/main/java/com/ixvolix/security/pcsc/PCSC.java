/*
 * Stand-in replacement of the maker's class PCSC (a smart-card token reached through PC/SC and a
 * PKCS #11 library). Device stand-in: the token is held in memory. No token is present until
 * insertToken() is called (a test or a try does that); it then holds what writeToCard() puts on it.
 * Keys on the token are signed with by the "AMB" provider.
 */
package com.ixvolix.security.pcsc;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import com.ixvolix.security.provider.AMBProvider;

public class PCSC {

    /** One key container on the token: "<alias>-<sign|keyx>[-<provider number>]-{cert,pub,pri,fname}". */
    private static final class Entry {
        String base;
        X509Certificate certificate;
        PublicKey publicKey;
        PrivateKey privateKey;
        String friendlyName;
        int keyType;
    }

    private static char[] tokenPin;
    private static final Map<String, Entry> TOKEN = new LinkedHashMap<>();

    private final boolean noPin;
    private boolean loaded;

    private PCSC(boolean noPin) {
        this.noPin = noPin;
    }

    /** Puts an empty token with this PIN into the reader (stand-in control). */
    public static synchronized void insertToken(char[] pin) {
        tokenPin = pin.clone();
        TOKEN.clear();
    }

    /** @throws IOException when no token is in the reader */
    public static synchronized PCSC getInstance(String libraryPath, String terminal, boolean isClient, boolean noPin)
            throws IOException {
        if (tokenPin == null) {
            throw new IOException("No token in reader " + terminal);
        }
        return new PCSC(noPin);
    }

    /** Opens the session; the PIN must be the token's unless the session was opened without PIN. */
    public void load(char[] pin) throws IOException {
        synchronized (PCSC.class) {
            if (tokenPin == null) {
                throw new IOException("The token has been removed");
            }
            if (!noPin && !Arrays.equals(tokenPin, pin)) {
                throw new IOException("Wrong PIN");
            }
        }
        loaded = true;
    }

    public void closeSession() {
        loaded = false;
    }

    private void checkSession() throws IOException {
        if (!loaded) {
            throw new IOException("No open session on the token");
        }
    }

    /** The aliases; getCertificates, getPrivateKeys and getPublicKeys are aligned with it by index. */
    public Vector<String> getAliases() throws IOException {
        checkSession();
        synchronized (PCSC.class) {
            return new Vector<>(TOKEN.keySet());
        }
    }

    public Vector<X509Certificate> getCertificates() throws IOException {
        checkSession();
        Vector<X509Certificate> out = new Vector<>();
        synchronized (PCSC.class) {
            TOKEN.values().forEach(e -> out.add(e.certificate));
        }
        return out;
    }

    public Vector<PrivateKey> getPrivateKeys() throws IOException {
        checkSession();
        Vector<PrivateKey> out = new Vector<>();
        synchronized (PCSC.class) {
            TOKEN.values().forEach(e -> out.add(e.privateKey));
        }
        return out;
    }

    public Vector<PublicKey> getPublicKeys() throws IOException {
        checkSession();
        Vector<PublicKey> out = new Vector<>();
        synchronized (PCSC.class) {
            TOKEN.values().forEach(e -> out.add((e.publicKey == null && e.certificate != null)
                    ? e.certificate.getPublicKey() : e.publicKey));
        }
        return out;
    }

    /** @return the alias's certificate (the token keeps no CA certificates), or null */
    public X509Certificate[] getCertChain(String alias) throws IOException {
        checkSession();
        Entry e = entry(alias);
        return (e == null || e.certificate == null) ? null : new X509Certificate[] {e.certificate};
    }

    public String getFriendlyName(String alias) throws IOException {
        checkSession();
        Entry e = entry(alias);
        return (e == null) ? null : e.friendlyName;
    }

    /** @return the provider that signs with the token's keys: "AMB" */
    public String getProviderName(X509Certificate cert) {
        return "AMB";
    }

    public String getAlias(X509Certificate cert) throws IOException {
        checkSession();
        synchronized (PCSC.class) {
            for (Map.Entry<String, Entry> e : TOKEN.entrySet()) {
                if (cert.equals(e.getValue().certificate)) {
                    return e.getKey();
                }
            }
        }
        return null;
    }

    public String getCertContainer(String alias) throws IOException {
        checkSession();
        Entry e = entry(alias);
        return (e == null) ? null : e.base + "-cert";
    }

    public String getPublicKeyContainer(String alias) throws IOException {
        checkSession();
        Entry e = entry(alias);
        return (e == null) ? null : e.base + "-pub";
    }

    /** @return the alias's key type (804 to 808, 0 for a certificate alone), -1 when the alias is free */
    public int getAliasesType(String alias) throws IOException {
        checkSession();
        Entry e = entry(alias);
        return (e == null) ? -1 : e.keyType;
    }

    /** Removes the certificate from the token. */
    public boolean delete(X509Certificate cert) throws IOException {
        String alias = getAlias(cert);
        if (alias == null) {
            return false;
        }
        synchronized (PCSC.class) {
            Entry e = TOKEN.get(alias);
            e.certificate = null;
            if (e.publicKey == null && e.privateKey == null) {
                TOKEN.remove(alias);
            }
        }
        return true;
    }

    /** Removes one object, named "<container base>-{cert,pub,pri,fname}". */
    public boolean delete(String container) throws IOException {
        checkSession();
        int dash = container.lastIndexOf('-');
        String base = container.substring(0, dash);
        String kind = container.substring(dash + 1);
        synchronized (PCSC.class) {
            for (Entry e : TOKEN.values()) {
                if (e.base.equals(base)) {
                    switch (kind) {
                        case "cert": e.certificate = null; break;
                        case "pub": e.publicKey = null; break;
                        case "pri": e.privateKey = null; break;
                        case "fname": e.friendlyName = null; break;
                        default: return false;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /** Writes the certificate under alias; @return its container name, ending in "-cert" */
    public String writeToCard(X509Certificate cert, String alias) throws IOException {
        checkSession();
        synchronized (PCSC.class) {
            Entry e = TOKEN.get(alias);
            if (e == null) {
                e = new Entry();
                e.base = alias + ("RSA".equals(cert.getPublicKey().getAlgorithm()) ? "-keyx" : "-sign");
                TOKEN.put(alias, e);
            }
            e.certificate = cert;
            return e.base + "-cert";
        }
    }

    /** Writes the friendly name into the container "<container base>-fname". */
    public void writeToCard(String friendlyName, String container) throws IOException {
        checkSession();
        String base = container.substring(0, container.lastIndexOf('-'));
        synchronized (PCSC.class) {
            for (Entry e : TOKEN.values()) {
                if (e.base.equals(base)) {
                    e.friendlyName = friendlyName;
                    return;
                }
            }
        }
        throw new IOException("No container " + container + " on the token");
    }

    /** Writes a key pair and its certificate under alias. @param keyType 804 GOST34310, 805..808 DSTU 4145 */
    public void writeToCard(PublicKey publicKey, PrivateKey privateKey, X509Certificate cert, String alias, int keyType)
            throws IOException {
        checkSession();
        Entry e = new Entry();
        e.base = alias + ("RSA".equals(publicKey.getAlgorithm()) ? "-keyx" : "-sign") + "-" + keyType;
        e.publicKey = publicKey;
        e.privateKey = privateKey;
        e.certificate = cert;
        e.keyType = keyType;
        synchronized (PCSC.class) {
            TOKEN.put(alias, e);
        }
    }

    private static Entry entry(String alias) {
        synchronized (PCSC.class) {
            return TOKEN.get(alias);
        }
    }

    // The stand-in layout of a token key object: CKA_APPLICATION is the 4-char tag followed by the
    // key's encoding (PKCS #8 or X.509), one byte per char; CKA_VALUE is that encoding.

    static char[] application(String tag, byte[] encoded) {
        char[] out = new char[4 + encoded.length];
        tag.getChars(0, 4, out, 0);
        for (int i = 0; i < encoded.length; i++) {
            out[4 + i] = (char) (encoded[i] & 0xff);
        }
        return out;
    }

    static byte[] encoding(char[] application, String tag) throws IOException {
        if (application == null || application.length < 4 || !tag.equals(new String(application, 0, 4))) {
            throw new IOException("Not a " + tag + " key object");
        }
        byte[] out = new byte[application.length - 4];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) application[4 + i];
        }
        return out;
    }

    static Provider provider() {
        Provider amb = Security.getProvider("AMB");
        return (amb != null) ? amb : new AMBProvider();
    }
}
