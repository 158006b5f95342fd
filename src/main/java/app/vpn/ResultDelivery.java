package app.vpn;

import v1.l_2;

/**
 * Kind 1 is the only kind that reports false. Every other kind, including unknown ones, reports
 * TRUE.
 */
public final class ResultDelivery implements Runnable {
    public final int kind;
    public final l_2 callback;

    public ResultDelivery(l_2 callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default: {
                this.callback.c((Object)Boolean.TRUE);
                return;
            }
            case 4: {
                this.callback.c((Object)Boolean.TRUE);
                return;
            }
            case 3: {
                this.callback.c((Object)Boolean.TRUE);
                return;
            }
            case 2: {
                this.callback.c((Object)Boolean.TRUE);
                return;
            }
            case 1: {
                this.callback.c((Object)false);
                return;
            }
            case 0: 
        }
        this.callback.c((Object)Boolean.TRUE);
    }
}
