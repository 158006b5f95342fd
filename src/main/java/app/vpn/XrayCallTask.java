/*
 * Wraps a LibXray call on one JSON config. Kind 0 starts the protection monitor and returns Unit.
 * Any other kind runs Xray from the config and returns LibXray's result.
 */
package app.vpn;

import libXray.LibXray;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class XrayCallTask implements Function0 {
    public final int kind;
    public final String configJson;

    public XrayCallTask(int kind, String configJson) {
        this.kind = kind;
        this.configJson = configJson;
    }

    @Override
    public final Object invoke() {
        if (this.kind != 0) {
            return LibXray.runXrayFromJSON(this.configJson);
        }
        LibXray.waiStartProtectionMonitor(this.configJson);
        return Unit.INSTANCE;
    }
}
