// Compile-only stand-in for a merged library class no job reaches.
package s0;

public class g_2 {
    public Object f;

    public void b(Object state) {
    }
}
