/**
 * Values the build is configured with.
 */
public final class Config {
    /**
     * The key of the user this build was made for; null when the build has none. Read from the
     * MIDlet property User-Key.
     */
    public static String userKey;
}
