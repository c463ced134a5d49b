/*
 * Handles tokens bound to one device. A token is accepted only when the hash part of its
 * identifier matches the hex SHA-1 of this device's UUID. It is then stored and used through a
 * SafetokenSimpleClient with that UUID string as the password. The UUID comes from a KeyWrapper
 * kept under the app's files directory, and getInstance creates its key before returning.
 * storeToken first calls checkAvailable, which requires Android M or later and a key held in
 * secure hardware.
 */
package dravetra.safetoken;

import android.content.Context;
import android.os.Build;

import dravetra.crypto.Sha1;
import dravetra.util.Convert;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class SafetokenDeviceClient {
    
    //directory
    private static final String storeRoot = ".x8d";
    
    //Android KeyStore Alias
    private static final byte[] deviceKeyAlias//keystore service name
        = new byte[] {'d','e','v','i','c','e','.','s','a','f','e','t','o','k','e','n','.','e','i','g','h','t','b','y','t','e','.','c','o','.','k','r'};

    private static final byte[] uuidKeyAlias//keystore service alias
        = new byte[] {'u','u','i','d','.','d','e','v','i','c','e','.','s','a','f','e','t','o','k','e','n','.','e','i','g','h','t','b','y','t','e','.','c','o','.','k','r'};

    private static final String deviceUuidName = "DU";
    
    private SafetokenSimpleClient simpleClient;
    private KeyWrapper secureUuid;
    
    //static
    private static SafetokenDeviceClient instance = null;
    
    /**
     * The key wrapper's directory is built from getFilesDir and the same root name that is given
     * to the store.
     */
    protected SafetokenDeviceClient(Context context) {
        SafetokenStore store = new FileSafetokenStore(context, storeRoot);
        simpleClient = new SafetokenSimpleClient(context, store, new String(deviceKeyAlias));
        
        String path = context.getFilesDir().toString() + File.separator + storeRoot;
        secureUuid = new KeyWrapper(context, path, deviceUuidName, new String(uuidKeyAlias));
    }

    /**
     * If init cannot create the key, the instance is dropped and null is returned, so the next
     * call tries again from scratch.
     */
    public static synchronized SafetokenDeviceClient getInstance(Context context) {
        if (instance == null) {
            instance = new SafetokenDeviceClient(context);
            
            if (instance.init() == false) {
                instance = null;
            }
        }
        
        return instance;
    }
    
    protected boolean init() {
        if (secureUuid.hasKey() == false) {
            try {
                secureUuid.createKey();
            } catch (SafetokenException e) {
                return false;
            }
        }
        
        return true;
    }

    /**
     * Hex of SHA-1 over the UUID's 36-character text form. Returns null if the key cannot be
     * loaded or SHA-1 is unavailable, and storeToken's equalsIgnoreCase comparison is then false.
     */
    public String getDeviceHash() {
        try {
            UUID uuid = secureUuid.loadUuid();
            
            Sha1 sh = new Sha1();
            sh.update(uuid.toString().getBytes());
            return Convert.hexify(sh.digest());
            
        } catch (NoSuchAlgorithmException | SafetokenException e) {
            return null;
        }
    }
    
    public SafetokenRef getToken() {
        return simpleClient.getToken();
    }

    public boolean isExistToken() {
        return simpleClient.isExistToken();
    }

    public boolean removeToken() {
        return simpleClient.removeToken();
    }
    
    /**
     * <p>
     * @param token
     * @throws SafetokenException
     * <li> the device does not support secure storage.
     * <li> a token is not issued for this device.
     * </p>
     */
    public void storeToken(String token) throws SafetokenException {
        checkAvailable();
        
        Safetoken btoken = new Safetoken(token);
        // The identifier's text after ":" is compared with getDeviceHash, ignoring case, so a
        // token issued for another device is refused before anything is stored.
        String[] secpair = btoken.identifier().split(":");
        String tokenHash = secpair[1];
        
        if (tokenHash != null && tokenHash.equalsIgnoreCase(getDeviceHash())) {
            // The device UUID string serves as the password, so no user secret is involved; both
            // sign methods pass the same value.
            simpleClient.storeToken(token, getDeviceUuid());
        } else {
            throw new SafetokenException("Not a token for this device");
        }
    }
    
    /**
     * A null random is passed on with null data.
     */
    public SafetokenProof sign(String random) throws SafetokenException {
        return simpleClient.sign(random, getDeviceUuid(), random == null ? null : random.getBytes());
    }
    
    public SafetokenProof sign(String random, byte[] data) throws SafetokenException {
        return simpleClient.sign(random, getDeviceUuid(), data);
    }
    
    /**
     * Checks run in this order, and the first failure is thrown: not Android, API below M, no key,
     * key outside secure hardware.
     */
    public void checkAvailable() throws SafetokenException {
        if (KeyWrapper.isAndroid() == false) {
            throw new SafetokenException("Not Android");
            
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw new SafetokenException("Under Android 5.0 not support");

        } else if (secureUuid.hasKey() == false) {
            throw new SafetokenException("Can't identity of device");
            
        } else if (secureUuid.isKeyInsideSecureHardware() == false) {
            throw new SafetokenException("Secure Hardware not support!");
        }
    }
    
    private String getDeviceUuid() throws SafetokenException {
        return secureUuid.loadUuid().toString();
    }
}
