/*
 * Adapts single-argument callbacks according to kind, and each call returns Unit. Kinds 0 and 1
 * post the received map to the manager's main handler as a MapDelivery for the stored callback.
 * Any other kind removes the stored d0_2 from the h of the stored c_2 receiver.
 */
package app.vpn;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import U1.d0_2;
import V1.c_2;
import reply.MethodResult;

public final class StateCallbackAdapter implements Function1 {
    public final int kind;
    public final Object receiver;
    public final Object argument;

    public StateCallbackAdapter(int kind, Object receiver, Object argument) {
        this.kind = kind;
        this.receiver = receiver;
        this.argument = argument;
    }

    @Override
    public final Object invoke(Object object) {
        switch (this.kind) {
            default: {
                c_2 runnable = (c_2)this.receiver;
                d0_2 runnable2 = (d0_2)this.argument;
                Throwable throwable = (Throwable)object;
                runnable.h.removeCallbacks((Runnable)runnable2);
                break;
            }
            case 1: {
                TorviViaManager torviViaManager = (TorviViaManager)this.receiver;
                MethodResult callback = (MethodResult)this.argument;
                Map map = (Map)object;
                // The kind given to MapDelivery matches this branch, and every MapDelivery kind
                // sends the map the same way.
                torviViaManager.mainHandler.post(new MapDelivery(callback, map, 1));
                break;
            }
            case 0: {
                TorviViaManager torviViaManager = (TorviViaManager)this.receiver;
                MethodResult callback = (MethodResult)this.argument;
                Map map = (Map)object;
                torviViaManager.mainHandler.post(new MapDelivery(callback, map, 0));
            }
        }
        return Unit.INSTANCE;
    }
}
