/*
 * Decides on the main thread whether a requested kill-switch change took effect, judging from a
 * state map. The setting is persisted only when the change is confirmed. The pending protection
 * callback is answered with the verdict and then cleared.
 */
package app.vpn;

import android.util.Log;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import reply.MethodResult;

public final class ProtectionCheck implements Runnable {
    public final boolean requested;
    public final Map state;
    public final TorviViaManager manager;

    public ProtectionCheck(boolean requested, Map state, TorviViaManager torviViaManager) {
        this.requested = requested;
        this.state = state;
        this.manager = torviViaManager;
    }

    @Override
    public final void run() {
        Map map = this.state;
        boolean confirmed;
        if (requested) {
            // Enabling is confirmed only when enforced is exactly TRUE and requiresAction is not
            // TRUE. For example, {enforced=true, requiresAction=true} gives false, and a missing
            // enforced key also gives false.
            confirmed = Intrinsics.areEqual(map.get("enforced"), Boolean.TRUE) && !Intrinsics.areEqual(map.get("requiresAction"), Boolean.TRUE);
        } else {
            // Disabling needs both enabled and enforced to be present and exactly FALSE; a missing
            // key fails the check.
            confirmed = Intrinsics.areEqual(map.get("enabled"), Boolean.FALSE) && Intrinsics.areEqual(map.get("enforced"), Boolean.FALSE);
        }
        TorviViaManager torviViaManager = this.manager;
        if (confirmed) {
            // commit writes synchronously; an unconfirmed result leaves the stored kill_switch
            // value unchanged.
            torviViaManager.preferences.edit().putBoolean("kill_switch", requested).commit();
        }
        Log.i("TorviViaManager", "[PROTECTION] requested=" + requested + " confirmed=" + confirmed);
        MethodResult methodResult = torviViaManager.pendingProtectionResult;
        if (methodResult != null) {
            methodResult.success(confirmed);
        }
        // Cleared even when it was already null, so a later report cannot answer the same caller a
        // second time.
        torviViaManager.pendingProtectionResult = null;
    }
}
