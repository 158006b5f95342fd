package app.vpn;

import v1.l_2;

/**
 * Every kind passes the same string unchanged to the callback. The kind value does not change the
 * outcome.
 */
public final class StringDelivery implements Runnable {
    public final int kind;
    public final l_2 callback;
    public final String value;

    public StringDelivery(l_2 callback, String value, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default: {
                this.callback.c((Object)this.value);
                return;
            }
            case 2: {
                this.callback.c((Object)this.value);
                return;
            }
            case 1: {
                this.callback.c((Object)this.value);
                return;
            }
            case 0: 
        }
        this.callback.c((Object)this.value);
    }
}
