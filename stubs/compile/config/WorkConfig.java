// Compile-only stand-in for a merged library class no job reaches.
package config;

public class WorkConfig {
}
