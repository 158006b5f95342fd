/*
 * Answers a method result callback with a fixed boolean when run, for posting to a handler. Kind 1
 * sends false; every other kind, including 0 and unlisted values, sends true.
 */
package app.vpn;

import reply.MethodResult;

public final class ResultDelivery implements Runnable {
    public final int kind;
    public final MethodResult callback;

    public ResultDelivery(MethodResult callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Case 0 falls out of the switch and reaches the final call, which sends true.
        switch (this.kind) {
            default: {
                this.callback.success(Boolean.TRUE);
                return;
            }
            case 4: {
                this.callback.success(Boolean.TRUE);
                return;
            }
            case 3: {
                this.callback.success(Boolean.TRUE);
                return;
            }
            case 2: {
                this.callback.success(Boolean.TRUE);
                return;
            }
            case 1: {
                // The only branch that reports false.
                this.callback.success(false);
                return;
            }
            case 0: 
        }
        this.callback.success(Boolean.TRUE);
    }
}
