/*
 * Gates Log.i and Log.w on the static debugEnv switch, returning -1 without logging when it is
 * off.
 */
package com.welvaren.push;

import android.util.Log;

//调试打印工具类
public class LogUtil {
    public static boolean debugEnv = false;

    public static int i(String tag, String msg) {
        return debugEnv ? Log.i(tag, msg) : -1;
    }

    public static int w(String tag, String msg) {
        return debugEnv ? Log.w(tag, msg) : -1;
    }
}
