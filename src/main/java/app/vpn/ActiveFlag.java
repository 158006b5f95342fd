/*
 * Holds one volatile cancellation flag shared between threads.
 */
package app.vpn;

public final class ActiveFlag {
    public volatile boolean cancelled;
}
