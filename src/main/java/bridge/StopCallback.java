/*
 * Told when a stop has finished. ActionCallback implements it by posting a TimeoutTask to the
 * manager's main handler.
 */
package bridge;

public interface StopCallback {
    void complete();
}
