package dravetra.util;

public class Arrays {

    /** @brief a copy of original[from, to); a range past the end throws */
    public static byte[] copyOfRange(byte[] original, int from, int to) {
        byte[] copy = new byte[to - from];
        System.arraycopy(original, from, copy, 0, copy.length);
        return copy;
    }
}
