package xray;

import app.vpn.XrayNativeExecutor;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import libXray.LibXray;

/**
 * Kind 2 returns the native executor, 3 the version answer, 4 the stop answer, 5 loads the
 * library, 6 the running state and any other kind the protection state JSON.
 */
public final class XrayStatusQuery implements Function0<Object> {
    public final int kind;

    public XrayStatusQuery(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 2:
                return XrayNativeExecutor.executor;
            case 3:
                return LibXray.xrayVersion();
            case 4:
                return LibXray.stopXray();
            case 5:
                try {
                    Class.forName("libXray.LibXray");
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException("LibXray is not available", e);
                }
                return Unit.INSTANCE;
            case 6:
                return LibXray.getXrayState();
            default:
                return LibXray.waiProtectionState();
        }
    }
}
