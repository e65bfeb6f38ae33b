/*
 * Static entry point through which the host app registers its identity, starts and binds the push
 * service, manages tags and forwards calls to the service's binder. startPushService first writes
 * APPID, UID, game version and family into the multi-process "UserInfo" preferences through
 * RegistApp. It then reloads the stored APPUID, captures the context and rebuilds the tag map, and
 * finally starts and binds the service with an intent whose stopFlag is false. The
 * ServiceConnection fills the shared binder field, which pushMessageToFamily, SetKeepAliveFlag and
 * GetBinder read; before it connects they do nothing or return false or null. SetTag depends on
 * startPushService having set ctx and tag first.
 */
package com.lanvelor.push.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.push.sdk.SdkPushBinder;
import com.welvaren.push.InfoManager;
import com.welvaren.push.LogUtil;
import com.welvaren.push.ServiceHandler;

import java.util.HashMap;

public class PushManager {
    public static final String VERSION = "1.0.0.26";

    /**
     * Set by RegistApp, or reloaded from preferences by GetAppId when RegistApp has not run in
     * this process; InfoManager.sendLog reads it directly.
     */
    public static String APPID = null;
    private static String APPUID = null;

    private static String UID = null;
    private static String gameVer = null;

    private static HashMap<String, String> tag;
    private static SdkPushBinder binder;

    /**
     * Becomes 1 once RegistApp runs, telling GetAppId that APPID already holds the registered
     * value.
     */
    private static int registFlag = 0;

    /**
     * Captured by startPushService; SetTag returns false and InitTag cannot run until it is set.
     */
    private static Context ctx = null;

    /**
     * Only ever assigned false in this class; it travels to the service as the "flogFlag" extra.
     */
    private static boolean flogFlag = false;

    /**
     * One connection object shared by both start overloads and unBindService, so the unbind call
     * matches the earlier bind.
     */
    private static ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = (SdkPushBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            binder = null;
        }
    };

    //开启sdk推送服务
    public static void startPushService(Context context, String servicename, String appid, String gameVersion, String uid, String family) {
        // The whole start is skipped when uid is empty by isEmpty's rules (null, blank or the text
        // "null"); servicename is not read.
        if (!isEmpty(uid)){
            Log.i("PUSH SDK", "STRING START");
            // Runs first so the preferences hold APPID, UID, game version and family before the
            // service is started.
            RegistApp(context, appid, uid, gameVersion, family);
            APPUID = InfoManager.CheckAppIdInfo(context);
            if (isEmpty(APPUID)) {
                LogUtil.i("PUSH SDK", "On start service Get APPUID NULL !");
            }
            // ctx must be assigned before InitTag, which opens the preferences through it.
            ctx = context;
            InitTag();

            Intent pushServiceIntent = ServiceHandler.newServiceIntent(context, "start");
            pushServiceIntent.putExtra("flogFlag", flogFlag);
            pushServiceIntent.putExtra("family", family);
            pushServiceIntent.putExtra("UID", uid);
            // stopFlag is reset both in the intent and in preferences, so that the next
            // stopPushService call passes its guard and acts.
            pushServiceIntent.putExtra("stopFlag", false);

            SharedPreferences sp = context.getSharedPreferences("UserInfo", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("stopFlag", false);
            editor.commit();

            // startService keeps the service alive independently of the binding; bindService
            // delivers the binder later, through conn.
            context.startService(pushServiceIntent);
            context.bindService(pushServiceIntent, conn, Context.BIND_AUTO_CREATE);

            //测试环境弹出提示
            if (LogUtil.debugEnv) {
                Toast.makeText(context, "debug：" + VERSION, Toast.LENGTH_SHORT).show();
            }
        }
    }

    //开启sdk推送服务
    public static void startPushService(Context context, String servicename, int appid, String gameVersion, String uid, String family) {
        // Same steps as the String overload; the id is turned into text, e.g. 1001 becomes "1001".
        if (!isEmpty(uid)) {
            Log.i("PUSH SDK", "INT START");
            RegistApp(context, "" + appid, uid, gameVersion, family);
            APPUID = InfoManager.CheckAppIdInfo(context);
            if (isEmpty(APPUID)) {
                LogUtil.i("PUSH SDK", "On start service Get APPUID NULL !");
            }
            ctx = context;
            InitTag();

            Intent pushServiceIntent = ServiceHandler.newServiceIntent(context, "start");
            pushServiceIntent.putExtra("flogFlag", flogFlag);
            pushServiceIntent.putExtra("family", family);
            pushServiceIntent.putExtra("UID", uid);
            pushServiceIntent.putExtra("stopFlag", false);

            SharedPreferences sp = context.getSharedPreferences("UserInfo", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("stopFlag", false);
            editor.commit();

            context.startService(pushServiceIntent);
            context.bindService(pushServiceIntent, conn, Context.BIND_AUTO_CREATE);

            //测试环境弹出提示
            if (LogUtil.debugEnv) {
                Toast.makeText(context, "debug：" + VERSION, Toast.LENGTH_SHORT).show();
            }
        }
    }

    //关闭sdk推送服务
    public static void stopPushService(Context context) {
        // The stored stopFlag acts as a guard, so repeated stops without a start in between send
        // only one stop intent.
        SharedPreferences sp = context.getSharedPreferences("UserInfo", Context.MODE_MULTI_PROCESS);
        boolean stopFlag = sp.getBoolean("stopFlag", false);

        if (!stopFlag) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("stopFlag", true);
            editor.commit();

            // The stop request reuses the "start" intent with stopFlag true; the binding and
            // binder field are left as they are.
            Intent pushServiceIntent = ServiceHandler.newServiceIntent(context, "start");
            pushServiceIntent.putExtra("stopFlag", true);

            context.startService(pushServiceIntent);
        }
    }

    public static void initFLog(Context context, boolean enableFlag) {
        flogFlag = false;
    }

    public static void pushMessageToFamily(Context context, String title, String description, String family,
                                           String triggerOperation, String triggerOperationPara, String appid) {
        // The message is silently dropped while no binder is connected.
        if (binder != null) {
            binder.pushMessageToFamily(title, description, family, triggerOperation, triggerOperationPara, appid);
        }
    }

    private static void RegistApp(Context context, String appid, String uid, String gameVersion, String family) {
        registFlag = 1;
        APPID = appid;
        UID = uid;
        gameVer = gameVersion;

        SharedPreferences sp = context.getSharedPreferences("UserInfo", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        // A null appid is stored as the text "null", which isEmpty later treats as empty.
        editor.putString("APPID", "" + appid);
        editor.putString("UID", uid);
        editor.putString("GAMEVERSION", gameVersion);
        editor.putString("FAMILY", family);
        editor.commit();
    }

    public static String GetAppId(Context context) {
        // Within the registering process the field is current; otherwise the value is read back
        // from preferences and is null if never stored.
        if (registFlag == 1) {
            return APPID;
        } else {
            APPID = context.getSharedPreferences("UserInfo", Context.MODE_MULTI_PROCESS).getString("APPID", null);
            LogUtil.i("PUSH SDK", "Get APPID : " + APPID);
            return APPID;
        }
    }

    public static String GetAppUid(Context context) {
        LogUtil.i("PUSH SDK", "Get APPUID in PushManager");

        // A cached non-empty APPUID is returned without touching preferences; otherwise the stored
        // value, possibly null, is returned and cached.
        if (!isEmpty(APPUID)) {
            LogUtil.i("PUSH SDK", "Get APPUID is not NULL : " + APPUID);
            return APPUID;
        }

        APPUID = context.getSharedPreferences("UserInfo", Context.MODE_MULTI_PROCESS).getString("APPUID", null);
        LogUtil.i("PUSH SDK", "Get APPUID : " + APPUID);
        if (!isEmpty(APPUID)) {
            LogUtil.i("PUSH SDK", "Get APPUID : " + APPUID);
        }
        return APPUID;
    }

    public static String GetUid(Context context) {
        // Always rereads preferences and overwrites the field, so a value written in another
        // process is picked up.
        UID = context.getSharedPreferences("UserInfo", Context.MODE_MULTI_PROCESS).getString("UID", null);
        LogUtil.i("PUSH SDK", "Get UID : " + UID);
        return UID;
    }

    public static String GetGameVersion(Context context) {
        gameVer = context.getSharedPreferences("UserInfo", Context.MODE_MULTI_PROCESS).getString("GAMEVERSION", null);
        LogUtil.i("PUSH SDK", "Get GAMEVERSION : " + gameVer);
        return gameVer;
    }

    public static boolean isEmpty(String str) {
        // For example "NULL" and "  " are empty, but " null " is not, because the "null"
        // comparison is made on the untrimmed text.
        return str == null || str.trim().length() == 0 || "null".equalsIgnoreCase(str);
    }

    public static HashMap<String, String> getTag() {
        // Returns the live map, which is null until startPushService has run InitTag.
        return tag;
    }

    //设置tag
    @SuppressWarnings("deprecation")
    public static boolean SetTag(String tagName, String tagValue) {
        // Tags cannot be set before startPushService has captured a context.
        if (ctx == null) {
            return false;
        }
        // APPUID is refreshed from preferences because UpdateUserInfo skips the upload while it is
        // empty.
        APPUID = InfoManager.CheckAppIdInfo(ctx);
        tag.put(tagName, tagValue);
        SharedPreferences sp = ctx.getSharedPreferences("UserInfo", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();

        // TAGNAME holds the known tag names, each followed by ";", e.g. "level;vip;"; each value
        // is stored under its own name.
        String tagNames = sp.getString("TAGNAME", null);
        if (!isEmpty(tagNames)) {
            //查询标签是否存在
            for (String savedName : tagNames.split(";")) {
                // For a name already listed, only its value is rewritten and the full tag map is
                // uploaded again.
                if (tagName.equals(savedName)) {
                    LogUtil.i("PUSH SDK", "Update Tag : " + tagName);
                    editor.putString(tagName, tagValue);
                    editor.commit();
                    InfoManager.UpdateUserInfo(ctx, APPID, UID, APPUID, gameVer, 0, tag);
                    return true;
                }
            }
            // A new name is appended, e.g. "level;" plus "vip" gives "level;vip;".
            editor.putString("TAGNAME", tagNames + tagName + ";");
        } else {
            editor.putString("TAGNAME", tagName + ";");
        }
        editor.putString(tagName, tagValue);
        editor.commit();
        // Uploads the whole tag map with cid 0, not just the changed entry.
        InfoManager.UpdateUserInfo(ctx, APPID, UID, APPUID, gameVer, 0, tag);
        return true;
    }

    //通知保活属性
    public static boolean SetKeepAliveFlag(boolean flag) {
        if (binder != null) {
            // Returns false without a connected binder instead of queueing the flag.
            return binder.SetKeepAliveFlag(flag);
        } else {
            LogUtil.i("PUSH SDK", "Get binder error!");
            return false;
        }
    }

    public static SdkPushBinder GetBinder(Context context) {
        if (binder != null) {
            return binder;
        } else {
            LogUtil.i("PUSH SDK", "Get binder error!");
            return null;
        }
    }

    public static void unBindService(Context context) {
        // The binder is cleared here because Android does not call onServiceDisconnected after an
        // explicit unbind.
        context.unbindService(conn);
        binder = null;
    }

    @SuppressWarnings("deprecation")
    private static void InitTag() {
        // A fresh map on each start drops any entries held from a previous start.
        tag = new HashMap<>();
        SharedPreferences sp = ctx.getSharedPreferences("UserInfo", Context.MODE_MULTI_PROCESS);
        String tagNameList = sp.getString("TAGNAME", null);
        if (tagNameList != null) {
            LogUtil.i("PUSH SDK", "Get tag name list : " + tagNameList);
            // The trailing ";" yields no extra element, since split drops trailing empty strings:
            // "level;vip;" gives "level" and "vip".
            String[] tagName = tagNameList.split(";");
            for (String aTagName : tagName) {
                tag.put(aTagName, sp.getString(aTagName, null));
            }
            LogUtil.i("PUSH SDK", "Init tag complete Tag : " + tag);
        } else {
            LogUtil.i("PUSH SDK", "Get tag name list error");
        }
    }
}
