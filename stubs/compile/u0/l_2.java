// Compile-only stand-in for a merged library class no job reaches.
package u0;

public class l_2 {
    public Object f;
}
