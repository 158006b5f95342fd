// Compile-only stand-in for a merged library function no job reaches.
package l0

fun s() {}
