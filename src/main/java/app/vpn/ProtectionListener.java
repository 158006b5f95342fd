/*
 * Takes a start outcome as a success flag and error text, then posts a ServiceStartResult with
 * them and the fixed mode to the manager's main handler.
 */
package app.vpn;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ProtectionListener implements Function2 {
    public final TorviViaManager manager;
    public final String mode;

    public ProtectionListener(TorviViaManager torviViaManager, String mode) {
        this.manager = torviViaManager;
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object successValue, Object errorValue) {
        // The first argument is unboxed directly, so a null success value throws a
        // NullPointerException here.
        boolean success = (Boolean)successValue;
        String error = (String)errorValue;
        this.manager.mainHandler.post(new ServiceStartResult(success, this.manager, this.mode, error));
        return Unit.INSTANCE;
    }
}
