/*
 * Crosswalk UI client for an XWalkJsView that lets the base class handle page-load start and stop
 * events and then logs them on the debug channel. The view is kept in a protected field for
 * subclasses. A static helper turns a JavaScript console message into a one-line log string.
 */
package jp.dorravel.loc.torsania.app.webkit.xwalk;

import android.webkit.ConsoleMessage;

import java.util.Locale;

import jp.dorravel.loc.torsania.app.util.log.AppLog;
import jp.dorravel.loc.torsania.app.util.log.AppLogChannel;

import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

// UIClient:ページロード情報の監視
public class XWalkJsViewUIClient extends XWalkUIClient {
  protected XWalkJsView mXWalkJsView;

  public XWalkJsViewUIClient(XWalkJsView view) {
    super(view);
    mXWalkJsView = view;
  }


 /**
  * ページロード開始検知イベント
  */
 @Override
 public void onPageLoadStarted(XWalkView view, String url) {
   // The base handling runs before the log call, so logging never changes what the base class
   // sees.
   super.onPageLoadStarted(view, url);
   AppLog.logd(AppLogChannel.DEBUG, "[UIClient] onPageLoadStarted url:" + url);

 }

 /**
  * ページロード停止検知イベント
  */
 @Override
 public void onPageLoadStopped(XWalkView view, String url,
     XWalkUIClient.LoadStatus status) {
   super.onPageLoadStopped(view, url, status);
   // The status's string form comes straight after the URL in the same log line.
   AppLog.logd(AppLogChannel.DEBUG, "[UIClient] onPageLoadStopped url:" + url + "status :" + status);

 }

//JavaScript側のConsole Logをわかりやすい形にFormatする
 private static String formatConsole(String message, int lineNum, String sourceId,
     ConsoleMessage.MessageLevel level) {
   // With level LOG, message "hi", sourceId "app.js" and lineNum 12 this yields "[console][LOG] hi
   // [app.js:12]". A fixed locale keeps the number format the same on every device.
   return String.format(Locale.JAPANESE, "[console][%s] %s [%s:%d]", level.toString(), message,
       sourceId, lineNum);
 }

}
