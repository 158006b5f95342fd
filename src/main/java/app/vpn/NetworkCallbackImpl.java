/*
 * Receives Android network callbacks and routes them by kind. Kind 0 reports capability and link
 * changes to a NetworkMonitor, and debounces losses by posting a delayed ScheduledTask through the
 * monitor's handler. Any other kind logs the event and passes the tracker's recomputed state to
 * its b method. The target must have the type that matches kind, or the casts fail.
 */
package app.vpn;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;

import kotlin.jvm.internal.Intrinsics;

import l0.r_2;
import app.network.NetworkMonitor;
import s0.g_2;
import s0.h_2;
import scheduling.ScheduledTask;

public final class NetworkCallbackImpl extends ConnectivityManager.NetworkCallback {
    /**
     * 0 routes events to a NetworkMonitor target, and any other value routes them to a g_2 target.
     */
    public final int kind;
    public final Object target;

    public NetworkCallbackImpl(int kind, Object target) {
        super();
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        if (this.kind != 0) {
            Intrinsics.checkNotNullParameter(network, "network");
            Intrinsics.checkNotNullParameter(networkCapabilities, "capabilities");
            r_2.d().a(h_2.a, "Network capabilities changed: " + networkCapabilities);
            g_2 tracker = (g_2)this.target;
            // Capability changes and losses both recompute from the tracker's f field. The network
            // argument is only null-checked here.
            tracker.b(h_2.a(tracker.f));
            return;
        }
        Intrinsics.checkNotNullParameter(network, "network");
        Intrinsics.checkNotNullParameter(networkCapabilities, "capabilities");
        // Capability and link changes both reach the monitor through onNetworkCallback with only
        // the network.
        NetworkMonitor.onNetworkCallback((NetworkMonitor)this.target, network);
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        if (this.kind != 0) {
            // For non-zero kinds, link changes keep the default callback behaviour.
            super.onLinkPropertiesChanged(network, linkProperties);
        } else {
            Intrinsics.checkNotNullParameter(network, "network");
            Intrinsics.checkNotNullParameter(linkProperties, "linkProperties");
            NetworkMonitor.onNetworkCallback((NetworkMonitor)this.target, network);
        }
    }

    @Override
    public final void onLost(Network network) {
        if (this.kind != 0) {
            Intrinsics.checkNotNullParameter(network, "network");
            r_2.d().a(h_2.a, "Network connection lost");
            g_2 tracker = (g_2)this.target;
            tracker.b(h_2.a(tracker.f));
            return;
        }
        Intrinsics.checkNotNullParameter(network, "network");
        NetworkMonitor networkMonitor = (NetworkMonitor)this.target;
        Handler handler = (Handler)networkMonitor.handler;
        ScheduledTask scheduledTask = (ScheduledTask)networkMonitor.pendingRunnable;
        // Any earlier pending task is removed first. For example, losses at 0 ms and 1000 ms leave
        // only the second retry, which runs at 2500 ms.
        if (scheduledTask != null) {
            handler.removeCallbacks(scheduledTask);
        }
        ScheduledTask retryTask = new ScheduledTask(4, networkMonitor, network);
        // Stored so that the next onLost can cancel this task before it runs.
        networkMonitor.pendingRunnable = retryTask;
        handler.postDelayed(retryTask, 1500L);
    }
}
