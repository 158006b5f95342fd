package app.vpn;

import O1.a_2;
import P1.g_2;
import com.torvivia.torvivia.TorviViaService;
import E1.h_2;

/**
 * Runs one blocking wait on the service for libXray to stop. Mode 0 and every other mode do the
 * same work and return the same value.
 */
public final class ServiceCallTask extends g_2 implements a_2 {
    public final int mode;

    /**
     * The mode field is set before the superclass constructor runs.
     */
    public ServiceCallTask(int arity, Object receiver, Class owner, String name, String signature, int flags, int variant, int mode) {
        this.mode = mode;
        super(arity, receiver, owner, name, signature, flags, variant);
    }

    @Override
    public final Object b() {
        switch (this.mode) {
            default: {
                TorviViaService.awaitLibXrayStopped((TorviViaService)this.g);
                h_2 unit = h_2.a;
                return unit;
            }
            case 0: 
        }
        TorviViaService.awaitLibXrayStopped((TorviViaService)this.g);
        h_2 unit = h_2.a;
        return unit;
    }
}
