/*
 * Wraps one call to LibXray.waiConfigureProtection, with the enabled and blocked flags fixed at
 * construction, as a zero-argument Kotlin function returning Unit.
 */
package app.vpn;

import libXray.LibXray;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ProtectionConfigurer implements Function0 {
    public final boolean enabled;
    public final boolean blocked;

    public ProtectionConfigurer(boolean enabled, boolean blocked) {
        this.enabled = enabled;
        this.blocked = blocked;
    }

    @Override
    public final Object invoke() {
        LibXray.waiConfigureProtection(this.enabled, this.blocked);
        return Unit.INSTANCE;
    }
}
