// Compile-only stand-in for a merged library class no job reaches.
package O;

public class a_2 {
    public Receiver b;

    public static class Receiver {
        public void q(int position, Object value) {
        }
    }
}
