package dravetra.util;

public class Format {

    /** @brief value padded with pad to length, on the right when right is true, else on the left */
    public static String toString(String value, int length, char pad, boolean right) {
        StringBuilder padded = new StringBuilder(value);
        while (padded.length() < length) {
            if (right) {
                padded.append(pad);
            } else {
                padded.insert(0, pad);
            }
        }
        return padded.toString();
    }
}
