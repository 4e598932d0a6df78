/*
 * Sends a purchase's original JSON to a fixed server URL as a Volley POST and reports the outcome
 * through the purchase-status callback. The constructor creates one request queue and stores the
 * URL, and every later check reuses both. checkPurchaseStatus builds a success listener and an
 * error listener, then builds the request through the factory from getRequestBuilderFactory and
 * enqueues it. A success reports status 200, and an error reports 600 unless an HTTP status came
 * back. If the request cannot be built, a task error is reported at once and nothing is sent.
 */
package jp.dorravel.loc.torsania.payment;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import jp.dorravel.lib.payment.common.PurchaseLog;
import jp.dorravel.lib.payment.v3.IabListener;
import jp.dorravel.lib.payment.v3.PurchaseData;
import jp.dorravel.lib.payment.v3.task.PaymentTaskResult;
import jp.dorravel.lib.payment.v3.task.PurchaseStatusApiTask;
import jp.dorravel.lib.payment.v3.task.PurchaseStatusCheckInterface;
import jp.dorravel.loc.torsania.app.util.log.AppLog;
import jp.dorravel.loc.torsania.app.webkit.client.ProjectRequestBuilderFactory;
import jp.dorravel.loc.torsania.app.webkit.client.VolleyRequestBuildException;
import jp.dorravel.loc.torsania.app.webkit.client.VolleyRequestBuilder;
import jp.dorravel.loc.torsania.app.webkit.client.VolleyRequestBuilderFactory;

/**
 * アプリコンテキストに依存する処理を記載します。
 */
public class AppPaymentPostClient implements PurchaseStatusCheckInterface {

    /**
     * クエリパラメータ購入情報
     */
    public static String KEY_BODY_QUERY_PURCHASE_DATA = "purchase_data";

    private Context mContext;
    /**
     * Created once in the constructor, and every checkPurchaseStatus call adds its request to this
     * same queue.
     */
    private RequestQueue mQueue;

    /**
     * The full endpoint, fixed at construction, which checkPurchaseStatus reads through the
     * overridable getter rather than directly.
     */
    private String mPurchaseStatusInAppUrl;

    /**
     * Constructor
     *
     * @param context 呼び出し元のコンテキスト
     */
    public AppPaymentPostClient(final Context context, final String purchaseStatusInAppUrl) {
        mContext = context;
        // Volley.newRequestQueue gives each client its own queue with its own worker threads.
        mQueue = Volley.newRequestQueue(context);
        mPurchaseStatusInAppUrl = purchaseStatusInAppUrl;
    }

    /**
     * 課金用のbase64公開鍵をリソースから読み込む。
     *
     * @param context 呼び出し元のコンテキスト
     * @return base64形式の公開鍵
     */
    public String getBase64PublicKey(final Context context) {
        return PaymentSettings.getBase64PublicKey(context);
    }

    /**
     * Called once per checkPurchaseStatus with the stored context, and a subclass may return a
     * different factory.
     */
    public VolleyRequestBuilderFactory getRequestBuilderFactory(final Context context) {
        return new ProjectRequestBuilderFactory(context);
    }

    /**
     * @return mContext
     */
    protected Context getContext() {
        return mContext;
    }

    protected String getPurchaseStatusInAppUrl() {
        return mPurchaseStatusInAppUrl;
    }

    /**
     * @return mQueue
     */
    public RequestQueue getQueue() {
        return mQueue;
    }

    /* ------------------------------------------------------------------------------------
     * ECommerce
     * ------------------------------------------------------------------------------------ */

    @Override
    public void checkPurchaseStatus(final PurchaseData info
            , final PurchaseStatusApiTask.PurchaseStatusCallback purchaseStatusCallback
            , final IabListener.OnConsumeFinishedListener consumeFinishedListener) {

        AppLog.logd(2, "[PurchaseLog] AppPaymentPostClient.checkPurchaseStatus");
        // The raw purchase JSON is sent unchanged as the purchase_data body parameter.
        final String originalDate = info.getOriginalJson();
        PurchaseLog.logd("[PurchaseLog]-[payment_post_client] info.getOriginalDate %s", originalDate);

        // Read once so that the request and both listeners use the same URL.
        final String postUrl = getPurchaseStatusInAppUrl();

        Response.Listener<String> callback = new Response.Listener<String>() {

            @Override
            public void onResponse(final String result) {
                PurchaseLog.logd("[PurchaseLog]-[payment_post_client] onResponse");
                PurchaseLog.logd("[PurchaseLog]-[payment_post_client] 200 %s", postUrl);
                PurchaseLog.logd("[PurchaseLog]-[payment_post_client] result: %s", result);

                // Any successful response maps to status 200, and the body is only logged, never
                // parsed.
                final PaymentTaskResult taskResult = PaymentTaskResult.serverResult(200);
                purchaseStatusCallback.onResult(taskResult, info, consumeFinishedListener);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(final VolleyError error) {
                PurchaseLog.logd("[PurchaseLog]-[[payment_post_client] onErrorResponse");

                // Used when Volley delivers no HTTP response, such as when the connection fails.
                PaymentTaskResult taskResult = PaymentTaskResult.serverResult(600);

                PurchaseLog.logd("[PurchaseLog]-[[payment_post_client] Error Message: %s", error.getMessage());
                PurchaseLog.logd("[PurchaseLog]-[[payment_post_client] Error Message: %s", error.getLocalizedMessage());

                if (error != null) {
                    PurchaseLog.logd("[PurchaseLog]-[[payment_post_client] Error Message: %s", error.getMessage());

                    // When the server did answer, its status code replaces 600, so a 500 reply
                    // yields serverResult(500).
                    if (error != null && error.networkResponse != null) {
                        PurchaseLog.logd("[PurchaseLog]-[[payment_post_client] %03d %s", error.networkResponse.statusCode, postUrl);
                        // serverResult keeps the listed statuses; any other, such as 404, reaches
                        // the callback as 600 with "404 UNKNOWN ERROR" as its message.
                        taskResult = PaymentTaskResult.serverResult(error.networkResponse.statusCode);
                    }
                }
                // The callback gets exactly one onResult per error, with whichever result was
                // chosen above.
                purchaseStatusCallback.onResult(taskResult, info, consumeFinishedListener);
            }
        };

        // Stays null only if building throws, and that path returns before the queue is touched.
        StringRequest request = null;

        VolleyRequestBuilderFactory factory = getRequestBuilderFactory(getContext());

        try {
            /**
             * 課金処理時に設定したベースURLを設定する。
             */
            VolleyRequestBuilder builder = factory.create().setUrlBase(postUrl)
                    .setMethod(Request.Method.POST);

            /**
             * no_decrypt_fg を 1 に設定し、復号を無効にする。
             */
            builder.putBodyParam("no_decrypt_fg", "1");

            /**
             * サーバにPOSTする購入情報
             */
            builder.putBodyParam(KEY_BODY_QUERY_PURCHASE_DATA, originalDate);

            /**
             * リクエスト準備
             */
            request = builder.createStringRequest(callback, errorListener);
        } catch (VolleyRequestBuildException ex) {
            ex.printStackTrace();
            // A build failure reaches the same callback synchronously as a task error, so the
            // caller still gets exactly one result.
            purchaseStatusCallback.onResult(PaymentTaskResult.taskError(ex.getMessage()), info, consumeFinishedListener);
            return;
        }

        /**
         * リクエストをVolleyへ投げる。
         */
        mQueue.add(request);
        // Results arrive later through the listeners above, so on this path checkPurchaseStatus
        // returns before onResult runs.
        mQueue.start();

    }
}
