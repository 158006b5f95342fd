/*
 * Takes a protection state map from a callback and posts a ProtectionCheck with it and the
 * requested flag to the manager's main handler, where the map is judged.
 */
package app.vpn;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ProtectionStateListener implements Function1 {
    public final boolean enabled;
    public final TorviViaManager manager;

    public ProtectionStateListener(TorviViaManager torviViaManager, boolean enabled) {
        this.manager = torviViaManager;
        this.enabled = enabled;
    }

    @Override
    public final Object invoke(Object object) {
        this.manager.mainHandler.post(new ProtectionCheck(this.enabled, (Map)object, this.manager));
        return Unit.INSTANCE;
    }
}
