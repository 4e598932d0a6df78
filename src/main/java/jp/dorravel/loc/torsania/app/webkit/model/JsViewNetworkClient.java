/*
 * Fetches a page as a string with Volley and shows it in a JsView. get cancels every request
 * pending on this queue, builds a StringRequest through the injected builder factory, and reports
 * status start and finish to the view's JsViewClientListener. A success loads the body into the
 * view with the request URL as its base. A failure, including a request that could not be built,
 * is passed to the view's JsViewClient as a received error.
 */
package jp.dorravel.loc.torsania.app.webkit.model;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import jp.dorravel.loc.torsania.app.util.log.AppLog;
import jp.dorravel.loc.torsania.app.util.log.AppLogChannel;
import jp.dorravel.loc.torsania.app.webkit.client.VolleyRequestBuildException;
import jp.dorravel.loc.torsania.app.webkit.client.VolleyRequestBuilderFactory;
import jp.dorravel.loc.torsania.app.webkit.webview.JsView;

public class JsViewNetworkClient {

    private RequestQueue mQueue;
    private Context mContext;
    private VolleyRequestBuilderFactory mRequestBuilderFactory;

    /**
     * Error code used when a failure carries no HTTP status other than 200.
     */
    public static final int ERROR_DEFAULT_UNKNOWN = 600;

    public JsViewNetworkClient(Context context, final VolleyRequestBuilderFactory requestBuilderFactory) {
        this.mContext = context;
        // Volley.newRequestQueue returns a queue that is already started.
        this.mQueue = Volley.newRequestQueue(this.mContext);
        this.mRequestBuilderFactory = requestBuilderFactory;
    }

    public void get(final String url, final JsView jsView) {
        // The filter accepts every request, so any earlier fetch on this queue is cancelled and
        // only the latest URL is shown.
        cancel();
        final Response.Listener<String> responseListener = new Response.Listener<String>() {

            @Override
            public void onResponse(String data) {
                jsView.getJsViewClientListener().notifyStatusLoadFinish(url);
                // The request URL serves as the base, so relative links resolve against it; the
                // MIME type and history URL are null.
                jsView.loadDataWithBaseURL(url, data, null, "utf-8", null);
            }
        };
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                int errorCode = ERROR_DEFAULT_UNKNOWN;
                // Example: a 404 response reports 404, while a timeout with no response, or a 200
                // that failed to parse, reports 600.
                if (error.networkResponse != null && error.networkResponse.statusCode != 200) {
                    AppLog.loge(AppLogChannel.MEDIA, "[js_view_network_client] %d error response", error.networkResponse.statusCode);
                    errorCode = error.networkResponse.statusCode;
                }

                jsView.getJsViewClientListener().notifyStatusLoadFinish(url);
                jsView.getJsViewClient().onReceivedError(jsView, errorCode, "error caused by JsViewNetworkClient", url);
            }
        };
        try {
            StringRequest request = mRequestBuilderFactory.create()
                    .setUrlBase(url)
                    .createStringRequest(responseListener, errorListener);
            request.setTag(this);
            mQueue.add(request);

            // Status start is reported only after the request is queued; a build failure skips it
            // but still reports finish.
            jsView.getJsViewClientListener().notifyStatusLoadStart(url);
            // Restarts the dispatchers, so a queue halted by stop still processes this request.
            mQueue.start();
        } catch (VolleyRequestBuildException e) {
            e.printStackTrace();
            // This error has no network response, so it is reported as 600.
            errorListener.onErrorResponse(new VolleyError("request build faild: " + e.getMessage()));
        }
    }

    public void cancel() {
        mQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }

    public void stop() {
        mQueue.stop();
    }

    public void start() {
        mQueue.start();
    }
}
