package jp.dorravel.loc.torsania.app.webkit

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.webkit.WebResourceResponse
import com.torsania.StandIns
import java.util.concurrent.ConcurrentHashMap
import jp.dorravel.loc.torsania.app.info.AppConfig.AppConfig
import jp.dorravel.loc.torsania.app.webkit.client.ProjectRequestBuilderFactory
import jp.dorravel.loc.torsania.app.webkit.http.VolleyClient
import jp.dorravel.loc.torsania.app.webkit.http.VolleyListener
import jp.dorravel.loc.torsania.app.webkit.http.VolleyRequest
import jp.dorravel.loc.torsania.app.webkit.model.JsObject
import jp.dorravel.loc.torsania.app.webkit.model.JsViewSetting
import jp.dorravel.loc.torsania.app.webkit.model.NativeCallInterface
import jp.dorravel.loc.torsania.app.webkit.webview.JsView
import jp.dorravel.loc.torsania.app.webkit.xwalk.XWALKJsViewResourceClient
import jp.dorravel.loc.torsania.app.webkit.xwalk.XWalkJsView
import jp.dorravel.loc.torsania.app.webkit.model.JsViewClient as ModelJsViewClient
import jp.dorravel.loc.torsania.app.webkit.model.JsViewClientListener as ModelListener
import jp.dorravel.loc.torsania.app.webkit.webview.JsViewClientListener as ViewListener
import jp.dorravel.loc.torsania.app.webkit.xwalk.XWalkJsViewClientListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The older web bridge: the views, their clients and listeners, and the Volley client. */
@RunWith(RobolectricTestRunner::class)
class WebkitTest {
    private lateinit var activity: Activity
    /**
     * This is a getter, so the value is read from AppConfig at each use. A plain initializer would
     * run when the class is constructed, which happens before setUp.
     */
    private val indexUrl get() = AppConfig.getString("INDEX_URL")!!

    @Before
    fun setUp() {
        StandIns.boot()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /**
     * Gives null when there is no response or it has no data stream; otherwise the whole stream is
     * read as UTF-8 text, which is the default for Kotlin's reader().
     */
    private fun body(response: WebResourceResponse?) = response?.data?.reader()?.readText()

    /** The three clients that serve a page's /native/ requests: the WebView's, the model's and Crosswalk's. */
    private fun clients(view: JsView, xview: XWalkJsView) = listOf<(String) -> WebResourceResponse?>(
        view.jsViewClient::handleShouldInterceptRequest,
        ModelJsViewClient(view, null)::handleShouldInterceptRequest,
        XWALKJsViewResourceClient(xview, xview.jsViewClientListener)::handleShouldInterceptRequest)

    // Job: the page calls native methods by requesting /native/ paths on the app's own host.
    @Test
    fun nativeMethodsAnswerTheAppsHostOnly() {
        // One XWalkJsView is shared by the loop and by the listener-less client below.
        val xview = XWalkJsView(activity)
        for (client in clients(JsView(activity), xview)) {
            assertTrue(body(client("$indexUrl/native/ping"))!!.contains("pong"))
            // The !! means the foreign host must still get a response with a body; only a body
            // without "pong" passes.
            assertFalse(body(client("https://other.example/native/ping"))!!.contains("pong"))
        }
        // a client made without a listener answers too
        assertTrue(body(XWALKJsViewResourceClient(xview).handleShouldInterceptRequest("$indexUrl/native/ping"))!!.contains("pong"))
    }

    /** A page object with a method that the page waits for and that runs on the UI thread. */
    class EchoJsObject : JsObject {
        /**
         * JsObject has one constructor per view type, and this lets both view kinds host the same
         * echo method.
         */
        constructor(activity: Activity, view: JsView) : super(activity, view)
        constructor(activity: Activity, view: XWalkJsView) : super(activity, view)

        /**
         * echoTogether depends on these flags: each request thread blocks until the main looper is
         * idled, and only then does it get its value back.
         */
        @NativeCallInterface(uriPath = "/native/echo", sync = true, uiThread = true)
        fun echo(value: String) = value
    }

    /**
     * The lambda runs each time getJsViewObject is called, so each call builds a new JsObject.
     * Inside it, the this at the call sites is the anonymous view being created.
     */
    private fun setting(jsObject: () -> JsObject): JsViewSetting = object : JsViewSetting {
        override fun getJsViewObject() = jsObject()
        override fun getRequestBuilderFactory() = ProjectRequestBuilderFactory(activity)
    }

    /** Calls echo with each value on threads of their own, then runs the UI thread once all wait. */
    private fun echoTogether(client: (String) -> WebResourceResponse?, vararg values: String): Map<String, String?> {
        // Several threads write to this map. A null body is stored as "none" because
        // ConcurrentHashMap rejects null values.
        val answers = ConcurrentHashMap<String, String>()
        val threads = values.map { value ->
            Thread { answers[value] = body(client("$indexUrl/native/echo?value=$value")) ?: "none" }.apply { start() }
        }
        val until = System.currentTimeMillis() + 5_000
        // Polls every 5 ms until every request thread sits in a timed wait, or until 5 s have
        // passed; after the time limit it goes on regardless. For values "a","b", both threads are
        // parked before the looper runs, so their two calls are pending at once.
        while (threads.any { it.state != Thread.State.TIMED_WAITING } && System.currentTimeMillis() < until) Thread.sleep(5)
        // Robolectric's main looper does not run on its own, so this runs every queued UI-thread
        // call in one pass.
        shadowOf(Looper.getMainLooper()).idle()
        // Joining makes sure every answer is in the map before it is returned.
        threads.forEach { it.join() }
        return answers
    }

    // Job: two calls that wait for a UI-thread method each get their own answer.
    @Test
    fun waitingUiThreadCallsEachGetTheirOwnAnswer() {
        val view = object : JsView(activity) { override fun createJsViewSetting() = setting { EchoJsObject(activity, this) } }
        val xview = object : XWalkJsView(activity) { override fun createJsViewSetting() = setting { EchoJsObject(activity, this) } }
        for (client in clients(view, xview)) {
            // A single call first, then two concurrent ones; {a=a, b=b} fails if two answers are
            // swapped or lost.
            assertEquals(mapOf("w" to "w"), echoTogether(client, "w"))
            assertEquals(mapOf("a" to "a", "b" to "b"), echoTogether(client, "a", "b"))
        }
    }

    // Job: links in the page; other schemes open outside the app.
    @Test
    fun aPhoneLinkOpensOutsideTheApp() {
        val view = JsView(activity)
        // True means the WebView itself does not load the URL. The started Intent is recorded by
        // the Activity's shadow and read back on the next line.
        assertTrue(ModelJsViewClient(view, null).shouldOverrideUrlLoading(view, "tel:0312345678"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("tel:0312345678"), intent.data)
    }

    // Job: the Back key goes back in the page's history while there is one.
    @Test
    fun backGoesBackInThePagesHistory() {
        val view = JsView(activity)
        // Two history entries give the view somewhere to go back to, so canGoBack holds.
        shadowOf(view).pushEntryToHistory("$indexUrl/a")
        shadowOf(view).pushEntryToHistory("$indexUrl/b")
        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        // The shadow counts goBack calls; exactly one Back press must produce exactly one.
        assertEquals(1, shadowOf(view).goBackInvocations)
    }

    // Job: page load events reach every listener added.
    @Test
    fun everyAddedPageLoadListenerHearsTheLoad() {
        val heard = mutableListOf<String>()
        val model = ModelListener(activity, null)
        val webview = ViewListener(null)
        val xwalk = XWalkJsViewClientListener(null)
        for (name in listOf("1", "2")) {
            model.addOnPageLoadListener(object : ModelListener.PageLoadListener {
                override fun onPageLoadStart(url: String) {}
                override fun onPageLoadFinish(url: String, jsView: JsView?) { heard.add("model$name") }
                override fun onPageLoadProgress(url: String, jsView: JsView?, progress: Int) {}
                override fun onStatusLoadStart(url: String) {}
                override fun onStatusLoadFinish(url: String) {}
            })
            webview.addOnPageLoadListener(object : ViewListener.PageLoadListener {
                override fun onStatusLoadStart(url: String) {}
                override fun onStatusLoadFinish(url: String) {}
                override fun onPageLoadStart(url: String) {}
                override fun onPageLoadFinish(url: String, jsView: JsView?) { heard.add("webview$name") }
                override fun onPageLoadProgress(url: String, jsView: JsView?, progress: Int) {}
            })
            // The Crosswalk listener takes a two-argument lambda rather than an object with five
            // methods.
            xwalk.addOnPageLoadListener { _, _ -> heard.add("xwalk$name") }
        }
        model.notifyPageLoadEnd("$indexUrl/")
        webview.notifyPageLoadEnd("$indexUrl/")
        // Crosswalk is not ended with notifyPageLoadEnd here; the test expects progress 100 to
        // reach its load listeners.
        xwalk.onPageLoadProgress("$indexUrl/", 100)
        // Sorting drops any order between listeners. Equality with the six names still requires
        // each listener to be heard exactly once.
        assertEquals(listOf("model1", "model2", "webview1", "webview2", "xwalk1", "xwalk2"), heard.sorted())
    }

    // Job: a GET with a query sends the query in its URL.
    @Test
    fun aGetCarriesItsQueryInTheUrl() {
        var sent: String? = null
        VolleyClient().get("http://127.0.0.1:9/api/list", "page=2&name=a%20b", object : VolleyListener() {
            // The assertion right after get requires onRequest to be called during get itself,
            // before any network reply.
            override fun onRequest(request: VolleyRequest) {
                super.onRequest(request)
                sent = request.url
            }
        })
        // The query is appended after "?" exactly as given, with %20 neither decoded nor encoded
        // again.
        assertEquals("http://127.0.0.1:9/api/list?page=2&name=a%20b", sent)
    }
}
