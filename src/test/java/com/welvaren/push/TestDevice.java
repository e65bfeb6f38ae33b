package com.welvaren.push;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.push.sdk.SdkService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import stubs.HttpApiStub;
import stubs.PushServerStub;

// Android's part, for the tests and the example: both stand-ins on loopback with the SDK pointed at
// them, and SdkService run by Robolectric with the intents that PushManager starts it with.
public class TestDevice implements Closeable {
    public static final String KEY = "YOUR_SIGN_KEY";
    public static final String LOG_KEY = "YOUR_LOG_SIGN_KEY";

    public final Application app = RuntimeEnvironment.getApplication();
    public final PushServerStub push;
    public final HttpApiStub api;
    public final ServiceController<SdkService> service = Robolectric.buildService(SdkService.class);
    private int startId;

    public TestDevice() throws IOException {
        push = new PushServerStub(InetAddress.getLoopbackAddress(), 0);
        api = new HttpApiStub(KEY, LOG_KEY);
        InfoManager.serverAddr = api.getUrl();
        InfoManager.serverLogAddr = api.getUrl();
        PushClientService.HOST = push.getHost();
        PushClientService.PORT = push.getPort();
        PushClientService.keepAliveFlag = true;
        // a bindService for SdkService gets the binder of the one service that runs
        Intent intent = ServiceHandler.newServiceIntent(app, "start");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.get().onBind(intent));
    }

    // runs SdkService with the intent that PushManager started it with last
    public SdkService runStartedService() {
        Intent started = shadowOf(app).getNextStartedService();
        shadowOf(app).clearStartedServices();
        service.withIntent(started);
        if (startId++ == 0) {
            service.create();
        }
        service.startCommand(0, startId);
        shadowOf(Looper.getMainLooper()).idle();
        return service.get();
    }

    // waits, 15 s at most, for what the SDK does on its own threads
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Override
    public void close() {
        // no link is made again after the test
        PushClientService.keepAliveFlag = false;
        if (startId > 0) {
            service.destroy();
        }
        push.close();
        api.close();
    }
}
