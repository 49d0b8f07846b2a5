/*
 * Launches MainActivity and prints instead of asserting. It sends bleAddress on the tourbillon
 * channel and enableNotification on the plugin channel, each with a Result that prints, then
 * subscribes to the plugin's event channel. Replies are printed only if they arrive before the
 * test method returns, because nothing here idles the looper or waits.
 */
package com.example.flutter_txzn;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * The start: launches MainActivity in Robolectric, then plays the Dart side once through the
 * Flutter stand-in and prints each reply. Run with mvn test -Dtest=StartExample.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        BinaryMessenger dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // The printed reply for this call is expected to be "success", as MainActivityTest
        // asserts.
        dart.invokeMethod("com.txzn.tourbillon/bleAddress", "bleAddress", Map.of("bleAddress", "AA:BB:CC:DD:EE:FF"), printer("bleAddress"));
        dart.invokeMethod("flutter_installapk_plugin", "enableNotification", null, printer("enableNotification"));
        // An event is printed only if one is emitted while the test is still running; the method
        // ends right after subscribing.
        dart.listen("flutter_installapk_plugin_event", null, event -> System.out.println("event: " + event));
        System.out.println("listening on flutter_installapk_plugin_event");
    }

    /**
     * Labels every outcome with the method name; an error prints its code and message but drops
     * the details.
     */
    private static MethodChannel.Result printer(String method) {
        return new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println(method + " replied: " + result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                System.out.println(method + " failed: " + errorCode + " " + errorMessage);
            }

            @Override
            public void notImplemented() {
                System.out.println(method + " is not implemented");
            }
        };
    }
}
