// Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: only what the SDK calls.
package com.lidroid.xutils;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class HttpUtils {
    private final String userAgent;

    public HttpUtils(String userAgent) {
        this.userAgent = userAgent;
    }

    // the stand-in keeps no response cache, so there is nothing to expire
    public HttpUtils configCurrentHttpCacheExpiry(long expiry) {
        return this;
    }

    // makes the request on a thread of its own and answers the callback from that thread
    public <T> void send(final HttpRequest.HttpMethod method, String url, RequestParams params,
                         final RequestCallBack<T> callBack) {
        final String target = withQueryString(url, params);
        new Thread(new Runnable() {
            @Override
            @SuppressWarnings("unchecked")
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
                    conn.setRequestMethod(method.name());
                    conn.setRequestProperty("User-Agent", userAgent);
                    int code = conn.getResponseCode();
                    if (code / 100 != 2) {
                        String msg = code + " " + conn.getResponseMessage();
                        callBack.onFailure(new HttpException(msg), msg);
                        return;
                    }
                    callBack.onSuccess(new ResponseInfo<T>((T) readAll(conn.getInputStream())));
                } catch (IOException e) {
                    callBack.onFailure(new HttpException(e), e.toString());
                }
            }
        }, "http " + method).start();
    }

    private static String withQueryString(String url, RequestParams params) {
        StringBuilder sb = new StringBuilder(url);
        char separator = url.indexOf('?') < 0 ? '?' : '&';
        try {
            for (String[] param : params.getQueryStringParams()) {
                sb.append(separator).append(URLEncoder.encode(param[0], "UTF-8"))
                        .append('=').append(URLEncoder.encode(param[1], "UTF-8"));
                separator = '&';
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream body = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = body.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
