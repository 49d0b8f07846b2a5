// Stand-in for Flutter's Android embedding (no reachable registry serves it): only what this app calls.
package io.flutter.plugin.common;

import java.util.Map;

/** A method name and its arguments, as the Dart side sent them. */
public class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T arguments() {
        return (T) arguments;
    }

    /** The value under key in a map of arguments. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Null arguments throw here, where Flutter returns null; JSONObject arguments are not read
        // either.
        return (T) ((Map<?, ?>) arguments).get(key);
    }
}
