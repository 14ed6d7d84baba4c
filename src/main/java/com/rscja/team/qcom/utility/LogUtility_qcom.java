/*
 * Static wrappers that pass a tag and message straight to Android's Log at error, info or debug
 * level.
 */
package com.rscja.team.qcom.utility;

import android.util.Log;

public class LogUtility_qcom {

    public static void myLogErr(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void myLogInfo(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void myLogDebug(String tag, String msg) {
        Log.d(tag, msg);
    }
}
