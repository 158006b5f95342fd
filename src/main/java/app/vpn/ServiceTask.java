/*
 * Runnable carrying one tunnel or protection action for a TorviViaService, picked by taskId so the
 * action can be queued on an executor. Ids 1 and 4 both stop the tunnel. Id 5 and the default both
 * start the protection monitor and differ only in their failure log label. Id 6 stops the tunnel
 * and reports status. Each action is a static method taking the service, so it can also be called
 * directly.
 */
package app.vpn;

import app.core.ExcludedRoutes;
import bridge.StatusListener;

import com.torvivia.torvivia.TorviViaService;

public final class ServiceTask implements Runnable {
    public final int taskId;
    public final TorviViaService service;

    public ServiceTask(TorviViaService torviViaService, int taskId) {
        this.taskId = taskId;
        this.service = torviViaService;
    }

    @Override
    public final void run() {
        TorviViaService torviViaService = this.service;
        switch (this.taskId) {
            case 0:
                closeService(torviViaService);
                break;
            case 1:
                stopTunnel(torviViaService);
                break;
            case 2:
                restoreTunnel(torviViaService);
                break;
            case 3:
                applyProtection(torviViaService);
                break;
            case 4:
                teardownTunnel(torviViaService);
                break;
            case 5:
                runRecoveryMonitor(torviViaService);
                break;
            case 6:
                stopAndReport(torviViaService);
                break;
            // Any id outside 0 to 6, including negatives, falls through to the outbound monitor.
            default:
                runOutboundMonitor(torviViaService);
                break;
        }
    }

    public static final void closeService(TorviViaService torviViaService) {
        // Protection is reconfigured with both flags true before resources are closed, but only
        // when protection was requested.
        if (torviViaService.isProtectionRequested()) {
            torviViaService.configureProtection(true, true);
        }
        torviViaService.closeResources();
    }

    public static final void stopTunnel(TorviViaService torviViaService) {
        torviViaService.stopTunnel();
    }

    public static final void restoreTunnel(TorviViaService torviViaService) {
        // With protection requested and the static pause flag set, only the blocking interface is
        // installed. Otherwise the tunnel restarts in the saved resolved_mode, falling back to
        // singbox when the key is absent or stored as null.
        boolean blockOnly = torviViaService.isProtectionRequested() && TorviViaService.protectionPaused;
        if (blockOnly) {
            torviViaService.installBlockingInterface();
        } else {
            String string = torviViaService.getPreferences().getString("resolved_mode", "singbox");
            torviViaService.startTunnel(string == null ? "singbox" : string, false);
        }
    }

    public static final void applyProtection(TorviViaService torviViaService) {
        torviViaService.applyProtectionState(new ExcludedRoutes(6), false);
    }

    public static final void teardownTunnel(TorviViaService torviViaService) {
        torviViaService.stopTunnel();
    }

    public static final void runRecoveryMonitor(TorviViaService torviViaService) {
        // Exceptions from starting the monitor are logged rather than propagated, so an Exception
        // never escapes run().
        try {
            torviViaService.startProtectionMonitor();
        } catch (Exception e) {
            torviViaService.appendLog("[PROTECTION] network recovery monitor failed: " + e.getMessage());
        }
    }

    public static final void stopAndReport(TorviViaService torviViaService) {
        // While protection is requested, the blocking interface replaces the tunnel instead of
        // leaving no interface. In either case the static status listener, if set, is told Stopped
        // with code 0.
        if (torviViaService.isProtectionRequested()) {
            torviViaService.installBlockingInterface();
        } else {
            torviViaService.stopTunnel();
        }
        StatusListener statusListener = TorviViaService.statusListener;
        if (statusListener != null) {
            statusListener.update("Stopped", 0);
        }
    }

    public static final void runOutboundMonitor(TorviViaService torviViaService) {
        try {
            torviViaService.startProtectionMonitor();
        } catch (Exception e) {
            torviViaService.appendLog("[PROTECTION] outbound monitor failed: " + e.getMessage());
        }
    }
}
