// Stand-in for Flutter's Android embedding (no reachable registry serves it): only what this app calls.
package io.flutter.embedding.engine.plugins;

/** The engine's plugins: adding one attaches it to the engine. */
public interface PluginRegistry {
    /**
     * Flutter's registry also offers has, get and remove.
     */
    void add(FlutterPlugin plugin);
}
