/*
 * Stand-in replacement of the maker's "AMB" security provider. It hands every service on to
 * Bouncy Castle (all but CertificateFactory, so the JDK's X.509 factory stays in use), and adds the
 * maker's names: MessageDigest GOST34311 (GOST34311Digest), SecureRandom DSTU4145 (BC's DRBG),
 * Signature DSTU4145 / ECGost34310 / GOST34310 (BC's DSTU 4145, ECGOST3410 and GOST3410
 * signatures), key factories and a PKCS12 key store that give out the stand-in key classes
 * (DSTU4145*, ECGostR3410*, GOST34310* keys) the callers cast to.
 */
package com.ixvolix.security.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.ua.DSTU4145Params;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jcajce.provider.asymmetric.dstu.BCDSTU4145PrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.dstu.BCDSTU4145PublicKey;
import org.bouncycastle.jcajce.provider.asymmetric.ecgost.BCECGOST3410PrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ecgost.BCECGOST3410PublicKey;
import org.bouncycastle.jcajce.provider.digest.BCMessageDigest;
import org.bouncycastle.jce.interfaces.GOST3410PrivateKey;
import org.bouncycastle.jce.interfaces.GOST3410PublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import com.ixvolix.security.crypto.blockciphers.GOST28147Cipher;
import com.ixvolix.security.crypto.digests.GOST34311Digest;
import com.ixvolix.security.crypto.dstu4145.DSTU4145PrivateKey;
import com.ixvolix.security.crypto.dstu4145.DSTU4145PublicKey;
import com.ixvolix.security.crypto.ecgost34310.ECGostR3410PrivateKey;
import com.ixvolix.security.crypto.ecgost34310.ECGostR3410PublicKey;
import com.ixvolix.security.crypto.gost34310.GOST34310PrivateKey;
import com.ixvolix.security.crypto.gost34310.GOST34310PublicKey;

/**
 * Builds a JCA provider that copies every Bouncy Castle service entry except the
 * CertificateFactory and Provider.* entries, so X.509 certificates still come from the JDK, then
 * registers its own names on top; a later put replaces any copied entry with the same key. The key
 * factories and the PKCS12 key store pass each key Bouncy Castle produces through toStandIn or
 * toGOST34310. These wrap DSTU 4145, ECGOST and GOST 34.10-94 keys in the package's own key
 * classes and return any other key unchanged.
 */
public class AMBProvider extends Provider {

    private static final long serialVersionUID = 1L;

    /** GOST 34.310-95, which Bouncy Castle does not know. */
    private static final String GOST34310_OID = "1.2.804.2.1.1.1.1.3.2";

    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    static {
        // BC's PKCS12 store rebuilds keys through this table, which has no GOST 34.310 entry.
        BC.addKeyInfoConverter(new ASN1ObjectIdentifier(GOST34310_OID), new GOST34310KeyFactory());
    }

    public AMBProvider() {
        super("AMB", "1.0", "AMB security provider (Bouncy Castle services)");
        for (Map.Entry<Object, Object> e : BC.entrySet()) {
            String key = e.getKey().toString();
            if (!key.startsWith("CertificateFactory.") && !key.startsWith("Alg.Alias.CertificateFactory.")
                    && !key.startsWith("Provider.")) {
                put(key, e.getValue());
            }
        }
        String self = AMBProvider.class.getName();

        put("MessageDigest.GOST34311", self + "$GOST34311");
        put("Alg.Alias.MessageDigest.1.2.804.2.1.1.1.1.2.1", "GOST34311");

        put("SecureRandom.DSTU4145", "org.bouncycastle.jcajce.provider.drbg.DRBG$Default");

        // "DSTU4145" signs with the byte order of OID 1.2.804.2.1.1.1.1.3.1.1 (BC's "LE"), the OID
        // the callers write for these signatures (DSTU4145PB).
        put("Signature.DSTU4145", "org.bouncycastle.jcajce.provider.asymmetric.dstu.SignatureSpiLe");
        put("Alg.Alias.Signature.DSTU4145PB", "DSTU4145");
        put("Alg.Alias.Signature.ECGost34310", "ECGOST3410");
        put("Signature.GOST34310", "org.bouncycastle.jcajce.provider.asymmetric.gost.SignatureSpi");
        put("Alg.Alias.Signature." + GOST34310_OID, "GOST34310");

        // The JDK builds a certificate's public key with KeyFactory.getInstance(AlgorithmId.getName()),
        // which is the OID or the name of a provider's OID alias (for DSTU 4145: BC's signature names).
        put("KeyFactory.DSTU4145", self + "$DSTU4145KeyFactory");
        put("Alg.Alias.KeyFactory.DSTU4145PB", "DSTU4145");
        put("Alg.Alias.KeyFactory.GOST3411WITHDSTU4145LE", "DSTU4145");
        put("Alg.Alias.KeyFactory.GOST3411WITHDSTU4145", "DSTU4145");
        put("KeyFactory.ECGOST3410", self + "$ECGostKeyFactory");
        put("Alg.Alias.KeyFactory.ECGost34310", "ECGOST3410");
        put("KeyFactory.GOST34310", self + "$GOST34310KeyFactory");
        put("Alg.Alias.KeyFactory." + GOST34310_OID, "GOST34310");

        put("KeyStore.PKCS12", self + "$PKCS12KeyStore");
    }

    /** The stand-in class for a Bouncy Castle DSTU 4145 or ECGOST key; other keys as they are. */
    static Key toStandIn(Key key, byte[] dke) throws IOException {
        if (key instanceof BCDSTU4145PrivateKey && !(key instanceof DSTU4145PrivateKey)) {
            return new DSTU4145PrivateKey((BCDSTU4145PrivateKey) key, dke);
        } else if (key instanceof BCDSTU4145PublicKey && !(key instanceof DSTU4145PublicKey)) {
            return new DSTU4145PublicKey((BCDSTU4145PublicKey) key);
        } else if (key instanceof BCECGOST3410PrivateKey && !(key instanceof ECGostR3410PrivateKey)) {
            return new ECGostR3410PrivateKey((BCECGOST3410PrivateKey) key);
        } else if (key instanceof BCECGOST3410PublicKey && !(key instanceof ECGostR3410PublicKey)) {
            return new ECGostR3410PublicKey((BCECGOST3410PublicKey) key);
        }
        return key;
    }

    /** A GOST 34.10-94 key read under the GOST 34.310 OID as its stand-in class. */
    static Key toGOST34310(Key key) throws IOException {
        if (key instanceof GOST3410PrivateKey && !(key instanceof GOST34310PrivateKey)) {
            return new GOST34310PrivateKey((GOST3410PrivateKey) key);
        } else if (key instanceof GOST3410PublicKey && !(key instanceof GOST34310PublicKey)) {
            return new GOST34310PublicKey((GOST3410PublicKey) key);
        }
        return key;
    }

    private static InvalidKeySpecException specException(IOException e) {
        return new InvalidKeySpecException(e.getMessage(), e);
    }

    /** MessageDigest "GOST34311": GOST 34.311 with the default S-box ("SBOX-1"). */
    public static final class GOST34311 extends BCMessageDigest {
        public GOST34311() {
            super(new GOST34311Digest(GOST28147Cipher.getSBox("SBOX-1")));
        }
    }

    /** BC's DSTU 4145 key factory giving DSTU4145PublicKey / DSTU4145PrivateKey (with the key's DKE). */
    public static final class DSTU4145KeyFactory extends org.bouncycastle.jcajce.provider.asymmetric.dstu.KeyFactorySpi {
        @Override
        public PublicKey generatePublic(SubjectPublicKeyInfo info) throws IOException {
            return (PublicKey) toStandIn(super.generatePublic(info), null);
        }

        @Override
        public PrivateKey generatePrivate(PrivateKeyInfo info) throws IOException {
            // The DKE is taken only when the algorithm parameters are an ASN.1 sequence that
            // DSTU4145Params accepts; any RuntimeException while parsing leaves it null, so the
            // key is still built, just without a DKE.
            byte[] dke = null;
            ASN1Encodable params = info.getPrivateKeyAlgorithm().getParameters();
            if (params instanceof ASN1Sequence) {
                try {
                    dke = DSTU4145Params.getInstance(params).getDKE();
                } catch (RuntimeException notDstuParams) {
                    dke = null;
                }
            }
            return (PrivateKey) toStandIn(super.generatePrivate(info), dke);
        }

        @Override
        protected PublicKey engineGeneratePublic(KeySpec spec) throws InvalidKeySpecException {
            try {
                return (PublicKey) toStandIn(super.engineGeneratePublic(spec), null);
            } catch (IOException e) {
                throw specException(e);
            }
        }

        @Override
        protected PrivateKey engineGeneratePrivate(KeySpec spec) throws InvalidKeySpecException {
            try {
                return (PrivateKey) toStandIn(super.engineGeneratePrivate(spec), null);
            } catch (IOException e) {
                throw specException(e);
            }
        }
    }

    /** BC's ECGOST3410 key factory giving ECGostR3410PublicKey / ECGostR3410PrivateKey. */
    public static final class ECGostKeyFactory extends org.bouncycastle.jcajce.provider.asymmetric.ecgost.KeyFactorySpi {
        @Override
        public PublicKey generatePublic(SubjectPublicKeyInfo info) throws IOException {
            return (PublicKey) toStandIn(super.generatePublic(info), null);
        }

        @Override
        public PrivateKey generatePrivate(PrivateKeyInfo info) throws IOException {
            return (PrivateKey) toStandIn(super.generatePrivate(info), null);
        }

        @Override
        protected PublicKey engineGeneratePublic(KeySpec spec) throws InvalidKeySpecException {
            try {
                return (PublicKey) toStandIn(super.engineGeneratePublic(spec), null);
            } catch (IOException e) {
                throw specException(e);
            }
        }

        @Override
        protected PrivateKey engineGeneratePrivate(KeySpec spec) throws InvalidKeySpecException {
            try {
                return (PrivateKey) toStandIn(super.engineGeneratePrivate(spec), null);
            } catch (IOException e) {
                throw specException(e);
            }
        }
    }

    /**
     * GOST 34.310-95 keys (OID 1.2.804.2.1.1.1.1.3.2): read by BC's GOST R 34.10-94 key factory under
     * BC's OID, given out as GOST34310PublicKey / GOST34310PrivateKey.
     */
    public static final class GOST34310KeyFactory extends org.bouncycastle.jcajce.provider.asymmetric.gost.KeyFactorySpi {
        private static final ASN1ObjectIdentifier BC_OID = CryptoProObjectIdentifiers.gostR3410_94;

        @Override
        public PublicKey generatePublic(SubjectPublicKeyInfo info) throws IOException {
            // Under the GOST 34.310 OID, the algorithm identifier is rebuilt with BC's GOST R
            // 34.10-94 OID and the same parameters and key bits, since BC's factory only accepts
            // its own OID; any other OID passes through unchanged.
            if (info.getAlgorithm().getAlgorithm().getId().equals(GOST34310_OID)) {
                info = new SubjectPublicKeyInfo(new AlgorithmIdentifier(BC_OID, info.getAlgorithm().getParameters()),
                        info.parsePublicKey());
            }
            return (PublicKey) toGOST34310(super.generatePublic(info));
        }

        @Override
        public PrivateKey generatePrivate(PrivateKeyInfo info) throws IOException {
            if (info.getPrivateKeyAlgorithm().getAlgorithm().getId().equals(GOST34310_OID)) {
                info = new PrivateKeyInfo(new AlgorithmIdentifier(BC_OID, info.getPrivateKeyAlgorithm().getParameters()),
                        info.parsePrivateKey());
            }
            return (PrivateKey) toGOST34310(super.generatePrivate(info));
        }

        @Override
        protected PublicKey engineGeneratePublic(KeySpec spec) throws InvalidKeySpecException {
            try {
                return (PublicKey) toGOST34310(super.engineGeneratePublic(spec));
            } catch (IOException e) {
                throw specException(e);
            }
        }

        @Override
        protected PrivateKey engineGeneratePrivate(KeySpec spec) throws InvalidKeySpecException {
            try {
                return (PrivateKey) toGOST34310(super.engineGeneratePrivate(spec));
            } catch (IOException e) {
                throw specException(e);
            }
        }
    }

    /**
     * KeyStore "PKCS12": Bouncy Castle's PKCS#12 store, giving out the stand-in key classes and the
     * JDK's X.509 certificates (the callers cast to sun.security.x509.X509CertImpl).
     */
    public static final class PKCS12KeyStore extends java.security.KeyStoreSpi {
        private final KeyStore store;

        public PKCS12KeyStore() throws KeyStoreException {
            store = KeyStore.getInstance("PKCS12", BC);
        }

        private static Certificate toJdk(Certificate cert) {
            // A null certificate and one already of a JDK sun.security class pass through; others
            // are re-encoded and parsed by the default X.509 CertificateFactory, and if that parse
            // fails the Bouncy Castle certificate is returned as is.
            if (cert == null || cert.getClass().getName().startsWith("sun.security.")) {
                return cert;
            }
            try {
                return CertificateFactory.getInstance("X.509").generateCertificate(
                        new java.io.ByteArrayInputStream(cert.getEncoded()));
            } catch (CertificateException e) {
                return cert;
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
            try {
                // Any KeyStoreException or IOException, including one from wrapping the key,
                // surfaces as an UnrecoverableKeyException carrying only the cause's toString,
                // since this method may not throw those types.
                return toStandIn(store.getKey(alias, password), null);
            } catch (KeyStoreException | IOException e) {
                throw new UnrecoverableKeyException(e.toString());
            }
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            try {
                Certificate[] chain = store.getCertificateChain(alias);
                if (chain == null) {
                    return null;
                }
                Certificate[] out = new X509Certificate[chain.length];
                for (int i = 0; i < chain.length; i++) {
                    out[i] = toJdk(chain[i]);
                }
                return out;
            } catch (KeyStoreException e) {
                return null;
            }
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            try {
                return toJdk(store.getCertificate(alias));
            } catch (KeyStoreException e) {
                return null;
            }
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            try {
                return store.getCreationDate(alias);
            } catch (KeyStoreException e) {
                return null;
            }
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            store.setKeyEntry(alias, key, password, chain);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            store.setKeyEntry(alias, key, chain);
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            store.setCertificateEntry(alias, cert);
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            store.deleteEntry(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            try {
                return store.aliases();
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            try {
                return store.containsAlias(alias);
            } catch (KeyStoreException e) {
                return false;
            }
        }

        @Override
        public int engineSize() {
            try {
                return store.size();
            } catch (KeyStoreException e) {
                return 0;
            }
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            try {
                return store.isKeyEntry(alias);
            } catch (KeyStoreException e) {
                return false;
            }
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            try {
                return store.isCertificateEntry(alias);
            } catch (KeyStoreException e) {
                return false;
            }
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            try {
                return store.getCertificateAlias(cert);
            } catch (KeyStoreException e) {
                return null;
            }
        }

        @Override
        public void engineStore(OutputStream stream, char[] password)
                throws IOException, NoSuchAlgorithmException, CertificateException {
            try {
                store.store(stream, password);
            } catch (KeyStoreException e) {
                throw new IOException(e.getMessage(), e);
            }
        }

        @Override
        public void engineLoad(InputStream stream, char[] password)
                throws IOException, NoSuchAlgorithmException, CertificateException {
            store.load(stream, password);
        }
    }
}
