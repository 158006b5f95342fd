package launcher;

import app.vpn.ActiveFlag;

import kotlin.jvm.functions.Function0;

/**
 * Runs a start that a stop may cancel at any moment. A run cancelled while start was running is
 * undone with stop.
 */
public final class EventSink {
    public final int kind;
    public final boolean flag;

    public EventSink(int kind, boolean flag) {
        this.kind = kind;
        this.flag = flag;
    }

    public final boolean launch(ActiveFlag run, Function0<?> start, Function0<?> stop) {
        if (run.cancelled) {
            return false;
        }
        start.invoke();
        if (run.cancelled) {
            stop.invoke();
            return false;
        }
        return true;
    }
}
