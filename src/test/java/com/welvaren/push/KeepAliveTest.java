/*
 * Checks that the service keeps its link alive: it sends heart beats while connected, makes a new
 * link and a new get-message request after a drop, and follows the server's will-disconnect and
 * reroute answers. Each test starts the service through PushManager with the same app id, version,
 * user and family, then runs the started service on the TestDevice.
 */
package com.welvaren.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvelor.push.manager.PushManager;
import com.welvaren.push.PushRequest.RequestMessage.RequestCmd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;

import stubs.PushServerStub;

// Heart beats, reconnects, will_disconnect and reroute_addr
@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    private TestDevice device;
    private PushServerStub other;

    @Before
    public void setUp() throws Exception {
        device = new TestDevice();
    }

    @After
    public void tearDown() {
        device.close();
        // Only the reroute test creates this second server.
        if (other != null) {
            other.close();
        }
    }

    private void start() {
        PushManager.startPushService(device.app, "SdkService", "1001", "2.0", "player-1", "demo");
        device.runStartedService();
    }

    private static int asked(PushServerStub push) {
        // Counts get-message requests, which the tests use to tell one link from the next.
        return PushServiceTest.requests(push, RequestCmd.CMD_GET_MESSAGE).size();
    }

    @Test
    public void heartBeatsWhileConnected() throws Exception {
        // the service's own 4 minutes, shortened for the test
        ReflectionHelpers.setField(ReflectionHelpers.getField(device.service.get(), "handler"), "HEARTPERIOD", 100);
        start();
        TestDevice.await("two heart beats",
                () -> PushServiceTest.requests(device.push, RequestCmd.CMD_HEART_BEAT).size() >= 2);
    }

    @Test
    public void reconnectsWhenTheLinkDrops() throws Exception {
        start();
        TestDevice.await("the first link", () -> device.push.linked().size() == 1);
        // The server drops its side; with keep-alive on, the service links again and sends a
        // second get-message request.
        device.push.dropLinks();
        TestDevice.await("the link made again", () -> asked(device.push) == 2);
    }

    @Test
    public void willDisconnectPollsAfterTheIntervalAndRerouteMovesTheLink() throws Exception {
        // The first answer is flagged true and carries get_message_interval 1, and after it the
        // link is closed.
        device.push.answerNext(true, "get_message_interval", "1");
        start();
        TestDevice.await("the first request", () -> asked(device.push) == 1);
        long first = System.currentTimeMillis();
        TestDevice.await("the link closed", () -> device.push.linked().isEmpty());

        // A second server on another loopback address and the same port, to be named in the
        // reroute answer.
        other = new PushServerStub(InetAddress.getByName("127.0.0.2"), device.push.getPort());
        device.push.answerNext(false, "reroute_addr", other.getHost(), "get_message_interval", "1");
        TestDevice.await("the poll after 5 s", () -> asked(device.push) == 2);
        long second = System.currentTimeMillis();
        // The next poll must come at least 4.9 s after the first, which is 5 s less 100 ms of
        // slack.
        assertTrue("polled after " + (second - first) + " ms", second - first >= 4900);
        // The rerouted server gets the following request, again at least 4.9 s later, and the
        // first server gets no more.
        TestDevice.await("the rerouted link", () -> asked(other) == 1);
        assertTrue(System.currentTimeMillis() - second >= 4900);
        assertEquals(2, asked(device.push));
    }
}
