/*
 * Wraps a SHA-1 MessageDigest: update accumulates input, and digest returns the 20-byte hash and
 * resets the digest for the next message.
 */
package dravetra.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1 {

    private MessageDigest md;

    public Sha1() throws NoSuchAlgorithmException {
        md = MessageDigest.getInstance("SHA-1");
    }

    public void update(byte[] input) {
        md.update(input);
    }

    public byte[] digest() {
        return md.digest();
    }
}
