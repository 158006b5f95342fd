/*
 * Passes one tun file descriptor number to LibXray.setTunFd when invoked, as a zero-argument
 * Kotlin function returning Unit.
 */
package app.vpn;

import libXray.LibXray;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class TunFdSetter implements Function0 {
    public final int tunFd;

    public TunFdSetter(int tunFd) {
        this.tunFd = tunFd;
    }

    @Override
    public final Object invoke() {
        LibXray.setTunFd(this.tunFd);
        return Unit.INSTANCE;
    }
}
