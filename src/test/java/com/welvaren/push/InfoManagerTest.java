/*
 * Runs InfoManager's HTTP calls against the TestDevice's API server and checks the device facts it
 * reads under Robolectric. Requests complete after the calls return, so each test waits for the
 * expected effect. Some tests then sleep briefly and count the server's acts to show that calls
 * which should send nothing sent nothing. The last test checks how PushClientService lists the
 * packages whose receivers take the SDK broadcast.
 */
package com.welvaren.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import stubs.HttpApiStub;

// The HTTP calls, the device facts and the family's packages
@RunWith(RobolectricTestRunner.class)
public class InfoManagerTest {
    private TestDevice device;

    @Before
    public void setUp() throws Exception {
        device = new TestDevice();
    }

    @After
    public void tearDown() {
        device.close();
    }

    @Test
    public void requestAppUidSavesTheAppUid() throws Exception {
        InfoManager.RequestAppUid(device.app, "1001", "player-1");
        // RequestAppUid returns before the answer arrives, and the saved value shows up later
        // through CheckAppIdInfo.
        TestDevice.await("the saved APPUID", () -> InfoManager.CheckAppIdInfo(device.app) != null);
    }

    @Test
    public void aRefusedOrFailedRequestSavesNoAppUid() throws Exception {
        try (HttpApiStub otherKey = new HttpApiStub("another key", TestDevice.LOG_KEY)) {
            // Points InfoManager at a second API server, made with another first key, for this one
            // request.
            InfoManager.serverAddr = otherKey.getUrl();
            InfoManager.RequestAppUid(device.app, "1001", "player-1");
            TestDevice.await("the refused request", () -> otherKey.acts().size() == 1);
        }
        // That server is closed by now while serverAddr still names it, so this request fails to
        // connect.
        InfoManager.RequestAppUid(device.app, "1001", "player-1");
        Thread.sleep(500);
        assertNull(InfoManager.CheckAppIdInfo(device.app));
    }

    @Test
    public void updateUserInfoSendsTheSignedReportOnlyWithAnAppUid() throws Exception {
        HashMap<String, String> tag = new HashMap<>(Map.of("level", "10"));
        // A null app uid sends nothing; only the second call reaches the server, as the single act
        // checked below shows.
        InfoManager.UpdateUserInfo(device.app, "1001", "player-1", null, "2.0", 3, tag);
        InfoManager.UpdateUserInfo(device.app, "1001", "player-1", "app-uid", "2.0", 3, tag);
        TestDevice.await("the report", () -> device.api.stores().size() == 1);
        // Gives any late extra request time to land before the count.
        Thread.sleep(300);
        assertEquals(1, device.api.acts().size());
        JSONObject report = device.api.stores().get(0);
        assertEquals("player-1", report.getString("uid"));
        assertEquals(InfoManager.getLocalHostIp(), report.getString("ip"));
        assertEquals("000000000000", report.getString("did"));
        assertEquals("app-uid", report.getString("appuid"));
        assertEquals("2.0", report.getString("appver"));
        assertEquals("1.0.0.26", report.getString("sdkver"));
        assertEquals(3, report.getInt("cid"));
        assertEquals("1001", report.getString("appid"));
        assertEquals("android", report.getString("os"));
        assertEquals(Build.VERSION.RELEASE, report.getString("osver"));
        assertEquals(Build.MODEL, report.getString("dev"));
        assertTrue(report.getString("screen").matches("\\d+\\*\\d+"));
        assertEquals("10", report.getJSONObject("tag").getString("level"));
    }

    @Test
    public void sendLogPostsTheSignedEventOnlyWithAContextAndAName() throws Exception {
        // A null context and an empty event name each send nothing, so only the third call posts.
        InfoManager.sendLog(null, "open", "51", "player-1", "app-uid");
        InfoManager.sendLog(device.app, "", "51", "player-1", "app-uid");
        InfoManager.sendLog(device.app, "open", "51", "player-1", "app-uid");
        TestDevice.await("the log", () -> device.api.logs().size() == 1);
        Thread.sleep(300);
        assertEquals(1, device.api.acts().size());
        JSONObject data = device.api.logs().get(0).getJSONObject("data");
        // The event's own object is keyed by the event name, here open, and sits beside a common
        // object.
        assertEquals("app-uid", data.getJSONObject("open").getString("appuid"));
        assertEquals("player-1", data.getJSONObject("open").getString("uid"));
        assertEquals("51", data.getJSONObject("common").getString("msgId"));
        assertEquals("android", data.getJSONObject("common").getString("os"));
    }

    @Test
    public void deviceFacts() {
        TelephonyManager telephony = (TelephonyManager) device.app.getSystemService(Context.TELEPHONY_SERVICE);
        // Each row pairs a subscriber id with the operator name expected back. The ids differ only
        // in their first five digits, and an unknown prefix or an empty id gives null.
        String[][] operators = {{"460001234", "中国移动"}, {"460021234", "中国移动"}, {"460011234", "中国联通"},
                {"460031234", "中国电信"}, {"460201234", "中国铁通"}, {"310261234", null}, {"", null}};
        for (String[] operator : operators) {
            shadowOf(telephony).setSubscriberId(operator[0]);
            // The subscriber id is the failure message, so a failure names the row that failed.
            assertEquals(operator[0], operator[1], InfoManager.getOperators(device.app));
        }
        String ip = InfoManager.getLocalHostIp();
        // The address may be empty; otherwise it must be dotted IPv4 and not loopback.
        assertTrue(ip, ip.isEmpty() || ip.matches("\\d+\\.\\d+\\.\\d+\\.\\d+") && !ip.startsWith("127."));
        assertEquals(Build.MODEL, InfoManager.getPhoneModel());
        assertEquals(Build.VERSION.RELEASE, InfoManager.getSystemVersion());
        // This is the standard MD5 test vector for abc, as lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", InfoManager.md5("abc"));
    }

    @Test
    public void pkgListJoinsThePackagesWithSdkReceivers() {
        Intent sdkReceiver = new Intent("com.welvaren.sdk.action.SDK_RECEIVER");
        for (String pkg : new String[]{"com.example.one", "com.example.two"}) {
            ResolveInfo receiver = new ResolveInfo();
            receiver.activityInfo = new ActivityInfo();
            receiver.activityInfo.packageName = pkg;
            receiver.activityInfo.name = pkg + ".SdkReceiver";
            // Both packages resolve for the SDK broadcast action, so getPkgList joins their names
            // with semicolons in resolve order.
            shadowOf(device.app.getPackageManager()).addResolveInfoForIntent(sdkReceiver, receiver);
        }
        assertEquals("com.example.one;com.example.two", PushClientService.getPkgList(device.app));
        assertFalse(PushClientService.getSsjjReceiverList(device.app).isEmpty());
    }
}
