package app.vpn;

import C.i_2;
import E1.c_2;
import F1.r_2;
import app.network.NetworkMonitor;

/**
 * Sends a snapshot of network state, captured at construction, to the monitor's event sink.
 */
public final class NetworkStateReporter implements Runnable {
    public final NetworkMonitor manager;
    public final String networkType;
    public final boolean isExpensive;
    public final boolean hasInternet;
    public final boolean isValidated;

    public NetworkStateReporter(NetworkMonitor networkMonitor, String networkType, boolean isExpensive, boolean hasInternet, boolean isValidated) {
        this.manager = networkMonitor;
        this.networkType = networkType;
        this.isExpensive = isExpensive;
        this.hasInternet = hasInternet;
        this.isValidated = isValidated;
    }

    @Override
    public final void run() {
        i_2 eventSink = (i_2)this.manager.context;
        // With no sink set, the update is dropped, not queued.
        if (eventSink != null) {
            // Sends the keys networkType, isExpensive, hasInternet and isValidated.
            eventSink.H(r_2.R(new c_2[]{new c_2("networkType", this.networkType), new c_2("isExpensive", this.isExpensive), new c_2("hasInternet", this.hasInternet), new c_2("isValidated", this.isValidated)}));
        }
    }
}
