// Compile-only stand-in for a merged library class no job reaches.
package U1;

public class d0_2 {
}
