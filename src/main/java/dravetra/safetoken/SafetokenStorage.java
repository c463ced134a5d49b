/*
 * Builds a security token from files kept under one directory: a version file whose first two
 * bytes are a short and whose remaining bytes are a number, an identifier text file, and two
 * Seed-encrypted files. The two encrypted files are decrypted with a key made from the user
 * password plus either the UUID held by KeyWrapper (API 23 and up) or the Android ID, then
 * re-encrypted with the raw password bytes. getToken joins these values into a JSON string and
 * encodes it as hex or Base64. The path and keyWrapper set in the constructor are shared by every
 * read.
 */
package dravetra.safetoken;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import dravetra.crypto.Base64;
import dravetra.crypto.Seed;
import dravetra.util.Convert;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

/**
 * Safetoken storage for Android
 * 
 */
class SafetokenStorage {

	/**
	 * All four names must exist directly under path for hasAllFiles to return true.
	 */
	private final static String ID_FILE = "1";
	private final static String P_FILE = "2";
	private final static String VERSION_FILE = "3";
	private final static String R_FILE = "4";
	private final static String KEY_ALIAS = "U";

	protected Context context;
	protected String path = null;


	/**
	 * Turned into a String and passed to KeyWrapper as its keystore alias argument.
	 */
	protected final static byte[] SECRET = new byte[] { 0x74, 0x6F, 0x6B, 0x65, 0x6E, 0x2E, 0x76, 0x65, // "token.vendor.example"
		0x6E, 0x64, 0x6F, 0x72, 0x2E, 0x65, 0x78, 0x61, 0x6D, 0x70, 0x6C, 0x65
	};

	protected KeyWrapper keyWrapper;


	protected SafetokenStorage(Context ctx, String expansionPath) {
		this.context = ctx;

		// With no Context the directory is relative to the process's working directory.
		if(ctx == null) {
			path = ".";  // Use current directory for non-Android systems
		}
		else {
			path = ctx.getFilesDir().toString();
		}

		// For example, a files directory of /data/files with expansionPath "sub" gives
		// /data/files/sub.
		if(expansionPath != null) {
			path += (File.separator + expansionPath);
		}

		// KEY_ALIAS fills KeyWrapper's fileName parameter, so the wrapped UUID file "U" sits in
		// the same directory as the four data files.
		keyWrapper = new KeyWrapper(context, path, KEY_ALIAS, new String(SECRET));
	}


	boolean hasAllFiles() {
		// list() gives null when path is missing or is not a directory, which falls through to
		// false.
		if(new File(path).list() != null) {
			List<String> files = Arrays.asList(new File(path).list());

			if(files.contains(ID_FILE) && files.contains(P_FILE) && files.contains(VERSION_FILE) && files.contains(R_FILE)) {
				return true;
			}
		}

		return false;
	}

	boolean clearAll() {
		// Removes the data files and the key file "U" but leaves the AndroidKeyStore entry in
		// place.
		deleteRecursive(path);
		return !(hasAllFiles());
	}

	/**
	 * Security Token을 발급한다.
	 *  <br/> (Android 전용)
	 * @param userPw 사용자 비밀번호
	 * @param format 출력 포맷 ("base64" or "hex")
	 * @return Security Token (Returns hex string by default)
	 * @throws SafetokenException when not running on Android
	 */
	String getToken(String userPw, String format) throws SafetokenException {
		String token = null;
		StringBuffer buffer;

		if(!KeyWrapper.isAndroid()) {
			throw new SafetokenException("This function is available only on Android");
		}

		// A missing or unreadable version file yields -1, and a missing identifier yields null,
		// which StringBuffer appends as the text null.
		short version = readVersion();
		String identifier = readIdentifier();
		String nHex = getNumberHex();
		// Each of these two calls derives the key again, so on API 23 and up the UUID file is read
		// and decrypted twice.
		String pHex = encryptP(userPw);
		String rHex = encryptR(userPw);

		buffer = new StringBuffer();
		buffer.append("{");
		buffer.append("\"_version\":").append(version);
		buffer.append(",\"_identifier\":").append("\"").append(identifier).append("\"");
		buffer.append(",\"_n\":").append("\"").append(nHex).append("\"");
		buffer.append(",\"_p\":").append("\"").append(pHex).append("\"");
		buffer.append(",\"_r\":").append("\"").append(rHex).append("\"");
		buffer.append("}");

		if(format != null && format.equalsIgnoreCase("base64")) {
			// If format is specified as "base64"
			token = Base64.encode(buffer.toString().getBytes());
		}
		else {
			// If no 'format' is specified
			token = Convert.hexify(buffer.toString().getBytes());
		}

		return token;
	}


	private short readVersion() {
		try {
			return readShort(path + File.separator + VERSION_FILE);
		} catch (FileNotFoundException e) {
			return -1;
		} catch (IOException e) {
			return -1;
		}
	}

	private String readIdentifier() {
		try {
			return readText(path + File.separator + ID_FILE);
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	private BigInteger readNumber() {
		RandomAccessFile rand = null;

		try {
			String vFile = path + File.separator + VERSION_FILE;
			rand = new RandomAccessFile(vFile, "r");

			// Bytes after the two-byte version are the number; a file of exactly 2 bytes gives an
			// empty array, while any failure returns null.
			byte[] blob = new byte[(int)rand.length() - 2];
			rand.seek(2);
			rand.read(blob, 0, blob.length);

			return Convert.bytes2BigInteger(blob);
		} catch (Exception e) {
		} finally {
			if(rand != null) {
				try { rand.close(); } catch (IOException e) { }
			}
		}

		return null;
	}

	private BigInteger decryptP(byte[] key) throws SafetokenException {
		try {
			return Convert.bytes2BigInteger(decryptFile(path + File.separator + P_FILE, key));
		} catch (Exception e) {
			throw new SafetokenException(e);
		}
	}

	private BigInteger decryptR(byte[] key) throws SafetokenException {
		try {
			return Convert.bytes2BigInteger(decryptFile(path + File.separator + R_FILE, key));
		} catch (Exception e) {
			throw new SafetokenException(e);
		}
	}

	private String getNumberHex() throws SafetokenException {
		try {
			return Convert.hexify(Convert.bigInteger2Bytes(readNumber()));
		} catch (Exception e) {
			throw new SafetokenException(e);
		}
	}

	private String encryptP(String userPw) throws SafetokenException {
		try {
			// The stored value is decrypted with the derived key and then re-encrypted under the
			// password bytes alone.
			byte[] pBytes = Convert.bigInteger2Bytes(decryptP(deriveKey(userPw)));

			byte[] ciphertext = encryptBytes(pBytes, userPw.getBytes());

			return Convert.hexify(ciphertext);
		} catch (Exception e) {
			throw new SafetokenException(e);
		}
	}

	private String encryptR(String userPw) throws SafetokenException {
		try {
			byte[] rBytes = Convert.bigInteger2Bytes(decryptR(deriveKey(userPw)));

			byte[] ciphertext = encryptBytes(rBytes, userPw.getBytes());

			return Convert.hexify(ciphertext);
		} catch (Exception e) {
			throw new SafetokenException(e);
		}
	}

	private byte[] readFile(String path) throws FileNotFoundException, IOException {
		RandomAccessFile rand = null;

		try {
			rand = new RandomAccessFile(path, "r");
			// Reads the whole file in a single read call; the length is cast to int.
			byte[] ciphertext = new byte[(int)rand.length()];

			rand.read(ciphertext, 0, ciphertext.length);

			return ciphertext;
		} finally {
			if(rand != null) {
				rand.close();
			}
		}
	}

	private byte[] decryptFile(String path, byte[] key) throws FileNotFoundException, IOException {
		byte[] ciphertext = readFile(path);
		Seed seed = new Seed(key);

		// Output is sized to the ciphertext, so any padding stays in the plaintext passed to
		// bytes2BigInteger.
		byte[] plaintext = new byte[ciphertext.length];
		seed.decrypt_s(ciphertext, 0, ciphertext.length, plaintext, 0);

		return plaintext;
	}

	private String readText(String path) throws FileNotFoundException, IOException {
		byte[] blob = readFile(path);
		return new String(blob);
	}

	private short readShort(String path) throws FileNotFoundException, IOException {
		return Convert.bytes2Short(readFile(path), 0);
	}

	private boolean deleteRecursive(String path) {
		File file = new File(path);

		if(file.isDirectory()) {
			// Deletes only one level, so a nested directory that still holds files stays, and the
			// final delete then returns false.
			for(File f : file.listFiles()) {
				f.delete();
			}
		}

		return file.delete();
	}

	private byte[] decryptBytes(byte[] ciphertext, byte[] key) {
		Seed seed = new Seed(key);
		byte[] plaintext = new byte[ciphertext.length];
		seed.decrypt_s(ciphertext, 0, ciphertext.length, plaintext, 0);

		return plaintext;
	}

	private byte[] encryptBytes(byte[] plaintext, byte[] key) {
		Seed seed = new Seed(key);
		return seed.encrypt_s(plaintext, 0, plaintext.length);
	}

	/**
	 * 사용자 비밀번호로 암호화 키를 생성한다.
	 * @param userPw 사용자 비밀번호 (API 23 이상에서는 저장된 UUID, 미만에서는 Android ID와 함께 사용한다.)
	 * @return sBox 결과
	 */
	private byte[] deriveKey(String userPw) throws SafetokenException {
		byte[] key = null;

		// Off Android the password bytes themselves become the key.
		if(KeyWrapper.isAndroid()) {
			try {
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
					// The UUID is normalised to 32 upper-case hex characters without dashes before
					// it is combined with the password.
					String uuid = keyWrapper.loadUuid().toString().toUpperCase().replace("-","");
					key = new Seed().sBox(uuid, userPw); // UUID
				} else {
					String AndroidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
					key = new Seed().sBox(AndroidID, userPw); // Android ID
				}
			} catch (NoSuchAlgorithmException e) {
				throw new SafetokenException("Fail to get pwd");
			}
		}
		else {
			// 안드로이드가 아닌 경우에는 사용자 비밀번호를 사용
			key = userPw.getBytes();
		}

		return key;
	}

}
