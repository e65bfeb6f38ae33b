/*
 * Builds signed HTTP requests to a push backend and gathers the device and network details they
 * carry. Each request collects its fields and computes a flag, the md5 of its payload text, the
 * time in seconds and a secret key. It adds these as URL-encoded query parameters, picks the debug
 * or production address by DEBUGENV, and sends with xUtils HttpUtils through a callback that
 * mostly logs. RequestAppUid fetches the APPUID and saves it through RecordAppUid, and
 * CheckAppIdInfo reads it back. UpdateUserInfo uploads the device profile and tags only when an
 * APPUID is known, and sendLog posts an event record under a separate key.
 */
package com.welvaren.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lanvelor.push.manager.PushManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoManager {
    /**
     * Stored by RequestAppUid so its response callback can record the APPUID later.
     */
    private static Context ctx;
    private static String AppId = null;
    /**
     * Signing secret appended before hashing in the getDid and store requests; sendLog uses
     * sendLogKey instead.
     */
    private static final String key = "YOUR_SIGN_KEY";
    private static final String sendLogKey = "YOUR_LOG_SIGN_KEY";

    /**
     * When true, every request in this class goes to debugLogAddr instead of the production
     * addresses.
     */
    public static boolean DEBUGENV = false;

    /**
     * Copied from PushManager.VERSION when the class loads and sent as the SDK version.
     */
    private static String PUSHVERSION = PushManager.VERSION;

    /**
     * serverAddr serves getDid and store requests, and serverLogAddr serves log requests.
     */
    public static String serverAddr = "https://push.vendor.example/cloud.php";
    public static String serverLogAddr = "https://push.vendor.example/cloud.php";

    public static String debugLogAddr = "https://push-debug.vendor.example/cloud.php";

    /**
     * Last APPUID received from the server, and the value RequestAppUid returns.
     */
    private static String APPUID = null;
    public static String UserAgent="Mozilla/5.0 (Linux; U; Android %s) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 %sSafari/533.1";

    //通过网络请求APPUID
    public static String RequestAppUid(Context context,String APPID,String UID){
        ctx = context;
        AppId = APPID;
        RequestParams params = new RequestParams();

        // Unix time in seconds, part of both the signature and the request.
        long time = System.currentTimeMillis()/1000;
        // Signature over the concatenated text: for APPID "1001" and time 1234 it is md5 of
        // "10011234" followed by the key.
        String flag = md5(APPID + time + key);
        params.addQueryStringParameter("act", URLEncoder.encode("getDid"));
        params.addQueryStringParameter("rectime", URLEncoder.encode(""+time));
        params.addQueryStringParameter("appid", URLEncoder.encode(APPID));
        params.addQueryStringParameter("uid", URLEncoder.encode(UID));
        params.addQueryStringParameter("flag",URLEncoder.encode(flag));

        String server = "";
        if (DEBUGENV){
            server = debugLogAddr;
        }
        else {
            server = serverAddr;
        }

		HttpUtils http = new HttpUtils(UserAgent);
		// A short cache lifetime on this HttpUtils keeps a repeated identical GET from being
		// served out of its response cache.
		http.configCurrentHttpCacheExpiry(100);
        http.send(HttpRequest.HttpMethod.GET,server, params, new RequestCallBackLogin(){
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                super.onSuccess(responseInfo);
                LogUtil.i("PUSH SDK","HTTP get APPUID Success!");
                JSONObject json;
                try {
                    json = new JSONObject(responseInfo.result);
                    LogUtil.i("PUSH SDK","HTTP get APPUID ret = json : " + json);
                    // Only a response carrying "result" updates the APPUID and the preferences;
                    // any other reply is logged and ignored.
                    if (json.has("result")){
                        APPUID = json.getString("result");
                        RecordAppUid(ctx,APPUID);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                super.onFailure(error, msg);
                error.printStackTrace();
                LogUtil.i("PUSH SDK","HTTP get APPUID error, msg : " + msg);
            }
        });
        // The callback fills APPUID when the response arrives, so the caller gets whatever the
        // field holds when send returns.
        return APPUID;
    }

    public static void UpdateUserInfo(Context context, String APPID, String Uid, String AppUid,
                                      String appVer, int cid, HashMap<String,String> tag){
        RequestParams params = new RequestParams();

        long time = System.currentTimeMillis()/1000;
        JSONObject json = new JSONObject();
        JSONObject tagJson = new JSONObject();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        ConnectivityManager connectionManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
        // Reading the device id through TelephonyManager requires the phone-state permission on
        // the device.
        String did = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();

        // A fixed string of zeros replaces a null device id so the "did" field is always filled.
        if (did == null){
            did = "000000000000";
        }

        int W = dm.widthPixels;
        int H = dm.heightPixels;

        // Each tag entry is copied into a nested JSON object; a null map leaves it empty.
        if (tag != null) {
            Iterator<String> iter = tag.keySet().iterator();

            while (iter.hasNext()) {
                String key = iter.next();
                String val = tag.get(key);

                try {
                    tagJson.put(key,val);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            json.put("uid",Uid);
            json.put("ip",getLocalHostIp());
            json.put("did",did);

            // Without an APPUID the method returns here and no request is sent, so tag changes
            // made before the APPUID is known are not uploaded.
            if (PushManager.isEmpty(AppUid))
                return;

            json.put("appuid",AppUid);
            json.put("appver",appVer);
            json.put("sdkver",PUSHVERSION);
            json.put("cid",cid);
            json.put("appid",APPID);
            json.put("os","android");
            json.put("osver",getSystemVersion());
            json.put("dev",getPhoneModel());
            // Screen size as width*height in pixels, e.g. "1080*1920".
            json.put("screen",""+W+"*"+H);
            json.put("mno",getOperators(context));
            // With no active network networkInfo is null, the exception is caught and "nm" is left
            // out.
            try{
                String nm = networkInfo.getTypeName();
                json.put("nm",nm);
            }catch (Exception e){
                e.printStackTrace();
            }
            if (tagJson != null) {
                json.put("tag",tagJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The signature covers the URL-encoded JSON text, then the seconds, then the key, and the
        // same encoded text is sent as "data".
        String flag = md5(URLEncoder.encode(json.toString()) + time + key);
        params.addQueryStringParameter("act", URLEncoder.encode("store"));
        params.addQueryStringParameter("rectime", URLEncoder.encode(""+time));
        params.addQueryStringParameter("flag",URLEncoder.encode(flag));
        params.addQueryStringParameter("data",URLEncoder.encode(json.toString()));

        String server = "";
        if (DEBUGENV){
            server = debugLogAddr;
        }
        else{
            server = serverAddr;
        }

        HttpUtils http = new HttpUtils(UserAgent);
		http.configCurrentHttpCacheExpiry(100);
        http.send(HttpRequest.HttpMethod.GET,server, params, new RequestCallBackLogin(){
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                super.onSuccess(responseInfo);
                LogUtil.i("PUSH SDK","HTTP update info Success!");
                JSONObject json;
                try {
                    json = new JSONObject(responseInfo.result);
                    LogUtil.i("PUSH SDK","HTTP get ret = json : " + json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                super.onFailure(error, msg);
                error.printStackTrace();
                LogUtil.i("PUSH SDK","HTTP update info error,msg : " + msg);
            }
        });
    }

    public static void sendLog(Context context,String name,String msgId,String uid,String AppUid){

        // Nothing is sent without a context or with an event name that isEmpty rejects.
        if (context == null || PushManager.isEmpty(name))
            return;

        ConnectivityManager connectionManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int W = dm.widthPixels;
        int H = dm.heightPixels;

        RequestParams params = new RequestParams();

        long time = System.currentTimeMillis()/1000;
        JSONObject main = new JSONObject();
        JSONObject data = new JSONObject();
        JSONObject act = new JSONObject();
        JSONObject common = new JSONObject();

        try {
            act.put("appid",PushManager.APPID);
            // An empty APPUID is reported as "0".
            act.put("appuid",(PushManager.isEmpty(AppUid) ? "0" : AppUid));
            act.put("uid",uid);
            act.put("appVersion",0);
            act.put("channelId",0);
            // Putting null with org.json removes the name, so nickname, roleName and mno are
            // absent from the JSON.
            act.put("nickname",null);
            act.put("roleLevel",0);
            act.put("roleName",null);
            act.put("serverId",0);
            act.put("eventTime",time);
            try{
                String nm = networkInfo.getTypeName();
                act.put("nm",nm);
            }catch (Exception e){
                act.put("nm",null);
                e.printStackTrace();
            }
            act.put("ip",getLocalHostIp());
            act.put("sdkVersion",PUSHVERSION);
            common.put("screen",W+"*"+H);
            common.put("os","android");
            common.put("osVersion",getSystemVersion());
            common.put("eventId",0);
            common.put("mno",null);
            common.put("deviceType","android");
            common.put("gameId", PushManager.APPID);
            common.put("device",getPhoneModel());
            common.put("did",0);
            common.put("areaId",0);
            common.put("msgId",msgId);

            // The event name becomes the key, e.g. name "open" gives
            // {"data":{"open":{...},"common":{...}}}.
            data.put(name,act);
            data.put("common",common);

            main.put("data",data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Signed with sendLogKey, not the key used for getDid and store.
        String flag = md5(URLEncoder.encode(main.toString()) + time +sendLogKey);

        params.addQueryStringParameter("act", URLEncoder.encode("log"));
        // This request names its timestamp parameter "time", where the other two use "rectime".
        params.addQueryStringParameter("time", URLEncoder.encode(""+time));
        params.addQueryStringParameter("flag",URLEncoder.encode(flag));
        params.addQueryStringParameter("data",URLEncoder.encode(main.toString()));

        String server = "";
        if (DEBUGENV){
            server = debugLogAddr;
        }
        else{
            server = serverLogAddr;
        }

        HttpUtils http = new HttpUtils(UserAgent);
		http.configCurrentHttpCacheExpiry(100);
        // Sent as POST, but the fields still go in the query string.
        http.send(HttpRequest.HttpMethod.POST,server, params, new RequestCallBackLogin(){
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                super.onSuccess(responseInfo);
                LogUtil.i("PUSH SDK","send log Success!");
                JSONObject json;
                try {
                    json = new JSONObject(responseInfo.result);
                    LogUtil.i("PUSH SDK","send log get ret = json : " + json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(HttpException error, String msg) {
                super.onFailure(error, msg);
                error.printStackTrace();
                LogUtil.i("PUSH SDK","HTTP send log error ,msg : " + msg);
            }
        });
    }

    public static String CheckAppIdInfo(Context context){
        LogUtil.i("PUSH SDK","CheckAppIdInfo !");
        SharedPreferences sp = context.getSharedPreferences("UserInfo", Context.MODE_MULTI_PROCESS);
        // Returns null when no APPUID has been recorded yet.
        String str = sp.getString("APPUID", null);
        LogUtil.i("PUSH SDK","Get appuid : " + str);
        return str;
    }

    public static void RecordAppUid(Context context,String AppUid){
        LogUtil.i("PUSH SDK","Record appuid : " + AppUid);
        SharedPreferences sp = context.getSharedPreferences("UserInfo", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("APPUID",AppUid);
        // commit writes synchronously, so a CheckAppIdInfo call right after this returns the new
        // value.
        editor.commit();
    }

    //获取当前运营商
    public static String getOperators(Context context) {
        String operator;
        // Picks one of four fixed operator names by the prefix of the subscriber id, two prefixes
        // sharing the first name; a missing id or an unknown prefix gives null.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String IMSI = tm.getSubscriberId();
        if (IMSI != null && !IMSI.equals("")) {
            if (IMSI.startsWith("46000") || IMSI.startsWith("46002")) {
                operator = "中国移动";
            } else if (IMSI.startsWith("46001")) {
                operator = "中国联通";
            } else if (IMSI.startsWith("46003")) {
                operator = "中国电信";
            } else if (IMSI.startsWith("46020")) {
                operator = "中国铁通";
            } else {
                operator = null;
            }
        } else {
            operator = null;
        }
        return operator;
    }
    //获取手机型号
    public static String getPhoneModel() {
        return Build.MODEL;
    }

    //获取系统版本号
    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    //获取ip地址
    public static String getLocalHostIp(){
        String ipaddress = "";
        try {
            // Returns the first non-loopback IPv4 address in interface enumeration order, or ""
            // when none is found or enumeration fails.
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            // 遍历所用的网络接口
            while (en.hasMoreElements()) {
                // 得到每一个网络接口绑定的所有ip
                NetworkInterface nif = en.nextElement();
                Enumeration<InetAddress> inet = nif.getInetAddresses();
                // 遍历每一个接口绑定的所有ip
                while (inet.hasMoreElements()) {
                    InetAddress ip = inet.nextElement();
                    if (!ip.isLoopbackAddress() && InetAddressUtils.isIPv4Address(ip.getHostAddress())) {
                        ipaddress = ip.getHostAddress();
                        return ipaddress;
                    }
                }
            }
        } catch (SocketException e) {
            Log.e("PUSH SDK", "获取本地ip地址失败");
            e.printStackTrace();
        }
        return ipaddress;
    }

    /**
     * Returns the digest as 32 lowercase hex characters from the text's bytes in the platform
     * default charset, or null if MD5 is unavailable.
     */
    public static String md5(String plainText){
        String str = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(plainText.getBytes());
            byte b[] = md.digest();

            int i;

            StringBuffer buf = new StringBuffer("");
            for (int offset = 0; offset < b.length; offset++) {
                // Java bytes are signed, so negatives are shifted into 0..255, e.g. -1 becomes 255
                // and then "ff".
                i = b[offset];
                if (i < 0)
                    i += 256;
                // A leading zero keeps two digits per byte, e.g. 10 becomes "0a" rather than "a".
                if (i < 16)
                    buf.append("0");
                buf.append(Integer.toHexString(i));
            }

            str = buf.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return str;
    }
}
