package vpn;

/**
 * The extensions class is optional; builds without it get null.
 */
public abstract class LibboxExtensionsLoader {
    public static final Class<?> extensionsClass;

    static {
        Class<?> loaded;
        try {
            loaded = Class.forName("io.nekohasekai.libbox.LibboxExtensions");
        } catch (ClassNotFoundException e) {
            loaded = null;
        }
        extensionsClass = loaded;
    }
}
