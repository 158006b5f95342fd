package scheduling;

import android.net.Network;
import android.util.Log;

import app.network.NetworkMonitor;
import app.vpn.CommandConnectTask;
import app.vpn.TorviViaManager;

import com.torvivia.torvivia.TorviViaService;

import io.nekohasekai.libbox.CommandClient;

import kotlin.jvm.functions.Function1;

/**
 * Kind 4 re-evaluates the network of a NetworkMonitor, 5 is the manager's deferred startup check,
 * 7 applies the protection state on the service, and any other kind applies it only if it changed.
 * Kinds 7 and up hand the resulting state map to the Function1 in arg.
 */
public final class ScheduledTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object arg;

    public ScheduledTask(int kind, Object target, Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 4: {
                NetworkMonitor.onNetworkCallback((NetworkMonitor) this.target, (Network) this.arg);
                return;
            }
            case 5: {
                TorviViaManager manager = (TorviViaManager) this.target;
                manager.timeoutTask = null;
                // The check reconnects both command clients, but only while the service runs and
                // nothing is starting or stopping.
                if (TorviViaService.active && manager.pendingStartResult == null && manager.pendingStopResult == null) {
                    Log.d("TorviViaManager", "[CMD] startup check reason=" + this.arg);
                    int generation = manager.generation;
                    manager.executor.execute(new CommandConnectTask(new CommandClient(), manager, generation, 0));
                    manager.executor.execute(new CommandConnectTask(new CommandClient(), manager, generation, 1));
                }
                return;
            }
            default: {
                Function1 callback = (Function1) this.arg;
                ((TorviViaService) this.target).applyProtectionState(state -> callback.invoke(state), this.kind != 7);
            }
        }
    }
}
