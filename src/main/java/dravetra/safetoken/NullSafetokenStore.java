/*
 * Implements every store operation as a no-op that touches no storage and keeps no state. Lists,
 * references, strings, keys and blobs come back as null and every boolean query as false. Unlike
 * FileSafetokenStore, which returns empty lists, it hands callers null lists, and no method here
 * throws the SafetokenException its signature declares.
 */
package dravetra.safetoken;

import android.content.Context;

import java.math.BigInteger;
import java.util.List;

/**
 * A null implementation of SafetokenStore.
 *
 */
class NullSafetokenStore implements SafetokenStore {

	/**
	 * The context is ignored, so no base path is derived and getBasePath stays null.
	 */
	protected NullSafetokenStore(Context context) {
		
	}

	@Override
	public String getBasePath() {
		return null;
	}

	@Override
	public List<String> listSubdirectories(String organization) {
		// Null rather than an empty list, so callers iterating the result must check for null
		// first.
		return null;
	}

	@Override
	public List<String> listRootSubdirectories() {
		return null;
	}

	@Override
	public SafetokenRef getSafetokenRef(String uid, String organization) {
		return null;
	}

	@Override
	public List<SafetokenRef> listSafetokens(String organization) {
		return null;
	}

	@Override
	public List<SafetokenRef> listAllSafetokens() {
		return null;
	}

	@Override
	public boolean hasSafetoken(String uid, String organization) {
		return false;
	}

	@Override
	public boolean importSafetoken(String tokenData, byte[] encryptionKey) throws SafetokenException {
		// Nothing is imported, and false matches the value a failed import check would give.
		return false;
	}

	@Override
	public boolean deleteSafetoken(String uid, String organization) {
		return false;
	}

	@Override
	public String importSafetokenJson(String tokenJson, byte[] decryptionKey,
			byte[] encryptionKey, String encoding) throws SafetokenException {
		// Null stands where a real import returns the identifier.
		return null;
	}

	@Override
	public String exportSafetokenJson(String uid, String organization,
			byte[] decryptionKey, byte[] encryptionKey, String encoding) throws SafetokenException {
		return null;
	}

	@Override
	public BigInteger getModulus(String uid, String organization) {
		return null;
	}

	@Override
	public BigInteger getDecryptedP(String uid, String organization,
			byte[] decryptionKey) throws SafetokenException {
		return null;
	}

	@Override
	public BigInteger getDecryptedR(String uid, String organization,
			byte[] decryptionKey) throws SafetokenException {
		return null;
	}

	@Override
	public boolean storeBBlob(String uid, String organization, byte[] bBLOB) throws SafetokenException {
		return false;
	}
	
	@Override
	public byte[] loadBBlob(String uid, String organization) throws SafetokenException {
		return null;
	}
	
	@Override
	public boolean removeBBlob(String uid, String organization) {
		// False here means not removed, whereas FileSafetokenStore's removeBBlob returns true once
		// the blob can no longer be loaded.
		return false;
	}

	@Override
	public boolean storePBlob(String uid, String organization, byte[] bBLOB) throws SafetokenException {
		return false;
	}
	
	@Override
	public byte[] loadPBlob(String uid, String organization) throws SafetokenException {
		return null;
	}
	
	@Override
	public boolean removePBlob(String uid, String organization) {
		return false;
	}

}
