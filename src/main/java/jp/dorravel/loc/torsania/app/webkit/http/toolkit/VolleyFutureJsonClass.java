/*
 * Decodes a UTF-8 JSON response body into an instance of T with Gson, filling only fields marked
 * @Expose.
 */
package jp.dorravel.loc.torsania.app.webkit.http.toolkit;

import com.android.volley.NetworkResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;

import jp.dorravel.loc.torsania.app.model.auth.http.VolleyFuture;

/**
 * JSONをGson経由クラスオブジェクトにぶち込むやつです。
 *
 */
public class VolleyFutureJsonClass<T> extends VolleyFuture<T> {
	
	private Class<T> mClassType;

	/**
	 * コンストラクタ
	 * @param t
	 */
	public VolleyFutureJsonClass(T... t) {
		// A call such as new VolleyFutureJsonClass<Foo>() makes Java build an empty Foo[] for the
		// varargs, and its component type yields Class<Foo> at runtime despite erasure.
		mClassType = (Class<T>) t.getClass().getComponentType();
	}
	
	/**
	 * @return the gson
	 */
	private static Gson getGson() {
		GsonBuilder gson = new GsonBuilder();
		// Fields without @Expose are skipped, so a model class must annotate each field it wants
		// filled.
		gson.excludeFieldsWithoutExposeAnnotation();
		return gson.create();
	}

	
	@Override
	public T convertResponse(NetworkResponse response) {
		String data = "";
		try {
			data = new String(response.data, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return getGson().fromJson(data, mClassType);
	}
}
