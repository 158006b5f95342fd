// Stand-in for sing-box's libbox (not served by any registry here).
package io.nekohasekai.libbox;

/**
 * setMemoryLimit and setup only store their arguments here, and nothing reads them back, while
 * libbox applies both.
 */
public final class Libbox {
    private static boolean memoryLimit;
    private static SetupOptions setupOptions;
    private static boolean protectionEnabled;
    private static boolean protectionBlocked;

    private Libbox() {
    }

    public static void setMemoryLimit(boolean enabled) {
        memoryLimit = enabled;
    }

    public static void setup(SetupOptions options) {
        setupOptions = options;
    }

    public static synchronized void waiConfigureProtection(boolean enabled, boolean blocked) {
        protectionEnabled = enabled;
        protectionBlocked = blocked;
    }

    public static synchronized String waiProtectionState() {
        return "{\"enabled\":" + protectionEnabled + ",\"blocked\":" + protectionBlocked + "}";
    }
}
