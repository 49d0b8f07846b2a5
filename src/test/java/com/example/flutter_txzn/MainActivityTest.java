/*
 * Tests MainActivity's "com.txzn.tourbillon/bleAddress" channel and the service side effects of
 * the plugin's BLE methods, using Robolectric shadows to read started and stopped services,
 * broadcasts and notifications. Each test launches a fresh activity through DartSide and checks
 * what was stored in PreferenceUtils or queued on ShadowApplication. Because the shadow queues
 * hold entries from earlier steps, tests drain or clear them before the step they check.
 */
package com.example.flutter_txzn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import utils.PreferenceUtils;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String CHANNEL = "com.txzn.tourbillon/bleAddress";
    private static final String ADDRESS = "AA:BB:CC:DD:EE:FF";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);

    /**
     * Drains the shadow's stopped-service queue, so a later getNextStoppedService sees only stops
     * that happen afterwards.
     */
    private List<ComponentName> stoppedServices() {
        List<ComponentName> list = new ArrayList<>();
        for (Intent intent; (intent = shadowApp.getNextStoppedService()) != null; ) {
            list.add(intent.getComponent());
        }
        return list;
    }

    /**
     * Asserts that the plugin replied true, then idles the main looper so that any posted work,
     * such as service starts and notices, has run before the caller checks it.
     */
    private void plugin(ActivityController<MainActivity> controller, String method) {
        assertEquals(true, DartSide.call(controller, "flutter_installapk_plugin", method, null).value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startAnswersOnEveryChannelAndStopsTheServices() {
        // Makes the listener service look running, so the test can see launch stopping it along
        // with this app's two services.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, "com.lg.flutter_installapk_plugin.MyNotificationListenService");
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        ActivityController<MainActivity> controller = DartSide.launch();

        List<ComponentName> stopped = stoppedServices();
        assertTrue(stopped.contains(new ComponentName(app, ForegroundService.class)));
        assertTrue(stopped.contains(new ComponentName(app, BleBackgroundService.class)));
        assertTrue(stopped.contains(running.service));
        // Once the services are stopped, both channels still answer, and subscribing to the event
        // channel must not throw.
        assertTrue(DartSide.call(controller, CHANNEL, "watchType", Map.of("watchType", "W1")).replied);
        assertTrue(DartSide.call(controller, "flutter_installapk_plugin", "enableNotification", null).replied);
        DartSide.messenger(controller).listen("flutter_installapk_plugin_event", null, event -> { });
    }

    @Test
    public void bleAddressAndWatchTypeAreStored() {
        ActivityController<MainActivity> controller = DartSide.launch();
        assertEquals("success", DartSide.call(controller, CHANNEL, "bleAddress", Map.of("bleAddress", ADDRESS)).value);
        assertEquals("success", DartSide.call(controller, CHANNEL, "watchType", Map.of("watchType", "W1")).value);
        assertEquals(ADDRESS, PreferenceUtils.getString(app, "BLEKEY", ""));
        assertEquals("W1", PreferenceUtils.getString(app, "WATCHTYPEKEY", ""));
    }

    @Test
    public void unknownMethodGetsError200() {
        // An unknown method is answered with the error code "-200" as a string.
        assertEquals("-200", DartSide.call(DartSide.launch(), CHANNEL, "other", null).errorCode);
    }

    @Test
    public void flutterActivateStopsTheBackgroundLink() {
        PreferenceUtils.putString(app, "BLEKEY", ADDRESS);
        // startCommand runs onStartCommand, which opens the one GATT link to ADDRESS.
        BleBackgroundService service = Robolectric.buildService(BleBackgroundService.class).create().startCommand(0, 1).get();
        BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0);
        // Marks the link connected so that the later disconnect shows in isConnected.
        shadowOf(gatt).notifyConnection(ADDRESS);

        DartSide reply = DartSide.call(DartSide.launch(), CHANNEL, "flutterActivate", null);
        shadowOf(Looper.getMainLooper()).idle();
        // flutterActivate sends the broadcast but never answers the call.
        assertFalse(reply.replied);
        // Index 0 works because this test sends no other broadcast before this one.
        assertEquals("com.txzn.flutterActivate", shadowApp.getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(shadowOf(gatt).isConnected());
    }

    @Test
    public void connectedStartsTheForegroundServiceAndDisconnectedPostsNotice11() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        ActivityController<MainActivity> controller = DartSide.launch();
        // A disconnect before any connect posts no notice 11.
        plugin(controller, "BleDisconnectedBroadcast");
        assertNull(shadowOf(notifications).getNotification(11));
        // Drains the stops and starts caused by the launch so the following checks see only this
        // step.
        stoppedServices();
        shadowApp.clearStartedServices();

        // A notice with id 3 exists beforehand, so the size of 0 below shows that connecting
        // cancels the app's notices.
        notifications.notify(3, new Notification());
        plugin(controller, "BleConnectedBroadcast");
        assertEquals(0, shadowOf(notifications).size());
        Intent started = shadowApp.getNextStartedService();
        assertEquals(new ComponentName(app, ForegroundService.class), started.getComponent());
        // The started intent is replayed into a real service to check that its foreground notice
        // is on the channel.
        ForegroundService service = Robolectric.buildService(ForegroundService.class, started).create().startCommand(0, 1).get();
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals("txzn_foregroundService_channelId", foreground.getChannelId());

        plugin(controller, "BleDisconnectedBroadcast");
        // A disconnect stops the ForegroundService that the connect started and posts notice 11
        // with the disconnected text.
        assertEquals(started.getComponent(), shadowApp.getNextStoppedService().getComponent());
        Notification notice = shadowOf(notifications).getNotification(11);
        assertEquals("蓝牙已断开连接", shadowOf(notice).getContentText());

        // After the activity is destroyed the plugin still answers true, but connecting starts no
        // service.
        controller.pause().stop().destroy();
        plugin(controller, "BleConnectedBroadcast");
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void destroyHandsTheLinkToTheBackgroundServiceOnlyWithAnAddress() {
        // An empty address and "AB:C", which is not a valid address, are each stored and must not
        // start the background service when the activity is destroyed.
        for (String stored : new String[] {"", "AB:C"}) {
            ActivityController<MainActivity> controller = DartSide.launch();
            DartSide.call(controller, CHANNEL, "bleAddress", Map.of("bleAddress", stored));
            shadowApp.clearStartedServices();
            controller.pause().stop().destroy();
            assertNull(shadowApp.getNextStartedService());
        }
        ActivityController<MainActivity> controller = DartSide.launch();
        DartSide.call(controller, CHANNEL, "bleAddress", Map.of("bleAddress", ADDRESS));
        shadowApp.clearStartedServices();
        controller.pause().stop().destroy();
        Intent started = shadowApp.getNextStartedService();
        assertEquals(new ComponentName(app, BleBackgroundService.class), started.getComponent());

        // Running the started service shows that it goes foreground and opens exactly one GATT
        // link to the stored address.
        BleBackgroundService service = Robolectric.buildService(BleBackgroundService.class, started).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().size());
    }
}
