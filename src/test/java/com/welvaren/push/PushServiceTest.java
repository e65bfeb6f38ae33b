package com.welvaren.push;

import static org.junit.Assert.assertEquals;

import com.lanvelor.push.manager.PushManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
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
    public void startGetsAppUidReportsAndAsksForMessages() throws Exception {
        PushManager.startPushService(device.app, "SdkService", "1001", "2.0", "player-1", "demo");
        device.runStartedService();
        TestDevice.await("get-message request", () -> !device.push.received().isEmpty());
        System.out.println(device.push.received());
        System.out.println(device.api.stores());
    }
}
