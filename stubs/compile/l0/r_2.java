// Compile-only stand-in for a merged library class no job reaches.
package l0;

public class r_2 {
    public static r_2 d() {
        return null;
    }

    public void a(String tag, String message) {
    }
}
