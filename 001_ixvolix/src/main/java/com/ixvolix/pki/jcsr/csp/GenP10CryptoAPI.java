package com.ixvolix.pki.jcsr.csp;

import com.ixvolix.asn1.ASN1ObjectIdentifier;
import com.ixvolix.asn1.ASN1OctetString;
import com.ixvolix.asn1.ASN1Sequence;
import com.ixvolix.asn1.exceptions.ASN1Exception;
import com.ixvolix.asn1.pkcs10.CertificationRequest;
import com.ixvolix.asn1.pkcs12.FriendlyName;
import com.ixvolix.asn1.x501.BadNameException;
import com.ixvolix.asn1.x501.Name;
import com.ixvolix.asn1.x509.AlgorithmIdentifier;
import com.ixvolix.asn1.x509.X509Extension;
import com.ixvolix.asn1.x509.X509Utils;
import com.ixvolix.pki.jcsr.error.JcsrErrorMessage;
import com.ixvolix.util.Misc;

import java.security.KeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.UUID;

/**
 * Builds a PKCS#10 request around a key pair generated through the CSP, then installs the issued
 * certificate. The key pair, alias and smart-card flag kept from createPKCS10 are what
 * installCertificate later relies on, so both calls must go to the same instance.
 */
public class GenP10CryptoAPI {
	private JCSRJNI dll;
	private KeyPair keyPair;
	private JcsrErrorMessage jcsrError;
	private String alias;
	private boolean isSmartCard = false;
	private boolean isPublish = true;
	private boolean isCodeEDRPOU = true;
	
	public static final int PROV_RSA_FULL_TYPE = 1;
	public static final int PROV_RSA_AES_TYPE = 24;
	public static final int KEY_TYPE_AT_EXCHANGE = 1; // AT_KEYEXCHANGE, key used only to encrypt session keys (typically RSA)
	public static final int KEY_TYPE_AT_SIGNATURE = 2; // AT_SIGNATURE, key used only to make digital signatures (typically RSA or DSA)
	public static final int PROV_D4145PB_RSA_TYPE = 0x325;
	public static final int PROV_D4145PB_DH_TYPE = 0x327;
	
	/**
	 * Конструктор
	 * 
	 * @param dll реализация интерфейса с вызовами CSP
	 */
	public GenP10CryptoAPI(JCSRJNI dll) {
		this.dll = dll;
		if (dll == null)
			throw new RuntimeException("JNI library not loaded.");
		jcsrError = new JcsrErrorMessage();
	}
	
	/**
	 * Формирование запроса на сертификат в формате PKCS#10
	 * @param provType 		тип провайдера (PROV_RSA_FULL_TYPE = 1 или PROV_RSA_AES_TYPE = 24 )
	 * @param providerName	имя провайдера (носителя); если содержит "Base Smart Card", то используется смарт-карта
	 * @param keyLength 	размер генерируемого ключа (1024, 2048, 4096...)
	 * @param keyType 		тип ключа (KEY_TYPE_AT_EXCHANGE или KEY_TYPE_AT_SIGNATURE)
	 * @param setExportable признак экспортируемости ключа
	 * @param subjectName 	имя субьекта
	 * @param friendlyName 	имя контейнера ключей
	 * @param isPublish 	признак публикации
	 * @param isCEDRPOU 	признак заполнения БЕД*РПОУ
	 * @return массив байт, содержащий кодированый в DER запрос
	 */
	public byte[] createPKCS10(int provType, // 1, 24
							   String providerName,
							   int keyLength, 
							   int keyType,
							   boolean setExportable,
							   String subjectName,
							   String friendlyName,
							   boolean isPublish,
							   boolean isCEDRPOU) 
			throws KeyException, BadNameException, ASN1Exception, NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
		
		// These flags stay in the fields, so later calls to the seven-argument overload reuse the
		// last values given here.
		this.isPublish = isPublish;
		this.isCodeEDRPOU = isCEDRPOU;
		return createPKCS10(provType,
							providerName,
							keyLength,
							keyType,
							setExportable,
							subjectName,
							friendlyName);
	}
	
	/**
	 * Generates the key pair, fixes up the subject name, adds the requested extensions and signs
	 * the request with the CSP.
	 */
	public synchronized byte[] createPKCS10(int provType, // 1, 24
										   String providerName,
										   int keyLength, 
										   int keyType,
										   boolean setExportable,
										   String subjectName,
										   String friendlyName) 
			throws KeyException, BadNameException, ASN1Exception, NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
		
		// проверяем тип ключа
		if (keyType != KEY_TYPE_AT_EXCHANGE &&
			keyType != KEY_TYPE_AT_SIGNATURE)
			throw new KeyException("Incorrect Key Type: " + keyType);
		
		// проверяем имя носителя
		if (providerName == null || providerName.isEmpty())
			throw new KeyException("Incorrect Provider Name: " + providerName);
		if (providerName.indexOf("Base Smart Card")!=-1) {
			isSmartCard = true;
		} else {
			isSmartCard = false;
		}
		
		// случайный GUID
		alias = UUID.randomUUID().toString();
		// Only non-smart-card containers get the GUID wrapped in braces; on a smart card the bare
		// GUID is the container name.
		if (!isSmartCard)
			alias = '{' + alias + '}';
		// release handles of any earlier key pair held by this instance
		finalize();
		// генерируем пару ключей
		try {
			keyPair = dll.generateKeyPair(provType, // 1, 24
					                providerName,
					                keyLength,
					                alias,
					                keyType,
					                setExportable);
			// Even a non-null key pair is rejected if the JNI layer reports an error code. The
			// KeyException thrown here is caught below and rethrown as a SignatureException with a
			// "[KeyPair]" prefix.
			if (keyPair == null || dll.lastError != 0 || dll.lastWindowsError != 0)
				throw new KeyException("KeyPair generation error: " + jcsrError.getErrorString(dll.lastError, dll.lastWindowsError));
		} catch (Exception e) {
			// Each char is narrowed to its low 8 bits, and the bytes are then decoded with the
			// platform default charset.
			char[] inVal = e.getMessage().toCharArray();
			byte[] outVal = new byte[inVal.length];
			for (int i=0; i < outVal.length; i++){
				outVal[i] = (byte)inVal[i];
			}
			throw new SignatureException("[KeyPair] " + new String(outVal));
		}
		// подготавливаем открытый ключ	
		byte[] keyValue = keyPair.getPublic().getEncoded();
		java.security.PublicKey pubKey = null;
		// переводим ключ в открытом ассиметричном в ключ JCE
		if (provType == PROV_RSA_FULL_TYPE || provType == PROV_RSA_AES_TYPE)
			pubKey = com.ixvolix.pki.jcsr.csp.MSRSAKeytoJKey.getPublicKey(keyValue);
		else
			throw new KeyException("Not implemented for provider type: " + provType);
		
		// проверяем заполнено ли имя субъекта (CN, C, O, L, etc...)
		Name subjName = null;
		if (subjectName == null || subjectName.trim().isEmpty())
			throw new KeyException("Incorrect Subject Name: " + subjectName);
		
		// проверяем поля С и Stateprovince
		StringBuffer tmpSName = new StringBuffer(subjectName.trim());
		String strLookIn = tmpSName.toString();
		int index = 0;
		int startIndex = 0;
		
		int countryNameIndex = strLookIn.indexOf("C=");
		if (countryNameIndex == -1)
			tmpSName.append(", C=UA"); // если поля C нет, то добавляем поле C=UA
		else { // проверяем поле C
			// Only the two characters after "C=" are compared and replaced, e.g. "C=RU" becomes
			// "C=UA".
			String stringCountryName = strLookIn.substring(countryNameIndex+2, countryNameIndex + 4);
			if (!stringCountryName.equals("UA")) { // проверяем C поле UA или нет
				// заменяем значение поля C на UA
				tmpSName.replace(countryNameIndex, countryNameIndex + 4, "C=UA");
			}
		}
		
		// проверяем, что если L поле Kиїв или Севастополь
		// то не должно быть поля S
		if ((index = tmpSName.lastIndexOf("L=")) != -1) {
		    // The L value runs from the last "L=" up to the next comma, or to the end of the name.
		    startIndex = index + "L=".length();
		    String tmpVal = tmpSName.substring(startIndex);
		    if (tmpVal.indexOf(",") != -1) 
		    	tmpVal = tmpVal.substring(0, tmpVal.indexOf(","));
		    if (tmpVal.equalsIgnoreCase("Київ") ||
		    	tmpVal.equalsIgnoreCase("Киев") ||
		    	tmpVal.equalsIgnoreCase("Севастополь") ||
		    	tmpVal.equalsIgnoreCase("Севастопіль")) {
		    	// Removes the first "S=" field together with its trailing comma. For example,
		    	// "CN=A, L=Київ, S=X" is cut to "CN=A, L=Київ, ", and the check below then drops
		    	// the dangling comma.
		    	if ((index = tmpSName.indexOf("S=")) != -1) {
		    		 StringBuffer tbuf = new StringBuffer(tmpSName.substring(index));
		    		 tmpSName.delete(index, tmpSName.length());
		    		 if (tbuf.indexOf(",") != -1) {
		    			 tmpSName.append(tbuf.substring(tbuf.indexOf(",") + 1));
		    		 }
		    		 // The comparison uses the trimmed length, so a comma followed only by spaces
		    		 // still counts as trailing.
		    		 if (tmpSName.lastIndexOf(",") == (tmpSName.toString().trim().length() - 1)) {
		    			 tmpSName.delete(tmpSName.lastIndexOf(","), tmpSName.length());
		    		 }
		    	}
		    }
		}
		
		// формируем запрос PKCS#10 с именем субъекта и открытым ключом
		subjName = new Name(tmpSName.toString());
		CertificationRequest p10b = new CertificationRequest(pubKey, subjName);
		
		// добавляем атрибут с именем контейнера friendlyName		
		if (friendlyName != null && !friendlyName.isEmpty()) {
			try {
				p10b.addAttribute(new FriendlyName(friendlyName));
			} catch (Exception gee) {
				throw new ASN1Exception(gee.getMessage());
			}
		}
		
		// добавляем расширение о публикации сертификатов
		try {
			// Both extensions carry the same one-byte value 01.
			byte value[] = new byte[1];
			value[0] = 1;
			// промежуточный объект для формирования значения атрибута
			ASN1Sequence seq = new ASN1Sequence();
			// на основе полученного значения формируем расширение для публикации открытого ключа
			if (isPublish) {
				seq.add(new ASN1ObjectIdentifier("1.2.804.2.1.1.1.11.32206929.6.4.0"));
				seq.add(new ASN1OctetString(value));
				// создаем расширение 1.2.804.2.1.1.1.11.32206929.6.4.0 = 01
				p10b.addExtensionRequest(new X509Extension(seq.getEncoded()));
			}
			if (isCodeEDRPOU) {
				// формируем расширение БЕДРПОУ
				ASN1Sequence sda = new ASN1Sequence();
				sda.add(new ASN1ObjectIdentifier("1.2.804.2.1.1.1.11.32206929.6.4.1"));
				sda.add(new ASN1OctetString(value));
				// создаем расширение 1.2.804.2.1.1.1.11.32206929.6.4.1=1
				p10b.addExtensionRequest(new X509Extension(sda.getEncoded()));
			}
		} catch (Exception gee) {
			throw new ASN1Exception(gee.getMessage());
		}
		// определяем алгоритм хеширования и подписи
		String hashAlgo = "SHA-1";
		String sigAlgo = "SHA1withRSA";
		// The hash chosen here must match the signature algorithm set on the request: SHA-1 for
		// PROV_RSA_FULL_TYPE and SHA-256 for PROV_RSA_AES_TYPE.
		if (provType == PROV_RSA_AES_TYPE) {
			hashAlgo = "SHA-256";
			sigAlgo = "SHA256withRSA";
		}
		
        // получаем подписываемые данные из PKCS#10 запроса
		byte tbsBytes[] = null;
        try {
			tbsBytes = p10b.getTBS();
		} catch (Exception gee) {
			throw new ASN1Exception(gee.getMessage());
		}
        // вычисляем значение хэша для подписи
		MessageDigest digest = MessageDigest.getInstance(hashAlgo, "AMB");
		byte[] digestValue = digest.digest(tbsBytes);
        byte[] signValue = null;
		// подписываем хеш закрытым ключом
        try {
        	signValue = dll.signHash(false,
        					   digestValue,
        					   digestValue.length,
        					   hashAlgo,
        					   keyPair.getPublic());
			// As with key generation, a CSP error code fails the call even when a signature came
			// back. The exception is rewrapped below with a "[signHash]" prefix.
			if (signValue == null || dll.lastError != 0 || dll.lastWindowsError != 0)
				throw new SignatureException("Signature generation error: " + jcsrError.getErrorString(dll.lastError, dll.lastWindowsError));
		} catch (Exception e) {
			char[] inVal = e.getMessage().toCharArray();
			byte[] outVal = new byte[inVal.length];
			for (int i=0; i < outVal.length; i++){
				outVal[i] = (byte)inVal[i];
			}
			throw new SignatureException("[signHash] " + new String(outVal));
		}
		
		// CSP возвращает подпись в обратном порядке байт
		Misc.arrayReverse(signValue);
		// подписываем PKCS#10 запрос подписью в алгоритме сформированным CSP
		// и открытым ключом, передавая соответствующий объект сигнатуры
		p10b.setSignature(signValue, new AlgorithmIdentifier(sigAlgo));
		tbsBytes = null;
					
		try {
			// возвращаем DER кодированное представление объекта PKCS#10
			return p10b.getEncoded();
		} catch (Exception gee) {
			throw new ASN1Exception(gee.getMessage());
		}
	}
	
	/**
	 * Requires an earlier createPKCS10 on this instance. Otherwise keyPair is null and the call
	 * fails.
	 */
	public synchronized void installCertificate(byte[] derCert, String subjCN) throws CertificateException {
		
        if (keyPair == null) 
			throw new CertificateException("KeyPair generation error.");
        byte[] certBytes = derCert;
        String cn = subjCN; 
		// A certificate that cannot be parsed is ignored here, and the alias is used as the name
		// instead.
		if (subjCN == null || subjCN.isEmpty()) {
			try {
				java.security.cert.X509Certificate cert = X509Utils.loadCertFromBytes(certBytes);
				cn = X509Utils.getSubjectDNField(cert, "CN");
				cert = null;
			} catch (Exception fnf) { ; }
		}
		// если смарт то устанавливаем случайное имя
		// иначе просто берем СN из сертификата
		if (cn == null || cn.isEmpty() || isSmartCard) {
			cn = alias;
		}
		
		boolean res = false;

		try {
			dll.installCertificate3("MY", cn, certBytes, certBytes.length,
									keyPair.getPublic().getHCryptProvider(),
									keyPair.getPublic().getHCryptKey());
			if (dll.lastError == 0 && dll.lastWindowsError == 0)
				res = true;
		} catch (Exception e) {
			res = false;
		}
		// The native provider and key handles are released on both the success and fallback paths.
		if (res) {
			finalize();
		} else {
			// Вторая попытка сохранения
			try {
				System.out.println("Вторая попытка установить MY");
				// The fallback installs the certificate without the key handles.
				dll.installCertificate2(certBytes, 65536, "MY");
				
				if (dll.lastError != 0 || dll.lastWindowsError != 0) {
					throw new CertificateException(jcsrError.getErrorString(dll.lastError, dll.lastWindowsError));
				}
				
			} catch (Exception e) {
				String errMsg = e.getMessage();
				if (errMsg == null || errMsg.isEmpty())
					errMsg = e.toString();
				String message = getPKCS11Message(errMsg);
				throw new CertificateException(message);
			} finally {
				finalize();
			}
		}
	}
	
	/**
	 * Narrows each char to its low 8 bits before decoding with the platform default charset.
	 */
	static String getPKCS11Message(String msg) {
		char[] inVal = msg.toCharArray();
		byte[] outVal = new byte[inVal.length];
		for (int i=0; i < inVal.length; i++){
			outVal[i] = (byte)inVal[i];
		}
		return new String(outVal);
	}
	
	@Override
	protected synchronized void finalize() {
		// Any failure while releasing the handles is swallowed.
		try {
			if (dll != null && keyPair != null) {
				KeyPair kp = keyPair;
				keyPair = null;
				JCSRJNI.cleanUp(kp.getPublic().getHCryptProvider(), kp.getPublic().getHCryptKey());
			}
		} catch (Throwable e2) {  ; }
	}
}
