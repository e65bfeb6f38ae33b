/*
 * Binder that SdkService hands to clients that bind to it; callers reach its methods as plain Java
 * calls. One call sets the static keep-alive flag in PushClientService, and the other broadcasts a
 * family message through the context it was built with.
 */
package com.push.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;

import com.welvaren.push.PushClientService;

//SdkService 交给绑定方的 binder
public class SdkPushBinder extends Binder {
    private final Context context;

    public SdkPushBinder(Context context) {
        this.context = context;
    }

    //设置断线后是否重连
    public boolean SetKeepAliveFlag(boolean flag) {
        // The field is static, so the flag is shared by every PushClientService in the process,
        // and this method always returns true.
        PushClientService.keepAliveFlag = flag;
        return true;
    }

    //向本机同一家族的应用发送消息广播
    public void pushMessageToFamily(String title, String description, String family,
                                    String triggerOperation, String triggerOperationPara, String appid) {
        Intent intent = new Intent("com.welvaren.sdk.action.SDK_RECEIVER");
        intent.putExtra("title", title);
        intent.putExtra("description", description);
        intent.putExtra("family", family);
        intent.putExtra("trigger_operation", triggerOperation);
        intent.putExtra("trigger_operation_para", triggerOperationPara);
        intent.putExtra("appid", appid);
        context.sendBroadcast(intent);
    }
}
