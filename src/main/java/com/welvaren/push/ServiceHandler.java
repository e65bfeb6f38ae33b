/*
 * Lifecycle handler with the same calls as the service. It keeps no state, returns no binder,
 * returns false from onUnbind and asks for a sticky restart, while newServiceIntent builds an
 * explicit intent naming SdkService with the given action.
 */
package com.welvaren.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.push.sdk.SdkService;

//SdkService 的处理类：SdkService 把每个生命周期调用交给它
public class ServiceHandler {

    public ServiceHandler(Service service) {
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public boolean onUnbind(Intent intent) {
        return false;
    }

    public void onCreate() {
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }

    public void onDestroy() {
    }

    //启动或停止 SdkService 的显式 intent
    public static Intent newServiceIntent(Context context, String action) {
        Intent intent = new Intent(context, SdkService.class);
        intent.setAction(action);
        return intent;
    }
}
