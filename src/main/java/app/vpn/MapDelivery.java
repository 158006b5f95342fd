/*
 * Delivers a map to a method result callback as a Runnable, so it can be posted to a handler.
 * Every kind calls success with the same map.
 */
package app.vpn;

import java.util.Map;

import reply.MethodResult;

public final class MapDelivery implements Runnable {
    public final int kind;
    public final MethodResult callback;
    public final Map state;

    public MapDelivery(MethodResult callback, Map state, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.state = state;
    }

    @Override
    public final void run() {
        // Case 0 falls out of the switch to the final success call, which has the same effect as
        // the other branches.
        switch (this.kind) {
            default: {
                this.callback.success(this.state);
                return;
            }
            case 1: {
                this.callback.success(this.state);
                return;
            }
            case 0: 
        }
        this.callback.success(this.state);
    }
}
