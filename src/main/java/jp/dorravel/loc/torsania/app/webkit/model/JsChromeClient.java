/*
 * Handles WebView chrome callbacks for a JsView. Load progress goes to the shared
 * JsViewClientListener, and JavaScript alerts become dialogs that do not block the page. Database
 * quota requests get a fixed size, and console messages go to the app debug log. formatConsole
 * turns a console message into one tagged line per message line.
 */
package jp.dorravel.loc.torsania.app.webkit.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import jp.dorravel.loc.torsania.app.util.log.AppLog;
import jp.dorravel.loc.torsania.app.util.log.AppLogChannel;
import jp.dorravel.loc.torsania.app.webkit.webview.JsView;
import jp.dorravel.loc.torsania.app.webkit.webview.JsViewClientListener;

public class JsChromeClient extends WebChromeClient {
    /**
     * Quota in bytes granted on every database quota request: 5 × 1024 × 1024 = 5,242,880. It is
     * not final and is read at each grant, so changing it affects later requests.
     */
    public static int WEBSTRAGE_SIZE = 1024 * 1024 * 5;
    protected Activity mActivity;
    protected JsView mJsView;
    private JsViewClientListener mListener;

    public JsChromeClient() {
    }

    /**
     * The listener may be null, in which case progress is not reported; the activity hosts the
     * alert dialogs.
     */
    public JsChromeClient(Activity activity, JsView webView, JsViewClientListener listener) {
        this.mActivity = activity;
        this.mJsView = webView;
        this.mListener = listener;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Progress runs from 0 to 100. The URL comes from JsView.getUrl, which falls back to the
        // last URL requested with headers when the current one is not http(s).
        if (mListener != null) mListener.notifyPageLoadProgress(mJsView.getUrl(), newProgress);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();

        // モーダルにはしないで先進める
        result.confirm();
        // Returning true tells WebView the alert was handled, so it shows no dialog of its own.
        return true;
    }

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                        long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

        // The estimated size is ignored; every request gets the same fixed quota.
        quotaUpdater.updateQuota(WEBSTRAGE_SIZE);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        formatConsole(consoleMessage);
        AppLog.logd(AppLogChannel.DEBUG, "CONSOLE LOG : %s",
                consoleMessage.message() + " --Frome line : " + consoleMessage.lineNumber() + " of : " + consoleMessage.sourceId());

        // Returning true marks the message as handled, so WebView does not log it again.
        return true;
    }

    public static String formatConsole(ConsoleMessage consoleMessage) {
        if (consoleMessage.message() == null)
            return formatConsole("", consoleMessage.lineNumber(), consoleMessage.sourceId(), consoleMessage.messageLevel());
        String[] split = consoleMessage.message().split("\n");
        // Reached when the message is only newline characters, because split drops trailing empty
        // strings; an empty message still yields one empty piece.
        if (split.length <= 0)
            return formatConsole("", consoleMessage.lineNumber(), consoleMessage.sourceId(), consoleMessage.messageLevel());
        StringBuilder out = new StringBuilder(formatConsole(split[0], consoleMessage.lineNumber(), consoleMessage.sourceId(), consoleMessage.messageLevel()));
        for (int i = 1; i < split.length; i++) {
            String string = split[i];
            out.append("\n").append(formatConsole(string, consoleMessage.lineNumber(), consoleMessage.sourceId(), consoleMessage.messageLevel()));
        }
        return out.toString();
    }

    private static String formatConsole(String message, int line, String sourceId, ConsoleMessage.MessageLevel level) {
        return String.format("[console][%s] %s [%s:%d]", level.toString(),
                message, sourceId, line);
    }
}
