// Stand-in for the Flutter embedding's EventChannel.EventSink (not served by any registry here).
package events;

public interface EventSink {
    void send(Object event);
}
