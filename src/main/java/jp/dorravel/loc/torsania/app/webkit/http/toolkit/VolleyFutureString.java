/*
 * Converts a response body to a string by decoding its bytes as UTF-8.
 */
package jp.dorravel.loc.torsania.app.webkit.http.toolkit;

import com.android.volley.NetworkResponse;

import java.io.UnsupportedEncodingException;

import jp.dorravel.loc.torsania.app.model.auth.http.VolleyFuture;

/**
 * 文字列にするやつです。
 *
 */
public class VolleyFutureString extends VolleyFuture<String> {

	@Override
	public String convertResponse(NetworkResponse response) {
		String data = "";
		try {
			data = new String(response.data, "utf-8");
		} catch (UnsupportedEncodingException e) {
			// On failure the result stays empty, though Java guarantees UTF-8 support.
			e.printStackTrace();
		}
		return data;
	}
}
