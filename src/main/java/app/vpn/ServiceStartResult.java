/*
 * Applies a service start outcome on the main thread. On success it completes the pending start
 * and, except in xhttp mode, schedules a deferred check. On failure it requests cleanup and then
 * fails the start with the reported error.
 */
package app.vpn;

import android.util.Log;

public final class ServiceStartResult implements Runnable {
    public final boolean success;
    public final TorviViaManager manager;
    public final String mode;
    public final String error;

    public ServiceStartResult(boolean success, TorviViaManager torviViaManager, String mode, String error) {
        this.success = success;
        this.manager = torviViaManager;
        this.mode = mode;
        this.error = error;
    }

    @Override
    public final void run() {
        TorviViaManager torviViaManager = this.manager;
        if (success) {
            Log.d("TorviViaManager", "[START] service reported success");
            // When completeStart returns false, nothing further runs and no check is scheduled.
            if (!torviViaManager.completeStart(null, true)) return;
            if (kotlin.jvm.internal.Intrinsics.areEqual(this.mode, "xhttp")) {
                Log.d("TorviViaManager", "[START] xhttp mode uses LibXray; CommandClient not started");
                return;
            }
            torviViaManager.scheduleDeferredCheck("service start");
            return;
        }
        Log.w("TorviViaManager", "[START] service reported failure");
        String message = this.error;
        // The fallback text is used only for the cleanup request; completeStart still receives the
        // original error, which may be null.
        if (message == null) {
            message = "VPN failed to start";
        }
        torviViaManager.requestCleanupAfterFailedStart(message);
        torviViaManager.completeStart(this.error, false);
    }
}
