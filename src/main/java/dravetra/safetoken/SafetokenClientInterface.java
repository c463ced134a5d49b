package dravetra.safetoken;

public interface SafetokenClientInterface {

    /**
     * store token with another password
     * 
     * <p>
     * in SafetokenClient, the password is encoded with the device identity before storing.
     * </p>
     * 
     * @param token
     * @param password
     * @throws SafetokenException 
     * <li> a token is null.
     * <li> a password is null or empty.
     */
    void storeToken(String token, String password) throws SafetokenException;

    boolean isExistToken(SafetokenRef tokenRef);

    boolean removeToken(SafetokenRef tokenRef);
    
    SafetokenProof sign(SafetokenRef tokenRef, String random, String password, byte[] data) throws SafetokenException;

    boolean storeBiometricCredential(SafetokenRef tokenRef, byte[] credential) throws SafetokenException;

    byte[] loadBiometricCredential(SafetokenRef tokenRef) throws SafetokenException;

    boolean removeBiometricCredential(SafetokenRef tokenRef);

    boolean storePatternCredential(SafetokenRef tokenRef, byte[] credential) throws SafetokenException;

    byte[] loadPatternCredential(SafetokenRef tokenRef) throws SafetokenException;

    boolean removePatternCredential(SafetokenRef tokenRef);
}
