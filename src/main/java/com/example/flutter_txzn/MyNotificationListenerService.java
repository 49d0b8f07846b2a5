/*
 * Watches notifications posted by other apps and rebroadcasts the permitted ones for the plugin
 * side. For each posted notification from another package, it reads a JSON list of allowed
 * packages from the "notify_app_Array" preferences; a missing or empty list lets everything
 * through. Title, text, a call, SMS or generic type chosen from the package name, the package name
 * and any matching iOS id from TXAppBundleID go into the shared dataMap. That map is then wrapped
 * in a Bundle and sent as a broadcast. dataMap is never cleared, so a key such as iOSAppID keeps
 * an earlier notification's value unless overwritten.
 */
package com.example.flutter_txzn;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lg.flutter_installapk_plugin.NotificationAction;
import com.lg.flutter_installapk_plugin.TXAppBundleID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyNotificationListenerService extends NotificationListenerService {

    private final String  logTag = getClass().getSimpleName();
    Intent notificationIntent;
    Bundle extras;

    /**
     * Shared by onNotificationPosted and sendNotificationBroadcast; every posted notification
     * writes into this one map.
     */
    Map<String, String> dataMap = new HashMap<>();

    /**
     * Exact package names whose notifications are tagged TYPE_SMS.
     */
    private boolean isMmsPackage(String packageName) {
        return packageName.equals("com.android.mms") // 原生安卓
                || packageName.equals("com.samsung.android.messaging")
                || packageName.equals("com.oneplus.mms")
                || packageName.equals("com.hihonor.mms")
                ;

    }

    /**
     * Exact package names whose notifications are tagged TYPE_CALL.
     */
    private boolean isDialerPackage(String packageName) {
        return packageName.equals("com.android.incallui")
        || packageName.equals("com.samsung.android.incallui")
        || packageName.equals("com.oneplus.dialer")
        ;
    }

    /**
     * Adds type and package name to dataMap, plus iOSAppID only when TXAppBundleID maps that
     * package to a non-null value. It then sends the map under "mapData" inside the
     * "notificationData" extra.
     */
    private void sendNotificationBroadcast(int type,String appName){
        Bundle b = new Bundle();
        dataMap.put("type", String.valueOf(type));
        dataMap.put("androidAppID", appName);
        Map<String, String> appIDMap = TXAppBundleID.appIDMap;
        if (appIDMap.containsKey(appName) && appIDMap.get(appName) != null) {
            dataMap.put("iOSAppID", appIDMap.get(appName));
        }
        // The cast is needed because the field is declared as Map; the object is a HashMap, which
        // is Serializable.
        b.putSerializable("mapData", (Serializable) dataMap);
        Intent intent = new Intent();
        intent.setAction("com.flutter_installapk_plugin.NOTIFICATIONS");
        intent.putExtra("notificationData", b);
        sendBroadcast(intent);
        System.out.println("发送了广播");


    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        System.out.println("哈哈notification---0");
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        Log.e(logTag, "onListenerConnected: 通知监听器连接");
    }


    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        Log.e(logTag, "onListenerDisconnected: 通知监听器断开连接");
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
        System.out.println("哈哈notification---01");
        Notification notification = sbn.getNotification();
        if (notification == null) return;
        // Skips this app's own notifications, such as the disconnected notice, so they are not
        // forwarded.
        if (sbn.getPackageName().equals("com.example.flutter_txzn")) return;
        extras = notification.extras;
        System.out.println("哈哈notification---1");
        Log.d(logTag, "哈哈onNotificationPosted: 收到" + sbn.getPackageName()+  "通知-->title:" + extras.getString(Notification.EXTRA_TITLE, "") );

        Log.d(logTag,  " content-->" + extras.get(Notification.EXTRA_TEXT));

        notificationIntent = new Intent("com.flutter_installapk_plugin.NOTIFICATION");
        SharedPreferences sharedPreferences = getSharedPreferences("notify_app_Array", MODE_PRIVATE);
        Gson gson = new Gson();
        String json = sharedPreferences.getString("apps", "");
        java.lang.reflect.Type type = new TypeToken<ArrayList<String>>() {}.getType();
        // Gson returns null for the empty default string, so with no saved list notifyAppArray is
        // null and the filter below is skipped.
        List<String> notifyAppArray = gson.fromJson(json, type);
        System.out.println("sp中的白名单应用：" + notifyAppArray);
        System.out.println("收到通知：" + sbn.getPackageName());

        if (notifyAppArray != null) {
            // 检查列表是否包含传递的sbn.getPackageName()
            System.out.println("白名单应用列表：" + notifyAppArray.toString());
            // For example, with ["a.b"] saved, a notification from "c.d" is dropped; with []
            // saved, it is forwarded.
            if (!notifyAppArray.isEmpty() && !notifyAppArray.contains(sbn.getPackageName()))  {
                // 处理未找到的情况
                 System.out.println("不是白名单应用--");
                 return;
            }

        }


        // The "" default covers a missing title; toString drops any styling the title carries.
        dataMap.put("title", extras.getCharSequence(Notification.EXTRA_TITLE, "").toString());
        // Concatenating with "" turns a missing text into the string "null" instead of throwing.
        dataMap.put("content", extras.get(Notification.EXTRA_TEXT) + "");
        String appName = sbn.getPackageName();
        int messageType = NotificationAction.TYPE_NOTIFY;
        if ((isDialerPackage(appName))) {
            messageType = NotificationAction.TYPE_CALL;
        } else if (isMmsPackage(appName)) {
            messageType = NotificationAction.TYPE_SMS;
        }
        sendNotificationBroadcast(messageType, appName);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
        Log.d(logTag, "onNotificationPosted: 通知移除");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_NOT_STICKY tells the system not to restart the service on its own after killing
        // it.
        return START_NOT_STICKY;
    }
}
