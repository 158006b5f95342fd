/*
 * Sends one snapshot of network state through the monitor's event sink as a map with four entries.
 * The values are fixed at construction, so the task can run later on another thread.
 */
package app.vpn;

import events.EventSink;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import app.network.NetworkMonitor;

public final class NetworkStateReporter implements Runnable {
    public final NetworkMonitor monitor;
    public final String networkType;
    public final boolean isExpensive;
    public final boolean hasInternet;
    public final boolean isValidated;

    public NetworkStateReporter(NetworkMonitor networkMonitor, String networkType, boolean isExpensive, boolean hasInternet, boolean isValidated) {
        this.monitor = networkMonitor;
        this.networkType = networkType;
        this.isExpensive = isExpensive;
        this.hasInternet = hasInternet;
        this.isValidated = isValidated;
    }

    @Override
    public final void run() {
        // The monitor's context field holds the sink. When it is null, the snapshot is dropped
        // without any callback or error.
        EventSink eventSink = (EventSink)this.monitor.context;
        if (eventSink != null) {
            // The boolean flags are boxed into the map under the keys networkType, isExpensive,
            // hasInternet and isValidated.
            eventSink.send(MapsKt.mapOf(new Pair[]{new Pair("networkType", this.networkType), new Pair("isExpensive", this.isExpensive), new Pair("hasInternet", this.hasInternet), new Pair("isValidated", this.isValidated)}));
        }
    }
}
