/*
 * Persists each token as a directory of small files under basePath/organization/uid, one file per
 * field, and rebuilds SafetokenRef objects by reading those files back. The import methods check
 * the uid and organization taken from the identifier and recreate the token directory. They then
 * write the identifier, the p and r values encrypted with the caller's key, a version-prefixed
 * modulus, and the optional duid and data, and delete the directory when a write fails. Field
 * readers turn a missing or unreadable file into null or -1, while the p and r readers wrap
 * failures in SafetokenException. The JSON import and export run only when the VM reports itself
 * as Dalvik.
 */
package dravetra.safetoken;

import android.content.Context;

import dravetra.crypto.Base64;
import dravetra.crypto.Seed;
import dravetra.util.Convert;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A SafetokenStore implementation using file system.
 *
 */
class FileSafetokenStore implements SafetokenStore {
	
	/**
	 * File names inside a token directory; hasSafetoken requires the first four to be present,
	 * while the duid and data files are written only when those fields carry a value.
	 */
	private final static String IDENTIFIER_FILE = "1";
	private final static String P_FILE = "2";
	private final static String N_FILE = "3";
	private final static String R_FILE = "4";
	private final static String DUID_FILE = "5";
	private final static String DATA_FILE = "6";
	
	/**
	 * Blob files sit beside the token fields and are written only by storeBBlob and storePBlob,
	 * never by the import methods.
	 */
	private final static String B_BLOB_FILE = "B";
	private final static String P_BLOB_FILE = "P";
	
	// See SafetokenStore.getBasePath
	protected String basePath = null;
	
	/**
	 * Without a Context the store is rooted relative to the working directory, so a null context
	 * with basePath "st" gives "./st"; with one it sits under the app's private files directory.
	 */
	protected FileSafetokenStore(Context context, String basePath) {
		if (context == null) {
			this.basePath = "." + File.separator + basePath;
		} else {
			this.basePath = context.getFilesDir().toString() + File.separator + basePath;
		}
	}

	@Override
	public String getBasePath() {
		return basePath;
	}

	@Override
	public List<String> listSubdirectories(final String organization) {
		if (organization == null) {
			return new ArrayList<String>();
		}
		String orgPath = basePath + File.separator + organization;
		// Only entries that are directories are kept, so plain files in the organization directory
		// are skipped.
		String[] dirs = (new File(orgPath)).list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				String path = dir.getAbsolutePath() + File.separator + name;
				return (new File(path)).isDirectory();
			}
			});
		// A missing or unreadable organization directory makes File.list return null, which
		// becomes an empty list so callers can loop without a null check.
		if (dirs == null) {
			return new ArrayList<String>();
		}
		// Arrays.asList is fixed-size, so callers cannot add or remove entries of the returned
		// list.
		return Arrays.asList(dirs);
	}

	@Override
	public List<String> listRootSubdirectories() {
		// Same filtering as listSubdirectories but at the root, so each returned name is treated
		// as an organization by listAllSafetokens.
		String[] dirs = (new File(basePath)).list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				String path = dir.getAbsolutePath() + File.separator + name;
				return (new File(path)).isDirectory();
			}
			});
		if (dirs == null) {
			return new ArrayList<String>();
		}
		return Arrays.asList(dirs);
	}

	@Override
	public SafetokenRef getSafetokenRef(String UID, String organization) {
		if (UID == null || UID.length() == 0 || organization == null || organization.length() == 0) {
			return null;
		}
		
		// The identifier file must exist
		String _identifier = getIdentifier(UID, organization);
		// Only the identifier file decides whether a reference is built; duid, data, version and
		// the blob flags are read independently and may be null, -1 or false without making the
		// result null.
		if (_identifier == null) {
			return null;
		}
		
		// Construct the SafetokenRef object
		String _duid = getDuid(UID, organization);
		String _data = getData(UID, organization);
		short _version = getVersion(UID, organization);
		boolean hasBBlob = hasBBlob(UID, organization);
		boolean hasPBlob = hasPBlob(UID, organization);
		return new SafetokenRef(_identifier, _duid, _data, _version, hasBBlob, hasPBlob, this);
	}

	@Override
	public List<SafetokenRef> listSafetokens(String organization) {
		if (organization == null) {
			return new ArrayList<SafetokenRef>();
		}
		List<String> uidList = listSubdirectories(organization);
		ArrayList<SafetokenRef> retval = new ArrayList<SafetokenRef>();
		for (String uid : uidList) {
			// Every subdirectory is passed on, and getSafetokenRef returns null for one without an
			// identifier file, so the list can hold null entries.
			retval.add(getSafetokenRef(uid, organization));
		}
		return retval;
	}

	@Override
	public List<SafetokenRef> listAllSafetokens() {
		List<String> organizationList = listRootSubdirectories();
		ArrayList<SafetokenRef> retval = new ArrayList<SafetokenRef>();
		for (String organization : organizationList) {
			retval.addAll(listSafetokens(organization));
		}		
		return retval;
	}
	
	@Override
	public boolean hasSafetoken(String uid, String organization) {
		if (uid == null || uid.length() == 0) {
			return false;
		}
		String tokenDir = getTokenDir(uid, organization);
		// A missing token directory makes list return null and yields false; otherwise only file
		// names are checked, never their contents.
		if ((new File(tokenDir)).list() == null) {
			return false;
		}
		List<String> fileList = Arrays.asList((new File(tokenDir)).list());
		if (!(fileList.contains(IDENTIFIER_FILE) &&
			fileList.contains(P_FILE) &&
			fileList.contains(N_FILE) &&
			fileList.contains(R_FILE))) {
			return false;
		}
		return true;
	}

	@Override
	public boolean importSafetoken(String tokenData, byte[] encryptionKey) throws SafetokenException {
		Safetoken st = new Safetoken(tokenData);
		// uid and organization come from the parsed identifier and become directory names, so both
		// must pass isPathComponent before anything touches disk.
		String[] s = SafetokenRef.getUidOrganization(st.identifier());
		String uid = s[0];
		String organization = s[1];
		if (!isPathComponent(uid) || !isPathComponent(organization)) {
			throw new SafetokenException("Invalid identifier");
		}
		
		// Prepare a directory to write the token data
		String tokenDir = createTokenDir(uid, organization);
		
		// _IDENTIFIER
		try {
			// Each write step below removes the token directory before rethrowing, so a failed
			// import does not keep a partly written token.
			writeFileBytes(getFilePath(uid, organization, IDENTIFIER_FILE), st.identifier().getBytes());
		} catch (IOException e) {
			deleteRecursively(tokenDir);
			throw new SafetokenException(e);
		}
		
		// _P
		try {
			// p and r are serialized from BigInteger to bytes and encrypted with encryptionKey;
			// getDecryptedP and getDecryptedR read them back with the same key.
			writeEncrypted(getFilePath(uid, organization, P_FILE), Convert.bigInteger2Bytes(st.p()), encryptionKey);
		} catch (Exception e) {
			deleteRecursively(tokenDir);
			throw new SafetokenException(e);
		}

		// _R
		try {
			writeEncrypted(getFilePath(uid, organization, R_FILE), Convert.bigInteger2Bytes(st.r()), encryptionKey);
		} catch (Exception e) {
			deleteRecursively(tokenDir);
			throw new SafetokenException(e);
		}

		// _N
		try {
			String filename = getFilePath(uid, organization, N_FILE);
			byte[] modulus = Convert.bigInteger2Bytes(st.n());
			// N file layout is two version bytes followed by the modulus, so a 128-byte modulus
			// gives a 130-byte file that getVersion reads from offset 0 and getModulus from offset
			// 2.
			byte[] serialized = new byte[2 + modulus.length];
			Convert.short2Bytes(st.version(), serialized, 0);
			System.arraycopy(modulus, 0, serialized, 2, modulus.length);
			writeFileBytes(filename, serialized);
		} catch (Exception e) {
			deleteRecursively(tokenDir);
			throw new SafetokenException(e);
		}
		
		// _DUID
		if (st.duid() != null && st.duid().length() > 0) {
			try {
				writeFileBytes(getFilePath(uid, organization, DUID_FILE), st.duid().getBytes());
			} catch (Exception e) {
				deleteRecursively(tokenDir);
			throw new SafetokenException(e);
			}
		}
		
		// _DATA
		if (st.data() != null && st.data().length() > 0) {
			try {
				writeFileBytes(getFilePath(uid, organization, DATA_FILE), st.data().getBytes());
			} catch (Exception e) {
				deleteRecursively(tokenDir);
				throw new SafetokenException(e);
			}
		}
		
		// The result comes from re-checking the four required files rather than from the writes
		// themselves.
		return this.hasSafetoken(uid, organization);
	}
	
	@Override
	public boolean deleteSafetoken(String uid, String organization) {
		if (uid == null || uid.length() == 0 || organization == null || organization.length() == 0) {
			return false;
		}
		// Rejecting names that are not single path components keeps separators and parent
		// references out of the path that gets deleted.
		if (!isPathComponent(uid) || !isPathComponent(organization)) {
			return false;
		}
		String tokenDir = getTokenDir(uid, organization);
		deleteRecursively(tokenDir);
		
		// Delete the organization directory if empty
		List<String> uidList = listSubdirectories(organization);
		if (uidList.size() == 0) {
			String orgDir = getOrganizationDir(organization);
			deleteRecursively(orgDir);
		}

		// Success means the required files can no longer be found at the token path.
		return !this.hasSafetoken(uid, organization);
	}

	private String getTokenDir(String uid, String organization) {
		// Example: basePath "./st", organization "org" and uid "u1" give "./st/org/u1" where the
		// separator is '/'.
		return basePath + File.separator + organization + File.separator + uid;
	}
	
	private String getOrganizationDir(String organization) {
		return basePath + File.separator + organization;
	}

	// A directory name must be a single path component below its parent.
	private boolean isPathComponent(String name) {
		// Both '/' and '\\' are rejected on every platform, along with ".", ".." and NUL, so "a/b"
		// and ".." fail while "u1" passes.
		return name != null && name.length() > 0
				&& !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& name.indexOf(File.separatorChar) < 0 && name.indexOf('\0') < 0;
	}
	
	private String getFilePath(String uid, String organization, String filename) {
		String sep = File.separator;
		return getTokenDir(uid, organization) + sep + filename;
	}

	// If the target directory already exists, it is deleted together with its files
	// before being created again.
	private String createTokenDir(String uid, String organization) {
		
		// Prepare a directory to write the token data
		String tokenDir = getTokenDir(uid, organization);
		File tokenDirFile = new File(tokenDir);
		if (tokenDirFile.exists()) {
			deleteRecursively(tokenDir);
		}
		// mkdirs also creates the organization directory when this is its first token.
		tokenDirFile.mkdirs();
		
		return tokenDir;
	}
	
	public String getIdentifier(String UID, String organization) {
		if (UID == null || UID.length() == 0 || organization == null || organization.length() == 0) {
			return null;
		}
		try {
			// The whole file is decoded with the platform default charset; a missing file or any
			// read error gives null, which getSafetokenRef treats as no token.
			return readFileString(getFilePath(UID, organization, IDENTIFIER_FILE));
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}
	
	public short getVersion(String UID, String organization) {
		if (UID == null || UID.length() == 0 || organization == null || organization.length() == 0) {
			return -1;
		}
		try {
			// Only the first two bytes of the N file are interpreted, the version prefix written
			// at import; -1 signals bad arguments or an unreadable file.
			return readFileShort(getFilePath(UID, organization, N_FILE));
		}  catch (FileNotFoundException e) {
			return -1;
		} catch (IOException e) {
			return -1;
		}
	}

	public String getData(String UID, String organization) {
		if (UID == null || UID.length() == 0 || organization == null || organization.length() == 0) {
			return null;
		}
		try {
			// Null here usually means the data file was never written because the token had no
			// data.
			return readFileString(getFilePath(UID, organization, DATA_FILE));
		}  catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}
	
	public String getDuid(String UID, String organization) {
		if (UID == null || UID.length() == 0 || organization == null || organization.length() == 0) {
			return null;
		}
		try {
			return readFileString(getFilePath(UID, organization, DUID_FILE));
		}  catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}
	
	public boolean hasBBlob(String UID, String organization) {
		// Reports whether the blob file exists without reading it; the arguments go into the path
		// as given.
		String filePath = getFilePath(UID, organization, B_BLOB_FILE);
		return (new File(filePath)).exists();
	}

	public boolean hasPBlob(String UID, String organization) {
		String filePath = getFilePath(UID, organization, P_BLOB_FILE);
		return (new File(filePath)).exists();
	}
	
	private byte[] readFileBytes(String filename) throws FileNotFoundException, IOException {
		RandomAccessFile f = null;
		try {
			f = new RandomAccessFile(filename, "r");
			// The array is sized from the file length cast to int and filled by one read call; the
			// finally block closes the file even when reading throws.
			byte[] bin = new byte[(int)f.length()];
			f.read(bin, 0, bin.length);
			return bin;
		} finally {
			if (f != null) {
				f.close();
			}
		}
	}
	
	@SuppressWarnings("unused")
	private String readFileHex(String filename) {
		try {
			// Any read or conversion failure is turned into null instead of an exception.
			return Convert.hexify(readFileBytes(filename));
		} catch (Exception e) {
			return null;
		}
	}
	
	private void writeFileBytes(String filepath, byte[] data) throws IOException {
		// FileOutputStream truncates an existing file, so each write replaces the previous content
		// rather than appending.
		FileOutputStream outputStream = new FileOutputStream(new File(filepath));
		try {
			outputStream.write(data);
		} finally {
			outputStream.close();
		}
	}
	
	private void writeEncrypted(String filepath, byte[] plainData, byte[] encryptionKey) throws NullPointerException, IllegalArgumentException, IOException {
		// A new Seed instance is built from the key on every call, and the output of encrypt_s is
		// what lands on disk; readDecrypted reverses it with the same key.
		Seed seed = new Seed(encryptionKey);
		byte[] encrypted = seed.encrypt_s(plainData, 0, plainData.length);
		writeFileBytes(filepath, encrypted);
	}

	private byte[] readDecrypted(String filepath, byte[] encryptionKey) throws FileNotFoundException, IOException {
		byte[] encrypted = readFileBytes(filepath);
		Seed seed = new Seed(encryptionKey);
		// The output buffer is sized to the ciphertext, so the result has as many bytes as the
		// file.
		final byte[] decrypted = new byte[encrypted.length];
		seed.decrypt_s(encrypted, 0, encrypted.length, decrypted, 0);
		return decrypted;
	}
	
	private String readFileString(String filepath) throws FileNotFoundException, IOException {
		byte[] data = readFileBytes(filepath);
		return new String(data);
	}
	
	private short readFileShort(String filepath) throws FileNotFoundException, IOException {
		byte[] data = readFileBytes(filepath);
		// Needs at least two bytes in the file; the short is read from offset 0 by
		// Convert.bytes2Short.
		return Convert.bytes2Short(data, 0);
	}
	
	private boolean deleteRecursively(String target) {
		File tmp = new File(target);
		// Deletes the files directly inside a directory, then the target itself; the return value
		// is that of the final delete, which fails while the directory still has entries.
		if (tmp.isDirectory()) {
			File[] children = tmp.listFiles();
			for (File child: children) {
				child.delete();
			}
		}
		return tmp.delete();
	}

	private byte[] decryptBytes(byte[] encryptedData, byte[] encryptionKey) {
		// In-memory counterparts of readDecrypted and writeEncrypted, used for the p and r values
		// carried as hex in JSON.
		Seed seed = new Seed(encryptionKey);
		final byte[] decrypted = new byte[encryptedData.length];
		seed.decrypt_s(encryptedData, 0, encryptedData.length, decrypted, 0);
		return decrypted;
	}
	
	private byte[] encryptBytes(byte[] plainData, byte[] encryptionKey) {
		Seed seed = new Seed(encryptionKey);
		return seed.encrypt_s(plainData, 0, plainData.length);
	}
	
	@Override
	public String importSafetokenJson(String tokenJson, byte[] decryptionKey, byte[] encryptionKey, String encoding) throws SafetokenException {		
		// This function is available only on Android.
		if (!isAndroid()) {
			throw new SafetokenException("This function is available only on Android");
		}

		// Check the argument
		if (tokenJson == null || tokenJson.length() == 0 || encryptionKey == null || encryptionKey.length == 0) {
			throw new SafetokenException("Invalid argument");
		}

		// Parse the encoded JSON
		String json = "";
		try {
			// Any encoding other than "base64" (case-insensitive), including null, makes the input
			// be read as hex.
			if (encoding != null && encoding.equalsIgnoreCase("base64")) {
				json = new String(Base64.decode(tokenJson));
			} else {
				json = new String(Convert.unhexify(tokenJson));
			}
			JSONObject parsedJson = new JSONObject(json);
			
			// Read the token fields from the parsed JSON
			short version;
			// org.json hands numbers back as Integer or Long depending on size, so each is
			// narrowed to short, which keeps the low 16 bits.
			Object _version = parsedJson.get("_version");
			if (_version instanceof Short) {
				version = ((Short)_version).shortValue();
			} else if (_version instanceof Integer) {
				version = ((Integer)_version).shortValue();
			} else if (_version instanceof Long) {
				version = ((Long)_version).shortValue();
			} else {
				throw new SafetokenException("Invalid version");
			}
			// get throws JSONException when a required key is absent, and the outer catch wraps it
			// in SafetokenException.
			String identifier = (String) parsedJson.get("_identifier");
			String n = (String) parsedJson.get("_n");
			String p = (String) parsedJson.get("_p");
			String r = (String) parsedJson.get("_r");
			String duid = null;
			if (parsedJson.has("_duid")) {
				duid = (String) parsedJson.get("_duid");
			}
			String data = null;
			if (parsedJson.has("_data")) {
				// data travels as hex in the JSON and is stored as decoded text, matching the
				// hexify step in exportSafetokenJson.
				byte[] dataBin = Convert.unhexify((String) parsedJson.get("_data"));
				data = new String(dataBin);
			}
		
			String[] s = SafetokenRef.getUidOrganization(identifier);
			String uid = s[0];
			String organization = s[1];
			// Checked before createTokenDir because the identifier decides which directory gets
			// wiped and rewritten.
			if (!isPathComponent(uid) || !isPathComponent(organization)) {
				throw new SafetokenException("Invalid identifier");
			}

			// Prepare a directory to write the token data
			String tokenDir = createTokenDir(uid, organization);
			try {
				// IDENTIFIER
				writeFileBytes(getFilePath(uid, organization, IDENTIFIER_FILE), identifier.getBytes());

				// P
				String filePath = getFilePath(uid, organization, P_FILE);
				// With a decryptionKey the incoming p is decrypted first and then encrypted under
				// encryptionKey; without one the hex bytes are taken as plaintext and encrypted
				// once.
				if (decryptionKey != null) {
					writeEncrypted(filePath, decryptBytes(Convert.unhexify(p), decryptionKey), encryptionKey);
				} else {
					writeEncrypted(filePath, Convert.unhexify(p), encryptionKey);
				}

				// R
				filePath = getFilePath(uid, organization, R_FILE);
				if (decryptionKey != null) {
					writeEncrypted(filePath, decryptBytes(Convert.unhexify(r), decryptionKey), encryptionKey);
				} else {
					writeEncrypted(filePath, Convert.unhexify(r), encryptionKey);
				}

				// N
				String filename = getFilePath(uid, organization, N_FILE);
				// Same two-byte version prefix layout as importSafetoken, with the modulus taken
				// straight from its hex form.
				byte[] modulus = Convert.unhexify(n);
				byte[] serialized = new byte[2 + modulus.length];
				Convert.short2Bytes(version, serialized, 0);
				System.arraycopy(modulus, 0, serialized, 2, modulus.length);
				writeFileBytes(filename, serialized);
				
				// _DUID
				if (duid != null) {
					writeFileBytes(getFilePath(uid, organization, DUID_FILE), duid.getBytes());
				}
				
				// _DATA
				if (data != null) {
					writeFileBytes(getFilePath(uid, organization, DATA_FILE), data.getBytes());
				}

				return identifier;
			} catch (Exception e) {
				deleteRecursively(tokenDir);
				throw new SafetokenException(e);
			}
		} catch (JSONException e) {
			throw new SafetokenException(e);
		}
	}

	@Override
	public String exportSafetokenJson(String uid, String organization, byte[] decryptionKey, byte[] encryptionKey, String encoding) throws SafetokenException {
		// This function is available only on Android.
		if (!isAndroid()) {
			throw new SafetokenException("This function is available only on Android");
		}

		// Check the argument
		if (uid == null || uid.length() == 0 || organization == null || organization.length() == 0) {
			throw new SafetokenException("Invalid argument");
		}
		
		// Each piece is read on its own. A missing piece comes back as null or -1 instead of
		// aborting the export, but p or r that can't be read aborts it.
		short version = getVersion(uid, organization);
		String identifier = getIdentifier(uid, organization);
		String n = getModulusHex(uid, organization);
		// p and r are decrypted with decryptionKey and, when encryptionKey is non-null, encrypted
		// under it again before hex encoding.
		String p = getEncodedP(uid, organization, decryptionKey, encryptionKey);
		String r = getEncodedR(uid, organization, decryptionKey, encryptionKey);
		String duid = getDuid(uid, organization);
		String data = getData(uid, organization);

		// Fields are appended in the order version, identifier, n, p, r, then the optional duid
		// and data, which is the set importSafetokenJson reads.
		StringBuffer buffer = new StringBuffer("{");

		// VERSION
		buffer.append("\"_version\":").append(version);

		// IDENTIFIER
		buffer.append(",\"_identifier\":").append("\"").append(identifier).append("\"");

		// N
		buffer.append(",\"_n\":").append("\"").append(n).append("\"");
	
		// P
		buffer.append(",\"_p\":").append("\"").append(p).append("\"");
		
		// R
		buffer.append(",\"_r\":").append("\"").append(r).append("\"");
		
		// DUID
		if (duid != null) {
			buffer.append(",\"_duid\":").append("\"").append(duid).append("\"");
		}
		
		// DATA
		if (data != null) {
			// data is hex encoded so it travels as a plain JSON string, and importSafetokenJson
			// unhexifies it.
			String dataHex = Convert.hexify(data.getBytes());
			buffer.append(",\"_data\":").append("\"").append(dataHex).append("\"");
		}

		buffer.append("}");
		
		// Encode entire JSON string and return it
		String encodedJson;
		// Same rule as import: only "base64", ignoring case, selects base64; anything else,
		// including null, gives hex.
		if (encoding != null && encoding.equalsIgnoreCase("base64")) {
			encodedJson = Base64.encode(buffer.toString().getBytes());
		} else {
			encodedJson =  Convert.hexify(buffer.toString().getBytes());
		}
		return encodedJson;
	}

	@Override
	public BigInteger getModulus(String uid, String organization) {
		if (uid == null || uid.length() == 0 || organization == null || organization.length() == 0) {
			return null;
		}
		RandomAccessFile f = null;
		try {
			f = new RandomAccessFile(getFilePath(uid, organization, N_FILE), "r");
			// The first two bytes hold the version
			byte[] nBin = new byte[(int)f.length() - 2];
			f.seek(2L);
			f.read(nBin, 0, nBin.length);
			return Convert.bytes2BigInteger(nBin);
		} catch (Exception e) {
			return null;
		} finally {
			if (f != null) {
				try {
					f.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private String getModulusHex(String uid, String organization) {
		try {
			// Any exception during the conversion becomes null, so the export writes a null value
			// instead of aborting.
			return Convert.hexify(Convert.bigInteger2Bytes(getModulus(uid, organization)));
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public BigInteger getDecryptedP(String uid,
			String organization, byte[] decryptionKey)
			throws SafetokenException {
		try {
			// Any failure, including a missing P file, comes back as SafetokenException.
			byte[] pBin = readDecrypted(getFilePath(uid, organization, P_FILE), decryptionKey);
			return Convert.bytes2BigInteger(pBin);
		} catch (Exception e) {
			throw new SafetokenException(e);
		}
	}

	private String getEncodedP(String uid, String organization, byte[] decryptionKey, byte[] encryptionKey) throws SafetokenException {
		try {
			BigInteger pP = getDecryptedP(uid, organization, decryptionKey);
			// The value goes through BigInteger before encryption, so the exported bytes come from
			// bigInteger2Bytes rather than from the raw decrypted buffer.
			byte[] pPBin = Convert.bigInteger2Bytes(pP);
			if (encryptionKey != null) {
				return Convert.hexify(encryptBytes(pPBin, encryptionKey));
			} else {
				return Convert.hexify(pPBin);
			}
		} catch (Exception e) {
			throw new SafetokenException(e);
		}
	}

	@Override
	public BigInteger getDecryptedR(String uid,
			String organization, byte[] decryptionKey)
			throws SafetokenException {
		try {
			byte[] rBin = readDecrypted(getFilePath(uid, organization, R_FILE), decryptionKey);
			return Convert.bytes2BigInteger(rBin);
		} catch (Exception e) {
			throw new SafetokenException(e);
		}
	}

	private String getEncodedR(String uid, String organization, byte[] decryptionKey, byte[] encryptionKey) throws SafetokenException {
		try {
			// Mirrors getEncodedP for the R file.
			BigInteger pR = getDecryptedR(uid, organization, decryptionKey);
			byte[] pRBin = Convert.bigInteger2Bytes(pR);
			if (encryptionKey != null) {
				return Convert.hexify(encryptBytes(pRBin, encryptionKey));
			} else {
				return Convert.hexify(pRBin);
			}
		} catch (Exception e) {
			throw new SafetokenException(e);
		}
	}

	// Check if it is being executed on Android.
	private boolean isAndroid() {
		// Compares the java.vm.name system property with "Dalvik", ignoring case; both JSON
		// methods depend on this check.
		if (System.getProperty("java.vm.name").equalsIgnoreCase("Dalvik")) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean storeBBlob(String uid, String organization, byte[] bBLOB) throws SafetokenException {
		String filePath = getFilePath(uid, organization, B_BLOB_FILE);
		try {
			// Overwrites any previous blob; true means the file exists after the write.
			writeFileBytes(filePath, bBLOB);
		} catch (IOException e) {
			throw new SafetokenException(e);
		}
		return (new File(filePath)).exists();
	}
	
	@Override
	public byte[] loadBBlob(String uid, String organization) throws SafetokenException {
		try {
			return readFileBytes(getFilePath(uid, organization, B_BLOB_FILE));
		} catch (FileNotFoundException e) {
			throw new SafetokenException(e);
		} catch (IOException e) {
			throw new SafetokenException(e);			
		}
	}
	
	@Override
	public boolean removeBBlob(String uid, String organization) {
		String filePath = getFilePath(uid, organization, B_BLOB_FILE);
		(new File(filePath)).delete();
		// The delete result is not used; a load is tried afterwards, and the method returns true
		// exactly when that load throws, meaning the blob can no longer be read.
		boolean hasError = false;
		try {
			loadBBlob(uid, organization);
		} catch (SafetokenException e) {
			hasError = true;
		}
		return hasError;
	}

	@Override
	public boolean storePBlob(String uid, String organization, byte[] bBLOB) throws SafetokenException {
		String filePath = getFilePath(uid, organization, P_BLOB_FILE);
		try {
			// Same as storeBBlob, but for the P blob file.
			writeFileBytes(filePath, bBLOB);
		} catch (IOException e) {
			throw new SafetokenException(e);
		}
		return (new File(filePath)).exists();
	}
	
	@Override
	public byte[] loadPBlob(String uid, String organization) throws SafetokenException {
		try {
			return readFileBytes(getFilePath(uid, organization, P_BLOB_FILE));
		} catch (FileNotFoundException e) {
			throw new SafetokenException(e);
		} catch (IOException e) {
			throw new SafetokenException(e);			
		}
	}
	
	@Override
	public boolean removePBlob(String uid, String organization) {
		String filePath = getFilePath(uid, organization, P_BLOB_FILE);
		(new File(filePath)).delete();
		// Same check as removeBBlob: true only when loading the P blob afterwards throws.
		boolean hasError = false;
		try {
			loadPBlob(uid, organization);
		} catch (SafetokenException e) {
			hasError = true;
		}
		return hasError;
	}

}
