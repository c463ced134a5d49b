/*
 * Presents a single-token view over SafetokenClient: the current token is the first uid under the
 * first organization the store lists. storeToken and importToken leave at most one token in the
 * store by removing the others. Reference-based calls, credential storage and the sign2 and sign3
 * state pass straight to the wrapped client. deriveKey and createSecureUuid are package-private so
 * SafetokenSSClient and SafetokenSSOtpClient can encrypt with keys from this client.
 */
package dravetra.safetoken;

import android.content.Context;

import dravetra.util.SignedData;

import java.util.List;

public class SafetokenSimpleClient implements SafetokenClientInterface {
    /**
     * Suffix and service name used only by the standalone constructor.
     */
    private final static String fileSuffix = ".x8s";
    private final static byte serviceName[] = {
      0x73, 0x69, 0x6d, 0x70, 0x6c, 0x65, 0x2e, 0x73, 0x61, 0x66, 0x65, 0x74,
      0x6f, 0x6b, 0x65, 0x6e, 0x2e, 0x65, 0x69, 0x67, 0x68, 0x74, 0x62, 0x79,
      0x74, 0x65, 0x2e, 0x63, 0x6f, 0x2e, 0x6b, 0x72
    };    
    private static SafetokenSimpleClient instance = null;
    /**
     * All storage, signing and sign2 or sign3 state live in this wrapped client.
     */
    private SafetokenClient client;

    protected SafetokenSimpleClient(Context context) {
	FileSafetokenStore fileStore = new FileSafetokenStore(context, fileSuffix);
	client = new SafetokenClient(context, fileStore, new String(serviceName));
    }

    /**
     * Used by SafetokenSSClient and SafetokenSSOtpClient so each can pass its own store and
     * service name.
     */
    protected SafetokenSimpleClient(Context context, SafetokenStore fileStore, String serviceName) {
	client = new SafetokenClient(context, fileStore, serviceName);
    }

    public static synchronized SafetokenSimpleClient getInstance(Context context)
    {
	if ( instance == null )
	    instance = new SafetokenSimpleClient(context);
	
	return instance;
    }

    /* SAFETOKEN INTERNAL INTERFACE */

    private String getOrganization() {
	// Which organization counts as first depends on the order getOrganizationList returns.
	List<String> orgList = client.getOrganizationList();
	if ( orgList.size() == 0 )
	    return null;
	    
	return orgList.get(0);
    }
    
    /**
     * Receives null when no organization exists; a null or empty list yields null.
     */
    private String getUid(String organization) {
	List<String> uidList = client.getUidList(organization);
	if ( uidList == null )
	    return null;
	if ( uidList.size() > 0 )
	    return uidList.get(0);

	return null;
    }
    
    public SafetokenRef getToken() {
	String organization = getOrganization();
	String uid = getUid(organization);
	// The uid lookup runs before this check, so getUidList is called with null when the store is
	// empty; either null leads to a null result.
	if ( organization == null || uid == null )
	    return null;
	    
	return client.getToken(uid, organization);
    }

    public boolean isExistToken()
    {
	String organization = getOrganization();
	String uid = getUid(organization);
	if ( organization == null || uid == null )
	    return false;
	    
	return client.isExistToken(uid, organization);
    }

    public boolean removeToken()
    {
	String organization = getOrganization();
	String uid = getUid(organization);
	if ( organization == null || uid == null )
	    return false;
	    
	return client.removeToken(uid, organization);
    }

    @Override
    public void storeToken(String token, String em) throws SafetokenException
    {
	/* remove other safetoken files */
	List<String> orgs = client.getOrganizationList();
	for ( String org : orgs ) {
	    List<String> uids = client.getUidList(org);
	    for ( String uid : uids  ) {
		client.removeToken(uid, org);
	    }
	}

	client.storeToken(token, em);
    }

    public SafetokenProof sign(String msg, String em) throws SafetokenException
    {
	String organization = getOrganization();
	String uid = getUid(organization);
	if ( organization == null || uid == null )
	    return null;

	// The message bytes serve as the important info, and a null message passes null.
	return client.sign(uid, organization, msg, em, msg == null ? null : msg.getBytes());
    }

    public SafetokenProof sign(String msg, String em, byte []importantInfo) throws SafetokenException
    {
	String organization = getOrganization();
	String uid = getUid(organization);
	if ( organization == null || uid == null )
	    return null;
	    
	return client.sign(uid, organization, msg, em, importantInfo);
    }

    public String importToken(String token, String em) throws SafetokenException {
	
	// A null id from the client means the import failed, and nothing is removed.
	String safetokenId = client.importToken(token, em);

	if ( safetokenId == null )
	    return null;

	// Index 0 holds the uid and index 1 the organization, matching the comparisons below.
	String[] parsedSafetokenId = SafetokenRef.getUidOrganization(safetokenId);
	/* remove other safetoken files */
	List<String> orgs = client.getOrganizationList();
	for ( String org : orgs ) {
	    List<String> uids = client.getUidList(org);
	    for ( String uid : uids  ) {
		// Only the imported token survives; any other uid under any organization is removed.
		if ( parsedSafetokenId[0].equals(uid) &&
		     parsedSafetokenId[1].equals(org) )
		    continue;
		client.removeToken(uid, org);
	    }
	}

	return safetokenId;
    }

    public String exportToken(String em) throws SafetokenException {
	String organization = getOrganization();
	String uid = getUid(organization);
	if ( organization == null || uid == null )
	    return null;

        // Exports only the first token found, protected by the given secret.
        return client.exportToken(uid, organization, em);
    }

    public void setTnpForSign2(SafetokenProof tnp) {
	client.setTnpForSign2(tnp);
    }

    public SafetokenProof getTnpForSign2() {
	return client.getTnpForSign2();
    }
    
    public void setMsgForSign2(String msg) {
	client.setMsgForSign2(msg);
    }

    public String getMsgForSign2() {
	return client.getMsgForSign2();
    }    

    /**
     * This overload takes the proof explicitly; the one below relies on state set through
     * setTnpForSign2.
     */
    public SafetokenProof sign2(SafetokenProof tnp, byte []importantInfo) throws SafetokenException {
	return client.sign2(tnp, importantInfo);
    }

    public SafetokenProof sign2(byte []importantInfo) throws SafetokenException {
	return client.sign2(importantInfo);
    }

    public void setTnpForSign3(SafetokenProof tnp) {
	client.setTnpForSign3(tnp);
    }

    public SafetokenProof getTnpForSign3() {
	return client.getTnpForSign3();
    }

    public SafetokenProof sign3(SafetokenProof tnp, byte []importantInfo) throws SafetokenException {
	return client.sign3(tnp, importantInfo);
    }

    public SafetokenProof sign3(byte []importantInfo) throws SafetokenException {
	return client.sign3(importantInfo);
    }    

    /**
     * The key comes from the client's encodePassword; SafetokenSSClient and SafetokenSSOtpClient
     * use it to encrypt imported token JSON.
     */
    byte[] deriveKey(String em) throws SafetokenException {
	return client.encodePassword(em);
    }

    /**
     * Builds signed data with the first token, or returns null when there is none.
     */
    public SignedData getSignedData(String msg) throws SafetokenException {
        String organization = getOrganization();
        String uid = getUid(organization);
        if ( organization == null || uid == null )
            return null;
        
        return client.getSignedData(uid, organization, msg);
    }
    
    /**
     * Callers run this before deriveKey so that a secure UUID exists.
     */
    void createSecureUuid() throws SafetokenException {
	client.ensureSecureUuid();
    }

    @Override
    public boolean isExistToken(SafetokenRef safetoken) {
	// Passes the reference straight through, without the first-token lookup used by the
	// no-argument variants.
	return client.isExistToken(safetoken);
    }

    @Override
    public boolean removeToken(SafetokenRef safetoken) {
	return client.removeToken(safetoken);
    }

    @Override
    public SafetokenProof sign(SafetokenRef safetoken, String msg, String em, byte []importantInfo) throws SafetokenException {
	return client.sign(safetoken, msg, em, importantInfo);
    }

    @Override
    public boolean storeBiometricCredential(SafetokenRef safetoken, byte[] credential) throws SafetokenException {
	return client.storeBiometricCredential(safetoken, credential);
    }

    @Override
    public byte[] loadBiometricCredential(SafetokenRef safetoken) throws SafetokenException {
	return client.loadBiometricCredential(safetoken);
    }

    @Override
    public boolean removeBiometricCredential(SafetokenRef safetoken) {
	return client.removeBiometricCredential(safetoken);
    }

    @Override
    public boolean storePatternCredential(SafetokenRef safetoken, byte[] pwp) throws SafetokenException {
	return client.storePatternCredential(safetoken, pwp);
    }

    @Override
    public byte[] loadPatternCredential(SafetokenRef safetoken) throws SafetokenException {
	return client.loadPatternCredential(safetoken);
    }

    @Override
    public boolean removePatternCredential(SafetokenRef safetoken) {
	return client.removePatternCredential(safetoken);
    }
}
