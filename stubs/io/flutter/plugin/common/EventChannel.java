// Stand-in for Flutter's Android embedding (no reachable registry serves it): only what this app calls.
package io.flutter.plugin.common;

/** A named channel on which the platform side sends events while the Dart side listens. */
public class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setStreamHandler(name, handler);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /**
     * Flutter's EventSink also has error and endOfStream; this one only sends events.
     */
    public interface EventSink {
        void success(Object event);
    }
}
