/*
 * Runs either as a JUnit test or through main. start pumps Robolectric's main looper in 100 ms
 * steps until the top_content container has a child, or until 20 s pass, and then dumps the views
 * and renders the window. The run does not fail if the title screen never appears; it just prints
 * whatever is there by then.
 */
package start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.torsania.MainActivity
import com.torsania.StandIns
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * Starts the program: the stand-in servers on 127.0.0.1, then the manifest's launcher activity
 * under Robolectric with the program's own Application. It lets the program boot to its title
 * screen, prints the visible views and saves a PNG of the window under target/. No test.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartProgram {
    @Test
    fun start() {
        // The value is thrown away; only reading it matters here.
        StandIns.urls
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val until = System.currentTimeMillis() + 20_000
        // A missing container counts as zero children, so the loop keeps waiting.
        while (System.currentTimeMillis() < until &&
            (activity.findViewById<ViewGroup>(jp.dorravel.loc.torsania.R.id.top_content)?.childCount ?: 0) == 0) {
            // idleFor moves the paused looper's clock ahead, so delayed posts also run, not only
            // those already due.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(20)
        }
        print(activity.window.decorView, 0)
        save(activity, File("target/start.png"))
    }

    private fun print(view: View, depth: Int) {
        if (view.visibility != View.VISIBLE) return
        // getResourceEntryName throws Resources.NotFoundException for ids that are not in the
        // resources; such views print with no #name.
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        println("  ".repeat(depth) + view.javaClass.simpleName + (id?.let { " #$it" } ?: "") + text)
        // Each level is indented two more spaces, and a hidden view skips its whole subtree.
        if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it), depth + 1) }
    }

    private fun save(activity: Activity, file: File) {
        val root = activity.window.decorView
        // Bitmap.createBitmap throws on a zero width or height, which a window that was never laid
        // out would have.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory.
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("window saved to ${file.absolutePath}")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            val result = JUnitCore.runClasses(StartProgram::class.java)
            result.failures.forEach { println(it.trace) }
            // A nonzero exit code tells a script that the run failed; each failure's stack trace
            // has already been printed.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
