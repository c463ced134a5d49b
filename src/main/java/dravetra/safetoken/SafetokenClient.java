/*
 * Client-side operations on stored tokens: storing, importing, exporting, listing and removing
 * them through a SafetokenStore, and producing RSA-style signatures over OAEP-encoded messages.
 * Passwords handed to the store go through encodePassword, which on Android mixes them with a
 * device value through Seed.sBox. That device value is a UUID kept by a KeyWrapper, or the Android
 * ID before M. Methods without an organization use "default". sign computes em^p mod n with the
 * stored exponent; sign2 and sign3 derive further signatures from an earlier proof, which can be
 * held in instance fields. getSignedData checks a signature by raising it to an odd, hash-derived
 * exponent.
 */
package dravetra.safetoken;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import dravetra.crypto.Oaep;
import dravetra.crypto.Seed;
import dravetra.crypto.Sha2;
import dravetra.util.Convert;
import dravetra.util.SignedData;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class SafetokenClient implements SafetokenClientInterface {
    
    /**
     * Passed to the KeyWrapper and used for the Android ID lookup in encodePassword.
     */
    protected Context context;
    
    //static
    private static SafetokenClient instance = null;
    
        
    //full-size storage
    protected static final String SAFETOKEN_ROOT = ".x8";
    
    /**
     * Key-store alias that getInstance turns into a String with the platform charset and passes to
     * the constructor.
     */
    protected static final byte[] SAFETOKEN_KEY_ALIAS//keystore alias
        = new byte[] {'s','a','f','e','t','o','k','e','n','.','e','i','g','h','t','b','y','t','e','.','c','o','.','k','r'};
    
    //interface
    protected SafetokenStore tokenStore = null;

    /**
     * Its key supplies the UUID that encodePassword uses on Android M and later, and it encrypts
     * the temporary PIN. It is kept under the store's base path with the name "U".
     */
    protected KeyWrapper secureUUID;
    private static final String secureUuidName = "U";
    
    /**
     * The temporary PIN lives only in memory and only in encrypted form. pinExpiry is an absolute
     * System.currentTimeMillis() time and is 0 when no PIN is set.
     */
    private byte[] pin = null;
    private long pinExpiry = 0;

    /**
     * These let sign2(byte[]) and sign3(byte[]) run on a proof set earlier. msgForSign2 is only
     * stored and returned by this class.
     */
    private SafetokenProof tnpForSign2 = null;
    private String msgForSign2 = null;
    private SafetokenProof tnpForSign3 = null;
    
    /**
     * The KeyWrapper object is built here, but its key is created only when ensureSecureUuid finds
     * it missing.
     */
    protected SafetokenClient(Context context, SafetokenStore tokenStore, String alias) {
        this.context = context;
        this.tokenStore = tokenStore;
        secureUUID = new KeyWrapper(context, tokenStore.getBasePath(), secureUuidName, alias);
    }

    /**
     * Lazily builds one shared client backed by a file store under SAFETOKEN_ROOT. The Context
     * from the first call is kept, and later Context arguments are ignored.
     */
    public static synchronized SafetokenClient getInstance(Context context) {
        if (instance == null) {
            SafetokenStore store = new FileSafetokenStore(context, SAFETOKEN_ROOT);
            
            instance = new SafetokenClient(context, store, new String(SAFETOKEN_KEY_ALIAS));
        }
        return instance;
    }
    
    /**
     * ensureSecureUuid runs before encodePassword because, on Android M and later, encoding loads
     * the UUID from the key that this call creates on first use.
     */
    @Override
    public void storeToken(String token, String password)
            throws SafetokenException {
        if (token == null) {
            throw new SafetokenException("invalid args: em is null");
        }
        if (password == null || password.isEmpty()) {
            throw new SafetokenException("invalid args: password is null or empty");
        }
        
        ensureSecureUuid();

        byte[] pwd = encodePassword(password);

        tokenStore.importSafetoken(token, pwd);
    }

    public List<String> getUidList() {
        return getUidList("default");
    }

    public List<String> getUidList(String organization) {
        return tokenStore.listSubdirectories(organization);
    }
    
    public List<String> getOrganizationList() {
        return tokenStore.listRootSubdirectories();
    }

    public List<SafetokenRef> getTokenList(String organization) {
        return tokenStore.listSafetokens(organization);
    }

    public List<SafetokenRef> getTokenList() {
        return tokenStore.listAllSafetokens();
    }

    public SafetokenRef getToken(String uid) {
        return tokenStore.getSafetokenRef(uid, "default");
    }

    public boolean isExistToken(String uid) {
        return tokenStore.hasSafetoken(uid, "default");
    }

    public boolean removeToken(String uid) {
        return tokenStore.deleteSafetoken(uid, "default");
    }

    /**
     * These overloads fill organization with "default". Without data, they sign the random
     * string's bytes. A null random passes null data, and the five-argument form then rejects it.
     */
    public SafetokenProof sign(String uid, String random, String password) throws SafetokenException {
        return sign(uid, "default", random, password, random == null ? null : random.getBytes());
    }

    public SafetokenProof sign(String uid, String random, String password, byte[] data) throws SafetokenException {
        return sign(uid, "default", random, password, data);
    }

    public SignedData getSignedData(String uid, String signature) throws SafetokenException {
        return getSignedData(uid, "default", signature);
    }

    public SafetokenRef getToken(String uid, String organization) {
        return tokenStore.getSafetokenRef(uid, organization);
    }

    public boolean isExistToken(String uid, String organization) {
        return tokenStore.hasSafetoken(uid, organization);
    }

    public boolean removeToken(String uid, String organization) {
        return tokenStore.deleteSafetoken(uid, organization);
    }

    public SafetokenProof sign(String uid, String organization, String random, String password) throws SafetokenException {
        return sign(uid, organization, random, password, random == null ? null : random.getBytes());
    }

    /**
     * All four string arguments must be non-null. The token reference is looked up outside the
     * try. A missing token only fails at token.identifier(), where the NullPointerException is
     * wrapped in SafetokenException.
     */
    public SafetokenProof sign(String uid, String organization, String random, String password, byte[] data)
            throws SafetokenException {
        if (uid == null) {
            throw new SafetokenException("invalid args: uid is null");
        }
        if (organization == null) {
            throw new SafetokenException("invalid args: organization is null");
        }
        if(random == null) {
            throw new SafetokenException("invalid args: random is null");
        }
        if (password == null) {
            throw new SafetokenException("invalid args: password is null");
        }

        SafetokenRef token = getToken(uid, organization);
        // Applies the same encoding that storeToken used before handing the password to the store,
        // and the store's decryption of p and r uses it.
        byte[] pwd = encodePassword(password);

        try {
            BigInteger n = tokenStore.getModulus(uid, organization);

            BigInteger p = tokenStore.getDecryptedP(uid, organization, pwd);

            BigInteger r = tokenStore.getDecryptedR(uid, organization, pwd);

            // When both are given, data is signed instead of random. random still goes into the
            // proof either way.
            byte[] message = null;
            if (data == null) {
                message = random.getBytes();
            } else {
                message = data;
            }

            // The proof's message is not the raw digest but the bytes of its hex text.
            Sha2 sh = new Sha2();
            byte[] buffer = sh.digest(message);
            String hexStr = Convert.hexify(buffer);

            // remainder carries the decrypted r, or null when the store returns none.
            SafetokenProof proof = new SafetokenProof(
                    token.identifier().getBytes(),
                    random.getBytes(),
                    hexStr.getBytes(), // hex of sha-256(message)
                    r == null ? null : Convert.bigInteger2Bytes(r),
                    token.version());

            // The OAEP input is the identifier bytes followed directly by the hex digest bytes,
            // with no separator.
            ByteArrayOutputStream bots = new ByteArrayOutputStream();
            bots.write(proof.identifier());
            bots.write(proof.message());
            buffer = bots.toByteArray();
            bots.close();

            // k is one less than the byte length of n, so em read as an integer stays below n.
            // Since + binds tighter than >>, a 2048-bit n gives (2048 + 7) >> 3 = 256, so k = 255.
            int k = (n.bitLength() + 7 >> 3) - 1;
            Oaep oaep = new Oaep();
            // random is also passed to the OAEP encoder, so the same random value is both in the
            // proof and in the padding input.
            byte[] em = oaep.encode(buffer, proof.random(), k);

            // The encoded block replaces the digest as the proof's message. The signature is then
            // em^p mod n, requested at k + 1 bytes, the byte length of n (256 for a 2048-bit n).
            proof.message(em);

            // y = em ^ p mod n
            BigInteger y = Convert.bytes2BigInteger(em).modPow(p, n);

            // signature = y
            proof.signature(Convert.bigInteger2Bytes(y, k + 1));

            return proof;
        } catch (SafetokenException e) {
            throw e;
        } catch (Exception e) {
            throw new SafetokenException(e);
        }
    }

    /**
     * Verifies a serialized signature. The hex text of SHA-256 over the signed data serves both as
     * the OAEP parameter and, with its bytes read as an integer h, as the base of the odd exponent
     * 2h + 1. The signature raised to that exponent mod n must OAEP-decode to a message that
     * starts with the same hex bytes. A shorter or differing message gives null. Any exception,
     * including an unknown token failing at token.n(), becomes SafetokenException.
     */
    public SignedData getSignedData(String uid, String organization, String signature)
            throws SafetokenException {
        SafetokenRef token = tokenStore.getSafetokenRef(uid, organization);

        try {
            SignedData proof = new SignedData(signature);
            Sha2 sh = new Sha2();
            sh.update(proof.getData());
            String hexStr = Convert.hexify(sh.digest());

            byte[] pwdBytes = hexStr.getBytes();

            // exponent = 2 * hash + 1
            BigInteger exponent = Convert.bytes2BigInteger(pwdBytes).multiply(BigInteger.valueOf(2)).add(BigInteger.ONE);
            BigInteger c = Convert.bytes2BigInteger(proof.getSignature());
            c = c.modPow(exponent, token.n());
            byte[] em = Convert.bigInteger2Bytes(c);

            Oaep oaep = new Oaep();
            byte[] msg = oaep.decode(em, pwdBytes);
            // After this check msg is at least as long as pwdBytes, so the loop compares all of
            // pwdBytes as a prefix of msg. Bytes after that prefix are not checked.
            if (pwdBytes.length > msg.length) { // is message truncated?
                return null;
            }

            for (int i = 0, limit = msg.length < pwdBytes.length ? msg.length
                    : pwdBytes.length; i < limit; i++) {
                if (pwdBytes[i] != msg[i]) {
                    return null;
                }
            }

            return proof;
        } catch (Exception e) {
            throw new SafetokenException(e);
        }
    }

    /**
     * A null reference counts as absent rather than as an error.
     */
    @Override
    public boolean isExistToken(SafetokenRef ref) {
        if (ref == null) {
            return false;
        }

        return tokenStore.hasSafetoken(ref.uid(), ref.organization());
    }
    
    @Override
    public boolean removeToken(SafetokenRef ref) {
        if (ref == null) {
            return false;
        }

        return tokenStore.deleteSafetoken(ref.uid(), ref.organization());
    }
    
    /**
     * Uses the ref's own organization instead of "default".
     */
    public SafetokenProof sign(SafetokenRef ref, String random, String password) throws SafetokenException {
        if (ref == null) {
            throw new SafetokenException("invalid args: tokenRef is null");
        }

        return sign(ref.uid(), ref.organization(), random, password);
    }

    @Override
    public SafetokenProof sign(SafetokenRef ref, String random, String password, byte[] data)
            throws SafetokenException {
        if (ref == null) {
            throw new SafetokenException("invalid args: tokenRef is null");
        }

        return sign(ref.uid(), ref.organization(), random, password, data);
    }
    
    public void setTnpForSign2(SafetokenProof tnpForSign2) {
        this.tnpForSign2 = tnpForSign2;
    }
    
    public SafetokenProof getTnpForSign2() {
        return this.tnpForSign2;
    }
    
    public void setMsgForSign2(String msgForSign2) {
        this.msgForSign2 = msgForSign2;
    }

    public String getMsgForSign2() {
        return this.msgForSign2;
    }
    
    /**
     * Parses the proof from its string form, then applies the byte-array sign2.
     */
    public SafetokenProof sign2(String proofStr, byte[] exp) throws SafetokenException {
        return sign2(new SafetokenProof(proofStr), exp);
    }
    
    /**
     * Raises the earlier signature to 2 * SHA-256(exp) mod n, taking n from the token named by the
     * proof's identifier. Identifier, random, message, remainder and version are copied into a new
     * proof that gets the new signature. No password is needed because only the modulus is read.
     * Unlike sign, the signature bytes are converted without a k + 1 length.
     */
    public SafetokenProof sign2(SafetokenProof proof, byte[] exp) throws SafetokenException {
        if (proof == null) {
            throw new SafetokenException("invalid args: token proof is null");
        }
        if(exp == null) {
            throw new SafetokenException("invalid args: exponent is null");
        }
        
        String[] split = SafetokenRef.getUidOrganization(new String(proof.identifier()));
        
        try {
            BigInteger n = tokenStore.getModulus(split[0], split[1]);
            
            Sha2 sh = new Sha2();
            // The exponent is always even. For example, a digest read as the integer 5 gives the
            // exponent 10.
            BigInteger expBI = Convert.bytes2BigInteger(sh.digest(exp)).multiply(BigInteger.valueOf(2));
            
            SafetokenProof proof2 = new SafetokenProof(proof.identifier()
                                                        , proof.random(), proof.message()
                                                        , proof.remainder(), proof.version());
            //y = signature ^ (2 * sha-256(exp)) mod n
            proof2.signature(Convert.bigInteger2Bytes(Convert.bytes2BigInteger(proof.signature()).modPow(expBI, n)));
            
            return proof2;
        }catch(Exception e) {
            throw new SafetokenException(e);
        }
    }
    
    /**
     * Applies sign2 to the proof previously set with setTnpForSign2.
     * @throws SafetokenException if exp is null or no proof was set
     */
    public SafetokenProof sign2(byte[] exp) throws SafetokenException {
        if (exp == null) {
            throw new SafetokenException("invalid args: exp is null");
        }
        
        // setTnpForSign2 must have been called first. The stored proof is not cleared after use,
        // so repeated calls reuse it.
        if (tnpForSign2 == null) {
            throw new SafetokenException("Not exist a signature for sign2");
        }
        
        return sign2(tnpForSign2, exp);
    }

    public void setTnpForSign3(SafetokenProof tnpForSign3) {
        this.tnpForSign3 = tnpForSign3;
    }
    
    public SafetokenProof getTnpForSign3() {
        return this.tnpForSign3;
    }

    /**
     * Signs the data using the remainder of the given proof as exponent.
     * @param proof proof carrying identifier, random and remainder
     * @param data message to sign
     * @throws SafetokenException
     */
    public SafetokenProof sign3(SafetokenProof proof, byte[] data) throws SafetokenException {
        if (proof == null) {
            throw new SafetokenException("invalid args: token proof is null");
        }
        if (data == null) {
            throw new SafetokenException("invalid args: message is null");
        }
        
        String[] split = SafetokenRef.getUidOrganization(new String(proof.identifier()));
                    
        try {
            BigInteger n = tokenStore.getModulus(split[0], split[1]);
            
            // The exponent is the given proof's remainder; for a proof made by sign this is the
            // decrypted r. So no password or store decryption is needed, and only n is read from
            // the store.
            BigInteger tnpBI = Convert.bytes2BigInteger(proof.remainder());
            
            Sha2 sh = new Sha2();
            byte[] buffer = sh.digest(data);
            String hexStr = Convert.hexify(buffer);
            
            // The new proof's message is the hex of SHA-256(data). Its remainder is null, so it
            // carries no exponent for a later sign3.
            SafetokenProof proof2 = new SafetokenProof(proof.identifier()
                                                        , proof.random(), hexStr.getBytes()  // hex of sha-256(data)
                                                        , null
                                                        , proof.version());

            // From here the steps match sign: identifier plus hex digest, OAEP-encoded to k bytes
            // with the proof's random, raised mod n, and written at k + 1 bytes.
            ByteArrayOutputStream bots = new ByteArrayOutputStream();
            bots.write(proof2.identifier());
            bots.write(proof2.message());
            buffer = bots.toByteArray();
            bots.close();
            
            int k = (n.bitLength() +7>>3) -1;
            Oaep oaep = new Oaep();
            byte[] em = oaep.encode(buffer, proof2.random(), k);
            
            proof2.message(em);
            
            //y = em ^ remainder mod n
            BigInteger sign = Convert.bytes2BigInteger(em).modPow(tnpBI, n);
            
            //signature = y
            proof2.signature(Convert.bigInteger2Bytes(sign, k+1));
            
            return proof2;
        }catch(Exception e) {
            throw new SafetokenException(e);
        }
    }
    
    /**
     * Applies sign3 with the proof previously set with setTnpForSign3.
     * @throws SafetokenException if msg is null or no proof was set
     */
    public SafetokenProof sign3(byte[] msg) throws SafetokenException {
        if (msg == null) {
            throw new SafetokenException("invalid args: msg is null");
        }
        
        // setTnpForSign3 must have been called first. The proof stays set after the call.
        if (tnpForSign3 == null) {
            throw new SafetokenException("Not exist a signature for sign3");
        }
        
        return sign3(tnpForSign3, msg);
    }

    /**
     * Makes sure the device key exists before encoding. The store then receives the raw password
     * bytes and the encoded password, with "hex" as the format name.
     */
    public String importToken(String token, String pwd) throws SafetokenException {
        if (pwd == null || pwd.length() == 0) {
            throw new SafetokenException("Invalid argument: pwd is null");
        }

        ensureSecureUuid();
        
        byte[] encodedPwd = encodePassword(pwd);

        return tokenStore.importSafetokenJson(token, pwd.getBytes(), encodedPwd, "hex");
                                
    }

    /**
     * Export does not create the device key. On Android M and later, encodePassword relies on the
     * key that an earlier storeToken or importToken created.
     */
    public String exportToken(String uid, String pwd) throws SafetokenException {
        return exportToken(uid, "default", pwd);
    }

    public String exportToken(String uid, String organization, String pwd) throws SafetokenException {
        if (pwd == null || pwd.length() == 0) {
            throw new SafetokenException("Invalid argument: pwd is null");
        }
        
        byte[] encodedPwd = encodePassword(pwd);

        // The encoded password comes before the raw bytes here, the reverse of the order
        // importToken uses.
        return tokenStore.exportSafetokenJson(uid, organization, encodedPwd, pwd.getBytes(), "hex");
    }
    
    public String exportToken(SafetokenRef tokenRef, String pwd) throws SafetokenException {
        if (tokenRef == null) {
            throw new SafetokenException("Invalid argument: tokenRef is null");
        }
        
        return exportToken(tokenRef.uid(), tokenRef.organization(), pwd);
    }

    /**
     * Credential blobs are kept per uid and organization. A null ref is an error for store and
     * load but just returns false for remove.
     */
    @Override
    public boolean storeBiometricCredential(SafetokenRef tokenRef, byte[] credential)
            throws SafetokenException {
        if (tokenRef == null) {
            throw new SafetokenException("Invalid argument: tokenRef is null");
        }
        
        return tokenStore.storeBBlob(tokenRef.uid(), tokenRef.organization(), credential);
    }

    @Override
    public byte[] loadBiometricCredential(SafetokenRef tokenRef)
            throws SafetokenException {
        if (tokenRef == null) {
            throw new SafetokenException("Invalid argument: tokenRef is null");
        }
        
        return tokenStore.loadBBlob(tokenRef.uid(), tokenRef.organization());
    }

    @Override
    public boolean removeBiometricCredential(SafetokenRef tokenRef) {
        if (tokenRef == null) {
            return false;
        }

        return tokenStore.removeBBlob(tokenRef.uid(), tokenRef.organization());
    }

    @Override
    public boolean storePatternCredential(SafetokenRef tokenRef, byte[] credential)
            throws SafetokenException {
        if (tokenRef == null) {
            throw new SafetokenException("Invalid argument: tokenRef is null");
        }
        
        return tokenStore.storePBlob(tokenRef.uid(), tokenRef.organization(), credential);
    }

    @Override
    public byte[] loadPatternCredential(SafetokenRef tokenRef)
            throws SafetokenException {
        if (tokenRef == null) {
            throw new SafetokenException("Invalid argument: tokenRef is null");
        }
        
        return tokenStore.loadPBlob(tokenRef.uid(), tokenRef.organization());
    }

    @Override
    public boolean removePatternCredential(SafetokenRef tokenRef) {
        if (tokenRef == null) {
            return false;
        }
        
        return tokenStore.removePBlob(tokenRef.uid(), tokenRef.organization());
    }
    
    /**
     * Rejects a null or empty PIN and a negative duration, then keeps the PIN encrypted with the
     * device key. A PIN set at time t with 30000 ms expires at t + 30000. If encryption fails, the
     * method returns false and leaves any earlier PIN and expiry in place.
     */
    public boolean setAtmPIN(String PIN, Long expiredMillis) {
        if (PIN == null || PIN.isEmpty() || expiredMillis < 0) {
            return false;
        }
        
        try {
            this.pin = secureUUID.encrypt(PIN.getBytes());
            this.pinExpiry = System.currentTimeMillis() + expiredMillis;
        } catch (SafetokenException e) {
            return false;
        }
        
        return true;
    }
    
    /**
     * No PIN gives an empty string rather than an error. After expiry the PIN is wiped and an
     * exception is thrown, so later calls return "". The comparison is strict, so at exactly
     * pinExpiry the PIN is still returned.
     */
    public String getAtmPIN() throws SafetokenException {
        if (pin == null || pin.length == 0) 
        {
            return "";
        }
        else if (System.currentTimeMillis() > pinExpiry) 
        {
            pin = null;
            pinExpiry = 0;
            
            throw new SafetokenException("Temporary pin has expired!");
        }
        
        return new String(secureUUID.decrypt(pin));
    }
    
    public void clearAtmPIN() {
        pin = null;
        pinExpiry = 0;
    }

    /**
     * On Android M and later, the key's UUID is uppercased and stripped of its four hyphens,
     * leaving 32 characters, and mixed with the password by Seed.sBox. Before M, the Android ID
     * plays that role. Outside Android, the password's platform-charset bytes are returned
     * unchanged.
     */
    byte[] encodePassword(String password) throws SafetokenException {
        byte[] encodedPass = null;
        
        if (KeyWrapper.isAndroid()) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String temp = secureUUID.loadUuid().toString().toUpperCase();
                    temp = temp.replace("-", "");
                    
                    encodedPass = new Seed().sBox(temp, password);
                } else {
                    String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    
                    encodedPass = new Seed().sBox(androidId, password);
                }
            } catch (NoSuchAlgorithmException e) {
                throw new SafetokenException("Fail to get pwd");
            }
        } else {
            //Another devices
            encodedPass = password.getBytes();
        }
        
        return encodedPass;
    }
    
    /**
     * Creates the device key only when it is missing, so the UUID that encodePassword reads stays
     * the same across calls. Outside Android it does nothing.
     */
    void ensureSecureUuid() throws SafetokenException {
        if (KeyWrapper.isAndroid()) {
            
            if (secureUUID.hasKey() == false) {
                secureUUID.createKey();
            }
        }
    }
}
