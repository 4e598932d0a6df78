/*
 * A web view that attaches app headers, including auth headers, to the pages it loads. All three
 * constructors share appJsViewInit. createJsViewSetting builds a single JsViewSetting on first
 * call, and getAdditionalHttpHeaders reads it. loadUrl(String) and reloadIndexUrl both build
 * headers through getAdditionalHttpHeaders and then hand the URL and headers to the two-argument
 * loadUrl. setVisibility passes each change on to an optional listener.
 */
package jp.dorravel.loc.torsania.app.webkit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.dorravel.loc.torsania.R;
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
import jp.dorravel.loc.torsania.app.webkit.webview.JsView;

public class AppJsView extends JsView {

  public interface AppJsViewListener {
    void onSetJsViewVisibility(int state);
  }
  private AppJsViewListener mListener;

  private Context mContext;
  private JsViewSetting mJsViewSetting;
  public AppJsView(Context context) {
    super(context);
    appJsViewInit(context);
  }

  public AppJsView(Context context, AttributeSet attrs) {
    super(context, attrs);
    appJsViewInit(context);
  }

  public AppJsView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    appJsViewInit(context);
  }

  private void appJsViewInit(Context context) {
    // The application context is kept for AuthInfo and header work, while JsObject still gets the
    // view's own context.
    mContext = context.getApplicationContext();
    setBackgroundColor(Color.TRANSPARENT);
    // Remote WebContents debugging is turned on only on KitKat or later and only when the
    // app_log_enable resource is true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
            && getResources().getBoolean(R.bool.app_log_enable)) {
      AppLog.logd(AppLogChannel.DEBUG, "set Chrome Debugging Webviews");
      setWebContentsDebuggingEnabled(true);
    }
  }
  @Override
  protected JsViewSetting createJsViewSetting() {
    // Built once and then reused. Each of its methods still creates a new JsObject or factory on
    // every call.
    if (mJsViewSetting == null) {
      mJsViewSetting = new JsViewSetting() {
        @Override
        public JsObjectInterface getJsViewObject() {
          // getContext() must be an Activity here, or the cast throws ClassCastException.
          return new JsObject((Activity) AppJsView.this.getContext(), AppJsView.this);
        }

        @Override
        public VolleyRequestBuilderFactory getRequestBuilderFactory() {
          return new ProjectRequestBuilderFactory(AppJsView.this.getContext());
        }
      };
    }
    return mJsViewSetting;
  }

  /** ロード先指定Web側へのリクエストに加えるヘッダ情報を返却する。
   * @param requestHeaders ベース元
   * @return 引数とアプリプロジェクトに関係するヘッダ情報を合わせたもの
   */
  public Map<String, String> getAdditionalHttpHeaders(Map<String, String> requestHeaders) {

    // mJsViewSetting is assigned only in createJsViewSetting, so that method must have run first.
    // The caller's headers go into a fresh builder, and auth headers are added on top of them.
    Map<String, String> headers = mJsViewSetting.getRequestBuilderFactory().create().putHeaders(requestHeaders).getHeaders();

    AuthInfo authInfo = AuthInfo.load(mContext);
    // AuthInfo is loaded, updated and saved on every call before its values become headers.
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

    // Calls the two-argument loadUrl directly, so headers are built once and not again through
    // loadUrl(String).
    requestHeaders = getAdditionalHttpHeaders(requestHeaders);
    loadUrl(appEffectUrl, requestHeaders);
  }

  @Override
  public void loadUrl(String url) {
    AppLog.logd(AppLogChannel.DEBUG, "------[js_view] loadUrl: %s", url);
    Map<String, String> requestHeaders = new HashMap<>();
    // Starts from an empty map, so only the factory defaults and auth headers are sent.
    requestHeaders = getAdditionalHttpHeaders(requestHeaders);
    loadUrl(url, requestHeaders);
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
    // getNewPathUrl is inherited; when it returns null, nothing is loaded.
    if (newUrl != null) {
      loadUrl(newUrl);
    }
  }
  public void setListener(AppJsViewListener listener) {
    mListener = listener;
  }
}
