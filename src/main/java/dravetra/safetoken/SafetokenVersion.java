package dravetra.safetoken;

public class SafetokenVersion {

    /** @brief the library's version, as in pom.xml */
    private static final String VERSION = "1.0.0";

    public static String getVersion() {
        return VERSION;
    }
}
