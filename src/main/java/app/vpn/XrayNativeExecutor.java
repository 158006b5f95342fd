/*
 * Funnels LibXray calls through one dedicated thread. runXrayCall wraps the function in
 * TaskCallable kind 0, submits it and blocks until it finishes, so calls run one at a time in
 * submission order.
 */
package app.vpn;

import android.util.Log;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.jvm.functions.Function0;

public abstract class XrayNativeExecutor {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new XrayThreadFactory());

    public static Object runXrayCall(Function0 call) {
        try {
            // Blocks the calling thread until the worker has run the call.
            return executor.submit(new TaskCallable(0, call)).get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            Log.e("WaiXrayNative", "Xray native call failed", cause != null ? cause : e);
            // The ExecutionException wrapper is removed so callers see the original throwable,
            // which is logged first.
            throw sneakyThrow(cause != null ? cause : e);
        } catch (InterruptedException e) {
            // The submitted call is not cancelled and keeps running on the worker thread.
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The declared return type lets callers write throw sneakyThrow(...); the method itself
        // never returns.
        throw (T) thrown;
    }
}
