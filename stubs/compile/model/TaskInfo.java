// Compile-only stand-in for a merged library class no job reaches.
package model;

public class TaskInfo {
    public String id;
}
