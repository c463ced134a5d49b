/*
 * Splits a string of two hex fields around one '|' into the raw data and signature bytes.
 */
package dravetra.util;

/** @brief what the server signed: hex(data) + "|" + hex(signature) */
public class SignedData {

    private byte[] data;
    private byte[] signature;

    public SignedData(String signature) {
        // Limit -1 keeps empty trailing fields, so "ab|" gives an empty signature, and a second
        // '|' makes three fields and is rejected.
        String[] fields = signature.split("\\|", -1);
        if (fields.length != 2) {
            throw new IllegalArgumentException("not a signed data string");
        }
        this.data = Convert.unhexify(fields[0]);
        this.signature = Convert.unhexify(fields[1]);
    }

    public byte[] getData() {
        return data;
    }

    public byte[] getSignature() {
        return signature;
    }
}
