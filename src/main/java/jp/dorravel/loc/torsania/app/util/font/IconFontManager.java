/*
 * Downloads icon fonts from the server and builds drawables from the local cache. fetchIconFont()
 * requests the font list, records each icon's code point and font file name in mFontInfosMap, then
 * downloads each distinct font file and saves it through Storage. The listener is called once for
 * each saved file. getIconFontDrawable() later reads the map and the cached file, so it finds an
 * icon only after the list response has arrived and shows its glyph only once that icon's file is
 * saved. One shared instance holds the map, the listener and the request queue.
 */
package jp.dorravel.loc.torsania.app.util.font;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.dorravel.loc.torsania.app.info.AppConfig.AppConfig;
import jp.dorravel.loc.torsania.app.util.Storage;
import jp.dorravel.loc.torsania.app.util.log.AppLog;
import jp.dorravel.loc.torsania.app.util.log.AppLogChannel;
import jp.dorravel.loc.torsania.app.webkit.client.InputStreamRequest;
import jp.dorravel.loc.torsania.app.webkit.client.ProjectRequestBuilderFactory;
import jp.dorravel.loc.torsania.app.webkit.client.VolleyRequestBuildException;
import jp.dorravel.loc.torsania.app.webkit.client.VolleyRequestBuilder;
import jp.dorravel.loc.torsania.app.webkit.client.VolleyRequestBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class IconFontManager {

	/**
	 * Both paths are appended to the configured INDEX_URL, and the font path is followed by the
	 * file name.
	 */
	private static final String FONT_API_URL = "/font/";
	private static final String FONT_INFO_API_URL = "/api/font";
	private static final String FONT_INFO_FILE_NAME_KEY = "fileName";
	private static final String FONT_INFO_UNICODE_KEY = "unicode";
	private static final String FONT_INFO_FONT_FAMILY_KEY = "fontFamily";
	/**
	 * The list gives base names. This suffix is added both when downloading and when looking up
	 * cached files, so the two names match.
	 */
	private static final String FONT_FILE_SUFFIX = ".ttf";
	private static IconFontManager mInstance = null;

	private Context mContext;

	// Map<アイコン名, Map<unicode / fileName, unicode値 / fileName値>>
	private Map<String, Map<String, String>> mFontInfosMap = new HashMap<>();
	private IconFontManagerListener mListener;
	// One queue for all the font requests, built and started (by Volley) on first use.
	private RequestQueue mRequestQueue;

	private IconFontManager(Context context) {
		this.mContext = context;
	}

	public static IconFontManager getInstance(Context context) {
		// The first caller's context is kept for the life of the instance, and later contexts are
		// ignored.
		if (mInstance == null) {
			mInstance = new IconFontManager(context);
		}
		return mInstance;
	}

	public String getFontFilePath(String fileName) {
		// Names containing separators or dot segments are refused and give an empty path, as does
		// a file that Storage does not return.
		if (!isPlainFileName(fileName)) {
			AppLog.logd(AppLogChannel.DEBUG, "invalid font file name -> " + fileName);
			return "";
		}
		File f = Storage.loadLocalCacheFile(this.mContext, fileName);
		return f != null ? f.getPath() : "";
	}

	public IconFontDrawable getIconFontDrawable(String name, int size) {
		String unicode = "";
		String filePath = "";

		// An icon not yet in the map keeps both strings empty, so the drawable gets only its size.
		// setFontFilePath() skips the empty path, and the empty code fails to parse.
		if (mFontInfosMap.get(name) != null) {
			// For example, a fileName of "icons" resolves to the cached "icons.ttf".
			String fileName = mFontInfosMap.get(name).get(FONT_INFO_FILE_NAME_KEY) + FONT_FILE_SUFFIX;
			unicode = mFontInfosMap.get(name).get(FONT_INFO_UNICODE_KEY);
			filePath = this.getFontFilePath(fileName);
		}

		IconFontDrawable iconFontDrawable = new IconFontDrawable(this.mContext);
		iconFontDrawable.setFontFilePath(filePath);
		iconFontDrawable.setIconSize(size);
		iconFontDrawable.setIcon(unicode);
		return iconFontDrawable;
	}

	public void fetchIconFont() {
		fetchFontInfo();
	}

	private void fetchFontInfo() {
		String url = AppConfig.getString("INDEX_URL") + FONT_INFO_API_URL;

		stringRequest(url,
				new Response.Listener() {
					@Override
					public void onResponse(Object response) {
						try {
							// The body is read as {"contents": {name: {"unicode": ..., "fileName":
							// ...}, ...}}. A missing key throws JSONException, which stops the
							// loop with the earlier icons already stored and no files fetched.
							JSONObject info = new JSONObject(response.toString()).getJSONObject("contents");

							Iterator<String> keys = info.keys();

							while (keys.hasNext()) {
								String name = keys.next();
								JSONObject element = info.getJSONObject(name);
								String unicode = element.getString(FONT_INFO_UNICODE_KEY);
								String fileName = element.getString(FONT_INFO_FILE_NAME_KEY);
								Map<String, String> fontDetail = new HashMap<>();
								fontDetail.put(FONT_INFO_UNICODE_KEY, unicode);
								fontDetail.put(FONT_INFO_FILE_NAME_KEY, fileName);
								// A repeated icon name replaces its earlier entry, and entries
								// from earlier fetches stay.
								mFontInfosMap.put(name, fontDetail);
							}

							List<String> fileNameList = new ArrayList<>();

							// Deduplicates over the whole map, so icons sharing a file cause one
							// download. For example, "home" and "back" both in "icons" fetch
							// "icons.ttf" once. Files named by entries from earlier fetches are
							// downloaded again as well.
							for (Map detail : mFontInfosMap.values()) {
								String fileNameInMap = detail.get(FONT_INFO_FILE_NAME_KEY) + FONT_FILE_SUFFIX;
								if (!fileNameList.contains(fileNameInMap)) {
									fileNameList.add(fileNameInMap);
								}
							}

							for (String fileName : fileNameList) {
								fetchFontFile(fileName);
							}
						} catch (JSONException e) {
							AppLog.logd(AppLogChannel.DEBUG, "JsonException -> " + e);
						}
					}
				},

				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						AppLog.logd(AppLogChannel.DEBUG, "VolleyError -> " + error);
					}
				}
		);
	}

	private void fetchFontFile(final String fileName) {
		// The file name comes from the server response, so it is checked before it becomes part of
		// the URL and the cache file name.
		if (!isPlainFileName(fileName)) {
			AppLog.logd(AppLogChannel.DEBUG, "invalid font file name -> " + fileName);
			return;
		}
		String url = AppConfig.getString("INDEX_URL") + FONT_API_URL + fileName;

		inputStreamRequest(url,
				new Response.Listener<InputStream>() {

					@Override
					public void onResponse(InputStream response) {
						try {
							byte[] data = getBytes(response);
							// The listener fires after each file is saved, not once for the whole
							// set, so it may run several times per fetch.
							Storage.saveLocalCache(mContext, fileName, data);

							if (mListener != null) {
								mListener.onIconFontFetched();
							}
						} catch (Exception e) {
							// Any read or save failure is only logged, and the listener is not
							// called.
							AppLog.logd(AppLogChannel.DEBUG, "JsonException -> " + e);
						}
					}
				},

				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						AppLog.logd(AppLogChannel.DEBUG, "VolleyError -> " + error);
					}
				}
		);
	}

	private static boolean isPlainFileName(String fileName) {
		// Accepts only a single path segment. For example, "icons.ttf" passes, while
		// "../icons.ttf", "a/b.ttf", "." and strings containing a NUL are refused.
		return fileName != null && !fileName.isEmpty()
				&& !".".equals(fileName) && !"..".equals(fileName)
				&& fileName.indexOf('/') < 0 && fileName.indexOf('\\') < 0
				&& fileName.indexOf('\0') < 0;
	}

	/**
	 * Reads one byte at a time through the buffer. A read error is thrown on, so no partial data
	 * is returned. The input stream is not closed here.
	 */
	private static byte[] getBytes(InputStream is) throws IOException {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		BufferedOutputStream bos = new BufferedOutputStream(byteStream);
		try {
			int b;
			while((b = is.read()) != -1) {
				bos.write(b);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (bos != null) {
				try {
					// Flushing pushes the buffered bytes into byteStream before toByteArray()
					// reads it.
					bos.flush();
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return byteStream.toByteArray();
	}

	private RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(mContext);
		}
		return mRequestQueue;
	}

	private void inputStreamRequest(String url, Response.Listener successListener, Response.ErrorListener errorListener) {
		// Each request gets a new builder from the project factory. If building fails, nothing is
		// queued and neither listener is ever called.
		VolleyRequestBuilderFactory factory = new ProjectRequestBuilderFactory(mContext);
		InputStreamRequest request = null;
		VolleyRequestBuilder builder = factory.create().setUrlBase(url).setMethod(Request.Method.GET);
		try {
			request = builder.createInputStreamRequest(successListener, errorListener);
			getRequestQueue().add(request);
		} catch (VolleyRequestBuildException e) {
			AppLog.logd(AppLogChannel.DEBUG, "VolleyRezquestBuildException -> " + e);
		}
	}

	/**
	 * This follows the same flow as inputStreamRequest(), but the response is delivered as a
	 * string.
	 */
	private void stringRequest(String url, Response.Listener successlistener, Response.ErrorListener errorListener) {
		VolleyRequestBuilderFactory factory = new ProjectRequestBuilderFactory(mContext);
		StringRequest request = null;
		VolleyRequestBuilder builder = factory.create().setUrlBase(url).setMethod(Request.Method.GET);
		try {
			request = builder.createStringRequest(successlistener, errorListener);
			getRequestQueue().add(request);
		} catch (VolleyRequestBuildException e) {
			AppLog.logd(AppLogChannel.DEBUG, "VolleyRequestBuildException -> " + e);
		}
	}

	public void setListener(IconFontManagerListener listener) {
		// Only one listener is held: setting another replaces it, and null stops notifications.
		mListener = listener;
	}

	public interface IconFontManagerListener {
		public void onIconFontFetched();
	}
}
