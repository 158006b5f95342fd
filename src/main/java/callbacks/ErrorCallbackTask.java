package callbacks;

import reply.MethodResult;

/**
 * Fails a method call with the exception's message. Kind 1 is clearRuntimeState, 2 is urlTest and
 * any other kind is selectOutbound.
 */
public final class ErrorCallbackTask implements Runnable {
    public final int kind;
    public final MethodResult result;
    public final Exception exception;

    public ErrorCallbackTask(MethodResult result, Exception exception, int kind) {
        this.kind = kind;
        this.result = result;
        this.exception = exception;
    }

    @Override
    public final void run() {
        String code;
        switch (this.kind) {
            case 1:
                code = "CLEAR_FAILED";
                break;
            case 2:
                code = "URL_TEST_FAILED";
                break;
            default:
                code = "SELECT_FAILED";
                break;
        }
        this.result.error(code, this.exception.getMessage(), null);
    }
}
