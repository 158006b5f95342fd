/*
 * Hands a string to a method result callback when run, for posting to a handler. Every kind sends
 * the same value, and case 0 falls out of the switch to the last call.
 */
package app.vpn;

import reply.MethodResult;

public final class StringDelivery implements Runnable {
    public final int kind;
    public final MethodResult callback;
    public final String value;

    public StringDelivery(MethodResult callback, String value, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default: {
                this.callback.success(this.value);
                return;
            }
            case 2: {
                this.callback.success(this.value);
                return;
            }
            case 1: {
                this.callback.success(this.value);
                return;
            }
            case 0: 
        }
        this.callback.success(this.value);
    }
}
