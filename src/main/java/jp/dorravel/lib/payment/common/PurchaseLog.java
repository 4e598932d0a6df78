package jp.dorravel.lib.payment.common;

import android.content.Context;
import android.util.Log;

/**
 * Log of the payment library, on its own tag and switch. Formats only when arguments are given, so
 * a message with a literal % and no arguments is logged as written.
 */
public class PurchaseLog {

    private static String sTag = "PurchaseLog";
    private static boolean sEnableLog = true;

    public static void setTag(Context context) {
        sTag = context.getPackageName() + ".purchase";
    }

    public static void setEnableLog(boolean enable) {
        sEnableLog = enable;
    }

    public static void logd(String format, Object... args) {
        if (sEnableLog) {
            Log.d(sTag, format(format, args));
        }
    }

    public static void loge(String format, Object... args) {
        if (sEnableLog) {
            Log.e(sTag, format(format, args));
        }
    }

    private static String format(String format, Object... args) {
        return args == null || args.length == 0 ? String.valueOf(format) : String.format(format, args);
    }
}
