package app.vpn;

import libXray.LibXray;
import E1.h_2;
import O1.a_2;
import xray.XrayController;

/**
 * Registers the controller with LibXray. Mode 0 registers it as the listener controller; any other
 * mode registers it as the dialer controller.
 */
public final class ControllerRegistrar implements a_2 {
    public final int mode;
    public final XrayController controller;

    public ControllerRegistrar(XrayController controller, int mode) {
        this.mode = mode;
        this.controller = controller;
    }

    @Override
    public final Object b() {
        switch (this.mode) {
            default: {
                LibXray.registerDialerController(this.controller);
                break;
            }
            case 0: {
                LibXray.registerListenerController(this.controller);
            }
        }
        h_2 unit = h_2.a;
        return unit;
    }
}
