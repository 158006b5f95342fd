// Compile-only stand-in for a merged library class no job reaches.
package background;

public interface Scheduler {
    void cancel(String id);
}
