/*
 * Static wrappers over java.util.Base64's basic encoder and decoder; decode throws
 * IllegalArgumentException on characters outside the basic alphabet.
 */
package dravetra.crypto;

/** @brief standard base64 with padding */
public class Base64 {

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String data) {
        return java.util.Base64.getDecoder().decode(data);
    }
}
