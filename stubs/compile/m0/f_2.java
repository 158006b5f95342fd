// Compile-only stand-in for a merged library class no job reaches.
package m0;

public class f_2 {
}
