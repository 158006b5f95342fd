package app.vpn;

import libXray.LibXray;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Forwards both flags to LibXray unchanged. Nothing here checks that they are consistent with each
 * other.
 */
public final class ProtectionConfigurer implements Function0 {
    public final boolean enabled;
    public final boolean enforced;

    public ProtectionConfigurer(boolean enabled, boolean enforced) {
        this.enabled = enabled;
        this.enforced = enforced;
    }

    @Override
    public final Object invoke() {
        LibXray.waiConfigureProtection((boolean)this.enabled, (boolean)this.enforced);
        Unit unit = Unit.INSTANCE;
        return unit;
    }
}
