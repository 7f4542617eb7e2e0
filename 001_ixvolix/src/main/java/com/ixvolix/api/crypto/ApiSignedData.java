package com.ixvolix.api.crypto;

import com.ixvolix.asn1.ASN1ObjectIdentifier;
import com.ixvolix.asn1.ASN1OctetString;
import com.ixvolix.asn1.ASN1SequenceOf;
import com.ixvolix.asn1.ASN1Tools;
import com.ixvolix.asn1.cms.SignaturePolicyId;
import com.ixvolix.asn1.pkcs9.PKCS9Attribute;
import com.ixvolix.asn1.util.JCA;
import com.ixvolix.asn1.x509.extensions.DistributionPoint;
import com.ixvolix.pki.PKIUtils;
import com.ixvolix.security.crypto.blockciphers.GOST28147Cipher;
import com.ixvolix.security.crypto.digests.GOST34311Digest;
import com.ixvolix.security.crypto.dstu4145.DSTU4145PrivateKey;
import com.ixvolix.security.crypto.ecgost34310.ECGostR3410PrivateKey;
import com.ixvolix.security.crypto.ecgost34310.GostR3411ParamSetParameters;
import com.ixvolix.security.crypto.gost34310.GOST34310PrivateKey;
import com.ixvolix.security.crypto.pkcs.pkcs7.ContentInfo;
import com.ixvolix.security.crypto.pkcs.pkcs7.P7tool;
import com.ixvolix.security.crypto.pkcs.pkcs7.PKCS7;
import com.ixvolix.security.crypto.pkcs.pkcs7.SignerInfo;
import com.ixvolix.security.crypto.pkcs.pkcs9.PKCS9Attributes;
import com.ixvolix.security.crypto.tsp.TimeStampToken;
import com.ixvolix.security.provider.AMBProvider;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import sun.security.util.ObjectIdentifier;
import sun.security.x509.AlgorithmId;
import sun.security.x509.X500Name;

/**
 * Исключения выбрасываемые методами класса могут иметь сообщения:
 * The input stream is null.
 * NONE-hash algorithm is not allowed.
 * Unsupported hash algorithm in signature algorithm.
 * Digest algorithm is unknown.
 * ApiSignature not initialized.
 * 
 */

public class ApiSignedData {
    private ApiSignature apisign = null;

    private GOST34311Digest gost34311 = null;

    private MessageDigest digest = null;
    
    private P7tool p7Tool;
    
    /**
     * Several public methods overwrite these fields, so getSignerInfos and the accessors reflect
     * the most recent parse or signing.
     */
    private InputStream  data;
    private OutputStream extractfile;
    private SignerInfo[] signerInfos;

    /**
     * Конструктор с пассфразой на ключи подписи.
     * 
     * @param inStream - поток, передаваемый в ApiSignature
     * @param passwordStorage - пассфраза на ключи
     * @throws SignatureException
     *         Возникла ошибка инициализации ApiSignature.
     */
    public ApiSignedData(InputStream inStream, String passwordStorage) throws SignatureException {
        // This constructor does not register the AMB provider itself.
        apisign = new ApiSignature(inStream, passwordStorage);
    }
    

    /**
     * Конструктор для вызова методов класса без подписи, например: verify, getCertificates и т.п.
     * Регистрирует провайдер AMB, если он еще не добавлен.
     * 
     * @throws RuntimeException
     *         Не удалось добавить провайдер AMB.
     */
    public ApiSignedData() throws SignatureException {
        try {
            // Inserting at position 1 gives the AMB provider the highest preference. Its name is
            // also requested explicitly in getHashAlg and in certificate verification. This
            // constructor leaves apisign null, so both signBES methods fail with "ApiSignature not
            // initialized.".
            if (Security.getProvider("AMB") == null) {
                Security.insertProviderAt(new AMBProvider(), 1);
            }
        } catch (Exception e) {
            System.err.println(e.toString());
            throw new RuntimeException(e.toString());
        }
    }
    
    /**
     * Конструктор с пассфразой на ключи подписи.
     *  
     * @param passwordStorage - пассфраза на ключи
     * @throws SignatureException
     *         Возникла ошибка инициализации ApiSignature.
     */
    public ApiSignedData(String passwordStorage) throws SignatureException {
        apisign = new ApiSignature(passwordStorage);
    }

    /**
     * Метод инициализирует ApiSignature для подписи и выбирает
     * алгоритм хеширования.
     * 
     * @param signatureAlgorithmName - Имя алгоритма используемого для
     *  подписи и хеширования.
     * @throws SignatureException
     *         Возникла ошибка инициализации ApiSignature,
     *         NONE-hash algorithm is not allowed.
     */
    public void initSign(String signatureAlgorithmName) throws SignatureException {
        // Any name containing "NONE" is rejected before apisign is touched, so the current key
        // setup is left unchanged.
        if (signatureAlgorithmName.indexOf("NONE") != -1) {
            throw new SignatureException("NONE-hash algorithm is not allowed.");
        }
        
        apisign.initSign(signatureAlgorithmName);
        // getHashAlg reads apisign.privKey for GOST-family names, so it runs after
        // apisign.initSign.
        getHashAlg(signatureAlgorithmName);
    }

    /**
     * Метод инициализирует ApiSignature для подписи с заданным
     * сертификатом и выбирает алгоритм хеширования. 
     * 
     * @param cert - сертификат подписчика
     * @param signatureAlgorithmName - Имя алгоритма используемого для
     *  подписи и хеширования.
     * @throws SignatureException
     *         NONE-hash algorithm is not allowed.
     */
    public void initSign(X509Certificate cert, String signatureAlgorithmName) 
            throws SignatureException{
        if (signatureAlgorithmName.indexOf("NONE") != -1) {
            throw new SignatureException("NONE-hash algorithm is not allowed.");
        }
        apisign.initSign(cert, signatureAlgorithmName);
        getHashAlg(signatureAlgorithmName);
    }

    /**
     * Определяет алгоритм хеширования по имени алгоритма подписи
     * и создает соответствующий объект хеширования.
     * 
     * @param sigAlgorithm - Имя алгоритма используемого для
     *  подписи и хеширования.
     * @return имя алгоритма хеширования 
     * @throws SignatureException
     *         Неизвестный алгоритм хеширования.
     */
    private String getHashAlg(String sigAlgorithm) throws SignatureException {
        String digestAlg = null;
        try {
            // Any name containing GOST3410, GOST34310, ECGost or DSTU4145 is hashed with GOST
            // 34.311. The S-box comes from the private key's parameters, so the key must be of the
            // class matching the name, or the cast fails and is reported as SignatureException.
            if (sigAlgorithm.indexOf("GOST3410") != -1 || sigAlgorithm.indexOf("GOST34310") != -1
                    || sigAlgorithm.indexOf("ECGost") != -1
                    || sigAlgorithm.indexOf("DSTU4145") != -1) {
                byte[] sbox = null;
                if (sigAlgorithm.indexOf("DSTU4145") != -1) {
                    sbox = ((DSTU4145PrivateKey) this.apisign.privKey).getParameters()
                                                         .getSBox();
                } else if (sigAlgorithm.indexOf("GOST34310") != -1) {
                    sbox = ((GOST34310PrivateKey) this.apisign.privKey).getParameters()
                                                         .getSBox();
                } else if (sigAlgorithm.indexOf("ECGost") != -1) {
                    String paramSet = ((ECGostR3410PrivateKey) this.apisign.privKey).getParams()
                                                                    .getDigestParamSet();
                    sbox = new GostR3411ParamSetParameters(paramSet).getHUZ();
                } else {
                    sbox = GOST28147Cipher.getSBox("SBOX-1");
                }
                this.gost34311 = new GOST34311Digest(sbox);
                // After success, exactly one of gost34311 and digest is non-null. signBES picks
                // the digest by this rule.
                this.digest = null;
                digestAlg = "GOST34311";
            } else {
                // The first SHA marker found decides the digest. The digest is requested from the
                // "AMB" provider, so that provider must already be registered.
                if (sigAlgorithm.indexOf("SHA1") != -1) {
                    digestAlg = "SHA1";
                } else if (sigAlgorithm.indexOf("SHA224") != -1) {
                    digestAlg = "SHA224";
                } else if (sigAlgorithm.indexOf("SHA256") != -1) {
                    digestAlg = "SHA256";
                } else if (sigAlgorithm.indexOf("SHA384") != -1) {
                    digestAlg = "SHA384";
                } else if (sigAlgorithm.indexOf("SHA512") != -1) {
                    digestAlg = "SHA512";
                } else {
                    throw new SignatureException("Unsupported hash algorithm in signature algorithm: " +
                            sigAlgorithm);
                }
                this.digest = MessageDigest.getInstance(digestAlg, "AMB");
                this.gost34311 = null;
            }
            
        } catch (Exception e) {
            // Only the message of the cause is kept. The return value is not used by the callers
            // shown.
            throw new SignatureException(e.getMessage());
        }
        return digestAlg;
    }

    /**
     * Метод создает подпись на стандарте BES и проставляет
     * в нее атрибуты: TSP и SignaturePolicy.
     * 
     * @param dataStream - поток с данными для подписи
     * @param timeStreamTime - дата и время подписи
     * @param stamp - аутентификатор tsp
     * @param sigPolicy - ссылка на политику подписи
     * @param flgExt - включать ли подписываемые данные в подпись
     * @return подпись в bes
     * @throws SignatureException
     *         ApiSignature не инициализирован
     *         The input stream is null.
     *         Digest algorithm is unknown.
     */
    public byte[] signBES(InputStream dataStream, Date timeStreamTime,
            byte[] stamp, SignaturePolicyId sigPolicy, boolean flgExt) throws SignatureException {
        if (this.apisign == null) {
            throw new SignatureException("ApiSignature not initialized.");
        }
        if (dataStream == null) {
            throw new SignatureException("The input stream is null.");
        }
        // initSign must have been called first, because it sets the digest used below.
        if ((this.gost34311 == null) && (this.digest == null)) {
            throw new SignatureException("Digest algorithm is unknown.");
        }
        
        byte[] res = null;
        try {
            Date signDate = timeStreamTime;
            if (signDate == null) {
                signDate = new Date();
            }
            String digestAlg = "";
            ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream();
            // The stream is read to its end. The bytes are hashed and, at the same time, buffered,
            // because the buffer is needed to embed the content when flgExt is true.
            int avail = dataStream.available();
            // available() may be 0 while data is still to come, so 16 KiB is read at a time then.
            if (avail < 1) {
                avail = 16384;
            }
            byte[] byt = new byte[avail];
            int block = 0;
            while ((block = dataStream.read(byt, 0, avail)) != -1) {
                dataBuffer.write(byt, 0, block);
                if (this.gost34311 != null) {
                    digestAlg = this.gost34311.getAlgorithmName();
                    this.gost34311.update(byt, 0, block);
                } else if (this.digest != null) {
                    digestAlg = this.digest.getAlgorithm();
                    this.digest.update(byt, 0, block);
                }
            }
            byte[] hashContent = null;
            if (this.gost34311 != null) {
                hashContent = this.gost34311.digest();
            } else {
                // MessageDigest.digest() also resets the digest, so the next signBES call starts
                // from a fresh state.
                hashContent = this.digest.digest();
            }

            // The signature covers the DER encoding of these attributes, not the content itself.
            // The content is bound only through the message-digest attribute.
            Vector authenticatedAttributes = new Vector();
            // message-digest
            authenticatedAttributes
                .add(new PKCS9Attribute(new ASN1ObjectIdentifier("1.2.840.113549.1.9.4"), hashContent));
            // content type
            authenticatedAttributes.add(new PKCS9Attribute(new ASN1ObjectIdentifier(
                    "1.2.840.113549.1.9.3"), new ASN1ObjectIdentifier("1.2.840.113549.1.7.1")));
                                                                                    
            ContentInfo contentInfo = null;
            // When flgExt is false, the content is left out (a detached signature), and a verifier
            // must supply the data separately. When it is true, the content is embedded as a DER
            // OCTET STRING.
            if (!flgExt) {
                contentInfo = new ContentInfo(ContentInfo.DATA_OID, null);
            } else {
                contentInfo = new ContentInfo(ContentInfo.DATA_OID.toString(), 
                        ASN1Tools.derEncode(new ASN1OctetString(dataBuffer.toByteArray())));
            }

            // signing-time
            authenticatedAttributes.add(new PKCS9Attribute(
                    new ASN1ObjectIdentifier("1.2.840.113549.1.9.5"), signDate));

            // timestamp
            if (stamp != null) {
                // A malformed stamp fails to parse and aborts signing. The token is added as an
                // authenticated attribute, so the signature covers it.
                TimeStampToken tst = new TimeStampToken(stamp);
                authenticatedAttributes.add(new PKCS9Attribute("1.2.840.113549.1.9.16.2.20", tst));
            }
            // signature-policy-identifier
            if (sigPolicy != null) {
                authenticatedAttributes.add(new PKCS9Attribute("1.2.840.113549.1.9.16.2.15",
                        sigPolicy));
            }

            int authAttSize = authenticatedAttributes.size();
            PKCS9Attribute authAttCmsArray[] = new PKCS9Attribute[authAttSize];
            for (int i = 0; i < authAttSize; i++) {
                authAttCmsArray[i] = ((PKCS9Attribute) (authenticatedAttributes.get(i)));
            }
            PKCS9Attributes authAttr = new PKCS9Attributes(authAttCmsArray);
            ByteArrayInputStream attStream = new ByteArrayInputStream(authAttr.getDerEncoding());

            byte[] signature = this.apisign.sign(attStream);
            
            AlgorithmId[] alg = new AlgorithmId[1];
            // The digest OID is looked up by the algorithm name reported by the digest object that
            // hashed the data.
            alg[0] = new AlgorithmId(ObjectIdentifier.of(JCA.getOID(digestAlg)));
            
            X509Certificate[] certs = new X509Certificate[1];
            certs[0] = this.apisign.getCertificate();
            // The issuer and serial number identify the signer's certificate inside SignerInfo.
            // That certificate is the only one embedded, with no CA chain or CRLs.
            X500Name certIssuer = new X500Name(certs[0].getIssuerX500Principal().getEncoded());
            BigInteger serial = certs[0].getSerialNumber();
            String algKeySign = this.apisign.getKeyAlgorithm();
            AlgorithmId digestEncAlg = new AlgorithmId(ObjectIdentifier.of(JCA.getOID(algKeySign)));
            PKCS9Attributes unauthAttr = null;
            // This overwrites signerInfos, so getSignerInfos then returns only this single signer.
            this.signerInfos = new SignerInfo[1];
            this.signerInfos[0] = new SignerInfo(certIssuer, serial, alg[0], authAttr,
                    digestEncAlg,signature,unauthAttr);
            
            PKCS7 pkcs7 = new PKCS7(alg, contentInfo, certs, this.signerInfos);
            
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            pkcs7.encodeSignedData(bout);
            
            bout.close();
            
            res = bout.toByteArray();
        } catch (Exception e) {
            // Causes are wrapped with toString(), which keeps the exception class name. The
            // co-signing overload keeps only getMessage().
            throw new SignatureException(e.toString());
        }
        return res;
    }
    
    /**
     * Метод добавляет подпись на стандарте BES к ранее подписанным данным
     * и проставляет в нее атрибуты: TSP и SignaturePolicy.
     * 
     * @param dataStream_ - поток с ранее подписанными данными
     * @param timeStreamTime - дата и время подписи
     * @param stamp - аутентификатор tsp
     * @param sigPolicy - ссылка на политику подписи
     * @param extContent - поток с подписываемыми данными при формировании
     * ДОП или ОТДЕЛЬНОЙ подписи
     * @return подпись в bes
     * @throws SignatureException
     *         ApiSignature не инициализирован
     *         No data for signing.
     *         Digest algorithm is unknown.
     */
    public byte[] signBES(InputStream dataStream_, Date timeStreamTime,
            byte[] stamp, SignaturePolicyId sigPolicy, InputStream extContent) 
            throws SignatureException {
        
        if (this.apisign == null) {
            throw new SignatureException("ApiSignature not initialized.");
        }
        
        int signerNumber = 0;
        byte[] res = null;
        // When dataStream_ is null, the data field left by an earlier call is parsed instead.
        if (dataStream_ != null) {
            this.data = new BufferedInputStream(dataStream_);
        }
        // разбираем входной поток
        this.p7Tool = new P7tool(false);
        ByteArrayOutputStream extractedContent = new ByteArrayOutputStream();
        
        try {            
            if (dataStream_ != null) {
                this.data.mark(Integer.MAX_VALUE);
            }
            // берем данные
            this.p7Tool.initVerify(data,extContent, extractedContent);
            // All existing signatures are verified before a new one is added. Any failure aborts
            // with SignatureException and produces no output.
            this.p7Tool.verify();
            if (dataStream_ != null) {
                this.data.reset();
            }
            
        } catch (Exception e) {
            throw new SignatureException(e.getMessage());
        }
        ContentInfo contentInfo1 = this.p7Tool.getContentInfo();
        boolean flgExt = false;
        // For a signature that has the content embedded, the extracted content is what gets hashed
        // and signed.
        if (extractedContent.size() > 0) {
            // для ранее сформированной подписи с вложенными данными исходные данные
            // берутся из extractedContent
            this.data = new ByteArrayInputStream(extractedContent.toByteArray());
            flgExt = true;
        }
        
        // The digest is checked only after parsing, so a malformed or invalid input is reported
        // first.
        if ((this.gost34311 == null) && (this.digest == null)) {
            throw new SignatureException("Digest algorithm is unknown.");
        }
        
        
        Date signDate = timeStreamTime;
        if (signDate == null) {
            signDate = new Date();
        }
        String digestAlg = "";
        ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream();
        byte[] hashContent = null;
        try {
            this.data.mark(Integer.MAX_VALUE);
            int avail = this.data.available();
            // Empty data is rejected here with "No data for signing.".
            if (avail == 0) {
                throw new SignatureException("No data for signing.");
            }
            byte[] byt = new byte[avail];
            int block = 0;
            while ((block = this.data.read(byt, 0, avail)) != -1) {
                dataBuffer.write(byt, 0, block);
                if (this.gost34311 != null) {
                    digestAlg = this.gost34311.getAlgorithmName();
                    this.gost34311.update(byt, 0, block);
                } else if (this.digest != null) {
                    digestAlg = this.digest.getAlgorithm();
                    this.digest.update(byt, 0, block);
                }
            }
            if (this.gost34311 != null) {
                hashContent = this.gost34311.digest();
            } else {
                hashContent = this.digest.digest();
            }
            this.data.reset();
            
            Vector authenticatedAttributes = new Vector();
            // message-digest
            authenticatedAttributes
                .add(new PKCS9Attribute(new ASN1ObjectIdentifier("1.2.840.113549.1.9.4"), hashContent));
            // content type
            authenticatedAttributes.add(new PKCS9Attribute(new ASN1ObjectIdentifier(
                    "1.2.840.113549.1.9.3"), new ASN1ObjectIdentifier("1.2.840.113549.1.7.1")));
            // signing-time
            authenticatedAttributes.add(new PKCS9Attribute(
                    new ASN1ObjectIdentifier("1.2.840.113549.1.9.5"), signDate));
            // timestamp
            if (stamp != null) {
                TimeStampToken tst = new TimeStampToken(stamp);
                authenticatedAttributes.add(new PKCS9Attribute("1.2.840.113549.1.9.16.2.20", tst));
            }
            // signature-policy-identifier
            if (sigPolicy != null) {
                authenticatedAttributes.add(new PKCS9Attribute("1.2.840.113549.1.9.16.2.15",
                        sigPolicy));
            }

            int authAttSize = authenticatedAttributes.size();
            PKCS9Attribute authAttCmsArray[] = new PKCS9Attribute[authAttSize];
            for (int i = 0; i < authAttSize; i++) {
                authAttCmsArray[i] = ((PKCS9Attribute) (authenticatedAttributes.get(i)));
            }
            PKCS9Attributes authAttr = new PKCS9Attributes(authAttCmsArray);
            ByteArrayInputStream attStream = new ByteArrayInputStream(authAttr.getDerEncoding());

            byte[] signature = this.apisign.sign(attStream);
            
            AlgorithmId[] alg = new AlgorithmId[1];
            alg[0] = new AlgorithmId(ObjectIdentifier.of(JCA.getOID(digestAlg)));
            
            X509Certificate[] certs = new X509Certificate[1];
            certs[0] = this.apisign.getCertificate();
            X500Name certIssuer = new X500Name(certs[0].getIssuerX500Principal().getEncoded());
            BigInteger serial = certs[0].getSerialNumber();
            String algKeySign = this.apisign.getKeyAlgorithm();
            AlgorithmId digestEncAlg = new AlgorithmId(ObjectIdentifier.of(JCA.getOID(algKeySign)));
            PKCS9Attributes unauthAttr = null;
            
            // создание подписи
            SignerInfo[] oldsi = this.p7Tool.getSignerInfos();
            this.signerInfos = new SignerInfo[oldsi.length + 1];
            for (int i = 0; i < oldsi.length ; i++) {
                this.signerInfos[i] = oldsi[i];
            }
            this.signerInfos[oldsi.length] = new SignerInfo(certIssuer, serial, alg[0], authAttr,
                    digestEncAlg,signature,unauthAttr);
            
            
            // Reusing the parsed ContentInfo keeps embedded content embedded and detached content
            // detached. The certificates already present are kept, so the earlier signers stay
            // verifiable, and the new signer's certificate is added.
            X509Certificate[] oldCerts = this.p7Tool.getCertificates();
            X509Certificate[] allCerts = java.util.Arrays.copyOf(oldCerts, oldCerts.length + 1);
            allCerts[oldCerts.length] = certs[0];
            PKCS7 pkcs7 = new PKCS7(alg, contentInfo1, allCerts, this.signerInfos);
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            
            pkcs7.encodeSignedData(bout);
            
            bout.close();
            
            res = bout.toByteArray();
        } catch (Exception e) {
            throw new SignatureException(e.getMessage());
        }
        return res;
    }


    /**
     * Метод возвращает имя алгоритма ключа подписи.
     * 
     * @return имя алгоритма ключа подписи.
     */
    public String getKeyAlgorithm() {
        if (this.apisign == null) {
            throw new RuntimeException("ApiSignature not initialized.");
        }
        return this.apisign.getKeyAlgorithm();
    }
    
    /**
     * Метод возвращает имя алгоритма генерации и проверки подписи.
     * 
     * @return имя алгоритма генерации и проверки подписи.
     */
    public String getSignatureAlgorithm() {
        if (this.apisign == null) {
            throw new RuntimeException("ApiSignature not initialized.");
        }
        return this.apisign.getSignatureAlgorithm(); 
    }

    /**
     * Метод возвращает информацию о владельце сертификата
     * 
     * @param cont - подписанные данные.
     * @param i - номер подписи в cont (начиная с 1)
     * @return массив: CN, SERIALNUMBER, O, OU, атрибут 1.2.804.2.1.1.1.11.1.4.2.1,
     * атрибут 1.2.804.2.1.1.1.11.1.4.1.1, T, EMAILADDRESS, начало и конец срока
     * действия (yyyyMMddHHmmss), SubjectKeyIdentifier и алгоритм открытого ключа
     */
    public String[] getSignCertFields(byte[] cont, int i) {
        String[] res = new String[0];
        
        if (cont == null) {
            return res;
        }
        // A signer number below 1 is treated as 1. A number above the signer count hits the index
        // exception caught below and returns an empty array.
        if(i < 1) {i = 1;}
        PKCS7 pkcs7 = null;
        try {
            pkcs7 = new PKCS7(cont);
        } catch (Exception e) {
            return res;
        }
        
        try {
            signerInfos = pkcs7.getSignerInfos();
        } catch (Exception e) {
            return res;
        }
        if (signerInfos == null || signerInfos.length == 0) {
            return res;
        }
        
        X509Certificate x509 = null;
        try {    
            x509 = signerInfos[i - 1].getCertificate(pkcs7);
        } catch (Exception e) {
            return res;
        }
        
        // On success, exactly 12 entries are returned, and a missing field is left as "". On any
        // failure before this point, a zero-length array is returned instead.
        res = new String[12];                
        for (int j = 0; j < res.length; j++) {
            res[j] = "";
        }
        
        String name = "CN";
        String field = PKIUtils.getPrincipalField(x509.getSubjectDN(), name);
        if (field != null) {
            res[0] = field;
        }
        
        name = "SERIALNUMBER";
        field = PKIUtils.getPrincipalField(x509.getSubjectDN(), name);
        if (field != null) {
            res[1] = field;
        }
        
        name = "O";
        field = PKIUtils.getPrincipalField(x509.getSubjectDN(), name);
        if (field != null) {
            res[2] = field;
        }
        
        name = "OU";
        field = PKIUtils.getPrincipalField(x509.getSubjectDN(), name);
        if (field != null) {
            res[3] = field;
        }
        
        // extended-field-ЕГРПОУ (1.2.804.2.1.1.1.11.1.4.2.1) 
        String dstuNew = "";
        String okpoNew = "";
        String dstu2 = "1.2.804.2.1.1.1.11.1.4.2.1";
        String okpo2 = "1.2.804.2.1.1.1.11.1.4.1.1";

        dstuNew = (String) PKIUtils.getSubjectDirectoryAttributes(x509, dstu2);
        if (dstuNew != null) {
            res[4] = dstuNew;
        }
        
        okpoNew = (String) PKIUtils.getSubjectDirectoryAttributes(x509, okpo2);
        if (okpoNew != null) {
            res[5] = okpoNew;
        }

        name = "T";
        field = PKIUtils.getPrincipalField(x509.getSubjectDN(), name);
        if (field != null) {
            res[6] = field;
        }
        
        name = "EMAILADDRESS";
        field = PKIUtils.getPrincipalField(x509.getSubjectDN(), name);
        if (field != null) {
            res[7] = field;
        }  
        
        // If the subject DN has no EMAILADDRESS or it is empty, the address is taken from
        // elsewhere in the certificate.
        if (field == null || field.equals("")) {
            field = PKIUtils.getEmailFromX509(x509);
            if (field != null) {
                res[7] = field;
            }
        }        
        
        // dates
        DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        String date = format.format(x509.getNotBefore());
        if (date != null) {
            res[8] = date;
        }
        date = format.format(x509.getNotAfter());
        if (date != null) {
            res[9] = date;
        }    
        
        String subjectKI = PKIUtils.getSubjectKeyIdentifier(x509);
        if (subjectKI != null) {
            res[10] = subjectKI;
        }
        
        String keyAlg = x509.getPublicKey().getAlgorithm();
        if (keyAlg != null) {
            res[11] = keyAlg;
        }
        return res;
    }

    /**
     * Метод возвращает результат проверки подписи.
     * 
     * @param cont - подписанные данные.
     * @param signedCont - данные с подписью.
     * @return Если подпись верна, то 0.
     *  <pre>
     *         1 - content is null
     *         2 - sign is null
     *         3 - sign in bad format
     *         4 - can't verify
     *         100 - verification failed
     *         100 + n - signature n can't be verified
     *         </pre>
     */
    public int verify(byte[] cont, byte[] signedCont) {
        int res = 0;
        
        if (cont == null) {
            return 1;
        }
        
        if (signedCont == null) {
            return 2;
        }
        
        PKCS7 pkcs7 = null;
        try {
            pkcs7 = new PKCS7(signedCont);
        } catch (Exception e) {
            return 3;
        }
        try {
            // This overwrites the signerInfos field, so getSignerInfos returns these signers
            // afterwards. getSignCertFields and validationCertificates do the same.
            signerInfos = pkcs7.getSignerInfos();
        } catch (Exception e) {
            return 4;
        }
        if (signerInfos == null || signerInfos.length == 0) {
            return 4;
        }
        // The whole structure is verified against cont first. Only when this fails and there are
        // several signers is each signer checked alone, and those checks pass null content.
        try {
            pkcs7.verify(cont);
        } catch (Exception e) {
            res = 100;
        }
        
        // при нескольких подписях проверяем каждую в отдельности
        if (res == 100 && signerInfos.length > 1) {
            // The first signer that fails returns 100 + its 1-based number. For example, if the
            // second of three fails, the result is 102. If every individual check passes, the
            // result stays 100.
            for (int i = 0; i < signerInfos.length; i++) {
                SignerInfo info = null;
                try {
                    info = pkcs7.verify(signerInfos[i], (byte[]) null);
                } catch (Exception e1) {
                    res = 100 + i + 1;
                }
                if (info == null) {
                    return 100 + i + 1;
                }
            }
        }
        
        return res;
    }
    
    
    /**
     * Инициализирует проверку подписи.
     * 
     * @param data_ - поток с подписанными данными.
     * @param extractData_ - поток с подписываемыми данными для отдельной подписи.
     * @param extractedContent - поток, в который извлекаются подписанные данные
     * @throws SignatureException
     *         Ошибка разбора подписи.
     */
    public void initVerify(InputStream data_, InputStream extractData_, OutputStream extractedContent) 
            throws SignatureException {        
        // инициализация
        try {
            // The parsed state and the streams are kept for the later verify calls and accessors.
            // signerInfos is captured here, and verify() returns this array.
            p7Tool = new P7tool(false);
            p7Tool.initVerify(data_,extractData_, extractedContent);
            this.extractfile = extractedContent;
            this.data = data_;
            this.signerInfos = p7Tool.getSignerInfos();
        } catch (Exception e) {
            throw new SignatureException(e.getMessage());
        }
    }
    
    
    /**
     * Возвращает все имеющиеся подписи.
     * 
     * @return Массив подписей.
     */
    public SignerInfo[] getSignerInfos() {
       return this.signerInfos;
    }
    
    /**
     * Выполняет проверку всех подписей.
     * 
     * @return Массив подписей.
     * @throws SignatureException
     *          Не выполнена инициализация метода подписи или  
     *          электронная подпись недействительна. 
     */
    public SignerInfo[] verify() throws SignatureException {
        // initVerify (or the co-signing signBES) must run first. The accessors below report the
        // same condition as RuntimeException.
        if(p7Tool == null)
            throw new SignatureException("Verify signature not initialized.");
        try {
            p7Tool.verify();            
        } catch (Exception e) {
            throw new SignatureException(e.getMessage());
        }
        return this.signerInfos;
    }
    
    /**
     *  Выполняет проверку одной подписи.
     *  
     * @param signerInfo - информация о подписчике. 
     * @param data - поток с подписанными данными
     * @return true -- электронная подпись действительна. 
     * @throws SignatureException
     *          Не выполнена инициализация метода подписи или  
     *          электронная подпись недействительна. 
     */
    public boolean verify(SignerInfo signerInfo, InputStream data) throws SignatureException {
        if(p7Tool == null)
            throw new SignatureException("Verify signature not initialized.");
        try {
            p7Tool.verify(signerInfo, data);            
            return true;
        } catch (Exception e) {
            throw new SignatureException(e.getMessage());
        }
    }
   
    /**
     * Возвращает сертификаты, содержащиеся в подписи.
     * 
     * @return - список сертификатов. 
     * @throws RuntimeException
     *          Не выполнена инициализация проверки подписи.
     */
    public X509Certificate[] getCertificates() throws SignatureException  {
        if(p7Tool == null)
            throw new RuntimeException("Verify signature not initialized.");
        return p7Tool.getCertificates();
    }

    /**
     * Возвращает списки отозванных сертификатов.
     * 
     * @return списки отозванных сертификатов
     * @throws RuntimeException
     *          Не выполнена инициализация проверки подписи.
     */
    public X509CRL[] getCRLs() throws SignatureException {
        if(p7Tool == null)
            throw new RuntimeException("Verify signature not initialized.");
        return p7Tool.getCRLs();
    }
    
    /**
     * Возвращает содержимое подписанных данных.
     * 
     * @return ContentInfo подписанных данных.
     * @throws RuntimeException
     *          Не выполнена инициализация проверки подписи.
     */
    public ContentInfo getContentInfo() throws SignatureException  {
        if(p7Tool == null)
            throw new RuntimeException("Verify signature not initialized.");
        return p7Tool.getContentInfo();
    }

    /**
     * Возвращает версию структуры подписанных данных.
     * @return версия.
     * @throws RuntimeException
     *          Не выполнена инициализация проверки подписи.
     */
    public int getVersion() throws SignatureException  {
        if(p7Tool == null)
            throw new RuntimeException("Verify signature not initialized.");
        return p7Tool.getVersion();
    }

    
    /**
     * Метод позволяет проверить подписанный файл на действительность и 
     * базовые проверки сертификатов цепочки подписи.
     * Базовые проверки: срок действия, подпись цепочки, наличие в списках отзыва.
     * 
     * @param cont - подписанные данные.
     * @param certNum - номер подписи (начиная с 1), сертификат которой проверяется
     * @return результат проверки сертификата.
     * Если верен, то 0.
     *  <pre>
     *      2 - content is null
     *      3 - sign in bad format
     *      4 - can't verify
     *      5 - can't build chain  
     *      6 - empty chain or can't extract unauthenticated attributes  
     *      8 - can't verify timemark
     *      10 - certificate expired 
     *      11 - certificate not yet valid 
     *      100 + n - can't verify signature of certificate n in chain  
     *      110 + n - certificate n in CRL
     *      120 + n - certificate n in CRL-delta 
     *      130 + n - can't extract CRL distribution points of certificate n  
     *      200 - chain doesn't end with self-issued certificate or has only one certificate
     *      210 + n - CRL for certificate n not found 
     *      220 + n - CRL-delta for certificate n not found 
     *      230 + n - can't check certificate n in CRL  
     *      240 + n - can't check certificate n in CRL-delta  
     *      250 - CRLs not found
     *      260 - unauthenticated attribute other than timemark found
     *      270 - same as 260 and CRLs not found
     *  </pre>
     */
    public int validationCertificates(byte[] cont, int certNum) {
        int res = 0;
        if (cont == null) {
            return 2;
        }        
        PKCS7 pkcs7 = null;
        try {
            pkcs7 = new PKCS7(cont);
        } catch (Exception e) {
            return 3;
        }         
        try {
            signerInfos = pkcs7.getSignerInfos();
        } catch (Exception e) {
            return 4;
        }
        if (signerInfos == null || signerInfos.length == 0) {
            return 4;
        }     
        if(certNum < 1) {
            certNum = 1;
        }
        X509Certificate x509 = null;
        Vector v = null;
        try {
            // A certNum above the number of signers raises an index exception that is caught here
            // and reported as 5. For example, certNum 3 with two signers gives 5.
            x509 = signerInfos[certNum - 1].getCertificate(pkcs7);
            v = certChain(signerInfos[certNum - 1].getCertificateChain(pkcs7), x509);
        } catch (Exception e) {
            return 5;
        }
        if (v == null || v.size() < 1) {
            return 6;
        } else {
            // сначала проверяем срок сертификата
            for (int i = 0; i < v.size(); i++) {
                X509Certificate x509Cert = (X509Certificate) v.get(i);
                try {
                    x509Cert.checkValidity(new Date());
                } catch (CertificateExpiredException e) {
                    return 10;
                } catch (CertificateNotYetValidException e) {
                    return 11;
                }
            }                            
        }
        
        X509Certificate currentCert = null;  
        X509Certificate previousPar = null;
        X509CRL[] crls = null;        
        int k;
        
        int s = v.size() - 1;
        X509Certificate lastCaFoundt = ((X509Certificate) v.get(s));
        // Self-issued is judged only by comparing issuer and subject DNs. A non-self-issued top
        // sets 200, but checking continues.
        boolean lastFlag = lastCaFoundt.getIssuerDN().equals(lastCaFoundt.getSubjectDN());
        if (!lastFlag) {            
            res = 200; // цепочка не заканчивается самоподписанным сертификатом
        }
        
        if (v.size() > 1) {
            currentCert = (X509Certificate) v.get(0);
            // Element k-1 is verified with the public key of element k, and a failure returns 100
            // + k. For a chain of signer, intermediate and root, a bad signer signature gives 101
            // and a bad intermediate signature gives 102.
            for (k = 1; k < v.size(); k++) {
                previousPar = (X509Certificate) v.get(k);
                try {
                    // проверяем имеющуюся цепочку сертификатов УЦ на подпись
                    // если подпись не соблюдена - ошибка
                    currentCert.verify(previousPar.getPublicKey(), "AMB");
                } catch (Exception e) {
                    res = 100 + k;    // чья-нибудь подпись не соблюдена                    
                    return res;
                }
                currentCert = (X509Certificate) v.get(k);
            }

            try {
                previousPar = (X509Certificate) v.get(s);
                // The top element is verified with its own key, and a failure gives 100 + s. For
                // the three-element chain above, s is 2, so this also yields 102.
                previousPar.verify(previousPar.getPublicKey(), "AMB");
                // если самоподпись не соблюдена - ошибка
            } catch (Exception e) {                
                res = 100 + s;                
                return res;
            }            
        } else {            
            res = 200; // в цепочке только сертификат подписчика
        }
        
        // проверяем сертификаты цепочки по спискам отзыва
        crls = pkcs7.getCRLs();
        int result;
        if (crls != null && crls.length > 0) {
            // The top element of the chain is never looked up in a CRL. A revoked certificate
            // (110, 120) or an undecodable extension (130) returns at once. "Not found" and "can't
            // check" codes only set res, so a later certificate's code replaces an earlier one.
            for (k = 0; k < v.size() - 1; k++) {
                result = verifyInCRL(crls, (X509Certificate) v.get(k), v);
                if (result > 0) {
                    if ((result == 2)) {
                        return 110 + k;
                    } else if (result == 4) {
                        return 120 + k;
                    } else if (result == 5) {
                        return 130 + k;
                    } else if (result == 10) {
                        res = 210 + k;
                    } else if (result == 11) {
                        res = 220 + k;
                    } else if (result == 3) {
                        res = 240 + k;
                    } else if (result == 1) {
                        res = 230 + k;
                    }
                }
            }
        } else {
            res = 250;
        }

        // Unauthenticated attributes belong to the chosen signer only. Time-stamp tokens must
        // verify and parse, or the method returns 8.
        PKCS9Attributes attrPKCS9 = signerInfos[certNum - 1].getUnauthenticatedAttributes();
        
        if (attrPKCS9 != null) {
            PKCS9Attribute[] attr = null; 
            try {
                attr = attrPKCS9.getAttributes();
            } catch (Exception e) {
                return 6;
            }
            for (int j = 0; j < attr.length; j++) {
                PKCS9Attribute attrName = attr[j];
                if (attrName.getName().equals("SignatureTimestampToken")
                            || attrName.getName().equals("EscTimeStamp")) {
                    TimeStampToken signTST = (TimeStampToken) attrName.getValue();
                    try {
                        signTST.verify();
                        signTST.getTSTInfo();
                    } catch (Exception e) {
                        return 8;
                    }
                } else {
                    // Any other attribute turns 0 into 260 and 250 into 270. Every other nonzero
                    // code is kept as it is.
                    if (res == 0) {
                        res = 260;
                    } else if (res == 250) {
                        res = 270;
                    }
                }
            }
            
        }
        return res;
    }
    
    
    /**
     * Построение и определение цепочки сертификатов УЦ, чей сертификат
     * имеется в подписи.
     *
     * @param allCerts - список всех сертификатов УЦ
     * @param derCert - сертификат подписчика
     * @return список: сертификат подписчика, затем сертификаты УЦ по цепочке
     */
    private Vector certChain(ArrayList allCerts, X509Certificate derCert) {
        // The result always starts with derCert. Each following element is the certificate whose
        // Subject Key Identifier equals the previous element's Authority Key Identifier.
        Vector res = new Vector();
        Vector v = new Vector(allCerts);
        String applicantKI = null;

        res.add(derCert);

        // A list of exactly one certificate returns the signer alone, even when that certificate
        // is a CA.
        if (v.size() == 1) {
            return res;
        }
        // Copies of the signer are removed, and so is each certificate once it has been added. As
        // a result, a self-signed root, whose AKI equals its own SKI, cannot be matched twice, and
        // the loop ends.
        for (int k = 0; k < v.size(); k++) {
            if (derCert.equals((X509Certificate) v.get(k))) {
                v.remove(k);
                k--;
            }
        }

        boolean find = true;
        // If the signer has no AKI, applicantKI is null. The equals call then throws inside the
        // per-element try, nothing matches, and the chain holds only the signer.
        applicantKI = PKIUtils.getAuthorityKeyIdentifier(derCert);
        for (;find;) {
            find = false;
            X509Certificate currCert = null;
            for (int k = 0; k < v.size(); k++) {
                try {
                    currCert = (X509Certificate) v.get(k);                    
                    if (applicantKI.equals(PKIUtils.getSubjectKeyIdentifier(currCert))) {
                        find = true;
                        res.add(currCert);
                        v.remove(k);
                        break;
                    }
                } catch (Exception e) {                
                }
            }
            // If reading the next AKI fails, applicantKI keeps its previous value and the search
            // repeats with it.
            if (find) {
                try {
                    applicantKI = PKIUtils.getAuthorityKeyIdentifier(currCert);
                } catch (Exception e) {
                }
            }
        }
        return res;
    }
    
    
    /**
     * Определяет наличие проверяемого сертификата УЦ в отзывном списке.
     *
     * @param crls - список полученных отзывных списков
     * @param x509Cert - проверяемый сертификат УЦ
     * @param chain - цепочка сертификатов, в которой ищется издатель каждого списка
     * @return
     *  <pre>
     *      0 - сертификат не отозван
     *      1 - can't check certificate in CRL
     *      2 - CRL contains revoked certificate
     *      3 - can't check certificate in CRL-delta
     *      4 - CRL-delta contains revoked certificate
     *      5 - cant't extract CRLDistributionPoint
     *      10 - CRL not found    
     *      11 - CRL-delta not found
     *  </pre>
     */
    private int verifyInCRL(X509CRL[] crls, X509Certificate x509Cert, Vector chain) {
        int res = 0;

        byte[] dpBinaryArray = null;
        byte[] dpBinaryDeltaArray = null;
        boolean can = false;
        boolean dp = false;
        boolean dpDelta = false;

        // URLs from the certificate's CRL distribution points go into list and its delta
        // distribution points go into deltalist. CRLs from other issuers are matched against these
        // lists. A decoding failure of either returns 5; a certificate may lack the delta extension.
        dpBinaryArray = x509Cert.getExtensionValue(DISTPOINT);
        dpBinaryDeltaArray = x509Cert.getExtensionValue(DELTAOID);
        if (dpBinaryDeltaArray != null) {
            dpDelta = true;
        }
        
        ASN1SequenceOf dps = new ASN1SequenceOf(DistributionPoint.class);
        ArrayList list = new ArrayList();
        ArrayList deltalist = new ArrayList();
        
        try {
            ASN1OctetString values = new ASN1OctetString();
            ASN1Tools.derDecode(dpBinaryArray, values);
            ASN1Tools.derDecode(values.getByteArray(), dps);

            for (Iterator it = dps.iterator(); it.hasNext();) {
                DistributionPoint dsp = (DistributionPoint) it.next();
                String[] array = dsp.getDPURLs();
                if (array != null) {
                    for (int k = 0; k < array.length; k++) {
                        list.add(array[k]);
                    }
                }
            }
        } catch (Exception e) {
            return 5;
        }
        
        ASN1SequenceOf deltas = new ASN1SequenceOf(DistributionPoint.class);
        try {
            ASN1OctetString value = new ASN1OctetString();
            ASN1Tools.derDecode(dpBinaryDeltaArray, value);
            ASN1Tools.derDecode(value.getByteArray(), deltas);
    
            for (Iterator it = deltas.iterator(); it.hasNext();) {
                DistributionPoint dsp = (DistributionPoint) it.next();
                String[] array = dsp.getDPURLs();
                if (array != null) {
                    for (int k = 0; k < array.length; k++) {
                        deltalist.add(array[k]);
                    }
                }
                dpDelta = true;
            }
            
        } catch (Exception e) {
            if (dpBinaryDeltaArray != null) {
                return 5;
            }
        }
                
        Principal issuerDN = x509Cert.getIssuerDN();
        Date thisUpdate = null;
        Date nextUpdate = null;
        // Each CRL counts as the full list at most once ("can") and as the delta list at most once
        // ("dp"). After a CRL of a kind has been accepted, later CRLs of that kind are not
        // consulted, so the first matching CRL in array order decides.
        for (int i = 0; i < crls.length; i++) {
            // A CRL that its issuer's certificate in the chain did not sign is passed over.
            if (!isCrlSigned(crls[i], chain)) {
                continue;
            }
            // A CRL from the certificate's own issuer DN is accepted without comparing
            // distribution-point URLs.
            if (crls[i].getIssuerDN().equals(issuerDN)) {
                if (!can) {
                    // A same-issuer CRL is taken as the full list if it carries DISTPOINT, or if
                    // it carries both DISTOID and DELTAOID. A listed serial returns 2 at once, and
                    // a lookup failure returns 1.
                    if (crls[i].getExtensionValue(DISTPOINT) == null) {
                        if ((crls[i].getExtensionValue(DISTOID) != null)
                                && crls[i].getExtensionValue(DELTAOID) != null) {
                            can = true;
                        }
                    } else {
                        can = true;
                    }
                    try {
                        if (can && (crls[i].getRevokedCertificate(x509Cert) != null)) {
                            return 2;
                        }
                    } catch (Exception e) {
                        return 1;
                    }
                }
                // A same-issuer CRL that carries DELTAOID is taken as the delta list. A listed
                // serial returns 4, and a lookup failure returns 3.
                if (!dp) {
                    if ((crls[i].getExtensionValue(DELTAOID)) != null) {
                        dp = true;
                    }
                    try {
                        if (dp && (crls[i].getRevokedCertificate(x509Cert) != null)) {
                            return 4;
                        }
                    } catch (Exception e) {
                        return 3;
                    }
                }
                
            } else {
                
                // A CRL from another issuer counts as the full list only if it lacks DISTPOINT,
                // carries both DISTOID and DELTAOID, and one of its URLs appears in the
                // certificate's own distribution-point list.
                if (!can) {
                    byte[] dpBinary = crls[i].getExtensionValue(DISTPOINT);
                    if (dpBinary == null) {
                        dpBinary = crls[i].getExtensionValue(DISTOID);
                        if (dpBinary != null) {
                            if (crls[i].getExtensionValue(DELTAOID) != null) {
                                can = true;
                            }
                        }
                    }
                    
                    if (can) {
                        ASN1SequenceOf dsps = new ASN1SequenceOf(DistributionPoint.class);
                        boolean find = false;
                        try {
                            ASN1OctetString values = new ASN1OctetString(dpBinary);
                            ASN1Tools.derDecode(dpBinary, values);
                            ASN1Tools.derDecode(values.getByteArray(), dsps);

                            for (Iterator it = dsps.iterator(); it.hasNext();) {
                                DistributionPoint dsp = (DistributionPoint) it.next();
                                String[] array = dsp.getDPURLs();
                                if (array != null) {
                                    for (int k = 0; k < array.length; k++) {
                                        if (list.contains(array[k])) {
                                            find = true;
                                            break;
                                        }
                                    }
                                }
                                if (find) {
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            return 1;
                        }

                        // When no URL matches, "can" drops back to false, so the next CRL in the
                        // array gets a chance.
                        can = find;
                    }

                    try {
                        if (can && (crls[i].getRevokedCertificate(x509Cert) != null)) {
                            return 2;
                        }
                    } catch (Exception e) {
                        return 1;
                    }
                }
                
                // A CRL from another issuer counts as the delta list when exactly one of DELTAOID
                // and DISTOID is present and one of its URLs appears in deltalist. If both are
                // present, it is not taken as a delta.
                if (!dp) {
                    byte[] dpBinary = crls[i].getExtensionValue(DELTAOID);
                    byte[] tmp = crls[i].getExtensionValue(DISTOID);
                    if (dpBinary == null && tmp != null) {
                        dpBinary = tmp;
                        dp = true;
                    } else if (dpBinary != null && tmp == null) {
                        dp = true;
                    } 
                    
                    if (dp) {
                        ASN1SequenceOf dsps = new ASN1SequenceOf(DistributionPoint.class);
                        boolean find = false;
                        try {
                            ASN1OctetString values = new ASN1OctetString(dpBinary);
                            ASN1Tools.derDecode(dpBinary, values);
                            ASN1Tools.derDecode(values.getByteArray(), dsps);
                            
                            for (Iterator it = dsps.iterator(); it.hasNext();) {
                                DistributionPoint dsp = (DistributionPoint) it.next();
                                String[] array = dsp.getDPURLs();
                                if (array != null) {
                                    for (int k = 0; k < array.length; k++) {
                                        if (deltalist.contains(array[k])) {
                                            find = true;
                                            break;
                                        }
                                    }
                                }
                                if (find) {
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            return 3;
                        }
                        dp = find;
                    }
                    
                    try {
                        if (dp && (crls[i].getRevokedCertificate(x509Cert) != null)) {
                            return 4;
                        }
                    } catch (Exception e) {
                        return 3;
                    }
                }
            }
            
        }
        
        // A missing delta list (11) is reported ahead of a missing full list (10). A delta is
        // expected once the certificate carries the delta extension or its delta distribution
        // points decoded to at least one entry.
        if (dpDelta && !dp) {
            return 11;
        } else if (!can) {
            return 10;
        }
        
        return res;
    }

    /**
     * Проверяет, что отзывной список подписан сертификатом цепочки, названным его издателем.
     *
     * @param crl - отзывной список
     * @param chain - цепочка сертификатов
     * @return true, если ключ издателя из цепочки подтверждает подпись списка
     */
    private static boolean isCrlSigned(X509CRL crl, Vector chain) {
        for (Object c : chain) {
            try {
                if (((X509Certificate) c).getSubjectX500Principal().equals(crl.getIssuerX500Principal())) {
                    crl.verify(((X509Certificate) c).getPublicKey());
                    return true;
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * X.509 extension OIDs read from both certificates and CRLs. DELTAOID is the freshest-CRL
     * (delta distribution point) extension and DISTPOINT is the CRL distribution points extension.
     */
    private static final String DELTAOID = "2.5.29.46";

    private static final String DISTOID = "1.3.6.1.4.1.311.21.14";

    private static final String DISTPOINT = "2.5.29.31";

}
