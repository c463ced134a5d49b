package dravetra.safetoken;

import java.math.BigInteger;
import java.util.List;

/**
 * An interface for implementing persistent storage of Safetoken objects.
 * 
 * Every SafetokenStore must have its base path which is a directory path in the native data storage system.
 * Safetoken data should be stored in the base directory structured as follows.
 * <pre>
 * (base path)/
 *   org-id1/
 *     uid1/
 *       1 ... contains "_identifier".
 *       2 ... contains "_p" encrypted with user-specified key.
 *       3 ... contains "_version" followed by "_n".
 *       4 ... contains "_r" encrypted with user-specified key.
 *       5 ... contains "_duid" (if exist).
 *       6 ... contains "_data" (if exist).
 *       B ... contains BBLOB.
 *       P ... contains PBLOB.
 *     uid2/
 *       1 ...
 *       2 ...
 *       3 ...
 *       4 ...
 *       5 ...
 *       6 ...
 *       B ...
 *       P ...
 *   org-id2/
 *     uid1/
 *       1 ...
 *       2 ...
 *       3 ...
 *       4 ...
 *       5 ...
 *       6 ...
 *       B ...
 *       P ...
 * 	uid2/
 *       1 ...
 *       2 ...
 *       3 ...
 *       4 ...
 *       5 ...
 *       6 ...
 *       B ...
 *       P ...
 * </pre>
 * 
 */
interface SafetokenStore {
	
	/**
	 * Retrieves the base path of this SafetokenStore.
	 * @return The base path. 
	 */
	String getBasePath();
	
	/**
	 * Retrieve list of sub-directories name of the given directory specified by argument organization. 
	 * In the argument of the given organization, the base path of this SafetokenStore becomes the root directory.
	 * @param organization The organization ID specify the target sub-directory.
	 * @return The list of sub-directory name of organization.
	 */
	List<String> listSubdirectories(String organization);
	
	/**
	 * Retrieve list of sub-directories name of the base path of this SafetokenStore. 
	 * @return The list of sub-directory name in the base directory.
	 */
	List<String> listRootSubdirectories();
	
	
	/**
	 * Retrieves a SafetokenRef object corresponds the given key ID and organization ID.
	 * @param UID User ID.
	 * @param organization Organization ID.
	 * @return A SafetokenRef object corresponds the given key ID and organization ID.
	 */
	SafetokenRef getSafetokenRef(String UID, String organization);
	
	/**
	 * Retrieves all SafetokenRef objects corresponds to the given organization ID.
	 * @param organization The organization ID.
	 * @return All SafetokenRefs belongs to the given organization ID
	 */
	List<SafetokenRef> listSafetokens(String organization);

	/**
	 * Retrieves all SafetokenRef objects in the base directory.
	 * @return All SafetokenRefs in the base directory.
	 */
	List<SafetokenRef> listAllSafetokens();

	/**
	 * Check the existence of a specified Safetoken.
	 * @param uid The specified user ID.
	 * @param organization The specified organization ID.
	 * @return true if it exists, otherwise false.
	 */
	boolean hasSafetoken(String uid, String organization);
	
	/**
	 * Imports a new Safetoken.
	 * @param tokenData The Safetoken data to import.
	 * @param encryptionKey Specify the key the importing Safetoken's private values are encrypted with.
	 * @return true if key setup process is successfully finished. Otherwise, false.
	 * @throws SafetokenException 
	 */
	boolean importSafetoken(String tokenData, byte[] encryptionKey) throws SafetokenException;
	
	/**
	 * Deletes a specified Safetoken.
	 * @param uid The specified user ID.
	 * @param organization The specified organization ID.
	 * @return true if it is deleted successfully, otherwise false.
	 */
	boolean deleteSafetoken(String uid, String organization);

	/**
	 * Stores the specified B-BLOB.
	 * @param uid The specified user ID.
	 * @param organization The specified organization ID.
	 * @param blob B-BLOB content.
	 * @return true if it is stored successfully, otherwise false.
	 */
	boolean storeBBlob(String uid, String organization, byte[] blob) throws SafetokenException;
	
	/**
	 * Loads the specified B-BLOB.
	 * @param uid The specified user ID.
	 * @param organization The specified organization ID.
	 * @return B-BLOB content.
	 */
	byte[] loadBBlob(String uid, String organization) throws SafetokenException;

	/**
	 * Removes the specified B-BLOB.
	 * @param uid The specified user ID.
	 * @param organization The specified organization ID.
	 * @return true if it is removed successfully, otherwise false.
	 */
	boolean removeBBlob(String uid, String organization);
	
	/**
	 * Stores the specified P-BLOB.
	 * @param uid The specified user ID.
	 * @param organization The specified organization ID.
	 * @param blob P-BLOB content.
	 * @return true if it is stored successfully, otherwise false.
	 */
	boolean storePBlob(String uid, String organization, byte[] blob) throws SafetokenException;

	/**
	 * Loads the specified P-BLOB.
	 * @param uid The specified user ID.
	 * @param organization The specified organization ID. 
	 * @return P-BLOB content.
	 * @throws SafetokenException 
	 */
	byte[] loadPBlob(String uid, String organization) throws SafetokenException;

	/**
	 * Removes the specified P-BLOB.
	 * @param uid The specified user ID.
	 * @param organization The specified organization ID.
	 * @return true if it is removed successfully, otherwise false.
	 */
	boolean removePBlob(String uid, String organization);
	
	/**
	 * Imports a new Safetoken in JSON format.
	 * <br>This function is available only on Android.
	 * @param tokenJson Specify JSON data encoded as specified by encoding parameter.
	 * @param decryptionKey Specify the key that P encrypts. If this parameter is null, the value of P is taken as it is.
	 * @param encryptionKey Specify the key that P encrypts.
	 * @param encoding If it's "base64", the parameter tokenJson is interpreted as base64 encoded. Otherwise, it's interpreted as hex encoded.
	 * @return The identifier of the imported Safetoken.
	 */
	String importSafetokenJson(String tokenJson, byte[] decryptionKey, byte[] encryptionKey, String encoding) throws SafetokenException;

	/**
	 * Exports the specified safetoken in JSON format.
	 * <br>This function is available only on Android.
	 * @param uid Specify user ID.
	 * @param organization Specify organization ID.
	 * @param decryptionKey Specify the key that the source P encrypts.
	 * @param encryptionKey Specify the key that the output P should encrypt. If this parameter is null, value of P is outputted in plain.
	 * @param encoding If it's "base64", the output tokenJson is base64 encoded. Otherwise, it's hex encoded.
	 * @return Exported JSON data.
	 */
	String exportSafetokenJson(String uid, String organization, byte[] decryptionKey, byte[] encryptionKey, String encoding) throws SafetokenException;

	/**
	 * Retrieves modulus of the specified RSA key pair.
	 * @param uid Specify user ID.
	 * @param organization Specify organization ID.
	 * @return Modulus.
	 */
	BigInteger getModulus(String uid, String organization);

	/**
	 * Retrieves decrypted RSA private key.
	 * @param uid Specify user ID.
	 * @param organization Specify organization ID.
	 * @param decryptionKey Key for decrypting RSA private key that is encrypted to be stored.
	 * @return The decrypted RSA private key.
	 */
	BigInteger getDecryptedP(String uid, String organization, byte[] decryptionKey) throws SafetokenException;

	/**
	 * Retrieves the decrypted value of R.
	 * @param uid Specify user ID.
	 * @param organization Specify organization ID.
	 * @param decryptionKey Key for decrypting the value of R that is encrypted to be stored.
	 * @return The decrypted value of R.
	 */
	BigInteger getDecryptedR(String uid, String organization, byte[] decryptionKey) throws SafetokenException;

}
