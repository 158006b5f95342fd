package app.vpn;

import android.os.Handler;

import O1.p_2;
import E1.h_2;

/**
 * Receives the service's start outcome and passes it to the manager.
 */
public final class ProtectionListener implements p_2 {
    public final TorviViaManager manager;
    public final String tag;

    public ProtectionListener(TorviViaManager torviViaManager, String tag) {
        this.manager = torviViaManager;
        this.tag = tag;
    }

    @Override
    public final Object f(Object successValue, Object errorValue) {
        boolean success = (Boolean)successValue;
        String error = (String)errorValue;
        Handler handler = this.manager.mainHandler;
        // The outcome is handed to the main handler before any manager state is touched.
        handler.post(new ServiceStartResult(success, this.manager, this.tag, error));
        h_2 unit = h_2.a;
        return unit;
    }
}
