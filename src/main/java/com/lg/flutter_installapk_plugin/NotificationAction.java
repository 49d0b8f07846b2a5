/*
 * Constants shared by the listener service and the plugin: the local broadcast action, and the
 * numeric type codes sent as the type entry.
 */
package com.lg.flutter_installapk_plugin;

public class NotificationAction {
    public static final String ACTION_NOTIFICATION = "com.flutter_installapk_plugin.NOTIFICATION";
    public static final int TYPE_CALL = 1;
    public static final int TYPE_SMS = 2;
    public static final int TYPE_NOTIFY = 3;
}
