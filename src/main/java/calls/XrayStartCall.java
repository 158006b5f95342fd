/*
 * Defers building a LibXray run request until invoke is called. The data directory and the JSON
 * config are captured at construction and passed in that order, and kind takes no part.
 */
package calls;

import kotlin.jvm.functions.Function0;

import libXray.LibXray;

/**
 * Builds the run request that LibXray's runXrayFromJSON takes.
 */
public final class XrayStartCall implements Function0<Object> {
    public final int kind;
    public final String datDir;
    public final String config;

    public XrayStartCall(int kind, String datDir, String config) {
        this.kind = kind;
        this.datDir = datDir;
        this.config = config;
    }

    @Override
    public final Object invoke() {
        return LibXray.newXrayRunFromJSONRequest(this.datDir, this.config);
    }
}
