/*
 * Keeps one token in two file stores and signs with either copy. The main copy sits in a
 * SafetokenSimpleClient and is unlocked by a secret the caller passes. The second copy sits in a
 * SafetokenSSOtpClient and is unlocked by a UUID that client keeps itself. storeToken writes to
 * both stores, removal clears the OTP copy before the main one, and importFromV2Token moves a
 * token from the V2 storage layout into both. One instance is built lazily and shared, and it also
 * holds a proof and message pair for a later sign2 call.
 */
package dravetra.safetoken;

import android.content.Context;

public class SafetokenSSClient implements SafetokenClientInterface {
    private final static String ss1FileSuffix = ".x8ss1";
    private final static String ss2FileSuffix = ".x8ss2";
    /**
     * Service names are stored as byte arrays and turned into Strings with the platform default
     * charset when the clients are built.
     */
    private final static byte serviceName[] = {
      0x73, 0x73, 0x31, 0x2e, 0x73, 0x61, 0x66, 0x65, 0x74, 0x6f, 0x6b, 0x65,
      0x6e, 0x2e, 0x65, 0x69, 0x67, 0x68, 0x74, 0x62, 0x79, 0x74, 0x65, 0x2e,
      0x63, 0x6f, 0x2e, 0x6b, 0x72
     };    
    private final static byte ss2ServiceName[] = {
	0x73, 0x73, 0x32, 0x2e, 0x73, 0x61, 0x66, 0x65, 0x74, 0x6f, 0x6b, 0x65,
	0x6e, 0x2e, 0x65, 0x69, 0x67, 0x68, 0x74, 0x62, 0x79, 0x74, 0x65, 0x2e,
	0x63, 0x6f, 0x2e, 0x6b, 0x72
    };
    private final static byte ssUuidServiceName[] = {
	0x75, 0x75, 0x69, 0x64, 0x2e, 0x73, 0x73, 0x32, 0x2e, 0x73, 0x61, 0x66,
	0x65, 0x74, 0x6f, 0x6b, 0x65, 0x6e, 0x2e, 0x65, 0x69, 0x67, 0x68, 0x74,
	0x62, 0x79, 0x74, 0x65, 0x2e, 0x63, 0x6f, 0x2e, 0x6b, 0x72
    };
    private final static byte defaultServiceName[] = {
      0x73, 0x61, 0x66, 0x65, 0x74, 0x6f, 0x6b, 0x65, 0x6e, 0x2e, 0x65, 0x69,
      0x67, 0x68, 0x74, 0x62, 0x79, 0x74, 0x65, 0x2e, 0x63, 0x6f, 0x2e, 0x6b,
      0x72
     };    
    /**
     * Shared instance, created only through getInstance.
     */
    private static SafetokenSSClient instance = null;
    FileSafetokenStore fileStore;
    private SafetokenSimpleClient simpleClient;
    private SafetokenSSOtpClient otpClient;
    private SafetokenProof signProof;
    private String sign2Message;
    protected Context _context;

    /**
     * The main client gets its own store with the ss1 suffix, and the OTP client gets a separate
     * store with the ss2 suffix, so the two copies of a token never share files.
     */
    protected SafetokenSSClient(Context context) {
        this._context = context;
        
        fileStore = new FileSafetokenStore(context, ss1FileSuffix);
        simpleClient = new SafetokenSimpleClient(context, fileStore, new String(serviceName));
        
        FileSafetokenStore fileStore2 = new FileSafetokenStore(context, ss2FileSuffix);
        otpClient = new SafetokenSSOtpClient(context, fileStore2, new String(ss2ServiceName), new String(ssUuidServiceName));
        // init creates the OTP client's UUID key when none exists yet, so later OTP store, sign
        // and import calls can read a UUID.
        otpClient.init();
    }

    /**
     * Synchronized so two threads cannot both build an instance; only the context from the first
     * call is kept, and later contexts are ignored.
     */
    public static synchronized SafetokenSSClient getInstance(Context context)
    {
        if ( instance == null )
            instance = new SafetokenSSClient(context);

        return instance;
    }

    /* SAFETOKEN SIMPLE INTERFACE */

    public boolean isExistToken() {
	return simpleClient.isExistToken();
    }

    @Override
    public boolean isExistToken(SafetokenRef safetoken) {
        return simpleClient.isExistToken(safetoken);
    }

    public SafetokenRef getToken() {
	return simpleClient.getToken();
    }    
    
    public boolean removeToken() {
        // The OTP copy is removed first, and a failure there returns false with the main copy left
        // in place; for example, if OTP removal fails, the main token still exists afterwards.
        boolean r = otpClient.removeToken();
	if ( r == false )
	    return false;
	
	return simpleClient.removeToken();
    }

    @Override
    public boolean removeToken(SafetokenRef safetoken) {
        // The given reference selects only the main token, while the OTP side removes whichever
        // token its own store lists first.
        boolean r = otpClient.removeToken();
	if ( r == false )
	    return false;
	
        return simpleClient.removeToken(safetoken);
    }

    @Override
    public void storeToken(String token, String em) throws SafetokenException {
        // The main copy is written first. If it throws, nothing reaches the OTP store; if the OTP
        // write throws, the main store has already been replaced.
        simpleClient.storeToken(token, em);
        otpClient.storeToken(token);
    }

    public SafetokenProof sign(String msg, String em) throws SafetokenException {
	return simpleClient.sign(msg, em);
    }

    public SafetokenProof sign(String msg, String em, byte []importantInfo) throws SafetokenException {
	return simpleClient.sign(msg, em, importantInfo);
    }

    @Override
    public SafetokenProof sign(SafetokenRef safetoken, String msg, String em, byte[] importantInfo) throws SafetokenException {
	return simpleClient.sign(safetoken, msg, em, importantInfo);
    }

    public SafetokenProof sign2(SafetokenProof proof, byte []importantInfo) throws SafetokenException {
        return simpleClient.sign2(proof, importantInfo);
    }

    @Override
    public boolean storeBiometricCredential(SafetokenRef safetoken, byte[] credential) throws SafetokenException {
        return simpleClient.storeBiometricCredential(safetoken, credential);
    }

    @Override
    public byte[] loadBiometricCredential(SafetokenRef safetoken) throws SafetokenException {
        return simpleClient.loadBiometricCredential(safetoken);
    }

    @Override
    public boolean removeBiometricCredential(SafetokenRef safetoken) {
        return simpleClient.removeBiometricCredential(safetoken);
    }

    @Override
    public boolean storePatternCredential(SafetokenRef safetoken, byte[] pwp) throws SafetokenException {
        return simpleClient.storePatternCredential(safetoken, pwp);
    }

    @Override
    public byte[] loadPatternCredential(SafetokenRef safetoken) throws SafetokenException {
        return simpleClient.loadPatternCredential(safetoken);
    }

    @Override
    public boolean removePatternCredential(SafetokenRef safetoken) {
        return simpleClient.removePatternCredential(safetoken);
    }

    /* SAFETOKEN OTP INTERFACE */

    public SafetokenProof sign(String message, byte[] key) throws SafetokenException {
        return otpClient.sign(message, key);
    }

    public SafetokenProof sign(String message) throws SafetokenException {
        return otpClient.sign(message);
    }

    /**
     * Only records the pair; sign2(byte[]) later reads the proof, and nothing here validates
     * either value.
     */
    public void setSafetokenProofForSign2(SafetokenProof proof, String message) {
        this.signProof = proof;
        this.sign2Message = message;
    }

    public SafetokenProof getSafetokenProofForSign2() {
        return this.signProof;
    }

    public String getSafetokenProofMsgForSign2() {
        return this.sign2Message;
    }

    /**
     * Uses the proof stored by setSafetokenProofForSign2, so that call must come first.
     */
    public SafetokenProof sign2(byte []importantInfo) throws SafetokenException {
        return simpleClient.sign2(signProof, importantInfo);
    }

    /* Tokens kept in the V2 storage format. */
    public boolean isExistV2Token(String basePath) {
	// Each call builds a fresh SafetokenStorage for the path, so nothing about V2 tokens is
	// cached.
	SafetokenStorage tempStorage = new SafetokenStorage(_context, basePath);
	return tempStorage.hasAllFiles();
    }
    
    public boolean removeV2Token(String basePath) {
	SafetokenStorage tempStorage = new SafetokenStorage(_context, basePath);
	return tempStorage.clearAll();
    }

    /**
     * Returns false, without throwing, for an empty secret, incomplete V2 files, an unreadable
     * token or a failed UUID setup. Otherwise it writes the token to the main store and then the
     * OTP store, and checks each store afterwards.
     */
    public boolean importFromV2Token(String basePath, String em) throws SafetokenException {
	if ( em == null || em.length() == 0 )
	    return false;

	SafetokenStorage tempStorage = new SafetokenStorage(_context, basePath);
	if ( !tempStorage.hasAllFiles() )
	    return false;
	
	String token = tempStorage.getToken(em, "base64");
	if ( token == null )
	    return false;

        try {
            // A secure UUID must exist before deriveKey is called; a failure here becomes a false
            // result.
            simpleClient.createSecureUuid();
        }
        catch (SafetokenException ex) {
            return false;
        }
        
        byte[] ekey = simpleClient.deriveKey(em);
	// The secret is used twice: its bytes are passed directly, and it also feeds the derived key.
	// Success is judged by the isExistToken check below, not by this call's return value.
	fileStore.importSafetokenJson(token, em.getBytes(), ekey, "base64");
	if ( !simpleClient.isExistToken() )
	    return false;
	
	// The OTP copy is encrypted with the key derived from the OTP UUID. A false result at this
	// step leaves the main import already written.
	otpClient.encodeToken(token, em.getBytes(), otpClient.getUuidKey());
	if ( !otpClient.isExistToken() )
	    return false;

	return true;
    }
}
