package task;

import app.vpn.TorviViaManager;

import channel.MethodChannel;

/**
 * Passes an activation code from a deep link to the UI. Without a channel the code is dropped.
 */
public final class ActivationTask implements Runnable {
    public final int kind;
    public final String code;

    public ActivationTask(int kind, String code) {
        this.kind = kind;
        this.code = code;
    }

    @Override
    public final void run() {
        MethodChannel channel = TorviViaManager.methodChannel;
        if (channel != null) {
            channel.invokeMethod("activate", this.code, null);
        }
    }
}
