package dravetra.safetoken;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;

/**
 * 키 파일에 저장된 UUID를 보호한다.
 * <br/>API 23 이상에서는 AndroidKeyStore의 RSA 키로, 미만에서는 Android ID로 만든 AES 키로 암호화한다.
 * 
 * @hide
 */
class KeyWrapper {
	private Context context;
	private String directory;
	private String fileName;
	private String alias;

	protected KeyWrapper(Context context, String path, String fileName, String alias) {
		this.context = context;
		this.directory = path;
		this.fileName = fileName;
		this.alias = alias;
	}

	public String getFilePath() {
		return directory + File.separator + fileName;
	}

	/**
	 * 암호화 키가 존재하는지 확인한다.
	 * @return 있으면 true
	 */
	public boolean hasKey() {
		File file = new File(getFilePath());

		if(!file.exists()) {
			return false;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
				keyStore.load(null);

				if (!keyStore.containsAlias(alias)) {
					return false;
				}

			} catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException e) {
			}
		}

		return true;
	}

	/**
	 * API 23이상의 안드로이드에서 RSA 키가 보안 하드웨어 영역안에서 생성됐는지 확인한다.
	 * <br/>Checks whether RSA key is generated within secure hardware in Android API level 23 or higher
	 * @return 안드로이드 API 레벨이 23 미만인 경우 알 수 없으므로 예외가 발생한다.
	 * @throws SafetokenException in Android API level 22 or lower which not support 'isInsideSecureHardware()'
	 */
	public boolean isKeyInsideSecureHardware() throws SafetokenException {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			throw new SafetokenException("isKeyInsideSecureHardware() is not available under API 23");
		}

		try {
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			if(keyStore == null) {
				return false;
			}

			keyStore.load(null);
			if (!isKeyHardwareBacked((PrivateKey) keyStore.getKey(alias, null))) {
				return false;
			}

			return true;
		} catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException | UnrecoverableEntryException e) {
			return false;
		}
	}

	private boolean isKeyHardwareBacked(PrivateKey key) {
		if(key == null) {
			return false;
		}

		try {
			KeyFactory factory = KeyFactory.getInstance(key.getAlgorithm(), "AndroidKeyStore");
			KeyInfo keyInfo = factory.getKeySpec(key, KeyInfo.class);

			if (!keyInfo.isInsideSecureHardware()) {
				return false;
			}

			return true;
		} catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidKeySpecException e) {
			return false;
		}
	}

	/**
	 * 암호화 키를 생성한다.
	 * @throws SafetokenException when fail to generate key
	 */
	public void createKey() throws SafetokenException {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			try {
				String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				byte[] encryptedUuid = encryptAes(UUID.randomUUID().toString().getBytes(), androidId);

				writeFile(encryptedUuid);

			} catch (FileNotFoundException e) {
				throw new SafetokenException(e);
			} catch (IOException e) {
				throw new SafetokenException(e);
			}
		} else {

			try {
				// 이전의 키 파일이 있다면 삭제 / Delete previous key file
				new File(getFilePath()).delete();


				KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
				keyStore.load(null);

				keyStore.deleteEntry(alias);

				KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
				keyPairGenerator.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
						.setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4))
						.setBlockModes(KeyProperties.BLOCK_MODE_ECB)
						.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
						.setDigests(KeyProperties.DIGEST_NONE)
						.setUserAuthenticationRequired(false)
						.build());

				keyPairGenerator.generateKeyPair();


				byte[] uuidBytes = UUID.randomUUID().toString().getBytes();
				byte[] encryptedUuid = encrypt(uuidBytes);

				writeFile(encryptedUuid);


			} catch (KeyStoreException e) {
				throw new SafetokenException(e);
			} catch (CertificateException e) {
				throw new SafetokenException(e);
			} catch (NoSuchAlgorithmException e) {
				throw new SafetokenException(e);
			} catch (IOException e) {
				throw new SafetokenException(e);
			} catch (NoSuchProviderException e) {
				throw new SafetokenException(e);
			} catch (InvalidAlgorithmParameterException e) {
				throw new SafetokenException(e);
			}
		}
	}

	/**
	 * 암호화 키를 파기한다.
	 * @throws SafetokenException when fail to delete key
	 */
	public void deleteKey() throws SafetokenException {
		// 이전의 키 파일이 있다면 삭제 / Delete previous key file
		new File(getFilePath()).delete();

		try {
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);
			keyStore.deleteEntry(alias);

		} catch (KeyStoreException e) {
			throw new SafetokenException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new SafetokenException(e);
		} catch (CertificateException e) {
			throw new SafetokenException(e);
		} catch (IOException e) {
			throw new SafetokenException(e);
		}
	}

	public UUID loadUuid() throws SafetokenException {
		UUID uuid = null;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			try {
				String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				byte[] decrypted = decryptAes(readBytes(), androidId);

				uuid = UUID.fromString(new String(decrypted));
			} catch (IOException e) {
				throw new SafetokenException(e);
			}
		} else {
			byte[] encryptedUuid, decrypted;
			try {
				encryptedUuid = readBytes();

				decrypted = decrypt(encryptedUuid);

				uuid = UUID.fromString(new String(decrypted));

			} catch (IOException e) {
				throw new SafetokenException(e);
			}
		}

		return uuid;
	}

	/**
	 * public key로 바이트 배열을 암호화한다.
	 * @param bytes 암호화할 데이타
	 * @return 암호화된 데이타
	 * @throws SafetokenException in case that encryption fails
	 */
	public byte[] encrypt(byte[] bytes) throws SafetokenException {
		try {
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);

			PublicKey publicKey = keyStore.getCertificate(alias).getPublicKey();

			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);

			return cipher.doFinal(bytes);
		} catch (KeyStoreException e) {
			throw new SafetokenException(e);
		} catch (IOException e) {
			throw new SafetokenException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new SafetokenException(e);
		} catch (CertificateException e) {
			throw new SafetokenException(e);
		} catch (NoSuchPaddingException e) {
			throw new SafetokenException(e);
		} catch (InvalidKeyException e) {
			throw new SafetokenException(e);
		} catch (IllegalBlockSizeException e) {
			throw new SafetokenException(e);
		} catch (BadPaddingException e) {
			throw new SafetokenException(e);
		}
	}

	/**
	 * private key로 바이트 배열을 복호화한다.
	 * @param bytes 복호화할 데이타
	 * @return 복호화된 데이타
	 * @throws SafetokenException in case of decryption fails
	 */
	public byte[] decrypt(byte[] bytes) throws SafetokenException {
		try {
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);

			PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, null);

			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, privateKey);

			return cipher.doFinal(bytes);
		} catch (KeyStoreException e) {
			throw new SafetokenException(e);
		} catch (IOException e) {
			throw new SafetokenException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new SafetokenException(e);
		} catch (CertificateException e) {
			throw new SafetokenException(e);
		} catch (NoSuchPaddingException e) {
			throw new SafetokenException(e);
		} catch (InvalidKeyException e) {
			throw new SafetokenException(e);
		} catch (UnrecoverableEntryException e) {
			throw new SafetokenException(e);
		} catch (IllegalBlockSizeException e) {
			throw new SafetokenException(e);
		} catch (BadPaddingException e) {
			throw new SafetokenException(e);
		}
	}

	/**
	 * 비밀번호로 SecretKey를 만든다.
	 * @param passwordToHash 비밀번호
	 * @param salt 솔트
	 * @return SecretKey
	 */
	private SecretKey deriveSecretKey(String passwordToHash, byte[] salt) {
		final int iterations = 1000;
		final int keyLength = 256;
		SecretKeyFactory secretKeyFactory;

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1And8bit");
			} else {
				secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			}

			return secretKeyFactory.generateSecret(new PBEKeySpec(passwordToHash.toCharArray(), salt, iterations, keyLength));
		} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
		}

		return null;
	}


	/**
	 * 비밀번호로 AES 암호화한다.
	 * @param clearText 암호화할 데이타
	 * @param passwordToHash 비밀번호
	 * @return 비밀번호로 암호화된 데이타 (솔트 + IV + 암호문)
	 */
	private byte[] encryptAes(byte[] clearText, String passwordToHash) {
		byte[] ciphertext = null;

		if(clearText == null || passwordToHash == null) {
			return null;
		}

		// Generate salt
		SecureRandom secureRandom = new SecureRandom();
		// 20-byte salt
		final byte[] salt = new byte[20];
		secureRandom.nextBytes(salt);

		SecretKey key = deriveSecretKey(passwordToHash, salt);
		if(key == null) {
			return null;
		}

		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);

			byte[] iv = cipher.getParameters().getParameterSpec(IvParameterSpec.class).getIV();
			ciphertext = cipher.doFinal(clearText);

			byte[] outBytes = new byte[salt.length + iv.length + ciphertext.length];
			System.arraycopy(salt, 0, outBytes, 0, salt.length);
			System.arraycopy(iv, 0, outBytes, salt.length, iv.length);
			System.arraycopy(ciphertext, 0, outBytes, salt.length + iv.length, ciphertext.length);

			return outBytes;

		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidParameterSpecException | BadPaddingException | IllegalBlockSizeException e) {
		}

		return null;
	}

	/**
	 * 비밀번호로 AES 복호화한다.
	 * @param ciphertext 암호화된 데이타
	 * @param passwordToHash 비밀번호
	 * @return 복호화된 데이타
	 */
	private byte[] decryptAes(byte[] ciphertext, String passwordToHash) {
		if(ciphertext == null || passwordToHash == null) {
			return null;
		}

		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			ByteBuffer buffer = ByteBuffer.wrap(ciphertext);
			// get the salt
			byte[] salt = new byte[20];
			buffer.get(salt, 0, salt.length);

			SecretKey key = deriveSecretKey(passwordToHash, salt);
			if(key == null) {
				return null;
			}

			// get the iv
			byte[] iv = new byte[cipher.getBlockSize()];
			buffer.get(iv, 0, iv.length);

			// get the ciphertext
			byte[] inBytes = new byte[ciphertext.length - salt.length - iv.length];
			buffer.get(inBytes);

			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));

			return cipher.doFinal(inBytes);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException | InvalidAlgorithmParameterException e) {
		}

		return null;
	}

	/**
	 * 파일에 바이트 배열을 기록한다.
	 * @param bytes 기록할 데이타
	 * @throws FileNotFoundException when fails to find file
	 * @throws IOException when fails to write file
	 */
	private void writeFile(byte[] bytes) throws FileNotFoundException, IOException {
		File file = new File(directory);

		if(!file.exists()) {
			file.mkdirs();
		}

		FileOutputStream fos = new FileOutputStream(getFilePath());
		try {
			fos.write(bytes);
		} finally {
			fos.close();
		}
	}

	/**
	 * 파일을 바이트 배열로 읽는다.
	 * @return 읽은 바이트 배열
	 * @throws FileNotFoundException when fails to find file
	 * @throws IOException when fails to read file
	 */
	private byte[] readBytes() throws FileNotFoundException, IOException {
		RandomAccessFile rand = null;

		try {
			rand = new RandomAccessFile(getFilePath(), "r");
			byte[] bytes = new byte[(int) rand.length()];
			rand.read(bytes, 0, bytes.length);

			return bytes;
		} finally {
			if(rand != null) {
				rand.close();
			}
		}
	}

	/**
	 * 동작 환경이 안드로이드인지 확인한다.
	 * @return 안드로이드 환경인 경우 true
	 */
	protected static boolean isAndroid() {
		if(System.getProperty("java.vm.name").equalsIgnoreCase("Dalvik")) {
			return true;
		}
		else {
			return false;
		}
	}


}
