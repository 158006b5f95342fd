// Compile-only stand-in for a merged library class no job reaches.
package s0;

public class h_2 {
    public static String a;

    public static Object a(Object source) {
        return null;
    }
}
