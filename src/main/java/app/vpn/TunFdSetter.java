package app.vpn;

import libXray.LibXray;
import E1.h_2;
import O1.a_2;

/**
 * Passes the TUN descriptor number to LibXray as given. No range or validity check is made here.
 */
public final class TunFdSetter implements a_2 {
    public final int tunFd;

    public TunFdSetter(int tunFd) {
        this.tunFd = tunFd;
    }

    @Override
    public final Object b() {
        LibXray.setTunFd(this.tunFd);
        h_2 unit = h_2.a;
        return unit;
    }
}
