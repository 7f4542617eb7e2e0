/*
 * Signs PDF documents with a detached PKCS#7 signature and verifies the signatures already in
 * them, taking keys from one of three sources: a PFX stream, a per-user PKCS12 store at a fixed
 * path, or a JCSRJNI native library that produces the raw signature itself. A constructor picks
 * the source, an initSign overload fixes the signature algorithm and, through getHashAlg, sets up
 * either a GOST34311 digest or a provider MessageDigest, and sign then hashes the byte ranges of
 * the prepared document and embeds the padded encoding. For checking, initVerify must run first,
 * because it loads the reader, fields and signature names that verify, extractRev,
 * getDocumentRevisions and signatureIsInvisible read. Both sign and initVerify also store a
 * SHA-256 hash of the page contents and of non-field annotations, taken with signature fields
 * removed, and isChangedRevision compares each signed revision against it.
 */
package com.ixvolix.api.pdf.text.api;

import com.ixvolix.api.pdf.text.Rectangle;
import com.ixvolix.api.pdf.text.pdf.AcroFields;
import com.ixvolix.api.pdf.text.pdf.PdfArray;
import com.ixvolix.api.pdf.text.pdf.PdfDate;
import com.ixvolix.api.pdf.text.pdf.PdfDictionary;
import com.ixvolix.api.pdf.text.pdf.PdfName;
import com.ixvolix.api.pdf.text.pdf.PdfObject;
import com.ixvolix.api.pdf.text.pdf.PdfPKCS7;
import com.ixvolix.api.pdf.text.pdf.PdfReader;
import com.ixvolix.api.pdf.text.pdf.PdfSignature;
import com.ixvolix.api.pdf.text.pdf.PdfSignatureAppearance;
import com.ixvolix.api.pdf.text.pdf.PdfStamper;
import com.ixvolix.api.pdf.text.pdf.PdfString;
import com.ixvolix.api.pdf.text.pdf.RandomAccessFileOrArray;
import com.ixvolix.asn1.ASN1Integer;
import com.ixvolix.asn1.ASN1Sequence;
import com.ixvolix.asn1.cms.RevocationInfoArchival;
import com.ixvolix.asn1.util.JCA;
import com.ixvolix.asn1.x509.X509Utils;
import com.ixvolix.pki.jcsr.csp.Cert;
import com.ixvolix.pki.jcsr.csp.JCSRJNI;
import com.ixvolix.pki.jcsr.error.JcsrErrorMessage;
import com.ixvolix.security.crypto.blockciphers.GOST28147Cipher;
import com.ixvolix.security.crypto.digests.GOST34311Digest;
import com.ixvolix.security.crypto.dstu4145.DSTU4145PrivateKey;
import com.ixvolix.security.crypto.dstu4145.DSTU4145PublicKey;
import com.ixvolix.security.crypto.ecgost34310.ECGostR3410PrivateKey;
import com.ixvolix.security.crypto.ecgost34310.ECGostR3410PublicKey;
import com.ixvolix.security.crypto.ecgost34310.GostR3411ParamSetParameters;
import com.ixvolix.security.crypto.gost34310.GOST34310PrivateKey;
import com.ixvolix.security.crypto.gost34310.GOST34310PublicKey;
import com.ixvolix.security.crypto.params.ParametersWithSBox;
import com.ixvolix.security.provider.AMBProvider;
import com.ixvolix.util.ByteUtils;
import com.ixvolix.util.Hex;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Fields marked transient (the input stream, the Signature, both MessageDigest instances and the
 * native library handle) are not serialized, so in a deserialized instance they hold null until
 * something assigns them again.
 */
public class ApiSignaturePdf
    implements Serializable
{
    private static final long serialVersionUID = 4962893888276925366L;
    
    /** Контекст является хэш-значением исходного документа. */
    private byte[] originalHash = null;
    
    /**
     *  Хэш-значение, выработанное по стандарту SHA-256 от контекста PDF-документа.
     */
    private transient MessageDigest digest256;

    /** Домашний каталог пользователя. */
    private static final String userHome = System.getProperty("user.home");
    
    /** Сообщение об ошибке dll. */
    private static final JcsrErrorMessage jcsrError = new JcsrErrorMessage();
    
    /** Пользователь использует Windows как операционную среду. */
    private static boolean isWindows = System.getProperty("os.name").startsWith("Windows");
    
    /**
     * Used as the prefix of every exception message thrown by the store constructor.
     */
    public static final String USER_LEVEL_PKCS12 = "User-Level PKCS12";
    
    /**
     *  Информация о местонахождении хранилища PKCS12.
     */
    // Keystore Type: PKCS12.
    // Location: ~/.AMB/store/usercerts.p12
    public static String STORE_USER_LEVEL_PKCS12;
    static {
        // The path is built once at class load from user.home and the OS name. For example, with
        // user.home "/home/u" on a non-Windows system the result is
        // "/home/u/.AMB/store/usercerts.p12"; on Windows the leading dot is replaced by an
        // "Application Data" directory.
        STORE_USER_LEVEL_PKCS12 = userHome + File.separator;
        if(!isWindows) {
            STORE_USER_LEVEL_PKCS12 += ".";
        } else {
            STORE_USER_LEVEL_PKCS12 += "Application Data" + File.separator;
        }
        STORE_USER_LEVEL_PKCS12 += "AMB" + File.separator + "store" + File.separator + "usercerts.p12";
    }
    
    /**
     * Holds the PFX stream passed to the stream constructor; it is read once by KeyStore.load and
     * not used afterwards.
     */
    private transient InputStream istream = null;
    /**
     * Signer certificate. It is set by the PFX constructor, by either initSign overload, or by a
     * successful lookup in getCertificate(byte[]), and it is the certificate getCertificates
     * matches against when returning a chain.
     */
    private X509Certificate cert = null;
    /**
     * Chain handed to setCrypto and PdfPKCS7 in sign, where element 0 must be the signer
     * certificate. The dll branch of initSign sets it to null, so sign rebuilds it through
     * getCertificates.
     */
    private Certificate[] certChain = null;
    /**
     * Stays null in dll mode, because the native library signs with its own key and only the
     * certificate is known here.
     */
    PrivateKey privKey = null;
    private String alias = null;
    private transient Signature signature = null;
    /**
     * After getHashAlg, exactly one of gost34311 and digest is non-null: gost34311 for the
     * GOST34310, ECGost and DSTU4145 families, and digest for the SHA families. sign refuses to
     * run while both are null.
     */
    private GOST34311Digest gost34311 = null;
    private transient MessageDigest digest = null;
    private String signatureAlgorithm = null;
    /**
     * Password of the PFX stream or the PKCS12 store; in dll mode it is passed on to sign2 on
     * every signing call.
     */
    private String password = null;
    
    // pkcs12 variables.
    private List<Integer> listHashCodes = new ArrayList<Integer>();
    // aliases[] and certificates[] have related length.
    private List<String> listAliases = new ArrayList<String>();
    /**
     * The list fields are filled together by the store constructor, so a single index refers to
     * the same alias, certificate, key flag, key and chain in each of them. Lookups find that
     * index with listCerts.indexOf, which compares by X509Certificate.equals.
     */
    private List<X509Certificate> listCerts = new ArrayList<X509Certificate>();
    /**
     * True where the private key for that alias could be read with the store password, false where
     * reading it failed or returned null.
     */
    private List<Boolean> listPrivKey = new ArrayList<Boolean>();
    private List<PrivateKey> listPrivKeyValue = new ArrayList<PrivateKey>();
    /**
     * An entry may be null when the store has no chain for that alias.
     */
    private List<Certificate[]> listCertChain = new ArrayList<Certificate[]>();
    // End pkcs12 variables.
    
    // Защита от несанкционированных переменных сообщений.
    private boolean initializedPKCS12 = false;
    /**
     * Together with initializedPKCS12 this records which initSign path last completed. Both are
     * cleared at the start of every initSign, so an exception leaves neither set; dll mode also
     * leaves both false. isCertInStore, isPrivateKeyInStore and getSignatureAlgorithm branch on
     * them.
     */
    private boolean initializedPfx = false;

    /** Вектор названий всех полей электронной подписи. */
    private Vector<String> names = new Vector<String>();
    
    /**
     *  Подписываемый исходный документ.
     */
    private PdfReader readerSign = null;
    
    /**
     *  Проверяемый исходный документ.
     */
    private PdfReader readerVerify = null;
    
    /**
     *  Поля проверяемого документа.
     *  Если равен null, то проверять документ не позволительно.
     */
    private AcroFields acroFieldsVerify = null;
    
    /** Ссылка на подгруженную dll-библиотеку. */
    private transient JCSRJNI dll = null;
    
    /**
     *  Конструктор без параметров.
     */
    public ApiSignaturePdf() throws SignatureException {
        // The provider is inserted only when absent, so creating many instances never registers it
        // twice. Position 1 makes it the first choice for the provider-less Signature.getInstance
        // calls in initSign.
        if(Security.getProvider("AMB") == null) {
            try {
                Security.insertProviderAt(new AMBProvider(), 1);
            } catch(Exception ex) {
                // Any failure here becomes an unchecked exception that carries only the original
                // message.
                throw new RuntimeException(ex.getMessage());
            }
        }
        
        try {
            // The SHA-256 digest used for the document content hash; every other constructor
            // reaches this through this().
            this.digest256 = MessageDigest.getInstance("SHA256", "AMB");
        } catch(Exception ex) {
            throw new SignatureException(ex.getMessage());
        }
    }
    
    /** 
     * Если в процессе подписи используется dll-библиотека,
     * следует использовать этот конструктор.
     * 
     * @param dll   ссылка на dll-библиотеку.
     * @param pass  пароль пользователя.
     * 
     * @throws SignatureException
     */
    public ApiSignaturePdf(JCSRJNI dll, String pass)
        throws SignatureException
    {
        // Registers the provider and creates digest256 before the dll-specific setup.
        this();
        
        // The password is stored before the null check on dll, so a rejected library still leaves
        // it assigned in the half-built object that is thrown away.
        this.password = pass;
    
        if(dll == null) {
            throw new SignatureException(ApiSignaturePdf.jcsrError.getErrorString("error.jniNull"));
        }
        
        // A non-null dll switches initSign(X509Certificate, String), getCertificates and sign into
        // their native-library branches.
        this.dll = dll;
    }
    
    /**
     * If you have your pfx-certificate in the InputStream type,
     * you should use this constructor.
     * Устанавливает pfx-сертификат пользователя.
     *
     * @param is     входной поток pfx-файла.
     * @param pass   пароль.
     *
     * @throws SignatureException
     */
    public ApiSignaturePdf(InputStream is, String pass) throws SignatureException {
        // Registers the provider and creates digest256 first.
        this();
        
        if(is == null) {
            throw new SignatureException("InputStream of PFX file must be not null.");
        }
        // With a null password the constructor returns without loading anything, leaving cert,
        // privKey and certChain null.
        if(pass == null) {
            return;
        }
        this.istream = is;
        this.password = pass;
        
        try {
            // Only the first alias in the PFX is used. An empty store makes nextElement throw
            // NoSuchElementException, which is reported as a SignatureException. The key is read
            // with the same password as the store.
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(this.istream, this.password.toCharArray());
            this.alias = store.aliases().nextElement();
            this.cert = (X509Certificate)store.getCertificate(this.alias);
            this.privKey = (PrivateKey)store.getKey(this.alias, this.password.toCharArray());
            this.certChain = store.getCertificateChain(this.alias);
        } catch (Exception ex) {
            throw new SignatureException(ex.toString());
        }
    }
    
    /**
     * Открывает для пользователя хранилище PKCS12, помещяя его значения в аттрибуты класса.
     * 
     * @param pass   Пароль для открытия хранилища PKCS12.
     * @throws SignatureException
     */
    public ApiSignaturePdf(String pass) throws SignatureException {
        // Registers the provider and creates digest256 first.
        this();
        
        if(pass == null) {
            throw new SignatureException("Password must be not null.");
        }
        this.password = pass;
        
        try {
            File pkcs12 = new File(STORE_USER_LEVEL_PKCS12);
            
            // The exception thrown here is caught by the outer handler and wrapped again, so the
            // caller sees the USER_LEVEL_PKCS12 prefix followed by this exception's toString.
            if(!pkcs12.exists()) {
                throw new SignatureException("User-Level PKCS12 is not exist.");
            }
            
            KeyStore store = KeyStore.getInstance("PKCS12");
            // The stream is closed in finally, so a wrong password that makes load throw still
            // releases the file.
            FileInputStream pkcs12Stream = new FileInputStream(pkcs12);
            try {
                store.load(pkcs12Stream, pass.toCharArray());
            } finally {
                pkcs12Stream.close();
            }
            
            String aliasIter;
            X509Certificate certIter;
            PrivateKey keyIter;
            
            // Walks every alias. Aliases with no certificate are skipped entirely. A key that
            // cannot be read, for example one protected by a different password, becomes null, so
            // the entry is recorded with a false flag instead of aborting the whole load.
            for(Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements();) {
                aliasIter = aliases.nextElement();
                certIter = (X509Certificate)store.getCertificate(aliasIter);
                try {
                    keyIter = (PrivateKey)store.getKey(aliasIter, pass.toCharArray());
                } catch(Exception privKeyEx) {
                    keyIter = null;
                }
                if(certIter != null) {
                    listAliases.add(aliasIter);
                    listHashCodes.add(certIter.hashCode());
                    listCerts.add(certIter);
                    if(keyIter == null) {
                        listPrivKey.add(false);
                    } else {
                        listPrivKey.add(true);
                    }
                    listPrivKeyValue.add(keyIter);
                    listCertChain.add(store.getCertificateChain(aliasIter));
                }
            }
        } catch(Exception ex) {
            throw new SignatureException(USER_LEVEL_PKCS12 + ": " + ex.toString());
        }
    }
    
    /**
     * Этот метод вызывается при использовании сертификата
     * pfx (класс ApiSignaturePdf(InputStream secCert, String pass)).
     * Инициализация в режиме подписи документа.
     *
     * @param signatureAlgorithm
     * @throws SignatureException
     */
    public void initSign(String signatureAlgorithm) throws SignatureException {
        // Any algorithm name containing "NONE", such as NONEwithRSA, is rejected before any field
        // changes, because sign always hashes the document itself and needs a named hash.
        if(signatureAlgorithm.indexOf("NONE") != -1) {
            throw new SignatureException("NONE-hash algorithm is not allowed.");
        }
        
        this.signatureAlgorithm = signatureAlgorithm;
        
        // Защита от несанкционированных присвоений.
        this.initializedPfx = false;
        this.initializedPKCS12 = false;
        
        try {
            // No provider is named, so the highest-preference provider that supports the algorithm
            // is used. A null privKey, as after a null password in the stream constructor, makes
            // initSign fail and is reported as a SignatureException. In the shown code this
            // Signature object is only read by getSignatureAlgorithm.
            this.signature = Signature.getInstance(signatureAlgorithm);
            this.signature.initSign(this.privKey);
        } catch(Exception ex) {
            throw new SignatureException(ex.getMessage());
        }
        
        // Called for its side effect of setting gost34311 or digest; the returned name is not
        // needed here.
        this.getHashAlg(signatureAlgorithm);
        
        // Защита от несанкционированных присвоений.
        this.initializedPfx = true;
    }
    
    /**
     * Подготовка сертификата для работы.
     * Инициализация в режиме подписи документа.
     * 
     * @param certificate   X509 сертификат.
     * @param signatureAlgorithm  Signature algorithm.
     * @throws SignatureException
     */
    public void initSign(X509Certificate certificate, String signatureAlgorithm)
        throws SignatureException
    {
        // Drops any reader left by an earlier initVerify, so getPdfReader and getJavaScript fall
        // back to the signing reader; acroFieldsVerify is not cleared.
        this.readerVerify = null;
        if(signatureAlgorithm.indexOf("NONE") != -1) {
            throw new SignatureException("NONE-hash algorithm is not allowed.");
        }

        this.signatureAlgorithm = signatureAlgorithm;

        // Защита от несанкционированных присвоений.
        this.initializedPfx = false;
        this.initializedPKCS12 = false;

        // In dll mode only the certificate is recorded. No Signature object is created and neither
        // flag is set, so getSignatureAlgorithm returns the stored string, and the chain is reset
        // so that sign rebuilds it from the native stores.
        if(dll != null) {
            // Инициализация в системе с использованием dll-библиотеки.
            if(certificate == null) {
                throw new SignatureException("NULL-X509Certificate is not allowed.");
            }
            
            this.cert = certificate;
            this.certChain = null;
            this.getHashAlg(signatureAlgorithm);
            return;
        }

        // Without dll, a null certificate means the key loaded by the PFX constructor is used.
        if(certificate == null) {
            // Инициализация в режиме pfx.
            this.initSign(signatureAlgorithm);
            return;
        }
        this.cert = certificate;

        // The certificate must equal one loaded by the store constructor. In an instance built
        // from a PFX stream the lists are empty, so any non-null certificate fails here.
        int idx = this.listCerts.indexOf(certificate);

        if(idx == -1) {
            throw new SignatureException("The specified certificate is not in the store.");
        } else if(this.listPrivKey.get(idx) == false) {
            throw new SignatureException("The specified certificate has no private key in the store.");
        }
        this.privKey = this.listPrivKeyValue.get(idx);
        this.certChain = this.listCertChain.get(idx);

        try {
            this.signature = Signature.getInstance(signatureAlgorithm);
            this.signature.initSign(this.privKey);
        } catch(Exception ex) {
            throw new SignatureException(ex.getMessage());
        }

        this.getHashAlg(signatureAlgorithm);

        // Защита от несанкционированных присвоений, исключение для dll-режима.
        this.initializedPKCS12 = true;
    }

    /**
     *
     * @param sigAlg   Алгоритм ЭЦП.
     * @return   Либо "SHA1", "SHA224", "SHA256", "SHA384", "SHA512", либо "GOST34311".
     * @throws SignatureException
     */
    private String getHashAlg(String sigAlg)
        throws SignatureException
    {
        // Chooses the document digest from the signature algorithm name. For example,
        // "SHA256withRSA" is not in the GOST family, contains "SHA256", and so gives a SHA256
        // MessageDigest from the AMB provider, with gost34311 set to null. For "DSTU4145" the SBox
        // is read from the certificate's public key parameters. Any failure, including an
        // unsupported name, comes back as a SignatureException with the original message.
        String digName = null;
        try {
            if((sigAlg.indexOf("GOST34310") != -1) || (sigAlg.indexOf("ECGost") != -1) || (sigAlg.indexOf("DSTU4145") != -1)) {
                byte[] sBox = null;
                
                // The certificate is preferred over the private key as the source of parameters.
                // The casts assume the key class matches the algorithm name; a mismatch throws
                // ClassCastException, which the outer handler wraps.
                if(this.cert != null) {
                    // Инициализиция с использованием сертификата.
                    PublicKey publicKey = this.cert.getPublicKey();

                    if(sigAlg.indexOf("DSTU4145") != -1) {
                        ParametersWithSBox p = (ParametersWithSBox)((DSTU4145PublicKey)publicKey).getParameterSpec();
                        sBox = p.getSBox();
                    } else if(sigAlg.indexOf("GOST34310") != -1) {
                        sBox = ((GOST34310PublicKey)publicKey).getParameters().getSBox();
                    } else if(sigAlg.indexOf("ECGost") != -1) {
                        String digParamSet = ((ECGostR3410PublicKey)publicKey).getParams().getDigestParamSet();
                        sBox = (new GostR3411ParamSetParameters(digParamSet)).getHUZ();
                    }
                } else if(this.privKey != null) {
                    // Инициализация с использованием pfx или pkcs12.
                    if(sigAlg.indexOf("DSTU4145") != -1) {
                        sBox = ((DSTU4145PrivateKey)this.privKey).getParameters().getSBox();
                    } else if(sigAlg.indexOf("GOST34310") != -1) {
                        sBox = ((GOST34310PrivateKey)this.privKey).getParameters().getSBox();
                    } else if(sigAlg.indexOf("ECGost") != -1) {
                        String digParamSet = ((ECGostR3410PrivateKey)this.privKey).getParams().getDigestParamSet();
                        sBox = (new GostR3411ParamSetParameters(digParamSet)).getHUZ();
                    }
                }
                // When neither a certificate nor a key supplied parameters, the named default SBox
                // is used.
                if(sBox == null) {
                    sBox = GOST28147Cipher.getSBox("SBOX-1");
                }
                this.gost34311 = new GOST34311Digest(sBox);
                // Clearing digest makes sign take the GOST34311 path for both the hashing loop and
                // the final digest.
                this.digest = null;

                digName = "GOST34311";
            } else {
                try {
                    // The name is first passed through JCA.getName; the original string is kept
                    // when that returns null or throws, so the SHA checks below test the
                    // translated name whenever one exists.
                    String sA = JCA.getName(sigAlg);
                    if(sA != null) {
                        sigAlg = sA;
                    }
                } catch(Exception ex) {
                    // Используется исходное обозначение алгоритма.
                }

                // The checks are substring tests in this order. For example, "SHA384withECDSA"
                // fails the SHA1, SHA224 and SHA256 tests and matches SHA384.
                if(sigAlg.indexOf("SHA1") != -1) {
                    digName = "SHA1";
                } else if(sigAlg.indexOf("SHA224") != -1) {
                    digName = "SHA224";
                } else if(sigAlg.indexOf("SHA256") != -1) {
                    digName = "SHA256";
                } else if(sigAlg.indexOf("SHA384") != -1) {
                    digName = "SHA384";
                } else if(sigAlg.indexOf("SHA512") != -1) {
                    digName = "SHA512";
                } else {
                    // Thrown inside the try block, caught at the end of the method and wrapped
                    // again with the same message.
                    throw new SignatureException("Unsupported hash algorithm in signature algorithm: " + sigAlg);
                }
                this.digest = MessageDigest.getInstance(digName, "AMB");
                this.gost34311 = null;
            }
        } catch(Exception ex) {
            throw new SignatureException(ex.getMessage());
        }
        
        return digName;
    }

    /**
     * Возвращает true, если X.509 сертификат находится в хранилище сертификатов.
     * Можно использовать для определения установки pfx-сертификата необходимого пользователю.
     * @param certificate  X.509 сертификат, который хранится в pfx-сертификате.
     * @return   true, если X.509 сертификат установлен в pfx-сертификат, иначе - false.
     */
    public boolean isCertInStore(X509Certificate certificate) {
        // In PFX mode the argument is ignored and the result only says whether a certificate was
        // loaded. In store mode it tests list membership with equals. Before any successful
        // initSign, and in dll mode, it returns false.
        if(this.initializedPfx) {
            return (this.cert != null);
        } else if(this.initializedPKCS12) {
            return this.listCerts.contains(certificate);
        }
        return false;
    }
    
    /**
     * Возвращает true, если для X.509 сертификата в хранилище есть закрытый ключ.
     * @return   true, если закрытый ключ есть в хранилище, иначе - false.
     */
    public boolean isPrivateKeyInStore(X509Certificate certificate) {
        // In PFX mode the argument is ignored; in store mode the answer is the key flag recorded
        // for the matching entry, and an unknown certificate gives false.
        if(this.initializedPfx) {
            return (this.privKey != null);
        } else if(this.initializedPKCS12) {
            int idx = this.listCerts.indexOf(certificate);
            
            if(idx == -1) {
                return false;
            }
            
            return this.listPrivKey.get(idx);
        }
        return false;
    }
    
    /**
     * Возвращает обозначение алгоритма полученного из закрытого ключа.
     *
     * @return
     * Строку, буквенный идентификатор алгоритма 
     * для этого ключа. Формат строки - определятся JCA.
     */
    public String getKeyAlgorithm() {
        // The key is consulted first. In dll mode there is no key, so the algorithm comes from the
        // certificate's public key, and with neither available the result is null.
        if(this.privKey != null) {
            return this.privKey.getAlgorithm();
        } else if(this.cert != null) {
            return this.cert.getPublicKey().getAlgorithm();
        }
        return null;
    }
    
    /**
     * Метод возвращает обозначение алгоритма 
     * (переданного аргументом метода начальной инициализации - init).
     *
     * @return обозначение алгоритма.
     */
    public String getSignatureAlgorithm() {
        // After a completed non-dll initSign the name comes from the Signature object, which may
        // differ in form from the string that was passed in. Otherwise it is the stored string,
        // which is null before any initSign.
        if(this.initializedPfx || this.initializedPKCS12) {
            return this.signature.getAlgorithm();
        }
        return this.signatureAlgorithm;
    }
    
    /**
     * Возвращает X509-сертификат подписчика, 
     * сертификат ключа подписи для proxy подписи или 
     * сертификат ключа подписи proxy.
     *
     * @return X509-сертификат подписчика.
     */
    public X509Certificate getCertificate() {
        // Without a current certificate, the first store entry whose alias contains a '-' that is
        // not its last character is returned. For example, "key-1" qualifies, while "key-" and
        // "key" do not.
        if(this.cert != null) {
            return this.cert;
        }
        
        for(int idx=0; idx<this.listAliases.size(); idx++) {
            String pkcs12Entry = this.listAliases.get(idx);
            int pos = pkcs12Entry.lastIndexOf("-");
            
            if((pos != -1) && ((pos + 1) != pkcs12Entry.length())) {
                return this.listCerts.get(idx);
            }
        }
        
        return null;
    }
    
    /**
     * Возвращается цепочка сертификатов подписчика, 
     * сертификат ключа подписи для proxy подписи или 
     * сертификат ключа подписи proxy.
     *
     * @param certificate   X509 сертификат.
     * @return X509-сертификат подписчика.
     */
    public Certificate[] getCertificates(X509Certificate certificate) {
        // A null argument simply returns the current chain, which may be null.
        if(certificate == null) {
            return this.certChain;
        }
        
        X509Certificate prevCert = certificate;
        
        // Режим использования dll-библиотеки.
        if(this.dll != null) {
            Vector<Certificate> vCertificate = new Vector<Certificate>();
            vCertificate.add(certificate);
            
            byte[] rawSubjectKeyId;
            String authorityCN = prevCert.getIssuerDN().getName();
            // The starting point is the certificate's authority key identifier and issuer name.
            // When no identifier is present, candidates are matched by name instead.
            rawSubjectKeyId = X509Utils.getAuthorityKeyIdentifier(prevCert);
            Cert authorityCert[] = this.dll.getListCertStructures("CA", 65536);
            
            if(authorityCert != null) {
                boolean next;
                authorityCN = prevCert.getIssuerDN().getName();
                // Each pass scans the CA list for the issuer of prevCert. A pass that finds one
                // moves up a level and sets next so the scan runs again; a pass that finds nothing
                // ends the loop by clearing authorityCert.
                for(next=true; (authorityCert != null) && next;) {
                    next = false;
                    for(int idx=0; idx<authorityCert.length; idx++) {
                        String thumbprint = Hex.encode(authorityCert[idx].getThumbprint());
                        if(rawSubjectKeyId != null) {
                            byte rawAuthorityCertSubjectKeyId[] = authorityCert[idx].getSubjectKeyIdentifier();
                            // Key identifiers are compared as hex strings, and a CA entry without
                            // a subject key identifier is skipped.
                            if((rawAuthorityCertSubjectKeyId == null)
                                || !Hex.encode(rawSubjectKeyId).equals(Hex.encode(rawAuthorityCertSubjectKeyId)))
                            {
                                continue;
                            }
                            // Успех.
                            try {
                                byte cerBytes[] = this.dll.getCertByThumbprint("CA", thumbprint);
                                
                                if(cerBytes != null) {
                                    X509Certificate certTmp = X509Utils.loadCertFromBytes(cerBytes);
                                    
                                    // A candidate is accepted only if its subject name string
                                    // equals the expected issuer name and it is not self-issued,
                                    // so root certificates are never added in this loop.
                                    if(certTmp.getSubjectDN().getName().equals(authorityCN)
                                        && !certTmp.getIssuerDN().equals(certTmp.getSubjectDN()))
                                    {
                                        vCertificate.add(certTmp);
                                        prevCert = certTmp;
                                        next = true;
                                        break;
                                    }
                                }
                            } catch(Exception ex) {
                                // Errors while fetching or parsing a CA certificate matched by key
                                // identifier abort the whole lookup, whereas in the name-matching
                                // branch below they are ignored and the search continues.
                                throw new RuntimeException(ex.getMessage());
                            }
                        } else {
                            // Name matching is a substring test: the issuer DN must contain the CA
                            // entry's common name.
                            if(authorityCN.indexOf(authorityCert[idx].getCommonName()) == -1) { 
                                continue;
                            }
                            // Успех.
                            try {
                                byte cerBytes[] = this.dll.getCertByThumbprint("CA", thumbprint);
                                
                                if(cerBytes != null) {
                                    X509Certificate cer = X509Utils.loadCertFromBytes(cerBytes);
                                    
                                    if(cer.getSubjectDN().getName().equals(authorityCN)
                                        && !cer.getIssuerDN().equals(cer.getSubjectDN()))
                                    {
                                        vCertificate.add(cer);
                                        prevCert = cer;
                                        next = true;
                                        break;
                                    }
                                }
                            } catch(Exception ex) {
                                // Продолжаем поиск.
                            }
                        }
                    }

                    // Moves the search one level up, to the issuer of the certificate just added.
                    if(next) {
                        rawSubjectKeyId = X509Utils.getAuthorityKeyIdentifier(prevCert);
                        authorityCN = prevCert.getIssuerDN().getName();
                    } else {
                        authorityCert = null;
                    }
                }
            }
            
            // Поиск корневого сертификата.
            authorityCert = this.dll.getListCertStructures("ROOT", 65536);
            // At most one self-issued root is appended, matched in the same way by key identifier
            // or by name; if none matches, the chain ends at the last intermediate.
            for(int idx = 0; (authorityCert != null) && (idx < authorityCert.length); idx++) {
                String thumbprint = Hex.encode(authorityCert[idx].getThumbprint());
                if(rawSubjectKeyId != null) {
                    byte rawAuthorityCertId[] = authorityCert[idx].getSubjectKeyIdentifier();
                    
                    if(rawAuthorityCertId == null) {
                        continue;
                    }
                    
                    if(Hex.encode(rawSubjectKeyId).equals(Hex.encode(rawAuthorityCertId))) {
                        // Успех.
                        try {
                            byte cerBytes[] = this.dll.getCertByThumbprint("ROOT", thumbprint);
                            
                            if(cerBytes != null) {
                                X509Certificate cert = X509Utils.loadCertFromBytes(cerBytes);
                                
                                if(cert.getSubjectDN().getName().equals(authorityCN)
                                    && cert.getIssuerDN().equals(cert.getSubjectDN()))
                                {
                                    vCertificate.add(cert);
                                    break;
                                }
                            }
                        } catch(Exception ex) {
                            throw new RuntimeException(ex.getMessage());
                        }
                    }
                } else {
                    if(authorityCN.indexOf(authorityCert[idx].getCommonName()) == -1) {
                        continue;
                    }
                    
                    // Успех.
                    try {
                        byte cerBytes[] = this.dll.getCertByThumbprint("ROOT", thumbprint);
                        
                        if(cerBytes != null) {
                            X509Certificate cert = X509Utils.loadCertFromBytes(cerBytes);
                            
                                if(cert.getSubjectDN().getName().equals(authorityCN)
                                    && cert.getIssuerDN().equals(cert.getSubjectDN()))
                                {
                                    vCertificate.add(cert);
                                    break;
                                }
                        }
                    } catch(Exception ex) {
                        throw new RuntimeException(ex.getMessage());
                    }
                }
            }
            
            // Помещение всех полученных X509-сертификатов.
            this.certChain = new Certificate[vCertificate.size()];

            for(int idx=0; idx<this.certChain.length; idx++) {
                this.certChain[idx] = vCertificate.get(idx);
            }
        }

        // Цепочка для pfx.
        if(certificate.equals(this.cert)) {
            return this.certChain;
        }
        
        // Цепочка для pkcs12.
        for(int idx = 0; idx < this.listAliases.size(); idx++) {
            String pkcs12Entry = this.listAliases.get(idx);
            int pos = pkcs12Entry.lastIndexOf("-");
            
            if((pos == -1) || ((pos + 1) == pkcs12Entry.length()) || !certificate.equals(this.listCerts.get(idx))) {
                continue;
            }
            
            return this.listCertChain.get(idx);
        }
        
        return null;
    }
    
    /**
     * Возвращает X.509 сертификат с необходимым SubjectKeyIdentifier.
     *
     * @param subjectKeyIdentifier  Идентификатор SubjectKeyIdentifier сертификата.
     * @return   X.509 сертификат с необходимым SubjectKeyIdentifier.
     */
    public X509Certificate getCertificate(byte[] subjectKeyIdentifier) {
        {
            // The current certificate is checked before the store lists.
            if(ByteUtils.equals(X509Utils.getSubjectKeyIdentifier(this.cert), subjectKeyIdentifier)) {
                return this.cert;
            }
        }
        
        // A match in the store also becomes the current certificate and alias, so later calls to
        // getAlias and sign use it. privKey and certChain are not changed here.
        for(int idx = 0; idx < this.listCerts.size(); idx++) {
            X509Certificate cer = this.listCerts.get(idx);
            
            if(ByteUtils.equals(X509Utils.getSubjectKeyIdentifier(cer), subjectKeyIdentifier)) {
                this.cert = cer;
                this.alias = this.listAliases.get(idx);
                return this.cert;
            }
        }
        
        return null;
    }
    
    /**
     * Возвращает алиас, под которым подписчик сохранил свой сертификат.
     *
     * @return текущий алиас сертификата.
     */
    public String getAlias() {
        // The alias is known directly in PFX mode or after getCertificate(byte[]). Otherwise it is
        // found by searching the store lists for the current certificate, and in dll mode, where
        // the lists are empty, the result is null.
        if(this.alias != null) {
            return this.alias;
        } else if(this.cert != null){
            int idx = -1;
            for(X509Certificate certIter: listCerts) {
                idx++;
                if(certIter.equals(this.cert)) {
                    return this.listAliases.get(idx);
                }
            }
        }
        return null;
    }
    
    /**
     * Подписание PDF-документа.
     *
     * @param istream       входной документ, подлежащий подписанию.
     * @param signingDate   дата подписания.
     * @param pos          необходимая координата размещения подписи.
     * @param page         нужная страница размещения подписи.
     * @param fieldName    имя поля, куда ставится подпись.
     * @param ostream       выходной документ.
     * @throws SignatureException
     */
    public void sign(InputStream istream, Date signingDate, Rectangle pos, int page, String fieldName, OutputStream ostream)
        throws SignatureException
    {
        // Signs without a timestamp server and without revocation information.
        this.sign(istream, signingDate, null, null, pos, page, fieldName, ostream);    
    }
    
    /**
     * Подписывает входной документ.
     *
     * @param istream      входной документ, подлежащий подписанию.
     * @param signingDate  дата подписания.
     * @param tsaUrl       адрес TSA-сервера.
     * @param revocationInfo  информация об отозванности сертификатов.
     * @param pos           необходимая координата размещения подписи.
     * @param page          нужная страница размещения подписи.
     * @param fieldName     имя поля, куда ставится подпись. Если существует,
     *                      то подпись ложится на это поле.
     * @param ostream       выходной документ.
     * @throws SignatureException
     */
    public void sign(InputStream istream, Date signingDate, String tsaUrl, RevocationInfoArchival revocationInfo, 
        Rectangle pos, int page, String fieldName, OutputStream ostream)
        throws SignatureException
    {
        if(istream == null) {
            throw new SignatureException("The input stream is null.");
        }
        // One of the two digests must have been set by a prior initSign.
        if((this.gost34311 == null) && (this.digest == null)) {
            throw new SignatureException("Digest algorithm is unknown.");
        }

        Date sigDate = signingDate;
        
        // Проставление времени подписания.
        Calendar signingCalendar;
        // A null signingDate means the current time; the calendar is used for both the visible
        // text and the signed attributes.
        signingCalendar = Calendar.getInstance();
        if(sigDate == null) {
            sigDate = new Date();
        }
        signingCalendar.setTime(sigDate);
        
        String hashAlg = "";
        
        try {
            // Отвязываемся от поступаемого контекста.
            this.readerSign = new PdfReader(istream);

            // Удаляемые все поля электронной подписи при создании проверочного контекста.
            RandomAccessFileOrArray raf;
            PdfReader cleanR;
            {
                // A second reader opened on a separate file from the signing reader, so removing
                // signature fields for the content hash does not touch the document being signed.
                raf = this.readerSign.getSafeFile();
                cleanR = new PdfReader(raf, null);
            }
            AcroFields af = cleanR.getAcroFields();

            // Every existing signature field is removed before hashing, so the hash covers content
            // only and matches what initVerify and isChangedRevision compute over the same cleaned
            // view.
            if(af != null) {
                Vector<String> names = af.getSignatureNames();

                if(names != null) {
                    for(int idx=0; idx<names.size(); idx++) {
                        af.removeField(names.get(idx));
                    }
                }
            }
                        
            // Роспись контекста исходного документа.
            this.digest256.reset();
            // Pages are numbered from 1. For each page the content stream is hashed first,
            // followed by its annotations in array order; isChangedRevision repeats exactly this
            // order so the hashes can be compared.
            for(int pageIdx=0; pageIdx<cleanR.getNumberOfPages(); pageIdx++) {
                this.digest256.update(cleanR.getPageContent(pageIdx + 1));
                PdfArray annots = cleanR.getPageN(pageIdx + 1).getAsArray(PdfName.ANNOTS);
                
                if(annots == null) {
                    // Аннотация уничтожена.
                    continue;
                }
                
                for(Iterator<PdfObject> it = annots.listIterator(); it.hasNext(); ) {
                    PdfObject annotObj = it.next();
                    if(annotObj == null) {
                        // Аннотация уничтожена.
                        continue;
                    }
                    PdfDictionary annotation = (PdfDictionary)PdfReader.getPdfObject(annotObj);
                    if(annotation == null) {
                        // Не записанная аннотация.
                        continue;
                    }
                    // Any annotation that carries an FT entry, that is a form-field widget, is
                    // left out of the hash.
                    if(annotation.get(PdfName.FT) != null) {
                        // Поле аннотации является полем эл. подписи.
                        continue;
                    }
                    for(Iterator<PdfName> itAnnotName = annotation.getKeys().iterator(), it1=itAnnotName; itAnnotName.hasNext(); ) {
                        // Each value of the annotation dictionary is hashed in its string form,
                        // encoded with the platform default charset, so the hash is only
                        // reproducible where that charset is the same.
                        byte[] nameBytes = annotation.get(it1.next()).toString().getBytes();
                        if((nameBytes != null) && (nameBytes.length != 0)) {
                            this.digest256.update(nameBytes);
                        }
                    }
                }
            }
            // Stored as the content hash for this document; getContextHash and isChangedRevision
            // read it.
            this.originalHash = this.digest256.digest();
            
            cleanR.close();
            raf.close();

            // Имена существующих полей подписи.
            this.names = this.readerSign.getAcroFields().getSignatureNames();
            
            if(this.names == null) {
                this.names = new Vector<String>();
            }
     
            PdfStamper stp = PdfStamper.createSignature(this.readerSign, ostream, '7', null, true);
            PdfSignatureAppearance sap = stp.getSignatureAppearance();

            // A missing chain, as in dll mode after initSign, is built through getCertificates for
            // the current certificate.
            if((this.certChain == null) || (this.certChain.length == 0)) {
                this.certChain = this.getCertificates(this.cert);
            }
            
            // In dll mode privKey is null here, because the signature bytes come from the library
            // further down.
            sap.setCrypto(this.privKey, this.certChain, null, PdfSignatureAppearance.WINCER_SIGNED);
            StringBuilder stBuf = new StringBuilder();
            stBuf.append("SignedBy: ");
            // The visible text takes the CN of certChain[0], giving for example "SignedBy:
            // <CN>\nDate: <date>". signingCalendar is always set at this point, so the date line
            // is always filled in.
            stBuf.append(PdfPKCS7.getSubjectFields((X509Certificate)this.certChain[0]).getField("CN")).append('\n');
            stBuf.append("Date: ");
            if(signingCalendar != null) {
                stBuf.append(signingCalendar.getTime().toString());
            }
            sap.setLayer2Text(stBuf.toString());
            
            // A detached PKCS#7 signature dictionary; reason, location and contact are copied from
            // the appearance, which sets none of them here.
            PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, new PdfName("adbe.pkcs7.detached"));
            dic.setReason(sap.getReason());
            dic.setLocation(sap.getLocation());
            dic.setContact(sap.getContact());
            dic.setDate(new PdfDate(sap.getSignDate()));
            sap.setCryptoDictionary(dic);
            
            // A page number below 1 selects the last page; for example, 0 on a five-page document
            // gives 5.
            if(page < 1) {
                page = this.readerSign.getNumberOfPages();
            }
            sap.setVisibleSignature(pos, page, fieldName);
            sap.setRenderingMode(PdfSignatureAppearance.RenderingMode.DESCRIPTION);
    
            int digestLength = 32;
            if(this.digest != null) {
                this.digest.getDigestLength();
            }
            
            // The signature container is given 15000 bytes, plus the revocation encoding and two
            // extra bytes for its ASN.1 wrapping. For example, 1200 bytes of revocation data give
            // 16202.
            long contentEstimated = 15000L;
            if(revocationInfo != null) {
                // ASN.1 парочка лишних байт.
                contentEstimated += 2L + revocationInfo.getEncoded().length;
            }
            int estBuf = (int)contentEstimated;
            
            HashMap<PdfName, Integer> exc = new HashMap<PdfName, Integer>();
            // Reserves space in the output for the hex form of the container: two characters per
            // byte plus the two string delimiters. For example, 15000 bytes reserve 30002
            // characters.
            exc.put(PdfName.CONTENTS, new Integer(estBuf * 2 + 2));
            // After preClose the document layout is fixed, and getRangeStream yields the bytes
            // outside the reserved gap, which are what gets hashed.
            sap.preClose(exc);

            byte buf[] = new byte[8192];
            int n;
            // Read in 8192-byte chunks into whichever digest getHashAlg set up. The hash name is
            // taken from the digest object itself, so it stays empty if the range stream yields
            // nothing.
            InputStream inp = sap.getRangeStream();
            while((n = inp.read(buf)) > 0) {
                if(this.gost34311 != null) {
                    hashAlg = this.gost34311.getAlgorithmName();
                    this.gost34311.update(buf, 0, n);
                } else if(this.digest != null) {
                    hashAlg = this.digest.getAlgorithm();
                    this.digest.update(buf, 0, n);
                }
            }
            
            byte hash[];
            if(this.gost34311 != null) {
                hash = this.gost34311.digest();
            } else {
                hash = this.digest.digest();
            }
            
            // Проставление провайдера.
            String provider = "AMB";

            boolean isXadesT;
            // Алгоритм CAdES или TimeStamp.
            isXadesT = false;
            
            // PdfPKCS7 is created with the hash name read above and the AMB provider; isXadesT
            // false selects the path without the XAdES-T variant.
            PdfPKCS7 sgn = new PdfPKCS7(this.privKey, this.certChain, hashAlg, provider, isXadesT);
            // These are the bytes that get signed: the signed attributes built from the document
            // hash, the signing time and any revocation data.
            byte encodedSigAttrs[] = sgn.getAuthenticatedAttributeBytes(hash, signingCalendar, revocationInfo);
            
            if(this.dll == null) {
                // Without the library, the attributes are passed to the PdfPKCS7 object, which was
                // given the private key.
                sgn.update(encodedSigAttrs, 0, encodedSigAttrs.length);
            } else {
                // Идентификатор алгоритма хэширования для dll-библиотеки.
                int hashAlgId = 32772;
                if(hashAlg.equals("SHA256")) {
                    hashAlgId = 32780;
                } else if(hashAlg.equals("SHA384")) {
                    hashAlgId = 32781;
                } else if(hashAlg.equals("SHA512")) {
                    hashAlgId = 32782;
                } else if(hashAlg.equals("GOST34311")) {
                    hashAlgId = 32850;
                }
                // The library signs the attributes with the key belonging to the DER-encoded
                // signer certificate. A non-zero error code of either kind, or a null result,
                // aborts with the library's error text.
                byte extSignature[] = this.dll.sign2(this.certChain[0].getEncoded(), encodedSigAttrs, hashAlgId, this.password);
                if((this.dll.lastError != 0) || (this.dll.lastWindowsError != 0) || (extSignature == null)) {
                    throw new SignatureException(ApiSignaturePdf.jcsrError.getErrorString(this.dll.lastError, this.dll.lastWindowsError));
                }
                // For algorithm names containing this identifier, zero bytes are counted in the
                // first two positions and that many bytes are dropped from the front. For example,
                // a result starting 00 00 7F loses its first two bytes.
                if(this.getSignatureAlgorithm().indexOf("1.2.804.2.1.1.1.1.3.2") != -1) {
                    // Отбрасываются нулевые байты среди первых двух байт подписи.
                    int zeros = 0;
                    for(int k=0; k<2; k++) {
                        if(extSignature[k] == 0) {
                            zeros++;
                        }
                    }
                    byte trimmed[] = new byte[extSignature.length - zeros];
                    System.arraycopy(extSignature, zeros, trimmed, 0, trimmed.length);
                    extSignature = trimmed;
                } else if(this.getSignatureAlgorithm().indexOf("withDSA") != -1) {
                    // Преобразование подписи DSA в ASN.1-последовательность.
                    ASN1Sequence seq = new ASN1Sequence();
                    byte first[] = new byte[extSignature.length / 2];
                    byte second[] = new byte[extSignature.length / 2];
                    System.arraycopy(extSignature, 0, first, 0, first.length);
                    System.arraycopy(extSignature, first.length, second, 0, second.length);
                    seq.add(new ASN1Integer(second));
                    seq.add(new ASN1Integer(first));
                    extSignature = seq.getEncoded();
                }
                // Hands the library's signature to PdfPKCS7 in place of one it would compute
                // itself.
                sgn.setExternalDigest(extSignature, null, this.getSignatureAlgorithm());
            }
            // Builds the final container, with a timestamp from tsaUrl when one is given.
            byte encodedSig[] = sgn.getEncodedPKCS7(hash, signingCalendar, tsaUrl, revocationInfo);

            // The container is zero-padded to the reserved size. A container longer than estBuf
            // makes arraycopy throw, which ends up as a SignatureException.
            byte[] paddedSig = new byte[estBuf];
            System.arraycopy(encodedSig, 0, paddedSig, 0, encodedSig.length);
            
            PdfString cont = new PdfString(paddedSig);
            // Hex writing makes the value fill exactly the gap reserved by preClose.
            cont.setHexWriting(true);
            PdfDictionary dic2 = new PdfDictionary();
            dic2.put(PdfName.CONTENTS, cont);
            sap.close(dic2);
            // End content signing.
            
            stp.getReader().close();
            
            // The new field becomes the last entry of the names vector.
            this.names.add(fieldName);
        } catch(Exception ex) {
            // Every failure in signing, native or not, is reported as a SignatureException
            // carrying only the message.
            throw new SignatureException(ex.getMessage());
        }
    }
    
    /**
     * Перед тем как начать проверку pdf-документа, вызывается этот метод
     * для того, чтобы получить список полей подписей
     * и вычислить хэш-значение контекста документа.
     *
     * @param istream       входной документ, подлежащий проверке.
     * @throws IOException 
     */
    public void initVerify(InputStream istream)
        throws IOException
    {
        // Clears the signing reader so that getPdfReader and getJavaScript now work on the
        // document being checked.
        this.readerSign = null;
        
        if(istream == null) {
            throw new IOException("InputStream of PDF-document is null");
        }
        
        // Обработка проверяемого файла.
        this.readerVerify = new PdfReader(istream);
        // These fields hold the latest state of the document; verify, extractRev,
        // getDocumentRevisions and signatureIsInvisible all depend on them.
        this.acroFieldsVerify = this.readerVerify.getAcroFields();
        this.names = this.acroFieldsVerify.getSignatureNames();

        // Удаляемые все поля электронной подписи при создании проверочного контекста.
        RandomAccessFileOrArray raf;
        PdfReader cleanR;
        {
            // A separate reader over its own file, so the fields removed for hashing remain
            // available to verification.
            raf = this.readerVerify.getSafeFile();
            cleanR = new PdfReader(raf, null);
        }
        AcroFields af = cleanR.getAcroFields();
        
        // Applies the same cleaning as sign, so the content hash of the latest document is taken
        // over the same view as the per-revision hashes.
        if(af != null) {
            Vector<String> names = af.getSignatureNames();
            
            if(names != null) {
                for(int idx=0; idx<names.size(); idx++) {
                    af.removeField(names.get(idx));
                }
            }
        }
        
        // Роспись контекста исходного документа.
        this.digest256.reset();
        // Same page and annotation order as in sign and isChangedRevision; here a null annotation
        // entry is passed straight to PdfReader.getPdfObject, with no separate null check.
        for(int pageIdx=0; pageIdx<cleanR.getNumberOfPages(); pageIdx++) {
            this.digest256.update(cleanR.getPageContent(pageIdx + 1));
            PdfArray annots = cleanR.getPageN(pageIdx + 1).getAsArray(PdfName.ANNOTS);
            
            if(annots == null) {
                // Аннотация уничтожена.
                continue;
            }
            
            for(Iterator<PdfObject> it = annots.listIterator(); it.hasNext(); ) {
                PdfDictionary annotation = (PdfDictionary)PdfReader.getPdfObject(it.next());
                if(annotation == null) {
                    // Не записанная аннотация.
                    continue;
                }
                if(annotation.get(PdfName.FT) != null) {
                    // Поле аннотации является полем эл. подписи.
                    continue;
                }
                for(Iterator<PdfName> itAnnotName = annotation.getKeys().iterator(), it1=itAnnotName; itAnnotName.hasNext(); ) {
                    byte[] nameBytes = annotation.get(it1.next()).toString().getBytes();
                    if((nameBytes != null) && (nameBytes.length != 0)) {
                        this.digest256.update(nameBytes);
                    }
                }
            }
        }
        // This content hash of the whole latest document becomes the reference for
        // isChangedRevision.
        this.originalHash = this.digest256.digest();
        
        cleanR.close();
        raf.close();
        raf = null;
    }
    
    /**
     * Извлечение ревизии документа, подписанной полем с заданным именем.
     *
     * @param name  уникальное текстовое имя поля электронной подписи, находящийся в подписанном документе.
     *
     * @return поток ревизии документа.
     * @throws IOException 
     */
    public InputStream extractRev(String name)
        throws IOException
    {
        // Requires initVerify to have run, since it reads acroFieldsVerify directly.
        return this.acroFieldsVerify.extractRevision(name);
    }
    
    /**
     * Проверяет все подписи документа.
     *
     * @return объекты PdfPKCS7, соответствующие всем ЭЦП.
     * @throws SignatureException
     */
    public PdfPKCS7[] verify()
        throws SignatureException
    {
        if(this.acroFieldsVerify == null) {
            throw new SignatureException("Signature verify is not initialized.");
        }
        
        // One slot per signature name. A null result for any field makes the whole call return
        // null, and an exception for any field aborts with a SignatureException.
        PdfPKCS7[] signedData = new PdfPKCS7[this.names.size()];
        
        for(int idx=0; idx<this.names.size(); idx++) {
            try {
                signedData[idx] = this.acroFieldsVerify.verifySignature((String)this.names.get(idx));
                
                if(signedData[idx] == null) {
                    return null;
                }
                
                // Сохраняем внутри.
                signedData[idx].setSignName((String)this.names.get(idx));
            } catch(Exception ex) {
                throw new SignatureException(ex.getMessage());
            }
        }
        
        return signedData;
    }
    
    /**
     *  Проверяет подпись с заданным именем.
     *
     * @param signName   имя подписи, для которой делается проверка.
     * @return объект PdfPKCS7, соответствующий ЭЦП.
     * @throws SignatureException
     */
    public PdfPKCS7 verify(String signName)
        throws SignatureException
    {
        if(this.acroFieldsVerify == null) {
            throw new SignatureException("Signature verify is not initialized.");
        }
        
        // Ищем в массиве документов по наименованию ЭЦП.
        // Если не нашли, выбрасываем исключение.
        // Если нашли, проверяем и возвращаем значения.
        // Если случилось неисправимое, возвращаем null.
        for(int idx=0; idx<this.names.size(); idx++) {
            // Names are matched exactly. An exception during verification gives null here rather
            // than an exception, and a name that is not found is the only case that throws.
            if(((String)this.names.get(idx)).equals(signName)) {
                PdfPKCS7 signedData;
                try {
                    signedData = this.acroFieldsVerify.verifySignature((String)this.names.get(idx));
                    
                    if(signedData == null) {
                        return signedData;
                    }
                    
                    // Сохраняем внутри.
                    signedData.setSignName((String)this.names.get(idx));
                } catch(Exception ex) {
                    return null;
                }
                return signedData;
            }
        }
        
        throw new SignatureException("Signature with given name not exists: " + signName);
    }
    
    /**
     * Проверяет, был ли изменен тект документа с момента подписания документа.
     *
     * @return true, если был изменен текст, иначе - false.
     * @throws IOException
     */
    public boolean isChangedRevision()
        throws IOException
    {
        boolean changed = false;
        
        // No names means there is nothing to compare, so false is returned; a missing reference
        // hash counts as changed.
        if(this.names == null) {
            return false;
        }
        
        if(this.originalHash == null) {
            return true;
        }
        
        // Does not stop at the first change, so every named revision is extracted and hashed.
        for(int idx=0; idx<this.names.size(); idx++) {
            if(this.isChangedRevision(this.names.get(idx))) {
                changed = true;
            }
        }
        
        return changed;
    }
    
    /**
     * Проверяет, был ли изменен тект документа с момента подписания документа.
     *
     * @param revisionName Имя поля электронной подписи в документе.
     * @return true, если был изменен текст, иначе - false.
     * @throws IOException
     */
    public boolean isChangedRevision(String revisionName)
        throws IOException
    {
        // Without a reference hash from sign or initVerify the revision is reported as changed.
        if(this.originalHash == null) {
            return true;
        }
        
        // The document as it stood when this signature was applied; it is cleaned and hashed
        // exactly as in initVerify.
        InputStream istream = this.extractRev(revisionName);
        PdfReader cleanR = new PdfReader(istream);

        // Удаляемые все поля электронной подписи при создании проверочного контекста.
        AcroFields af = cleanR.getAcroFields();
        
        if(af != null) {
            Vector<String> names = af.getSignatureNames();
            
            if(names != null) {
                for(int idx=0; idx<names.size(); idx++) {
                    af.removeField(names.get(idx));
                }
            }
        }
        
        // Роспись контекста исходного документа.
        this.digest256.reset();
        // Reuses digest256, which sign and initVerify also use, so calls on one instance must not
        // run at the same time.
        for(int pageIdx=0; pageIdx<cleanR.getNumberOfPages(); pageIdx++) {
            this.digest256.update(cleanR.getPageContent(pageIdx + 1));
            PdfArray annots = cleanR.getPageN(pageIdx + 1).getAsArray(PdfName.ANNOTS);
            
            if(annots == null) {
                // Аннотация уничтожена.
                continue;
            }
            
            for(Iterator<PdfObject> it = annots.listIterator(); it.hasNext(); ) {
                PdfDictionary annotation = (PdfDictionary)PdfReader.getPdfObject(it.next());
                if(annotation == null) {
                    // Не записанная аннотация.
                    continue;
                }
                if(annotation.get(PdfName.FT) != null) {
                    // Поле аннотации является полем эл. подписи.
                    continue;
                }
                for(Iterator<PdfName> itAnnotName = annotation.getKeys().iterator(), it1=itAnnotName; itAnnotName.hasNext(); ) {
                    byte[] nameBytes = annotation.get(it1.next()).toString().getBytes();
                    if((nameBytes != null) && (nameBytes.length != 0)) {
                        this.digest256.update(nameBytes);
                    }
                }
            }
        }
        cleanR.close();
        
        byte[] currentHash = this.digest256.digest();

        // The signed revision is compared with the latest document's content hash. It counts as
        // changed when content or non-field annotations differ, while signature fields added later
        // are ignored by the cleaning.
        return !ByteUtils.equals(this.originalHash, currentHash);
    }
    
    /**
     * Возвращает AcroFields - поля 
     * проверяемого PDF-документа.
     * 
     * @return  AcroFields
     */
    public AcroFields getAcroField() {
        // Null until initVerify has run.
        return this.acroFieldsVerify;
    }
    
    /**
     * Возвращает имена полей электронной подписи.
     * 
     * @return Vector
     */
    public Vector<String> getSignatureNames() {
        // Returns the field itself, so changes the caller makes affect later calls to verify and
        // isChangedRevision.
        return this.names;
    }
    
    /**
     * Возвращает номер ревизии документа.
     *
     * @param signName   Имя поля электронной подписи
     * @return Номер ревизии.
     * @throws SignatureException
     */
    public int getDocumentRevisions(String signName)
        throws SignatureException
    {
        if(this.acroFieldsVerify == null) {
            throw new SignatureException("Signature verify is not initialized.");
        }
        
        // Requires initVerify; the revision number comes from the verified document's fields.
        return this.acroFieldsVerify.getRevision(signName);
    }
    
    /**
     * Возвращает флаг, показывающий, видна ли электронная подпись в pdf-документе.
     * 
     * @param signName   Имя поля электронной подписи
     * @return true, если ЭЦП не видна; false, если видна
     */
    public boolean signatureIsInvisible(String signName) {
        // A null name gives false. Otherwise the integer parts of the first rectangle found among
        // the field's widgets are summed, and a sum of zero means invisible; for example, [0 0 0
        // 0] gives true and [100 100 300 150] gives false.
        boolean invisible = false;
        
        if(signName != null) {
            AcroFields.Item item = this.acroFieldsVerify.getFieldItem(signName);
            
            for(int k = 0; k < item.size(); k++) {
                PdfArray r = (PdfArray)item.getValue(k).get(PdfName.RECT);
                
                if(r != null) {
                    int v = 0;
                    
                    for(int m = 0; m < r.size(); m++) {
                        v += r.getAsNumber(m).intValue();
                    }
                    if(v == 0) {
                        invisible = true;
                    }
                    break;
                }
            }
        }
        
        return invisible;
    }

    /** 
     * Возвращает _reader.
     * 
     * @return дескриптор читателя.
     */
    public PdfReader getPdfReader() {
        // The signing reader takes priority; initSign(X509Certificate, String) and initVerify each
        // clear the other reader, so this returns whichever was set last.
        if(this.readerSign != null) {
            return this.readerSign;        
        } else {
            return this.readerVerify;
        }
    }
    
    /** 
     * Возвращает контекст в хэш-значении.
     * 
     * @return хэш-значение, соответствующее полному контексту.
     */
    public byte[] getContextHash() {
        // Set by the last call to sign or initVerify; isChangedRevision compares against it
        // without replacing it.
        return this.originalHash;
    }
    
    /** 
     * Возвращает скрипт, находящий в PDF-документе.
     * 
     * @return строка скрипта или null, если в документе нет скрипта.
     * @throws IOException
     */
    public String getJavaScript()
        throws IOException
    {
        PdfReader tmpReader;
        RandomAccessFileOrArray raf1;
        
        // A separate reader is opened over a file taken from the current reader, preferring the
        // signing one, so reading scripts leaves that reader untouched. With no document loaded
        // the result is null.
        if(this.readerSign != null) {
            raf1 = this.readerSign.getSafeFile();
        } else if(this.readerVerify != null) {
            raf1 = this.readerVerify.getSafeFile();
        } else {
            return null;
        }
        tmpReader = new PdfReader(raf1, null);
        final String js = tmpReader.getJavaScript();
        raf1.close();
        raf1 = null;

        return js;
    }
    
    /** 
     * Return algorithm of signature.
     * 
     * @param sigAlg   Hash algorithm (default is SHA1).
     * @param keyType   Algorithm of key.
     * @return Algorithm of signature.
     * @throws SignatureException
     */
    public static String getSignAlgorithm(String sigAlg, String keyType)
        throws SignatureException
    {
        String alg2;
        
        // A null or empty hash name defaults to SHA1.
        if((sigAlg == null) || (sigAlg.equals(""))) {
            sigAlg = "SHA1";
        }
        // The order matters because the tests are substring tests. "ECGost" is checked before
        // "EC", and "EC" before "DSA", so "ECDSA" gives sigAlg + "withECDSA". The GOST-family
        // results ignore sigAlg; for example, ("SHA256", "ECGost34310") gives "ECGost34310", while
        // ("SHA256", "RSA") gives "SHA256withRSA".
        if(keyType.indexOf("RSA") != -1) {
            alg2 = sigAlg + "withRSA";
        } else if(keyType.indexOf("DSTU4145") != -1) {
            alg2 = "DSTU4145";
        } else if(keyType.indexOf("ECGost") != -1) {
            alg2 = "ECGost34310";
        } else if(keyType.indexOf("EC") != -1) {
            alg2 = sigAlg + "withECDSA";
        } else if(keyType.indexOf("GOST34310") != -1) {
            alg2 = "GOST34310";
        } else if(keyType.indexOf("DSA") != -1) {
            alg2 = sigAlg + "withDSA";
        } else {
            throw new SignatureException("Unsupported key algorithm: " + keyType);
        }
        
        return alg2;
    }
}
