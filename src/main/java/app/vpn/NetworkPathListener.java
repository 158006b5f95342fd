/*
 * Receives default-network path callbacks, records them on the service and forwards them to the
 * libbox interface listener. Each call logs the change, saves a network type preference and swaps
 * the service's lastDefaultInterface. When protection is requested and the path differs from a
 * previous one, it reconfigures protection and queues a recovery monitor task on the service
 * executor. The listener is notified only while sing-box is running.
 */
package app.vpn;

import com.torvivia.torvivia.TorviViaService;

import io.nekohasekai.libbox.InterfaceUpdateListener;

public final class NetworkPathListener implements kotlin.jvm.functions.Function4 {
    public final InterfaceUpdateListener listener;
    public final TorviViaService service;

    public NetworkPathListener(TorviViaService torviViaService, InterfaceUpdateListener interfaceUpdateListener) {
        this.service = torviViaService;
        this.listener = interfaceUpdateListener;
    }

    @Override
    public final Object invoke(Object name, Object index, Object expensive, Object constrained) {
        // Arguments arrive as name, index, expensive, constrained and are reordered for
        // onPathChanged; index must be a boxed Long.
        onPathChanged((Long) index, (Boolean) expensive, (Boolean) constrained, (String) name);
        return kotlin.Unit.INSTANCE;
    }

    public final void onPathChanged(long index, boolean expensive, boolean constrained, String name) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, "name");
        this.service.appendLog("[NET] path changed iface=" + name + " index=" + index + " expensive=" + expensive + " constrained=" + constrained);
        // Only the expensive flag decides the stored type: true stores cellular and false stores
        // wifi.
        String networkType = expensive ? "cellular" : "wifi";
        this.service.getPreferences().edit().putString("ne_network_type", networkType).apply();
        DefaultInterfaceState previousDefaultInterface = this.service.lastDefaultInterface;
        DefaultInterfaceState defaultInterfaceState = new DefaultInterfaceState(name, (int) index, expensive, constrained);
        this.service.lastDefaultInterface = defaultInterfaceState;
        // The first update after startup has no previous state, so it never triggers
        // reconfiguration, and an identical repeat update does not either.
        if (previousDefaultInterface != null && !previousDefaultInterface.equals(defaultInterfaceState)) {
            if (this.service.isProtectionRequested()) {
                this.service.configureProtection(true, TorviViaService.protectionPaused);
                this.service.executor.execute(new ServiceTask(this.service, 5));
            }
        }
        // When sing-box is not running, the new state is still kept in lastDefaultInterface even
        // though the listener is skipped.
        if (!this.service.singboxRunning) {
            this.service.appendLog("[NET] updateDefaultInterface deferred until box start");
        } else {
            this.service.appendLog("[NET] updateDefaultInterface dispatched");
            this.listener.updateDefaultInterface(name, (int) index, expensive, constrained);
        }
    }
}
