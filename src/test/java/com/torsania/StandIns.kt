package com.torsania

import android.app.Dialog
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.Settings
import com.torsania.di.ServiceLocator
import com.torsania.headers.AppSession
import com.torsania.usecase.cases.LifeCycleUsecase
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.torsania.util.AppInfo
import com.torsania.util.LiveValue
import com.torsania.util.Platform
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServers
import java.time.Duration
import java.util.UUID

/** Starts the stand-in servers and points the environment registry and twitter4j at them. */
object StandIns {
    val urls: StubServers.Urls by lazy {
        StubServers.start().also { urls ->
            System.setProperty("torsania.server.url", urls.game)
            System.setProperty("torsania.bonds.url", urls.bonds)
            urls.twitter4jProperties.forEach { (key, value) -> System.setProperty(key, value) }
        }
    }

    internal val state get() = StubServers.state!!

    /**
     * The session and start-up data, as the program's boot sets them up; on a device of its own
     * (a new ANDROID_ID and no saved data) unless [sameDevice].
     */
    fun boot(sameDevice: Boolean = false) {
        urls
        val context = RuntimeEnvironment.getApplication()
        if (!sameDevice) {
            Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, UUID.randomUUID().toString())
            PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit()
        }
        AppInfo.configure(false, "jp.dorravel.loc.torsania", "release", 95, "3.2.10", Platform.ANDROID, "15", "test", "robolectric")
        AppSession.initialize(context)
        runBlocking { LifeCycleUsecase().initApp().join() }
        eventually { runCatching { AppSession.getInstance().account }.isSuccess }
    }

    /** Waits, running the main looper, until the condition holds (the use cases work in the background). */
    fun eventually(condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("condition not met in time", condition())
    }

    /** Waits, running the main looper and moving its clock on, until the condition holds. */
    fun waitFor(condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 15_000
        while (!runCatching(condition).getOrDefault(false) && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        assertTrue("condition not met in time", condition())
    }

    /** True once the value is set and passes the check. */
    fun <T> LiveValue<T>.has(check: (T) -> Boolean) = runCatching { check(value) }.getOrDefault(false)

    val system get() = ServiceLocator.systemState
}

/** Finds the fragments and dialogs of the activity under test, nested ones included. */
interface ActivityUnderTest {
    val activity: FragmentActivity

    fun fragments(manager: FragmentManager = activity.supportFragmentManager): List<Fragment> =
        manager.fragments.flatMap { listOf(it) + if (it.isAdded) fragments(it.childFragmentManager) else emptyList() }

    fun showingDialog(tag: String) =
        (fragments().firstOrNull { it.tag == tag } as? DialogFragment)?.dialog?.takeIf { it.isShowing }

    fun shown(tag: String) = showingDialog(tag) != null

    fun dialog(tag: String): Dialog = showingDialog(tag) ?: throw AssertionError("no dialog $tag")
}

inline fun <reified T : Fragment> ActivityUnderTest.find(): T? = fragments().filterIsInstance<T>().firstOrNull()
