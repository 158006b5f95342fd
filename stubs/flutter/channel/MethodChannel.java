// Stand-in for the Flutter embedding's MethodChannel (not served by any registry here).
package channel;

import android.os.Handler;
import android.os.Looper;

import base.BaseActivity;
import calls.MethodCall;
import reply.MethodResult;

public final class MethodChannel {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile MethodCallHandler handler;
    private volatile MethodCallHandler uiHandler;

    public MethodChannel(BaseActivity host, String name) {
        host.methodChannels.put(name, this);
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        this.handler = handler;
    }

    // The UI side's handler for calls made by the platform side.
    public void setUiHandler(MethodCallHandler uiHandler) {
        this.uiHandler = uiHandler;
    }

    // Platform -> UI.
    public void invokeMethod(String method, Object arguments, MethodResult result) {
        MethodCallHandler ui = uiHandler;
        if (ui == null) {
            if (result != null) result.notImplemented();
            return;
        }
        ui.onMethodCall(new MethodCall(method, arguments), result != null ? result : new MethodResult() {
            @Override
            public void success(Object answer) {
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
            }

            @Override
            public void notImplemented() {
            }
        });
    }

    // UI -> platform, delivered on the main looper like the engine does.
    public void send(String method, Object arguments, MethodResult reply) {
        mainHandler.post(() -> {
            MethodCallHandler target = handler;
            if (target == null) {
                reply.notImplemented();
            } else {
                target.onMethodCall(new MethodCall(method, arguments), reply);
            }
        });
    }
}
