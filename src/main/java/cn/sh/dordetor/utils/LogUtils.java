/*
 * Writes debug log lines by serializing each message to JSON with Gson and logging it under one
 * fixed tag. When showStackTrace is on, a stack trace showing the caller follows each line.
 */
package cn.sh.dordetor.utils;

import com.google.gson.Gson;

public class LogUtils {
    public static boolean enableLog;
    public static boolean showStackTrace;

    static {
        enableLog = true;
        showStackTrace = true;
    }

    public static void Log(Object message) {
        if (enableLog) {
            try {
                String messageString = new Gson().toJson(message);
                android.util.Log.d("[dordetor-log-utils]", messageString);
                if (showStackTrace) {
                    // The exception is never thrown; printing it only dumps the current call
                    // stack, so the log shows where Log was called from.
                    Exception exception = new Exception("[dordetor-log-utils]");
                    exception.printStackTrace();
                }
            } catch (Exception e) {
                // Any failure in serializing or logging falls back to the message's plain string
                // form, so a message is still written when Gson cannot handle it.
                e.printStackTrace();
                android.util.Log.d("[dordetor-log-utils]", String.valueOf(message));
            }
        }
    }
}
