/*
 * Drives the whole start path through PushManager on a TestDevice and checks what lands in shared
 * preferences, the API server and the push server. It also covers stop, tags, the bound binder and
 * the debug switches. requests filters the push server's received requests by command and is
 * shared with KeepAliveTest. start waits for one more get-message request than before, so it also
 * works for a second start in the same test.
 */
package com.welvaren.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lanvelor.push.manager.PushManager;
import com.welvaren.push.PushRequest.RequestMessage;
import com.welvaren.push.PushRequest.RequestMessage.RequestCmd;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.PushServerStub;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

// Start, stop, tags, the binder's calls and the debug switches
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private TestDevice device;

    @Before
    public void setUp() throws Exception {
        device = new TestDevice();
    }

    @After
    public void tearDown() {
        // These switches are static and would otherwise carry over into later tests.
        InfoManager.DEBUGENV = false;
        LogUtil.debugEnv = false;
        device.close();
    }

    static List<RequestMessage> requests(PushServerStub push, RequestCmd cmd) {
        return push.received().stream().filter(r -> r.getCmd() == cmd).collect(Collectors.toList());
    }

    private void start(String uid) throws InterruptedException {
        int asked = requests(device.push, RequestCmd.CMD_GET_MESSAGE).size();
        PushManager.startPushService(device.app, "SdkService", "1001", "2.0", uid, "demo");
        device.runStartedService();
        TestDevice.await("a get-message request", () -> requests(device.push, RequestCmd.CMD_GET_MESSAGE).size() > asked);
    }

    @Test
    public void startSavesTheUserGetsAnAppUidReportsAndAsksForMessages() throws Exception {
        start("player-1");
        SharedPreferences userInfo = device.app.getSharedPreferences("UserInfo", Context.MODE_MULTI_PROCESS);
        assertEquals("demo", userInfo.getString("FAMILY", null));
        // The default of true makes this check fail if startPushService never wrote the flag.
        assertFalse(userInfo.getBoolean("stopFlag", true));
        assertEquals("1001", PushManager.GetAppId(device.app));
        assertEquals("player-1", PushManager.GetUid(device.app));
        assertEquals("2.0", PushManager.GetGameVersion(device.app));
        String appUid = InfoManager.CheckAppIdInfo(device.app);
        assertEquals(appUid, PushManager.GetAppUid(device.app));

        RequestMessage request = requests(device.push, RequestCmd.CMD_GET_MESSAGE).get(0);
        assertEquals(appUid, request.getDid());
        // The request's key-value pairs carry the app id under ssjjGames, and the family.
        assertEquals(Map.of("ssjjGames", "1001", "family", "demo"), Common.kvPairAsMap(request.getKvPairList()));
        TestDevice.await("the device report", () -> device.api.stores().size() == 1);
        // With no saved app uid, the service fetches one first and then reports the device with
        // it.
        assertEquals(List.of("getDid", "store"), device.api.acts());
        assertEquals(appUid, device.api.stores().get(0).getString("appuid"));
    }

    @Test
    public void startWithASavedAppUidReportsAndAsksAtOnce() throws Exception {
        InfoManager.RecordAppUid(device.app, "saved-appuid");
        // This overload takes the app id as an int, and it is reported as the string 1002.
        PushManager.startPushService(device.app, "SdkService", 1002, "2.0", "player-2", "demo");
        device.runStartedService();
        TestDevice.await("a get-message request", () -> !device.push.received().isEmpty());
        assertEquals("saved-appuid", device.push.received().get(0).getDid());
        TestDevice.await("the device report", () -> device.api.stores().size() == 1);
        // A saved app uid skips the fetch, so only the report goes out.
        assertEquals(List.of("store"), device.api.acts());
        assertEquals("1002", device.api.stores().get(0).getString("appid"));
    }

    @Test
    public void emptyUidStartsNothing() {
        // A uid of only whitespace starts no service at all.
        PushManager.startPushService(device.app, "SdkService", "1001", "2.0", " ", "demo");
        assertNull(shadowOf(device.app).getNextStartedService());
    }

    @Test
    public void stopClosesTheLinkAndKeepsItClosedUntilTheNextStart() throws Exception {
        start("player-1");
        PushManager.stopPushService(device.app);
        device.runStartedService();
        TestDevice.await("the link closed", () -> device.push.linked().isEmpty());
        // Leaves time for a reconnect that must not happen after stop.
        Thread.sleep(500);
        assertEquals(1, requests(device.push, RequestCmd.CMD_GET_MESSAGE).size());

        start("player-1");
        // The next start links again, with exactly one link at the server.
        assertEquals(1, device.push.linked().size());
    }

    @Test
    public void setTagSavesAndReportsItAndANewValueUpdatesIt() throws Exception {
        start("player-1");
        TestDevice.await("the first report", () -> device.api.stores().size() == 1);
        PushManager.SetTag("level", "10");
        TestDevice.await("the tagged report", () -> device.api.stores().size() == 2);
        assertEquals("10", device.api.stores().get(1).getJSONObject("tag").getString("level"));

        PushManager.SetTag("level", "11");
        TestDevice.await("the updated report", () -> device.api.stores().size() == 3);
        JSONObject tag = device.api.stores().get(2).getJSONObject("tag");
        // A new value for the same name replaces the old one instead of adding a key.
        assertEquals(1, tag.length());
        assertEquals("11", tag.getString("level"));
        SharedPreferences userInfo = device.app.getSharedPreferences("UserInfo", Context.MODE_MULTI_PROCESS);
        // The saved name list holds level followed by a semicolon.
        assertEquals("level;", userInfo.getString("TAGNAME", null));

        PushManager.startPushService(device.app, "SdkService", "1001", "2.0", "player-1", "demo");
        // The tag survives a later startPushService call, even without running the started
        // service.
        assertEquals(Map.of("level", "11"), PushManager.getTag());
    }

    @Test
    public void binderCallsReachTheServiceUntilUnbound() throws Exception {
        start("player-1");
        assertNotNull(PushManager.GetBinder(device.app));

        PushManager.pushMessageToFamily(device.app, "Title", "Text", "demo", "open_url", "https://example.org", "1001");
        // The family broadcast is already recorded when the call returns, with no wait.
        Intent family = shadowOf(device.app).getBroadcastIntents().get(0);
        assertEquals("com.welvaren.sdk.action.SDK_RECEIVER", family.getAction());
        assertEquals("Title", family.getStringExtra("title"));
        assertEquals("Text", family.getStringExtra("description"));
        assertEquals("demo", family.getStringExtra("family"));
        assertEquals("open_url", family.getStringExtra("trigger_operation"));
        assertEquals("https://example.org", family.getStringExtra("trigger_operation_para"));
        assertEquals("1001", family.getStringExtra("appid"));

        // With keep-alive off, a dropped link is not made again, and the count of get-message
        // requests stays at one.
        assertTrue(PushManager.SetKeepAliveFlag(false));
        device.push.dropLinks();
        TestDevice.await("the link dropped", () -> device.push.linked().isEmpty());
        Thread.sleep(500);
        assertEquals(1, requests(device.push, RequestCmd.CMD_GET_MESSAGE).size());

        PushManager.unBindService(device.app);
        // Once unbound there is no binder, so the flag cannot be set and false comes back.
        assertFalse(PushManager.SetKeepAliveFlag(true));
        assertNull(PushManager.GetBinder(device.app));
    }

    @Test
    public void debugSwitchesSendToTheDebugApiAndShowTheToast() throws Exception {
        InfoManager.DEBUGENV = true;
        InfoManager.debugLogAddr = device.api.getUrl();
        // With serverAddr cleared, the first HTTP call can only reach the debug address, which
        // points at the API server.
        InfoManager.serverAddr = null;
        LogUtil.debugEnv = true;
        start("player-1");
        // The debug toast shows the SDK version after a full-width colon.
        assertEquals("debug：" + PushManager.VERSION, ShadowToast.getTextOfLatestToast());
        assertEquals("getDid", device.api.acts().get(0));
    }
}
