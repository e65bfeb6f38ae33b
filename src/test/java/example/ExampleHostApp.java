package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lanvelor.push.manager.PushManager;
import com.welvaren.push.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotification;

import java.util.List;

// The example host app: a game's part, under Robolectric as Android's stand-in. The README's start
// command runs it (mvn -B -q test -Dtest=ExampleHostApp); the test run leaves it out.
@RunWith(RobolectricTestRunner.class)
public class ExampleHostApp {

    @Test
    public void run() throws Exception {
        // both stand-ins on loopback, and the SDK's settings pointed at them
        try (TestDevice device = new TestDevice()) {
            PushManager.startPushService(device.app, "SdkService", "1001", "1.2.0", "player-42", "demo");
            // Android's part: SdkService runs with the intent that the start sent
            device.runStartedService();
            TestDevice.await("the device linked", () -> !device.push.linked().isEmpty());
            System.out.println("binder: SetKeepAliveFlag(true) -> " + PushManager.SetKeepAliveFlag(true));

            device.push.push("{\"id\": \"101\", \"title\": \"Double gold\", \"description\": \"This weekend only<br />Log in now\","
                    + " \"trigger_operation\": \"open_url\", \"push_type\": \"1\", \"url\": \"https://example.org/event\"}");
            device.push.push("{\"id\": \"102\", \"title\": \"-\", \"description\": \"{\\\"gift\\\": 50}\","
                    + " \"trigger_operation\": \"payload\", \"push_type\": \"2\"}");
            TestDevice.await("both acks", () -> device.push.acks().size() == 2);

            NotificationManager manager = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
            List<Notification> notifications = shadowOf(manager).getAllNotifications();
            for (Notification notification : notifications) {
                ShadowNotification shown = shadowOf(notification);
                System.out.println("notification: " + shown.getContentTitle() + " | " + shown.getContentText().toString().replace("\n", "\\n"));
            }
            for (Intent broadcast : shadowOf(device.app).getBroadcastIntents()) {
                System.out.println("broadcast: " + broadcast.getAction() + " payLoadMsg=" + broadcast.getStringExtra("payLoadMsg"));
            }
            System.out.println("acks (id push_type): " + device.push.acks());
            TestDevice.await("the device report", () -> !device.api.stores().isEmpty());
            System.out.println("device report: " + device.api.stores().get(0));

            PushManager.stopPushService(device.app);
            device.runStartedService();
            TestDevice.await("the link closed", () -> device.push.linked().isEmpty());
            System.out.println("stopped: the push link is closed");
        }
    }
}
