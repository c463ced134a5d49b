/*
 * Wraps a SHA-256 MessageDigest: update accumulates input, digest returns the 32-byte hash and
 * resets, and digest(input) hashes anything already passed to update together with input.
 */
package dravetra.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** @brief SHA-256 */
public class Sha2 {

    private MessageDigest md;

    public Sha2() throws NoSuchAlgorithmException {
        md = MessageDigest.getInstance("SHA-256");
    }

    public void update(byte[] input) {
        md.update(input);
    }

    public byte[] digest() {
        return md.digest();
    }

    public byte[] digest(byte[] input) {
        update(input);
        return digest();
    }
}
