package app.vpn;

import libXray.LibXray;
import E1.h_2;
import O1.a_2;

/**
 * Forwards both flags to LibXray unchanged. Nothing here checks that they are consistent with each
 * other.
 */
public final class ProtectionConfigurer implements a_2 {
    public final boolean enabled;
    public final boolean enforced;

    public ProtectionConfigurer(boolean enabled, boolean enforced) {
        this.enabled = enabled;
        this.enforced = enforced;
    }

    @Override
    public final Object b() {
        LibXray.waiConfigureProtection((boolean)this.enabled, (boolean)this.enforced);
        h_2 unit = h_2.a;
        return unit;
    }
}
