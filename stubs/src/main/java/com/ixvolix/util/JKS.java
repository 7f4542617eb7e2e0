/*
 * Stand-in replacement of the maker's JKS key store. Its KeyStoreSpi-shaped public methods hand
 * the work on to the JDK's KeyStore.getInstance("JKS").
 */
package com.ixvolix.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;

/**
 * Wraps the JDK's JKS KeyStore; engineLoad turns an empty password into null, so the JDK loads the
 * store without checking its integrity, and engineContainsAlias answers false for a null alias
 * without calling the store.
 */
public class JKS {

    private final KeyStore store;

    public JKS() {
        try {
            store = KeyStore.getInstance("JKS");
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    public void engineLoad(InputStream in, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        // an empty password (the callers' "no password") skips the integrity check, as null does
        store.load(in, password != null && password.length == 0 ? null : password);
    }

    public Enumeration<String> engineAliases() throws KeyStoreException {
        return store.aliases();
    }

    public boolean engineContainsAlias(String alias) throws KeyStoreException {
        return alias != null && store.containsAlias(alias);
    }

    public void engineDeleteEntry(String alias) throws KeyStoreException {
        store.deleteEntry(alias);
    }

    public Certificate engineGetCertificate(String alias) throws KeyStoreException {
        return store.getCertificate(alias);
    }

    public String engineGetCertificateAlias(Certificate cert) throws KeyStoreException {
        return store.getCertificateAlias(cert);
    }

    public Key engineGetKey(String alias, char[] password)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        return store.getKey(alias, password);
    }

    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        store.setCertificateEntry(alias, cert);
    }

    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        store.setKeyEntry(alias, key, password, chain);
    }

    public void engineStore(OutputStream out, char[] password)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        store.store(out, password);
    }
}
