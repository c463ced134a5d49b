package dravetra.safetoken;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import dravetra.util.Convert;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public class SafetokenRelay {
    
	private static final String KEY_PAIR_ALIAS = "SAFETOKEN_RELAY_KEYPAIR";
    private static final int MIN_TOKEN_FIELDS = 4;
    
    /** @brief Encrypt된 Token 데이터의 필드 순서.
        
        identifier-field(em) ::= version | identifier | key | token | data
     */
    private static enum TokenField {
        VERSION,        ///<< version 필드의 위치
        IDENTIFIER,     ///<< identifier 값의 위치
        KEY,            ///<< Relay Key로 Encrypt된 AES 대칭키의 위치
        TOKEN,          ///<< URL에서 전달된 Token 데이터의 위치
        DATA;           ///<< URL에서 전달된 AES 대칭키로 Encrypt된 Data 값의 위치
    }
    
    
    /** @brief Safetoken 가져오기를 위한 암호화용 RSA 키 쌍 생성.
        ENCRYPT, DECRYPT 권한을 갖는 2048bit RSA 키 쌍을 생성한다.
        KeyStore에 저장된다.
        
        @param context   Android Context
        @returns hex 인코딩된 ImportKey를 반환한다.
        @exception       RSA 키 생성의 예외처리
        
        < 동작 순서 >
     
        step 1.  생성된 ImportKey를 EM에 전달한다(Copy to Clipboard / Landing URI / Push / File Save)
        step 2.  EM에서 반환된 Import Token을 SafeM상으로 가져온다. (Input String / File Load / Preferences)
        step 3.  getImportToken() 함수를 호출하여 Token을 복호화 한다.
        step 4.  deleteImportKeyPair() 함수를 호출하여 ImportKey를 삭제한다.
     */ 
    public static String createImportKeyPair(Context context) throws SafetokenException {
    	if (context == null ) {
    		throw new SafetokenException("invalid args: context is null");
    	}
    	
    	PublicKey publicKey = createKeyPair(context);
    	if (publicKey == null) 
    		throw new SafetokenException("Fail to create relay key pair");
    	
    	return Convert.hexify(publicKey.getEncoded());
    }
    
    
    /** @brief Import 용 Relay Key 삭제.
        Import용 Token의 복호화가 끝났거나 실패한 후 생성했던 RSA키 쌍을 삭제한다.
        
        @exception       키스토어 제어의 예외처리. 
        
        < 동작 순서 >
     
        step 1.  생성된 ImportKey를 EM에 전달한다(Copy to Clipboard / Landing URI / Push / File Save)
        step 2.  EM에서 반환된 Import Token을 SafeM상으로 가져온다. (Input String / File Load / Preferences)
        step 3.  getImportToken() 함수를 호출하여 Token을 복호화 한다.
        step 4.  deleteImportKeyPair() 함수를 호출하여 ImportKey를 삭제한다.
            
    */       
    public static void deleteImportKeyPair() throws SafetokenException {
    	try {
    		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.deleteEntry(KEY_PAIR_ALIAS);
    	} catch (Exception e){
    		throw new SafetokenException(e);
    	}
    }
    
    
    /** @brief data 없이 em을 생성한다. */
    public static String exportToken(String pkey, String identifier, String token)
    throws SafetokenException {
        return exportToken(pkey, identifier, token, null);
    }
    
    
    /** @brief EM으로부터 em을 받는다.

        < 동작 순서 >
    
        step 1.  EM에서 서버 응답 token 요청할 때 반드시 pkey 값을 전달한다. 
        step 2.  EM은 pkey와 서버응답 token을 이용하여 em을 생성하여 SafeM에 전달한다.

        @param pkey     SafeM이 생성한 RSA 키의 X.509 코드(hex)
        @param identifier SafeM이 생성한 identifer
        @param token SafeM이 생성한 serverToken
        @param data 함께 암호화할 데이터 (null 또는 빈 문자열이면 생략)
     */
    public static String exportToken(String pkey, String identifier, String token, String data) 
    throws SafetokenException {
        
        if (pkey == null || pkey.isEmpty()) {
            throw new SafetokenException("invalid args: pKey is null or empty");
        }
        
        if (identifier == null || identifier.isEmpty()) {
            throw new SafetokenException("invalid args: identifier is null or empty");
        }

        if (token == null || token.isEmpty()) {
            throw new SafetokenException("invalid args: exportToken is null or empty");
        }

        try {
            // step 1. pKey 값 인코딩
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Convert.unhexify(pkey));
            // pkey 값으로부터 public key 복원
            KeyFactory factory = KeyFactory.getInstance("RSA");
            PublicKey keyFromString = factory.generatePublic(keySpec);     
            if (keyFromString == null) 
                throw new SafetokenException("Fail to create public key");
            
            // step 2. AES 대칭키 생성/인코딩
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            SecureRandom rand = SecureRandom.getInstance("SHA1PRNG");
            keyGen.init(256, rand);
            Key aesKey = keyGen.generateKey();
            if (aesKey == null)
                throw new SafetokenException("Fail to create encryption key");

            // step 3. 토큰 값 암호화 with AES 대칭키
            byte[] encToken = null;
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey);
            encToken = cipher.doFinal(token.getBytes());
            if (encToken == null)
            	throw new SafetokenException("Fail to encrypt token");
            
            byte[] encData = null;
            if (data != null && !data.isEmpty()) {
                cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.ENCRYPT_MODE, aesKey);
                encData = cipher.doFinal(data.getBytes());
            }
            
            // step 4. AES 대칭키 값 RELAY_KEY로 암호화
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keyFromString);         
            byte[] encKey = cipher.doFinal(aesKey.getEncoded());
            if (encKey == null)
            	throw new SafetokenException("Fail to encrypt key");
            
            /* Token 데이터 문자열화 포멧 
             * Token = Hexify(Version) '|' Hexify(Indentifier) '|' Hexify(KeyRSA) '|' Hexify(ServerToken) '|' Hexify(Data)
             * KeyRSA = PublicKey(RelayKey, AES-Security Key)
             * ServerToken = AES(token)
             * Data = AES(Data), data가 있을 때만 추가
            */
            StringBuffer strBuf = new StringBuffer();
            strBuf.append(Convert.hexify(SafetokenVersion.getVersion().getBytes())).append("|")
            	  .append(Convert.hexify(identifier.getBytes())).append("|")
                  .append(Convert.hexify(encKey)).append("|")
                  .append(Convert.hexify(encToken));
            
            if (encData != null) {
                strBuf.append("|").append(Convert.hexify(encData));
            }             
            return strBuf.toString();
        } catch (Exception e) {
            throw new SafetokenException(e);
        }
    }
    
    
    /** @brief SafeM에서 em을 해석하여 identifier을 꺼낸다.
        @param em EM으로 부터 전달 받은 Token 데이터
        @returns  발급 토큰의 Identifier 값
     */
    public static String getIdentifier(String em) {
        
        if (em == null || em.isEmpty())
            return null;
        
        String[] emArr = em.split("\\|");
        if (emArr.length < MIN_TOKEN_FIELDS)
        	return null;

        return new String(Convert.unhexify(emArr[TokenField.IDENTIFIER.ordinal()]));
    }
    
    
    /** @brief em에 포함된 data를 복호화하여 전달한다.
        @param em  EM으로 부터 전달 받은 Token 데이터
        @returns   사용자 정의 데이터, data 필드가 없으면 null
        @exception SafeM의 키 관리 및 데이터 해독 중의 예외사항
     */
    public static String getData(String em) throws SafetokenException {
    	
    	if (em == null || em.isEmpty()) {
    		throw new SafetokenException("invalid args: em is null or empty");
    	}

        String[] emArr = em.split("\\|");
        if (emArr.length < MIN_TOKEN_FIELDS)
        	throw new SafetokenException("Invalid Token");
        
        if ( emArr.length == TokenField.DATA.ordinal()) {
            return null;
        }
        
        byte[] datDecRelay = decryptWithRelayKey(emArr[TokenField.KEY.ordinal()], emArr[TokenField.DATA.ordinal()]);

        if (datDecRelay == null) {
        	throw new SafetokenException("Error! Fail to decrypt data");
        }

        return new String(datDecRelay);
    }
    
    /**  @brief SafeM에서 em을 해석하여 Token을 가져온다. 
                
         EM에서 암호화된 em 파라매터를 통해서 SafeM에서 서버 응답 token 값을 사용할 수 있게 한다.
         @param em   EM으로 부터 전달 받은 Token 데이터
         @returns    가져온 Token 데이터
         @exception  데이터 해독 중의 예외사항
     */
    public static String getImportToken(String em) throws SafetokenException {
    	
    	if (em == null || em.isEmpty())
    		throw new SafetokenException("invalid args: em is null or empty");

        try {
            String[] emArr = em.split("\\|");
            if (emArr.length < MIN_TOKEN_FIELDS)
                throw new SafetokenException("Invalid Token");
            
            byte[] tknDecRelay = decryptWithRelayKey(emArr[TokenField.KEY.ordinal()], emArr[TokenField.TOKEN.ordinal()]);             

            if (tknDecRelay == null) {
                throw new SafetokenException("Error! Fail to decrypt token");
            }

            return new String(tknDecRelay);
        } catch (Exception e){
            throw new SafetokenException(e);
        }
    }

    private static PublicKey createKeyPair(Context context) throws SafetokenException {
        

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            throw new SafetokenException("Not available under API 17(Android 4.2)");
        }
    	
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
            	KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                keyStore.deleteEntry(KEY_PAIR_ALIAS);

                Calendar start = new GregorianCalendar();
                Calendar end = new GregorianCalendar();
                end.add(Calendar.YEAR, 100);

                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context).setAlias(KEY_PAIR_ALIAS)
                        .setSubject(new X500Principal("CN=" + KEY_PAIR_ALIAS)).setSerialNumber(BigInteger.ONE)
                        .setStartDate(start.getTime()).setEndDate(end.getTime()).build();

                KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                kpg.initialize(spec);
                kpg.generateKeyPair();

                KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(KEY_PAIR_ALIAS, null);
                return entry.getCertificate().getPublicKey();                
            } catch (Exception e) {
            	throw new SafetokenException(e);
            }
        } else {
            //- 키저장소 접근을 위한 키저장소 객체생성 
            try {
            	KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                keyStore.deleteEntry(KEY_PAIR_ALIAS);

                KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                KeyGenParameterSpec parameterSpec = new KeyGenParameterSpec.Builder(KEY_PAIR_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4))
                        .setBlockModes(KeyProperties.BLOCK_MODE_ECB).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                        .setDigests(KeyProperties.DIGEST_NONE).setUserAuthenticationRequired(false).build();
                kpg.initialize(parameterSpec);
                kpg.generateKeyPair();

                return keyStore.getCertificate(KEY_PAIR_ALIAS).getPublicKey(); 
            } catch (Exception e) {
            	throw new SafetokenException(e);
            }    
        }
    }
    
    private static byte[] decryptWithRelayKey(String encKey, String encData) throws SafetokenException {
    	try {
    		//- 키저장소 접근을 위한 키저장소 객체생성 
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            PrivateKey pKey = (PrivateKey) keyStore.getKey(KEY_PAIR_ALIAS, null);
            if (pKey == null) 
            	throw new SafetokenException("Error! KeyPair not exist!");
            
            //- Relay Key로 AES 대칭키 복호화
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding" );
            cipher.init(Cipher.DECRYPT_MODE, pKey);
            byte[] aesKey = cipher.doFinal(Convert.unhexify(encKey));
            if (aesKey == null) 
            	throw new SafetokenException("Error! Invalid encKey!");
            
            //- 암호화된 em으로 복호문 얻음
            SecretKeySpec key = new SecretKeySpec(aesKey, "AES");
            cipher = Cipher.getInstance("AES");        
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] decData = cipher.doFinal(Convert.unhexify(encData)); 
            if (decData == null)
            	throw new SafetokenException("Error! Fail to decrypt");

            return decData;
    	} catch (Exception e) {
    		throw new SafetokenException(e);
    	}
    }

}
