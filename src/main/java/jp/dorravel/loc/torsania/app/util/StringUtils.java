/*
 * Thin string helpers; isEmpty defers to Android's TextUtils for its null-or-empty test.
 */
package jp.dorravel.loc.torsania.app.util;

import android.text.TextUtils;

public class StringUtils {
    private StringUtils() {
    }

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String s) {
        return TextUtils.isEmpty(s);
    }
}
