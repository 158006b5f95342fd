package callbacks;

import app.vpn.TimeoutTask;
import app.vpn.TorviViaManager;

import bridge.StopCallback;

/**
 * The service calls complete() from its executor; the stop is finished on the main handler.
 */
public final class ActionCallback implements StopCallback {
    public final int kind;
    public final TorviViaManager manager;

    public ActionCallback(int kind, TorviViaManager manager) {
        this.kind = kind;
        this.manager = manager;
    }

    @Override
    public final void complete() {
        this.manager.mainHandler.post(new TimeoutTask(this.manager, 2));
    }
}
