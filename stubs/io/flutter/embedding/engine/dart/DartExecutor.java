// Stand-in for Flutter's Android embedding (no reachable registry serves it): only what this app calls.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

/** Where the Dart code would run; it owns the messenger between Dart and the platform side. */
public class DartExecutor {
    /**
     * BinaryMessenger here is a class, not Flutter's interface.
     */
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
