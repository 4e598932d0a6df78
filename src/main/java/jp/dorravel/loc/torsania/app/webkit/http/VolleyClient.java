/*
 * Sends GET and POST requests through one Volley RequestQueue that every instance shares. The
 * first constructor call builds that queue with no cache and an HttpURLConnection-based network
 * served by four dispatcher threads. Its delivery executor passes each response callback to a
 * WorkerPool's addQueue instead of posting it to the main thread. Every get and post overload
 * funnels into one of two private request methods. Each wraps the call in a VolleyRequest,
 * attaches params and headers, lets the listener record the request, then enqueues it.
 */
package jp.dorravel.loc.torsania.app.webkit.http;

import com.android.volley.ExecutorDelivery;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import jp.dorravel.loc.torsania.app.model.server.WorkerPool;
import jp.dorravel.loc.torsania.app.util.log.AppLog;
import jp.dorravel.loc.torsania.app.util.log.AppLogChannel;

/**
 * Volleyのためのクライアント
 *
 */
public class VolleyClient {
    
    /**
     * Static and created lazily by getRequestQueue, so every VolleyClient shares one queue and one
     * set of threads.
     */
    private static RequestQueue mQueueCache;
    
    /**
     * Number of network dispatcher threads Volley starts for the shared queue.
     */
    private static final int THREAD_POOL_SIZE = 4;

    /**
     * Passed with WORKER_QUEUE_SIZE to the WorkerPool constructor for the delivery pool.
     */
    private static final int WORKER_POOL_SIZE = 4;
    private static final int WORKER_QUEUE_SIZE = 64;
    
    private final RequestQueue mQueue;
    
    public VolleyClient() {
        mQueue = getRequestQueue();
    }
    
    /**
     * クエリキューを準備
     * @return
     */
    private RequestQueue getRequestQueue() {
        // Only the first call builds anything; later clients reuse mQueueCache.
        if (mQueueCache == null) {
            
            // API 9 and up (every version this app runs on) use HttpURLConnection through
            // HurlStack.
            HttpStack stack = new HurlStack();
            
            final WorkerPool pool = new WorkerPool(WORKER_POOL_SIZE, WORKER_QUEUE_SIZE);
            
            // ExecutorDelivery hands each response and error callback to this Executor, which
            // forwards it to the pool rather than running it.
            RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(stack), THREAD_POOL_SIZE, new ExecutorDelivery(new Executor() {
                public void execute(Runnable r) {
                    pool.addQueue(r);
                }
            }));
            
            // The queue and the pool are both started before the queue is cached, so any request a
            // client adds can be dispatched and its result delivered.
            queue.start();
            pool.start();
            
            mQueueCache = queue;
        }
        
        return mQueueCache;
    }
    
    /**
     * GETリクエスト
     * @param url
     * @param handler
     */
    public void get(String url, VolleyListener handler) {
        get(url, "", handler);
    }
    
    /**
     * GETリクエスト（クエリ付）
     * @param url
     * @param query
     * @param handler
     */
    public void get(String url, String query, VolleyListener handler) {
        get(url, query, new HashMap<String, String>(), handler);
    }
    /**
     * Headers travel on the request; the same query is also set as params, but Volley sends params
     * only as a body, which a GET does not have.
     */
    public void get(String url, String query, Map<String, String> additionalHeaders, VolleyListener handler) {
        AppLog.logd(AppLogChannel.DEBUG, "VolleyClient.get:" + url + "?" + query);
        // A GET has no body, so the query goes into the URL.
        request(Request.Method.GET, query.equals("") ? url : url + "?" + query, query, additionalHeaders, handler);
    }
    
    /**
     * POSTリクエスト
     * @param url
     * @param handler
     */
    public void post(String url, VolleyListener handler) {
        // An empty query sets no params (see VolleyRequest.setParams(String)), so the POST has no
        // body.
        post(url, "", handler);
    }
    
    /**
     * POSTリクエスト（クエリ付）
     * @param url
     * @param query
     * @param handler
     */
    public void post(String url, String query, VolleyListener handler) {
        post(url, query, new HashMap<String, String>(), handler);
    }
    public void post(String url, String query, Map<String, String> additionalHeaders, VolleyListener handler) {
        AppLog.logd(AppLogChannel.DEBUG, "VolleyClient.post:" + url + "?" + query);
        // Unlike get, the URL stays as given; the query reaches the server only through params,
        // which Volley form-encodes into the POST body.
        request(Request.Method.POST, url, query, additionalHeaders, handler);
    }
    
    /**
     * 実際の呼び出し
     * @param mode
     * @param url
     * @param query
     * @param listener
     */
    private void request(int mode, String url, String query, Map<String, String> additionalHeaders, VolleyListener listener) {
        // Both of the listener's Volley adapters come from the caller's VolleyListener, so success
        // and error callbacks return to it.
        VolleyRequest request = new VolleyRequest(mode, url, listener.toListener(), listener.toErrorListener());
        request.setParams(query);
        request.setHeaders(additionalHeaders);
        
        // onRequest runs before enqueueing so the listener has stored the URL before any callback
        // can reach it.
        listener.onRequest(request);
        
        mQueue.add(request);
    }
    
    /**
     * ぽすと
     * @param url
     * @param query
     * @param handler
     */
    public void post(String url, Map<String, String> query, Map<String, String> additionalHeaders, VolleyListener handler) {
        AppLog.logd(AppLogChannel.DEBUG, "VolleyClient.post:" + url);
        request(Request.Method.POST, url, query, additionalHeaders, handler);
    }
    /**
     * Same steps as the String overload, except setParams(Map) stores the map as-is with no
     * parsing.
     */
    private void request(int mode, String url, Map<String, String> query, Map<String, String> additionalHeaders, VolleyListener listener) {
        VolleyRequest request = new VolleyRequest(mode, url, listener.toListener(), listener.toErrorListener());
        request.setParams(query);
        request.setHeaders(additionalHeaders);
        
        listener.onRequest(request);
        
        mQueue.add(request);
    }
}
