/*
 * Stores a token whose secret is a UUID generated on the device rather than one a user supplies. A
 * KeyWrapper holds the UUID, and a SafetokenSimpleClient does the storage and signing with the
 * UUID string as its secret. One constructor builds its own store and service names, while the
 * other reuses a store handed in by SafetokenSSClient. init must succeed before any call that
 * reads the UUID. importToken and exportToken move base64 token JSON encrypted with a key derived
 * from that UUID.
 */
package dravetra.safetoken;

import android.content.Context;

import java.io.File;
import java.util.List;

public class SafetokenSSOtpClient {
    private final static String otpFileSuffix = ".x8ssotp";
    /**
     * Tag handed to KeyWrapper along with the base path and service name.
     */
    private final static String otpUuidTag = "SSOTPU"; 
    private final static byte otpServiceName[] = {
	0x73, 0x73, 0x6f, 0x74, 0x70, 0x2e, 0x73, 0x61, 0x66, 0x65, 0x74, 0x6f,
	0x6b, 0x65, 0x6e, 0x2e, 0x65, 0x69, 0x67, 0x68, 0x74, 0x62, 0x79, 0x74,
	0x65, 0x2e, 0x63, 0x6f, 0x2e, 0x6b, 0x72
    };    
    private final static byte otpUuidServiceName[] = {
	0x75, 0x75, 0x69, 0x64, 0x2e, 0x73, 0x73, 0x6f, 0x74, 0x70, 0x2e, 0x73,
	0x61, 0x66, 0x65, 0x74, 0x6f, 0x6b, 0x65, 0x6e, 0x2e, 0x65, 0x69, 0x67,
	0x68, 0x74, 0x62, 0x79, 0x74, 0x65, 0x2e, 0x63, 0x6f, 0x2e, 0x6b, 0x72
    };    
    private static SafetokenSSOtpClient instance = null;
    private SafetokenStore tokenStore;
    private KeyWrapper uuidStore;
    private SafetokenSimpleClient simpleClient;

    protected SafetokenSSOtpClient(Context context) {
	tokenStore = new FileSafetokenStore(context, otpFileSuffix);
	simpleClient = new SafetokenSimpleClient(context, tokenStore, new String(otpServiceName));

	// The UUID lives under the files directory; for example, the files dir /data/files gives
	// /data/files/.x8ssotp.
	String basePath = context.getFilesDir().toString() + File.separator + otpFileSuffix;
	uuidStore = new KeyWrapper(context, basePath, otpUuidTag, new String(otpUuidServiceName));
    }

    protected SafetokenSSOtpClient(Context context, SafetokenStore tokenStore, String tokenServiceName, String uuidServiceName) {
	this.tokenStore = tokenStore;
	simpleClient = new SafetokenSimpleClient(context, tokenStore, tokenServiceName);

	// Uses the shared store's base path, so the UUID sits beside that store's files instead of the
	// standalone suffix path.
	String basePath = context.getFilesDir().toString() + File.separator + tokenStore.getBasePath();
	uuidStore = new KeyWrapper(context, basePath, otpUuidTag, new String(uuidServiceName));	
    }
    
    public static synchronized SafetokenSSOtpClient getInstance(Context context)
    {
	if ( instance == null ) {
	    instance = new SafetokenSSOtpClient(context);
	    // A failed init clears the instance, so this call returns null and the next call tries
	    // again.
	    if ( !instance.init() )
		instance = null;
	}
	
	return instance;
    }

    /**
     * Creates a key only when none exists, so an existing UUID, and every token encrypted under
     * it, survives repeated init calls.
     */
    protected boolean init() {
	if ( !uuidStore.hasKey() ) {
	    try {
		uuidStore.createKey();
	    }
	    catch (SafetokenException ex) {
		return false;
	    }
	}
	
	return true;
    }
    
    /* SAFETOKEN INTERNAL INTERFACE */
    
    public SafetokenRef getToken() {
	return simpleClient.getToken();
    }

    public boolean isExistToken()
    {
	return simpleClient.isExistToken();
    }

    public boolean removeToken()
    {
	return simpleClient.removeToken();
    }

    public void storeToken(String token) throws SafetokenException
    {
	// The UUID string takes the place of the user secret.
	simpleClient.storeToken(token, getUuid());
    }

    public SafetokenProof sign(String msg) throws SafetokenException
    {
	// The message bytes double as the important info; a null message passes null.
	return simpleClient.sign(msg, getUuid(), msg == null ? null : msg.getBytes());
    }

    public SafetokenProof sign(String msg, byte []importantInfo) throws SafetokenException
    {
	return simpleClient.sign(msg, getUuid(), importantInfo);
    }

    public String importToken(String token) throws SafetokenException {
	if ( token == null || token.length() == 0 )
	    throw new SafetokenException("Invalide argument: em");

	try {
	    simpleClient.createSecureUuid();
	}
	catch (SafetokenException ex) {
	    throw new SafetokenException("Fail to create secure uuid");
	}
	
	byte []ekey = simpleClient.deriveKey(getUuid());
	// Unlike encodeToken as called from SafetokenSSClient, no separate user-key bytes are given
	// here; a null id from the store returns null.
	String safetokenId = tokenStore.importSafetokenJson(token, null, ekey, "base64");
	if ( safetokenId == null )
	    return null;

	// Index 0 is compared with uids and index 1 with organizations below.
	String[] parsedSafetokenId = SafetokenRef.getUidOrganization(safetokenId);
	/* remove other safetoken files */
	List<String> orgs = tokenStore.listRootSubdirectories();
	// Deletes every token except the one just imported; for example, stored a/u1 and a/u2 with u2
	// imported leaves only a/u2.
	for ( String org : orgs ) {
	    List<String> uids = tokenStore.listSubdirectories(org);
	    for ( String uid : uids  ) {
		if ( parsedSafetokenId[0].equals(uid) &&
		     parsedSafetokenId[1].equals(org) )
		    continue;
		tokenStore.deleteSafetoken(uid, org);
	    }
	}
	
	return safetokenId;
    }

    public String exportToken() throws SafetokenException {
	SafetokenRef tok = getToken();
	if ( tok == null )
	    return null;
	String uid = tok.uid();
	String org = tok.organization();
	byte []ekey = simpleClient.deriveKey(getUuid());
	// Exports with the same UUID-derived key and null user-key as importToken, so its output can
	// be passed back to importToken.
	return tokenStore.exportSafetokenJson(uid, org, ekey, null, "base64");
    }

    /**
     * Writes under caller-supplied keys; SafetokenSSClient passes the user secret bytes and the
     * key from getUuidKey.
     */
    String encodeToken(String token, byte[] ukey, byte[] ekey) throws SafetokenException {
	return tokenStore.importSafetokenJson(token, ukey, ekey, "base64");
    }

    private String getUuid() throws SafetokenException {
	return uuidStore.loadUuid().toString();
    }

    /**
     * Makes sure the secure UUID exists first, then derives the key from the UUID string.
     */
    byte[] getUuidKey() throws SafetokenException {
	simpleClient.createSecureUuid();
	return simpleClient.deriveKey(getUuid());
    }
}
