package app.vpn;

import java.util.Map;

import O1.l_2;
import U1.d0_2;
import V1.c_2;
import w1.p_2;
import E1.h_2;

/**
 * Kinds 0 and 1 post the map to the callback on the main handler. Any other kind cancels a pending
 * runnable.
 */
public final class StateCallbackAdapter implements l_2 {
    public final int kind;
    public final Object receiver;
    public final Object argument;

    public StateCallbackAdapter(int kind, Object receiver, Object argument) {
        this.kind = kind;
        this.receiver = receiver;
        this.argument = argument;
    }

    @Override
    public final Object h(Object object) {
        switch (this.kind) {
            default: {
                c_2 runnable = (c_2)this.receiver;
                d0_2 runnable2 = (d0_2)this.argument;
                Throwable throwable = (Throwable)object;
                // The throwable argument is not used here; only the pending runnable is removed.
                runnable.h.removeCallbacks((Runnable)runnable2);
                break;
            }
            case 1: {
                TorviViaManager torviViaManager = (TorviViaManager)this.receiver;
                p_2 callback = (p_2)this.argument;
                Map map = (Map)object;
                torviViaManager.mainHandler.post(new MapDelivery(callback, map, (int)1));
                break;
            }
            case 0: {
                TorviViaManager torviViaManager = (TorviViaManager)this.receiver;
                p_2 callback = (p_2)this.argument;
                Map map = (Map)object;
                torviViaManager.mainHandler.post(new MapDelivery(callback, map, (int)0));
            }
        }
        return h_2.a;
    }
}
