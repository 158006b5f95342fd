/*
 * Switches the outbound selected in a group through a CommandClient and reports the outcome to the
 * caller on the manager's main handler. Success answers through ResultDelivery, and failure
 * answers through ErrorCallbackTask with the exception.
 */
package app.vpn;

import android.util.Log;

import com.torvivia.torvivia.TorviViaService;

import io.nekohasekai.libbox.CommandClient;

import callbacks.ErrorCallbackTask;
import reply.MethodResult;

public final class OutboundSelectTask implements Runnable {
    public final CommandClient client;
    public final String groupTag;
    public final String outboundTag;
    public final TorviViaManager manager;
    public final MethodResult callback;

    public OutboundSelectTask(CommandClient commandClient, String groupTag, String outboundTag, TorviViaManager torviViaManager, MethodResult callback) {
        this.client = commandClient;
        this.groupTag = groupTag;
        this.outboundTag = outboundTag;
        this.manager = torviViaManager;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            TorviViaService service = TorviViaService.instance;
            // Protection is reapplied before switching, but only when the service exists and
            // protection is requested.
            if (service != null && service.isProtectionRequested()) {
                // The service-wide paused flag is passed through as it is.
                service.configureProtection(true, TorviViaService.protectionPaused);
            }
            this.client.selectOutbound(this.groupTag, this.outboundTag);
            // ResultDelivery kind 4 answers the caller with true.
            this.manager.mainHandler.post(new ResultDelivery(this.callback, 4));
        }
        catch (Exception exception) {
            Log.e("TorviViaManager", "[PROTECTION] outbound selection failed", exception);
            // ErrorCallbackTask kind 3 carries the exception to the caller.
            this.manager.mainHandler.post(new ErrorCallbackTask(this.callback, exception, 3));
        }
        finally {
            // The service always gets its follow-up task once the selection is over.
            TorviViaService service = TorviViaService.instance;
            // The instance is read again rather than reused, so the follow-up goes to whichever
            // service exists when the selection ends. ServiceTask kind 7 runs on that service's
            // executor.
            if (service != null) {
                service.executor.execute(new ServiceTask(service, 7));
            }
        }
    }
}
