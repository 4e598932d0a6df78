package jp.dorravel.loc.torsania.app.view

import android.content.pm.Signature
import android.view.MotionEvent
import android.view.View
import com.android.volley.CacheDispatcher
import com.android.volley.NetworkDispatcher
import com.torsania.StandIns
import jp.dorravel.loc.torsania.app.fragment.AppJsviewFragment
import jp.dorravel.loc.torsania.app.info.AppConfig.AppConfig
import jp.dorravel.loc.torsania.app.info.AuthInfo
import jp.dorravel.loc.torsania.app.info.KeyInfo
import jp.dorravel.loc.torsania.app.model.auth.Authorizer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The older header's banner views: taps on a banner reach the page, and banners are fetched from the server. */
@RunWith(RobolectricTestRunner::class)
class ViewTest {
    private val context = RuntimeEnvironment.getApplication()
    private val sent = mutableListOf<String>()
    private val fragment = object : AppJsviewFragment() {
        override fun notificationToJS(type: String?, param: String?) {
            sent += type + ":" + JSONObject(param!!).getString("state")
        }
    }

    private fun window(vararg states: String) = AppBannerWindowView(context, null).apply {
        setJsViewFragment(fragment)
        setBanners(states.map { AppBannerView(context).apply { setState(it) } })
    }

    private fun touch(view: View, action: Int, x: Float, time: Long, downTime: Long = time) =
        view.onTouchEvent(MotionEvent.obtain(downTime, time, action, x, 10f, 0))

    // Job: a tap on the header's banner tells the page which banner it was, once; a swipe changes banners.
    @Test
    fun aTapOnTheBannerIsSentOnceAndASwipeIsNot() {
        val window = window("a", "b")
        touch(window, MotionEvent.ACTION_DOWN, 10f, 0)
        touch(window, MotionEvent.ACTION_UP, 10f, 50, 0)
        assertEquals(listOf("tappedBannerImage:a"), sent)
        touch(window, MotionEvent.ACTION_DOWN, 10f, 1000)
        touch(window, MotionEvent.ACTION_MOVE, 100f, 1100, 1000)
        touch(window, MotionEvent.ACTION_MOVE, 200f, 1200, 1000)
        touch(window, MotionEvent.ACTION_UP, 200f, 1300, 1000)
        assertEquals(listOf("tappedBannerImage:a"), sent)
    }

    @Test
    fun aShorterBannerListReplacesTheOldBannersAndStartsAtItsFirst() {
        val window = window("a", "b", "c")
        window.nextBanner()
        window.nextBanner()
        window.setBanners(listOf(AppBannerView(context).apply { setState("d") }))
        assertEquals(1, window.mBannerAreaView.childCount)
        touch(window, MotionEvent.ACTION_DOWN, 10f, 0)
        touch(window, MotionEvent.ACTION_UP, 10f, 50, 0)
        assertEquals(listOf("tappedBannerImage:d"), sent)
    }

    // Job: the header's banners are fetched from the game server, every time on the same request queue.
    @Test
    fun bannerFetchesShareOneRequestQueue() {
        StandIns.boot()
        // the APK's signing certificate, as a device has it (the request signature reads it)
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signatures =
            arrayOf(Signature("3082010a0282010100c0ffee"))
        AppConfig.initAppConfig(context)
        AuthInfo.clearInstance()
        KeyInfo.clearInstance()
        Authorizer(context).doAuthorize()
        val control = AppBannerControlView(context, null)
        control.fetchBanner()
        val dispatchers = dispatcherThreads()
        repeat(3) { control.fetchBanner() }
        assertEquals(dispatchers, dispatcherThreads())
    }

    private fun dispatcherThreads() =
        Thread.getAllStackTraces().keys.count { it is NetworkDispatcher || it is CacheDispatcher }
}
