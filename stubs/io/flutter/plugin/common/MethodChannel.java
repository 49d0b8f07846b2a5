// Stand-in for Flutter's Android embedding (no reachable registry serves it): only what this app calls.
package io.flutter.plugin.common;

/** A named channel on which the Dart side calls methods of the platform side. */
public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    /**
     * Flutter's MethodChannel can also invoke Dart methods; this one only receives calls.
     */
    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** The reply to one call. */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
