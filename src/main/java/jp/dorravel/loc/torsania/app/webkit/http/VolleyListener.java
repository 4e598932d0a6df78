/*
 * Base callback for VolleyClient requests; subclasses override its hooks. toListener and
 * toErrorListener wrap it in Volley's listener types, routing successes to onResponse and failures
 * to onErrorResponse. onErrorResponse sends 301 and 302 to onRedirect and everything else to
 * onError. VolleyClient calls onRequest before enqueueing, so mUrl is set when the log lines read
 * it.
 */
package jp.dorravel.loc.torsania.app.webkit.http;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.dorravel.loc.torsania.app.util.log.AppLog;
import jp.dorravel.loc.torsania.app.util.log.AppLogChannel;

/**
 *　Volley リクエスト用リスナー
 *
 */
public abstract class VolleyListener {
	
	/**
	 * Holds only the URL of the latest request passed to onRequest, so a listener reused for
	 * several requests logs that last URL.
	 */
	protected String mUrl;
	
	/**
	 * リクエスト発行時処理
	 * @param request
	 */
	public void onRequest(VolleyRequest request) {
		mUrl = request.getUrl();
		AppLog.logd(AppLogChannel.DEBUG, "VolleyListener.onRequest:" + mUrl);
	}
	
	/**
	 * 成功時処理
	 * @param response
	 */
	public void onResponse(NetworkResponse response) {
		AppLog.logd(AppLogChannel.DEBUG, "VolleyListener.onResponse:" + response.statusCode + " " + mUrl);
	}
	
	/**
	 * エラー時処理
	 * @param error
	 */
	public void onError(VolleyError error) {
		// Errors that carry no response log "(none)" as the status instead of failing on a null
		// networkResponse.
		String statusCode = "(none)";
		if (error.networkResponse != null) {
			statusCode = Integer.toString(error.networkResponse.statusCode);
		}
		
		String url = "(none)";
		if (mUrl != null) {
			url = mUrl;
		}
		AppLog.logd(AppLogChannel.DEBUG, "VolleyListener.onError:" + statusCode + " " + url + " " + error.getMessage());
	}
	
	/**
	 * リダイレクト時処理
	 * @param response
	 */
	public void onRedirect(NetworkResponse response) {
		// If the response has no Location header, null is logged in its place.
		AppLog.logd(AppLogChannel.DEBUG, "VolleyListener.onRedirect:" + response.statusCode + " " + mUrl + " => " + response.headers.get("Location"));
	}
	
	public void onErrorResponse(VolleyError error) {
		if (error.networkResponse != null) {
			NetworkResponse response = error.networkResponse;
			// Only 301 and 302 count as redirects; any other status, including 303 and 307, goes
			// to onError.
			if (response.statusCode == 301 || response.statusCode == 302) {
				 onRedirect(response);
				 return;
			}
		}
		onError(error);
	}
	
	/**
	 * リスナー取得
	 * @return
	 */
	public Response.Listener<NetworkResponse> toListener() {
		return new Response.Listener<NetworkResponse>() {
			@Override
			public void onResponse(NetworkResponse response) {
				AppLog.logd(AppLogChannel.DEBUG, "VolleyListener.Listener.onResponse");
				VolleyListener.this.onResponse(response);
			}
		};
	}
	
	/**
	 * エラーリスナー取得
	 * @return
	 */
	public Response.ErrorListener toErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				AppLog.logd(AppLogChannel.DEBUG, "VolleyListener.ErrorListener.onErrorResponse");
				VolleyListener.this.onErrorResponse(error);
			}
		};
	}
}
