/*
 * Volley request that hands back the raw NetworkResponse unparsed and lets callers supply form
 * params and headers. VolleyClient creates it, calls setParams and setHeaders, then enqueues it.
 * Volley later reads getParams and getHeaders and runs parseNetworkResponse on a dispatcher
 * thread. It then calls deliverResponse, which passes the response to the success listener.
 */
package jp.dorravel.loc.torsania.app.webkit.http;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import jp.dorravel.loc.torsania.app.util.log.AppLog;
import jp.dorravel.loc.torsania.app.util.log.AppLogChannel;

/**
 * Volleyクエリのラッパー
 *
 */
public class VolleyRequest extends Request<NetworkResponse> {
	
	/**
	 * Success callback; the error listener is held by the Request superclass.
	 */
	private final Response.Listener<NetworkResponse> mListener;
	
	/**
	 * Stays null until setParams is called, and setParams(String) with an empty query leaves it
	 * null.
	 */
	private Map<String, String> mParams;
	private Map<String, String> mHeaders;
	
	/**
	 * @param method
	 * @param url
	 * @param listener
	 * @param errorListener
	 */
	public VolleyRequest(int method, String url, Response.Listener listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		mListener = listener;
	}
	
	/**
	 * クエリパラメータを指定
	 * @param params
	 */
	public void setParams(Map<String, String> params) {
		AppLog.logd(AppLogChannel.DEBUG, "VolleyRequest.setParams:" + params.toString());
		mParams = params;
	}
	
	/**
	 * タイプセーフティはないけど便利なパラメータの添付
	 * @param query
	 */
	public void setParams(String query) {
		AppLog.logd(AppLogChannel.DEBUG, "VolleyRequest.setParams:" + query);
		
		if (query.equals("") == false) {
			Map<String, String> params = new HashMap<String, String>();
			
			// For "a=1&b=x%20y" the pairs are "a=1" and "b=x%20y", which decode to {a=1, b=x y}.
			String[] queryPairs = query.split("&");
			for (int i = 0; i < queryPairs.length; i++) {
				String[] keyValuePair = queryPairs[i].split("=");
				
				String key = "";
				String value = "";
				// A pair without "=" such as "flag" sets key before keyValuePair[1] throws, so it
				// is stored as flag with an empty value. A pair "=v" gives an empty key and is
				// dropped. A pair "a=b=c" keeps only "b".
				try {
					key = URLDecoder.decode(keyValuePair[0], "utf-8");
					value = URLDecoder.decode(keyValuePair[1], "utf-8");
				} catch (ArrayIndexOutOfBoundsException e) {
					/* no-op */
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				// Duplicate keys keep the last value, since put overwrites.
				if (key.equals("") == false) {
					params.put(key, value);
				}
			}
			// The parsed map replaces any params set earlier.
			setParams(params);
		}
	}
	
	@Override
	public void addMarker(String tag) {
		// Logs each Volley lifecycle marker before the superclass records it.
		AppLog.logd(AppLogChannel.DEBUG, "VolleyRequest.addMarker: tag:%s", tag);
		super.addMarker(tag);
	}
	
	/**
	 * パラメータのセット
	 * @param name
	 * @param param
	 */
	public void setParam(String name, String param) {
		mParams.put(name, param);
	}
	
	/**
	 * パラメータの取得
	 * @param name
	 */
	public String getParam(String name) {
		return mParams.get(name);
	}
	
	/**
	 * (non-Javadoc)
	 * @see com.android.volley.Request#getParams()
	 */
	@Override
	protected Map<String, String> getParams() {
		// Volley form-encodes this map into the body for POST; a null map means no body.
		return mParams;
	}
	
	/**
	 * ヘッダーのセット
	 * @param headers
	 */
	public void setHeaders(Map<String, String> headers) {
		AppLog.logd(AppLogChannel.DEBUG, "VolleyRequest.setHeaders:" + headers.toString());
		mHeaders = headers;
	}
	
	/**
	 * (non-Javadoc)
	 * @see com.android.volley.Request#getHeaders()
	 */
	@Override
	public Map<String, String> getHeaders() {
		return mHeaders;
	}
	
	/**
	 * ヘッダーの指定
	 * @param name
	 * @param header
	 */
	public void setHeader(String name, String header) {
		mHeaders.put(name, header);
	}
	
	/**
	 * ヘッダーの取得
	 * @param name
	 */
	public String getHeader(String name) {
		return mHeaders.get(name);
	}
	
	@Override
	protected Response parseNetworkResponse(NetworkResponse networkResponse) {
		AppLog.logd(AppLogChannel.DEBUG, "VolleyRequest.parseNetworkResponse");
		// No conversion takes place: the raw response is the result, paired with the request's
		// cache entry, which stays unset under the NoCache queue VolleyClient uses.
		return Response.success(networkResponse, getCacheEntry());
	}
	
	@Override
	protected void deliverResponse(NetworkResponse networkResponse) {
		AppLog.logd(AppLogChannel.DEBUG, "VolleyRequest.deliverResponse");
		// Runs on the queue's delivery executor, which under VolleyClient is its WorkerPool.
		mListener.onResponse(networkResponse);
	}
}
