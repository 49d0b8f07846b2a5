/*
 * Tests FlutterInstallapkPlugin through the "flutter_installapk_plugin" method channel and its
 * event channel, together with the listener service and the phone-state listener. call launches
 * MainActivity on first use, so a test can set secure settings or the component state before the
 * plugin attaches. After each call the main looper is idled, so activities, broadcasts and
 * preference writes triggered by the plugin can be read from the Robolectric shadows. The notice
 * tests depend on androidGetAllInstallApps having first seeded the white list.
 */
package com.lg.flutter_installapk_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.graphics.Typeface;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import com.example.flutter_txzn.DartSide;
import com.example.flutter_txzn.MainActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FlutterInstallapkPluginTest {
    private static final String CHANNEL = "flutter_installapk_plugin";
    /**
     * Uses the package/class form that the enabled_notification_listeners setting holds.
     */
    private static final String LISTENER = "com.example.flutter_txzn/" + MyNotificationListenService.class.getName();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private ActivityController<MainActivity> controller;

    /**
     * Disables the listener first, so the returned state shows whether attaching the plugin during
     * launch enabled it again.
     */
    private int listenerStateAfterAttach() {
        ComponentName listener = new ComponentName(app, MyNotificationListenService.class);
        app.getPackageManager().setComponentEnabledSetting(listener, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        controller = DartSide.launch();
        return app.getPackageManager().getComponentEnabledSetting(listener);
    }

    /**
     * notImplemented is mapped to a string so one return value covers all three outcomes; an error
     * comes back as null.
     */
    private Object call(String method, Object arguments) {
        if (controller == null) controller = DartSide.launch();
        DartSide reply = DartSide.call(controller, CHANNEL, method, arguments);
        shadowOf(Looper.getMainLooper()).idle();
        return reply.notImplemented ? "notImplemented" : reply.value;
    }

    private Intent lastBroadcast() {
        List<Intent> intents = shadowApp.getBroadcastIntents();
        return intents.get(intents.size() - 1);
    }

    @Test
    public void attachStartsTheListenerAndRebindsItWhenGranted() {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", LISTENER);
        // With access granted, attaching enables the listener and starts it, both permission calls
        // answer true, and no settings screen opens.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, listenerStateAfterAttach());
        assertEquals(new ComponentName(app, MyNotificationListenService.class), shadowApp.getNextStartedService().getComponent());
        assertEquals(true, call("enableNotification", null));
        assertEquals(true, call("NotificationPermissionSetting", null));
        assertNull(shadowApp.getNextStartedActivity());
    }

    @Test
    public void withoutAccessTheSettingsOpen() {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "com.other/com.other.Listener");
        // With only another app listed, the component stays disabled, both calls answer false, and
        // the listener settings screen opens as a new task.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, listenerStateAfterAttach());
        assertEquals(false, call("enableNotification", null));
        assertEquals(false, call("NotificationPermissionSetting", null));
        Intent settings = shadowApp.getNextStartedActivity();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", settings.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, settings.getFlags());
    }

    @Test
    public void installApkOpensTheInstallerOnlyWhenTheMd5Matches() throws Exception {
        File apk = new File(app.getCacheDir(), "update.apk");
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        // %032X gives 32 uppercase hex digits and keeps leading zeros.
        String md5 = String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(new byte[] {1, 2, 3})));
        // A digest with its first digit replaced by 0, then an existing digest paired with a path
        // to no file; neither should open the installer.
        assertEquals(false, call("installApk", Map.of("filePath", apk.getPath(), "fileMd5", "0" + md5.substring(1))));
        assertEquals(false, call("installApk", Map.of("filePath", apk.getPath() + "x", "fileMd5", md5)));
        assertNull(shadowApp.getNextStartedActivity());

        assertEquals(true, call("installApk", Map.of("filePath", apk.getPath(), "fileMd5", md5)));
        Intent installer = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The file is exposed through a FileProvider whose authority is the package name plus
        // ".fileprovider", with the cache directory mapped to "cache".
        assertEquals("content://com.example.flutter_txzn.fileprovider/cache/update.apk", installer.getData().toString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.getFlags());
    }

    /**
     * Builds a package whose label is the package name plus " label", with the given
     * ApplicationInfo flags.
     */
    private static PackageInfo installed(String packageName, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = packageName + " label";
        info.applicationInfo.flags = flags;
        return info;
    }

    @Test
    public void whiteListIsSeededListedFirstAndToggled() {
        // Before androidGetAllInstallApps has run, setting a white app answers false.
        assertEquals(false, call("androidSetWhiteApp", Map.of("packages", "com.other")));
        shadowOf(app.getPackageManager()).installPackage(installed("com.other", 0));
        shadowOf(app.getPackageManager()).installPackage(installed("com.tencent.mm", 0));
        // A package with FLAG_SYSTEM must be left out of the list.
        shadowOf(app.getPackageManager()).installPackage(installed("com.system", ApplicationInfo.FLAG_SYSTEM));

        JsonArray apps = JsonParser.parseString((String) call("androidGetAllInstallApps", null)).getAsJsonArray();
        List<String> packages = new ArrayList<>();
        for (int i = 0; i < apps.size(); i++) {
            JsonObject app = apps.get(i).getAsJsonObject();
            packages.add(app.get("packages").getAsString());
            // Only the first three entries, the seeded defaults, have notify true.
            assertEquals(i < 3, app.get("notify").getAsBoolean());
        }
        assertEquals(List.of("com.tencent.mm", "com.android.incallui", "com.android.mms"), packages.subList(0, 3));
        // The mms entry gets a fixed name rather than a package label.
        assertEquals("短信", apps.get(2).getAsJsonObject().get("name").getAsString());
        assertTrue(packages.contains("com.other"));
        assertFalse(packages.contains("com.system"));

        String stored = app.getSharedPreferences("notify_app_Array", 0).getString("apps", "");
        // The first toggle adds "com.other", quoted, to the stored JSON array, and the second
        // removes it, so the stored string is the same as before.
        assertEquals(true, call("androidSetWhiteApp", Map.of("packages", "com.other")));
        assertTrue(app.getSharedPreferences("notify_app_Array", 0).getString("apps", "").contains("\"com.other\""));
        assertEquals(true, call("androidSetWhiteApp", Map.of("packages", "com.other")));
        assertEquals(stored, app.getSharedPreferences("notify_app_Array", 0).getString("apps", ""));
    }

    @Test
    public void backEventGoesHome() {
        // NativeBackEvent answers false and opens the home screen as a new task.
        assertEquals(false, call("NativeBackEvent", null));
        Intent home = shadowApp.getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags());
    }

    @Test
    public void sportDataAndLanguageAreBroadcast() {
        // Numbers go out as int extras, while the sleep hours stay strings.
        assertEquals(true, call("sendDataToBase", Map.of("heartRate", 70, "bloodOx", 98, "steps", 1200, "calories", 50,
                "deepSleepTotalHour", "2.5", "lightSleepTotalHour", "4", "awakeSleepTotalHour", "0.5")));
        Intent sport = lastBroadcast();
        assertEquals("com.example.flutter_txzn.Action.SPORT_DATA_BROADCAST", sport.getAction());
        // Setting the package limits the broadcast to receivers in this app.
        assertEquals(app.getPackageName(), sport.getPackage());
        assertEquals(70, sport.getIntExtra("heartRate", 0));
        assertEquals(1200, sport.getIntExtra("steps", 0));
        assertEquals("0.5", sport.getStringExtra("awakeSleepTotalHour"));

        assertEquals(true, call("NativeChangeLanguage", Map.of("language", "en")));
        assertEquals("com.example.flutter_txzn.Action.CHANGE_LANGUAGE", lastBroadcast().getAction());
        assertEquals("en", lastBroadcast().getStringExtra("language"));
        assertEquals("notImplemented", call("other", null));
    }

    @Test
    public void listedNoticesReachFlutterWhileItListens() {
        MyNotificationListenService service = Robolectric.setupService(MyNotificationListenService.class);
        // Seeds the white list and launches the activity that the event listener below needs.
        call("androidGetAllInstallApps", null);
        List<Object> events = new ArrayList<>();
        // Posted before anyone listens, so this notice is not among the events.
        service.onNotificationPosted(DartSide.notice(app, "com.tencent.mm", "early", "hi"));
        shadowOf(Looper.getMainLooper()).idle();
        DartSide.messenger(controller).listen("flutter_installapk_plugin_event", null, events::add);
        // The unlisted package and this app's own package are filtered out, which leaves Bob and
        // the styled Amy as the two events.
        service.onNotificationPosted(DartSide.notice(app, "com.other", "unlisted", "hi"));
        service.onNotificationPosted(DartSide.notice(app, "com.example.flutter_txzn", "own", "hi"));
        service.onNotificationPosted(DartSide.notice(app, "com.android.mms", "Bob", "hello"));
        SpannableString styled = new SpannableString("Amy");
        styled.setSpan(new StyleSpan(Typeface.BOLD), 0, 3, 0);
        // The styled title comes out as the plain string "Amy".
        service.onNotificationPosted(DartSide.notice(app, "com.tencent.mm", styled, "hi"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, events.size());
        assertEquals("Amy", ((Map<?, ?>) events.get(1)).get("title"));
        Map<?, ?> event = (Map<?, ?>) events.get(0);
        assertEquals("Bob", event.get("title"));
        assertEquals("hello", event.get("content"));
        assertEquals("2", event.get("type"));
        assertEquals("com.apple.MobileSMS", event.get("iOSAppID"));
        Intent forwarded = lastBroadcast();
        assertEquals("com.flutter_installapk_plugin.NOTIFICATIONS", forwarded.getAction());
        assertEquals(app.getPackageName(), forwarded.getPackage());
        Bundle data = forwarded.getBundleExtra("notificationData");
        // The last broadcast carries the same map that was sent as the last event.
        assertEquals(events.get(1), data.getSerializable("mapData"));
    }

    @Test
    public void detachStopsForwardingNotices() {
        FlutterInstallapkPlugin plugin = new FlutterInstallapkPlugin();
        // Attaches the plugin to its own binding with no activity, then detaches it before the
        // notice is posted.
        FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(app, new BinaryMessenger());
        plugin.onAttachedToEngine(binding);
        List<Object> events = new ArrayList<>();
        binding.getBinaryMessenger().listen("flutter_installapk_plugin_event", null, events::add);
        plugin.onDetachedFromEngine(binding);
        Robolectric.setupService(MyNotificationListenService.class).onNotificationPosted(DartSide.notice(app, "com.other", "Bob", "hi"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, events.size());
    }

    @Test
    public void callStateChangesReachTheListener() {
        List<String> changes = new ArrayList<>();
        // The names PhoneCallLisenter and setListenter are used as they stand.
        PhoneCallLisenter lisenter = new PhoneCallLisenter();
        lisenter.setListenter((state, number) -> changes.add(state + " " + number));
        app.getSystemService(TelephonyManager.class).listen(lisenter, android.telephony.PhoneStateListener.LISTEN_CALL_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, "10086");
        // CALL_STATE_RINGING is 1, so the last change reads "1 10086".
        assertEquals("1 10086", changes.get(changes.size() - 1));
    }
}
