// Stand-in for the Flutter embedding's EventChannel (not served by any registry here).
package channel;

import android.os.Handler;
import android.os.Looper;

import base.BaseActivity;
import events.EventSink;

public final class EventChannel {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile StreamHandler handler;

    public EventChannel(BaseActivity host, String name) {
        host.eventChannels.put(name, this);
    }

    public void setStreamHandler(StreamHandler handler) {
        this.handler = handler;
    }

    // UI side: events the handler sends reach uiSink on the main looper.
    public void listen(Object arguments, EventSink uiSink) {
        handler.onListen(arguments, event -> mainHandler.post(() -> uiSink.send(event)));
    }
}
