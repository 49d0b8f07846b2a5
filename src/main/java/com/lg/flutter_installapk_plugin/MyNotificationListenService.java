/*
 * Receives posted status-bar notifications, filters them against the package list stored under
 * apps in notify_app_Array, and forwards each accepted one as an in-process local broadcast with
 * ACTION_NOTIFICATION. onNotificationPosted fills the shared fields extras, intent and dictionary.
 * sendNotificationBroadcast then adds the type, the package name and any mapped iOSAppID, and
 * sends a copy of the map.
 */
package com.lg.flutter_installapk_plugin;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyNotificationListenService extends NotificationListenerService {
    private final String TAG = this.getClass().getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private void getNotificationNumbers() {
        StatusBarNotification[] activeNotifications = this.getActiveNotifications();
        for (int i = 0; i < activeNotifications.length; i++) {
            String packageName = activeNotifications[i].getPackageName();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }


    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        System.out.println("哈哈notification---01--插件");
        Notification notification = sbn.getNotification();
        if (notification!=null && !sbn.getPackageName().equals("com.example.flutter_txzn")) {
        extras = notification.extras;
        // 自己的通知不发送出去

        System.out.println("notification");
        Log.d(TAG, "onNotificationPosted: 收到" + sbn.getPackageName() + "通知-->title:" + extras.getString("android.title", ""));
        Log.d(TAG, " content-->" + extras.get("android.text"));

        // 发送广播
        intent = new Intent(NotificationAction.ACTION_NOTIFICATION);
        SharedPreferences sp = this.getSharedPreferences("notify_app_Array", MODE_PRIVATE);
        Gson gson = new Gson();
        List<String> whites = gson.fromJson(sp.getString("apps", ""), new TypeToken<ArrayList<String>>(){}.getType());
        System.out.println("sp中的白名单应用：" + whites);
        System.out.println("收到通知："+ sbn.getPackageName());
         // A null parse, when nothing is stored, lets every notification pass, and so does an
         // empty stored list. Otherwise only listed packages are forwarded.
         if (whites != null) {
             System.out.println("白名单应用列表："+ whites.toString());
            if (!whites.isEmpty() && !whites.contains(sbn.getPackageName())) {
                System.out.println("不是白名单应用--");
                return;
            }
        }
        // title falls back to an empty string. content is built by string concatenation, so a
        // missing text extra is sent as the text null.
        dictionary.put("title", extras.getCharSequence("android.title", "").toString());
        dictionary.put("content", ""+extras.get("android.text"));
        String packageName = sbn.getPackageName();
        // Call packages are checked before SMS packages. Anything else is a general notification,
        // TYPE_NOTIFY, which is 3.
        int notifyType = NotificationAction.TYPE_NOTIFY;
        if (this.isTel(packageName)) {
            notifyType = NotificationAction.TYPE_CALL;
        }else if (this.isSMS(packageName)) {
            notifyType = NotificationAction.TYPE_SMS;
        }
        sendNotificationBroadcast(notifyType,packageName);
        }
}


    private boolean isSMS(String packageName){
        if (packageName.equals("com.android.mms") ||
                packageName.equals("com.samsung.android.messaging") ||
                packageName.equals("com.oneplus.mms") ||
                packageName.equals("com.hihonor.mms")
        ) {
            return true;
        }
        return false;
    }

    private boolean isTel(String packageName){
        if (packageName.equals("com.android.incallui") ||
                packageName.equals("com.samsung.android.incallui") ||
                packageName.equals("com.oneplus.dialer")) {
            return true;
        }
        return false;
    }

    /**
     * Instance state shared by onNotificationPosted and sendNotificationBroadcast. The map keeps
     * its entries between notifications, and every key is overwritten on each send except
     * iOSAppID, which is removed first.
     */
    Map<String,String> dictionary = new HashMap<String,String>();
    Bundle extras;
    Intent intent;

    private void sendNotificationBroadcast(int notificationType,String packageName) {
        Bundle tempData = new Bundle();
        dictionary.put("type", String.valueOf(notificationType));
        dictionary.put("androidAppID", packageName);
        Map<String, String> appIDMap = TXAppBundleID.appIDMap;
        // the map is reused, so drop the iOS id left over from an earlier notification
        dictionary.remove("iOSAppID");
        if (appIDMap.containsKey(packageName)) {
            if (appIDMap.get(packageName) != null)
                dictionary.put("iOSAppID", appIDMap.get(packageName));
        }
        // A fresh HashMap goes into the bundle, so later changes to dictionary do not alter a map
        // a receiver has already been handed.
        tempData.putSerializable("mapData", new HashMap<String,String>(dictionary));
        intent.putExtra("notificationData", tempData);
        // Local broadcasts stay inside this process, where the plugin's receiver picks them up.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        Log.d(TAG, "onNotificationPosted: 通知移除");
    }

    @Override
    public void onListenerConnected() {
        Log.e(TAG, "onListenerConnected: 通知监听器连接");
    }

    @Override
    public void onListenerDisconnected() {
        Log.e(TAG, "onListenerDisconnected: 通知监听器断开连接");
    }
}
