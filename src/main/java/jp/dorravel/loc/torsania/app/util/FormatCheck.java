package jp.dorravel.loc.torsania.app.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 文字列の形式チェック.
 */
public class FormatCheck {

    private FormatCheck() {
    }

    /**
     * True when the whole text is one JSON object or array, e.g. "{\"a\":1}" or "[1]"; a bare value
     * such as "1" or text after the closing bracket gives false.
     */
    public static boolean isJson(String text) {
        if (text == null) return false;
        try {
            JSONTokener tokener = new JSONTokener(text);
            Object value = tokener.nextValue();
            return (value instanceof JSONObject || value instanceof JSONArray) && tokener.nextClean() == 0;
        } catch (JSONException e) {
            return false;
        }
    }
}
