/*
 * HMAC-SHA1 over a javax.crypto Mac keyed once in the constructor from a slice of a key array:
 * feed data with update, then doFinal returns the 20-byte tag and resets the Mac for the next
 * message under the same key.
 */
package dravetra.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacSha1 {

    private Mac mac;

    public HmacSha1(byte[] key, int offset, int length) throws GeneralSecurityException {
        mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, offset, length, "HmacSHA1"));
    }

    public void update(byte[] input, int offset, int length) {
        mac.update(input, offset, length);
    }

    public byte[] doFinal() {
        return mac.doFinal();
    }
}
