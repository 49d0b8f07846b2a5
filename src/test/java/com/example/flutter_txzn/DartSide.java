/*
 * Launches MainActivity up to resume and sends method calls to its engine's messenger as the Dart
 * side would. Each call gets a new DartSide as its Result, so the fields hold only that call's
 * reply. replied stays false when nothing answers, which the tests check. notice builds a
 * StatusBarNotification that tests pass straight to a listener service's onNotificationPosted.
 */
package com.example.flutter_txzn;

import android.app.Notification;
import android.content.Context;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test helper: launches MainActivity and plays the Dart side on its engine; one instance records one reply. */
public class DartSide implements MethodChannel.Result {
    public boolean replied;
    public Object value;
    public String errorCode;
    public boolean notImplemented;

    public static ActivityController<MainActivity> launch() {
        // Running through resume means onCreate has already built the engine and attached the
        // plugins before any message is sent.
        return Robolectric.buildActivity(MainActivity.class).create().start().resume();
    }

    public static BinaryMessenger messenger(ActivityController<MainActivity> controller) {
        return controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    public static DartSide call(ActivityController<MainActivity> controller, String channel, String method, Object arguments) {
        DartSide reply = new DartSide();
        messenger(controller).invokeMethod(channel, method, arguments, reply);
        return reply;
    }

    /** A notice that the package posted, as a listener service receives it. */
    public static StatusBarNotification notice(Context context, String packageName, CharSequence title, String text) {
        // The Builder that takes a channel id needs API 26 or later.
        Notification notification = new Notification.Builder(context, "channel").setContentTitle(title).setContentText(text).build();
        // The package is given as both pkg and opPkg, with id 1, no tag, post time 0 and the
        // current user handle.
        return new StatusBarNotification(packageName, packageName, 1, null, 0, 0, notification, Process.myUserHandle(), null, 0);
    }

    @Override
    public void success(Object result) {
        replied = true;
        value = result;
    }

    @Override
    public void error(String code, String message, Object details) {
        replied = true;
        // Only the code is kept; the message and details are dropped.
        errorCode = code;
    }

    @Override
    public void notImplemented() {
        replied = true;
        notImplemented = true;
    }
}
