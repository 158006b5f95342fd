// Compile-only stand-in for a merged library class no job reaches.
package l0;

public class a_2 {
}
