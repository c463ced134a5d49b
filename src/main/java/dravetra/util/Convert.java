/*
 * Byte conversions shared by the crypto and token code: hex text both ways, BigInteger to unsigned
 * big-endian bytes and back, and shorts to and from two big-endian bytes.
 */
package dravetra.util;

import java.math.BigInteger;

public class Convert {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /** @brief bytes as lowercase hex */
    public static String hexify(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each byte yields two digits, high nibble first; masking after the shift drops the
            // sign extension, so byte -1 gives "ff".
            hex[i * 2] = HEX[(bytes[i] >> 4) & 0xf];
            hex[i * 2 + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(hex);
    }

    /** @brief hex of either case as bytes */
    public static byte[] unhexify(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd length hex");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Character.digit returns -1 for a non-hex character, which the check below turns into
            // an exception.
            int high = Character.digit(hex.charAt(i * 2), 16);
            int low = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not a hex digit");
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    /** @brief unsigned big-endian magnitude, with no sign byte */
    public static byte[] bigInteger2Bytes(BigInteger value) {
        byte[] bytes = value.toByteArray();
        // toByteArray prepends a zero byte when a positive value's top bit is set, e.g. 255 gives
        // 00 ff, which this trims to ff; the single zero byte for value 0 is kept.
        if (bytes.length > 1 && bytes[0] == 0) {
            byte[] magnitude = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, magnitude, 0, magnitude.length);
            return magnitude;
        }
        return bytes;
    }

    /** @brief the magnitude left-padded with zero bytes to length */
    public static byte[] bigInteger2Bytes(BigInteger value, int length) {
        byte[] magnitude = bigInteger2Bytes(value);
        // A magnitude already at or over length is returned as is, not truncated.
        if (magnitude.length >= length) {
            return magnitude;
        }
        byte[] padded = new byte[length];
        System.arraycopy(magnitude, 0, padded, length - magnitude.length, magnitude.length);
        return padded;
    }

    /** @brief the non-negative number of the bytes */
    public static BigInteger bytes2BigInteger(byte[] bytes) {
        // Signum 1 reads the bytes as unsigned, so ff gives 255 rather than -1, and an empty array
        // gives 0.
        return new BigInteger(1, bytes);
    }

    public static void short2Bytes(short value, byte[] bytes, int offset) {
        bytes[offset] = (byte) ((value >> 8) & 0xff);
        bytes[offset + 1] = (byte) (value & 0xff);
    }

    public static short bytes2Short(byte[] bytes, int offset) {
        // Masking each byte keeps sign extension out of the combined value; the cast makes ff ff
        // read as -1, so callers mask with 0xffff when they need it unsigned.
        return (short) (((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff));
    }
}
