/*
 * Turns a response body into a generic map by decoding it as UTF-8 text and parsing it with Gson.
 * Under Gson's default handling of Object, nested objects come back as maps, arrays as lists and
 * all numbers as Double.
 */
package jp.dorravel.loc.torsania.app.webkit.http.toolkit;

import com.android.volley.NetworkResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.Map;

import jp.dorravel.loc.torsania.app.model.auth.http.VolleyFuture;

/**
 * JSONをMapにぶち込むやつです。
 *
 */
public class VolleyFutureJson extends VolleyFuture<Map<String, Object>> {

	@Override
	public Map<String, Object> convertResponse(NetworkResponse response) {
		String data = "";
		try {
			data = new String(response.data, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		Gson gson = new Gson();
		Type mapType = new TypeToken<Map<String,Object>>(){}.getType();
		// An empty body makes fromJson return null.
		return gson.fromJson(data, mapType);
	}
}
