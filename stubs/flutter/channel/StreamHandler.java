// Stand-in for the Flutter embedding's EventChannel.StreamHandler (not served by any registry here).
package channel;

import events.EventSink;

public interface StreamHandler {
    void onListen(Object arguments, EventSink events);
}
