package app.vpn;

import java.util.Map;

import O1.l_2;
import E1.h_2;

/**
 * Turns a protection state map into a ProtectionCheck run on the main handler.
 */
public final class ProtectionStateListener implements l_2 {
    public final boolean enabled;
    public final TorviViaManager manager;

    public ProtectionStateListener(TorviViaManager torviViaManager, boolean enabled) {
        this.manager = torviViaManager;
        this.enabled = enabled;
    }

    @Override
    public final Object h(Object object) {
        Map map = (Map)object;
        ProtectionCheck protectionCheck = new ProtectionCheck(this.enabled, map, this.manager);
        this.manager.mainHandler.post(protectionCheck);
        return h_2.a;
    }
}
