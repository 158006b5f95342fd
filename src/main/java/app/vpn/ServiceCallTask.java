/*
 * Calls TorviViaService.awaitLibXrayStopped on the service held as this function reference's
 * receiver. Every mode takes this same call and returns Unit.
 */
package app.vpn;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;
import com.torvivia.torvivia.TorviViaService;
import kotlin.Unit;

public final class ServiceCallTask extends FunctionReferenceImpl implements Function0 {
    public final int mode;

    /**
     * The variant is not kept; the mode field is set after the superclass constructor runs.
     */
    public ServiceCallTask(int arity, Object receiver, Class owner, String name, String signature, int flags, int variant, int mode) {
        // The superclass stores the receiver that invoke reads back. That receiver must be a
        // TorviViaService, or the cast in invoke fails.
        super(arity, receiver, owner, name, signature, flags);
        this.mode = mode;
    }

    @Override
    public final Object invoke() {
        // Mode 0 falls out of the switch to the identical call below.
        switch (this.mode) {
            default: {
                TorviViaService.awaitLibXrayStopped((TorviViaService)this.receiver);
                return Unit.INSTANCE;
            }
            case 0: 
        }
        TorviViaService.awaitLibXrayStopped((TorviViaService)this.receiver);
        return Unit.INSTANCE;
    }
}
