/*
 * Polls every 100 ms on the manager's main handler for a running protection service; once one
 * exists, it passes the pending result to that service's executor. If the deadline passes first,
 * it answers the result itself with enforced false. The task reposts itself, so deadline must be
 * an absolute uptimeMillis value.
 */
package app.vpn;

import android.os.SystemClock;
import android.util.Log;

import reply.MethodResult;
import kotlin.collections.MapsKt;
import com.torvivia.torvivia.TorviViaService;
import kotlin.Pair;
import scheduling.ScheduledTask;

public final class InspectionTimeoutTask implements Runnable {

    /**
     * Compared with SystemClock.uptimeMillis, which does not advance during deep sleep.
     */
    public final long deadline;

    public final TorviViaManager manager;

    public final MethodResult result;

    public final boolean enabled;

    public InspectionTimeoutTask(long deadline, TorviViaManager torviViaManager, MethodResult pendingResult, boolean enabled) {
        this.deadline = deadline;
        this.manager = torviViaManager;
        this.result = pendingResult;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        TorviViaService service = TorviViaService.instance;
        if (service != null) {
            // The static instance is read once into a local, so the null check and the use see the
            // same service.
            service.executor.execute(new ScheduledTask(8, service, new StateCallbackAdapter(1, this.manager, this.result)));
            return;
        }
        // keep polling for the service until the deadline passes
        if (SystemClock.uptimeMillis() < this.deadline) {
            this.manager.mainHandler.postDelayed(this, 100L);
            return;
        }
        Log.e("TorviViaManager", "[PROTECTION] inspection service timed out");
        // enabled echoes the caller's value; this is the only path that answers without the
        // service.
        this.result.success(MapsKt.mapOf(new Pair[]{new Pair("enabled", this.enabled), new Pair("enforced", Boolean.FALSE), new Pair("message", "Protection service is unavailable.")}));
    }
}
