// Stand-in for the Flutter embedding's EventChannel.StreamHandler (not served by any registry here).
package channel;

import events.EventSink;

// A cancel is an onListen call with a null sink.
public interface StreamHandler {
    void onListen(Object arguments, EventSink events);
}
