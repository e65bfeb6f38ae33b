/*
 * Base xUtils string callback that only logs: the response body on success and the failure message
 * otherwise, both at info level under the SDK's tag.
 */
package com.welvaren.push;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

//SDK 的 HTTP 回调基类，各请求的匿名回调经 super 调用它
public class RequestCallBackLogin extends RequestCallBack<String> {

    @Override
    public void onSuccess(ResponseInfo<String> responseInfo) {
        LogUtil.i("PUSH SDK", "HTTP response : " + responseInfo.result);
    }

    @Override
    public void onFailure(HttpException error, String msg) {
        LogUtil.i("PUSH SDK", "HTTP failure : " + msg);
    }
}
