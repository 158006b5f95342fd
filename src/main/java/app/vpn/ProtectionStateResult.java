package app.vpn;

import reply.MethodResult;

/**
 * Hands an inspected protection state to the listener. Errors and notImplemented are dropped: the
 * inspection paths answer with success only.
 */
public final class ProtectionStateResult implements MethodResult {
    public final ProtectionStateListener handler;

    public ProtectionStateResult(ProtectionStateListener handler) {
        this.handler = handler;
    }

    @Override
    public final void success(Object result) {
        this.handler.invoke(result);
    }

    @Override
    public final void error(String errorCode, String errorMessage, Object errorDetails) {
    }

    @Override
    public final void notImplemented() {
    }
}
