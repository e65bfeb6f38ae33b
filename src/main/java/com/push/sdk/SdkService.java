/*
 * Manifest-declared service that forwards each lifecycle call to a single PushClientService. It
 * hands every binding client the same SdkPushBinder, and both helpers take this service as their
 * context.
 */
package com.push.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.welvaren.push.PushClientService;

//清单中声明的推送服务，把每个生命周期调用交给 PushClientService
public class SdkService extends Service {
    private final PushClientService handler = new PushClientService(this);
    private final SdkPushBinder binder = new SdkPushBinder(this);

    @Override
    public void onCreate() {
        super.onCreate();
        handler.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The handler's own return value is ignored, so clients always get the SdkPushBinder.
        handler.onBind(intent);
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return handler.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return handler.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The handler is torn down before the framework's own onDestroy runs.
        handler.onDestroy();
        super.onDestroy();
    }
}
