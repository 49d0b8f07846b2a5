/*
 * Bridges Flutter and Android for three jobs: installing an APK after checking its hash, keeping a
 * stored list of package names whose notifications are forwarded, and sending notifications and
 * device data out as broadcasts. Dart calls arrive on the method channel, and onMethodCall
 * dispatches them by name. Notifications travel the other way: MyNotificationListenService posts
 * an in-process local broadcast, and the receiver here re-broadcasts it and pushes its map to Dart
 * over the event channel. The shared state is the event sink, the application context, and the
 * JSON list under key apps in the notify_app_Array preferences, which the listener service also
 * reads. onAttachedToEngine must run first, because every other path uses mContext.
 */
package com.lg.flutter_installapk_plugin;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** FlutterInstallapkPlugin */
public class FlutterInstallapkPlugin implements FlutterPlugin, MethodCallHandler {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private MethodChannel channel;
  private String TAG = this.getClass().getSimpleName();
  private Context mContext;
  private Intent notificationIntent;
  /**
   * Non-null only between onListen and onCancel of the event channel. The receiver forwards a
   * notification only while this is set, so notifications posted while no Dart listener exists are
   * dropped.
   */
  private EventChannel.EventSink eventSink = null;
  private EventChannel.StreamHandler streamHandler = new EventChannel.StreamHandler() {
    @Override
    public void onListen(Object argument, EventChannel.EventSink events) {
      Log.e(TAG, "onListen: "+ events.toString());
      eventSink = events;
    }

    @Override
    public void onCancel(Object argument) {
      eventSink = null;
    }
  };

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "flutter_installapk_plugin");
    channel.setMethodCallHandler(this);
    EventChannel eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "flutter_installapk_plugin_event");
    eventChannel.setStreamHandler(streamHandler);
    // Set before initValue because initReceiver and initNotification both use mContext.
    mContext = flutterPluginBinding.getApplicationContext();
    Log.e(TAG, "onAttachedToEngine: " );
    initValue(mContext);
  }

  /**
   * Fills mContext only when it is still null, so after onAttachedToEngine the context passed in
   * has no effect. It then registers the notification receiver and starts the listener service.
   */
  public void initValue(Context context) {
    if (mContext==null) {
      mContext = context;
    }
    initReceiver();
    initNotification();
  }
  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    switch (call.method) {
      case "installApk":
        String filePath = call.argument("filePath");
        String fileMd5 = call.argument("fileMd5");
        // installApk gives true only after the hash matched and the installer activity was
        // started. A mismatch or read error gives false.
        result.success(installApk(filePath,fileMd5));
        break;
      case "androidSetWhiteApp":
        // Toggles one package name in the stored list: a present entry is removed and an absent
        // one is added.
        result.success(addOrRemoveAppFromWhiteApps(call.argument("packages")));
        break;
      case "androidGetAllInstallApps":
        // The app list goes back to Dart as one JSON string produced by Gson, not as a structured
        // channel value.
        result.success(new Gson().toJson(filterAndSortInstallApps()));
        break;
      case "enableNotification":
        result.success(enableNotification());
        break;
      case "NotificationPermissionSetting":
        // Settings open only when access is missing. The reply is computed right after
        // startActivity returns, so it reports access as it stood before the user acts in
        // settings.
        if (!enableNotification()) {
          NotificationPermissionSetting();
        }
        result.success(enableNotification());
        break;
      case "NativeBackEvent":
        // Starting the home screen as a new task moves this app to the background. The reply is
        // the notification-access state, not the outcome of the launch.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
        result.success(enableNotification());
        break;
      case "BleConnectedBroadcast":
        System.out.println("BleConnectedBroadcast------------------");
        Intent connectIntent = new Intent();
        connectIntent.setAction("com.example.flutter_txzn.Action.BLE_CONNECTED_BROADCAST");
        mContext.sendBroadcast(connectIntent);
        result.success(true);
        break;
      case "BleDisconnectedBroadcast":
        Intent disconnectIntent = new Intent();
        disconnectIntent.setAction("com.example.flutter_txzn.Action.BLE_DISCONNECTED_BROADCAST");
        mContext.sendBroadcast(disconnectIntent);
        result.success(true);
        break;
      case "sendDataToBase":
        // 获取参数
         System.out.println("sendDataToBase-------------");
        // These four values are unboxed to int, so each must arrive as a non-null integer. The
        // three sleep values stay strings and may be null.
        int heartRate = call.argument("heartRate");
        int bloodOx = call.argument("bloodOx");
        int steps = call.argument("steps");
        int calories = call.argument("calories");
        String deepSleepTotalHour = call.argument("deepSleepTotalHour");
        String lightSleepTotalHour = call.argument("lightSleepTotalHour");
        String awakeSleepTotalHour = call.argument("awakeSleepTotalHour");
        // 创建 Intent
        Intent intentChange = new Intent();
        
        // 添加数据到 Intent
        intentChange.putExtra("heartRate", heartRate);
        intentChange.putExtra("bloodOx", bloodOx);
        intentChange.putExtra("steps", steps);
        intentChange.putExtra("calories", calories);
        intentChange.putExtra("deepSleepTotalHour", deepSleepTotalHour);
        intentChange.putExtra("lightSleepTotalHour", lightSleepTotalHour);
        intentChange.putExtra("awakeSleepTotalHour", awakeSleepTotalHour);


        // 发送广播
        intentChange.setAction("com.example.flutter_txzn.Action.SPORT_DATA_BROADCAST");
        // setPackage limits delivery of this broadcast to receivers inside this app's own package.
        intentChange.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intentChange);
        result.success(true);
        break;
      
      case "NativeChangeLanguage":
        Intent langugaeIntent = new Intent();
        langugaeIntent.setAction("com.example.flutter_txzn.Action.CHANGE_LANGUAGE");
        // The cast selects the String overload of putExtra. A missing language argument stores a
        // null extra.
        langugaeIntent.putExtra("language", (String)call.argument("language"));
        mContext.sendBroadcast(langugaeIntent);
        result.success(true);
        break;
      default:
        result.notImplemented();
    }
  }

  /**
   * Reads the JSON list under apps, flips the membership of packages, and writes the list back
   * with commit, which writes synchronously. remove drops only the first equal entry. Any
   * exception gives false, for example when nothing is stored yet: Gson parses the empty default
   * to null, and the contains call then throws.
   */
  private boolean addOrRemoveAppFromWhiteApps(String packages) {
    try {
      SharedPreferences sp = mContext.getSharedPreferences("notify_app_Array", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = sp.edit();
      Gson gson = new Gson();
      List<String> appStrings = gson.fromJson(sp.getString("apps", ""), new TypeToken<ArrayList<String>>() {}.getType());
      if (appStrings.contains(packages)) {
        appStrings.remove(packages);
      } else {
        appStrings.add(packages);
      }
      editor.putString("apps", gson.toJson(appStrings));
      editor.commit();
      return true;
    } catch (Exception ignored) {
    }
    return false;
  }

  /**
   * Returns every app, with whitelisted ones moved to the front in reverse of their source order
   * and their notify flag set. Example: for A, B, C with A and C stored, A gives [A], B is
   * appended to give [A, B], and C is inserted at the front to give [C, A, B]. initSp runs first
   * so getWhiteApps finds a stored list.
   */
  private List<AppInfo> filterAndSortInstallApps() {
    initSp();
    List<AppInfo> appInfos = getAllInsallApp();
    int size = appInfos.size();
    List<String> appStrings = getWhiteApps();
    List<AppInfo> mappInfos = new ArrayList<>();
    for (int i = 0; i < size; i++) {
      AppInfo appInfo = appInfos.get(i);
      if (appStrings.contains(appInfo.getPackages())) {
        appInfo.setNotify(true);
        mappInfos.add(0, appInfo);
      } else {
        mappInfos.add(appInfo);
      }
    }
    return mappInfos;
  }

  /**
   * Collects packages without the system flag, labelled by the package manager, then inserts two
   * fixed entries with literal labels. Both are inserted at index 0, so the mms entry ends up
   * first and the incallui entry second.
   */
  private List<AppInfo> getAllInsallApp() {
    List<AppInfo> appInfos = new ArrayList<>();
    PackageManager pm = mContext.getPackageManager();
    List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
    for (int i = 0; i < packageInfos.size(); i++) {
      PackageInfo pi = packageInfos.get(i);
      ApplicationInfo ai = pi.applicationInfo;
      // 非系统应用才显示
      if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
        appInfos.add(new AppInfo(ai.loadLabel(pm).toString(), pi.packageName, false));
      }
    }

    appInfos.add(0, new AppInfo("来电", "com.android.incallui", false));
    appInfos.add(0, new AppInfo("短信", "com.android.mms", false));

    return appInfos;
  }

  /**
   * Returns whatever Gson parses from the apps key. With nothing stored this is null, so callers
   * depend on initSp having run first.
   */
  private List<String> getWhiteApps() {
    SharedPreferences sp = mContext.getSharedPreferences("notify_app_Array", Context.MODE_PRIVATE);
    Gson gson = new Gson();
    return gson.fromJson(sp.getString("apps", ""), new TypeToken<ArrayList<String>>() {}.getType());
  }

  private void initReceiver() {
    Log.e(TAG, "initSmsReceiver: " );
    IntentFilter filter = new IntentFilter();
    // Accepts only ACTION_NOTIFICATION, which is the action MyNotificationListenService posts
    // through LocalBroadcastManager. That manager delivers only within this process.
    filter.addAction(NotificationAction.ACTION_NOTIFICATION);
    LocalBroadcastManager.getInstance(mContext).registerReceiver(receivce, filter);
  }

  private void initNotification() {
    Log.e(TAG, "initNotification: " );
    if (enableNotification()) {
    } else {
      Log.e(TAG, "NotificationListenerService permission deny,use " +
              "NotificationPermissionSetting() to apply this permission" );
    }
    // The listener service is started explicitly whatever the access state; missing access only
    // produces the log line above.
    notificationIntent = new Intent(mContext, MyNotificationListenService.class);
    mContext.startService(notificationIntent);
    // With access already granted, the listener component is cycled off and on through
    // toggleNotificationListenerService.
    if (isNotificationListenerServiceEnabled()) {
      toggleNotificationListenerService();
    }

  }

  /**
   * Opens the system screen where the user grants notification-listener access. If starting the
   * settings action throws, it falls back to an explicit settings component with a fragment extra,
   * and a second failure is only printed. FLAG_ACTIVITY_NEW_TASK is needed because mContext is the
   * application context, not an activity.
   */
  private void NotificationPermissionSetting() {
    Log.e(TAG, "NotificationPermissionSetting: " );
    try {
      final Intent intent = Build.VERSION.SDK_INT >= Build
              .VERSION_CODES.LOLLIPOP_MR1 ?
              new Intent(
                      "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS") :
              new Intent(
                      "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      mContext.startActivity(intent);
    } catch (final Exception e) {
      try {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final ComponentName cn = new ComponentName("com.android.settings",
                "com.android.settings.Settings$NotificationAccessSettingsActivity");
            intent.setComponent(cn);
        intent.putExtra(":settings:show_fragment", "NotificationAccessSettings");
        mContext.startActivity(intent);
      } catch (final Exception e2) {
        e2.printStackTrace();
      }
    }
  }

  /**
   * Reads the secure setting enabled_notification_listeners and checks whether its text contains
   * this package name. A null setting gives false.
   */
  private boolean enableNotification() {
    final String packageName = mContext.getPackageName();
    final String enabledListeners = Settings.Secure.getString(
            mContext.getContentResolver(),
            "enabled_notification_listeners");
     boolean enable = false;
    if (enabledListeners!=null) {
      enable = enabledListeners.contains(packageName);
    }
    Log.e(TAG, "enableNotification: enable-->" + enable );
    return enable;
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    // Unregisters the same receiver instance that initReceiver registered, since
    // LocalBroadcastManager matches receivers by reference.
    channel.setMethodCallHandler(null);
    LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receivce);
  }

  /**
   * Opens the package installer on the file only when the hex MD5 of its bytes matches fileMd5, in
   * either case. A missing or unreadable file gives false.
   */
  private boolean installApk(String filePath,String fileMd5) {
    File file = new File(filePath);
    // try-with-resources closes the stream on every path, including the early return on a hash
    // mismatch.
    try (InputStream in = new FileInputStream(file)) {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      byte[] buffer = new byte[8192];
      for (int read; (read = in.read(buffer)) != -1; ) {
        md5.update(buffer, 0, read);
      }
      // The positive BigInteger drops leading zeros, so %032x pads the result back to 32 hex
      // digits. A digest starting with byte 0x0a would otherwise print as 31 digits.
      if (!String.format("%032x", new BigInteger(1, md5.digest())).equalsIgnoreCase(fileMd5)) {
        return false;
      }
    } catch (IOException | NoSuchAlgorithmException e) {
      return false;
    }
    Intent intent = new Intent(Intent.ACTION_VIEW);
    // The authority must match a FileProvider declared as the package name plus .fileprovider. The
    // file must also lie under one of that provider's configured paths, or getUriForFile throws
    // IllegalArgumentException, which this method does not catch.
    intent.setDataAndType(FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", file),
            "application/vnd.android.package-archive");
    // NEW_TASK is required to start an activity from the application context. The read grant lets
    // the installer open the content URI.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    mContext.startActivity(intent);
    return true;
  }

  /**
   * Takes the map stored under mapData in the notificationData bundle. While Dart is listening, it
   * re-sends that bundle as an app-scoped system broadcast and then emits the map on the event
   * sink.
   */
  private BroadcastReceiver receivce = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
       System.out.println("onReceive: 收到通知了，发送给flutter上层"+ intent.getExtras());
      switch (intent.getAction()) {
        case NotificationAction.ACTION_NOTIFICATION:
          Bundle getData = intent.getBundleExtra("notificationData");
          if (getData != null) {
            Map dictData = (Map) getData.getSerializable("mapData");
            if (eventSink != null && dictData!=null) {
                Intent tempIntent = new Intent();
                tempIntent.setAction("com.flutter_installapk_plugin.NOTIFICATIONS");
                tempIntent.setPackage(mContext.getPackageName());
                tempIntent.putExtra("notificationData",getData);
                mContext.sendBroadcast(tempIntent);
              eventSink.success(dictData);
            }
          }
          break;
      }
    }
  };

  /**
   * Seeds the apps key with a default list of package names when the key is missing or empty. An
   * existing list, even the JSON text of an empty array, is left unchanged.
   */
  private void initSp() {

    // 还没有保存过白名单应用
    // 初始化默认值
    // 信息----"com.android.mms"/"com.samsung.android.messaging" "com.hihonor.mms"
    // 微信----"com.tencent.mm"
    // 支付宝----com.eg.android.AlipayGphone
    SharedPreferences sp = mContext.getSharedPreferences("notify_app_Array", Context.MODE_PRIVATE);

    if (sp.getString("apps", "").isEmpty()) {
      List<String> appStrings = new ArrayList<>();
      appStrings.add("com.android.incallui");
      appStrings.add("com.samsung.android.incallui");
      appStrings.add("com.oneplus.dialer");
      appStrings.add("com.android.mms");
      appStrings.add("com.samsung.android.messaging");
      appStrings.add("com.oneplus.mms");
      appStrings.add("com.hihonor.mms");
      appStrings.add("com.tencent.mm");

      appStrings.add("com.eg.android.AlipayGphone");

      SharedPreferences.Editor editor = sp.edit();
      editor.putString("apps", new Gson().toJson(appStrings));
      editor.commit();
    }

  }

  /**
   * Checks listener access through NotificationManagerCompat, which matches the package name
   * exactly, unlike the substring test in enableNotification.
   */
  private boolean isNotificationListenerServiceEnabled() {

    final Set<String> packageNames = NotificationManagerCompat.getEnabledListenerPackages(mContext);
    if (packageNames.contains(mContext.getPackageName())) {
      return true;
    }
    return false;
  }

  /**
   * Disables and then re-enables the listener component. DONT_KILL_APP keeps the running process
   * alive across both changes. It is called only when access is already granted.
   */
  private void toggleNotificationListenerService() {
    final PackageManager pm = mContext.getPackageManager();
    pm.setComponentEnabledSetting(new ComponentName(mContext, MyNotificationListenService.class),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP);

    pm.setComponentEnabledSetting(new ComponentName(mContext, MyNotificationListenService.class),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP);
  }
}
