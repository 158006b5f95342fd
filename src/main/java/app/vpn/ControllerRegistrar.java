/*
 * Packages one LibXray controller registration as a Kotlin zero-argument function, so that the
 * call can be handed on and run later.
 */
package app.vpn;

import libXray.LibXray;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import xray.XrayController;

public final class ControllerRegistrar implements Function0 {
    public final int mode;
    public final XrayController controller;

    public ControllerRegistrar(XrayController controller, int mode) {
        this.mode = mode;
        this.controller = controller;
    }

    @Override
    public final Object invoke() {
        // Mode 0 registers a listener controller, and every other mode registers a dialer
        // controller; both return Unit.
        switch (this.mode) {
            default: {
                LibXray.registerDialerController(this.controller);
                break;
            }
            case 0: {
                LibXray.registerListenerController(this.controller);
            }
        }
        return Unit.INSTANCE;
    }
}
