/*
 * A Crosswalk-based web view that adds app and auth headers to its loads, in the same way as the
 * WebView-based AppJsView. appJsViewInit keeps the application context, sets overlay scrollbars
 * that fade, and turns on Crosswalk remote debugging in debug builds. createJsViewSetting builds
 * one JsViewSetting on first call, and getAdditionalHttpHeaders reads it. loadUrl,
 * loadUrlNoCountCheck and reloadIndexUrl each build headers before calling their header-taking
 * overload. getNewPathUrl rebuilds a URL from the current page's scheme and authority.
 */
package jp.dorravel.loc.torsania.app.webkit;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.dorravel.loc.torsania.app.info.AppConfig.AppConfig;
import jp.dorravel.loc.torsania.app.info.AuthInfo;
import jp.dorravel.loc.torsania.app.util.log.AppLog;
import jp.dorravel.loc.torsania.app.util.log.AppLogChannel;
import jp.dorravel.loc.torsania.app.webkit.client.ProjectHeader;
import jp.dorravel.loc.torsania.app.webkit.client.ProjectRequestBuilderFactory;
import jp.dorravel.loc.torsania.app.webkit.client.VolleyRequestBuilderFactory;
import jp.dorravel.loc.torsania.app.webkit.model.JsObject;
import jp.dorravel.loc.torsania.app.webkit.model.JsObjectInterface;
import jp.dorravel.loc.torsania.app.webkit.model.JsViewSetting;
import jp.dorravel.loc.torsania.app.webkit.xwalk.XWalkJsView;

import org.xwalk.core.XWalkPreferences;

public class AppXWalkJsView extends XWalkJsView {
  public interface AppJsViewListener {
    void onSetJsViewVisibility(int state);
  }

  private Context mContext;
  private JsViewSetting mJsViewSetting;
  private AppJsViewListener mListener;
  public AppXWalkJsView(Context context) {
    super(context);
    appJsViewInit(context);
  }

  public AppXWalkJsView(Context context, AttributeSet attrs) {
    super(context, attrs);
    appJsViewInit(context);
  }

  private void appJsViewInit(Context context) {
    mContext = context.getApplicationContext();
    setScrollbarFadingEnabled(true);
    setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    if (AppConfig.isDebug()) {
      // XWalkPreferences is global to Crosswalk, so this setting reaches beyond this one view.
      XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, true);
    }
  }


  @Override
  protected JsViewSetting createJsViewSetting() {
    // Built once and reused. Each of its methods still creates a new JsObject or factory on every
    // call.
    if (mJsViewSetting == null) {
      mJsViewSetting = new JsViewSetting() {
        @Override
        public JsObjectInterface getJsViewObject() {
          // getContext() must be an Activity here, or the cast throws ClassCastException.
          return new JsObject((Activity) AppXWalkJsView.this.getContext(), AppXWalkJsView.this);
        }

        @Override
        public VolleyRequestBuilderFactory getRequestBuilderFactory() {
          return new ProjectRequestBuilderFactory(AppXWalkJsView.this.getContext());
        }
      };
    }
    return mJsViewSetting;
  }


  public Map<String, String> getAdditionalHttpHeaders(Map<String, String> requestHeaders) {
    // Needs createJsViewSetting to have run first, because mJsViewSetting is assigned only there.
    // The caller's headers go in first and auth headers are added after.
    Map<String, String> headers = mJsViewSetting.getRequestBuilderFactory().create().putHeaders(requestHeaders).getHeaders();

    AuthInfo authInfo = AuthInfo.load(mContext);
    // AuthInfo is loaded, updated and saved on every call, so each load sends freshly saved auth
    // values.
    authInfo.update();
    authInfo.save();
    headers = ProjectHeader.addAuthorizeHeaders(headers, authInfo, mContext);

    AppLog.logd(AppLogChannel.DEBUG, "==============HEADER==================");
    for (Map.Entry<String, String> header: headers.entrySet()) {
      // 認証情報を含むため値はログに出さない
      AppLog.logd(AppLogChannel.DEBUG, "%s : %s", header.getKey(), "***");
    }
    AppLog.logd(AppLogChannel.DEBUG, "======================================");

    return headers;
  }

  @Override
  public void loadUrl(String url) {
    AppLog.logd(AppLogChannel.DEBUG, "------[js_view] loadUrl: %s", url);
    Map<String, String> requestHeaders = new HashMap<>();
    requestHeaders = getAdditionalHttpHeaders(requestHeaders);
    // Starts from an empty map, so only the factory defaults and auth headers are sent.
    loadUrl(url, requestHeaders);
  }

  @Override
  public void loadUrlNoCountCheck(String url) {
    AppLog.logd(AppLogChannel.DEBUG, "------[js_view] loadUrl: %s", url);
    Map<String, String> requestHeaders = new HashMap<>();
    requestHeaders = getAdditionalHttpHeaders(requestHeaders);
    // Same header building as loadUrl, but it ends in the no-count-check overload instead.
    loadUrlNoCountCheck(url, requestHeaders);
  }

  /** インデックスURLをリロードする。 */
  public void reloadIndexUrl() {
    String appEffectUrl = AppConfig.getString("INDEX_URL") + "/";
    Map<String, String> requestHeaders = new HashMap<>();

    // 時間軸(long値)をクエリとして付与する。
    Uri baseUri = Uri.parse(appEffectUrl);
    Uri.Builder builder = baseUri.buildUpon();
    // Adds the current time in milliseconds so each reload URL differs, for example base +
    // "/?__t=12345".
    builder.appendQueryParameter("__t", String.valueOf(new Date().getTime()));
    appEffectUrl = builder.build().toString();

    requestHeaders = getAdditionalHttpHeaders(requestHeaders);
    // Calls the header-taking loadUrl directly, so headers are built once and not twice.
    loadUrl(appEffectUrl, requestHeaders);
  }
  @Override
  public void setVisibility(int visibility) {
    super.setVisibility(visibility);
    // The listener is optional; while it is null, visibility changes trigger no callback.
    if (mListener != null) {
      mListener.onSetJsViewVisibility(visibility);
    }
  }
  public void loadUnHashFragmentedPath(String unHashFragmentedPath) {
    AppLog.logd(AppLogChannel.DEBUG, "[js_view] loadUnHashFragmentedPath: %s", unHashFragmentedPath);
    String newUrl = getNewPathUrl(unHashFragmentedPath);
    // When getNewPathUrl returns null, nothing is loaded.
    if (newUrl != null) {
      loadUrl(newUrl);
    }
  }

  public String getNewPathUrl(String newPath) {
    String newUrl = null;
    if (newPath != null && newPath.indexOf("/") == 0) {
      String currentUrl = super.getUrl();
      // Returns null when no page has loaded yet, because there is then no scheme or authority to
      // reuse.
      if (currentUrl != null && currentUrl.length() > 0) {
        Uri baseUrl = Uri.parse(super.getUrl());
        newUrl = String.format("%s://%s%s", baseUrl.getScheme(), baseUrl.getAuthority(), newPath);
      }
    }
    return newUrl;
  }
  public void setListener(AppJsViewListener listener) {
    mListener = listener;
  }
}
