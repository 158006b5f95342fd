package app.vpn;

import libXray.LibXray;
import E1.h_2;
import O1.a_2;

/**
 * Kind 0 starts the protection monitor with the string and returns a fixed value. Any other kind
 * returns the result of runXrayFromJSON.
 */
public final class XrayCallTask implements a_2 {
    public final int kind;
    public final String configJson;

    public XrayCallTask(int kind, String configJson) {
        this.kind = kind;
        this.configJson = configJson;
    }

    @Override
    public final Object b() {
        if (this.kind != 0) {
            return LibXray.runXrayFromJSON((String)this.configJson);
        }
        LibXray.waiStartProtectionMonitor((String)this.configJson);
        h_2 unit = h_2.a;
        return unit;
    }
}
