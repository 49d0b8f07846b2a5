/*
 * Feeds notices straight into MyNotificationListenerService and checks which ones it rebroadcasts.
 * The white list is read from the preferences file, so it is written before the service is set up,
 * and the broadcasts are read back from the shadow application.
 */
package com.example.flutter_txzn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyNotificationListenerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void listedNoticesAreBroadcastWithTheirData() {
        // The white list is a JSON array string under "apps"; commit writes it at once, before the
        // service is created.
        app.getSharedPreferences("notify_app_Array", 0).edit().putString("apps", "[\"com.tencent.mm\",\"com.android.mms\"]").commit();
        MyNotificationListenerService service = Robolectric.setupService(MyNotificationListenerService.class);
        service.onNotificationPosted(DartSide.notice(app, "com.other", "unlisted", "hi"));
        service.onNotificationPosted(DartSide.notice(app, "com.example.flutter_txzn", "own", "hi"));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Neither a package missing from the list nor this app's own package gives a broadcast.
        assertEquals(0, broadcasts.size());

        service.onNotificationPosted(DartSide.notice(app, "com.tencent.mm", "Amy", "hi there"));
        // The map travels as a Serializable under "mapData" inside the "notificationData" bundle.
        Map<?, ?> data = (Map<?, ?>) broadcasts.get(0).getBundleExtra("notificationData").getSerializable("mapData");
        assertEquals("com.flutter_installapk_plugin.NOTIFICATIONS", broadcasts.get(0).getAction());
        assertEquals(Map.of("title", "Amy", "content", "hi there", "type", "3", "androidAppID", "com.tencent.mm",
                "iOSAppID", "com.tencent.xin"), Map.copyOf(data));

        SpannableString styled = new SpannableString("Bob");
        styled.setSpan(new StyleSpan(Typeface.BOLD), 0, 3, 0);
        // A styled title is sent as the plain string "Bob", and the mms package is typed "2".
        service.onNotificationPosted(DartSide.notice(app, "com.android.mms", styled, "hello"));
        data = (Map<?, ?>) broadcasts.get(1).getBundleExtra("notificationData").getSerializable("mapData");
        assertEquals("2", data.get("type"));
        assertEquals("Bob", data.get("title"));
    }
}
