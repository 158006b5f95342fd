package app.vpn;

import java.util.Map;

import w1.p_2;

/**
 * Every kind hands the same map unchanged to the callback. The kind value does not change the
 * outcome.
 */
public final class MapDelivery implements Runnable {
    public final int kind;
    public final p_2 callback;
    public final Map state;

    public MapDelivery(p_2 callback, Map state, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.state = state;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default: {
                this.callback.c(this.state);
                return;
            }
            case 1: {
                this.callback.c(this.state);
                return;
            }
            case 0: 
        }
        this.callback.c(this.state);
    }
}
