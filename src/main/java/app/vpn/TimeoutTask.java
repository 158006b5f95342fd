/*
 * Runs a manager timeout or follow-up chosen by kind. Kind 0 fails a pending stop, and kind 1
 * requests cleanup and fails a pending start. Kind 2 completes a stop as successful, and any other
 * kind schedules a deferred check.
 */
package app.vpn;

import android.util.Log;

public final class TimeoutTask implements Runnable {
    public final int kind;
    public final TorviViaManager manager;

    public TimeoutTask(TorviViaManager torviViaManager, int kind) {
        this.kind = kind;
        this.manager = torviViaManager;
    }

    @Override
    public final void run() {
        if (kind == 0) {
            Log.w("TorviViaManager", "[TIMEOUT] stop timeout fired");
            this.manager.completeStop("VPN stop timed out.", false);
            return;
        }
        if (kind == 1) {
            Log.w("TorviViaManager", "[TIMEOUT] start timeout fired");
            String message = "VPN start timed out.";
            // Cleanup is requested before the start is failed, the same order used when the
            // service reports a failure.
            this.manager.requestCleanupAfterFailedStart(message);
            this.manager.completeStart(message, false);
            return;
        }
        if (kind == 2) {
            this.manager.completeStop(null, true);
            return;
        }
        // Kind 3 arrives from a failed status CommandClient connect.
        this.manager.scheduleDeferredCheck("connect error");
    }
}
