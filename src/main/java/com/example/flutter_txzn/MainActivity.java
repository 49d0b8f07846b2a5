/*
 * Hosts the Flutter UI and bridges it to the native Bluetooth services. On creation it registers a
 * receiver for the connected and disconnected broadcasts, then stops ForegroundService,
 * BleBackgroundService and each service ActivityManager reports as running. A method channel lets
 * Dart save the device address and watch type to preferences, or broadcast that Flutter has
 * started. While the activity lives, a connected broadcast starts ForegroundService and a
 * disconnected one stops it and posts a notification; both paths share serviceIntent with
 * onDestroy. On destroy, a saved address of five or more characters makes it start
 * BleBackgroundService so the native side takes over.
 */
package com.example.flutter_txzn;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import utils.PreferenceUtils;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MainActivity extends FlutterActivity
{
    private String className = getClass().getSimpleName();

    /**
     * Receives only the two actions added to the filter in onCreate, and lives from registration
     * in onCreate until onDestroy unregisters it.
     */
    private BroadcastReceiver bleReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            System.out.println("MainActivity#receiver----------" + intent.getAction());
            // The filter admits only these two actions, so getAction() is non-null here.
            switch (intent.getAction())
            {
                case "com.example.flutter_txzn.Action.BLE_CONNECTED_BROADCAST":
                    // 取消通知
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Clears every notification this app has posted, including the disconnected
                    // notice (id 11), once the link is back.
                    notificationManager.cancelAll();
                    // Also records serviceIntent, which the disconnected branch and onDestroy need
                    // in order to stop the service.
                    startBleForegroundService();
                    System.out.println("蓝牙已连接：来了老弟");
                    break;
                case "com.example.flutter_txzn.Action.BLE_DISCONNECTED_BROADCAST":
                    // A null serviceIntent means no connected broadcast has started the service in
                    // this activity, so nothing is stopped and no disconnected notice is posted.
                    if (serviceIntent == null) return;
                    System.out.println("收到断开蓝牙的广播，停止前台服务了");
                    stopService(serviceIntent);
                    // 发通知--蓝牙失去连接
                    showDisconnectedNotification(context);
                default:
                    break;
            }
        }
    };

    /**
     * Posts the "Bluetooth disconnected" notice on the same channel id as the foreground service.
     * From Android O it uses the platform builder; older versions use the compat builder with a
     * custom RemoteViews layout, a large icon and auto-cancel. Both tap targets wrap an empty
     * Intent.
     */
    private void showDisconnectedNotification(Context context)
    {
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            Notification.Builder builder = new Notification.Builder(context, "txzn_foregroundService_channelId")
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.ble_disconnected))
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.app_icon)
                    .setContentIntent(PendingIntent.getActivity(getApplicationContext(), 1, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            notification = builder.build();
        } else
        {
            RemoteViews views = new RemoteViews(getPackageName(), R.layout.layout);
            notification = new NotificationCompat.Builder(context, "txzn_foregroundService_channelId")
                    .setContent(views)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.ble_disconnected))
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.app_icon)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.app_icon))
                    .setContentIntent(PendingIntent.getActivity(this, 1, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .setAutoCancel(true)
                    .build();
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        // The fixed id 11 makes repeated disconnects replace one notice instead of stacking, and
        // lets cancelAll in the connected branch remove it.
        manager.notify(11, notification);
    }

    private void stopRunningServices()
    {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Integer.MAX_VALUE as the limit keeps the list from being cut short.
        List<ActivityManager.RunningServiceInfo> servicesList = manager.getRunningServices(Integer.MAX_VALUE);
        Iterator<ActivityManager.RunningServiceInfo> iterator = servicesList.iterator();
        while (iterator.hasNext())
        {
            ActivityManager.RunningServiceInfo si = iterator.next();
            Log.d("正在后台运行的后台服务:", si.service.getClassName());
            // Each entry's ComponentName is put into an explicit Intent so stopService targets
            // exactly that service.
            stopService(new Intent().setComponent(si.service));
        }
    }

    /**
     * Set only by startBleForegroundService; stays null until the first connected broadcast.
     */
    private Intent serviceIntent;

    private void startBleForegroundService()
    {
        serviceIntent = new Intent(this, ForegroundService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // From O the platform expects the started service to call startForeground within a few
            // seconds.
            startForegroundService(serviceIntent);
        } else
        {
            startService(serviceIntent);
        }
    }

    /**
     * Dispatches on the method name. "bleAddress" and "watchType" each read a map argument holding
     * a key of the same name, save it to preferences and reply "success". Any other name except
     * "flutterActivate" gets error code "-200".
     */
    private void handleMethodCall(MethodCall methodCall, MethodChannel.Result result)
    {
        if (methodCall.method.equals("bleAddress"))
        {
            Map<String, String> map = methodCall.arguments();
            // A missing key yields null, and that null is what gets stored.
            String bleAddress = map.get("bleAddress");
            String BLEKEY = "BLEKEY";
            // onDestroy reads this same "BLEKEY" entry to decide whether to start the background
            // service.
            PreferenceUtils.putString(this, BLEKEY, bleAddress);
            System.out.println("需要保存的地址：" + PreferenceUtils.getString(this, BLEKEY, ""));
        } else if (methodCall.method.equals("flutterActivate"))
        {
            System.out.println("Flutter启动了，通知断开原生蓝牙连接");
            // 发广播
            Intent intent = new Intent("com.txzn.flutterActivate");
            // Sent without extras; listeners for this action are told Flutter has started.
            sendBroadcast(intent);
            return;
        } else if (methodCall.method.equals("watchType"))
        {
            Map<String, String> map = methodCall.arguments();
            String watchType = map.get("watchType");
            String WATCHTYPEKEY = "WATCHTYPEKEY";
            PreferenceUtils.putString(this, WATCHTYPEKEY, watchType);
            System.out.println("Android端存储的手表型号为：" + PreferenceUtils.getString(this, WATCHTYPEKEY, ""));
        } else
        {
            result.error("-200", "The method has not been implemented", "");
            return;
        }
        result.success("success");
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine)
    {
        super.configureFlutterEngine(flutterEngine);

        // Dart must open a channel with exactly this name for its calls to reach handleMethodCall.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.txzn.tourbillon/bleAddress").setMethodCallHandler(this::handleMethodCall);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // 注册广播
        IntentFilter bleFilter = new IntentFilter();
        bleFilter.addAction("com.example.flutter_txzn.Action.BLE_CONNECTED_BROADCAST");
        bleFilter.addAction("com.example.flutter_txzn.Action.BLE_DISCONNECTED_BROADCAST");
        registerReceiver(bleReceiver, bleFilter);

        // 停止前台服务
        stopService(new Intent(this, ForegroundService.class));

        //停止后台服务
        stopService(new Intent(this, BleBackgroundService.class));
        System.out.println("MainActivity启动");
        // With these stops, no native service keeps running while the Flutter UI is in front.
        stopRunningServices();

    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(bleReceiver);
        // Stops the foreground service started by a connected broadcast before the background
        // service may replace it.
        if (serviceIntent != null) stopService(serviceIntent);
        System.out.println("程序已被销毁");
        // Fewer than five characters counts as no saved device. For example, a never-saved key
        // returns "" (length 0) and exits, while "AA:BB:CC:DD:EE:FF" (17 characters) goes on to
        // start the service.
        if (PreferenceUtils.getString(this, "BLEKEY", "").length() < 5) return;
        // 开启原生后台服务
        Intent intent = new Intent(this, BleBackgroundService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            startForegroundService(intent);
        } else
        {
            startService(intent);
        }
    }
}
