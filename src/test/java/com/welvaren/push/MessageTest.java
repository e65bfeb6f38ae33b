/*
 * Pushes JSON messages through the test push server and checks what the service does with each.
 * open_url and open_app messages become notifications whose tap starts the named activity, payload
 * and update messages become broadcasts, and acknowledgements go back to the server. setUp starts
 * the service and waits until it has linked, so every test can push at once.
 */
package com.welvaren.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.lanvelor.push.manager.PushManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotification;

import java.util.List;

// Pushed messages become notifications or broadcasts, and a tap opens what they name
@RunWith(RobolectricTestRunner.class)
public class MessageTest {
    private TestDevice device;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        device = new TestDevice();
        notifications = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        PushManager.startPushService(device.app, "SdkService", "1001", "2.0", "player-1", "demo");
        device.runStartedService();
        TestDevice.await("the device linked", () -> !device.push.linked().isEmpty());
    }

    @After
    public void tearDown() {
        device.close();
    }

    /**
     * Builds a message whose title is Title plus the id and whose description holds a <br />
     * break. more is appended as extra JSON fields, so it must start with a comma.
     */
    static String message(String id, String operation, String more) {
        return "{\"id\": \"" + id + "\", \"title\": \"Title " + id + "\", \"description\": \"line 1<br />line 2\","
                + " \"trigger_operation\": \"" + operation + "\", \"push_type\": \"1\"" + more + "}";
    }

    private List<Notification> shown() {
        return shadowOf(notifications).getAllNotifications();
    }

    @Test
    public void openUrlMessageIsAckedAndShown() throws Exception {
        device.push.push(message("11", "open_url", ", \"url\": \"https://example.org/news\""));
        TestDevice.await("the notification", () -> shown().size() == 1);
        ShadowNotification notification = shadowOf(shown().get(0));
        assertEquals("Title 11", notification.getContentTitle());
        // The <br /> in the description is shown as a line break.
        assertEquals("line 1\nline 2", notification.getContentText());
        // The server records each ack as the message id, a space and a second field.
        TestDevice.await("the ack", () -> device.push.acks().contains("11 1"));
    }

    @Test
    public void tapOpensTheUrlOrLaunchesTheApp() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(device.app.getPackageName());
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = device.app.getPackageName();
        launcher.activityInfo.name = "com.example.game.MainActivity";
        // Makes the launch intent for the app's own package resolve, so the open_app tap has a
        // launcher activity to start.
        shadowOf(device.app.getPackageManager()).addResolveInfoForIntent(launch, launcher);

        device.push.push(message("21", "open_url", ", \"url\": \"https://example.org/news\""));
        device.push.push(message("22", "open_app", ", \"package_name\": \"com.example.game\""));
        TestDevice.await("both notifications", () -> shown().size() == 2);

        shown().get(0).contentIntent.send();
        // The tap goes through the started service, which is run before the activity start is
        // checked.
        device.runStartedService();
        Intent opened = shadowOf(device.app).getNextStartedActivity();
        // open_url opens its url as an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/news", opened.getDataString());

        shown().get(1).contentIntent.send();
        device.runStartedService();
        assertEquals("com.example.game.MainActivity",
                shadowOf(device.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void payloadAndUpdateMessagesAreBroadcast() throws Exception {
        device.push.push(message("31", "payload", ""));
        device.push.push("{\"id\": \"32\", \"title\": \"sign-32\", \"description\": \"2.1;1001\","
                + " \"trigger_operation\": \"update\", \"push_type\": \"1\", \"url\": \"https://example.org/app.apk\"}");
        TestDevice.await("both broadcasts", () -> shadowOf(device.app).getBroadcastIntents().size() == 2);
        Intent payload = shadowOf(device.app).getBroadcastIntents().get(0);
        assertEquals(device.app.getPackageName() + ".action.1001", payload.getAction());
        // The payload broadcast's action is the app's package, then .action., then the app id, and
        // it carries the description unchanged.
        assertEquals("line 1<br />line 2", payload.getStringExtra("payLoadMsg"));
        Intent update = shadowOf(device.app).getBroadcastIntents().get(1);
        // The update message's title becomes the sign, and its description is split at the
        // semicolon into version and app id.
        assertEquals("com.push.PUSH_BASE", update.getAction());
        assertEquals("sign-32", update.getStringExtra("sign"));
        assertEquals("https://example.org/app.apk", update.getStringExtra("url"));
        assertEquals("2.1", update.getStringExtra("version"));
        assertEquals("1001", update.getStringExtra("appid"));
        TestDevice.await("the payload's ack", () -> device.push.acks().contains("31 1"));
        // Only the payload is acked, and neither message shows a notification.
        assertEquals(List.of("31 1"), device.push.acks());
        assertTrue(shown().isEmpty());
    }

    @Test
    public void repeatedExpiredAndDelayedMessages() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        device.push.push(message("41", "open_url", ", \"url\": \"https://example.org/1\""));
        // The same id is pushed twice: both are acked, but only one notification is shown.
        device.push.push(message("41", "open_url", ", \"url\": \"https://example.org/1\""));
        // expire_time is in seconds, and 60 s in the past means the message is acked but never
        // shown.
        device.push.push(message("42", "open_url", ", \"url\": \"https://example.org/2\", \"expire_time\": " + (now - 60)));
        // A show_time 2 s ahead delays this notification until then.
        device.push.push(message("43", "open_url", ", \"url\": \"https://example.org/3\", \"show_time\": " + (now + 2)));
        // Four acks come back, one per pushed message, including the repeat and the expired one.
        TestDevice.await("the acks", () -> device.push.acks().size() == 4);
        assertEquals(1, shown().size());
        TestDevice.await("the delayed notification", () -> shown().size() == 2);
        assertEquals("Title 43", shadowOf(shown().get(1)).getContentTitle());
        assertTrue(System.currentTimeMillis() / 1000 >= now + 2);
    }
}
