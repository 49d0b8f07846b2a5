/*
 * Attaches FlutterInstallapkPlugin to the given engine; FlutterActivity's configureFlutterEngine
 * calls this once for the engine it makes in onCreate.
 */
package io.flutter.plugins;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's Flutter plugins with the engine, as Flutter's tooling generates it.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(@NonNull FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new com.lg.flutter_installapk_plugin.FlutterInstallapkPlugin());
    }
}
